/*
 * Stand-in for ExoPlayer v1 (not served): a renderer the player is prepared with. It renders
 * nothing; it tells the player its media's duration.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    /** The duration of the media in microseconds, or ExoPlayer.UNKNOWN_TIME. */
    protected abstract long getDurationUs();

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
