/*
 * Stand-in for Baidu's clustering utility (com.baidu.mapapi.clusterutil, demo source that no
 * registry serves). It groups the items lying in one cell of a grid of about 100 screen pixels
 * at the current zoom, puts one marker per group on the map, sends a marker tap to the group's
 * or the lone item's listener, and regroups when the zoom changes.
 */
package com.baidu.mapapi.clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups items by grid cell and puts one marker per group, sending a tap to the lone item's or the
 * group's listener. Unlike the library, the grouping runs synchronously on the calling thread and
 * the markers are on the map before cluster() returns, and the context argument is ignored rather
 * than handed to a renderer.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMapStatusChangeListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final BaiduMap mMap;
    private final List<T> mItems = new ArrayList<>();
    private final Map<Marker, Cluster<T>> mClusters = new HashMap<>();
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mItemClickListener;
    private float mZoom = -1;

    public ClusterManager(Context context, BaiduMap map) {
        mMap = map;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mItemClickListener = listener;
    }

    public void clearItems() {
        mItems.clear();
    }

    public void addItem(T item) {
        mItems.add(item);
    }

    public void cluster() {
        for (Marker m : mClusters.keySet()) {
            m.remove();
        }
        mClusters.clear();
        mZoom = mMap.getMapStatus().zoom;
        double cell = 100 * 360 / (256 * Math.pow(2, mZoom));
        Map<String, Cluster<T>> cells = new LinkedHashMap<>();
        for (T item : mItems) {
            LatLng p = item.getPosition();
            String key = Math.floor(p.latitude / cell) + ":" + Math.floor(p.longitude / cell);
            Cluster<T> c = cells.get(key);
            if (c == null) {
                cells.put(key, c = new Cluster<>());
            }
            c.mItems.add(item);
        }
        for (Cluster<T> c : cells.values()) {
            MarkerOptions options = new MarkerOptions().position(c.getPosition());
            if (c.getSize() == 1) {
                options.icon(c.mItems.get(0).getBitmapDescriptor());
            }
            mClusters.put((Marker) mMap.addOverlay(options), c);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> c = mClusters.get(marker);
        if (c == null) {
            return false;
        }
        if (c.getSize() == 1) {
            return mItemClickListener != null && mItemClickListener.onClusterItemClick(c.mItems.get(0));
        }
        return mClusterClickListener != null && mClusterClickListener.onClusterClick(c);
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        if (status.zoom != mZoom) {
            cluster();
        }
    }
}
