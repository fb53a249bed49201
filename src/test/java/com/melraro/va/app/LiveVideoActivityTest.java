/*
 * Drives the live video screen under Robolectric against the platform servers reached through
 * TestPlatform. Each test logs in first and opens the screen through open, which records every
 * controller so that tearDown can close it. Cameras come from querying device resources, so
 * intents carry a TSNode list built the way the device list builds it. Tests wait on background
 * work with waitFor, then check views, the saved JPEG and MP4 files, and the command lines the
 * platform logs. The touch, rotate and presentation helpers idle the main looper after
 * dispatching, so posted UI work has run before any assertion.
 */
package com.melraro.va.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.android.mcu.fragment.ResListFragment2;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.va.TSTextureView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.TestPlatform.click;
import static com.melraro.android.mcu.TestPlatform.servers;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live video screen, started as the camera list starts it, on the stand-in platform. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoActivityTest {
    /**
     * Device PUIDs; cameras(GATE, OFFICE) yields three cameras in this order, two from GATE then
     * one from OFFICE, as cameraSelectPlaysAndSteersTheChosenCamera asserts by name.
     */
    private static final String GATE = "151000000000000001";
    private static final String OFFICE = "151000000000000003";
    /**
     * Every controller made by open(Intent), kept so tearDown can shut down any screen a test left
     * running.
     */
    private final ArrayList<ActivityController<MCULiveVideoActivity>> mOpen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A logged-in session is needed before cameras() can query resources through MCUApp.sMc.
        TestPlatform.login();
    }

    /** The channel of this test's login goes, so that it pushes no events to later tests. */
    @After
    public void tearDown() {
        // Screens are shut down before the connection closes below.
        for (ActivityController<MCULiveVideoActivity> c : mOpen) {
            close(c);
        }
        MCUApp.sMc.close();
    }

    private static void close(ActivityController<MCULiveVideoActivity> c) {
        // The destroyed check lets tearDown pass over screens a test already closed itself, as the
        // audio test does.
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    /** The cameras of the devices, as the list holds them. */
    private static ArrayList<TSNode> cameras(String... puids) throws Exception {
        ArrayList<TSNode> cameras = new ArrayList<>();
        for (String puid : puids) {
            PeerUnit device = new PeerUnit();
            device.setPuid(puid);
            // A non-zero result from the resource query fails the test here rather than producing
            // an empty list.
            assertEquals(0, device.queryPuidRes(MCUApp.sMc));
            // Values come in the map's iteration order, so index n given to open follows that
            // order.
            cameras.addAll(device.mID2Children.values());
        }
        return cameras;
    }

    private ActivityController<MCULiveVideoActivity> open(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is showing
        // when this returns.
        ActivityController<MCULiveVideoActivity> c = Robolectric.buildActivity(MCULiveVideoActivity.class, intent).setup();
        mOpen.add(c);
        return c;
    }

    /** Opens the screen with the intent ResListFragment2 builds for camera n of the list. */
    private ActivityController<MCULiveVideoActivity> open(ArrayList<TSNode> cameras, int n) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MCULiveVideoActivity.class);
        intent.putExtra("extra_input_video", cameras.get(n));
        // The fixed-address key is put with an explicit null String, so the extra exists but
        // carries no value.
        intent.putExtra("key-fixed-address", (String) null);
        // The whole list goes along so the camera-select menu can offer every entry, not only
        // camera n.
        intent.putExtra("Camera-List", cameras);
        return open(intent);
    }

    private static void waitShown(LiveVideoActivity a) throws InterruptedException {
        TSTextureView render = (TSTextureView) a.mHelper.mRenderView;
        // Shown means a bundle exists, audio plays from that same bundle, and the progress spinner
        // is gone.
        waitFor(() -> a.mBundle != null && a.mAudioBundle == a.mBundle
                && a.findViewById(R.id.live_video_progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.error_description).getVisibility());
        // The decoded frame size must be 320 by 240 for every camera these tests open.
        assertEquals(320, render.getVideoWidth());
        assertEquals(240, render.getVideoHeight());
    }

    /** The system turns the screen (the manifest lets the screen handle it). */
    private static void rotate(ActivityController<?> c, boolean land) {
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        // With the change declared in the manifest, configurationChange calls
        // onConfigurationChanged instead of recreating, so the activity and views a test holds
        // stay valid after rotate.
        c.configurationChange();
        shadowOf(getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now and the meta state is 0; x and y are relative to the
        // view that receives the dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static void back(LiveVideoActivity a) {
        // Down then up, as a real key press delivers them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void hold(View view) {
        // Press and release at one point with no delay in between: a PTZ button sends its start
        // command and then its stop, giving the pairs expected in the PTZ test.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private static List<String> newLines(int from) throws Exception {
        List<String> log = servers().platform.log();
        // from is a log size read earlier, so only the lines logged since then are returned.
        return log.subList(from, log.size());
    }

    private static File[] files(String dir, String ending) {
        File[] files = new File(MCUApp.sRootPath, dir).listFiles((d, name) -> name.endsWith(ending));
        // listFiles returns null when the folder does not exist yet, so callers get an empty array
        // instead and can compare counts.
        return files == null ? new File[0] : files;
    }

    private static boolean pressed(ImageView button) {
        // Pressed is read from the drawable state, by scanning it for state_pressed.
        for (int state : button.getDrawableState()) {
            if (state == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }

    /** The row named name in the top level of the device list, or null. */
    private static View findRow(MainActivity main, String name) {
        View top = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The last ResListFragment2 among the fragments is kept; other fragment types leave
            // top as it was.
            top = f instanceof ResListFragment2 ? f.getView() : top;
        }
        RecyclerView list = top == null ? null : top.findViewById(R.id.listRecyclerView);
        // Only rows laid out as children of the RecyclerView are searched, so a row scrolled out
        // of view is not found.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
            // Group rows show their name in text1, camera rows in res_camera_name; whichever
            // exists is compared.
            text = text != null ? text : list.getChildAt(i).findViewById(R.id.res_camera_name);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View row(MainActivity main, String name) throws InterruptedException {
        // The list fills after its own resource query, so the row is awaited and then looked up
        // again.
        waitFor(() -> findRow(main, name) != null);
        return findRow(main, name);
    }

    private static Drawable thumb(MainActivity main) {
        View row = findRow(main, "Gate PTZ");
        // Null until the Gate PTZ row is laid out; otherwise its res_camera_back drawable.
        return row == null ? null : ((ImageView) row.findViewById(R.id.res_camera_back)).getDrawable();
    }

    @Test
    public void cameraTappedInTheListPlaysLiveAndTheListShowsItsThumbnailAfter() throws Exception {
        // commit writes the stream-type preference synchronously, so it is in place before the
        // screens below start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.key_stream_type), "1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the device row expands it so its camera rows, Gate PTZ among them, appear.
        click(row(main, "Main gate"));
        waitFor(() -> thumb(main) != null);
        // The drawable shown before any live view, compared by identity at the end.
        Drawable before = thumb(main);
        click(row(main, "Gate PTZ"));
        // The list starts the screen for a result; Robolectric only records that intent, so the
        // screen is built from it here.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MCULiveVideoActivity a = open(started.intent).get();
        waitShown(a);
        assertEquals("Gate PTZ", a.getTitle().toString());
        // The start command sent for this camera must name GATE, 0 and 1.
        assertTrue(servers().platform.log().contains("STREAM C_IV_StartStream " + GATE + " 0 1"));
        // Half a second of main-looper time passes before the screen finishes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        a.finish();
        // The result is passed back by hand; the cell must then show a different drawable from
        // before.
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), null);
        // the cell loads the saved picture in place of the default one
        waitFor(() -> thumb(main) != null && thumb(main) != before);
    }

    @Test
    public void streamThatBreaksOffShowsItsErrorAndTheScreenStaysUsable() throws Exception {
        MCULiveVideoActivity a = open(cameras(OFFICE), 0).get();
        waitShown(a);
        // offline makes the platform drop OFFICE; the finally block brings it back so later tests
        // find it online.
        servers().platform.command("offline " + OFFICE);
        try {
            TextView error = a.findViewById(R.id.error_description);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals("Cannot connect to the server", error.getText().toString());
            // With no frame shown, snapshot answers with a toast and record stays unselected.
            click(a.findViewById(R.id.live_video_take_picture));
            assertEquals("No video shown yet", ShadowToast.getTextOfLatestToast());
            click(a.findViewById(R.id.live_video_record));
            assertFalse(a.findViewById(R.id.live_video_record).isSelected());
        } finally {
            servers().platform.command("online " + OFFICE);
        }
    }

    @Test
    public void snapshotWritesAJpegInBothOrientations() throws Exception {
        ActivityController<MCULiveVideoActivity> c = open(cameras(GATE), 0);
        MCULiveVideoActivity a = c.get();
        waitShown(a);
        // Files already in the folder are noted so only this test's snapshots are counted.
        List<File> before = Arrays.asList(files("SNAPSHOT", ".jpg"));
        // One snapshot in portrait, then one from the landscape button after rotating, so two new
        // files are expected.
        click(a.findViewById(R.id.live_video_take_picture));
        rotate(c, true);
        click(a.findViewById(R.id.video_land_take_picture));
        ArrayList<File> taken = new ArrayList<>(Arrays.asList(files("SNAPSHOT", ".jpg")));
        taken.removeAll(before);
        assertEquals(2, taken.size());
        for (File jpg : taken) {
            byte[] data = Files.readAllBytes(jpg.toPath());
            // FF D8 is the JPEG start-of-image marker that every new file must begin with.
            assertEquals((byte) 0xff, data[0]);
            assertEquals((byte) 0xd8, data[1]);
        }
    }

    @Test
    public void recordStartsAndStopsAnMp4AndCleanupEndsOne() throws Exception {
        MCULiveVideoActivity a = open(cameras(GATE), 0).get();
        waitShown(a);
        List<File> before = Arrays.asList(files("RECORD", ".mp4"));
        View record = a.findViewById(R.id.live_video_record);
        click(record);
        // The portrait and landscape record buttons show the same state, so both become selected.
        assertTrue(record.isSelected());
        assertTrue(a.findViewById(R.id.video_land_record).isSelected());
        waitFor(() -> files("RECORD", ".mp4").length == before.size() + 1);
        File mp4 = Arrays.stream(files("RECORD", ".mp4")).filter(f -> !before.contains(f)).findFirst().get();
        // More than 200 bytes shows the recorder has begun writing stream data.
        waitFor(() -> mp4.length() > 200);
        click(record);
        assertFalse(record.isSelected());
        long length = mp4.length();
        byte[] data = Files.readAllBytes(mp4.toPath());
        // an MP4 file whose track carries the stream's codec data
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        // Bytes 4 to 8 of an MP4 hold the type of its first box, ftyp; moov and avcC must also
        // appear, so the track's codec configuration was written.
        assertEquals("ftyp", text.substring(4, 8));
        assertTrue(text.contains("moov") && text.contains("avcC"));
        // The size must stay the same for 300 ms after stopping, showing writing has ended.
        Thread.sleep(300);
        assertEquals(length, mp4.length());

        // a recording still open when the application ends is closed
        click(a.findViewById(R.id.video_land_record));
        waitFor(() -> files("RECORD", ".mp4").length == before.size() + 2);
        File second = Arrays.stream(files("RECORD", ".mp4")).filter(f -> !before.contains(f) && !f.equals(mp4)).findFirst().get();
        waitFor(() -> second.length() > 200);
        // onTerminate is called directly with a recording started from the landscape button; the
        // file must then stop growing too.
        RuntimeEnvironment.getApplication().onTerminate();
        long ended = second.length();
        Thread.sleep(300);
        assertEquals(ended, second.length());
    }

    @Test
    public void audioIsRememberedPerDeviceAndTalkMutesItWhileHeld() throws Exception {
        // Indices 0 and 1 are GATE cameras and 2 is OFFICE, so audio turned on at index 0 should
        // carry to 1 but not to 2.
        ArrayList<TSNode> list = cameras(GATE, OFFICE);
        ActivityController<MCULiveVideoActivity> c = open(list, 0);
        MCULiveVideoActivity a = c.get();
        waitShown(a);
        assertFalse(a.isAudioEnabled());
        // Audio starts off; one click turns it on and marks both the portrait and landscape audio
        // buttons pressed.
        click(a.mHelper.mPlayAudio);
        assertTrue(a.isAudioEnabled());
        assertTrue(pressed(a.mHelper.mPlayAudio));
        assertTrue(pressed(a.mHelper.mPlayAudioLand));

        View landTalk = a.findViewById(R.id.video_land_talk);
        // Each talk button, portrait then landscape, selects both while held and mutes audio, then
        // restores both on release.
        for (View talk : new View[]{a.mHelper.mPressTalk, landTalk}) {
            touch(talk, MotionEvent.ACTION_DOWN, 1, 1);
            assertTrue(a.mHelper.mPressTalk.isSelected());
            assertTrue(landTalk.isSelected());
            assertFalse(a.isAudioEnabled());
            touch(talk, MotionEvent.ACTION_UP, 1, 1);
            assertFalse(a.mHelper.mPressTalk.isSelected());
            assertFalse(landTalk.isSelected());
            assertTrue(a.isAudioEnabled());
        }
        // The screen is closed before reopening so the audio setting is read again from what it
        // kept.
        close(c);

        MCULiveVideoActivity again = open(list, 1).get();
        waitShown(again);
        assertTrue(again.isAudioEnabled());
        MCULiveVideoActivity other = open(list, 2).get();
        waitShown(other);
        assertFalse(other.isAudioEnabled());
        assertFalse(pressed(other.mHelper.mPlayAudio));
    }

    @Test
    public void ptzCommandsReachThePlatformFromThePageAndTheOverlay() throws Exception {
        ActivityController<MCULiveVideoActivity> c = open(cameras(GATE), 0);
        MCULiveVideoActivity a = c.get();
        waitShown(a);
        int from = servers().platform.log().size();
        ViewPager pager = a.findViewById(R.id.live_video_bottom_panel_pager);
        ShadowWindowManagerImpl windows = Shadow.extract(a.getWindowManager());
        // Window count before the hint, checked again after it closes.
        int shown = windows.getViews().size();
        // Page 1 without animation, then a 5 px fake drag scrolls it again so its hint popup
        // shows.
        pager.setCurrentItem(1, false);
        // a drag on the PTZ page scrolls it again: its one hint closes with its button
        pager.beginFakeDrag();
        pager.fakeDragBy(-5);
        pager.endFakeDrag();
        shadowOf(getMainLooper()).idle();
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The hint's button closes it and the window count returns to its earlier value.
        click(hint.getContentView().findViewById(R.id.button));
        assertFalse(hint.isShowing());
        assertEquals(shown, windows.getViews().size());

        View page = a.getSupportFragmentManager().findFragmentById(R.id.ptz_fragment).getView();
        for (int id : new int[]{R.id.zoom_in, R.id.zoom_out, R.id.foucs_far, R.id.focus_near}) {
            // Each hold sends a start and a stop, giving the first eight expected log lines.
            hold(page.findViewById(id));
        }
        View stick = page.findViewById(R.id.pcv_ctrl);
        View knob = stick.findViewById(R.id.btn);
        // a finger on the screen: the scrolling pane leaves the stick's drag alone
        View screen = a.getWindow().getDecorView();
        // Touches go to the decor view, so positions are window coordinates: the stick's location
        // plus the knob's offset inside it, one pixel in from its corner.
        int[] at = new int[2];
        stick.getLocationInWindow(at);
        // Horizontal centre of the stick, used with the stick's top edge as the drag target
        // straight up.
        float cx = at[0] + stick.getWidth() / 2f;
        // a tap on the knob ends its touch: the knob is let go and the camera told to stop
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + knob.getLeft() + 1, at[1] + knob.getTop() + 1);
        // A tap without movement leaves the knob at its ptz_knob drawable and logs a single
        // StopTurn.
        touch(screen, MotionEvent.ACTION_UP, at[0] + knob.getLeft() + 1, at[1] + knob.getTop() + 1);
        assertEquals(R.drawable.ptz_knob, shadowOf(((ImageView) knob).getDrawable()).getCreatedFromResId());
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + knob.getLeft() + 1, at[1] + knob.getTop() + 1);
        // Dragging from the knob to the top centre logs StartTurnUp, and lifting the finger logs
        // StopTurn.
        touch(screen, MotionEvent.ACTION_MOVE, cx, at[1]);
        touch(screen, MotionEvent.ACTION_MOVE, cx, at[1]);
        touch(screen, MotionEvent.ACTION_UP, cx, at[1]);

        // Child 2 of the preset container is preset 3, as the expected lines ending in 3 show.
        Button preset = (Button) ((android.view.ViewGroup) page.findViewById(R.id.preset_pos_container)).getChildAt(2);
        // A long press asks to save the preset; the dialog's positive button confirms, then a
        // plain click moves to it.
        preset.performLongClick();
        shadowOf(getMainLooper()).idle();
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        click(preset);
        click(page.findViewById(R.id.preset_pos_more));
        PopupWindow presets = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = presets.getContentView().findViewById(R.id.grid_view);
        // Grid item 199 sends preset 200, so each item's number is its position plus one.
        click(grid.getAdapter().getView(199, null, grid).findViewById(R.id.item_preset_btn));

        rotate(c, true);
        // Rotating dismisses the presets popup.
        assertFalse(presets.isShowing());
        Fragment land = a.getSupportFragmentManager().findFragmentById(R.id.ptz_land_fragment);
        // The landscape fragment's zoom button sends the last pair of lines.
        hold(land.getView().findViewById(R.id.zoom_in));

        String cam = " " + GATE + " 0";
        assertEquals(Arrays.asList(
                "PTZ C_PTZ_ZoomInPicture" + cam, "PTZ C_PTZ_StopPictureZoom" + cam,
                "PTZ C_PTZ_ZoomOutPicture" + cam, "PTZ C_PTZ_StopPictureZoom" + cam,
                "PTZ C_PTZ_MakeFocusFar" + cam, "PTZ C_PTZ_StopFocusMove" + cam,
                "PTZ C_PTZ_MakeFocusNear" + cam, "PTZ C_PTZ_StopFocusMove" + cam,
                "PTZ C_PTZ_StopTurn" + cam, "PTZ C_PTZ_StartTurnUp" + cam, "PTZ C_PTZ_StopTurn" + cam,
                "PTZ C_PTZ_SetPresetPosition" + cam + " 3", "PTZ C_PTZ_MoveToPresetPosition" + cam + " 3",
                "PTZ C_PTZ_MoveToPresetPosition" + cam + " 200",
                "PTZ C_PTZ_ZoomInPicture" + cam, "PTZ C_PTZ_StopPictureZoom" + cam), newLines(from));
        // The platform now holds preset 3 for GATE at 0 because of the save confirmed above.
        assertEquals(Integer.valueOf(3), servers().platform.preset(GATE, 0, 3));

        // a preset tapped just before the screen closes: its buttons come back without the fragment
        click(preset);
        close(c);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void fullScreenOverlaysHideOnATapAndBackRestoresPortraitThenCloses() throws Exception {
        ActivityController<MCULiveVideoActivity> c = open(cameras(GATE), 0);
        MCULiveVideoActivity a = c.get();
        View bar = a.mHelper.mLiveVideoBar;
        View root = a.findViewById(R.id.live_video_root);
        View ptzLand = a.findViewById(R.id.ptz_land_layout);
        View talkLand = a.findViewById(R.id.talk_land_layout);
        // The full-screen item only requests landscape; rotate then applies the landscape
        // configuration.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_full_screen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        rotate(c, true);
        // In landscape the live video bar is detached from its parent, the toolbar and bottom
        // panel are gone, and the landscape PTZ and talk overlays show.
        assertNull(bar.getParent());
        assertEquals(View.GONE, a.mHelper.mToolbar.getVisibility());
        assertEquals(View.GONE, a.mHelper.mBottomOperationContainer.getVisibility());
        assertEquals(View.VISIBLE, ptzLand.getVisibility());
        assertEquals(View.VISIBLE, talkLand.getVisibility());

        View video = a.mHelper.mRenderView;
        // A tap on the video slides both overlays down, a positive translation once a second of
        // animation time has passed.
        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        touch(video, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ptzLand.getTranslationY() > 0);
        assertTrue(talkLand.getTranslationY() > 0);

        // the toolbar and its menu are hidden: the back key turns the screen back
        back(a);
        assertFalse(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate(c, false);
        // Back in portrait the bar is reattached to the root, and the PTZ overlay is invisible
        // rather than gone.
        assertSame(root, bar.getParent());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, a.mHelper.mToolbar.getVisibility());
        assertEquals(View.VISIBLE, a.mHelper.mBottomOperationContainer.getVisibility());
        assertEquals(View.INVISIBLE, ptzLand.getVisibility());
        // A second back in portrait finishes the screen.
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cameraSelectPlaysAndSteersTheChosenCamera() throws Exception {
        // a camera group's list holds cameras of several devices
        ActivityController<MCULiveVideoActivity> c = open(cameras(GATE, OFFICE), 0);
        MCULiveVideoActivity a = c.get();
        waitShown(a);
        shadowOf(a).clickMenuItem(R.id.action_camera_select);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Gate PTZ", "Gate fixed", "Office lobby"),
                Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toArray()));
        // Item 2 is Office lobby; choosing it restarts the stream, so the screen is awaited again.
        shadowOf(dialog).clickOnItem(2);
        waitShown(a);
        assertEquals(OFFICE, a.mResInfo.getPuid());
        assertEquals("Office lobby", a.getTitle().toString());

        int from = servers().platform.log().size();
        // Both PTZ fragments, landscape and portrait, must steer the new camera: two holds give
        // four lines, each ending with OFFICE and 0.
        hold(a.getSupportFragmentManager().findFragmentById(R.id.ptz_land_fragment).getView().findViewById(R.id.zoom_in));
        hold(a.getSupportFragmentManager().findFragmentById(R.id.ptz_fragment).getView().findViewById(R.id.zoom_out));
        for (String line : newLines(from)) {
            assertTrue(line, line.endsWith(" " + OFFICE + " 0"));
        }
        assertEquals(4, newLines(from).size());
    }

    @Test
    public void cameraSelectFromACallerWithoutAList() throws Exception {
        // the alarm screen and the camera-group screen send only the resource: the device tree names it
        row(Robolectric.buildActivity(MainActivity.class).setup().get(), "Main gate");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MCULiveVideoActivity.class);
        // Only the resource goes along: puid GATE, type IV, index 1, which the asserts read back.
        intent.putExtra("extra-res-info", new MCHelper.ResInfo(GATE, "IV", 1));
        MCULiveVideoActivity a = open(intent).get();
        waitShown(a);
        assertEquals("Gate fixed", a.getTitle().toString());
        shadowOf(a).clickMenuItem(R.id.action_camera_select);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Without a list, camera select offers just the current camera.
        assertEquals(Arrays.asList("Gate fixed"), Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(CharSequence::toString).toArray()));
        shadowOf(dialog).clickOnItem(0);
        assertEquals(GATE, a.mResInfo.getPuid());
        assertEquals(1, a.mResInfo.getIdx());
        // Choosing it keeps GATE at index 1 and leaves a bundle in place.
        assertNotNull(a.mBundle);
    }
}
