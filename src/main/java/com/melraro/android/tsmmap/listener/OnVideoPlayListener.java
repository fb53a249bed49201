/*
 * Callback interface that receives the map view and the marker whose video should play.
 */
package com.melraro.android.tsmmap.listener;

import android.view.View;

import com.melraro.android.tsmmap.TSMarker;

public interface OnVideoPlayListener {
    void onPlayVideo(View mapView, TSMarker marker);
}
