package com.melraro.android.tsmmap.com.amap.apis.lib;

/**
 * 点击每个聚合节点的回调接口
 *
 */
public interface ClusterClickListener {
	/**
	 * 点击每个聚合节点的回调接口
	 * @param cluster
	 */
	public boolean onClick(Cluster cluster);
}
