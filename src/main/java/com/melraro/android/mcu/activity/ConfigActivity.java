/*
 * Shows the configuration screen, whose two rows lead to LoginActivity's shared server-entry
 * dialog and to AuthActivity.
 */
package com.melraro.android.mcu.activity;

import android.content.Intent;
import android.os.Bundle;

import com.melraro.android.mcu.R;

import butterknife.ButterKnife;

/**
 * Configuration: the platform server entry and the authorization key.
 */
public class ConfigActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        ButterKnife.bind(this);
        initToolbar(getString(R.string.config));
    }

    void serverClick() {
        // Reuses the login screen's dialog, which edits and saves the default server entry.
        LoginActivity.editServer(this);
    }

    void authClick() {
        startActivity(new Intent(this, AuthActivity.class));
    }
}
