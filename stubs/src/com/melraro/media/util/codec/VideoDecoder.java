/*
 * Stand-in for the native software video decoder of the media library: a plain one that takes
 * the frames and counts them; it draws nothing.
 */
package com.melraro.media.util.codec;

import android.view.Surface;

public class VideoDecoder {
    private Surface mSurface;
    private boolean bH265;
    private int mFrames;

    public int decoder_create(Surface surface, int isH265) {
        mSurface = surface;
        bH265 = isH265 == 1;
        mFrames = 0;
        return 0;
    }

    public int decoder_decode(byte[] data, int offset, int length, int[] out) {
        if (mSurface == null) {
            return -1;
        }
        mFrames++;
        return 0;
    }

    public void decoder_close() {
        mSurface = null;
    }
}
