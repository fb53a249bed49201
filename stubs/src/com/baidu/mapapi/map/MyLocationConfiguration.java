/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: how the own
 * position is shown.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
    public enum LocationMode { NORMAL, FOLLOWING, COMPASS }

    final LocationMode mMode;
    final boolean mDirection;
    final BitmapDescriptor mIcon;

    public MyLocationConfiguration(LocationMode mode, boolean direction, BitmapDescriptor icon) {
        mMode = mode;
        mDirection = direction;
        mIcon = icon;
    }
}
