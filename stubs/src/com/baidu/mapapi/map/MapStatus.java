/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: the camera of a map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Holds only target, zoom and overlook; the SDK's camera also carries rotation and visible bounds,
 * which are absent here.
 */
public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;

    MapStatus(LatLng target, float zoom, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
    }

    public static final class Builder {
        private LatLng mTarget = new LatLng(39.915, 116.404);
        private float mZoom = 12;
        private float mOverlook;

        public Builder() {
        }

        Builder(MapStatus status) {
            mTarget = status.target;
            mZoom = status.zoom;
            mOverlook = status.overlook;
        }

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder overlook(float overlook) {
            mOverlook = overlook;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(mTarget, mZoom, mOverlook);
        }
    }
}
