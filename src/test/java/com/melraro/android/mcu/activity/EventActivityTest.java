/*
 * Drives the event list screen from end to end. The main screen turns face events on, and each
 * pushed platform event goes through the event service into the app's kept events. The list is
 * then opened from the settings tab and read back row by row. The single test checks the order of
 * the rows, a refresh after a new push, one row's detail dialog with its name and snapshot, and
 * clearing the list through the toolbar's delete action. tearDown closes the static MCUApp.sMc
 * client after each test.
 */
package com.melraro.android.mcu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.stubs.server.SnapshotService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.Events.GATE;
import static com.melraro.android.mcu.TestPlatform.click;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of kept face and smart events, opened from the settings tab (events run under Chinese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventActivityTest {
    /**
     * Assigned once the event screen is built; rows() reads its children, so it must be set before
     * rows() is first called.
     */
    private RecyclerView list;

    @After
    public void tearDown() {
        // The client lives in a static field, so it is closed here rather than carried into the
        // next test.
        MCUApp.sMc.close();
    }

    /**
     * Pushes one event for camera index idx of GATE, with desc giving keys and values in turn as
     * the calls show, then runs the event service so the event is handled before this returns.
     */
    private static void event(String id, int idx, String... desc) throws Exception {
        Events.push(id, GATE, idx, desc);
        Events.runEventService();
    }

    /** Each row's source and message, top first. */
    private List<String> rows() {
        // Lets 100 ms of main-looper time pass first, so updates the screen has posted are laid
        // out before the children are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the RecyclerView's attached children are read, so the result holds the rows
            // laid out on screen, in display order.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.event_src)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.event_msg)).getText());
        }
        return rows;
    }

    @Test
    public void listsKeptEventsNewestFirstRefreshesShowsOneAndClears() throws Exception {
        MCUApp app = (MCUApp) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Events.openMain();
        // Turned on before any push, so the events that follow are handled with face events
        // enabled.
        Events.turnOn(main.get(), R.id.setting_face_event);
        // A face match on camera index 0 is pushed first, then a smart event on index 1, so the
        // newest-first list puts the index 1 row on top.
        event("E_IVS_FaceRecognition_AUTO", 0, "QueryID", "q-4", "Label", "?", "Group", "Staff",
                "Similarity", "90", "Slice", "1001");
        event("E_IVS_AreaIntrusion_AUTO", 1, "QueryID", "q-5");

        click(main.get().findViewById(R.id.main_setting));
        click(main.get().findViewById(R.id.setting_events));
        Intent intent;
        // Each pushed event may also have started its pop-up, so started intents are popped until
        // the one for EventActivity appears.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (!EventActivity.class.getName().equals(intent.getComponent().getClassName()));
        // The screen is built from the intent the settings tab actually sent, so it gets the same
        // extras.
        EventActivity events = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        list = events.findViewById(R.id.face_list);
        // The face row's message comes from the pushed Group, Label and Similarity values: Staff,
        // ? and 90.
        assertEquals(Arrays.asList("Main gate_Gate fixed: 区域入侵", "Main gate_Gate PTZ: Group: Staff, name: ?, similarity: 90"), rows());

        event("E_IVS_CrossLine_AUTO", 0, "QueryID", "q-6");
        // A third event arrives while the screen is open; three seconds of looper time let the
        // screen refresh, and the new row goes to the top.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Main gate_Gate PTZ: 越线检测", "Main gate_Gate fixed: 区域入侵",
                "Main gate_Gate PTZ: Group: Staff, name: ?, similarity: 90"), rows());

        // Index 2 is the oldest row, the face match, and clicking it opens its detail dialog.
        click(list.getChildAt(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Main gate_Gate PTZ", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        TextView msg = dialog.findViewById(R.id.event_msg);
        // The pushed Label '?' is replaced by a name only later, so the message is polled rather
        // than asserted once.
        waitFor(() -> msg.getText().toString().equals("Group: Staff, name: Alice Wong, similarity: 90"));
        ImageView snapshot = dialog.findViewById(R.id.src_image);
        // The snapshot counts as loaded once its bitmap has the width SnapshotService serves.
        waitFor(() -> snapshot.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth() == SnapshotService.SNAPSHOT_WIDTH);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dst_image).getVisibility());
        dialog.dismiss();

        ((Toolbar) events.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // a row tapped before the refreshed list is laid out opens nothing
        list.getChildAt(0).performClick();
        // After delete, no row remains on screen and the helper's kept face data is empty as well,
        // so the list was cleared at its source.
        assertEquals(0, rows().size());
        assertTrue(app.faceEventHelper.getFaceDatas().isEmpty());
    }
}
