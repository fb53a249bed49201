package com.melraro.android.mcu.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melraro.android.mcu.MCUApp;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Asynchronous GET of a path under the sensing server. Its host:port is the setting GAS_URL,
 * by default the platform's address and port 8081. The callback runs on OkHttp's thread; the
 * call is returned, for the caller to cancel.
 */
public class HttpUtils {
    public static final String GAS_URL = "GAS_URL";
    private static final OkHttpClient sClient = new OkHttpClient();
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Call sendRequest(String address, Callback callback) {
        String base = PreferenceManager.getDefaultSharedPreferences(sContext)
                .getString(GAS_URL, MCUApp.sFixAddress + ":8081");
        Call call = sClient.newCall(new Request.Builder().url("http://" + base + address).build());
        call.enqueue(callback);
        return call;
    }
}
