/*
 * Stand-in for ExoPlayer v1 (not served): a FrameLayout that narrows its width or height to keep
 * the aspect ratio it is given.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Narrows the width or height for any ratio mismatch, whereas ExoPlayer's version leaves a
 * mismatch within about one percent alone.
 */
public final class AspectRatioFrameLayout extends FrameLayout {
    private float mRatio;

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (mRatio != widthHeightRatio) {
            mRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (mRatio <= 0 || height == 0) {
            return;
        }
        if (width / (float) height > mRatio) {
            width = (int) (height * mRatio);
        } else {
            height = (int) (width / mRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
