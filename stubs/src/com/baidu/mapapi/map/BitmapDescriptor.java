/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: an icon.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    Bitmap mBitmap;
    final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    public void recycle() {
        mBitmap = null;
    }
}
