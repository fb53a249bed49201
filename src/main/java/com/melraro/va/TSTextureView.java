package com.melraro.va;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view the live video is drawn into. It knows the size of the video it shows, which differs
 * from its own size.
 */
public class TSTextureView extends TextureView {
    private int mVideoWidth;
    private int mVideoHeight;

    public TSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
}
