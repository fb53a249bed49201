/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: how an
 * icon is placed on its point.
 */
package com.tianditu.android.maps.renderoption;

public class DrawableOption {
    private float mAnchorX;
    private float mAnchorY;

    public void setAnchor(float x, float y) {
        mAnchorX = x;
        mAnchorY = y;
    }
}
