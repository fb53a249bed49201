/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: moves
 * the camera of its map view.
 */
package com.tianditu.android.maps;

public class MapController {
    private final MapView mView;

    MapController(MapView view) {
        mView = view;
    }

    public void setCenter(GeoPoint center) {
        if (center != null) {
            mView.mCenter = center;
        }
    }

    public void animateTo(GeoPoint center) {
        setCenter(center);
    }

    public void setZoom(int zoom) {
        mView.mZoom = Math.max(0, Math.min(zoom, mView.getMaxZoomLevel()));
    }
}
