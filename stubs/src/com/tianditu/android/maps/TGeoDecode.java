/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: the
 * reverse geocoder, a web service that the host cannot reach. A query is taken and never
 * answered, as when the service is out of reach.
 */
package com.tianditu.android.maps;

public class TGeoDecode {
    public interface OnGeoResultListener {
        void onGeoDecodeResult(TGeoAddress address, int errCode);
    }

    private final OnGeoResultListener mListener;
    private GeoPoint mPending;

    public TGeoDecode(OnGeoResultListener listener) {
        mListener = listener;
    }

    public void search(GeoPoint point) {
        mPending = point;
    }
}
