/*
 * Tests that events are dropped before EventHandlerService: with the main screen's switches off,
 * motion and face events start no service and keep no face data, and a motion event from a device
 * outside the tree opens no alarm screen. The Config runs the app under zh-rCN. Events.openMain
 * opens a logged-in main screen, so tearDown can always close MCUApp.sMc.
 */
package com.melraro.android.mcu.common;

import android.content.Intent;
import android.widget.PopupWindow;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.melraro.android.mcu.Events.GATE;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events that must not get through (events run under Chinese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventHandlerServiceTest {
    /**
     * The running application, cast so the face helper can be read.
     */
    private final MCUApp app = (MCUApp) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MCUApp.sMc.close();
    }

    @Test
    public void withTheSwitchesOffNoMotionOrFaceEventIsHandled() throws Exception {
        // Opens the main screen with the detection switches left as they start, which is off.
        Events.openMain();
        Events.push("E_IV_MotionDetected", GATE, 0);
        Events.push("E_IVS_FaceRecognition_AUTO", GATE, 0, "QueryID", "q-6", "Slice", "1001");
        // an event that the main screen shows: the two before it have been handed on by then
        Events.push("E_SG_DiskError", GATE, 0);
        // Waits for the popup of the disk error event.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        // Drains every started service intent; none may target EventHandlerService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(EventHandlerService.class.getName(), started.getComponent().getClassName());
        }
        // The face event left no face data behind.
        assertTrue(app.faceEventHelper.getFaceDatas().isEmpty());
    }

    @Test
    public void motionOfADeviceNotInTheTreeOpensNoAlarm() throws Exception {
        ActivityController<MainActivity> main = Events.openMain();
        // Turns motion detection on, so the event is dropped only because of its device.
        Events.turnOn(main.get(), R.id.setting_move_detect);
        // This device id is not one of the devices in the tree.
        Events.push("E_IV_MotionDetected", "151000000000009999", 0);
        Events.runEventService();
        // No alarm activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
