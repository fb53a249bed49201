/*
 * Shows the face events kept by the app's FaceEventHelper as a newest-first list that reloads
 * itself every 3 seconds, and opens a dialog with an event's images when a row is tapped.
 * doRefreshData copies the helper's current list into faceResultEntities under the activity's
 * lock, tells the adapter, and posts itself again on the RecyclerView. A tap picks the entity
 * under the same lock, fills the shared dialog and starts two AsyncTasks: one asks the HTTP face
 * server for the matched image and label, the other sends an XML query through MCHelper for the
 * snapshot. Starting either task cancels the one before it, and onDestroy cancels both and stops
 * the refresh.
 */
package com.melraro.android.mcu.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.common.FaceEventHelper;
import com.melraro.client.MCHelper;
import com.melraro.client.TSXMLHelper;
import com.melraro.media.XMLHelper;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Relies on BaseActivity for initToolbar and for the app field that leads to faceEventHelper.
 */
public class EventActivity extends BaseActivity {

    private static final String TAG = "EventActivity";

    private RecyclerView recyclerView;
    private EventAdapter adapter;
    /**
     * Replaced whole on each refresh; the adapter and the tap handler both index it from the end,
     * so the last entry shows first.
     */
    private List<FaceEventHelper.FaceResultEntity> faceResultEntities;

    /**
     * Held so that a new tap or onDestroy can cancel the running load; AsyncTask skips
     * onPostExecute for a cancelled task, so a stale result never reaches the dialog.
     */
    private AsyncTask<String, Void, String> loadDstTask;
    private AsyncTask<String, Void, Bitmap> loadSrcTask;

    /**
     * Created on the first tap and reused afterwards, so its four views below are looked up only
     * once.
     */
    private Dialog dialog;
    private TextView textTitle;
    private TextView textMsg;
    private ImageView srcImage;
    private ImageView dstImage;
    private Context context;

    /**
     * The entity of the latest tap; a new tap replaces it while loads started for the earlier tap
     * may still be running.
     */
    private FaceEventHelper.FaceResultEntity loadEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        context = this;
        initToolbar(getString(R.string.face_event_list));

        recyclerView = (RecyclerView) findViewById(R.id.face_list);
        adapter = new EventAdapter();
        // The adapter reverses positions, so the tap does the same mapping: with 5 events,
        // position 0 takes index 4, the newest.
        adapter.setOnItemClickListener((view, position) -> {
            // Takes the same lock that doRefreshData holds while it swaps in a new list.
            synchronized (this) {
                loadEntity = faceResultEntities.get(faceResultEntities.size() - position - 1);
                if (dialog == null) {
                    dialog = new Dialog(this, R.style.dialog_orders);
                    dialog.setContentView(R.layout.face_recognition_dialog);

                    textTitle = dialog.findViewById(R.id.text_title);
                    textMsg = dialog.findViewById(R.id.event_msg);
                    srcImage = dialog.findViewById(R.id.src_image);
                    dstImage = dialog.findViewById(R.id.dst_image);
                }
                textTitle.setText(loadEntity.idSrc);
                // An event with a slice has a matched face, so the second image and the group,
                // label and similarity line are shown and the match is fetched; without a slice
                // both are hidden and only the source image loads.
                if (loadEntity.slice != null) {
                    dstImage.setVisibility(View.VISIBLE);
                    textMsg.setVisibility(View.VISIBLE);
                    textMsg.setText(String.format(getString(R.string.face_event_msg), loadEntity.group, loadEntity.lable, loadEntity.similarity));
                    doLoadDstTask(loadEntity.slice);
                } else {
                    dstImage.setVisibility(View.GONE);
                    textMsg.setVisibility(View.GONE);
                }
                doLoadSrcTask(loadEntity.queryID);
                dialog.show();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Starts the refresh cycle, which then repeats through refreshTask.
        doRefreshData();
    }

    /**
     * Fetches the matched image's path and label for the slice id from the face server, then loads
     * that image into dstImage with Glide.
     */
    private void doLoadDstTask(String slice) {
        if (loadDstTask != null) {
            loadDstTask.cancel(true);
            loadDstTask = null;
        }
        loadDstTask = new AsyncTask<String, Void, String>() {
            // The event tapped for this request: a later tap changes loadEntity.
            private final FaceEventHelper.FaceResultEntity entity = loadEntity;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A placeholder stands in until Glide loads the new image, so the previous event's
                // match is not left showing.
                dstImage.setImageResource(R.drawable.image_loadding);
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    final String imageId = params[0];
                    OkHttpClient client = new OkHttpClient();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EventActivity.this);
                    String url = "http://" + preferences.getString("FACE_REG_URL", MCUApp.sFixAddress + ":8080") + "/controller/";
                    String faceUrl = url + "get_image?image_id=" + imageId + "&info=1";
                    Request request = new Request.Builder().get().url(faceUrl).build();
                    // Blocks on the AsyncTask's worker thread; any failure here or in the JSON
                    // parsing below lands in the catch and yields null.
                    String result = client.newCall(request).execute().body().string();
                    Log.i(TAG, result);

                    // Expects datas.image_path and datas.labelinfo.label_name; a missing key
                    // throws JSONException, which the catch below handles.
                    JSONObject object = new JSONObject(result);
                    JSONObject comResult = object.getJSONObject("datas");
                    String image_path = comResult.getString("image_path");
                    JSONObject labelInfo = comResult.getJSONObject("labelinfo");
                    entity.lable = labelInfo.getString("label_name");
                    return url + image_path.replaceAll("\\\\", "/");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The message is set before the null check, so it updates even when no image URL
                // came back, and dstImage then keeps its placeholder.
                textMsg.setText(String.format(getString(R.string.face_event_msg), loadEntity.group, loadEntity.lable, loadEntity.similarity));
                if (s == null) return;
                Glide.with(EventActivity.this)
                        .load(s)
                        .into(dstImage);
            }
        };
        loadDstTask.execute(slice);
    }

    /**
     * Asks the media controller through MCHelper for the snapshot of the event's query id and
     * shows it in srcImage, whether it arrives as a URL or as encoded text.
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
                    // Builds M(Type=ComReq) > C(EPID) > Res(Type=ST, Idx,
                    // OptID=C_IVS_QueryIVSPayload) > Param(QueryID), then serialises the owning
                    // document.
                    Element root = XMLHelper.createElement(null,
                            "M", "Type", "ComReq");

                    Element m = XMLHelper.createElement(root,
                            "C", "Type", "C", "EPID", MCUApp.sEPID);

                    Element res = XMLHelper.createElement(m,
                            "Res", "Type", "ST", "Idx", loadEntity.idx, "OptID", "C_IVS_QueryIVSPayload");
                    XMLHelper.createElement(res,
                            "Param", "QueryID", queryID);

                    // A one-slot array: when requestRawResp returns 0, the code reads refXml[0]
                    // back as the reply.
                    String[] refXml = new String[1];
                    refXml[0] = TSXMLHelper.node2string(m.getOwnerDocument());
                    Timber.i(refXml[0]);
                    int ret = MCHelper.requestRawResp(refXml, (byte) 22, "", MCUApp.sMc);
                    if (ret == 0) {
                        Timber.i(refXml[0]);
                        Document document = XMLHelper.parseXML(refXml[0]);
                        NodeList snapshots = document.getElementsByTagName("Snapshot");
                        // Only the first Snapshot is used; when there is none, or the return is
                        // nonzero, the task yields null.
                        if (snapshots.getLength() > 0) {
                            // 图片
                            Element item = (Element) snapshots.item(0);
                            String dataType = item.getAttribute("DataType");
                            String data = item.getTextContent();
                            if (dataType.equals("URL")) {
                                // Glide's submit().get() blocks until the bitmap is ready, which
                                // is acceptable here because doInBackground runs off the main
                                // thread.
                                return Glide.with(context).asBitmap().load(data).submit().get();
                            } else {
                                return MCUApp.stringToBitmap(data);
                            }
                        }
                    } else {
                        Timber.e("C_IVS_QueryIVSPayload:%d", ret);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap clears srcImage and replaces the loading placeholder.
                srcImage.setImageBitmap(bitmap);
            }
        };
        loadSrcTask.execute(queryID);

    }

    @Override
    protected void onDestroy() {
        // Removes the pending refresh so that doRefreshData does not run after the activity is
        // gone.
        recyclerView.removeCallbacks(refreshTask);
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
     * Reloads the list, redraws every row and schedules itself again 3000 ms later.
     */
    private void doRefreshData() {

        synchronized (this) {
            faceResultEntities = app.faceEventHelper.getFaceDatas();
        }

        adapter.notifyDataSetChanged();

        // Removing first keeps a single pending refresh when this runs from the menu while another
        // refresh is already posted.
        recyclerView.removeCallbacks(refreshTask);
        recyclerView.postDelayed(refreshTask, 3000);
    }

    private Runnable refreshTask = () -> doRefreshData();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.context_server_config, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Clears through the helper, then refreshes at once so the empty list shows and the
        // 3-second timer restarts.
        if (item.getItemId() == R.id.menu_delete) {
            app.faceEventHelper.clearFaceDatas();

            doRefreshData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws faceResultEntities in reverse, newest first; setOnItemClickListener must run before
     * any rows are created, because each holder takes the listener when it is made.
     */
    private class EventAdapter extends RecyclerView.Adapter<EventHolder> {
        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_cell, parent, false);
            return new EventHolder(view, listener);
        }

        @Override
        public void onBindViewHolder(EventHolder holder, int position) {
            // With 3 events, position 0 binds index 2 and position 2 binds index 0.
            position = getItemCount() - position - 1;
            FaceEventHelper.FaceResultEntity entity = faceResultEntities.get(position);

            holder.timeText.setText(entity.time);
            holder.srcText.setText(entity.idSrc);
            // With a slice the row shows the group, label and similarity; without one it shows
            // only the label.
            if (entity.slice != null) {
                holder.msgText.setText(String.format(getString(R.string.face_event_msg), entity.group, entity.lable, entity.similarity));
            } else {
                holder.msgText.setText(entity.lable);
            }
        }

        @Override
        public int getItemCount() {
            // The list is null until the first refresh, and until then the adapter shows no rows.
            if (faceResultEntities != null) {
                return faceResultEntities.size();
            }
            return 0;
        }
    }

    class EventHolder extends RecyclerView.ViewHolder {
        TextView srcText;
        TextView timeText;
        TextView msgText;

        public EventHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            srcText = itemView.findViewById(R.id.event_src);
            msgText = itemView.findViewById(R.id.event_msg);
            timeText = itemView.findViewById(R.id.event_time);

            // A refresh leaves the rows without a position until they are laid out again, and a
            // tap on one then opens nothing.
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(itemView, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Reports the adapter position of a tapped row; the listener maps that position back to a list
     * index.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
