/*
 * Stand-in for the clustering utility ported to Tianditu (com.tmap.clusterutil), which no registry
 * serves. It groups the items lying in one cell of a grid of about 100 screen pixels at the
 * current zoom, puts one marker overlay per group on the map view, and sends a tap within a
 * group's cell to the group's or the lone item's listener.
 */
package com.tmap.clusterutil.clustering;

import android.content.Context;

import com.tianditu.android.maps.GeoPoint;
import com.tianditu.android.maps.MapView;
import com.tianditu.android.maps.overlay.MarkerOverlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final MapView mMapView;
    private final List<T> mItems = new ArrayList<>();
    private final List<MarkerOverlay> mMarkers = new ArrayList<>();
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mItemClickListener;

    public ClusterManager(Context context, MapView mapView) {
        mMapView = mapView;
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
        for (MarkerOverlay m : mMarkers) {
            mMapView.removeOverlay(m);
        }
        mMarkers.clear();
        long cell = (long) (100 * 360e6 / (256 * Math.pow(2, mMapView.getZoomLevel())));
        Map<String, Cluster<T>> cells = new LinkedHashMap<>();
        for (T item : mItems) {
            String key = key(item.getPosition(), cell);
            Cluster<T> c = cells.get(key);
            if (c == null) {
                cells.put(key, c = new Cluster<>());
            }
            c.mItems.add(item);
        }
        for (Map.Entry<String, Cluster<T>> e : cells.entrySet()) {
            Cluster<T> c = e.getValue();
            MarkerOverlay m = new MarkerOverlay() {
                @Override
                public boolean onTap(GeoPoint point, MapView mapView) {
                    if (!key(point, cell).equals(e.getKey())) {
                        return false;
                    }
                    if (c.mItems.size() == 1) {
                        return mItemClickListener != null && mItemClickListener.onClusterItemClick(c.mItems.get(0));
                    }
                    return mClusterClickListener != null && mClusterClickListener.onClusterClick(c);
                }
            };
            m.setPosition(c.getPosition());
            m.setIcon(c.mItems.get(0).getDrawable());
            mMarkers.add(m);
            mMapView.addOverlay(m);
        }
    }

    private static String key(GeoPoint p, long cell) {
        return Math.floorDiv(p.getLatitudeE6(), cell) + ":" + Math.floorDiv(p.getLongitudeE6(), cell);
    }
}
