/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: the options a map
 * view starts with.
 */
package com.baidu.mapapi.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps and parcels only the camera and the compass and zoom-control flags; the SDK's options also
 * carry gesture, scale-control and map-type settings that this class lacks.
 */
public final class BaiduMapOptions implements Parcelable {
    MapStatus mMapStatus = new MapStatus.Builder().build();
    boolean mCompass = true;
    boolean mZoomControls = true;

    public BaiduMapOptions() {
    }

    public BaiduMapOptions mapStatus(MapStatus status) {
        mMapStatus = status;
        return this;
    }

    public BaiduMapOptions compassEnabled(boolean enabled) {
        mCompass = enabled;
        return this;
    }

    public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mMapStatus.target.latitude);
        dest.writeDouble(mMapStatus.target.longitude);
        dest.writeFloat(mMapStatus.zoom);
        dest.writeFloat(mMapStatus.overlook);
        dest.writeInt(mCompass ? 1 : 0);
        dest.writeInt(mZoomControls ? 1 : 0);
    }

    public static final Creator<BaiduMapOptions> CREATOR = new Creator<BaiduMapOptions>() {
        @Override
        public BaiduMapOptions createFromParcel(Parcel in) {
            return new BaiduMapOptions()
                    .mapStatus(new MapStatus(new LatLng(in.readDouble(), in.readDouble()), in.readFloat(), in.readFloat()))
                    .compassEnabled(in.readInt() == 1)
                    .zoomControlsEnabled(in.readInt() == 1);
        }

        @Override
        public BaiduMapOptions[] newArray(int size) {
            return new BaiduMapOptions[size];
        }
    };
}
