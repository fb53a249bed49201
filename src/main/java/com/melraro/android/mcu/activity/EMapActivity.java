/*
 * Plots each device of MCUApp.sRoot that has a position as a DeviceMarker on a TSMap fragment,
 * rebuilding the markers when the map finishes loading and after each collected position. Toolbar
 * buttons open a searchable device list, a count dialog with the same list, the map's selection
 * mode and the collect toggle. An E_LAS_PositionInMap broadcast pans to that event's device. A
 * marker's info window can start live video of the device's first camera. The map and both dialogs
 * share mMarkers, so all of them see the result of the last showMarkers.
 */
package com.melraro.android.mcu.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.databinding.ActivityMap2Binding;
import com.melraro.android.mcu.databinding.MarkerGroupBinding;
import com.melraro.android.mcu.databinding.MarkerListBinding;
import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.fragment.AMapFragment;
import com.melraro.android.tsmmap.fragment.OnAttachInfoWindowListener;
import com.melraro.android.tsmmap.fragment.OnMapCollectCallback;
import com.melraro.android.tsmmap.fragment.TSMap;
import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map: every device of the loaded tree that has a position, as a marker of the map fragment
 * in map_holder. Started with EXTRA_TARGET_OBJ (a PeerUnit) and EXTRA_MAP_COLLECT, a tap on the
 * map sets that device's position.
 */
public class EMapActivity extends BaseActivity implements OnAttachInfoWindowListener, OnMapCollectCallback {
    /**
     * The target PeerUnit parcel; its presence alone makes the collect toggle visible.
     */
    public static final String EXTRA_TARGET_OBJ = "com.melraro.android.mcu.EMapActivity.EXTRA_TARGET_OBJ";
    public static final String EXTRA_MAP_COLLECT = "com.melraro.android.mcu.EMapActivity.EXTRA_MAP_COLLECT";
    /** The event that MCUApp re-broadcasts: show its device on the map. */
    public static final String ACTION_POSITION_IN_MAP = "E_LAS_PositionInMap";

    private ActivityMap2Binding mBinding;
    private TSMap mMap;
    /**
     * Rebuilt in place by showMarkers and read by the count and by both dialogs' adapters.
     */
    private final ArrayList<TSMarker> mMarkers = new ArrayList<>();
    /**
     * Null when started without EXTRA_TARGET_OBJ; in that case collect mode can never be switched
     * on, because its toggle is hidden.
     */
    private PeerUnit mTarget;
    private boolean mCollect;

    private final BroadcastReceiver mPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TSEvent event = intent.getParcelableExtra(MCUApp.EXTRA_EVENT);
            // The event carries only a source ID; the map pans only for a device in the tree that
            // has a position.
            PeerUnit pu = MCUApp.findByPUID(null, event.mSrc.mSrcID);
            if (pu != null && hasPosition(pu)) {
                // panTo2 takes floats, so the double coordinates are narrowed.
                mMap.panTo2((float) pu.getLat(), (float) pu.getLng());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_map2);
        initToolbar(getString(R.string.emap));
        mTarget = getIntent().getParcelableExtra(EXTRA_TARGET_OBJ);
        mBinding.menuItemMapCollect.setVisibility(mTarget != null ? View.VISIBLE : View.GONE);
        // Collect starts on only with both a target and EXTRA_MAP_COLLECT set to true, and
        // setCollect(true) needs mTarget for its hint.
        setCollect(mTarget != null && getIntent().getBooleanExtra(EXTRA_MAP_COLLECT, false));

        // After recreation the manager has already restored the map fragment into map_holder, so a
        // new one is made only when none is found.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_holder);
        if (fragment == null) {
            fragment = AMapFragment.newInstance(this);
            // commitNow adds the fragment synchronously, before onCreate goes on to configure it.
            getSupportFragmentManager().beginTransaction().add(R.id.map_holder, fragment).commitNow();
        }
        // Whatever fragment sits in map_holder must implement TSMap, or this cast fails.
        mMap = (TSMap) fragment;
        // Markers are placed only once the map reports that it has loaded.
        mMap.setOnMapLoadedCallback(this::showMarkers);
        mMap.setOnAttachInfoWindowListener(this);
        mMap.setOnMapCollectCallback(this);

        mBinding.searchMarkerBtn.setOnClickListener(v -> showSearch());
        mBinding.menuItemMapSelect.setOnClickListener(v -> mMap.startActionMode(0));
        mBinding.menuItemMapCollect.setOnClickListener(v -> setCollect(!mCollect));
        mBinding.menuItemMapCount.setOnClickListener(v -> showCount());
        // Removed in onDestroy, so the map pans only while this screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPositionReceiver, new IntentFilter(ACTION_POSITION_IN_MAP));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPositionReceiver);
        super.onDestroy();
    }

    private static boolean hasPosition(PeerUnit pu) {
        // Both coordinates at zero mean no position. A device exactly at 0,0 therefore counts as
        // unplaced, while one at 0,12.5 is still shown.
        return pu.getLat() != 0 || pu.getLng() != 0;
    }

    /** One marker per device with a position, from the tree that the login loaded. */
    private void showMarkers() {
        // Cleared first, so repeated calls after the map loads or a position is collected do not
        // duplicate markers.
        mMarkers.clear();
        addMarkers(MCUApp.sRoot);
        mMap.setMarkers(mMarkers);
    }

    /**
     * Walks the tree depth first: a PeerUnit is a leaf whose children are not searched, any other
     * node recurses, and a null node ends the branch.
     */
    private void addMarkers(TSNode node) {
        if (node instanceof PeerUnit) {
            if (hasPosition((PeerUnit) node)) {
                mMarkers.add(new DeviceMarker((PeerUnit) node));
            }
        } else if (node != null) {
            // A copy of the child list is walked, so changes to the node's children during the
            // walk do not affect the iteration.
            for (TSNode child : new ArrayList<>(node.getChildren())) {
                addMarkers(child);
            }
        }
    }

    private void setCollect(boolean collect) {
        mCollect = collect;
        // The toggle's selected state mirrors mCollect.
        mBinding.menuItemMapCollect.setSelected(collect);
        if (collect) {
            showToast(getString(R.string.map_collect_hint, mTarget.getName()));
        }
    }

    /** In collect mode a tap on the map sets the target device's position. */
    @Override
    public void onMapCollect(double lat, double lng) {
        // The tree's own PeerUnit for the target's PUID is updated, not the object read from the
        // intent. Outside collect mode, or for a PUID not found, the tap does nothing.
        PeerUnit pu = mCollect ? MCUApp.findByPUID(null, mTarget.getPuid()) : null;
        if (pu == null) {
            return;
        }
        pu.setLatLng(lat, lng);
        // Collect is one-shot: after one position is set it turns off, and the markers are rebuilt
        // so the device appears at its new place.
        setCollect(false);
        showMarkers();
        showToast(getString(R.string.map_position_set, pu.getName()));
    }

    /** The device's dialog gets a button that opens the live video of its first camera. */
    @Override
    public void onAttachInfoWindow(Dialog dialog, TSMarker marker, ViewGroup infoWindowContainer) {
        if (dialog == null || marker == null) {
            return;
        }
        // The marker's object is the PeerUnit that DeviceMarker wraps. Only the first InputVideo
        // child gets a button, and a device with none gets no button.
        for (TSNode child : ((PeerUnit) marker.getObject()).getChildren()) {
            if (child instanceof InputVideo) {
                Button live = new Button(this);
                live.setText(R.string.map_live_video);
                live.setOnClickListener(v -> {
                    dialog.dismiss();
                    // The camera node goes along under the extra_input_video key.
                    startActivity(new Intent(this, MCULiveVideoActivity.class).putExtra("extra_input_video", child));
                });
                infoWindowContainer.addView(live);
                return;
            }
        }
    }

    private void showSearch() {
        MarkerListBinding list = MarkerListBinding.inflate(getLayoutInflater());
        Dialog dialog = new Dialog(this);
        MarkerAdapter adapter = new MarkerAdapter(dialog);
        list.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        list.recyclerView.setAdapter(adapter);
        list.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                adapter.filter(text);
                // The empty view shows only when no name matches the text.
                list.empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                return true;
            }
        });
        // An empty filter matches every name, so the list opens full.
        adapter.filter("");
        dialog.setContentView(list.getRoot());
        dialog.show();
    }

    private void showCount() {
        MarkerGroupBinding group = MarkerGroupBinding.inflate(getLayoutInflater());
        Dialog dialog = new Dialog(this);
        MarkerAdapter adapter = new MarkerAdapter(dialog);
        adapter.filter("");
        // Counts the online markers. For example, 3 online out of 5 passes 3 and 5 to
        // map_count_txt.
        int online = 0;
        for (TSMarker m : mMarkers) {
            online += m.isOnline() ? 1 : 0;
        }
        group.rootText.setText(getString(R.string.map_count_txt, online, mMarkers.size()));
        group.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        group.recyclerView.setAdapter(adapter);
        dialog.setContentView(group.getRoot());
        // The dialog fills the screen width, and its height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /** The devices whose name holds the filter text, online first; a tap pans the map there. */
    private class MarkerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Dialog mDialog;
        private final List<TSMarker> mShown = new ArrayList<>();

        MarkerAdapter(Dialog dialog) {
            mDialog = dialog;
        }

        void filter(String text) {
            mShown.clear();
            for (TSMarker m : mMarkers) {
                // A case-insensitive substring match; lowering uses the default locale.
                if (m.getTitle().toLowerCase().contains(text.toLowerCase())) {
                    mShown.add(m);
                }
            }
            // Online markers sort before offline ones, and within each group by title,
            // case-sensitively. For example, online B, offline A and online A come out as online
            // A, online B, offline A.
            Collections.sort(mShown, (a, b) -> a.isOnline() != b.isOnline() ? (a.isOnline() ? -1 : 1) : a.getTitle().compareTo(b.getTitle()));
            // The whole list is redrawn; there is no item diffing.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is the platform's one-line text item, so itemView is itself the TextView
            // that onBindViewHolder casts to.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TSMarker m = mShown.get(position);
            TextView text = (TextView) holder.itemView;
            text.setText(m.getTitle());
            // Online and offline devices get different text colours.
            text.setTextColor(m.isOnline() ? Color.parseColor("#03a9f4") : Color.parseColor("#aaaaaa"));
            holder.itemView.setOnClickListener(v -> {
                mDialog.dismiss();
                // Pans to the marker's current coordinates, read from its PeerUnit.
                mMap.panTo2(m.getFixedLatLng()[0], m.getFixedLatLng()[1]);
            });
        }

        @Override
        public int getItemCount() {
            return mShown.size();
        }
    }

    /** A device on the map. The platform gives no fix time. */
    private static class DeviceMarker implements TSMarker {
        private final PeerUnit mUnit;
        /**
         * mMarker holds whatever object the map fragment attaches through setMarker, and mAddress
         * holds the address it stores here.
         */
        private Object mMarker;
        private String mAddress;

        DeviceMarker(PeerUnit unit) {
            mUnit = unit;
        }

        @Override
        public float[] getFixedLatLng() {
            // Read from the PeerUnit on each call, so a position set by onMapCollect shows on the
            // next read.
            return new float[]{(float) mUnit.getLat(), (float) mUnit.getLng()};
        }

        @Override
        public String getTitle() {
            return mUnit.getName();
        }

        @Override
        public boolean isOnline() {
            return mUnit.isOnline();
        }

        @Override
        public long getUTCMillis() {
            return 0;
        }

        @Override
        public Object getObject() {
            return mUnit;
        }

        @Override
        public void setMarker(Object o) {
            mMarker = o;
        }

        @Override
        public Object getMarker() {
            return mMarker;
        }

        @Override
        public void setLastFormatedAddress(String s) {
            mAddress = s;
        }

        @Override
        public String getLastFormatedAddress() {
            return mAddress;
        }
    }
}
