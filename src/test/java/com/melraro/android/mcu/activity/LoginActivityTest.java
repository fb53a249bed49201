/*
 * Tests the login screen and what it stores: the launcher entry, the ID clear button and password
 * toggle, the add-server dialog saved in default SharedPreferences, and logins against the servers
 * TestPlatform runs. Logins and failures run off the main thread, so tests poll with
 * TestPlatform.waitFor until the login button is enabled again. A successful login sets MCUApp's
 * static fields (sMc, sDB, the fixed address, port and EPID), which the tests read directly. setUp
 * clears sMc, since a channel from an earlier test would otherwise remain. The last test counts
 * broadcast events across two logins to show that a new login replaces the channel instead of
 * adding one.
 */
package com.melraro.android.mcu.activity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.android.mcu.common.EventFilter;
import com.melraro.channel.MC;
import com.melraro.client.TSEvent;
import com.melraro.log.Log;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.TestPlatform.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Starts each test with no channel; the failure test relies on this when it asserts sMc is
        // still null.
        MCUApp.sMc = null;
    }

    /**
     * Setting text through the activity's view fires its text watchers, e.g. the ID field's delete
     * button visibility.
     */
    private static void type(ActivityController<LoginActivity> c, int id, String text) {
        ((EditText) c.get().findViewById(id)).setText(text);
    }

    @Test
    public void appStartsFromItsManifestOnTheLoginScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launch intent must resolve to the login screen.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.add_server_btn).getVisibility());
        // MCUApp.onCreate ran whole: the event texts are parsed, the log printer is installed
        assertTrue(app instanceof MCUApp);
        assertEquals("Device online", EventFilter.translate("E_PU_Online"));
        // The installed printer is of a class other than the default LogPrinter.
        assertNotEquals(Log.LogPrinter.class, Log.P.getClass());
    }

    @Test
    public void idClearAndPasswordShowHide() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = c.get();
        // The delete button is shown only while the ID field has text.
        assertEquals(View.INVISIBLE, login.imageButtonDel.getVisibility());
        type(c, R.id.id_edit, "admin");
        assertEquals(View.VISIBLE, login.imageButtonDel.getVisibility());
        click(login.imageButtonDel);
        assertEquals("", login.editTextID.getText().toString());
        assertEquals(View.INVISIBLE, login.imageButtonDel.getVisibility());

        type(c, R.id.pwd_edit, "secret");
        // Saved so the second toggle can be checked to restore it exactly.
        int hidden = login.editTextPwd.getInputType();
        click(login.imageButtonInputType);
        // Only the variation bits are compared, since the class bits stay as they were.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                login.editTextPwd.getInputType() & InputType.TYPE_MASK_VARIATION);
        // After toggling, the cursor sits at the end of "secret", 6 characters.
        assertEquals(6, login.editTextPwd.getSelectionEnd());
        click(login.imageButtonInputType);
        assertEquals(hidden, login.editTextPwd.getInputType());
    }

    @Test
    public void addServerSavesTheDefaultEntryAndEditsTheSameOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.addServerBtn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.server_name)).setText("Home");
        ((EditText) dialog.findViewById(R.id.server_address)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.server_port)).setText("9000");
        ((EditText) dialog.findViewById(R.id.server_epid)).setText("system");
        // Turns on the fixed-address option, checked later as mFixAddr.
        click(dialog.findViewById(R.id.server_fix_addr));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        MCUApp.ServerParam server = MCUApp.getDefaultServer(app);
        assertEquals("Home", server.mName);
        assertEquals(9000, server.mPort);
        assertEquals("system", server.mEpid);
        assertTrue(server.mFixAddr);

        // Reopening the dialog shows the saved entry, so it edits that entry.
        click(login.addServerBtn);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.server_address)).getText().toString());
        ((EditText) dialog.findViewById(R.id.server_port)).setText("9001");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(9001, MCUApp.getDefaultServer(app).mPort);
        // The key stays the same and only one SERVER_PREFIX key exists: saving overwrote the entry
        // instead of adding one.
        assertEquals(server.mKey, MCUApp.getDefaultServer(app).mKey);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet().stream()
                .filter(k -> k.startsWith(MCUApp.SERVER_PREFIX)).count());

        // an empty address, a port too long for a number, a port out of range: refused, the entry stays
        for (String[] wrong : new String[][]{{"", "9002"}, {"127.0.0.1", "123456789012"}, {"127.0.0.1", "65536"}}) {
            click(login.addServerBtn);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.server_address)).setText(wrong[0]);
            ((EditText) dialog.findViewById(R.id.server_port)).setText(wrong[1]);
            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            // Each case is refused with this toast: 123456789012 does not fit in an int, and 65536
            // is one above the largest port, 65535.
            assertEquals(app.getString(R.string.ip_errer_toast), ShadowToast.getTextOfLatestToast());
            assertEquals("127.0.0.1", MCUApp.getDefaultServer(app).mAddress);
            assertEquals(9001, MCUApp.getDefaultServer(app).mPort);
        }
    }

    @Test
    public void loginOpensTheMainScreenWithTheChannel() throws Exception {
        // Logs in through the screen against the test platform and returns the controller.
        ActivityController<LoginActivity> c = TestPlatform.login();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Login leaves the channel and the server's address, port and EPID in MCUApp's static
        // fields.
        assertTrue(MCUApp.sMc.isPlatform());
        assertEquals("127.0.0.1", MCUApp.sFixAddress);
        assertEquals(TestPlatform.servers().platform.getPort(), MCUApp.sFixPort);
        assertEquals("system", MCUApp.sEPID);
        // The local database holds the three tables after login.
        Cursor tables = MCUApp.sDB.rawQuery("select name from sqlite_master where type='table' and name in ('pugroup','pu_camera','pu_device')", null);
        assertEquals(3, tables.getCount());
        tables.close();
        MCUApp.ServerParam server = MCUApp.getDefaultServer(app);
        assertEquals(TestPlatform.ID, server.mUser);
        // The stored password is the pwdEncode form, not the plain text.
        assertEquals(MCUApp.pwdEncode(TestPlatform.PASSWORD), server.mEncryptedPwd);
    }

    @Test
    public void loginFailuresShowTheirTextAndKeepTheScreen() throws Exception {
        // A saved server entry is needed for the login button to reach a server.
        MCUApp.ServerParam server = TestPlatform.addServer(app);
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = c.get();
        // Each row is user ID, password, expected toast: a wrong password and an empty ID.
        String[][] cases = {{TestPlatform.ID, "wrong", "Wrong password"}, {"", "x", "Enter a user ID"}};
        for (String[] k : cases) {
            type(c, R.id.id_edit, k[0]);
            type(c, R.id.pwd_edit, k[1]);
            click(login.buttonLogin);
            // The attempt ends off the main thread; the button is enabled again once it has
            // failed.
            TestPlatform.waitFor(login.buttonLogin::isEnabled);
            assertEquals(k[2], ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, login.progressBar.getVisibility());
            assertFalse(login.isFinishing());
        }
        // Port 0 picks a free port; the socket closes at the end of the try, so nothing listens
        // there.
        try (ServerSocket closed = new ServerSocket(0)) {
            server.mPort = closed.getLocalPort();
        }
        // commit() writes at once, so the next login reads the closed port.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(server.mKey, server.toJson()).commit();
        // The password field still holds "x" from the last case; the connection fails before it
        // matters.
        type(c, R.id.id_edit, TestPlatform.ID);
        click(login.buttonLogin);
        TestPlatform.waitFor(login.buttonLogin::isEnabled);
        assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
        // A failed connect leaves no channel.
        assertEquals(null, MCUApp.sMc);
    }

    @Test
    public void getLoginedMCLogsInOnSubscription() throws Exception {
        TestPlatform.addServer(app);
        Bundle bundle = new Bundle();
        // The bundle gives getLoginedMC a device id and an address.
        bundle.putString("puid", "151000000000000001");
        bundle.putString("address", "127.0.0.1");
        // The stored entry gets user and encoded password, so the login runs without the form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(MCUApp.getDefaultServer(app).mKey,
                withUser(MCUApp.getDefaultServer(app)).toJson()).commit();
        // blockingFirst subscribes and waits for the first channel, which logs in.
        MC mc = LoginActivity.getLoginedMC(app, bundle).blockingFirst();
        assertTrue(mc.isPlatform());
        assertEquals(mc, MCUApp.sMc);
    }

    /**
     * Changes the given entry in place and returns that same object.
     */
    private static MCUApp.ServerParam withUser(MCUApp.ServerParam server) {
        server.mUser = TestPlatform.ID;
        server.mEncryptedPwd = MCUApp.pwdEncode(TestPlatform.PASSWORD);
        return server;
    }

    @Test
    public void platformEventsReachTheApp() throws Exception {
        TestPlatform.login();
        List<TSEvent> received = new ArrayList<>();
        // Receives only broadcasts with action E_PU_Offline and keeps each event they carry.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra(MCUApp.EXTRA_EVENT));
            }
        }, new IntentFilter("E_PU_Offline"));
        // The test platform sends an offline event for this device.
        TestPlatform.servers().platform.command("offline 151000000000000003");
        TestPlatform.waitFor(() -> !received.isEmpty());
        assertEquals("E_PU_Offline", received.get(0).mID);
        assertEquals("151000000000000003", received.get(0).mSrc.mSrcID);
        // The online event does not match the filter; it only brings the device back for the
        // second round.
        TestPlatform.servers().platform.command("online 151000000000000003");
        // a second login replaces the channel: an event arrives as often as before (earlier tests' channels too)
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        int once = received.size();
        TestPlatform.login();
        TestPlatform.servers().platform.command("offline 151000000000000003");
        TestPlatform.servers().platform.command("online 151000000000000003");
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        // After the second login one offline adds exactly once more events: if once is 1, the
        // total is 2.
        assertEquals(2 * once, received.size());
    }
}
