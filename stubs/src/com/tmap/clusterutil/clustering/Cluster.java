/*
 * Stand-in for the clustering utility ported to Tianditu (com.tmap.clusterutil), which no registry
 * serves: a group of items, placed at its first item.
 */
package com.tmap.clusterutil.clustering;

import com.tmap.clusterutil.projection.LatLng;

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
}
