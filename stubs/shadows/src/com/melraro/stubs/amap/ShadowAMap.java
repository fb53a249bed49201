/*
 * Stand-in for the map engine of the AMap SDK (its native library, which runs on Android devices
 * only) on the Robolectric host: the served SDK's AMap with a camera that moves when asked,
 * listeners that the engine would call and the markers on the screen. It locates nothing (the
 * SDK's own locating asks a web service of its maker) and draws nothing; the camera change
 * listener hears each move at once, as when an animation ends, and the map is loaded as soon as
 * it is asked for. tap() and touch() are a finger on the map: a tap on a marker goes to the
 * marker click listener, elsewhere to the map click listener.
 */
package com.melraro.stubs.amap;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(AMap.class)
public class ShadowAMap {
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;

    @RealObject
    private AMap mReal;
    CameraPosition mCamera = new CameraPosition(new LatLng(39.924211, 116.397863), 10, 0, 0);
    private final List<Marker> mMarkers = new ArrayList<>();
    private AMap.OnCameraChangeListener mCameraChangeListener;
    private AMap.OnMarkerClickListener mMarkerClickListener;
    private AMap.OnMapClickListener mMapClickListener;
    private AMap.OnMapTouchListener mMapTouchListener;

    @ForType(AMap.class)
    interface AMapReflector {
        @Direct
        Marker addMarker(MarkerOptions options);
    }

    /** The screen of the host is the map's viewport. */
    static int width() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    static int height() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return mCamera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        AbstractCameraUpdateMessage m = update.getCameraUpdateFactoryDelegate();
        LatLng target = mCamera.target;
        float zoom = mCamera.zoom;
        if (m.nowType == AbstractCameraUpdateMessage.Type.zoomBy) {
            zoom += m.amount;
        } else if (m.cameraPosition != null) {
            target = m.cameraPosition.target != null ? m.cameraPosition.target : target;
            zoom = Float.isNaN(m.cameraPosition.zoom) ? zoom : m.cameraPosition.zoom;
        } else if (!Float.isNaN(m.zoom)) {
            zoom = m.zoom;
        }
        mCamera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), mCamera.tilt, mCamera.bearing);
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChangeFinish(mCamera);
        }
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Implementation
    protected Projection getProjection() {
        Projection projection = new Projection(null);
        ((ShadowProjection) Shadow.extract(projection)).mMap = this;
        return projection;
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = reflector(AMapReflector.class, mReal).addMarker(options);
        mMarkers.add(marker);
        return marker;
    }

    @Implementation
    protected List<Marker> getMapScreenMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker m : mMarkers) {
            Point p = ShadowProjection.toScreen(mCamera, m.getPosition());
            if (!m.isRemoved() && m.isVisible() && p.x >= 0 && p.y >= 0 && p.x < width() && p.y < height()) {
                shown.add(m);
            }
        }
        return shown;
    }

    /** The own-position layer: the engine would locate itself; here nothing is located. */
    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
    }

    @Implementation
    protected void setOnCameraChangeListener(AMap.OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(AMap.OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    @Implementation
    protected void setOnMapClickListener(AMap.OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    @Implementation
    protected void setOnMapTouchListener(AMap.OnMapTouchListener listener) {
        mMapTouchListener = listener;
    }

    @Implementation
    protected void setOnMapLoadedListener(AMap.OnMapLoadedListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onMapLoaded);
        }
    }

    /** The markers on the screen whose icon covers the point, the top one first. */
    public List<Marker> markersAt(Point point) {
        List<Marker> hit = new ArrayList<>();
        for (Marker m : getMapScreenMarkers()) {
            Point p = ShadowProjection.toScreen(mCamera, m.getPosition());
            if (Math.abs(p.x - point.x) <= 24 && Math.abs(p.y - point.y) <= 24) {
                hit.add(0, m);
            }
        }
        return hit;
    }

    public Point toScreen(LatLng latLng) {
        return ShadowProjection.toScreen(mCamera, latLng);
    }

    public void tap(Point point) {
        List<Marker> hit = markersAt(point);
        if (!hit.isEmpty() && mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(hit.get(0))) {
            return;
        }
        if (hit.isEmpty() && mMapClickListener != null) {
            mMapClickListener.onMapClick(ShadowProjection.fromScreen(mCamera, point));
        }
    }

    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (mMapTouchListener != null) {
            mMapTouchListener.onTouch(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }
}
