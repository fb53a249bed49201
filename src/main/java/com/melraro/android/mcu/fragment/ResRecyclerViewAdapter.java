/*
 * Shows nodes in a RecyclerView: camera inputs appear as grid cells with a stored snapshot when
 * the saved list type is 0, and everything else appears as text rows. The adapter is itself the
 * click and long-click listener of every row, cell and replay button. Binding tags each of those
 * views with its holder, so the handlers can recover the current position and node. Replay opens
 * the history screen, and other clicks and long presses go to OnItemClickListener. Search goes
 * through an ArrayFilter whose results come back to publishResult, which swaps in the matches and
 * forwards them to an outer provider.
 */
package com.melraro.android.mcu.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.HistoryVideoActivity;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;

import java.io.File;
import java.util.ArrayList;

public class ResRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener, View.OnLongClickListener, ArrayFilter.FilterProvider {

    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<TSNode> nodeList;
    private ArrayFilter<TSNode> mFilter;
    /**
     * Read once in the constructor, so a changed preference only takes effect in a new adapter.
     */
    private final int resType;
    private OnItemClickListener mListener;
    private final BackgroundColorSpan mYellow;
    private ArrayFilter.FilterProvider mProvider;

    private String mQueryKeyWords;

    private SharedPreferences prefs;

    public ResRecyclerViewAdapter(Context context, OnItemClickListener listener, ArrayFilter.FilterProvider provider) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.mListener = listener;
        this.mProvider = provider;
        mYellow = new BackgroundColorSpan(Color.YELLOW);
        nodeList = new ArrayList<>();
        mFilter = new ArrayFilter<>(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string; the default is the first value of the
        // key_camera_list_type_entries_values array, turned into text and parsed back. A stored
        // value that is not a decimal integer makes Integer.parseInt throw.
        resType = Integer.parseInt(
                prefs.getString("key_camera_list_type", "" + mContext.getResources().getIntArray(R.array.key_camera_list_type_entries_values)[0])
        );

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a text row; any other value, which getItemViewType only ever gives as 1,
        // is a grid cell.
        if (viewType == 0) {
            View recyclerListItemView = inflater.inflate(R.layout.recycler_res_list_item, parent, false);
            // Listeners are set once per created view, not per bind; the holder tag set in
            // onBindViewHolder tells them which item the view currently shows.
            recyclerListItemView.setOnClickListener(this);
            recyclerListItemView.setOnLongClickListener(this);
            recyclerListItemView.findViewById(R.id.camera_item_replay).setOnClickListener(this);
            return new ResRecyclerListViewHolder(recyclerListItemView);
        }
        View gridCameraItemView = inflater.inflate(R.layout.fragment_res_recyclerview_camera_item, parent, false);
        gridCameraItemView.setOnClickListener(this);
        gridCameraItemView.setOnLongClickListener(this);
        gridCameraItemView.findViewById(R.id.res_camera_replay).setOnClickListener(this);
        return new ResRecyclerGridViewHolder(gridCameraItemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TSNode node = nodeList.get(position);
        // A null entry leaves the recycled view showing whatever it held before.
        if (node == null) {
            return;
        }
        String displayName = node.getName();
        SpannableString displayNameSpannable = new SpannableString(displayName);
        if (!TextUtils.isEmpty(mQueryKeyWords)) {
            // Case-insensitive first-match highlight: name "Gate Cam" with query "CAM" marks
            // characters 5 to 8.
            int start = displayName.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
            if (start != -1) {
                displayNameSpannable.setSpan(mYellow, start, start + mQueryKeyWords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (holder instanceof ResRecyclerListViewHolder) {
            ResRecyclerListViewHolder vh = (ResRecyclerListViewHolder) holder;
            vh.name.setText(displayNameSpannable);
            // Only rows get the node's icon, and the replay button is shown only for cameras.
            vh.name.setCompoundDrawablesWithIntrinsicBounds(MCUApp.getDrawable(node), 0, 0, 0);
            vh.playback.setVisibility(node instanceof InputVideo ? View.VISIBLE : View.GONE);
            vh.itemView.setTag(vh);
            vh.playback.setTag(vh);
        } else if (holder instanceof ResRecyclerGridViewHolder) {

            ResRecyclerGridViewHolder vh = (ResRecyclerGridViewHolder) holder;
            vh.cameraName.setText(displayNameSpannable);
            String path = "";
            if (node instanceof InputVideo) {
                InputVideo iNode = (InputVideo) node;
                // The snapshot path is stored per camera under puid + "_camera" + resource index,
                // e.g. puid "P1" with index 2 reads key "P1_camera2"; no entry gives an empty path
                // and the default image.
                path = prefs.getString(iNode.getPuid() + "_camera" + iNode.getResIdx(), "");
            }
            if (TextUtils.isEmpty(path)) {
                Glide.with(mContext)
                        .load(R.drawable.default_camera)
                        .into(vh.thumbImg);
            } else {
                Glide.with(mContext) // 不缓存，每次重新加载图片
                        .load(new File(path))
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.default_camera)
                        .into(vh.thumbImg);
            }
            vh.itemView.setTag(vh);
            vh.historyBtn.setTag(vh);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Grid cells are used only when resType is 0 and the node is a camera; every other node,
        // and every node for other list types, gets a row. Example: resType 0 with a group and a
        // camera gives types 0 and 1.
        return resType == 0 && (nodeList.get(position) instanceof InputVideo) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return nodeList == null ? 0 : nodeList.size();
    }

    @Override
    public void onClick(View view) {
        RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) view.getTag();
        // NO_POSITION means the holder no longer maps to an item, e.g. after a removal before the
        // next layout, so the click is dropped.
        int adapterPosition = vh.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        TSNode node = nodeList.get(adapterPosition);
        // Replay buttons of both layouts are checked first, so the branches below only act on taps
        // on the item view itself.
        if (view.getId() == R.id.res_camera_replay || view.getId() == R.id.camera_item_replay) {

            // Replay applies only to cameras; for other nodes the tap does nothing.
            if (!(node instanceof InputVideo)) {

                return;
            }

            Intent intent = new Intent(mContext, HistoryVideoActivity.class);
            intent.putExtra("key_camera_name", node.getName());

            // The node is cast to PeerUnit to build the ResInfo extra that the history screen
            // receives.
            intent.putExtra("key_camera",
                    new MCHelper.ResInfo((PeerUnit) node));
            mContext.startActivity(intent);

        } else if (!(node instanceof InputVideo) && vh instanceof ResRecyclerListViewHolder) {

            // Non-camera nodes only ever get rows, so this path covers devices and groups.
            ResRecyclerListViewHolder vhh = (ResRecyclerListViewHolder) vh;
            // The id test lets only taps on the row itself reach the listener.
            if (view.getId() == vhh.itemView.getId()) {
                if (mListener == null) {
                    return;
                }
                mListener.onDeviceOrGroupItemClick(node);
            }

        } else if (node instanceof InputVideo && vh instanceof ResRecyclerGridViewHolder) {
            // Camera taps reach onResItemClick whether the camera is shown as a grid cell or,
            // below, as a row.
            if (((ResRecyclerGridViewHolder) vh).itemView.getId() == view.getId()) {
                if (mListener == null) {
                    return;
                }
                mListener.onResItemClick(node);
            }
        }else if(node instanceof InputVideo && vh instanceof ResRecyclerListViewHolder){
            ResRecyclerListViewHolder vhh = (ResRecyclerListViewHolder) vh;
            if (view.getId() == vhh.itemView.getId()) {
                if (mListener == null) {
                    return;
                }
                mListener.onResItemClick(node);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) view.getTag();
        int adapterPosition = vh.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return false;
        }
        TSNode node = nodeList.get(adapterPosition);
        // Long presses on camera grid cells are not consumed; the method falls through to return
        // false.
        if (node instanceof InputVideo && vh instanceof ResRecyclerGridViewHolder) {

        } else if (node instanceof PeerUnit && vh instanceof ResRecyclerListViewHolder) {

            // For PeerUnit nodes in rows the listener gets onDeviceItemLongClick and the press is
            // consumed with true; with no listener it is left unconsumed.
            ResRecyclerListViewHolder vhh = (ResRecyclerListViewHolder) vh;
            if (view.getId() == vhh.itemView.getId()) {
                if (mListener == null) {
                    return false;
                }
                mListener.onDeviceItemLongClick(node);
                return true;
            }
        }
        return false;
    }

    public void setData(ArrayList<TSNode> data) {
        // The shown list is a copy, while the filter receives the caller's list itself; no change
        // notification is sent, so the RecyclerView redraws only on a later notifyDataSetChanged
        // such as the one in publishResult.
        this.nodeList = new ArrayList<>(data);
        mFilter.setObjects(data);
    }

    public void clearData() {
        // Clears the shown list in place; old items stay on screen until the next change
        // notification.
        this.nodeList.clear();
        mFilter.clear();
    }

    public boolean isEmpty() {
        return this.nodeList == null || this.nodeList.size() == 0;
    }

    public void filter(CharSequence query) {
        // The query is stored before filtering so the rebind triggered by publishResult highlights
        // it; null turns highlighting off.
        mQueryKeyWords = query == null ? null : query.toString();
        mFilter.filter(query);
    }

    @Override
    public void publishResult(CharSequence constraint, ArrayList objects) {
        if (objects == null) {
            return;
        }

        this.nodeList = new ArrayList<>(objects);
        notifyDataSetChanged();
        if (mProvider != null) {
            mProvider.publishResult(constraint, objects);
        }
    }

    /**
     * Callbacks for taps on items; each receives the node behind the tapped view.
     */
    public interface OnItemClickListener {
        void onResItemClick(TSNode node);

        void onResItemLongClick(TSNode node);

        void onDeviceItemLongClick(TSNode node);

        void onDeviceOrGroupItemClick(TSNode node);
    }
}
