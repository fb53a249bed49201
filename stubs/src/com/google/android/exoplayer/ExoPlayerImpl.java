/*
 * Stand-in for ExoPlayer v1's player (not served): nothing is decoded, but the state, the
 * listener calls and the position follow the calls. prepare() takes the renderers' duration and
 * becomes ready on the next turn of the creating thread's looper; while ready and playing, the
 * position runs with the clock and the player ends at the duration.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays nothing: unlike ExoPlayer v1's player, which prepares and renders on a playback thread,
 * this one only tracks state, play-when-ready and a position driven by the clock, and ends by a
 * timer posted to its own Handler.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler mHandler = new Handler();
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private final Runnable mEndCheck = this::checkEnd;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs = UNKNOWN_TIME;
    /** The position at mAnchorMs (elapsed real time). */
    private long mPositionMs;
    private long mAnchorMs;

    ExoPlayerImpl(int rendererCount) {
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        mDurationMs = UNKNOWN_TIME;
        for (TrackRenderer renderer : renderers) {
            long us = renderer.getDurationUs();
            if (us != UNKNOWN_TIME) {
                mDurationMs = Math.max(mDurationMs, us / 1000);
            }
        }
        setState(STATE_PREPARING);
        mHandler.post(() -> {
            if (mState == STATE_PREPARING) {
                setState(STATE_READY);
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady == playWhenReady) {
            return;
        }
        anchor();
        mPlayWhenReady = playWhenReady;
        for (Listener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
        for (Listener listener : mListeners) {
            listener.onPlayWhenReadyCommitted();
        }
        scheduleEnd();
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        mPositionMs = mDurationMs == UNKNOWN_TIME ? Math.max(0, positionMs)
                : Math.max(0, Math.min(positionMs, mDurationMs));
        mAnchorMs = SystemClock.elapsedRealtime();
        if (mState == STATE_ENDED) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        anchor();
        mState = STATE_IDLE;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // The target handles the message at once on the calling thread here, so
        // blockingSendMessage simply does the same; ExoPlayer v1 delivers messages on its playback
        // thread.
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            for (Listener listener : mListeners) {
                listener.onPlayerError(e);
            }
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (mState != STATE_READY || !mPlayWhenReady) {
            return mPositionMs;
        }
        long position = mPositionMs + SystemClock.elapsedRealtime() - mAnchorMs;
        return mDurationMs == UNKNOWN_TIME ? position : Math.min(position, mDurationMs);
    }

    @Override
    public int getBufferedPercentage() {
        // A fixed 100 or 0 in this stub; ExoPlayer v1 derives the percentage from the buffered
        // position.
        return mState == STATE_READY || mState == STATE_ENDED ? 100 : 0;
    }

    private void anchor() {
        mPositionMs = getCurrentPosition();
        mAnchorMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        anchor();
        mState = state;
        scheduleEnd();
        for (Listener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, state);
        }
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEndCheck);
        if (mState == STATE_READY && mPlayWhenReady && mDurationMs != UNKNOWN_TIME) {
            mHandler.postDelayed(mEndCheck, mDurationMs - getCurrentPosition());
        }
    }

    private void checkEnd() {
        if (getCurrentPosition() >= mDurationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }
}
