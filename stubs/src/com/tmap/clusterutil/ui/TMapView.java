/*
 * Stand-in for the clustering utility ported to Tianditu (com.tmap.clusterutil), which no registry
 * serves: the map view of a layout, which also reports each tap to its tap listener.
 */
package com.tmap.clusterutil.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tianditu.android.maps.MapView;

public class TMapView extends MapView {
    public interface OnTapListener {
        void onTapListener(MotionEvent event);
    }

    private OnTapListener mOnTapListener;

    public TMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTapListener(OnTapListener listener) {
        mOnTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mOnTapListener != null) {
            mOnTapListener.onTapListener(event);
        }
        return super.onTouchEvent(event);
    }
}
