/*
 * Drives the main screen's YJJ alarm handling: JSON messages pushed through YjjServer reach
 * MainActivity over its server connection, and an alarm comes back as a started intent with action
 * yjj_alert. That intent is redelivered through newIntent to show a dialog fragment tagged
 * yjj_alert, whose positive button starts MCULiveVideoActivity for the device and whose negative
 * button closes it. Main screens from earlier tests keep running in the same JVM, so started
 * intents are filtered by nextStarted and connections are counted relative to a starting value.
 */
package com.melraro.android.mcu.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.client.PeerUnit;
import com.melraro.stubs.server.YjjServer;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The YJJ sensor alarms on the main screen, against the stand-in YJJ server.
 */
@RunWith(RobolectricTestRunner.class)
public class YJJFragmentTest {
    /**
     * Device id used in the pushed messages; the dialog text expects the name Main gate for it.
     */
    private static final String PUID = "151000000000000001";

    /**
     * The next started activity that matches, skipping the others (main screens of earlier tests,
     * still alive in this JVM, also turn the alarms into intents).
     */
    private static Intent nextStarted(MainActivity activity, Predicate<Intent> match) throws Exception {
        // A one-slot array lets the lambda store its result. The loop drains the started-activity
        // queue until a match turns up, and any intent that does not match is dropped for good.
        Intent[] found = {null};
        TestPlatform.waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = match.test(i) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean isAlert(Intent intent) {
        return "yjj_alert".equals(intent.getAction());
    }

    private static boolean isVideo(Intent intent) {
        return intent.getComponent() != null
                && MCULiveVideoActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    private static AlertDialog shownAlert(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("yjj_alert");
        // Null when no fragment with the yjj_alert tag is attached; otherwise its dialog.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    @After
    public void tearDown() {
        MCUApp.sMc.close();
    }

    @Test
    public void alarmShowsTheDeviceAndOpensItsVideo() throws Exception {
        YjjServer yjj = TestPlatform.servers().yjj;
        // Counting connections before the screen opens lets the wait detect exactly one new
        // client, even while earlier screens are still connected.
        int before = yjj.clients();
        ActivityController<MainActivity> main = Events.openMain();
        MainActivity activity = main.get();
        TestPlatform.waitFor(() -> yjj.clients() == before + 1);

        // A plain reading is no alarm; the alarm brings the main screen up with it.
        yjj.push("{\"alert\":0,\"puid\":\"" + PUID + "\",\"key\":\"" + PUID + "-A1\",\"value\":\"30\"}");
        // isAlert accepts any yjj_alert intent, so if the alert 0 reading had produced one it
        // would be found first and the 41.5 value check would fail.
        yjj.push("{\"alert\":1,\"puid\":\"" + PUID + "\",\"key_type\":1,\"type\":\"超出预警值报警\",\"value\":\"41.5\"}");
        Intent alert = nextStarted(activity, YJJFragmentTest::isAlert);
        assertEquals(MainActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("41.5", new org.json.JSONObject(alert.getStringExtra("yjj_alert")).getString("value"));
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, alert.getFlags());

        // Delivering the intent to the running activity is what shows the dialog; the idle lets
        // the fragment transaction run.
        main.newIntent(alert);
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = shownAlert(activity);
        assertTrue(dialog.isShowing());
        // key_type 1 selects wording with a ℃ unit; the device name leads and each line ends with
        // a newline.
        assertEquals("Main gate温度超出预警值报警\n当前温度值为41.5℃\n",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The positive button starts the live video for the alarmed device, carrying its PeerUnit
        // and a key-fixed-address extra.
        Intent video = nextStarted(activity, YJJFragmentTest::isVideo);
        assertEquals(PUID, ((PeerUnit) video.getParcelableExtra("extra_input_video")).getPuid());
        assertTrue(video.hasExtra("key-fixed-address"));

        // A humidity alarm: "ignore" closes it.
        yjj.push("{\"alert\":1,\"puid\":\"" + PUID + "\",\"key_type\":2,\"type\":\"低于预警值报警\",\"value\":\"12\"}");
        // Matched on part of the type text, so an alert intent left over from an earlier alarm or
        // raised by another live main screen is not taken.
        main.newIntent(nextStarted(activity, i -> isAlert(i) && i.getStringExtra("yjj_alert").contains("低于")));
        shadowOf(getMainLooper()).idle();
        dialog = shownAlert(activity);
        // key_type 2 selects other wording with a % unit.
        assertEquals("Main gate湿度低于预警值报警\n当前湿度值为12%\n",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Drains every intent left in the queue; none may start the video.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse("ignore opens no video", isVideo(i));
        }

        // A device the tree does not hold: the alarm still shows.
        yjj.push("{\"alert\":1,\"puid\":\"151000000000000999\",\"key_type\":1,\"type\":\"超出预警值报警\",\"value\":\"50\"}");
        // Matched on the unknown id, so the wait skips alerts left from earlier pushes.
        main.newIntent(nextStarted(activity, i -> isAlert(i) && i.getStringExtra("yjj_alert").contains("999")));
        shadowOf(getMainLooper()).idle();
        assertTrue(shownAlert(activity).isShowing());

        // The server closes its connections (a restart): the app connects again.
        int open = yjj.clients();
        // After the server drops every client, each check advances the looper 3 s until the client
        // count is back to its value before the drop.
        yjj.closeClients();
        TestPlatform.waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            return yjj.clients() == open;
        });
    }

    @Test
    public void serverDownIsLoggedAndRetried() throws Exception {
        // Logs in, then points the YJJ address preference at an address where nothing answers
        // before the screen is built, so its first connection fails.
        TestPlatform.login();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(YJJViewModel.YJJ_URL, TestPlatform.downAddress()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestPlatform.waitFor(() -> failures() >= 1);

        // Three seconds later it tries again (the retry is scheduled once the failure is handled).
        TestPlatform.waitFor(() -> {
            // Each pass advances main-looper time 3 s so the scheduled retry can run and log a
            // second failure.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            return failures() >= 2;
        });
        // The failures must not finish the main screen.
        assertFalse(activity.isFinishing());
    }

    private static long failures() {
        // Counts DEBUG entries under YJJ_WEBSOCKET whose message ends in "onFailure " with its
        // trailing space, so a change to that log text breaks both waits.
        return ShadowLog.getLogsForTag("YJJ_WEBSOCKET").stream()
                .filter(l -> l.type == Log.DEBUG && l.msg.endsWith("onFailure ")).count();
    }
}
