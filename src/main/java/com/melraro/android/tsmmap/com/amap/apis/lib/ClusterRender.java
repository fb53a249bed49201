/*
 * Supplies the drawable for a cluster bubble, chosen from how many items it holds.
 */
package com.melraro.android.tsmmap.com.amap.apis.lib;

import android.graphics.drawable.Drawable;

public interface ClusterRender {

	/**
	 * 根据Cluster里聚合元素的数目返回不同的气泡样式
	 *
	 * @param clusterNum
	 * @return
	 */
	public Drawable getDrawAble(int clusterNum);

}
