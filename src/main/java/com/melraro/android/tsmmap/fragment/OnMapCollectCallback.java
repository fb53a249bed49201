/*
 * Callback that receives the latitude and longitude of a tapped map point.
 */
package com.melraro.android.tsmmap.fragment;

public interface OnMapCollectCallback {

    void onMapCollect(double lat, double lng);

}
