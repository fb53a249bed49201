/*
 * Stand-in for ExoPlayer v1 (not served): the video renderer. It keeps the surface it is sent and
 * draws nothing on it.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/**
 * Only stores the surface sent with MSG_SET_SURFACE and ignores the other arguments; ExoPlayer
 * v1's renderer decodes video onto that surface.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    private Surface mSurface;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler handler,
                                        EventListener listener, int maxDroppedFrameCountToNotify) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            mSurface = (Surface) message;
        }
    }
}
