package com.melraro.android.mcu.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;

/**
 * Base of the app's screens: the application (app), the layout's toolbar as the action bar with
 * a back arrow, toasts, and portrait orientation unless a subclass says otherwise.
 */
public class BaseActivity extends AppCompatActivity {
    protected Toolbar toolbar;
    protected MCUApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MCUApp) getApplication();
        if (setPortrait()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Whether the screen stays in portrait.
     */
    protected boolean setPortrait() {
        return true;
    }

    /**
     * Call after setContentView: the layout must hold a Toolbar with the id toolbar.
     */
    protected void initToolbar(String title) {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
