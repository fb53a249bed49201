/*
 * Tests a camera's recorded-video screen after logging in to the test platform. open() builds
 * HistoryVideoActivity from the extras the device list sends and makes the player's surface
 * available so playback can start. The time label tv_play_time is the main probe: waitForTime and
 * timeAfter run the main looper alongside real time, since playback also runs in its own threads.
 * markers() redraws the timeline and reads back rectangles of one colour, and drag() moves the
 * pointer to a chosen second of the day. Tests cover date and record-type switches, speeds,
 * seeking, errors and thread shutdown.
 */
package com.melraro.android.mcu.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.client.MCHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.media.ui.VideoPlayer;
import com.melraro.media.widget.TimeLineView2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.TestPlatform.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryVideoActivityTest {
    /**
     * Device ids of two cameras the test platform serves; the errors test shows that WAREHOUSE's
     * device recordings cannot be queried.
     */
    private static final String GATE = "151000000000000001";
    private static final String WAREHOUSE = "151000000000000002";
    private ActivityController<HistoryVideoActivity> mController;
    private HistoryVideoActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Every test starts logged in, since the screen asks the platform for recordings.
        TestPlatform.login();
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed its screen and cleared the field, as the last
        // test does.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /** Opens a camera's history from the device list's intent; the video view's surface appears. */
    private void open(String puid, int idx, String name) {
        // ResInfo carries the device id, the resource type as given and the camera index.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryVideoActivity.class)
                .putExtra(HistoryVideoActivity.KEY_SOURCE, new MCHelper.ResInfo(puid, "IV", idx))
                .putExtra(HistoryVideoActivity.KEY_SOURCE_NAME, name);
        mController = Robolectric.buildActivity(HistoryVideoActivity.class, intent).setup();
        mActivity = mController.get();
        VideoPlayer player = mActivity.findViewById(R.id.vp_video_player);
        SurfaceTexture texture = new SurfaceTexture(0);
        player.setSurfaceTexture(texture);
        // The listener is called by hand with a 320 by 240 size, so the player gets a surface to
        // render to.
        player.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock going along, until the time label shows the text. */
    private void waitForTime(String time) throws InterruptedException {
        // '99' compares greater than any HH:MM:SS text, so this default puts no bound on the times
        // seen on the way.
        waitForTime(time, "99");
    }

    /** As waitForTime, and meanwhile the label shows no time after the latest. */
    private void waitForTime(String time, String latest) throws InterruptedException {
        // The wait gives up after 15 s of wall time, and labels are compared as text, where
        // HH:MM:SS strings order like times.
        long end = System.currentTimeMillis() + 15000;
        while (!time.equals(text(R.id.tv_play_time))) {
            // Fails when time runs out or the label passes latest; with latest 09:00:05, seeing
            // 09:00:06 fails because it compares greater as text.
            assertTrue("time shown: " + text(R.id.tv_play_time), System.currentTimeMillis() < end
                    && text(R.id.tv_play_time).compareTo(latest) <= 0);
            // Advances the looper clock by 100 ms, then sleeps 10 ms of wall time so the player's
            // threads can progress between idles.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Seconds of the day the time label shows after the given wall time has passed. */
    private int timeAfter(long millis) throws InterruptedException {
        // Wall time passes first because playback moves on real time, then half a second of looper
        // time lets the label refresh.
        Thread.sleep(millis);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        String[] t = text(R.id.tv_play_time).split(":");
        // For example, '08:00:02' gives 8 * 3600 + 0 * 60 + 2 = 28802.
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    /** Drags the timeline so that its pointer stands at the time of day. */
    private void drag(int seconds) {
        TimeLineView2 timeLine = mActivity.findViewById(R.id.tlvg_time_line);
        // The pointer stands at the middle of the timeline, so touches start there.
        float x = timeLine.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        float start = x + 20000f;
        timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // far to the right first: the pointer stops at midnight
        timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, start, 10, 0));
        // Moving left by width / SPAN_SECONDS pixels advances the pointer one second, so from
        // midnight the finger goes back by seconds of that amount; for drag(32403) the pointer
        // ends at 09:00:03.
        float to = start - (float) seconds * timeLine.getWidth() / TimeLineView2.SPAN_SECONDS;
        timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to, 10, 0));
        timeLine.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to, 10, 0));
        // idle() runs whatever the gesture posted, such as the seek, before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** The marked intervals the timeline draws, as {left, right} in pixels. */
    private List<float[]> markers() {
        TimeLineView2 timeLine = mActivity.findViewById(R.id.tlvg_time_line);
        // A fresh bitmap canvas of the view's size, whose Robolectric shadow records each
        // rectangle drawn together with its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(timeLine.getWidth(), timeLine.getHeight(), Bitmap.Config.ARGB_8888));
        timeLine.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<float[]> out = new ArrayList<>();
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = shadow.getDrawnRect(i);
            // Only rectangles drawn with this paint colour are kept and taken as recording
            // intervals; all other rectangles are ignored.
            if (rect.paint.getColor() == 0xFF42A5F5) {
                out.add(new float[]{rect.left, rect.right});
            }
        }
        return out;
    }

    private void pickDate(Calendar date) {
        click(mActivity.findViewById(R.id.rl_choose_date));
        // Android's showDialog asks onCreateDialog(id, args), which the screen implements;
        // Robolectric's asks onCreateDialog(id), so the test does that part of the host
        mActivity.onCreateDialog(0, null).show();
        // The dialog just shown is the date picker, whose date is set directly and confirmed with
        // the positive button.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is 0-based, as DatePicker also expects, so it is passed unchanged.
        dialog.getDatePicker().updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void pickRecordType(int item) {
        click(mActivity.findViewById(R.id.switch_record_btn));
        // Record types are offered in a popup window, so the item is looked up in that window's
        // content view.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
    }

    /**
     * Counts live threads with exactly this name across the whole JVM.
     */
    private static int liveThreads(String name) {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals(name)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void todaysRecordingsAreDrawnAndTheFirstPlays() throws Exception {
        open(GATE, 0, "Gate PTZ");
        assertEquals("Gate PTZ", mActivity.getSupportActionBar().getTitle().toString());
        Calendar today = Calendar.getInstance();
        // The date label reads year-month-day, and Calendar.MONTH is 0-based, hence the + 1.
        assertEquals(String.format("%02d-%02d-%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)), text(R.id.tv_date));
        // Today's first recording starts at 08:00:00, and it is the one that plays.
        waitForTime("08:00:00");
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ib_pause_btn).getVisibility());
        // gate-0800, gate-0900 and gate-0930; the pointer in the middle stands at 08:00
        List<float[]> markers = markers();
        assertEquals(3, markers.size());
        int width = mActivity.findViewById(R.id.tlvg_time_line).getWidth();
        // With the pointer at 08:00 in the middle, the first marker starts at width / 2 and ends
        // width / 12 to its right, with 1 px of slack.
        assertEquals(width / 2f, markers.get(0)[0], 1);
        assertEquals(width / 2f + width / 12f, markers.get(0)[1], 1);
        // the label and the pointer follow playback
        assertTrue(timeAfter(1500) > 8 * 3600);
        // After 1.5 s the label is past 8 * 3600 = 28800 s, and the timeline has scrolled, so the
        // first marker's left edge is now left of centre.
        assertTrue(markers().get(0)[0] < width / 2f);
    }

    @Test
    public void anotherDaysRecordingsReplaceThem() throws Exception {
        open(GATE, 0, "Gate PTZ");
        waitForTime("08:00:00");
        Calendar day = Calendar.getInstance();
        // Yesterday has one recording, and it plays from 10:00:00.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(day);
        waitForTime("10:00:00");
        assertEquals(1, markers().size());
        assertEquals(String.format("%02d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH)), text(R.id.tv_date));

        day.add(Calendar.DAY_OF_MONTH, -1);
        // Two days back has no recording: a toast says so, no marker is drawn and the play button
        // shows, since nothing plays.
        pickDate(day);
        TestPlatform.waitFor(() -> mActivity.getString(R.string.no_record_file).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, markers().size());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ib_play_btn).getVisibility());
    }

    @Test
    public void switchesBetweenDeviceAndCloudRecordings() throws Exception {
        open(GATE, 0, "Gate PTZ");
        waitForTime("08:00:00");
        pickRecordType(R.id.cloud_record_item);
        assertEquals(mActivity.getString(R.string.cloud_record), text(R.id.switch_record_btn));
        // The day's cloud recordings form one interval, which plays from 12:00:00.
        waitForTime("12:00:00");
        assertEquals(1, markers().size());

        pickRecordType(R.id.device_record_item);
        assertEquals(mActivity.getString(R.string.device_record), text(R.id.switch_record_btn));
        // Back on device recordings, the three intervals return and playback starts again at
        // 08:00:00.
        waitForTime("08:00:00");
        assertEquals(3, markers().size());
    }

    @Test
    public void playPauseSlowerAndFaster() throws Exception {
        open(GATE, 0, "Gate PTZ");
        waitForTime("08:00:00");
        click(mActivity.findViewById(R.id.ib_pause_btn));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ib_play_btn).getVisibility());
        // The paused time is read with no extra wait.
        int paused = timeAfter(0);
        Thread.sleep(2000);
        // After 2 s paused, playback resumes; below, the label may be at most 1 s past the paused
        // time.
        click(mActivity.findViewById(R.id.ib_play_btn));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ib_pause_btn).getVisibility());
        // the recording went on where it stopped
        assertTrue(timeAfter(0) - paused <= 1);

        // Each press of next doubles the speed until it reaches 8 and then stays there: 2.0, 4.0,
        // 8.0, 8.0.
        for (String speed : new String[]{"2.0", "4.0", "8.0", "8.0"}) {
            click(mActivity.findViewById(R.id.ib_next_btn));
            assertEquals(speed, text(R.id.tv_next_text));
        }
        int fast = timeAfter(0);
        // At 8x, 2 s of wall time must move the label at least 5 s, where exactly 16 s would be
        // nominal.
        assertTrue(timeAfter(2000) - fast >= 5);

        // From 8x, slow halves through 4, 2 and 1 with its label empty, then shows 0.5 and 0.25,
        // where it stays.
        for (String speed : new String[]{"", "", "", "0.5", "0.25", "0.25"}) {
            click(mActivity.findViewById(R.id.ib_slow_btn));
            assertEquals(speed, text(R.id.tv_slow_text));
        }
        int slow = timeAfter(0);
        // At 0.25x, 2 s of wall time may move the label at most 1 s, where exactly 0.5 s would be
        // nominal.
        assertTrue(timeAfter(2000) - slow <= 1);
    }

    @Test
    public void draggingTheTimelineSeeksAndTheNextFilePlays() throws Exception {
        open(GATE, 0, "Gate PTZ");
        waitForTime("08:00:00");
        // 9 * 3600 + 3 = 32403 s, which is 09:00:03.
        drag(9 * 3600 + 3);
        // gate-0900 from 3 s on (so never past its end at 09:00:05), then gate-0930 from its start
        waitForTime("09:00:03");
        // With latest set to 09:00:05, the wait fails if the label ever goes past gate-0900's end
        // before gate-0930 starts.
        waitForTime("09:30:00", "09:00:05");
        // 9 * 3600 + 30 * 60 = 34200 s, so playback went on past 09:30:00 in the next file.
        assertTrue(timeAfter(1500) > 9 * 3600 + 30 * 60);
        // played again, the next file starts from its start again
        drag(9 * 3600 + 3);
        // Seeking into gate-0900 again must again lead to 09:30:00 once it ends.
        waitForTime("09:00:03");
        waitForTime("09:30:00");
    }

    @Test
    public void errorsShowTheirTextAndTheScreenStaysUsable() throws Exception {
        // the device is offline: its recordings can't be queried, its cloud recordings can
        open(WAREHOUSE, 0, "Warehouse dome");
        // DisplayFilter.translate turns the error code into the toast text, and the toast shows
        // once the device query fails.
        TestPlatform.waitFor(() -> DisplayFilter.translate(10003).equals(ShadowToast.getTextOfLatestToast()));
        pickRecordType(R.id.cloud_record_item);
        // Cloud recordings still load, and the first plays from 06:00:00.
        waitForTime("06:00:00");
        // The screen is closed by hand before the next open() replaces mController.
        mController.pause().stop().destroy();

        // the device goes offline while its recording plays: opening another one fails
        open(GATE, 0, "Gate PTZ");
        // Once gate playback runs, the device is taken offline; the finally block brings it back
        // online even if the wait below fails, so later steps find it online.
        waitForTime("08:00:00");
        try {
            TestPlatform.servers().platform.pushEvent("E_PU_Offline", GATE, 0, null);
            // 9 * 3600 + 35 * 60 = 34500 s, a seek to 09:35:00 that opens another recording, which
            // has to fail while the device is offline.
            drag(9 * 3600 + 35 * 60);
            // play_fail is a format string that takes the error code.
            String fail = String.format(mActivity.getString(R.string.play_fail), 10003);
            TestPlatform.waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TestPlatform.servers().platform.pushEvent("E_PU_Online", GATE, 0, null);
        }
        // Back online, the same seek plays, and 1.5 s later the label is past 09:35:00.
        drag(9 * 3600 + 35 * 60);
        assertTrue(timeAfter(1500) > 9 * 3600 + 35 * 60);
    }

    @Test
    public void aReplacedPlayerAndThatOfAClosedScreenStop() throws Exception {
        open(GATE, 0, "Gate PTZ");
        waitForTime("08:00:00");
        drag(9 * 3600 + 35 * 60);
        waitForTime("09:35:00");
        // While the recording plays, exactly one thread of each name is alive.
        TestPlatform.waitFor(() -> liveThreads("DTCPlayer") == 1 && liveThreads("AbstractDTC") == 1);
        mController.pause().stop().destroy();
        // Cleared so tearDown does not destroy the same controller a second time.
        mController = null;
        // After destroy, no thread of either name is left alive.
        TestPlatform.waitFor(() -> liveThreads("DTCPlayer") == 0 && liveThreads("AbstractDTC") == 0);
    }
}
