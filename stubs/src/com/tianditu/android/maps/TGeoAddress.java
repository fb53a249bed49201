/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: the
 * address found at a position.
 */
package com.tianditu.android.maps;

public class TGeoAddress {
    private final String mAddress;

    public TGeoAddress(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
