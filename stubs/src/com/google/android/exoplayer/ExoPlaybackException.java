/*
 * Stand-in for ExoPlayer v1 (not served): the error a player reports to its listeners.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
