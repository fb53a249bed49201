/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves:
 * something on a map view that is drawn and may take a tap.
 */
package com.tianditu.android.maps;

import javax.microedition.khronos.opengles.GL10;

public abstract class Overlay {
    public void draw(GL10 gl, MapView mapView, boolean shadow) {
    }

    /** True when the tap is taken. */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
