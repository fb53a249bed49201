/*
 * Stand-in for the map engine of the AMap SDK on the Robolectric host (see ShadowAMap): the
 * projection between positions and points of the viewport, Web Mercator at 256 pixels per tile,
 * the camera's target at the viewport's centre.
 */
package com.melraro.stubs.amap;

import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.autonavi.amap.mapcore.interfaces.IProjection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Projection.class)
public class ShadowProjection {
    ShadowAMap mMap;

    @Implementation
    protected void __constructor__(IProjection projection) {
    }

    @Implementation
    protected Point toScreenLocation(LatLng latLng) {
        return toScreen(mMap.mCamera, latLng);
    }

    @Implementation
    protected LatLng fromScreenLocation(Point point) {
        return fromScreen(mMap.mCamera, point);
    }

    private static double world(CameraPosition camera) {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(LatLng p, double world) {
        return (p.longitude + 180) / 360 * world;
    }

    private static double y(LatLng p, double world) {
        double lat = Math.toRadians(p.latitude);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
    }

    static Point toScreen(CameraPosition camera, LatLng p) {
        double w = world(camera);
        return new Point((int) Math.round(x(p, w) - x(camera.target, w) + ShadowAMap.width() / 2.0),
                (int) Math.round(y(p, w) - y(camera.target, w) + ShadowAMap.height() / 2.0));
    }

    static LatLng fromScreen(CameraPosition camera, Point point) {
        double w = world(camera);
        double x = point.x - ShadowAMap.width() / 2.0 + x(camera.target, w);
        double y = point.y - ShadowAMap.height() / 2.0 + y(camera.target, w);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w)))), x / w * 360 - 180);
    }
}
