/*
 * Stand-in for the Tianditu map SDK (com.tianditu.android.maps), which no registry serves: the
 * renderer of a map view. It draws nothing.
 */
package com.tianditu.android.maps;

import android.graphics.drawable.Drawable;

import com.tianditu.android.maps.renderoption.DrawableOption;

import javax.microedition.khronos.opengles.GL10;

public class MapViewRender {
    public void drawDrawable(GL10 gl, DrawableOption option, Drawable drawable, GeoPoint point) {
    }
}
