package com.melraro.media.bean;

/**
 * A resource of a device: its PUID, type ("IV" a camera, "SG" its storage) and index.
 */
public class ResInfo {
    public final String mPuid;
    public final String mType;
    public final int mIdx;

    public ResInfo(String puid, String type, int idx) {
        mPuid = puid;
        mType = type;
        mIdx = idx;
    }
}
