/*
 * Receives the map-loaded event, which BMapFragment forwards to whichever instance is set when
 * loading ends.
 */
package com.melraro.android.tsmmap.fragment;

/**
 * 地图加载后回调接口
 */
public interface OnMapLoadedCallback {
    void onMapLoaded();
}
