/*
 * Stand-in for LocationManagerProxy of the AMap location SDK 1.x, which no registry serves (the
 * served 4.x has AMapLocationClient instead). The host has no location service, so a request
 * delivers no fix.
 */
package com.amap.api.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
    private final List<AMapLocationListener> mListeners = new ArrayList<>();
    private boolean mGpsEnable;

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void setGpsEnable(boolean enable) {
        mGpsEnable = enable;
    }

    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        mListeners.add(listener);
    }

    public void removeUpdates(AMapLocationListener listener) {
        mListeners.remove(listener);
    }

    public void destory() {
        mListeners.clear();
    }
}
