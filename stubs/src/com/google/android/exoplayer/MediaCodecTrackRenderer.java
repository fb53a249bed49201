/*
 * Stand-in for ExoPlayer v1 (not served): a renderer fed by a sample source. No codec is opened.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

/**
 * Opens no codec and renders nothing, unlike ExoPlayer v1's renderer.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    protected final SampleSource mSource;

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        mSource = source;
    }

    @Override
    protected long getDurationUs() {
        return mSource.getDurationUs();
    }
}
