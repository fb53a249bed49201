/*
 * Runs the screen shown after login. The bottom tabs switch between the device list
 * (main_container) and the settings rows (main_settings) in place, and start the map and
 * local-file screens as activities of their own. Three local broadcast receivers and an Otto bus
 * subscription are registered in onCreate and released in onDestroy, so the two must stay paired.
 * The first list fragment, the headless YJJ fragment and the update check start only on a fresh
 * start, because after recreation the fragment manager restores the fragments itself.
 */
package com.android.mcu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.BaseActivity;
import com.melraro.android.mcu.activity.ConfigActivity;
import com.melraro.android.mcu.activity.EMapActivity;
import com.melraro.android.mcu.activity.EventActivity;
import com.melraro.android.mcu.activity.EventUrlSettingActivity;
import com.melraro.android.mcu.activity.LocalFileActivity;
import com.melraro.android.mcu.activity.ResListActivity;
import com.melraro.android.mcu.activity.VideoSettingActivity;
import com.melraro.android.mcu.bus.FaceDetectClose;
import com.melraro.android.mcu.common.EventFilter;
import com.melraro.android.mcu.fragment.ResListFragment2;
import com.melraro.android.mcu.fragment.YJJFragment;
import com.melraro.android.mcu.view.EventPopWindow;
import com.melraro.android.mcu.view.MainBottomView;
import com.melraro.android.mcu.view.ViewConfig;
import com.melraro.android.update.CheckUpdateIntentService;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.squareup.otto.Subscribe;

/**
 * The main screen after login: the device list (PREVIEW), the map and the local files (each a
 * screen of its own) and the settings page, under the bottom tabs.
 */
public class MainActivity extends BaseActivity implements MainBottomView.OnTabChangeListener {
    /**
     * Visible while any tab other than SETTING is active; showSettings always flips it opposite to
     * settingsPage.
     */
    private View listPage;
    private View settingsPage;
    /**
     * Kept so onFaceDetectClose can turn this row's switch off from outside the settings page.
     */
    private ViewConfig faceEventView;
    /**
     * Anchored to the toolbar, so it is created only after the toolbar is set up; it is dismissed
     * in onDestroy so its window does not outlive the activity.
     */
    private EventPopWindow eventPop;

    /** Devices that go online or offline on the platform, handed to every level of the list. */
    private final BroadcastReceiver puReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event's source ID is used as the PUID; a device missing from the tree still
            // reaches the fragments by its raw ID.
            TSEvent event = intent.getParcelableExtra(MCUApp.EXTRA_EVENT);
            PeerUnit pu = MCUApp.findByPUID(null, event.mSrc.mSrcID);
            if (pu != null) {
                // The action decides the state: E_PU_Online sets online, and E_PU_Offline, the
                // only other action in this receiver's filter, sets offline.
                pu.setOnline("E_PU_Online".equals(intent.getAction()));
            }
            // Every ResListFragment2 the manager holds gets the change, not only the visible
            // level, so each level is already current when the user goes back to it.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ResListFragment2) {
                    ((ResListFragment2) fragment).refreshPuOnOffLine(event.mSrc.mSrcID,
                            "E_PU_Online".equals(intent.getAction()));
                }
            }
        }
    };

    /** Other platform events that MCUApp hands on: the device and EventFilter's text, in the banner. */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TSEvent event = intent.getParcelableExtra(MCUApp.EXTRA_EVENT);
            PeerUnit pu = MCUApp.findByPUID(null, event.mSrc.mSrcID);
            // The banner title falls back to the raw source ID when the device is not in the tree.
            eventPop.showEvent(pu != null ? pu.getName() : event.mSrc.mSrcID, EventFilter.translate(event.mID));
        }
    };

    /** Announces a newer version found by the update check; a forced one also asks at once. */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ver = intent.getStringExtra(CheckUpdateIntentService.EXTRA_NEWEST_VERSION);
            String leastVer = intent.getStringExtra(CheckUpdateIntentService.EXTRA_REQUEST_VERSION);
            String url = intent.getStringExtra(CheckUpdateIntentService.EXTRA_DOWNLOAD_URL);
            CheckUpdateIntentService.helpNotify(MainActivity.this, ver, leastVer,
                    intent.getStringExtra(CheckUpdateIntentService.EXTRA_UPDATE_LOG), url);
            // helpNotify always gets the newest version, the required version, the log and the
            // URL; the forced update runs only when helperNeedForceUpdate decides so for leastVer.
            if (CheckUpdateIntentService.helperNeedForceUpdate(MainActivity.this, leastVer)) {
                CheckUpdateIntentService.helperforceUpdateApp(MainActivity.this, ver, url);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set up by hand instead of through initToolbar, so this root screen gets no back arrow.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        listPage = findViewById(R.id.main_container);
        settingsPage = findViewById(R.id.main_settings);
        ((MainBottomView) findViewById(R.id.bottom_view)).setOnTabChangeListener(this);

        // A saved state means the fragment manager restores both fragments, and adding them again
        // would stack duplicates; the update check also runs only once.
        if (savedInstanceState == null) {
            // The first level starts at the root: the list fragments take their root from here.
            ResListFragment2.sClickedNode = null;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new ResListFragment2()).commit();
            // Headless: turns the YJJ sensor alarms into a yjj_alert intent to this screen.
            getSupportFragmentManager().beginTransaction().add(new YJJFragment(), "yjj").commit();
            // The update service's address is a setting; none means the service's own default.
            CheckUpdateIntentService.startCheckUpdate(this, null,
                    PreferenceManager.getDefaultSharedPreferences(this).getString("UPDATE_URL", null), null);
        }

        // Each switch stores a forbid flag named by the string resource's text and defaulting to
        // false, so every listed feature starts allowed.
        bindSwitch(R.id.setting_move_detect, R.string.key_forbid_move_detect);
        faceEventView = bindSwitch(R.id.setting_face_event, R.string.key_forbid_face_event);
        bindSwitch(R.id.setting_send_msg, R.string.key_forbid_send_msg);
        bindOpen(R.id.setting_config, new Intent(this, ConfigActivity.class));
        bindOpen(R.id.setting_video, new Intent(this, VideoSettingActivity.class));
        bindOpen(R.id.setting_res_list, new Intent(this, ResListActivity.class));
        bindOpen(R.id.setting_event_url, new Intent(this, EventUrlSettingActivity.class));
        bindOpen(R.id.setting_events, new Intent(this, EventActivity.class));

        // Online and offline go to the same receiver, which tells them apart by the action.
        IntentFilter filter = new IntentFilter("E_PU_Online");
        filter.addAction("E_PU_Offline");
        LocalBroadcastManager.getInstance(this).registerReceiver(puReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver,
                new IntentFilter(CheckUpdateIntentService.ACTION_CHECK_UPDATE));
        eventPop = new EventPopWindow(this, toolbar);
        // A tap on the banner only dismisses it.
        eventPop.setOnEventClickListener(eventPop::dismiss);
        IntentFilter events = new IntentFilter();
        // Only these actions show a banner; online and offline changes are handled by puReceiver
        // instead.
        for (String id : new String[]{"E_LAS_SendMessage", "E_LAS_SendAlert", "E_LAS_ViewThroughMainWindow",
                "E_ST_BTStatusChanged", "E_IV_SignalLost", "E_IV_SignalResumed", "E_SG_DiskError"}) {
            events.addAction(id);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, events);
        ((MCUApp) getApplication()).bus.register(this);
    }

    /** A settings row whose switch shows and writes a boolean preference. */
    private ViewConfig bindSwitch(int id, int key) {
        // The preference name is the resource's text, so code reading the flag must use the same
        // string.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String name = getString(key);
        ViewConfig view = findViewById(id);
        view.setToggleCheck(prefs.getBoolean(name, false));
        // Every toggle is written at once with apply(), which writes to disk in the background;
        // the page has no save step.
        view.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(name, checked).apply());
        return view;
    }

    private void bindOpen(int id, final Intent intent) {
        // The same Intent instance is reused for every click on the row.
        findViewById(id).setOnClickListener(v -> startActivity(intent));
    }

    /** The face-event pop-ups were turned off elsewhere (the face event screen). */
    @Subscribe
    public void onFaceDetectClose(FaceDetectClose event) {
        // Only the view's checked state is changed here.
        faceEventView.setToggleCheck(false);
    }

    public void setToolbarTitle(String title) {
        // Public, so that classes holding this activity can retitle the toolbar.
        toolbar.setTitle(title);
    }

    @Override
    public void onTabChangeListener(MainBottomView.TAB_ID id) {
        // EMAP and STORAGER start separate activities, and every other tab only swaps the two
        // in-place pages. For example, SETTING shows the settings and hides the list, while
        // PREVIEW does the reverse.
        switch (id) {
            case EMAP:
                open(new Intent(this, EMapActivity.class));
                break;
            case STORAGER:
                open(new Intent(this, LocalFileActivity.class));
                break;
            default:
                showSettings(id == MainBottomView.TAB_ID.SETTING);
                break;
        }
    }

    /** The map and the local files are screens of their own: back from them, the list shows. */
    private void open(Intent intent) {
        startActivity(intent);
        ((MainBottomView) findViewById(R.id.bottom_view)).setTabItem(MainBottomView.TAB_ID.PREVIEW);
        showSettings(false);
    }

    private void showSettings(boolean settings) {
        // Exactly one of the two pages is visible at a time. GONE rather than INVISIBLE means the
        // hidden page takes no layout space.
        settingsPage.setVisibility(settings ? View.VISIBLE : View.GONE);
        listPage.setVisibility(settings ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps later getIntent() calls on the newest intent. The lookup below relies on the
        // fragment tagged yjj, which onCreate adds on first start and the manager restores
        // afterwards.
        setIntent(intent);
        ((YJJFragment) getSupportFragmentManager().findFragmentByTag("yjj")).onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Every receiver and the bus subscription from onCreate are released here; otherwise
        // LocalBroadcastManager and the bus would keep the destroyed activity reachable.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(puReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        eventPop.dismiss();
        ((MCUApp) getApplication()).bus.unregister(this);
        super.onDestroy();
    }
}
