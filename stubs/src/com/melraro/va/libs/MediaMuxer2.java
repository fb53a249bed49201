/*
 * Stand-in for the native MP4 muxer of the media engine (com.melraro.va.libs.MediaMuxer2, JNI):
 * it writes the codec data and then each frame's bytes, as they come, into the file, without an
 * MP4 container, and keeps the stream's description.
 */
package com.melraro.va.libs;

import java.io.FileOutputStream;
import java.io.IOException;

public class MediaMuxer2 {
    private FileOutputStream mOut;
    private int mCodec;
    private int mWidth;
    private int mHeight;
    private int mSampleRate;
    private int mChannels;
    private int mFrames;

    /** codec 0 = H.264, 1 = H.265; a sampleRate of 0 means no audio. 0 on success. */
    public int create(String path, int codec, int width, int height, byte[] csd, int sampleRate, int channelCount) {
        try {
            mOut = new FileOutputStream(path);
            mOut.write(csd);
        } catch (IOException e) {
            close();
            return -3;
        }
        mCodec = codec;
        mWidth = width;
        mHeight = height;
        mSampleRate = sampleRate;
        mChannels = channelCount;
        return 0;
    }

    public int writeFrame(int track, byte[] data, int offset, int length, long ptsMillis) {
        if (mOut == null) {
            return -1;
        }
        try {
            mOut.write(data, offset, length);
            mFrames++;
            return 0;
        } catch (IOException e) {
            return -3;
        }
    }

    public void close() {
        try {
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException ignored) {
        }
        mOut = null;
    }
}
