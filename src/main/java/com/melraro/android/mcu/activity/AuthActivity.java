/*
 * Shows this device's id, from AppHelper.getDeviceId, in an edit field and copies it to the
 * clipboard when the copy button is pressed. ButterKnife wires the field and the click through
 * AuthActivity_ViewBinding.
 */
package com.melraro.android.mcu.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.common.AppHelper;

/**
 * 说明：授权页
 */
public class AuthActivity extends BaseActivity {

    /**
     * Package-visible so the binding class can set it. It is null until ButterKnife.bind runs in
     * onCreate.
     */
    EditText authEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        ButterKnife.bind(this);
        initToolbar(getString(R.string.auth_key));
        authEditText.setText(AppHelper.getDeviceId(this));
    }

    public void copyBtnClick() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is trimmed before copying, so the copied key carries no surrounding spaces.
        // "amcu" is only the clip's label.
        cmb.setPrimaryClip(ClipData.newPlainText("amcu", authEditText.getText().toString().trim()));
        showToast(getString(R.string.auth_key_success));
    }
}
