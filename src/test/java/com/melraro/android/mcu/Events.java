package com.melraro.android.mcu;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.common.EventHandlerService;
import com.melraro.client.MCHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import static com.melraro.android.mcu.TestPlatform.click;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps of the event tests: the main screen with the device tree loaded, its settings
 * switches, the live screen, an event pushed by the platform, and the event service run as
 * Android runs it.
 */
public class Events {
    public static final String GATE = "151000000000000001";

    /** Logs in and opens the main screen the login starts; returns once the device tree is loaded. */
    public static ActivityController<MainActivity> openMain() throws Exception {
        forgetEarlierApps();
        TestPlatform.login();
        MCUApp.sRoot = null;
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> MCUApp.sRoot != null);
        return main;
    }

    /**
     * Android runs each start in a new process; here the applications (and screens) of earlier
     * tests stay registered with the one LocalBroadcastManager and would handle this test's events
     * with their own settings. Only this application's receiver stays.
     */
    public static void forgetEarlierApps() {
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(manager, "mReceivers");
        for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet())) {
            if (receiver.getClass().getEnclosingClass() != MCUApp.class || ReflectionHelpers.getField(receiver, "this$0") != app) {
                manager.unregisterReceiver(receiver);
            }
        }
    }

    /** Turns a switch of the settings tab on, as a user does, and goes back to the list. */
    public static void turnOn(MainActivity main, int row) {
        click(main.findViewById(R.id.main_setting));
        click(main.findViewById(row));
        click(main.findViewById(R.id.main_item_preview));
    }

    /** The live screen of a camera, opened as the alarm opens it. */
    public static ActivityController<MCULiveVideoActivity> openLive(String puid, int idx) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MCULiveVideoActivity.class)
                .putExtra("extra-res-info", new MCHelper.ResInfo(puid, "IV", idx));
        return Robolectric.buildActivity(MCULiveVideoActivity.class, intent).setup();
    }

    /** The platform pushes an event of a camera; desc: its attributes, name then value. */
    public static void push(String id, String puid, int idx, String... desc) throws Exception {
        Map<String, String> attrs = new LinkedHashMap<>();
        for (int i = 0; i < desc.length; i += 2) {
            attrs.put(desc[i], desc[i + 1]);
        }
        TestPlatform.servers().platform.pushEvent(id, puid, idx, attrs);
    }

    /**
     * Waits for the app to start the event service and runs it until it stops, as Android does
     * (Robolectric only records the start).
     */
    public static void runEventService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = shadowOf(app).getNextStartedService();
            return started[0] != null && EventHandlerService.class.getName().equals(started[0].getComponent().getClassName());
        });
        IntentServiceController<EventHandlerService> service =
                Robolectric.buildIntentService(EventHandlerService.class, started[0]).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
