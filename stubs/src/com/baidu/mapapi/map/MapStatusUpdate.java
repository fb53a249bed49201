/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: a change of the
 * camera, applied to the current one.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    private final LatLng mTarget;
    private final Float mZoom;
    private final MapStatus mStatus;

    MapStatusUpdate(LatLng target, Float zoom, MapStatus status) {
        mTarget = target;
        mZoom = zoom;
        mStatus = status;
    }

    MapStatus applyTo(MapStatus current) {
        if (mStatus != null) {
            return mStatus;
        }
        MapStatus.Builder b = new MapStatus.Builder(current).target(mTarget);
        return (mZoom != null ? b.zoom(mZoom) : b).build();
    }
}
