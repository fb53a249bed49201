package com.melraro.android.mcu;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melraro.android.mcu.activity.LoginActivity;
import com.melraro.android.mcu.fragment.YJJViewModel;
import com.melraro.android.mcu.utils.HttpUtils;
import com.melraro.stubs.server.StandInServers;
import com.melraro.stubs.server.UpdateServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' stand-in servers, running in the test's JVM on loopback, and the steps a user takes
 * to reach them: the server entry and the login.
 */
public class TestPlatform {
    public static final String ID = "admin";
    public static final String PASSWORD = "admin123";
    private static StandInServers sServers;

    public static synchronized StandInServers servers() throws Exception {
        if (sServers == null) {
            sServers = new StandInServers();
        }
        return sServers;
    }

    /** An address where nothing listens: a server that is down. */
    public static String downAddress() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Points the app's settings for its other servers (gas, YJJ, update, face) at these stand-ins. */
    public static void useStandIns(Context context, StandInServers servers) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(HttpUtils.GAS_URL, "127.0.0.1:" + servers.gas.getPort())
                .putString(YJJViewModel.YJJ_URL, "127.0.0.1:" + servers.yjj.getPort())
                .putString("UPDATE_URL", "http://127.0.0.1:" + servers.update.getPort() + UpdateServer.PATH)
                .putString(MCUApp.FACE_REG_URL, "127.0.0.1:" + servers.face.getPort())
                .commit();
    }

    /**
     * The default server entry, pointing at the stand-in platform, as the server editor saves it;
     * the other servers are the stand-ins too.
     */
    public static MCUApp.ServerParam addServer(Context context) throws Exception {
        MCUApp.ServerParam server = new MCUApp.ServerParam();
        server.mName = "stand-in";
        server.mAddress = "127.0.0.1";
        server.mPort = servers().platform.getPort();
        server.mDefault = true;
        server.mKey = MCUApp.SERVER_PREFIX + "test";
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(server.mKey, server.toJson()).commit();
        useStandIns(context, servers());
        return server;
    }

    /** Logs in through the login screen, as a user does; returns the screen's controller. */
    public static ActivityController<LoginActivity> login() throws Exception {
        addServer(RuntimeEnvironment.getApplication());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((android.widget.EditText) login.get().findViewById(R.id.id_edit)).setText(ID);
        ((android.widget.EditText) login.get().findViewById(R.id.pwd_edit)).setText(PASSWORD);
        click(login.get().findViewById(R.id.login_btn));
        waitFor(() -> login.get().isFinishing());
        return login;
    }

    /**
     * A tap: ButterKnife's listeners ignore further taps until the main looper has run once more.
     */
    public static void click(android.view.View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
