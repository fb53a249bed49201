/*
 * Stand-in for the native live engine of the media library ("TSMedia"): each stream is a bundle
 * that keeps its camera, channel, parameters, audio, talk and recording state. The engine has no
 * stream source yet: nextStep answers "no data" (4001) until the stream socket is joined to it,
 * which then hands each frame to onFrame. Decoding and drawing are left out.
 */
package com.melraro.va;

import android.content.Context;

import com.melraro.channel.TSChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VAHelper {
    /** nextStep: no frame there yet, step again. */
    public static final int NO_DATA = 4001;

    public static class VABundle {
        public int mVideoWidth;
        public int mVideoHeight;
        final Object mRender;
        final String mPuid;
        final String mResType;
        final int mIdx;
        final TSChannel mChannel;
        StreamParam mParam;
        int mAudio;
        boolean mCalling;
        volatile Mp4Recorder mRecorder;

        VABundle(Object render, String puid, String resType, int idx, TSChannel channel, StreamParam param) {
            mRender = render;
            mPuid = puid;
            mResType = resType;
            mIdx = idx;
            mChannel = channel;
            mParam = param;
        }
    }

    /** A stream of resource (puid, resType, idx) over channel, drawn into render; nextStep runs it. */
    public static VABundle start(Context context, Object render, String puid, String resType, int idx, TSChannel channel, StreamParam param) {
        return new VABundle(render, puid, resType, idx, channel, param);
    }

    public static void setBundleParams(VABundle bundle, StreamParam param) {
        bundle.mParam = param;
    }

    /** type 0 turns the stream's sound off, 2 on. */
    public static void enableAudio(VABundle bundle, int type) {
        bundle.mAudio = type;
    }

    public static boolean isAudioEnabled(VABundle bundle) {
        return bundle.mAudio != 0;
    }

    /** Talking to the camera (press-to-talk) begins. */
    public static void startCall(VABundle bundle) {
        bundle.mCalling = true;
    }

    public static void stopCall(VABundle bundle) {
        bundle.mCalling = false;
    }

    /** Runs the stream one step: 0 when a frame was handled, NO_DATA when none is there; any other code ends it. */
    public static int nextStep(VABundle bundle) {
        return NO_DATA;
    }

    /** One frame of the stream (a 40-byte little-endian header, then the data): its size, and the recording. */
    static void onFrame(VABundle bundle, ByteBuffer frame) {
        frame.order(ByteOrder.LITTLE_ENDIAN);
        bundle.mVideoWidth = frame.getShort(12);
        bundle.mVideoHeight = frame.getShort(14);
        Mp4Recorder recorder = bundle.mRecorder;
        if (recorder != null) {
            recorder.onTSData(frame);
        }
    }

    /** Records the stream into path.mp4 (and further segments); 0 on success. */
    public static int startRecord(VABundle bundle, String path, boolean audio) {
        stopRecord(bundle);
        bundle.mRecorder = new Mp4Recorder(path, audio);
        return 0;
    }

    public static void stopRecord(VABundle bundle) {
        Mp4Recorder recorder = bundle.mRecorder;
        bundle.mRecorder = null;
        if (recorder != null) {
            recorder.close();
        }
    }

    public static void stop(VABundle bundle) {
        stopRecord(bundle);
        bundle.mCalling = false;
    }
}
