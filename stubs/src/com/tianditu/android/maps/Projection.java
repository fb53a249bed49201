/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: turns a
 * point of the view into a position, at 256 pixels per tile of the current zoom.
 */
package com.tianditu.android.maps;

public class Projection {
    private final MapView mView;

    Projection(MapView view) {
        mView = view;
    }

    public GeoPoint fromPixels(int x, int y) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, mView.mZoom));
        return new GeoPoint((int) (mView.mCenter.getLatitudeE6() - (y - mView.getHeight() / 2) * degreesPerPixel * 1e6),
                (int) (mView.mCenter.getLongitudeE6() + (x - mView.getWidth() / 2) * degreesPerPixel * 1e6));
    }
}
