package com.melraro.media.bean;

/**
 * A recorded file: its name and time span (epoch seconds), the offset (ms) a player starts it at
 * and the last position (ms) reached in it.
 */
public class VodFileInfo {
    public String mName;
    public long mBegin;
    public long mEnd;
    public int mStartTime;
    public int mProgress;
}
