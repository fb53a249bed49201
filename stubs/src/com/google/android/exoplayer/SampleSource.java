/*
 * Stand-in for ExoPlayer v1 (not served): the source of a renderer's samples. Here it only tells
 * the duration of its media.
 */
package com.google.android.exoplayer;

public interface SampleSource {
    /** The duration of the media in microseconds, or ExoPlayer.UNKNOWN_TIME. */
    long getDurationUs();
}
