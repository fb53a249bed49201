/*
 * Stand-in for the Baidu search SDK (com.baidu.mapapi.search), which no registry serves: the
 * address found at a position.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
    private final LatLng mLocation;
    private final String mAddress;

    public ReverseGeoCodeResult(LatLng location, String address) {
        mLocation = location;
        mAddress = address;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public String getAddress() {
        return mAddress;
    }
}
