/*
 * Stand-in for the clustering utility ported to Tianditu (com.tmap.clusterutil), which no registry
 * serves: a position in degrees, usable wherever the map takes a GeoPoint.
 */
package com.tmap.clusterutil.projection;

import com.tianditu.android.maps.GeoPoint;

public class LatLng extends GeoPoint {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        super((int) (latitude * 1e6), (int) (longitude * 1e6));
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
