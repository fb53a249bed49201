package com.android.mcu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.BaseActivity;
import com.melraro.android.mcu.fragment.YJJFragment;
import com.melraro.android.update.CheckUpdateIntentService;

/**
 * The main screen after login.
 */
public class MainActivity extends BaseActivity {
    /** Announces a newer version found by the update check; a forced one also asks at once. */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ver = intent.getStringExtra(CheckUpdateIntentService.EXTRA_NEWEST_VERSION);
            String leastVer = intent.getStringExtra(CheckUpdateIntentService.EXTRA_REQUEST_VERSION);
            String url = intent.getStringExtra(CheckUpdateIntentService.EXTRA_DOWNLOAD_URL);
            CheckUpdateIntentService.helpNotify(MainActivity.this, ver, leastVer,
                    intent.getStringExtra(CheckUpdateIntentService.EXTRA_UPDATE_LOG), url);
            if (CheckUpdateIntentService.helperNeedForceUpdate(MainActivity.this, leastVer)) {
                CheckUpdateIntentService.helperforceUpdateApp(MainActivity.this, ver, url);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver,
                new IntentFilter(CheckUpdateIntentService.ACTION_CHECK_UPDATE));
        if (savedInstanceState == null) {
            // Headless: turns the YJJ sensor alarms into a yjj_alert intent to this screen.
            getSupportFragmentManager().beginTransaction().add(new YJJFragment(), "yjj").commit();
            // The update service's address is a setting; none means the service's own default.
            CheckUpdateIntentService.startCheckUpdate(this, null,
                    PreferenceManager.getDefaultSharedPreferences(this).getString("UPDATE_URL", null), null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ((YJJFragment) getSupportFragmentManager().findFragmentByTag("yjj")).onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }
}
