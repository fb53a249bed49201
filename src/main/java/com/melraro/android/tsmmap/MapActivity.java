/*
 * Shows a set of caller-supplied objects as clustered markers on a map, tracks the device location
 * with an animated marker, and lets the user search the objects from a list. Callers pass objects
 * with rows of coordinates to addOrUpdateMarkers, which wraps each new object in a hidden
 * TSMarker, registers it with the ClusterOverlay, moves known ones, and reclusters only when
 * something was added or moved noticeably. Cluster markers carry an Integer object and item
 * markers carry their TSMarker, and getInfoWindow, onMarkerClick, onHideInfoWindow and onMapClick
 * branch on that object. mLastClickedMarker is shared by these paths so that opening one info
 * window first closes the previous one. The starting camera comes from intent extras or saved
 * preferences, and the camera is saved again when the activity finishes.
 */
package com.melraro.android.tsmmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melraro.android.tsmmap.com.amap.apis.lib.Cluster;
import com.melraro.android.tsmmap.com.amap.apis.lib.ClusterItem;
import com.melraro.android.tsmmap.com.amap.apis.lib.ClusterOverlay;
import com.melraro.android.tsmmap.com.amap.apis.lib.ClusterRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the info-window adapter, click listener, cluster renderer and location source for one
 * map, so map callbacks arrive on this instance and share its fields.
 */
public class MapActivity extends AppCompatActivity implements AMap.InfoWindowAdapter, GeocodeSearch.OnGeocodeSearchListener, AMap.OnMapClickListener, ClusterRender, AMap.OnMarkerClickListener, LocationSource, AMapLocationListener {
	/**
	 * Intent extra holding a LatLng for the starting camera center; KEY_ZOOM is the matching float
	 * zoom, which falls back to mZoomValue.
	 */
	public static final String KEY_CENTER = "key_center";
	public static final String KEY_ZOOM = "key_zoom";
	private static final String TAG = MapActivity.class.getSimpleName();
	protected AMap mAmap;
	protected MapView mMapView;
	private CameraUpdate mInitPosition;
	/**
	 * Default zoom used when the intent has no KEY_ZOOM, both for an intent center and for a
	 * position restored from preferences.
	 */
	protected float mZoomValue = 12f;
	/**
	 * Set when no starting position is known; addOrUpdateMarkers then flies to the first entry it
	 * processes and clears the flag, so this happens once.
	 */
	protected boolean mNeedPanToFirstMarker;

	private MenuItem mSearchMenuItem;


	private SearchView mSearchView;
	private Marker marker;
	/**
	 * Keyed by the caller's objects, so keys need consistent equals and hashCode; passing an equal
	 * object again updates the same TSMarker instead of adding one.
	 */
	private Map<Parcelable, TSMarker> mMarkers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		mMapView = (MapView) findViewById(R.id.map);
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		mAmap = mMapView.getMap();
		mAmap.setInfoWindowAdapter(this);
		mAmap.setOnMapClickListener(this);
		mAmap.setOnMarkerClickListener(this);

		// 自定义系统定位小蓝点
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		mAmap.setMyLocationStyle(myLocationStyle);
		mAmap.setMyLocationRotateAngle(180);
		// 设置定位监听
		mAmap.setLocationSource(this);
		// 设置为false保证定位蓝点不显示
		mAmap.setMyLocationEnabled(false);
		// 控制定位按钮是否显示
		mAmap.getUiSettings().setMyLocationButtonEnabled(true);
		// 设置定位的类型
		mAmap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		// The six frames form one animated marker; onLocationChanged moves it to each accepted
		// location fix.
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point1));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point2));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point3));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point4));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point5));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point6));
		marker = mAmap.addMarker(new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.icons(giflist)
				.period(50));
		mMarkers = new HashMap<Parcelable, MapActivity.TSMarker>();
		mProjection = mAmap.getProjection();
		// Start position order: intent center first, then the LAT/LNG saved by onPause, else pan
		// to the first marker. With no extra and nothing saved both reads give 0, so
		// mNeedPanToFirstMarker is set.
		LatLng latlng = getIntent().getParcelableExtra(KEY_CENTER);
		float zoom = getIntent().getFloatExtra(KEY_ZOOM, mZoomValue);
		if (latlng != null) {
			mInitPosition = CameraUpdateFactory.newLatLngZoom(latlng, zoom);
		} else {
			SharedPreferences pre = getPreferences(MODE_PRIVATE);
			float lat = pre.getFloat("LAT", 0);
			float lng = pre.getFloat("LNG", 0);
			// A saved point at exactly 0,0 cannot be told apart from nothing saved, so it is
			// treated as no saved position.
			if (lat == 0 && lng == 0) {
				mNeedPanToFirstMarker = true;
			} else {
				latlng = new LatLng(lat, lng);
				mInitPosition = CameraUpdateFactory.newLatLngZoom(latlng, zoom);
			}
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if(mInitPosition!=null){
			mAmap.moveCamera(mInitPosition);
		}
		
		

		// The cluster radius is a pixel size from a dimension resource. The overlay is created
		// last, and addOrUpdateMarkers depends on it being non-null.
		mRadius = getResources().getDimensionPixelSize(R.dimen.cluster_radio);
		mClusterOverlay = new ClusterOverlay(mAmap, mRadius, getApplicationContext());
	}
	
	private int mRadius;
	private ClusterOverlay mClusterOverlay;

	/**
	 * objs[i] pairs with lats[i]; each row is read as [0] latitude, [1] longitude, [2] rotation
	 * and [5] drawable id, so rows need at least six columns and there must be as many rows as
	 * objects. Reclustering runs only if a marker was added or one moved more than 0.0001 degrees
	 * on either axis: 30.00000 to 30.00005 does not trigger it, 30.00000 to 30.0002 does.
	 */
	protected void addOrUpdateMarkers(Parcelable[] objs, double[][] lats) {
		boolean needRefresh = false;
		try{
		for (int i = 0; i < objs.length; i++) {
			Parcelable obj = objs[i];
			TSMarker tm = mMarkers.get(obj);
			if (tm == null) {
				tm = new TSMarker();
				// Writes 0 into the caller's array, so every new marker is created with no
				// rotation.
				lats[i][2] = 0;
				Marker m = createMarker(obj.toString(), new LatLng(lats[i][0], lats[i][1]), lats[i][2],(int) lats[i][5]);
				
				// Created hidden; the search and click paths below show item markers by calling
				// setVisible on the Marker itself.
				m.setVisible(false);
				tm.setMarker(m);
				tm.mObj = obj;
				
				tm.mDrawable = (int)lats[i][5];
				mMarkers.put(obj, tm);
				mClusterOverlay.addClusterItem(tm);
				needRefresh = true;
			} else {
				// The segment is added before setPosition, so it runs from the previous position
				// to the new one.
				if(bLocus){
					Polyline line = mAmap.addPolyline(new PolylineOptions().
					add(tm.getPosition(), new LatLng(lats[i][0],lats[i][1])).color(Color.RED));
					tm.mLocus.add(line);
				}
				// compare against the position before moving the marker
				LatLng oldPosition = tm.mMarker.getPosition();
				tm.mMarker.setPosition(new LatLng(lats[i][0],lats[i][1]));
				if( Math.abs(oldPosition.latitude - lats[i][0]) > 0.0001 ||
					Math.abs(oldPosition.longitude- lats[i][1]) > 0.0001){
					needRefresh = true;
				}
					
				
			}
			// Ends the batch pointing at the entry for the last row processed.
			lastMarker = tm;
			if (mNeedPanToFirstMarker) {
				mNeedPanToFirstMarker = false;
				mAmap.animateCamera(CameraUpdateFactory.newLatLngZoom(tm.getPosition(), mAmap.getMaxZoomLevel()));
			}
		}
		if (needRefresh)
			mClusterOverlay.assignClusters();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	}

	protected TSMarker lastMarker;

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// Saved only when the activity is finishing, as floats, into this activity's private
		// preferences; the next onCreate without KEY_CENTER starts from this point.
		if (isFinishing()) {
			CameraPosition ca = mAmap.getCameraPosition();
			getPreferences(MODE_PRIVATE).edit().putFloat("LAT", (float) ca.target.latitude).putFloat("LNG", (float) ca.target.longitude).putFloat("ZOOM", ca.zoom).commit();
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		try {
			// Location updates are stopped before the map view is destroyed; any failure here is
			// printed so super.onDestroy still runs.
			deactivate();
			mMapView.onDestroy();
			mMarkers.clear();
			mClusterOverlay.removeAll();
			mAmap.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Cluster item wrapping one map Marker together with the caller's object, its drawable id, its
	 * cluster and any track segments drawn for it. Position and title are read live from the
	 * Marker, so they follow setPosition.
	 */
	public static class TSMarker implements ClusterItem {
		double mRotation;
		public Object mObj;
		private Marker mMarker;
	    /**
	     * Only records the flag given to setVisible; the Marker's own visibility is not changed.
	     */
	    private boolean mVisibleCache;
		boolean mLocked;
		private Cluster mCluster;
		private int mDrawable;
		public List<Polyline> mLocus = new ArrayList<Polyline>();
		@Override
		public LatLng getPosition() {
			return mMarker.getPosition();
		}

		@Override
		public String getTitle() {
			return mMarker.getTitle();
		}

		@Override
		public void setCluster(Cluster cluster) {
			this.mCluster = cluster;
		}

		@Override
		public Cluster getCluster() {
			return mCluster;
		}

		@Override
		public int getDrawable() {
			return mDrawable;
		}

		@Override
		public Marker getMarker() {
			return mMarker;
		}

		@Override
		public void setMarker(Marker marker) {
			mMarker = marker;
			// Links the Marker back to this item so getInfoWindow and onHideInfoWindow can recover
			// the TSMarker from a clicked Marker.
			if(marker!=null)marker.setObject(this);
		}

		@Override
		public void setVisible(boolean visible) {
			 mVisibleCache = visible;
			
		}

		@Override
		public boolean isVisible() {
			return mVisibleCache;
		}
		@Override
		public String toString() {
			return String.valueOf(mObj);
		}

		/**
		 * Removes every track segment from the map and empties the list, so later segments start a
		 * fresh track.
		 */
		public void clearPolyline() {
			if(mLocus != null){
				for (Polyline p : mLocus) {
					p.remove();
				}
				mLocus.clear();
			}
		}

		protected RegeocodeResult mLastAddress;

		public void setLastAddress(RegeocodeResult result) {
			mLastAddress = result;
		}

		public RegeocodeResult getLastAddress() {
			return mLastAddress;
		}
		
	}
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int code) {
		
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int code) {
		
	}
	
	/**
	 * Called with the object picked from the search list: pops the list fragment, jumps to the
	 * marker at maximum zoom and collapses the search view. After 100 ms, if the item belongs to a
	 * cluster, it hides the cluster marker and shows the item's marker with its info window. An
	 * unknown object only pops the list.
	 */
	public void onQueryOverlayResult(Parcelable obj) {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
		final TSMarker marker = mMarkers.get(obj);
		if(marker != null){

			mAmap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mAmap.getMaxZoomLevel()));
			MenuItemCompat.collapseActionView(mSearchMenuItem);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					ClusterItem ci = marker;
					if (ci.getCluster() != null) {
						Cluster c = ci.getCluster();
						c.getMarker().setVisible(false);
						ci.getMarker().setVisible(true);
						ci.getMarker().showInfoWindow();
						// Recorded so the next click or map tap can close this window and restore
						// the cluster.
						mLastClickedMarker = ci.getMarker();
					}
				}
			}, 100);
		}
		
	}

	
	@Override
	public Drawable getDrawAble(int clusterNum) {
		if (clusterNum == 1) {
			return null;
		}else if (clusterNum < 5) {
			return new ColorDrawable(Color.argb(159, 210, 154, 6));
		}else if (clusterNum < 10) {
			return new ColorDrawable(Color.argb(199, 217, 114, 0));
		} else {
			return new ColorDrawable(Color.argb(235, 215, 66, 2));
		}
	}
	
	
	/**
	 * Draws a filled disc of the given radius in a square bitmap of side 2*(radius+inset). Below
	 * maximum zoom, inset is radius*0.3 rounded and four 70-degree arcs ring the disc: radius 20
	 * gives inset 6, a 52x52 bitmap and a disc spanning 6 to 46. At maximum zoom it is a plain
	 * 40x40 disc.
	 */
	private Bitmap drawCircle(int radius, int color) {
		boolean belowMaxZoom = mAmap.getCameraPosition().zoom != mAmap
				.getMaxZoomLevel();
		//可放大时
		int inset = belowMaxZoom ? (int) (radius * 0.3 + 0.5) : 0;

		int height = (radius + inset) * 2;
		Bitmap bitmap = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		RectF rectF = new RectF(inset, inset, radius * 2 + inset, radius * 2
				+ inset);
		paint.setColor(color);
		canvas.drawArc(rectF, 0, 360, true, paint);

		// 可放大时
		if (belowMaxZoom) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
			// Grows the rectangle back to the bitmap edges so the arcs sit in the margin around
			// the disc, leaving 20-degree gaps between them.
			rectF.inset(-inset, -inset);
			canvas.drawArc(rectF, 280 - 360, 70, false, paint);
			canvas.drawArc(rectF, 10, 70, false, paint);
			canvas.drawArc(rectF, 100, 70, false, paint);
			canvas.drawArc(rectF, 190, 70, false, paint);
			
		}

		return bitmap;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
	
	/**
	 * One view is reused for every info window; its id shows which layout is inflated, so
	 * switching between item and cluster windows re-inflates it.
	 */
	protected View mInfoWindow;
	@Override
	public View getInfoWindow(Marker marker) {
			
		// The marker's object picks the window: an item gets the item layout filled by
		// attachInfoWindow, an Integer is looked up as a cluster and listed, and anything else
		// returns null.
		Object o = marker.getObject();
		if (o instanceof ClusterItem) {
			TSMarker tm = (TSMarker) o;
			if (mInfoWindow == null || mInfoWindow.getId() == R.id.cluster_info_window) {
				mInfoWindow = LayoutInflater.from(this).inflate(R.layout.infowindow, mMapView, false);
			}
			

			attachInfoWindow(tm, mInfoWindow);

		}else if (o instanceof Integer) {
			Cluster c = mClusterOverlay.findCluster((Integer)o);
			if (c == null) {
				return null;
			}
			if (mInfoWindow == null || mInfoWindow.getId() != R.id.cluster_info_window) {
				mInfoWindow = LayoutInflater.from(this).inflate(R.layout.cluster_info_window, mMapView, false);
			}
			LinearLayout content = (LinearLayout) mInfoWindow.findViewById(R.id.content);
			// The list is rebuilt on each call: one row per item, titled with the item's title and
			// tagged with the item so the click handler can find it.
			content.removeAllViews();
			Iterator<ClusterItem> iter = c.getClusterItems().iterator();
			while (iter.hasNext()) {
				final ClusterItem ci = iter.next();
				TextView t = new TextView(this);
				t.setTextSize(15);
				t.setText(ci.getTitle());
				t.setTag(ci);
				int pd = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
				// Five density-independent pixels, rounded; at density 2 this is 10 pixels above
				// and below each row.
				int padding = (int) (5 *getResources().getDisplayMetrics().density+0.5f);
				t.setPadding(pd, padding, pd, padding);
				t.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						// Tapping a row hides the cluster marker and replaces the item's marker
						// with a new non-flat marker at the same position and title. setMarker
						// links the new marker back to the item before it is shown with its info
						// window.
						ClusterItem ci = (ClusterItem) v.getTag();
						ci.getCluster().getMarker().setVisible(false);
						Marker m = ci.getMarker();
						MarkerOptions options = new MarkerOptions();
						options.position(m.getPosition()).title(m.getTitle())
								.anchor(0.5f, 0.5f).setInfoWindowOffset(0, 0)
								.setFlat(false);
						Marker mt = mAmap.addMarker(options);
						m.destroy();
						m = mt;
						ci.setMarker(m);
						m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.user_online));
						m.setVisible(true);
		
						m.showInfoWindow();
						mLastClickedMarker = m;
					}
				});
				content.addView(t);
			}
		
		} else {
			return null;
		}
		// The reused view may still be attached from an earlier window, so it is detached before
		// being returned.
		ViewParent vp = mInfoWindow.getParent();
		if (vp != null && vp instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) vp;
			vg.removeView(mInfoWindow);
		}
		mInfoWindow.setBackgroundResource(0);
		
		return mInfoWindow;
	}
	

	/**
	 * When an item marker inside a cluster closes its window, that marker is removed and the
	 * cluster marker is shown with its window again and becomes the last clicked marker. Items
	 * without a cluster are left as they are.
	 */
	protected void onHideInfoWindow(Marker marker) {
		Object obj = marker.getObject();
		if (obj instanceof ClusterItem) {
			ClusterItem ci = (ClusterItem) obj;
			Cluster cluster = ci.getCluster();
			if (cluster != null){
				marker.remove();
				Marker cm = cluster.getMarker();
				cm.setVisible(true);
				cm.showInfoWindow();
				mLastClickedMarker = cm;
			}
		}
		
	}
	
	/**
	 * The marker whose info window was opened last, closed first by the next marker click or by a
	 * map tap.
	 */
	protected Marker mLastClickedMarker;
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		if(mLastClickedMarker != marker){
			if (mLastClickedMarker != null
					&& mLastClickedMarker.isInfoWindowShown()) {

				onHideInfoWindow(mLastClickedMarker);
				
			}
		}
		mLastClickedMarker = marker;
		Object obj = marker.getObject();
		if (obj instanceof Integer) {
			Cluster c = mClusterOverlay.findCluster((Integer)obj);
			if (c.getClusterCount() > 1
					&& mAmap.getCameraPosition().zoom != mAmap
							.getMaxZoomLevel()) {
				
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
						c.getCenterLatLng(), 1 + mAmap.getCameraPosition().zoom);

				mAmap.moveCamera(cu);
				return true;

			}
			
		}
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			onHideInfoWindow(marker);
		}else{
			marker.showInfoWindow();
		}
		return true;
	}
	
	

	public void onLocationChanged(Location location) {
	}

	/**
	 * Supplied by the map in activate and cleared by deactivate; onLocationChanged checks it
	 * before use.
	 */
	private OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {

		// A fix is used only when both coordinates are non-zero. It feeds the map's location
		// layer, moves the animated marker and sets the location icon's rotation to the camera
		// bearing.
		if (mListener != null && aLocation != null) {
				if (aLocation.getLatitude() != 0
						&& aLocation.getLongitude() != 0) {
					mListener.onLocationChanged(aLocation);// 显示系统小蓝点
					marker.setPosition(new LatLng(aLocation.getLatitude(),aLocation.getLongitude()));
					float bearing = mAmap.getCameraPosition().bearing;
					mAmap.setMyLocationRotateAngle(bearing);
					
				} else {
					Log.w(TAG, "location error!!!");
				}
			}
		}
	
	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// The manager is created once, with GPS enabled and updates requested with 2000 and 10 as
		// the minimum time and distance arguments; later calls only replace the listener.
		mListener = listener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// 启用GPS定位
			mAMapLocationManager.setGpsEnable(true);
			mAMapLocationManager.requestLocationData(
					"lbs", 2000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Can run more than once: the null check skips teardown when no manager is active.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}


	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * Creates a flat marker centered on its point and rotated by the negated rotation value.
	 */
	protected Marker createMarker(String title, LatLng latLng, double rotation,int drawable) {
		MarkerOptions options = new MarkerOptions()
		.position(latLng).title(title);
		Marker m = mAmap.addMarker(options);
		m.setFlat(true);
		m.setAnchor(0.5f, 0.5f);
		m.setRotateAngle((float)-rotation);
		return m;
	}

	/**
	 * The label is measured before positioning so updateTitlePosition can center it using its
	 * measured width.
	 */
	private TextView createTitle(String value, LatLng latlng) {
		TextView title = new TextView(this);
		title.setSingleLine();
		title.setText(value);
		title.setTextColor(Color.BLACK);
		title.measure(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(lp);
		updateTitlePosition(latlng, title);
		return title;
	}

	private Projection mProjection;
	

	/**
	 * Inside the visible region, the label is centered under the point and 10 dp below it: x 300
	 * with width 80 gives left margin 260, and density 3 adds 30 to y. It is added to the MapView
	 * if detached, otherwise re-laid out; outside the region it is removed.
	 */
	protected void updateTitlePosition(LatLng latlng, View title) {

		LatLngBounds bounds = mProjection.getVisibleRegion().latLngBounds;
		ViewParent parent = title.getParent();
		if (bounds.contains(latlng)) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) title
					.getLayoutParams();
			Point pt = mProjection.toScreenLocation(latlng);
			lp.leftMargin = pt.x - title.getMeasuredWidth() / 2;
			int step = (int)(10 * getResources().getDisplayMetrics().density);
			lp.topMargin =pt.y+ step;
			if (parent == null) {
				mMapView.addView(title);
			} else {
				title.requestLayout();
			}
		} else {
			if (parent != null) {
				ViewGroup vg = (ViewGroup) parent;
				vg.removeView(title);
			}
		}
	}

	/**
	 * Empty here; overriding it fills the item info window for the given TSMarker before it is
	 * shown.
	 */
	protected void attachInfoWindow(TSMarker tm, View infoWindow) {
		
	}

	@Override
	public void onMapClick(LatLng latLng) {
		
		// Closes the last opened info window, which also restores its cluster marker through
		// onHideInfoWindow.
		final Marker lcm = mLastClickedMarker;
		if(lcm != null && lcm.isInfoWindowShown()){
			lcm.hideInfoWindow();
			onHideInfoWindow(lcm);
		}
	}
	
	/**
	 * When true, addOrUpdateMarkers draws a red segment for each move and keeps it in the item's
	 * mLocus.
	 */
	protected boolean bLocus = false;


	/**
	 * Expanding the search action opens a MarkerListFragment over the content with every object
	 * key, typing filters that list, and collapsing pops it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map, menu);
		MenuItem searchItem = menu.findItem(R.id.menu_item_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		mSearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String s) {
						return true;
					}

					@Override
					public boolean onQueryTextChange(String s) {

						// The fragment at the content container must be a MarkerListFragment, and
						// it is itself the Filterable. With no fragment, the change is
						// reported as handled.
						MarkerListFragment fragment = (MarkerListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

						if (fragment != null) {
							fragment.setEmptyText(getString(R.string.no_result_found));
							fragment.getFilter().filter(s);
						} else {
							return true;

						}

						return false;
					}
				});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {

				// Create the list fragment and add it as our sole content.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Keys are copied in HashMap iteration order, not the order they were added.
				ArrayList keys = new ArrayList<Parcelable>();
				for(Parcelable e: mMarkers.keySet() ){
					keys.add(e);
				}

				Bundle args = new Bundle();
				args.putParcelableArrayList("extra_objects", keys);
				Fragment f = Fragment.instantiate(MapActivity.this, MarkerListFragment.class.getName(), args);
				// Added to the back stack so the popBackStack calls in collapse and
				// onQueryOverlayResult remove it.
				ft.add(android.R.id.content, f).addToBackStack(null).commit();
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportFragmentManager().popBackStack();
				return true;
			}
		});
		mSearchMenuItem = searchItem;
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing here also makes onPause save the camera position.
			finish();

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	/**
	 * Maps degrees to eight 45-degree sectors centered on compass points: 100 falls in east (67.5
	 * to 112.5), and 350 in north, which covers 0 to 22.5 and 337.5 to 360. Values outside 0 to
	 * 360 keep the unknown string. The chosen string is used as a format pattern with direction as
	 * its argument.
	 */
	public static String getVehicleDirection(Context context, int direction) {

		String sDir = context.getString(R.string._dir_unknow);
		if ((direction >= 0 && direction < 22.5) || (direction >= 337.5 && direction <= 360)) {
			sDir = context.getString(R.string._dir_north);
		} else if (direction >= 22.5 && direction < 67.5) {
			sDir = context.getString(R.string._dir_ne);
		} else if (direction >= 67.5 && direction < 112.5) {
			sDir = context.getString(R.string._dir_east);
		} else if (direction >= 112.5 && direction < 157.5) {
			sDir = context.getString(R.string._dir_se);
		} else if (direction >= 157.5 && direction < 202.5) {
			sDir = context.getString(R.string._dir_south);
		} else if (direction >= 202.5 && direction < 247.5) {
			sDir = context.getString(R.string._dir_sw);
		} else if (direction >= 247.5 && direction < 292.5) {
			sDir = context.getString(R.string._dir_west);
		} else if (direction >= 292.5 && direction < 337.5) {
			sDir = context.getString(R.string._dir_nw);
		}
		return String.format(sDir, direction);

	}
	

}
