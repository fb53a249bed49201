/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: an icon
 * at a position.
 */
package com.tianditu.android.maps.overlay;

import android.graphics.drawable.Drawable;

import com.tianditu.android.maps.GeoPoint;
import com.tianditu.android.maps.Overlay;

public class MarkerOverlay extends Overlay {
    private Drawable mIcon;
    private GeoPoint mPosition;

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }
}
