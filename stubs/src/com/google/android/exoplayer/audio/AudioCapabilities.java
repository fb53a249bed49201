/*
 * Stand-in for ExoPlayer v1 (not served): the audio encodings the output plays; plain PCM, stereo.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.media.AudioFormat;

public final class AudioCapabilities {
    private final int[] mEncodings;
    private final int mMaxChannelCount;

    AudioCapabilities(int[] encodings, int maxChannelCount) {
        mEncodings = encodings;
        mMaxChannelCount = maxChannelCount;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);
    }
}
