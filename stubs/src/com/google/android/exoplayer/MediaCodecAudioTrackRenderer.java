/*
 * Stand-in for ExoPlayer v1 (not served): the audio renderer. It plays nothing.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Ignores every argument but the source and plays no audio, unlike ExoPlayer v1's renderer.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector,
                                        DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                        Handler handler, EventListener listener,
                                        AudioCapabilities audioCapabilities, int streamType) {
        super(source);
    }
}
