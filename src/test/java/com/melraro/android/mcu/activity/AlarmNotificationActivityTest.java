/*
 * Drives the motion-alarm path end to end under the zh-rCN qualifier. setUp logs in, opens the
 * main screen with its device tree and turns on the motion setting; it also registers the alarm
 * sound with the shadow media player. alarm() has the platform push a motion event, runs the event
 * service until it stops itself, and builds the AlarmNotificationActivity that the service
 * started. Each MediaPlayer the app creates is caught in players, so tests can inspect the sound.
 * tearDown closes the shared MCUApp.sMc client after each test.
 */
package com.melraro.android.mcu.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.client.MCHelper;
import com.melraro.stubs.server.SnapshotService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.melraro.android.mcu.Events.GATE;
import static com.melraro.android.mcu.TestPlatform.click;
import static com.melraro.android.mcu.TestPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Motion alarms pushed by the platform (events run under Chinese). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AlarmNotificationActivityTest {
    private Application app;
    /**
     * Filled in creation order by the create listener; the tests read index 0 as the first alarm's
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The main screen must be open with its tree loaded before turnOn can tap through its
        // settings tab.
        ActivityController<MainActivity> main = Events.openMain();
        Events.turnOn(main.get(), R.id.setting_move_detect);
        // the alarm's sound, as the media framework would play it
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The MediaInfo gives the raw alarm URI a duration of 1000 ms and no preparation delay;
        // ShadowMediaPlayer rejects a data source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.in_call_alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the client is closed after every test.
        MCUApp.sMc.close();
    }

    /** The alarm the event service opens for a motion event of this camera. */
    private ActivityController<AlarmNotificationActivity> alarm(String puid, int idx) throws Exception {
        // No attributes follow, so the event carries only its id, the camera's puid and the index.
        Events.push("E_IV_MotionDetected", puid, idx);
        // Polls for up to 10 s for the service start and then for its stop; if either never comes,
        // the test fails with "timed out".
        Events.runEventService();
        // The service starts the activity through the application, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmNotificationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmNotificationActivity.class, intent).setup();
    }

    @Test
    public void motionOpensTheAlarmWithPictureAndSoundAndPlayOpensThatCamera() throws Exception {
        ActivityController<AlarmNotificationActivity> alarm = alarm(GATE, 1);
        // The window flags are tested bit by bit: the alarm must show over the lock screen.
        assertTrue((alarm.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        ImageView thumbnail = alarm.get().findViewById(R.id.alarm_notification_thumbnail);
        // The thumbnail arrives asynchronously; any other drawable, or a bitmap of a different
        // width, keeps the wait going.
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == SnapshotService.THUMBNAIL_WIDTH);
        TextView desc = alarm.get().findViewById(R.id.alarm_notification_desc);
        assertEquals("Main gate detected motion", desc.getText().toString());

        // The play and close controls are found by position in the description's parent: child 2
        // plays, and child 3 (used below) only finishes the alarm.
        ViewGroup screen = (ViewGroup) desc.getParent();
        click(screen.getChildAt(2));
        Intent play = shadowOf(alarm.get()).getNextStartedActivity();
        assertEquals(MCULiveVideoActivity.class.getName(), play.getComponent().getClassName());
        MCHelper.ResInfo camera = play.getParcelableExtra("extra-res-info");
        assertEquals(GATE, camera.getPuid());
        assertEquals(1, camera.getIdx());
        assertTrue(alarm.get().isFinishing());
        // Running the rest of the lifecycle must release the player; END is the state after
        // release().
        alarm.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // A second alarm, for index 0 of the same camera, is closed instead of played.
        ActivityController<AlarmNotificationActivity> again = alarm(GATE, 0);
        click(((ViewGroup) again.get().findViewById(R.id.alarm_notification_desc).getParent()).getChildAt(3));
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void anOfflineDeviceShowsTheOfflinePicture() throws Exception {
        ActivityController<AlarmNotificationActivity> alarm = alarm("151000000000000002", 0);
        // The toast signals that the lookup found the device offline, so the thumbnail is checked
        // only after it.
        waitFor(() -> app.getString(R.string.camera_offlined).equals(ShadowToast.getTextOfLatestToast()));
        ImageView thumbnail = alarm.get().findViewById(R.id.alarm_notification_thumbnail);
        // getCreatedFromResId ties the drawable to the offline resource, not merely to some image.
        assertEquals(R.drawable.camera_item_camera_offline, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        assertEquals("Warehouse detected motion",
                ((TextView) alarm.get().findViewById(R.id.alarm_notification_desc)).getText().toString());
    }

    @Test
    public void playBeforeTheUnitIsLookedUpOpensTheEventsCamera() throws Exception {
        // the alarm's lookup of the unit has not run yet
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        ActivityController<AlarmNotificationActivity> alarm = alarm(GATE, 1);
        click(((ViewGroup) alarm.get().findViewById(R.id.alarm_notification_desc).getParent()).getChildAt(2));
        MCHelper.ResInfo camera = shadowOf(alarm.get()).getNextStartedActivity().getParcelableExtra("extra-res-info");
        assertEquals(GATE, camera.getPuid());
        assertEquals(1, camera.getIdx());
    }
}
