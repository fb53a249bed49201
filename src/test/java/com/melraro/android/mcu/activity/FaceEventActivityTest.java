/*
 * Tests the pop-up that the event service opens for each pushed face or smart event. setUp opens
 * the main screen and turns face events on. popup() pushes an event, runs the service, reports the
 * app's speech engine as ready and builds FaceEventActivity from the intent the service started.
 * The checks cover what is spoken and kept, the title and message, the snapshot and matched-face
 * images, and how horizontal swipes close the pop-up and set the forbid-face-event preference.
 */
package com.melraro.android.mcu.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.stubs.server.FaceServer;
import com.melraro.stubs.server.SnapshotService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import static com.melraro.android.mcu.Events.GATE;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Face and smart events, pushed by the platform, spoken, kept and shown in the pop-up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class FaceEventActivityTest {
    private MCUApp app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = (MCUApp) RuntimeEnvironment.getApplication();
        main = Events.openMain();
        Events.turnOn(main.get(), R.id.setting_face_event);
    }

    @After
    public void tearDown() {
        MCUApp.sMc.close();
    }

    /** The pop-up the event service opens for the event; the speech engine is ready by then. */
    private FaceEventActivity popup(String id, int idx, String... desc) throws Exception {
        Events.push(id, GATE, idx, desc);
        Events.runEventService();
        // The engine's init callback is called by hand with SUCCESS, so the app treats speech as
        // ready and spoken() can read back what the event said.
        app.tts.onInit(TextToSpeech.SUCCESS);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The next started activity must be the pop-up; if the service started anything else
        // first, this assert fails.
        assertEquals(FaceEventActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FaceEventActivity.class, intent).setup().get();
    }

    private static String text(FaceEventActivity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private static int width(ImageView image) {
        // Gives 0 while no bitmap is set yet, so waitFor keeps polling instead of throwing on a
        // cast.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static String spoken() {
        // Reads the most recently created TextToSpeech instance Robolectric recorded, taken to be
        // the app's engine.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** A horizontal swipe over the pop-up from x, dx pixels; a tap at x when dx is 0. */
    private static void swipe(FaceEventActivity popup, float x, float dx) {
        // Events go to the pop-up's root layout with y from 40 to 45, and with dx 0 only DOWN and
        // UP at the same x are sent, which makes a tap.
        View root = popup.findViewById(R.id.root_layout);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 40, 0));
        if (dx != 0) {
            // One MOVE, 50 ms after DOWN, carries the finger to x + dx, and UP follows at the same
            // spot 100 ms after DOWN.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, 45, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 45, 0));
    }

    @Test
    public void faceMatchIsSpokenKeptAndShownWithItsSnapshotAndMatchedFace() throws Exception {
        FaceEventActivity popup = popup("E_IVS_FaceRecognition_AUTO", 0, "QueryID", "q-1", "Label", "?",
                "Group", "Staff", "Similarity", "92", "Slice", "1001");
        // A face match speaks the face_recog string rather than a text built from the event.
        assertEquals(app.getString(R.string.face_recog), spoken());
        // One push leaves exactly one kept event.
        assertEquals(1, app.faceEventHelper.getFaceDatas().size());
        assertEquals("Main gate_Gate PTZ", text(popup, R.id.text_title));
        // The message first holds the pushed Label '?' and gets its name later, so it is polled.
        waitFor(() -> text(popup, R.id.event_msg).equals("Group: Staff, name: Alice Wong, similarity: 92"));
        ImageView snapshot = popup.findViewById(R.id.src_image);
        waitFor(() -> width(snapshot) == SnapshotService.SNAPSHOT_WIDTH);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.dst_image).getVisibility());
        FaceServer face = TestPlatform.servers().face;
        // The matched face is fetched from the face server by the pushed Slice value, 1001, as
        // /controller/faces/1001.jpg.
        waitFor(() -> face.requests().contains("/controller/faces/1001.jpg"));

        // a short drag, then a tap further left: neither closes the pop-up
        swipe(popup, 200, 30);
        swipe(popup, 100, 0);
        assertFalse(popup.isFinishing());
        // A 100 px drag to the right closes the pop-up and stores true under
        // key_forbid_face_event.
        swipe(popup, 200, 100);
        assertTrue(popup.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_forbid_face_event), false));
    }

    @Test
    public void smartEventShowsItsTextAndSwipeLeftTurnsFaceEventsOff() throws Exception {
        FaceEventActivity popup = popup("E_IVS_AreaIntrusion_AUTO", 1, "QueryID", "q-2");
        // A smart event speaks and shows its own localized name, and the title names camera index
        // 1.
        assertEquals("区域入侵", spoken());
        assertEquals("Main gate_Gate fixed", text(popup, R.id.text_title));
        assertEquals("区域入侵", text(popup, R.id.event_msg));
        // A smart event has no matched face, so dst_image stays invisible while src_image still
        // gets the snapshot.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.dst_image).getVisibility());
        ImageView snapshot = popup.findViewById(R.id.src_image);
        waitFor(() -> width(snapshot) == SnapshotService.SNAPSHOT_WIDTH);

        // A 100 px drag to the left also closes the pop-up, but it writes false under the forbid
        // key and unchecks the face-event switch on the main screen.
        swipe(popup, 200, -100);
        assertTrue(popup.isFinishing());
        // The default of true means this passes only if false was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_forbid_face_event), true));
        assertFalse(((ToggleButton) main.get().findViewById(R.id.setting_face_event).findViewById(R.id.view_switch)).isChecked());
    }
}
