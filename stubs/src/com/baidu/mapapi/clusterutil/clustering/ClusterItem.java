/*
 * Stand-in for Baidu's clustering utility (com.baidu.mapapi.clusterutil, demo source that no
 * registry serves): an item that can be grouped.
 */
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    BitmapDescriptor getBitmapDescriptor();
}
