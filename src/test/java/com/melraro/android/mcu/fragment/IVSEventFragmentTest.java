/*
 * Tests the event panel of the live video screen under zh-rCN: a face match on the watched channel
 * shows in the panel instead of opening a screen, is spoken and kept, and the panel hides again
 * after a delay. Events opens the main screen, turns the face switch on and opens the live screen
 * for GATE channel 0, then pushes events and runs the event service. Later steps check that an
 * event without a slice shows its own label, that face and human detections show and are kept, and
 * that a face load still running when the screen is destroyed can finish.
 */
package com.melraro.android.mcu.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.stubs.server.SnapshotService;

import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.Events.GATE;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The event panel of the live screen (events run under Chinese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class IVSEventFragmentTest {
    /**
     * The live screen, kept in a field for text().
     */
    private ActivityController<MCULiveVideoActivity> live;

    @After
    public void tearDown() {
        // Events.openMain logged in, so a channel exists to close.
        MCUApp.sMc.close();
    }

    /**
     * Reads a TextView's text on the live screen.
     */
    private String text(int id) {
        return ((TextView) live.get().findViewById(id)).getText().toString();
    }

    @Test
    public void onTheLiveScreenAFaceMatchShowsInThePanelInsteadOfThePopupAndIsKeptOnce() throws Exception {
        MCUApp app = (MCUApp) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Events.openMain();
        Events.turnOn(main.get(), R.id.setting_face_event);
        live = Events.openLive(GATE, 0);
        View panel = live.get().findViewById(R.id.fragment_event_layout);
        // The panel stays hidden until an event arrives.
        assertEquals(View.INVISIBLE, panel.getVisibility());

        Events.push("E_IVS_FaceRecognition_AUTO", GATE, 0, "QueryID", "q-3", "Label", "?",
                "Group", "VIP", "Similarity", "88", "Slice", "1002");
        Events.runEventService();
        // On the live screen the match starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Main gate_Gate PTZ", text(R.id.fragment_text_title));
        // The message joins group, name and similarity; the name comes from Slice 1002, not the
        // event, which only carries Label "?".
        waitFor(() -> text(R.id.fragment_event_msg).equals("Group: VIP, name: Bob Lee, similarity: 88"));
        ImageView snapshot = live.get().findViewById(R.id.fragment_src_image);
        // The snapshot image has the width SnapshotService serves.
        assertEquals(SnapshotService.SNAPSHOT_WIDTH, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
        // Reporting the engine ready lets the queued announcement be spoken.
        app.tts.onInit(TextToSpeech.SUCCESS);
        assertEquals(app.getString(R.string.face_recog),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(1, app.faceEventHelper.getFaceDatas().size());

        // Within 10 seconds of looper time the panel hides itself again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // a face event without a slice shows its own label, not the last one's message
        Events.push("E_IVS_FaceRecognition_AUTO", GATE, 0, "QueryID", "q-7", "Label", "Stranger");
        Events.runEventService();
        waitFor(() -> panel.getVisibility() == View.VISIBLE && text(R.id.fragment_event_msg).equals("Stranger"));

        // face and human detections show, are spoken and kept like the other smart events
        String[][] detections = {{"E_IVS_ObjectDetect_Face_AUTO", "人脸检测"}, {"E_IVS_ObjectDetect_Human_AUTO", "人体检测"}};
        for (String[] detection : detections) {
            Events.push(detection[0], GATE, 0, "QueryID", "q-8");
            Events.runEventService();
            waitFor(() -> text(R.id.fragment_event_msg).equals(detection[1]));
            assertEquals(detection[1], shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        }
        // Both detections reuse QueryID q-8, yet each is kept: q-3, q-7 and two q-8 make 4.
        assertEquals(4, app.faceEventHelper.getFaceDatas().size());

        // leaving the screen while a face match loads: the load ends without the screen
        Events.push("E_IVS_FaceRecognition_AUTO", GATE, 0, "QueryID", "q-9", "Slice", "1001");
        Events.runEventService();
        shadowOf(getMainLooper()).idle();
        // The screen is destroyed while the slice lookup for q-9 is loading.
        live.pause().stop().destroy();
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        // A no-op task queued on the serial executor runs after tasks already there, so get()
        // waits for the load to end.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get();
        // Delivers any result the load posted after the screen was destroyed; the test passes if
        // nothing throws.
        shadowOf(getMainLooper()).idle();
    }
}
