/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: the map of a map
 * view. It draws nothing; it keeps its camera, overlays, info window and listeners, and a camera
 * change is reported to the status listener.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, overlays and listeners without drawing. A camera change, animated or not, is
 * applied at once and reported synchronously through onMapStatusChangeFinish only, while the SDK
 * animates animateMapStatus and also reports start and progress. Nothing here fires the marker or
 * map click listeners.
 */
public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeFinish(MapStatus status);
    }

    final List<Overlay> mOverlays = new ArrayList<>();
    private MapStatus mStatus;
    private InfoWindow mInfoWindow;
    private boolean mMyLocationEnabled;
    private MyLocationConfiguration mMyLocationConfiguration;
    private MyLocationData mMyLocationData;
    OnMapLoadedCallback mLoadedCallback;
    OnMarkerClickListener mMarkerClickListener;
    OnMapClickListener mMapClickListener;
    private OnMapStatusChangeListener mStatusListener;

    BaiduMap(MapStatus status) {
        mStatus = status;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mStatusListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        mMyLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
    }

    public void showInfoWindow(InfoWindow window) {
        mInfoWindow = window;
    }

    public void hideInfoWindow() {
        mInfoWindow = null;
    }

    public MapStatus getMapStatus() {
        return mStatus;
    }

    public float getMaxZoomLevel() {
        return 21;
    }

    public void setMapStatus(MapStatusUpdate update) {
        mStatus = update.applyTo(mStatus);
        if (mStatusListener != null) {
            mStatusListener.onMapStatusChangeFinish(mStatus);
        }
    }

    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        mOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        mOverlays.clear();
        mInfoWindow = null;
    }
}
