/*
 * Stand-in for ExoPlayer v1 (not served): lets a framework MediaController drive an ExoPlayer.
 */
package com.google.android.exoplayer.util;

import android.widget.MediaController.MediaPlayerControl;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl implements MediaPlayerControl {
    private final ExoPlayer mPlayer;

    public PlayerControl(ExoPlayer player) {
        mPlayer = player;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returns 0 in this stub, unlike ExoPlayer v1's PlayerControl, which throws
     * UnsupportedOperationException when asked for the audio session id.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) mPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) mPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.getPlayWhenReady();
    }

    @Override
    public void start() {
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void seekTo(int timeMillis) {
        long seekPosition = mPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0
                : Math.min(Math.max(0, timeMillis), getDuration());
        mPlayer.seekTo(seekPosition);
    }
}
