package com.melraro.android.tsmmap.com.amap.apis.lib;

import android.graphics.Point;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items centred on its first one. Its marker carries its id, by which ClusterOverlay
 * finds it again.
 */
public class Cluster {
	private static int sNextId;
	private final int mId = ++sNextId;
	private final LatLng mCenterLatLng;
	private final Point mCenterPoint;
	private final List<ClusterItem> mClusterItems = new ArrayList<ClusterItem>();
	private Marker mMarker;
	private BitmapDescriptor mBitmapDescriptor;

	public Cluster(ClusterItem first, Projection projection) {
		mCenterLatLng = first.getPosition();
		mCenterPoint = projection.toScreenLocation(mCenterLatLng);
		addClusterItem(first);
	}

	public void addClusterItem(ClusterItem item) {
		mClusterItems.add(item);
		item.setCluster(this);
	}

	public int getClusterCount() {
		return mClusterItems.size();
	}

	public List<ClusterItem> getClusterItems() {
		return mClusterItems;
	}

	/**
	 * Keeps the new icon and returns the one it replaces, for the caller to recycle.
	 */
	public BitmapDescriptor changeBitmapDescriptor(BitmapDescriptor descriptor) {
		BitmapDescriptor old = mBitmapDescriptor;
		mBitmapDescriptor = descriptor;
		return old;
	}

	public Marker getMarker() {
		return mMarker;
	}

	public void setMarker(Marker marker) {
		mMarker = marker;
		marker.setObject(mId);
	}

	public Point getCenterPoint() {
		return mCenterPoint;
	}

	public LatLng getCenterLatLng() {
		return mCenterLatLng;
	}

	public int id() {
		return mId;
	}
}
