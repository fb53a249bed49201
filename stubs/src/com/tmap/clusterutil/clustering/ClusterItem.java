/*
 * Stand-in for the clustering utility ported to Tianditu (com.tmap.clusterutil), which no registry
 * serves: an item that can be grouped.
 */
package com.tmap.clusterutil.clustering;

import android.graphics.drawable.Drawable;

import com.tmap.clusterutil.projection.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    Drawable getDrawable();
}
