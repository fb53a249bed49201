/*
 * Shows the newest face event from FaceEventHelper as a popup window pinned to the top centre of
 * the screen, and closes it 10 seconds after the latest event arrived. initData runs on create and
 * on each new intent: it replaces the event, restarts the timer and starts fresh loads, namely an
 * XML query through MCHelper for the snapshot and, when the event has a slice, an HTTP request to
 * the face server for the matched image and label. A touch outside or a right swipe closes the
 * popup; a left swipe also writes a preference and posts FaceDetectClose on the app bus. onDestroy
 * stops the timer and cancels both loads.
 */
package com.melraro.android.mcu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.bus.FaceDetectClose;
import com.melraro.android.mcu.common.FaceEventHelper;
import com.melraro.client.MCHelper;
import com.melraro.client.TSXMLHelper;
import com.melraro.media.XMLHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * 显示人脸检测事件
 */

public class FaceEventActivity extends Activity {

    private static final String TAG = "FaceEventActivity";

    /**
     * Shared through the app; getLastFace supplies the event shown here.
     */
    private FaceEventHelper faceEventHelper;

    /**
     * Held so that a newer event or onDestroy can cancel a running load; AsyncTask then skips that
     * task's onPostExecute.
     */
    private AsyncTask<String, Void, String> loadDstTask;
    private AsyncTask<String, Void, Bitmap> loadSrcTask;

    private TextView textTitle;
    private TextView textMsg;
    private ImageView srcImage;
    private ImageView dstImage;
    private ConstraintLayout layout;

    /**
     * The event on screen; initData replaces it for every new intent, while loads started for the
     * previous event may still be running.
     */
    private FaceEventHelper.FaceResultEntity faceResultEntity;
    private Context context;
    private MCUApp app;

    public int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window finishes the activity, which closes it without a swipe or the
        // timer.
        setFinishOnTouchOutside(true);
        context = this;
        setContentView(R.layout.face_recognition_dialog);
        app = (MCUApp) getApplication();
        faceEventHelper = app.faceEventHelper;
        initView();
        initData();
    }

    private void initView() {
        textTitle = findViewById(R.id.text_title);
        textMsg = findViewById(R.id.event_msg);
        srcImage = findViewById(R.id.src_image);
        dstImage = findViewById(R.id.dst_image);
        layout = findViewById(R.id.root_layout);

        // swipe right closes the popup, swipe left also turns face event popups off
        layout.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A tap with no moves ends where it pressed, not where an earlier touch moved.
                    moveX = pressX = event.getX();
                    moveY = pressY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveX = event.getX();
                    moveY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A swipe counts when x moves more than 50 px while y stays within 50: a press
                    // at 100 released at 180 with 20 px of vertical drift gives +80 and closes;
                    // released at 40 it gives -60 and takes the left branch.
                    if ((moveX - pressX) > 50 && Math.abs(moveY - pressY) < 50) {
                        finish();
                    } else if ((moveX - pressX) < -50 && Math.abs(moveY - pressY) < 50) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FaceEventActivity.this);
                        // The preference is written before the bus post, so a listener that reads
                        // it on FaceDetectClose already sees the new value.
                        sharedPreferences.edit().putBoolean(getString(R.string.key_forbid_face_event), false).apply();
                        app.bus.post(new FaceDetectClose());
                        finish();
                    }
                    break;
            }
            // Returning true for ACTION_DOWN lets the layout keep receiving the MOVE and UP events
            // of the same gesture.
            return true;
        });
    }

    /**
     * Shared across the touch events of one gesture: the press point and the latest move point.
     */
    private float pressX;
    private float pressY;
    private float moveX;
    private float moveY;

    @Override
    protected void onNewIntent(Intent intent) {
        // When the running popup gets a new intent, the shown event is replaced and the close
        // timer restarts.
        super.onNewIntent(intent);
        initData();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The decor view's layout params are changed after attachment and pushed back through
        // updateViewLayout, which moves the window to the top centre.
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        getWindowManager().updateViewLayout(view, layoutParams);
    }

    private void initData() {
        // Both branches set the title, load the source image and restart the 10-second close
        // timer; only an event with a slice adds the match image and the formatted message.
        faceResultEntity = faceEventHelper.getLastFace();
        if (faceResultEntity.slice != null) {
            dstImage.setVisibility(View.VISIBLE);
            textTitle.setText(faceResultEntity.idSrc);
            textMsg.setText(String.format(getString(R.string.face_event_msg), faceResultEntity.group, faceResultEntity.lable, faceResultEntity.similarity));
            doLoadSrcTask(faceResultEntity.queryID);
            doLoadDstTask(faceResultEntity.slice);
            // Removing the pending finish first gives each new event a full 10 seconds from its
            // own arrival.
            textTitle.removeCallbacks(finishTask);
            textTitle.postDelayed(finishTask, 10 * 1000);
        } else {
            textMsg.setText(faceResultEntity.lable);
            // INVISIBLE rather than GONE keeps the image's space in the layout.
            dstImage.setVisibility(View.INVISIBLE);
            textTitle.setText(faceResultEntity.idSrc);
            doLoadSrcTask(faceResultEntity.queryID);
            textTitle.removeCallbacks(finishTask);
            textTitle.postDelayed(finishTask, 10 * 1000);
        }
    }

    /**
     * Posted on textTitle so that initData and onDestroy can remove it from the same view.
     */
    private Runnable finishTask = () -> finish();

    @Override
    protected void onDestroy() {
        // Stops the pending close so finish is not called on an activity that is already
        // destroyed.
        textTitle.removeCallbacks(finishTask);
        if (loadDstTask != null) {
            loadDstTask.cancel(true);
            loadDstTask = null;
        }

        if (loadSrcTask != null) {
            loadSrcTask.cancel(true);
            loadSrcTask = null;
        }

        super.onDestroy();
    }

    /**
     * Makes the same server request as the event list: fetches the matched image path and label
     * for the slice, then loads the image with Glide.
     */
    private void doLoadDstTask(String slice) {
        if (loadDstTask != null) {
            loadDstTask.cancel(true);
            loadDstTask = null;
        }
        loadDstTask = new AsyncTask<String, Void, String>() {
            // The event shown for this request: a newer event replaces faceResultEntity.
            private final FaceEventHelper.FaceResultEntity entity = faceResultEntity;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clears the previous match image while the new one loads.
                dstImage.setImageBitmap(null);
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    final String imageId = params[0];
                    OkHttpClient client = new OkHttpClient();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FaceEventActivity.this);
                    // Built from FACE_REG_URL, or from the fixed address on port 8080 when no
                    // address is saved.
                    String url = "http://" + preferences.getString("FACE_REG_URL", MCUApp.sFixAddress + ":8080") + "/controller/";
                    String faceUrl = url + "get_image?image_id=" + imageId + "&info=1";
                    Request request = new Request.Builder().get().url(faceUrl).build();
                    String result = client.newCall(request).execute().body().string();
                    Log.i(TAG, result);

                    JSONObject object = new JSONObject(result);
                    JSONObject comResult = object.getJSONObject("datas");
                    String image_path = comResult.getString("image_path");
                    JSONObject labelInfo = comResult.getJSONObject("labelinfo");
                    // The fetched label overwrites this event's label, and onPostExecute formats
                    // the message from it.
                    entity.lable = labelInfo.getString("label_name");
                    // Backslashes in the returned path become forward slashes before the path is
                    // joined to the controller URL.
                    return url + image_path.replaceAll("\\\\", "/");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Set before the null check, so the message refreshes even when no image URL came
                // back.
                textMsg.setText(String.format(getString(R.string.face_event_msg), faceResultEntity.group, faceResultEntity.lable, faceResultEntity.similarity));
                if (s != null) {
                    Glide.with(FaceEventActivity.this)
                            .load(s)
                            .error(R.drawable.image_loadding)
                            .into(dstImage);
                }
            }
        };
        loadDstTask.execute(slice);
    }

    /**
     * Queries the media controller for the event's snapshot and shows it in srcImage.
     */
    private void doLoadSrcTask(String queryID) {
        if (loadSrcTask != null) {
            loadSrcTask.cancel(true);
            loadSrcTask = null;
        }

        loadSrcTask = new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                srcImage.setImageResource(R.drawable.image_loadding);
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    String queryID = params[0];
                    Element root = XMLHelper.createElement(null,
                            "M", "Type", "ComReq");

                    Element m = XMLHelper.createElement(root,
                            "C", "Type", "C", "EPID", MCUApp.sEPID);

                    Element res = XMLHelper.createElement(m,
                            "Res", "Type", "ST", "Idx", faceResultEntity.idx, "OptID", "C_IVS_QueryIVSPayload");
                    XMLHelper.createElement(res,
                            "Param", "QueryID", queryID);

                    // When requestRawResp returns 0, the code reads refXml[0] back as the reply.
                    String[] refXml = new String[1];
                    refXml[0] = TSXMLHelper.node2string(m.getOwnerDocument());
                    Timber.i(refXml[0]);
                    int ret = MCHelper.requestRawResp(refXml, (byte) 22, "", MCUApp.sMc);
                    if (ret == 0) {
                        Timber.i(refXml[0]);
                        Document document = XMLHelper.parseXML(refXml[0]);
                        NodeList snapshots = document.getElementsByTagName("Snapshot");
                        // Only the first Snapshot is read; its DataType chooses between loading a
                        // URL and decoding the text with stringToBitmap.
                        if (snapshots.getLength() > 0) {
                            // 图片
                            Element item = (Element) snapshots.item(0);
                            String dataType = item.getAttribute("DataType");
                            String data = item.getTextContent();
                            if ("URL".equals(dataType)) {
                                Timber.i("URL dataType");
                                // submit().get() blocks this worker thread until Glide has the
                                // bitmap.
                                return Glide.with(context).asBitmap().load(data).submit().get();
                            } else {
                                Timber.i("base64 dataType");
                                return MCUApp.stringToBitmap(data);
                            }
                        }
                    } else {
                        Timber.w("C_IVS_QueryIVSPayload:%d", ret);
                    }
                } catch (Exception e) {
                    Timber.w(e);
                }
                // Null after a nonzero return, a reply with no Snapshot, or any exception.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null result leaves the loading placeholder in place.
                if (bitmap != null) {
                    srcImage.setImageBitmap(bitmap);
                }
            }
        };
        loadSrcTask.execute(queryID);

    }
}
