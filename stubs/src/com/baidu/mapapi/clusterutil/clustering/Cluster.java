/*
 * Stand-in for Baidu's clustering utility (com.baidu.mapapi.clusterutil, demo source that no
 * registry serves): a group of items, placed at its first item.
 */
package com.baidu.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Cluster<T extends ClusterItem> {
    final List<T> mItems = new ArrayList<>();

    public LatLng getPosition() {
        return mItems.get(0).getPosition();
    }

    public Collection<T> getItems() {
        return mItems;
    }

    public int getSize() {
        return mItems.size();
    }
}
