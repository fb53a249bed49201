package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

/**
 * Decodes and draws video frames (a 40-byte header and the data) into a surface, at their pace.
 */
public interface VideoRender {
    void pause();

    void play();

    void setSpeed(float speed);

    /** Milliseconds of video drawn since the first frame. */
    int getCurrentPosition();

    int getVideoHeight();

    int getVideoWidth();

    void setFixRenderTime(boolean bFix);

    /** Starts a session with its first key frame. */
    void onRendStart(ByteBuffer keyFrame);

    /** Returns false when the frame was not taken and must be offered again. */
    boolean onRend(ByteBuffer frame, long ntpTimeUs) throws InterruptedException;

    void onRendStop();
}
