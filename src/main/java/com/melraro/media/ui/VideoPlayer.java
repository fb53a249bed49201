package com.melraro.media.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.melraro.media.MediaPlayer;

/**
 * The view a MediaPlayer draws into. An attached player starts on the view's surface, if there is
 * one yet; a player that is replaced or unattached is stopped.
 */
public class VideoPlayer extends TextureView {
    private int mScaleMode;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleMode(int mode) {
        mScaleMode = mode;
    }

    public void attachMediaPlayer(MediaPlayer player) {
        unattachMediaPlayer();
        mMediaPlayer = player;
        SurfaceTexture texture = getSurfaceTexture();
        if (texture != null) {
            mSurface = new Surface(texture);
            player.setSurface(mSurface);
        }
    }

    public void unattachMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
