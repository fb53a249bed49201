/*
 * Read-only latitude and longitude, each given as a double.
 */
package com.melraro.android.tsmmap.fragment;

public interface TSLatLng {
    double getLatitude();

    double getLongitude();
}
