/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: the map
 * view. It draws nothing; it keeps its camera and overlays, and a tap goes to the overlays, the
 * top one first.
 */
package com.tianditu.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    GeoPoint mCenter = new GeoPoint(39915000, 116404000);
    int mZoom = 12;
    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<>();
    private final MapViewRender mRender = new MapViewRender();
    private boolean mDoubleTap = true;
    private boolean mZoomControls;
    private int mLogoPos;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    public void setLogoPos(int pos) {
        mLogoPos = pos;
    }

    public void setBuiltInZoomControls(boolean on) {
        mZoomControls = on;
    }

    public void setDoubleTapEnable(boolean on) {
        mDoubleTap = on;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public int getMaxZoomLevel() {
        return 18;
    }

    public void addOverlay(Overlay overlay) {
        mOverlays.add(overlay);
    }

    public void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public MapViewRender getMapViewRender() {
        return mRender;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any lifted finger counts as a tap at its point here, even one that ends a drag, and the
        // view never pans or zooms on gestures, as a real map view does.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(point, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
