/*
 * Checks CheckUpdateIntentService as started by MainActivity, with the app pointed at the servers
 * from TestPlatform. startMainScreen builds the activity, takes the service intent it queued and
 * runs that service by hand until it stops itself; then the notification, dialog, cached
 * preferences and logs are asserted. Later steps replay the notification's action intent into new
 * service instances and send a download-complete broadcast, to follow the download and install
 * path. The installed version name is changed through the package manager shadow to reach the
 * no-update and forced-update cases.
 */
package com.melraro.android.update;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.stubs.server.StandInServers;
import com.melraro.stubs.server.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check that the main screen starts, against the stand-in update service.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateIntentServiceTest {
    private StandInServers servers;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        servers = TestPlatform.servers();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestPlatform.useStandIns(app, servers);
    }

    private void setUpdateAddress(String address) {
        // Stores the full check URL under UPDATE_URL: the scheme, the given host and port, then
        // UpdateServer.PATH.
        prefs.edit().putString("UPDATE_URL", "http://" + address + UpdateServer.PATH).commit();
    }

    /** Starts the main screen and runs the check it starts until the answer has been handled. */
    private MainActivity startMainScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records started services, so the queued intent is run here; runService
        // fails if the screen started none.
        runService(shadowOf(app).getNextStartedService());
        return activity;
    }

    private static void runService(Intent intent) throws Exception {
        assertNotNull("no service started", intent);
        // The work may finish after startCommand returns, so the test waits until the service has
        // stopped itself; flags are 0 and the start id is 1.
        Service service = Robolectric.buildService(CheckUpdateIntentService.class, intent).create().startCommand(0, 1).get();
        TestPlatform.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private Notification notification() {
        // Null when nothing was posted under id 4870.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4870);
    }

    @Test
    public void newerVersionIsAnnouncedAndItsDownloadAsked() throws Exception {
        // The installed version here is older than the 2.2 the server answers, so a notification
        // is expected and no dialog.
        startMainScreen();

        Notification n = notification();
        assertNotNull("no notification of the new version", n);
        assertEquals("[MCU]检测到新版本:2.2", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.actions.length);
        assertEquals("下载并更新", n.actions[0].title);
        assertEquals("暂不更新", n.actions[1].title);
        assertNull("not a forced update", ShadowAlertDialog.getLatestAlertDialog());
        String url = "http://127.0.0.1:" + servers.update.getPort() + "/download/update-mcu-2.2.apk";
        // Both the version and the download URL from the answer are cached in preferences.
        assertEquals("2.2", prefs.getString(CheckUpdateIntentService.KEY_CACHED_VERSION, null));
        assertEquals(url, prefs.getString(CheckUpdateIntentService.KEY_CACHED_URL, null));

        // "Download and update" hands the APK's address to the download manager.
        Intent download = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(CheckUpdateIntentService.class, download).create().startCommand(0, 2);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(0)).getUri());

        // Once the download manager has it, it tells the app; the service hands the file to the installer.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(dm.getUriForDownloadedFile(0), install.getData());

        // Without a download manager the browser gets the address.
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
        // With the download service removed, the same intent opens the APK URL in a viewing
        // activity.
        Robolectric.buildService(CheckUpdateIntentService.class, download).create().startCommand(0, 3);
        assertEquals(Uri.parse(url), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void versionsCompareAsNumbers() throws Exception {
        // "2.10" is newer than "2.2" when the parts compare as numbers (10 > 2), but older as
        // text, since '1' sorts before '2'.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.10";
        startMainScreen();

        // The answer is still cached, though no notification follows.
        assertEquals("2.2", prefs.getString(CheckUpdateIntentService.KEY_CACHED_VERSION, null));
        assertNull("2.10 is newer than 2.2", notification());
    }

    @Test
    public void versionBelowTheLeastIsForcedToUpdate() throws Exception {
        // 1.9 is below the least version the answer allows, so the update is forced.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        MainActivity activity = startMainScreen();

        assertEquals("no 'not now' when forced", 1, notification().actions.length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This version can no longer be used. Update to version 2.2 now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting starts the service with ACTION_START_DOWNLOAD.
        assertEquals(CheckUpdateIntentService.ACTION_START_DOWNLOAD, shadowOf(app).getNextStartedService().getAction());
        // Once accepted, the activity no longer finds its toolbar view.
        assertNull("the main screen gives way to the update", activity.findViewById(R.id.toolbar));
    }

    @Test
    public void serverDownIsLoggedAndTheAppGoesOn() throws Exception {
        // A cached version is set beforehand so that its removal on failure can be seen.
        prefs.edit().putString(CheckUpdateIntentService.KEY_CACHED_VERSION, "2.0").commit();
        setUpdateAddress(TestPlatform.downAddress());
        MainActivity activity = startMainScreen();

        assertNull(notification());
        assertFalse("cache cleared", prefs.contains(CheckUpdateIntentService.KEY_CACHED_VERSION));
        // An ERROR entry under the UPDATE tag records the failure.
        assertTrue(ShadowLog.getLogsForTag("UPDATE").stream().anyMatch(l -> l.type == android.util.Log.ERROR));
        assertFalse(activity.isFinishing());
    }
}
