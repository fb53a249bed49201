/*
 * Map operations a host can call without knowing the map engine: registering callbacks, centering
 * the view, replacing the clustered marker set, and entering or leaving a point-selection action
 * mode.
 */
package com.melraro.android.tsmmap.fragment;

import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.listener.OnVideoPlayListener;

import java.util.ArrayList;

public interface TSMap {

    void setOnMapLoadedCallback(OnMapLoadedCallback callback);

    void setOnVideoPlayListener(OnVideoPlayListener l);

    @Deprecated
    void panTo(float latitude, float longitude);

    /**
     * 移动到该点,中心
     *
     * @param latitude
     * @param longitude
     */
    void panTo2(float latitude, float longitude);

    void setMarkers(ArrayList<TSMarker> markers);

    void setOnAttachInfoWindowListener(OnAttachInfoWindowListener listener);

    void finishActionMode();

    void startActionMode(int action);

    /**
     * Adds a single marker outside the clustered set; the returned object is an opaque handle for
     * removeMarker.
     */
    Object addOneMarker(int resource, double latitude, double longitude);

    void removeMarker(Object marker);

    void setOnMapCollectCallback(OnMapCollectCallback callback);
}
