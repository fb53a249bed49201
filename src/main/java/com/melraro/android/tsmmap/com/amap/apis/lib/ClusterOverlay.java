/*
 * Groups map items whose screen positions lie within mClusterSize pixels, drawing one counted
 * badge per group and each lone item's own icon. Items are collected with addClusterItem, and
 * assignClusters discards the previous clusters and walks every item once. Each item joins the
 * first cluster whose centre is close enough, or pairs with a close ungrouped item to start a new
 * cluster, or else stays single. Because the overlay registers itself as the camera listener, a
 * finished camera move that changes the zoom reruns assignClusters.
 */
package com.melraro.android.tsmmap.com.amap.apis.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.melraro.android.tsmmap.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ClusterOverlay implements AMap.OnCameraChangeListener {
	private static final String TAG = ClusterOverlay.class.getSimpleName();
	/**
	 * A HashSet, so the order in which assignClusters visits items, and so which item seeds a
	 * cluster, does not follow insertion order.
	 */
	private Set<ClusterItem> mItems; // 所有聚合元素
	private int mClusterSize; // 聚合范围的像素大小
	private AMap mAMap;
	private Context mContext;
	private SparseArray<Cluster> mClusters; // 聚合后的结果
	/**
	 * Items not yet grouped during a pass; afterwards, the items drawn alone with their own icon.
	 */
	private ArrayList<ClusterItem> mSingleItems;

	private AsyncTask<Void, Void, Void> mAsyncTask;
	/**
	 * Zoom level the current clusters were built for; starting at 0 makes the first finished
	 * camera move at any other zoom run a pass.
	 */
	private float level = 0;

	public ClusterOverlay(AMap amap, int clusterSize, Context context) {
		mContext = context.getApplicationContext();
		mItems = new HashSet<ClusterItem>();
		mAMap = amap;
		// Replaces any camera listener already set on the map.
		amap.setOnCameraChangeListener(this);
		mClusterSize = clusterSize;
		mClusters = new SparseArray<Cluster>();
		mSingleItems = new ArrayList<ClusterItem>();
	}

	/**
	 * 添加一个聚合元素，并没有真正的聚合，只是添加到一个集合中 调用此方法后，必须调用{@link #assignClusters()}
	 * 方法，才会在地图上更新聚合元素。
	 *
	 * @param item
	 *            聚合元素
	 */
	public void addClusterItem(ClusterItem item) {
		mItems.add(item);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private BitmapDescriptor getBitmapDes(Cluster cluster) {
		try {
			BitmapDescriptor bGmap = null;
			int num = cluster.getClusterCount();
			// A one-item cluster shows that item's icon, falling back to user_online when the
			// drawable id is 0; larger clusters get a drawn count badge.
			if (num == 1) {
				ClusterItem item = cluster.getClusterItems().iterator().next();
				int drawableId = item.getDrawable();
				if (drawableId == 0) {
					drawableId = R.drawable.user_online;
				}
				bGmap = BitmapDescriptorFactory.fromResource(drawableId);
			} else {
				Bitmap bm = AsBitmap(num, 0xff000000);
				bGmap = BitmapDescriptorFactory.fromBitmap(bm);
			}
			// Any descriptor the cluster hands back is recycled once the new one has been set.
			BitmapDescriptor bd = cluster.changeBitmapDescriptor(bGmap);
			if (bd != null) {
				bd.recycle();
			}
			return bGmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			{
				return null;
			}
		}
	}

	public Bitmap AsBitmap(int number, int textColor) {
		Paint paint = new Paint();
		float mTextPaintAscent = paint.ascent();

		// getDimensionPixelSize returns an int, so this halves with integer division, e.g. 45 px
		// gives a radius of 22.
		float mRadius = mContext.getResources().getDimensionPixelSize(
				R.dimen.cluster_radio) / 2;

		boolean supportsExpanded;
		supportsExpanded = mAMap.getCameraPosition().zoom != mAMap
				.getMaxZoomLevel();

		// Below maximum zoom a margin of 30% of the radius is added for the outer ring: radius 22
		// gives (int)(6.6 + 0.5) = 7, so a 58 px square bitmap.
		final int extraSize = supportsExpanded ? (int) (0.3 * mRadius + 0.5)
				: 0;

		Bitmap mIconBackground = Bitmap.createBitmap(
				(int) (mRadius * 2) + extraSize * 2,
				(int) (mRadius * 2) + extraSize * 2, Bitmap.Config.ARGB_8888);

		int width = mIconBackground.getWidth();
		int height = mIconBackground.getHeight();

		Canvas mCanvas = new Canvas(mIconBackground);

		RectF outerOval = new RectF(extraSize, extraSize, (int) (mRadius * 2)
				+ extraSize, (int) (mRadius * 2) + extraSize);

		// Fill colour steps by count: under 5, under 10, under 100, then 100 and over.
		if (number < 5) {
			paint.setColor(Color.argb(159, 210, 154, 6));// 淡黄色
		} else if (number < 10) {
			paint.setColor(Color.argb(199, 217, 114, 0));// 橙色
		} else if (number < 100) {
			paint.setColor(Color.argb(235, 215, 66, 2));// 深橙色
		} else {
			paint.setColor(Color.argb(250, 182, 57, 3));// 深红色
		}
		mCanvas.drawArc(outerOval, 0, 360, true, paint);// 绘制背景圆
		if (supportsExpanded) {
			paint.setStyle(Paint.Style.STROKE);// 设置空心
			float strokeWidth = 1 * mContext.getResources().getDisplayMetrics().density;
			paint.setStrokeWidth(strokeWidth);
			// The oval is grown by the margin to reach the bitmap edge, and four 70-degree arcs
			// with 20-degree gaps form a broken ring.
			outerOval.inset(-extraSize, -extraSize);
			mCanvas.drawArc(outerOval, -80, 70, false, paint);
			mCanvas.drawArc(outerOval, 10, 70, false, paint);
			mCanvas.drawArc(outerOval, 100, 70, false, paint);
			mCanvas.drawArc(outerOval, 190, 70, false, paint);
		}
		final float mDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(15 * mDensity);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.CENTER);

		String tileNum = String.valueOf(number);
		// Counts above 99 are shown as "99+" so the text fits the badge.
		if (number > 99)
			tileNum = "99+";

		int textWidth = (int) (paint.measureText(tileNum) + .5f);
		int textHeight = (int) (paint.descent() - mTextPaintAscent + .5f);

		mCanvas.drawText(tileNum, (width * 0.5f), (height * 0.5f - mTextPaintAscent),
				paint);

		return mIconBackground;
	}

	/**
	 * 将聚合元素添加至地图上
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void assignClusters() {
		// Old cluster markers are hidden, removed and destroyed before the maps are reset;
		// single-item markers are instead replaced at the end of the pass.
		for (int index = 0; index < mClusters.size(); index++) {
			Cluster cl = mClusters.valueAt(index);
			Marker m = cl.getMarker();
			if (m != null) {
				m.setVisible(false);
				m.remove();
				m.destroy();
			}
		}
		mClusters.clear();
		mSingleItems.clear();
		Iterator<ClusterItem> mit = mItems.iterator();
		item_l1: while (mit.hasNext()) {
			ClusterItem item = mit.next();
			item.setCluster(null);
			LatLng latlng = item.getPosition();
			Projection projection = mAMap.getProjection(); // 先拿到经纬度，并将经纬度转换成point屏幕坐标。
			Point itemPoint = projection.toScreenLocation(latlng);
			boolean find = false;
			for (int j = 0; j < mClusters.size(); j++) {
				Cluster c = mClusters.valueAt(j);
				Point pWorld = c.getCenterPoint();// 聚合中心点的屏幕坐标
				double distance = getDistanceBetweenTwoPoints(itemPoint.x,
						itemPoint.y, pWorld.x, pWorld.y);
				// Strictly less than: an item at (100,100) against a centre at (130,140) is 50 px
				// away and joins when mClusterSize is 60, but not when it is 50.
				if (distance < mClusterSize) {
					find = true;
					c.addClusterItem(item);

					// The item's own marker is removed because the cluster's marker now stands for
					// it.
					item.getMarker().remove();
					break;
				}
			}
			if (find)
				continue item_l1;
			for (int index = 0; index < mSingleItems.size(); index++) {
				ClusterItem ci = mSingleItems.get(index);
				Marker marker = ci.getMarker();
				LatLng latlngci = marker.getPosition();
				// The distance uses the single item's marker position rather than its getPosition.
				Point itemPointci = projection.toScreenLocation(latlngci);
				double distance = getDistanceBetweenTwoPoints(itemPoint.x,
						itemPoint.y, itemPointci.x, itemPointci.y);
				if (distance < mClusterSize) {
					mSingleItems.remove(index);
					// The current item seeds the cluster, and the new marker sits at its position,
					// hidden until the icon is set after the loop.
					Cluster cluster = new Cluster(item, projection);
					cluster.addClusterItem(ci);
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.anchor(0.5f, 0.5f).position(latlng);
					markerOptions.setInfoWindowOffset(0, 0);
					Marker newMarker = mAMap.addMarker(markerOptions);
					newMarker.setVisible(false);
					newMarker.setFlat(false);
					cluster.setMarker(newMarker);
					mClusters.put(cluster.id(), cluster);
					item.getMarker().remove();
					ci.getMarker().remove();
					find = true;
					break;
				}
			}
			if (find)
				continue item_l1;
			mSingleItems.add(item);
		}

		// Icons and titles are set before showing the markers, so no cluster appears without its
		// badge.
		for (int index = 0; index < mClusters.size(); index++) {
			Cluster cl = mClusters.valueAt(index);
			Marker m = cl.getMarker();
			m.setIcon(getBitmapDes(cl));
			m.setTitle(String.valueOf(cl.getClusterCount()));
			m.setVisible(true);
		}

		for (int index = 0; index < mSingleItems.size(); index++) {
			ClusterItem ci = mSingleItems.get(index);
			Marker m = ci.getMarker();
			{
				// Each single item gets a fresh marker copying the old one's position and title;
				// the old marker is destroyed and the new one stored back in the item.
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(m.getPosition());
				markerOptions.title(m.getTitle());
				markerOptions.anchor(0.5f, 0.5f).setInfoWindowOffset(0, 0);
				markerOptions.setFlat(false);
				Marker newMarker = mAMap.addMarker(markerOptions);
				m.destroy();
				m = newMarker;
				ci.setMarker(m);
			}
			int drawableId = ci.getDrawable();
			if (drawableId == 0) {
				drawableId = R.drawable.user_online;
			}
			m.setIcon(BitmapDescriptorFactory.fromResource(drawableId));
			m.setVisible(true);
		}
	}

	/**
	 * 计算两点之间的距离
	 *
	 * @param x1
	 *            第一个点的x坐标
	 * @param y1
	 *            第一个点的y坐标
	 * @return 两点间的距离
	 */
	private double getDistanceBetweenTwoPoints(double x1, double y1, double x2,
			double y2) {
		// Euclidean distance in screen pixels, e.g. (0,0) to (30,40) gives 50.
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2)
				* (y1 - y2));
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		float leveltemp = mAMap.getCameraPosition().zoom;
		// Only a zoom change regroups; panning at the same zoom keeps the current groups.
		if (leveltemp != level) {
			try {
				assignClusters();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			level = leveltemp;
		}
	}

	/**
	 * Clears the item set and cluster map only; markers already on the map and mSingleItems are
	 * left as they are.
	 */
	public void removeAll() {
		mItems.clear();
		mClusters.clear();
	}

	public Cluster findCluster(int id) {
		// Keyed by Cluster.id() as stored in assignClusters; gives null for an id not built in the
		// latest pass.
		return mClusters.get(id);
	}

}
