package com.melraro.media.bean;

/**
 * Which recorded files a query asks for: a page (offset, count) of the files between begin and
 * end (epoch seconds), of one type (0: all).
 */
public class VodFileFilter {
    public final int mOffset;
    public final int mCount;
    public final long mBegin;
    public final long mEnd;
    public final int mType;

    public VodFileFilter(int offset, int count, long begin, long end, int type) {
        mOffset = offset;
        mCount = count;
        mBegin = begin;
        mEnd = end;
        mType = type;
    }
}
