/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the options
 * of a location client, kept as given.
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    public LocationMode mMode;
    public String mCoorType;
    public int mScanSpan;
    public boolean mNeedAddress;
    public boolean mOpenGps;
    public boolean mLocationNotify;
    public boolean mNeedDescribe;
    public boolean mNeedPoiList;
    public boolean mIgnoreKillProcess;
    public boolean mIgnoreCacheException;
    public boolean mSimulateGps;

    public void setLocationMode(LocationMode mode) {
        mMode = mode;
    }

    public void setCoorType(String type) {
        mCoorType = type;
    }

    public void setScanSpan(int span) {
        mScanSpan = span;
    }

    public void setIsNeedAddress(boolean b) {
        mNeedAddress = b;
    }

    public void setOpenGps(boolean b) {
        mOpenGps = b;
    }

    public void setLocationNotify(boolean b) {
        mLocationNotify = b;
    }

    public void setIsNeedLocationDescribe(boolean b) {
        mNeedDescribe = b;
    }

    public void setIsNeedLocationPoiList(boolean b) {
        mNeedPoiList = b;
    }

    public void setIgnoreKillProcess(boolean b) {
        mIgnoreKillProcess = b;
    }

    public void SetIgnoreCacheException(boolean b) {
        mIgnoreCacheException = b;
    }

    public void setEnableSimulateGps(boolean b) {
        mSimulateGps = b;
    }
}
