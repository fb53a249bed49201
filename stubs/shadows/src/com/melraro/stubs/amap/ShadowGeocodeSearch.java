/*
 * Stand-in for the AMap search SDK's reverse geocoding on the Robolectric host: the SDK asks a web
 * service of its maker, which no run may call. It answers each query on the main thread, as the
 * SDK does, with the address of a place it does not know: the position itself.
 */
package com.melraro.stubs.amap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeocodeSearch.class)
public class ShadowGeocodeSearch {
    private GeocodeSearch.OnGeocodeSearchListener mListener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setOnGeocodeSearchListener(GeocodeSearch.OnGeocodeSearchListener listener) {
        mListener = listener;
    }

    @Implementation
    protected void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress(String.format(Locale.US, "%.5f, %.5f", p.getLatitude(), p.getLongitude()));
        new Handler(Looper.getMainLooper()).post(() -> mListener.onRegeocodeSearched(new RegeocodeResult(query, address), 1000));
    }
}
