/*
 * Callback that supplies the Drawable to draw for a given Cluster.
 */
package com.melraro.android.tsmmap.amap;

import android.graphics.drawable.Drawable;

/**
 * 提供聚合点的图标
 */
public interface ClusterRender {

    Drawable getDrawAble(Cluster cluster);

}
