/*
 * Runs the launcher screen. Its fields are filled from the default server entry, and login runs
 * the static login on an RxJava IO thread. On success it saves the ID and encoded password back
 * into that entry and starts MainActivity. The static login also backs getLoginedMC, which logs in
 * without this screen, and ConfigActivity shares editServer. Server entries live in the default
 * SharedPreferences as JSON, each under its own key.
 */
package com.melraro.android.mcu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.data.MCUDataBaseHelper;
import com.melraro.channel.MC;
import com.melraro.common.DisplayFilter;

import java.io.IOException;

import butterknife.ButterKnife;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher: logs in to the default server with an ID and a password. The server entry is
 * added or edited from the add-server button.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Set by ButterKnife.bind in onCreate, so these fields must not be private.
     */
    EditText editTextCaptCha;
    TextView appText;
    EditText editTextID;
    EditText editTextPwd;
    ImageButton imageButtonInputType;
    ImageButton imageButtonDel;
    Button buttonLogin;
    ProgressBar progressBar;
    ImageButton addServerBtn;

    /**
     * Disposed in onDestroy, so a login that finishes after the screen is gone delivers nothing to
     * it.
     */
    private Disposable mLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        appText.setText(getString(R.string.app_name));
        MCUApp.ServerParam server = MCUApp.getDefaultServer(this);
        if (server != null) {
            editTextID.setText(server.mUser);
            editTextPwd.setText(MCUApp.pwdDecode(server.mEncryptedPwd));
        }
        // Called once after the fields are filled, so the clear and show-password buttons match
        // their contents.
        idTextChange();
        pwdTextChange();
    }

    @Override
    protected void onDestroy() {
        if (mLogin != null) {
            mLogin.dispose();
        }
        super.onDestroy();
    }

    void idTextChange() {
        // INVISIBLE rather than GONE keeps the button's space, so the field does not resize as
        // text comes and goes.
        imageButtonDel.setVisibility(editTextID.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    void pwdTextChange() {
        imageButtonInputType.setVisibility(editTextPwd.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows or hides the password, keeping the cursor at its end.
     */
    void inputTypePwd() {
        // The button's selected state records whether the password is visible.
        boolean shown = !imageButtonInputType.isSelected();
        imageButtonInputType.setSelected(shown);
        editTextPwd.setInputType(InputType.TYPE_CLASS_TEXT | (shown
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        editTextPwd.setSelection(editTextPwd.length());
    }

    void inputDel() {
        editTextID.setText("");
    }

    void login() {
        final MCUApp.ServerParam server = MCUApp.getDefaultServer(this);
        // Without a saved server there is nowhere to log in, so the server dialog opens instead.
        if (server == null) {
            showToast(getString(R.string.add_server_first));
            addServerClick();
            return;
        }
        // The ID is trimmed, while the password is taken exactly as typed.
        final String id = editTextID.getText().toString().trim();
        final String pwd = editTextPwd.getText().toString();
        progressBar.setVisibility(View.VISIBLE);
        // Disabled until a result arrives, so one tap starts only one login.
        buttonLogin.setEnabled(false);
        // The background work gets the application context, so it does not hold on to this
        // activity.
        final Context context = getApplicationContext();
        // Any exception thrown by login reaches the error branch below, on the main thread.
        mLogin = Observable.fromCallable(() -> login(context, server, server.mAddress, id, pwd))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mc -> {
                    progressBar.setVisibility(View.GONE);
                    buttonLogin.setEnabled(true);
                    // The ID and encoded password are written back into the default entry only
                    // after a successful login.
                    server.mUser = id;
                    server.mEncryptedPwd = MCUApp.pwdEncode(pwd);
                    saveServer(this, server);
                    startActivity(new Intent(this, MainActivity.class));
                    // Finished, so going back from the main screen does not return here.
                    finish();
                }, err -> {
                    progressBar.setVisibility(View.GONE);
                    buttonLogin.setEnabled(true);
                    showToast(err.getMessage());
                });
    }

    /**
     * Logs in and makes the channel the app's (closing the one it replaces): MCUApp.sMc, the fixed
     * address and port, the EPID and the device cache. Fails with the readable text of the
     * platform's code.
     */
    static MC login(Context context, MCUApp.ServerParam server, String address, String id, String pwd)
            throws IOException, InterruptedException {
        MC mc = new MC(context);
        // A non-zero result throws before any shared state changes, so the previous channel and
        // settings stay in place.
        int r = mc.login(address, server.mPort, server.mEpid, id, pwd);
        if (r != 0) {
            throw new IOException(DisplayFilter.translate(context, r));
        }
        if (MCUApp.sMc != null) {
            // The old channel is closed only after the new one has logged in.
            MCUApp.sMc.close();
        }
        MCUApp.sMc = mc;
        MCUApp.sFixAddress = address;
        MCUApp.sFixPort = server.mPort;
        MCUApp.sEPID = mc.getEPID();
        // Opened on the first successful login and kept for later ones.
        if (MCUApp.sDB == null) {
            MCUApp.sDB = new MCUDataBaseHelper(context).getWritableDatabase();
        }
        return mc;
    }

    /**
     * Logs in with the default server's ID and password, at the address in bundle.
     */
    public static Observable<MC> getLoginedMC(Context context, Bundle bundle) {
        Context app = context.getApplicationContext();
        // Nothing runs until subscription, and the caller picks the scheduler. The address comes
        // from the bundle's address string; the port, EPID, ID and password come from the default
        // server.
        return Observable.fromCallable(() -> {
            MCUApp.ServerParam server = MCUApp.getDefaultServer(app);
            return login(app, server, bundle.getString("address"), server.mUser, MCUApp.pwdDecode(server.mEncryptedPwd));
        });
    }

    void addServerClick() {
        editServer(this);
    }

    static void saveServer(Context context, MCUApp.ServerParam server) {
        // Each entry is stored under its own key, so saving an existing entry overwrites it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(server.mKey, server.toJson()).apply();
    }

    /**
     * The default server's name, address, port, EPID and fixed-address flag, edited in a dialog
     * and saved as the default entry.
     */
    static void editServer(Context context) {
        MCUApp.ServerParam found = MCUApp.getDefaultServer(context);
        final MCUApp.ServerParam server = found != null ? found : new MCUApp.ServerParam();
        if (server.mKey == null) {
            // A new entry's key is SERVER_PREFIX followed by the current time in milliseconds.
            server.mKey = MCUApp.SERVER_PREFIX + System.currentTimeMillis();
        }
        final View view = View.inflate(context, R.layout.dialog_server, null);
        final EditText name = view.findViewById(R.id.server_name);
        final EditText address = view.findViewById(R.id.server_address);
        final EditText port = view.findViewById(R.id.server_port);
        final EditText epid = view.findViewById(R.id.server_epid);
        final CheckBox fixAddr = view.findViewById(R.id.server_fix_addr);
        name.setText(server.mName);
        address.setText(server.mAddress);
        // Port 0 means unset and shows as an empty field.
        port.setText(server.mPort == 0 ? "" : String.valueOf(server.mPort));
        epid.setText(server.mEpid);
        fixAddr.setChecked(server.mFixAddr);
        new AlertDialog.Builder(context)
                .setTitle(R.string.server_config)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // an empty address or a port outside 1-65535 is refused; the saved entry stays
                    int portNumber = port.length() > 0 && port.length() <= 5 ? Integer.parseInt(port.getText().toString()) : 0;
                    // For example, 8080 passes; 70000 fits in five digits and parses but is over
                    // 65535; six digits are never parsed and count as 0.
                    if (TextUtils.isEmpty(address.getText().toString().trim()) || portNumber < 1 || portNumber > 65535) {
                        Toast.makeText(context, R.string.ip_errer_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    server.mName = name.getText().toString().trim();
                    server.mAddress = address.getText().toString().trim();
                    server.mPort = portNumber;
                    server.mEpid = epid.getText().toString().trim();
                    server.mFixAddr = fixAddr.isChecked();
                    // Every saved edit becomes the default entry, the one that login and the
                    // prefill read.
                    server.mDefault = true;
                    saveServer(context, server);
                })
                .show();
    }
}
