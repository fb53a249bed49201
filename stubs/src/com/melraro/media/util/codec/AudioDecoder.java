/*
 * Stand-in for the native audio decoder of the media library: a plain one that takes the frames
 * and gives no samples.
 */
package com.melraro.media.util.codec;

public class AudioDecoder {
    private boolean bCreated;

    public int create() {
        bCreated = true;
        return 0;
    }

    public int decode(byte[] in, int offset, int length, short[] pcm, int pcmOffset, int[] outLen) {
        if (!bCreated) {
            return -1;
        }
        outLen[0] = 0;
        return 0;
    }

    public void close() {
        bCreated = false;
    }
}
