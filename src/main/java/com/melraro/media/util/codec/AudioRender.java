package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

/**
 * Decodes and plays audio frames: onData queues one, doRender plays the next queued one.
 */
public interface AudioRender {
    void onDataStart(int sampleRate, int channelCount);

    void onData(ByteBuffer frame);

    void doRender() throws InterruptedException;

    void onDataStop();

    void play();

    void pause();
}
