/*
 * Stand-in for ExoPlayer v1 (not served): a decoder's name.
 */
package com.google.android.exoplayer;

public final class DecoderInfo {
    public final String name;

    public DecoderInfo(String name) {
        this.name = name;
    }
}
