/*
 * Groups TSMarker items under one fixed center point and remembers the map Marker drawn for that
 * group.
 */
package com.melraro.android.tsmmap.amap;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.melraro.android.tsmmap.TSMarker;

import java.util.ArrayList;
import java.util.List;

public class Cluster {
    private LatLng mLatLng;
    private Marker mMarker;
    private List<TSMarker> mClusterItems;
    /**
     * The center is fixed at construction; adding items never moves it.
     */
    Cluster(LatLng latlng) {
        mLatLng = latlng;
        mClusterItems = new ArrayList<>();
    }

    /**
     * Duplicates are not checked, so adding the same item twice counts it twice.
     */
    void addClusterItem(TSMarker item) {
        mClusterItems.add(item);
    }

    public int getClusterCount() {
        return mClusterItems.size();
    }

    LatLng getCenterLatLng()
    {
        return mLatLng;
    }

    void setMarker(Marker marker)
    {
        mMarker = marker;
    }

    public Marker getMarker()
    {
        return mMarker;
    }

    /**
     * Returns the internal list itself, so changes by callers alter this cluster and its count.
     */
    public List<TSMarker> getClusterItems(){
        return mClusterItems;
    }
}
