/*
 * Describes a map point that ClusterOverlay groups: its position, title and icon, plus the marker
 * and cluster it is bound to.
 */
package com.melraro.android.tsmmap.com.amap.apis.lib;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public interface ClusterItem {
	/**
	 * 返回聚合元素的地理位置<BR>
	 * @return<BR>
	 */
	public LatLng getPosition();

	/**
	 * 返回在窗口中显示的标题<BR>
	 * @return<BR>
	 */
	public String getTitle();

	/**
	 * 获取图标ID<BR>
	 * @return<BR>
	 */
	public int getDrawable();

	/**
	 * ClusterOverlay replaces this marker on each regrouping, so read it again rather than keep
	 * it.
	 */
	public Marker getMarker();

	public void setMarker(Marker marker);

	public Cluster getCluster();

	public void setCluster(Cluster cluster);

	public boolean isVisible();

	public void setVisible(boolean visible);
}
