/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: the own
 * position. The host has no location service, so it stays unknown (null).
 */
package com.tianditu.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
    private boolean mEnabled;
    private boolean mCompass;
    private GeoPoint mLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public void enableCompass() {
        mCompass = true;
    }

    public boolean enableMyLocation() {
        mEnabled = true;
        return true;
    }

    public void disableMyLocation() {
        mEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return mEnabled;
    }

    public GeoPoint getMyLocation() {
        return mLocation;
    }
}
