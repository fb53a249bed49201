/*
 * Passes every call to the render it wraps and adds a pause gate for the render thread. bPause is
 * guarded by the wrapper's own monitor: pause and play set it under that lock, and onRend waits on
 * the same monitor until play wakes it.
 */
package com.melraro.media.util.codec;

import java.nio.ByteBuffer;

/**
 * Hands every call to the render it wraps. While paused it holds the render thread, so a stream
 * stops where it is and goes on from there.
 */
public class VideoRenderWrapper implements VideoRender {
    private final VideoRender mRender;
    private boolean bPause = false;

    public VideoRenderWrapper(VideoRender render) {
        mRender = render;
    }

    @Override
    public synchronized void pause() {
        bPause = true;
        mRender.pause();
    }

    @Override
    public synchronized void play() {
        bPause = false;
        mRender.play();
        // Wakes a render thread blocked in onRend; without it the stream would stay stuck after
        // play.
        notifyAll();
    }

    @Override
    public void setSpeed(float speed) {
        mRender.setSpeed(speed);
    }

    @Override
    public int getCurrentPosition() {
        return mRender.getCurrentPosition();
    }

    @Override
    public int getVideoHeight() {
        return mRender.getVideoHeight();
    }

    @Override
    public int getVideoWidth() {
        return mRender.getVideoWidth();
    }

    @Override
    public void setFixRenderTime(boolean bFix) {
        mRender.setFixRenderTime(bFix);
    }

    @Override
    public void onRendStart(ByteBuffer keyFrame) {
        mRender.onRendStart(keyFrame);
    }

    @Override
    public boolean onRend(ByteBuffer frame, long ntpTimeUs) throws InterruptedException {
        synchronized (this) {
            // A loop rather than an if, so a spurious wake-up leaves the thread waiting while
            // still paused. wait releases the lock, so play can get in.
            while (bPause) {
                wait();
            }
        }
        // Called outside the lock, so pause and play never wait for a slow decode. An interrupt
        // while waiting throws before the frame is offered.
        return mRender.onRend(frame, ntpTimeUs);
    }

    @Override
    public void onRendStop() {
        mRender.onRendStop();
    }
}
