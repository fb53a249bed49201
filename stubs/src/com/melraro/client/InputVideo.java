/*
 * Stand-in for the maker's client SDK: a camera (video input, resource type IV) of a device.
 */
package com.melraro.client;

import android.os.Parcel;

import org.w3c.dom.Element;

public class InputVideo extends PeerUnit {
    public InputVideo() {
        mResType = "IV";
    }

    protected InputVideo(Parcel in) {
        super(in);
    }

    static String makeId(String puid, int idx) {
        return puid + "_IV_" + idx;
    }

    /** Reads a resource element: PUID, Idx, Name, Description, OnlineFlag, Enable, Latitude, Longitude. */
    void readResource(Element e) {
        mPuid = e.getAttribute("PUID");
        mResIdx = Integer.parseInt(e.getAttribute("Idx"));
        mID = makeId(mPuid, mResIdx);
        mName = e.getAttribute("Name");
        mDesc = e.getAttribute("Description");
        mOnline = "1".equals(e.getAttribute("OnlineFlag"));
        mEnable = !"0".equals(e.getAttribute("Enable"));
        mLat = parseDouble(e.getAttribute("Latitude"));
        mLng = parseDouble(e.getAttribute("Longitude"));
    }

    @Override
    public void setPuid(String puid) {
        mPuid = puid;
        mID = makeId(puid, mResIdx);
    }

    @Override
    public void setResIdx(int idx) {
        mResIdx = idx;
        mID = makeId(mPuid, idx);
    }

    public static final Creator<InputVideo> CREATOR = new Creator<InputVideo>() {
        @Override
        public InputVideo createFromParcel(Parcel in) {
            return new InputVideo(in);
        }

        @Override
        public InputVideo[] newArray(int size) {
            return new InputVideo[size];
        }
    };
}
