/*
 * Drives the main screen under Robolectric against a platform server that TestPlatform logs in to
 * before each test, and checks browsing, camera groups, search, load errors, online state, the
 * long-press popup, the settings tab, video settings and the event banner. Each test builds the
 * screen with start(), then calls level(n), which waits until the fragment manager holds n
 * ResListFragment2 levels and the last one has finished refreshing; rows(), row() and icon() read
 * that last level's RecyclerView. Device names, camera indexes and online commands changed on the
 * server are put back in finally blocks, and tearDown closes MCUApp.sMc after each test.
 */
package com.android.mcu.activity;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.android.mcu.activity.ConfigActivity;
import com.melraro.android.mcu.activity.EMapActivity;
import com.melraro.android.mcu.activity.HistoryVideoActivity;
import com.melraro.android.mcu.activity.LocalFileActivity;
import com.melraro.android.mcu.activity.ResListActivity;
import com.melraro.android.mcu.activity.VideoSettingActivity;
import com.melraro.android.mcu.activity.VideoStreamActivity;
import com.melraro.android.mcu.bus.FaceDetectClose;
import com.melraro.android.mcu.common.EventFilter;
import com.melraro.android.mcu.fragment.PUGroupFragment;
import com.melraro.android.mcu.fragment.ResListFragment2;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.TSNode;
import com.melraro.stubs.server.PlatformServer;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;


import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.TestPlatform.click;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, started after a login on the stand-in platform. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Puid of the device the list shows as "Main gate"; tests compare the started camera's puid
     * with it and send online and offline commands for it.
     */
    private static final String GATE = "151000000000000001";
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Each test starts logged in with MCUApp.sMc connected; searchRefreshAndRetry closes that
     * channel first to see the unconnected screen, then logs in again.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestPlatform.login();
    }

    /** The channel of this test's login goes, so that it pushes no events to later tests. */
    @After
    public void tearDown() {
        MCUApp.sMc.close();
    }

    /**
     * setup() takes the activity through create, start, post-create and resume; the controller is
     * kept so a test can later pause, stop and destroy the screen.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    /**
     * Keeps the fragment manager's order, and every helper below takes the last entry as the level
     * on screen.
     */
    private List<ResListFragment2> levels() {
        List<ResListFragment2> levels = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ResListFragment2) {
                levels.add((ResListFragment2) f);
            }
        }
        return levels;
    }

    /** Waits until the list shows this many levels and the top one has loaded. */
    private ResListFragment2 level(int n) throws InterruptedException {
        // All three must hold: the count matches, the top level's view exists, and its swipe
        // refresh has stopped; for n = 2 the checks apply to levels().get(1).
        waitFor(() -> levels().size() == n && levels().get(n - 1).getView() != null
                && !((SwipeRefreshLayout) levels().get(n - 1).getView().findViewById(R.id.res_swipe_refresh)).isRefreshing());
        // Runs the main-looper tasks due within the next 100 ms, so rows bound after loading ends
        // are in place before the caller reads them.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return levels().get(n - 1);
    }

    private RecyclerView list() {
        return levels().get(levels().size() - 1).getView().findViewById(R.id.listRecyclerView);
    }

    /** The names the top level shows, in order. */
    private List<String> rows() {
        return names(list());
    }

    /**
     * Reads only the children attached to the RecyclerView, so the list holds the shown rows in
     * layout order, not every item of the adapter.
     */
    private static List<String> names(RecyclerView list) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(name(list.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /**
     * Tries android.R.id.text1 first and falls back to res_camera_name, so one lookup serves both
     * layouts of the rows.
     */
    private static TextView name(View row) {
        TextView text = row.findViewById(android.R.id.text1);
        return text != null ? text : row.findViewById(R.id.res_camera_name);
    }

    private View row(String name) {
        return row(list(), name);
    }

    /**
     * When no row matches, the AssertionError lists the names that are shown, so a failure tells
     * what the level held instead.
     */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name(list.getChildAt(i)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + names(list));
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable of the name; the shadow gives the
     * resource it came from, for example linear_lan_device against linear_lan_device_off.
     */
    private int icon(String name) {
        return shadowOf(name(row(name)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * The toolbar shows a level's name with two counts, such as "Platform(2/3)"; once Main gate
     * goes offline the first count drops, to "Platform(1/3)" here and "Main gate(0/2)" on the
     * device's own level.
     */
    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Gives access to the server's data, commands, pushed events and log, which the tests below
     * change and read.
     */
    private static PlatformServer platform() throws Exception {
        return TestPlatform.servers().platform;
    }

    @Test
    public void browseDomainsDevicesAndCamerasAndBack() throws Exception {
        start();
        level(1);
        assertEquals("Platform(2/3)", title());
        assertEquals(Arrays.asList("Main gate", "Office", "Warehouse", "East site"), rows());

        click(row("East site"));
        level(2);
        assertEquals("East site(1/1)", title());
        assertEquals(Arrays.asList("East tower", "East yard"), rows());
        click(row("East yard"));
        level(3);
        assertEquals("East yard(0/1)", title());
        assertEquals(Arrays.asList("Yard gate"), rows());

        // Each back press pops one level; level(n) then waits for the list to settle at that depth
        // before the title is read.
        main.onBackPressed();
        level(2);
        assertEquals("East site(1/1)", title());
        main.onBackPressed();
        level(1);
        assertEquals("Platform(2/3)", title());

        click(row("Main gate"));
        level(2);
        assertEquals("Main gate(2/2)", title());
        assertEquals(Arrays.asList("Gate PTZ", "Gate fixed"), rows());
        // The level of a device with cameras lays its rows out in a grid.
        assertTrue(list().getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
        click(row("Gate fixed"));
        // Tapping a camera row starts MCULiveVideoActivity with the camera (index 1 for "Gate
        // fixed") and the device's two cameras in "Camera-List".
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(MCULiveVideoActivity.class.getName(), live.getComponent().getClassName());
        InputVideo camera = live.getParcelableExtra("extra_input_video");
        assertEquals(GATE, camera.getPuid());
        assertEquals(1, camera.getResIdx());
        ArrayList<TSNode> cameras = live.getParcelableArrayListExtra("Camera-List");
        assertEquals(2, cameras.size());
        // The replay button of "Gate PTZ" opens HistoryVideoActivity with camera index 0.
        click(row("Gate PTZ").findViewById(R.id.res_camera_replay));
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryVideoActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(0, ((MCHelper.ResInfo) history.getParcelableExtra("key_camera")).getIdx());
    }

    @Test
    public void cameraGroupsListTheGroupsAndTheirCameras() throws Exception {
        start();
        level(1);
        // chosen while the main screen is open
        ResListActivity type = Robolectric.buildActivity(ResListActivity.class).setup().get();
        // Choosing this stream type in ResListActivity makes the already open main list reload at
        // level 1 with camera groups instead of domains.
        click(type.findViewById(R.id.transcoding_streaming));
        level(1);
        assertEquals(Arrays.asList("Entrances", "Buildings"), rows());
        click(row("Entrances"));
        level(2);
        assertEquals("Entrances(1/1)", title());
        assertEquals(Arrays.asList("North side", "Gate PTZ"), rows());
        click(row("North side"));
        level(3);
        assertEquals("North side(0/1)", title());
        assertEquals(Arrays.asList("Yard gate"), rows());
    }

    @Test
    public void searchRefreshAndRetry() throws Exception {
        // With the channel closed before the screen starts, the first load fails and the empty
        // view shows the retry text.
        MCUApp.sMc.close();
        start();
        level(1);
        TextView empty = levels().get(0).getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Cannot connect to the server. Tap to retry", empty.getText().toString());

        TestPlatform.login();
        // A tap on the empty view retries the load over the new login and hides it once four rows
        // arrive.
        click(empty);
        level(1);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(4, rows().size());

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("GA", false);
        waitFor(() -> rows().equals(Arrays.asList("Main gate")));
        Spanned text = (Spanned) name(row("Main gate")).getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(5, text.getSpanStart(marks[0]));
        ((SearchView) search.getActionView()).setQuery("nothing", false);
        waitFor(() -> rows().isEmpty());
        assertEquals(app.getString(R.string.no_result_found), empty.getText().toString());
        ((SearchView) search.getActionView()).setQuery("", false);
        search.collapseActionView();
        waitFor(() -> rows().size() == 4);

        // The new name appears only after onRefresh reloads the level; the finally block restores
        // "Office", which later tests look for by name.
        platform().device("151000000000000003").setAttribute("Name", "Head office");
        try {
            levels().get(0).onRefresh();
            level(1);
            assertTrue(rows().toString(), rows().contains("Head office"));
        } finally {
            platform().device("151000000000000003").setAttribute("Name", "Office");
        }
        // the screen closes while the search is open
        search.expandActionView();
        // Destroying the screen while the search is expanded must go through without throwing.
        controller.pause().stop().destroy();
    }

    @Test
    public void unreadableAnswersShowAsErrors() throws Exception {
        Element yard = platform().camera("151000000000000012", 0);
        Element office = platform().camera("151000000000000003", 0);
        String malformed = "The server sent a malformed answer. Tap to retry";
        // overrideExecutor makes AsyncTasks queue on tasks, so the first load and the pull that
        // replaces it both wait until runAll runs them together.
        PausedExecutorService tasks = new PausedExecutorService();
        try {
            // in a sub-domain, on the first load, which a pull replaced before it ran
            yard.setAttribute("Idx", "x");
            ShadowPausedAsyncTask.overrideExecutor(tasks);
            start();
            levels().get(0).onRefresh();
            shadowOf(getMainLooper()).idle();
            tasks.runAll();
            // Setting the executor back to null lets every later load in this test run without
            // manual stepping.
            ShadowPausedAsyncTask.overrideExecutor(null);
            level(1);
            TextView empty = levels().get(0).getView().findViewById(android.R.id.empty);
            assertEquals(malformed, empty.getText().toString());
            // With the index readable again, a tap on the empty view reloads the level and hides
            // the error.
            yard.setAttribute("Idx", "0");
            click(empty);
            level(1);
            assertEquals(View.GONE, empty.getVisibility());
            // at the top, on a pull
            office.setAttribute("Idx", "x");
            levels().get(0).onRefresh();
            level(1);
            assertEquals(malformed, empty.getText().toString());
        } finally {
            yard.setAttribute("Idx", "0");
            office.setAttribute("Idx", "0");
        }
    }

    @Test
    public void onlineAndOfflineFollowThePlatform() throws Exception {
        start();
        level(1);
        click(row("Main gate"));
        level(2);
        try {
            // The offline command reaches the open level without a reload: its title counts fall
            // to 0/2, and after going back the device row shows the off icon.
            platform().command("offline " + GATE);
            waitFor(() -> title().equals("Main gate(0/2)"));
            main.onBackPressed();
            level(1);
            assertEquals("Platform(1/3)", title());
            assertEquals(R.drawable.linear_lan_device_off, icon("Main gate"));
        } finally {
            platform().command("online " + GATE);
        }
        // Once the device is online again its row switches back to the on icon.
        waitFor(() -> icon("Main gate") == R.drawable.linear_lan_device);

        // a device of a sub-domain whose level is not open
        try {
            // Offline for a device whose level is not open; the test waits until MCUApp's node
            // reports it offline, then opens East site and expects "East tower" drawn with the off
            // icon.
            platform().command("offline 151000000000000011");
            waitFor(() -> !MCUApp.findByPUID(null, "151000000000000011").isOnline());
            click(row("East site"));
            level(2);
            assertEquals(R.drawable.linear_wlan_device_off, icon("East tower"));
        } finally {
            platform().command("online 151000000000000011");
        }
    }

    @Test
    public void longPressSendsTheSmsAndOffersTheMap() throws Exception {
        start();
        level(1);
        // Before the setting_send_msg switch is clicked, a long press opens no popup.
        row("Main gate").performLongClick();
        assertEquals(null, shadowOf(app).getLatestPopupWindow());

        click(main.findViewById(R.id.main_setting));
        click(main.findViewById(R.id.setting_send_msg));
        // After that switch is clicked and the preview tab is back, a long press on a device opens
        // the popup.
        click(main.findViewById(R.id.main_item_preview));
        assertTrue(row("Main gate").performLongClick());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView send = popup.getContentView().findViewById(R.id.msg_online);
        assertEquals(app.getString(R.string.send_off_sms), send.getText().toString());
        // The set_point entry is hidden for "Main gate" but shown for "Office" further down.
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.set_point).getVisibility());
        // Sending the offline SMS turns the row's icon off, shows a toast, logs the command with
        // the device puid on the server, marks it offline there and closes the popup.
        click(send);
        waitFor(() -> icon("Main gate") == R.drawable.linear_lan_device_off);
        assertEquals(app.getString(R.string.off_line_sms_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(platform().log().contains("SMS C_ES_SendOfflineSMS " + GATE));
        assertFalse(platform().isOnline(GATE));
        waitFor(() -> !popup.isShowing());

        assertTrue(row("Main gate").performLongClick());
        // The popup and its views are reused, so the same send view now offers the online SMS.
        assertEquals(app.getString(R.string.send_on_sms), send.getText().toString());
        click(send);
        waitFor(() -> icon("Main gate") == R.drawable.linear_lan_device);
        assertTrue(platform().isOnline(GATE));
        waitFor(() -> !popup.isShowing());

        assertTrue(row("Office").performLongClick());
        View setPoint = popup.getContentView().findViewById(R.id.set_point);
        assertEquals(View.VISIBLE, setPoint.getVisibility());
        click(setPoint);
        // set_point opens EMapActivity with the pressed node as its target extra.
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(EMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Office", ((TSNode) map.getParcelableExtra("com.melraro.android.mcu.EMapActivity.EXTRA_TARGET_OBJ")).getName());
    }

    @Test
    public void settingsTabSwitchesAndScreens() throws Exception {
        start();
        click(main.findViewById(R.id.main_setting));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_settings).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_container).getVisibility());

        // rows[i] pairs with keys[i]; one click on each switch stores true under its preference
        // key.
        int[] rows = {R.id.setting_move_detect, R.id.setting_face_event, R.id.setting_send_msg};
        int[] keys = {R.string.key_forbid_move_detect, R.string.key_forbid_face_event, R.string.key_forbid_send_msg};
        for (int i = 0; i < rows.length; i++) {
            click(main.findViewById(rows[i]));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(keys[i]), false));
        }
        ((MCUApp) app).bus.post(new FaceDetectClose());
        assertFalse(((ToggleButton) main.findViewById(R.id.setting_face_event).findViewById(R.id.view_switch)).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_forbid_face_event), true));

        // open[i] pairs with screens[i]; each click must start exactly that activity.
        int[] open = {R.id.setting_config, R.id.setting_video, R.id.setting_res_list, R.id.setting_event_url, R.id.setting_events};
        String[] screens = {ConfigActivity.class.getName(), VideoSettingActivity.class.getName(), ResListActivity.class.getName(),
                "com.melraro.android.mcu.activity.EventUrlSettingActivity", "com.melraro.android.mcu.activity.EventActivity"};
        for (int i = 0; i < open.length; i++) {
            click(main.findViewById(open[i]));
            assertEquals(screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // The map tab also brings main_container back, and the storage tab hides the settings
        // panel.
        click(main.findViewById(R.id.main_item_emap));
        assertEquals(EMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_container).getVisibility());
        click(main.findViewById(R.id.main_storager));
        assertEquals(LocalFileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, main.findViewById(R.id.main_settings).getVisibility());
    }

    @Test
    public void videoSettingsKeepTheirChoicesAndThePlayerTakesThem() throws Exception {
        start();
        click(main.findViewById(R.id.main_setting));
        click(main.findViewById(R.id.setting_video));
        Intent intent = shadowOf(main).getNextStartedActivity();
        VideoSettingActivity video = Robolectric.buildActivity(VideoSettingActivity.class, intent).setup().get();
        // Soft decoding on and a 250 delay, which the label shows as "250 ms".
        click(video.findViewById(R.id.soft_decode));
        ((SeekBar) video.findViewById(R.id.seek_delay)).setProgress(250);
        assertEquals("250 ms", ((TextView) video.findViewById(R.id.num_delay)).getText().toString());

        // A fresh VideoSettingActivity reads both choices back from the preferences.
        video = Robolectric.buildActivity(VideoSettingActivity.class, intent).setup().get();
        assertEquals(250, ((SeekBar) video.findViewById(R.id.seek_delay)).getProgress());
        assertEquals("250 ms", ((TextView) video.findViewById(R.id.num_delay)).getText().toString());
        assertTrue(((ToggleButton) video.findViewById(R.id.soft_decode).findViewById(R.id.view_switch)).isChecked());

        click(video.findViewById(R.id.video_setting));
        Intent stream = shadowOf(video).getNextStartedActivity();
        assertEquals(VideoStreamActivity.class.getName(), stream.getComponent().getClassName());
        // Choosing the transcoding stream stores "1" under key_stream_type, and a new
        // VideoStreamActivity marks that row with sel_on.
        click(Robolectric.buildActivity(VideoStreamActivity.class, stream).setup().get().findViewById(R.id.transcoding_streaming));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.key_stream_type), ""));
        ImageView chosen = Robolectric.buildActivity(VideoStreamActivity.class, stream).setup().get().findViewById(R.id.transcoding_image);
        assertEquals(R.drawable.sel_on, shadowOf(chosen.getDrawable()).getCreatedFromResId());

        click(main.findViewById(R.id.main_item_preview));
        level(1);
        click(row("Main gate"));
        level(2);
        click(row("Gate PTZ"));
        // Only create() runs, so onPostCreate does not start a stream; onBundleCreated is called
        // by hand instead.
        MCULiveVideoActivity player = Robolectric.buildActivity(MCULiveVideoActivity.class,
                shadowOf(main).getNextStartedActivity()).create().get();
        StreamParam param = new StreamParam();
        // The bundle has no render view; the player writes the saved choices into param, turning
        // the 250 delay into 250000 and soft decoding into forbid-hw-on-video.
        player.onBundleCreated(VAHelper.start(player, null, GATE, "IV", 0, MCUApp.sMc, param), param);
        assertEquals(250000, param.getInteger("video-delay"));
        assertTrue(param.getBoolean("forbid-hw-on-video", false));
    }

    @Test
    public void platformEventsShowInTheBanner() throws Exception {
        Events.forgetEarlierApps();
        start();
        level(1);
        // A signal-lost event for the gate device shows the banner titled with the device's name;
        // the message may come in either of two languages.
        platform().pushEvent("E_IV_SignalLost", GATE, 1, null);
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow banner = shadowOf(app).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        assertEquals("Main gate", ((TextView) banner.getContentView().findViewById(R.id.event_title)).getText().toString());
        TextView msg = banner.getContentView().findViewById(R.id.event_msg);
        assertTrue(msg.getText().toString(), Arrays.asList("Video signal lost", "视频信号丢失").contains(msg.getText().toString()));
        // Ten seconds of main-looper time hide the banner again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(banner.isShowing());

        // An event from a puid that names no known device is titled with the puid itself, and the
        // same banner is reused.
        platform().pushEvent("E_LAS_SendMessage", "151000000000009999", 0, null);
        waitFor(banner::isShowing);
        assertEquals("151000000000009999", ((TextView) banner.getContentView().findViewById(R.id.event_title)).getText().toString());
        assertEquals(EventFilter.translate("E_LAS_SendMessage"), msg.getText().toString());
        // A tap on the banner closes it at once.
        click(banner.getContentView());
        assertFalse(banner.isShowing());
    }

    /**
     * Returns the recycler_view of the first PUGroupFragment whose view exists, and fails when
     * there is none.
     */
    private RecyclerView groupList() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PUGroupFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.recycler_view);
            }
        }
        throw new AssertionError("no group list");
    }
}
