/*
 * Handles device events on an IntentService worker thread. handlePUEvent wraps a TSEvent in an
 * intent and starts the service, and onHandleIntent processes it only when the default locale's
 * language is Chinese. Each event is first offered as a local broadcast. If nothing receives it,
 * face recognition, face or human detection, and other smart events are spoken through the app's
 * text-to-speech queue, recorded in the shared FaceEventHelper and shown in FaceEventActivity.
 * Motion-detection events open AlarmNotificationActivity whether or not the broadcast was
 * received, provided the source unit is found in the device tree.
 */
package com.melraro.android.mcu.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.AlarmNotificationActivity;
import com.melraro.android.mcu.activity.FaceEventActivity;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class EventHandlerService extends IntentService {
    private static final String ACTION_PU_EVENT = "com.android.mycamera.action.puevent";
    private FaceEventHelper faceHelper;
    private MCUApp app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (MCUApp) getApplication();
        // This is the app-wide helper instance, so events recorded here are shared with any other
        // code that uses app.faceEventHelper.
        faceHelper = app.faceEventHelper;
    }

    public static void handlePUEvent(Context context, TSEvent event) {
        Intent intent = new Intent(context, EventHandlerService.class);
        intent.setAction(ACTION_PU_EVENT);
        // The event travels as a Parcelable extra and is read back with getParcelableExtra in
        // onHandleIntent.
        intent.putExtra("extra-event", event);
        context.startService(intent);
    }

    public EventHandlerService() {
        super("EventHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sysLA = Locale.getDefault().getLanguage();
        if (null != intent) {
            String action = intent.getAction();
            // Locale.getLanguage returns only the language code, so any Chinese locale passes the
            // first check. Events under other languages, and intents with other actions, are
            // ignored entirely.
            if ((sysLA.equals("zh") || sysLA.equals("zh-CN")) && ACTION_PU_EVENT.equals(action)) {
                TSEvent event = intent.getParcelableExtra("extra-event");

                String id = event.mID;
                // substring(0, 5) needs an ID of at least five characters, and a shorter ID throws
                // StringIndexOutOfBoundsException before any handling.
                String pre5 = id.substring(0, 5);

                LocalBroadcastManager bc = LocalBroadcastManager.getInstance(this);
                Intent bcLocal = new Intent("LiveVideoActivityHandleEvent");
                bcLocal.putExtra("extra-event", event);
                // sendBroadcast returns true only if some receiver was registered for the action.
                // When none is, smart events are handled here; motion detection is handled here
                // either way.
                if (!bc.sendBroadcast(bcLocal)) {
                    if ("E_IVS_FaceRecognition_AUTO".equals(id)) {
                        app.tts.pushTextToSpeechList(getString(R.string.face_recog));
                        faceHelper.addFaceRecognition(event);

                        Intent away = new Intent(this, FaceEventActivity.class);
                        // CLEAR_TOP reuses an existing FaceEventActivity by clearing the
                        // activities above it. NEW_TASK is required because a service has no
                        // activity task to start into.
                        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND;
                        flag |= Intent.FLAG_ACTIVITY_NEW_TASK;
                        away.addFlags(flag);
                        startActivity(away);
                    } else if ("E_IVS_ObjectDetect_Face_AUTO".equals(id) ||
                            "E_IVS_ObjectDetect_Human_AUTO".equals(id)) {
                        app.tts.pushTextToSpeechList(getString(R.string.face_detct));
                        faceHelper.addFaceDetect(event);

                        Intent away = new Intent(this, FaceEventActivity.class);
                        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND;
                        flag |= Intent.FLAG_ACTIVITY_NEW_TASK;
                        away.addFlags(flag);
                        startActivity(away);
                    } else if (pre5.equals("E_IVS")) {
                        try (InputStream in = getAssets().open("smart_event.properties")) {
                            Properties prop = new Properties();
                            prop.load(in);
                            String info = prop.getProperty(id);
                            if (null != info) {
                                // iso8859-1表示一个字节
                                byte[] bytes = info.getBytes("ISO-8859-1");
                                // Properties.load reads the file as ISO-8859-1, so each byte of
                                // the UTF-8 text became one char. Turning the chars back into
                                // bytes and decoding them as UTF-8 recovers the original label.
                                String lable = new String(bytes, "UTF-8");

                                app.tts.pushTextToSpeechList(lable);
                                faceHelper.addSmartEvent(event, lable);

                                Intent sm = new Intent(this, FaceEventActivity.class);
                                int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND;
                                flag |= Intent.FLAG_ACTIVITY_NEW_TASK;
                                sm.addFlags(flag);
                                startActivity(sm);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // 移动侦测
                if ("E_IV_MotionDetected".equals(id)) {
                    Intent soundIntent = new Intent(event.mID);
                    soundIntent.putExtra("extra-event", event);

                    // The search starts from MCUApp.sRoot. An unknown source unit ends the
                    // handling with no alert.
                    PeerUnit pu = MCUApp.findByPUID(MCUApp.sRoot, event.mSrc.mSrcID);
                    if (null == pu) {
                        return;
                    }

                    //通弹框显示报警事件
                    Intent i = new Intent(this, AlarmNotificationActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
                    i.putExtra("extra-event", event);
                    startActivity(i);
                }
            }
        }
    }
}
