/*
 * Draws a day's timeline that scrolls under a fixed centre pointer and lets the user drag it.
 * mPointer, in seconds, is the state everything works from. setPointerPos clamps it, and x maps
 * seconds to pixels around it. onDraw paints the marked intervals, the hour ticks and the pointer
 * line from it. onTouchEvent moves it and reports begin, change and finish to the listener.
 */
package com.melraro.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A day's timeline (0 to 86400 s) with marked intervals and a pointer in its middle. The view
 * shows SPAN_SECONDS of it; dragging moves the day under the pointer.
 */
public class TimeLineView2 extends View {
    public static final int DAY_SECONDS = 24 * 3600;
    /** the time the view's width shows */
    public static final int SPAN_SECONDS = 2 * 3600;

    public interface OnTimeLineScrollChangeListener {
        void onTimeBegin();

        void onTimeChanged(int seconds);

        void onTimeFinish(int seconds);
    }

    private final List<int[]> mMarkers = new ArrayList<>();
    private final Paint mMarkerPaint = new Paint();
    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint();
    private OnTimeLineScrollChangeListener mListener;
    private int mPointer = 0;
    private float mLastX;

    public TimeLineView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mMarkerPaint.setColor(0xFF42A5F5);
        mScalePaint.setColor(Color.DKGRAY);
        mScalePaint.setTextSize(10 * density);
        mPointerPaint.setColor(Color.RED);
        mPointerPaint.setStrokeWidth(2 * density);
    }

    public void setOnTimeLineScrollChangeListener(OnTimeLineScrollChangeListener l) {
        mListener = l;
    }

    public void setPointerPos(int seconds) {
        // Clamped to the range 0 to DAY_SECONDS: setting 90000 puts the pointer at 86400, and
        // dragging past either end stops there.
        mPointer = Math.max(0, Math.min(seconds, DAY_SECONDS));
        invalidate();
    }

    public void clearMarker() {
        mMarkers.clear();
        invalidate();
    }

    public void markInterval(int begin, int end, boolean refresh) {
        // Intervals are kept as given, duplicates and out-of-range ones included. Passing refresh
        // false lets a caller add many and invalidate once.
        mMarkers.add(new int[]{begin, end});
        if (refresh) {
            invalidate();
        }
    }

    private float x(int seconds) {
        // The pointer sits at mid-width and SPAN_SECONDS fills the width. With width 720 and
        // pointer 3600, second 7200 maps to 360 + 3600 × 720 / 7200 = 720, the right edge.
        return getWidth() / 2f + (float) (seconds - mPointer) * getWidth() / SPAN_SECONDS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        for (int[] m : mMarkers) {
            // Rectangles run from a third of the height to the bottom, and there is no range
            // check, so off-screen intervals are drawn too.
            canvas.drawRect(x(m[0]), h / 3f, x(m[1]), h, mMarkerPaint);
        }
        for (int hour = 0; hour <= 24; hour++) {
            float x = x(hour * 3600);
            // Hours 0 to 24 are tried so both edges of the day can be marked, but only those
            // within the width get a tick and a label.
            if (x >= 0 && x <= getWidth()) {
                canvas.drawLine(x, h / 3f, x, h / 2f, mScalePaint);
                canvas.drawText(String.format("%02d:00", hour), x + 2, mScalePaint.getTextSize(), mScalePaint);
            }
        }
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, h, mPointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down is what makes the view receive the following moves.
                mLastX = event.getX();
                if (mListener != null) mListener.onTimeBegin();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging right moves the day earlier: a 36 px move on a 720 px view takes 36 ×
                // 7200 / 720 = 360 s off the pointer. mLastX is updated after each move, so each
                // step is rounded on its own.
                setPointerPos(mPointer - Math.round((event.getX() - mLastX) * SPAN_SECONDS / getWidth()));
                mLastX = event.getX();
                if (mListener != null) mListener.onTimeChanged(mPointer);
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled drag also reports finish, with the pointer where it was left.
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onTimeFinish(mPointer);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
