/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: the map view, an
 * empty view holding its map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap mMap;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        mMap = new BaiduMap(options.mMapStatus);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
    }

    /** The map is ready once the view is resumed. */
    public void onResume() {
        if (mMap.mLoadedCallback != null) {
            mMap.mLoadedCallback.onMapLoaded();
        }
    }

    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
    }
}
