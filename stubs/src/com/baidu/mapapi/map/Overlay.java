/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: something drawn on
 * a map.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
    final BaiduMap mMap;

    Overlay(BaiduMap map) {
        mMap = map;
    }

    public void remove() {
        mMap.mOverlays.remove(this);
    }
}
