package com.android.mcu.activity;

import android.os.Bundle;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.BaseActivity;

/**
 * The main screen after login.
 */
public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
