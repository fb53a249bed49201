/*
 * Callback fired when a clustered marker is tapped, receiving that marker and every item grouped
 * under it.
 */
package com.melraro.android.tsmmap.amap;

import com.amap.api.maps.model.Marker;
import com.melraro.android.tsmmap.TSMarker;

import java.util.List;

public interface ClusterClickListener{
    boolean onClick(Marker marker, List<TSMarker> clusterItem);
}
