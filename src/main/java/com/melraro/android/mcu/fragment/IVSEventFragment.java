/*
 * Shows a temporary panel for intelligent video events that arrive as local broadcasts. onCreate
 * builds the receiver, and onResume and onPause register and unregister it only while the default
 * language is Chinese. For each event, the receiver fills the title and message, stores event
 * details in shared fields, and starts up to two background tasks. The snapshot task fetches the
 * source image over an MC request, then shows the panel and arms a 10-second hide timer. The match
 * task asks a face server for the matched image URL and label. onViewCreated must have run before
 * an event arrives, because the receiver writes to the views directly.
 */
package com.melraro.android.mcu.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.common.FaceEventHelper;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;
import com.melraro.client.TSXMLHelper;
import com.melraro.media.XMLHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class IVSEventFragment extends Fragment {

    /**
     * Only one snapshot task exists at a time: doLoadSrcTask and finishTask cancel the previous
     * one before replacing or clearing it.
     */
    private AsyncTask<String, Void, Bitmap> loadSrcTask;
    /**
     * Resolves the matched face image URL for a face event; like the snapshot task, a new request
     * cancels the pending one.
     */
    private AsyncTask<String, Void, String> loadDstTask;
    private MCUApp app;
    private FaceEventHelper faceHelper;
    private TextView titleText;
    private ImageView srcImage;
    private ImageView dstImage;
    private View group;
    private LinearLayout fragmentEventLayout;
    private String queryID;
    /**
     * Display name built as "unitName_resourceName"; it keeps the previous event's value when the
     * source unit is not found.
     */
    private String idSrc;
    private String similarity;
    private String time;
    private TextView msgText;
    private String lable;
    /**
     * Non-null only for face events that carry a Slice attribute; it is reset at the start of
     * every broadcast.
     */
    private String slice = null;
    private String eventGroup;
    /**
     * Resource index of the event source, read later on the snapshot task's background thread, so
     * a newer event can change it before the request is built.
     */
    private String idx;
    /**
     * Hides the panel and cancels a pending snapshot; it is re-posted after every snapshot result,
     * so each new result restarts the 10-second window.
     */
    private Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            if (loadSrcTask != null){
                loadSrcTask.cancel(true);
                loadSrcTask = null;
            }
            if (group != null) {
                group.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Computed in onResume and checked again in onPause, so unregistering only happens when
     * registering did.
     */
    boolean isChinese = false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Timber.i("onCreate");
        super.onCreate(savedInstanceState);
        fragmentEventLayout = getActivity().findViewById(R.id.fragment_event_layout);
        app = (MCUApp) getActivity().getApplication();
        faceHelper = app.faceEventHelper;
        // Created once per fragment instance and registered on each resume, so events received
        // while paused are not handled.
        ivsEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the previous event's slice so a non-face event never reuses it.
                slice = null;
                Timber.i("onReceive");
                TSEvent event = intent.getParcelableExtra("extra-event");

                //timer
                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                // mTime is in seconds; for example, 3600 becomes 3,600,000 ms, formatted in the
                // device time zone as hours, minutes and seconds.
                time = formatTime.format(new Date(event.mTime * 1000L));
                //IDType
                String eventID = event.mID;
                // Assumes the event ID has at least five characters; "E_IVS_FaceRecognition_AUTO"
                // gives "E_IVS", which routes events to the generic branch below.
                String prefix = eventID.substring(0, 5);

                Timber.i("recv event:%s", eventID);

                //IDSrc
                PeerUnit unit = MCUApp.findByPUID(null, event.mSrc.mSrcID);
                // When no unit matches the source ID, the title keeps its previous text.
                if (unit != null){
                    idSrc = unit.mName + "_" + event.mSrc.mResName;
                    // An empty resource name is replaced by the name of the InputVideo child whose
                    // index equals mResIdx parsed as an int (for example, "2" matches getResIdx()
                    // == 2). The last match wins, and a non-numeric index throws.
                    if (event.mSrc.mResName.isEmpty()){
                        for (TSNode node : unit.getChildren()){
                            if (node instanceof InputVideo){
                                InputVideo video = (InputVideo) node;
                                if (video.getResIdx() == Integer.parseInt(event.mSrc.mResIdx)) {
                                    idSrc = unit.mName + "_" + video.mName;
                                }
                            }
                        }
                    }
                    titleText.setText(idSrc);
                }
                //传来的是人脸识别事件
                if ("E_IVS_FaceRecognition_AUTO".equals(eventID)){
                    app.tts.pushTextToSpeechList(getString(R.string.face_recog));
                    faceHelper.addFaceRecognition(event);

                    queryID = event.mDesc.getAttribute("QueryID");

                    idx = event.mSrc.mResIdx;
                    //Label
                    lable = event.mDesc.getAttribute("Label");
                    // Falls back to the attribute spelled "Lable" when "Label" is missing or
                    // empty.
                    if (lable == null || lable.isEmpty()){
                        lable = event.mDesc.getAttribute("Lable");
                    }
                    //Group
                    eventGroup = event.mDesc.getAttribute("Group");
                    //Similarity
                    similarity = event.mDesc.getAttribute("Similarity");
                    //Slice
                    slice = event.mDesc.getAttribute("Slice");
                    // With a slice, both images are shown. The message is filled now and rewritten
                    // by the match task once the server label arrives. Without a slice, only the
                    // label and the snapshot are shown.
                    if (slice != null){
                        dstImage.setVisibility(View.VISIBLE);
                        msgText.setText(String.format(getString(R.string.face_event_msg), eventGroup, lable, similarity));
                        doLoadSrcTask(queryID);
                        doLoadDstTask(slice);
                    }else{
                        msgText.setText(lable);
                        dstImage.setVisibility(View.INVISIBLE);
                        doLoadSrcTask(queryID);
                    }

                }else if (prefix.equals("E_IVS")){
                    dstImage.setVisibility(View.INVISIBLE);
                    queryID = event.mDesc.getAttribute("QueryID");

                    idx = event.mSrc.mResIdx;

                    //事件时间
                    time = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(event.mTime * 1000L));
                    //加载智能事件文本信息
                    Properties properties = new Properties();
                    try {
                        properties.load(getActivity().getAssets().open("smart_event.properties"));
                        String event_except = properties.getProperty(eventID);
                        // An ID with no entry ends handling here: nothing is spoken, no snapshot
                        // is loaded, and the panel stays as it is.
                        if (event_except == null){
                            return;
                        }else {
                            String isc = "ISO-8859-1";
                            String utf = "UTF-8";
                            // Properties.load(InputStream) decodes the file as ISO-8859-1;
                            // re-encoding with that charset and decoding as UTF-8 recovers text
                            // stored in UTF-8.
                            event_except = new String(event_except.getBytes(isc), utf);
                        }
                        app.tts.pushTextToSpeechList(event_except);
                        doLoadSrcTask(queryID);
                        msgText.setText(event_except);
                        // Face-only fields are cleared before the record is built, so the stored
                        // entity has null slice, group and similarity.
                        slice = null;
                        eventGroup = null;
                        similarity = null;
                        FaceEventHelper.FaceResultEntity ivsEvent = new FaceEventHelper.FaceResultEntity(idSrc, slice, event_except, eventGroup, similarity, queryID, time, idx);
                        faceHelper.addFaceData(ivsEvent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Only language codes "zh" or "zh-CN" enable event handling; with any other language, the
        // receiver is never registered.
        isChinese = language.equals("zh") || language.equals("zh-CN");
        if (isChinese) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(ivsEventReceiver, new IntentFilter("LiveVideoActivityHandleEvent"));
        }
    }

    @Override
    public void onPause() {
        if (isChinese)
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(ivsEventReceiver);
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated detached from the container; the fragment manager attaches it.
        return inflater.inflate(R.layout.fragment_ivs_event, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        group = view.findViewById(R.id.fragment_event_layout);
        srcImage = view.findViewById(R.id.fragment_src_image);
        dstImage = view.findViewById(R.id.fragment_dst_image);
        titleText = view.findViewById(R.id.fragment_text_title);
        msgText = view.findViewById(R.id.fragment_event_msg);
        // Starts hidden; only a finished snapshot task makes it visible.
        group.setVisibility(View.INVISIBLE);
    }

    BroadcastReceiver ivsEventReceiver;

    private void doLoadSrcTask(String queryID) {
        // Events that arrive before the view exists load no snapshot, so the panel does not
        // appear.
        if (srcImage == null){
            return;
        }
        Timber.i("doLoadSrcTask");
        if (loadSrcTask != null){
            loadSrcTask.cancel(true);
            loadSrcTask = null;
        }
        loadSrcTask = new AsyncTask<String, Void, Bitmap>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(String... strings) {
                try {
                    String queryID = strings[0];
                    // Builds the request tree M(Type=ComReq) > C(Type=C, EPID) > Res(Type=ST, Idx,
                    // OptID=C_IVS_QueryIVSPayload) > Param(QueryID).
                    Element m = XMLHelper.createElement(null, "M", "Type", "ComReq");
                    m = XMLHelper.createElement(m, "C", "Type", "C", "EPID", MCUApp.sEPID);
                    Element res = XMLHelper.createElement(m, "Res", "Type", "ST", "Idx", idx, "OptID", "C_IVS_QueryIVSPayload");
                    XMLHelper.createElement(res, "Param", "QueryID", queryID);
                    // A one-element array carries the request string; after a zero return, the
                    // code reads c[0] as the XML response.
                    String[] c = {TSXMLHelper.node2string(m.getOwnerDocument())};
                    Timber.i(c[0]);

                    int r = MCHelper.requestRawResp(c, (byte) 0x16, "", MCUApp.sMc);
                    if (r == 0) {
                        Timber.i(c[0]);
                        org.w3c.dom.Document doc = XMLHelper.parseXML(c[0]);
                        NodeList list = doc.getElementsByTagName("Snapshot");
                        // Only the first Snapshot element is used. DataType "URL" loads the image
                        // synchronously through Glide, blocking this background thread. Any other
                        // type is decoded from the text by stringToBitmap.
                        if (list.getLength() > 0) {
                            Element ele = (Element) list.item(0);
                            String type = ele.getAttribute("DataType");
                            String content = ele.getTextContent();
                            if ("URL".equals(type)) {
                                Timber.i("URL dataType");
                                FutureTarget<Bitmap> target = Glide.with(getContext()).asBitmap().load(content).submit();
                                return target.get();
                            } else {
                                Timber.i("base64 dataType");
                                return MCUApp.stringToBitmap(content);
                            }
                        }
                    } else {
                        Timber.w("C_IVS_QueryIVSPayload:%d", r);
                    }
                } catch (Exception e) {
                    Timber.w(e);
                }
                // Reached on a non-zero result, when no Snapshot element is present, or on any
                // exception; onPostExecute then shows a placeholder image.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The panel is shown even when no bitmap was obtained. Pending hide callbacks are
                // removed so that only the latest 10-second timer remains.
                View v = getView();
                group.setVisibility(View.VISIBLE);
                v.removeCallbacks(finishTask);
                v.postDelayed(finishTask, 10 * 1000);
                if (bitmap != null) {
                    srcImage.setImageBitmap(bitmap);
                } else {
                    srcImage.setImageResource(R.drawable.image_loadding);
                }
            }
        };
        loadSrcTask.execute(queryID);
    }

    private void doLoadDstTask(String slice) {

        if (loadDstTask != null){
            loadDstTask.cancel(true);
            loadDstTask = null;
        }
        loadDstTask = new AsyncTask<String, Void, String>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Clears the previous match image so it is not shown beside a new snapshot.
                dstImage.setImageBitmap(null);
            }

            @Override
            protected String doInBackground(String... params) {

                try {
                    String slice = params[0];
                    OkHttpClient client = new OkHttpClient();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(IVSEventFragment.this.getContext());
                    String addr = "http://" + sp.getString("FACE_REG_URL", MCUApp.sFixAddress + ":8080");
                    String BASE_URL = addr + "/controller/";
                    Request request = new Request.Builder().get().url(BASE_URL + "get_image?image_id=" + slice + "&info=" + "1").build();
                    Response response = client.newCall(request).execute();
                    // The body is expected as JSON with datas.image_path and
                    // datas.labelinfo.label_name; a missing key throws and yields null.
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);
                    JSONObject datas = object.getJSONObject("datas");
                    String path = datas.getString("image_path");
                    JSONObject labelinfo = datas.getJSONObject("labelinfo");

                    //Lable
                    lable = labelinfo.getString("label_name");
                    // The regex "\\\\" matches one backslash, so a Windows-style path
                    // "faces\a.jpg" becomes "faces/a.jpg" and is appended to the base URL.
                    path = path.replaceAll("\\\\", "/");
                    return BASE_URL + path;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }


            @Override
            protected void onPostExecute(String stringBitmap) {
                super.onPostExecute(stringBitmap);
                // The message is reformatted even when the lookup failed; it then uses the label
                // taken from the event.
                msgText.setText(String.format(getString(R.string.face_event_msg), eventGroup, lable, similarity));
                if(stringBitmap != null){
                    // Without a URL the match image stays cleared; with one, a failed load shows
                    // the placeholder.
                    Glide.with(getActivity()).load(stringBitmap).error(R.drawable.image_loadding).into(dstImage);
                }
            }
        };
        loadDstTask.execute(slice);
    }

    @Override
    public void onDestroy() {
        // Cancelled AsyncTasks skip onPostExecute, so no result touches views after the fragment
        // is destroyed.
        if (loadSrcTask != null){
            loadSrcTask.cancel(true);
            loadSrcTask = null;
        }
        if (loadDstTask != null){
            loadDstTask.cancel(true);
            loadDstTask = null;
        }
        super.onDestroy();
    }
}
