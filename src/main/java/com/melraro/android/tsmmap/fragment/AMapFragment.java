/*
 * Shows TSMarker points on an AMap map, grouped into clusters by a ClusterOverlay, and lets the
 * user open the details of one point or pick from a list of several. The fragment registers itself
 * as the map's location source, info window adapter, cluster renderer and cluster click listener,
 * so map callbacks arrive at methods in this class. Tapping a one-point cluster, or choosing a row
 * in a list, leads to showMarkerInfo. That method starts a reverse geocode, and the address
 * arrives later through the static publisher subject. In select mode, begun by startActionMode,
 * map gestures are off, and the touch listener turns a drag into a circle whose enclosed clusters
 * feed the same list dialog. onPause saves the camera and onActivityCreated restores it; when
 * nothing was saved, the first non-empty setMarkers call pans to its first marker.
 */
package com.melraro.android.tsmmap.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melraro.android.tsmmap.R;
import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.amap.Cluster;
import com.melraro.android.tsmmap.amap.ClusterClickListener;
import com.melraro.android.tsmmap.amap.ClusterOverlay;
import com.melraro.android.tsmmap.amap.ClusterRender;
import com.melraro.android.tsmmap.listener.OnVideoPlayListener;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.content.ContentValues.TAG;

public class AMapFragment extends SupportMapFragment implements TSMap,
        LocationSource, AMap.InfoWindowAdapter,
        AMapLocationListener, ClusterRender, ClusterClickListener {


    /**
     * Application context captured in onCreate; getDrawAble loads cluster icons and dimensions
     * through it.
     */
    Context appContext;

    public static AMapFragment newInstance(Context context) {

        return new AMapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getContext().getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // aMap is assigned here, before any listener that reads it is registered; methods guarded
        // by aMap == null do nothing until this point.
        aMap = getMap();
        aMap.setMyLocationEnabled(true);
        //自定义定位蓝点图标
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.

                myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));

        aMap.setMyLocationStyle(myLocationStyle);

        aMap.setMyLocationRotateAngle(180);
        // With this fragment as the LocationSource, the map calls activate when the location layer
        // needs a fix and deactivate when it stops.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap.getUiSettings().setMyLocationButtonEnabled(true);

        // 设置定位的类型为定位模式，有定位、跟随或地图根据面向方向旋转几种
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // The callback field is read when the event fires, so a callback set any time
                // before the map finishes loading is still called.
                if (mOnMapLoadedCallback != null)
                    mOnMapLoadedCallback.onMapLoaded();
            }
        });

        aMap.setInfoWindowAdapter(this);

        aMap.getUiSettings().setZoomControlsEnabled(true);

        // Each plain map tap reports its latitude and longitude to the collect callback, if one is
        // set.
        aMap.setOnMapClickListener(latlng -> {
            if (mOnMapCollectCallback != null)
                mOnMapCollectCallback.onMapCollect(latlng.latitude, latlng.longitude);
        });

        // The overlay starts with no points; setMarkers supplies them later.
        ArrayList<TSMarker> items = new ArrayList<>();
        // Cluster distance is twice the cluster_radio dimension, which equals the diameter of the
        // circles getDrawAble draws using that same dimension as radius.
        mClusterOverlay = new ClusterOverlay(aMap, items, getResources().
                getDimensionPixelSize(R.dimen.cluster_radio) * 2, getContext().getApplicationContext());

        mClusterOverlay.setClusterRenderer(this);
        mClusterOverlay.setOnClusterClickListener(this);


        mGeocoderSearch = new GeocodeSearch(getContext());


        mGeocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
                // Only results with code 1000 are published; any other result is dropped, and a
                // waiting showMarkerInfo subscription gets nothing until its dialog is dismissed.
                if (resultCode == 1000) {
                    // publisher is static, so each published result reaches every subscriber
                    // waiting at that moment; showMarkerInfo filters by distance to reject results
                    // for other points.
                    publisher.onNext(regeocodeResult);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
                // This class only issues reverse-geocode queries, so a forward result is just
                // printed.
                System.out.println(geocodeResult.getGeocodeQuery().getLocationName());
            }
        });

        //处理拖动选择用户
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {


                // Touches are treated as a drag selection only while scroll gestures are off,
                // which the action mode from enterSelectMode arranges; otherwise the map pans
                // normally and this listener does nothing.
                if (!aMap.getUiSettings().isScrollGesturesEnabled()) {
                    switch (event.getAction()) {
                        // Cancel is handled like release, so an interrupted drag still ends the
                        // selection and clears the start point.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            onDrawRectangleEnd(event.getX(), event.getY());
                            return;
                        case MotionEvent.ACTION_DOWN:
                            // Only a single-finger press starts a new selection circle.
                            if (event.getPointerCount() == 1) {
                                onDrawRectangleBegin(event.getX(), event.getY());
                            }
                            return;
                        case MotionEvent.ACTION_MOVE:
                            // Each move resizes the circle live between the start point and the
                            // finger.
                            onDrawRectangle(event.getX(), event.getY());
                    }
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // 0 is the default for a key that was never written; the camera is restored only when all
        // three values written by onPause are non-zero.
        float lat = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("aMap_LAT", 0);
        float lng = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("aMap_LNG", 0);
        float zoom = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("aMap_ZOOM", 0);
        if (lat != 0 && lng != 0 && zoom != 0) {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        } else {
            // setMarkers reads this flag and pans once to the first marker it receives.
            mNeedPanToFirstMarker = true;
        }
    }

    @Override
    public void onPause() {


        // Coordinates are narrowed to float because they are read back with getFloat; commit
        // writes synchronously before the fragment finishes pausing.
        CameraPosition cameraPosition = getMap().getCameraPosition();

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putFloat("aMap_LAT", (float) cameraPosition.target.latitude)
                .putFloat("aMap_LNG", (float) cameraPosition.target.longitude)
                .putFloat("aMap_ZOOM", cameraPosition.zoom).commit();
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        getMap().setMyLocationEnabled(false);

        // Recycles each cached BitmapDescriptor before clearing the cache, releasing its bitmap.
        for (int i = 0; i < mResourceCache.size(); i++) {
            mResourceCache.valueAt(i).recycle();
        }
        mResourceCache.clear();


        // mlocationClient is already null here if deactivate ran first.
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }

        super.onDestroyView();
    }

    /**
     * An empty list leaves the pan flag set, so the pan waits for the first non-empty list; after
     * that, later updates never move the camera.
     */
    @Override
    public void setMarkers(ArrayList<TSMarker> markers) {

        // With no saved camera the map starts on the first marker, as the other maps do.
        if (mNeedPanToFirstMarker && !markers.isEmpty()) {
            mNeedPanToFirstMarker = false;
            // getFixedLatLng is read as latitude at index 0 and longitude at index 1; panTo2 keeps
            // the current zoom.
            panTo2(markers.get(0).getFixedLatLng()[0], markers.get(0).getFixedLatLng()[1]);
        }
        mClusterOverlay.setMarkers(markers);
    }

    /**
     * Called both for the map info window, with a null dialog, and for the detail dialog built in
     * showMarkerInfo, to fill the given view for a TSMarker.
     */
    private OnAttachInfoWindowListener listener;

    @Override
    public void setOnAttachInfoWindowListener(OnAttachInfoWindowListener listener) {
        this.listener = listener;
    }

    private OnMapLoadedCallback mOnMapLoadedCallback;

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
    }


    private OnVideoPlayListener mOnVideoPlayListener;

    @Override
    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        this.mOnVideoPlayListener = listener;
    }

    /**
     * Zooms to the map's maximum level at the target; the builder starts fresh, so tilt and
     * bearing are not carried over from the current camera, unlike panTo2.
     */
    @Override
    public void panTo(float lat, float lng) {


        float maxZoomLevel = getMap().getMaxZoomLevel();


        getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .zoom(maxZoomLevel).target(new LatLng(lat, lng)).build()));
    }

    /**
     * Copies the current camera position and replaces only its target, keeping zoom, tilt and
     * bearing.
     */
    @Override
    public void panTo2(float lat, float lng) {

        getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(getMap().getCameraPosition())
                .target(new LatLng(lat, lng)).build()));

    }

    private AMap aMap;
    /**
     * Set in activate and cleared in deactivate; onLocationChanged ignores fixes while it is null.
     */
    private OnLocationChangedListener mListener;
    /**
     * Created on the first activate and reused; destroyed and nulled by deactivate, and destroyed
     * again in onDestroyView if still present.
     */
    private AMapLocationClient mlocationClient;
    private boolean isFirstLoc = true;

    private SparseArray<BitmapDescriptor> mResourceCache = new SparseArray<>();


    /**
     * Because the client runs in one-time mode, each activate call yields a single fix rather than
     * a stream of updates.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(getActivity());
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setOnceLocation(true);//只定位一次
            mlocationClient.setLocationListener(this);

            //设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mlocationClient.setLocationOption(mLocationOption);
        }
        mlocationClient.startLocation();
    }

    /**
     * Nulling the client after destroying it makes the next activate build a new one with the same
     * options.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
            mlocationClient = null;
        }

    }

    /**
     * One inflated view is reused for every map info window; the listener refills it each time.
     */
    private ViewGroup mInfoWnd;

    /**
     * Marker whose info window was last requested; it is hidden before another is shown, so
     * opening a new window closes the previous one.
     */
    private Marker mShowInfoWindowMarker;

    @Override
    public View getInfoWindow(Marker marker) {

        if (mShowInfoWindowMarker != null)
            mShowInfoWindowMarker.hideInfoWindow();

        if (mInfoWnd == null)
            mInfoWnd = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.infowindow, null, false);

        mShowInfoWindowMarker = marker;

        // t is null when the marker has no entry in mMarkers, and the listener receives that null
        // as is.
        TSMarker t = mMarkers.get(marker);

        if (listener != null)
            listener.onAttachInfoWindow(null, t, mInfoWnd);
        return mInfoWnd;
    }

    /**
     * Returning null here leaves the full view from getInfoWindow in use.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        if (mListener == null || amapLocation == null)
            return;

        // A fix with either coordinate exactly 0 is treated as failed and only logged, so the
        // location dot is not moved.
        if (amapLocation.getLatitude() == 0 || amapLocation.getLongitude() == 0) {
            Log.w(TAG, "location error!!!");
        } else {
            mListener.onLocationChanged(amapLocation);// 显示系统小蓝点

        }
    }

    /**
     * Cluster backgrounds keyed by kind: 0 for a single offline point, 1 for a single online
     * point, 2 for 2 to 4 points, 3 for 5 to 9, and 4 for 10 or more. Each is built on first use
     * and then shared by every cluster of that kind.
     */
    private Map<Integer, Drawable> mBackDrawAbles = new HashMap<>();

    /**
     * Example: a cluster of 7 points fails the == 1 and < 5 tests, passes < 10, and gets the key-3
     * circle, which is created on the first such call and returned from the cache afterwards.
     */
    @Override
    public Drawable getDrawAble(Cluster cluster) {
        int size = appContext.getResources().getDimensionPixelSize(R.dimen.cluster_radio);
        if (cluster.getClusterCount() == 1) {
            //在线
            if (cluster.getClusterItems().get(0).isOnline()) {

                Drawable d = mBackDrawAbles.get(1);
                if (d != null)
                    return d;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 decodes the image at half its width and height, a quarter of the
                // pixels.
                options.inSampleSize = 2;

                Bitmap bitmap = BitmapFactory.decodeResource(
                        appContext.getResources(), R.drawable.user_online,
                        options);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(appContext.getResources(), bitmap);
                mBackDrawAbles.put(1, bitmapDrawable);

                return bitmapDrawable;
            }
            //离线
            else {
                Drawable d = mBackDrawAbles.get(0);
                if (d != null)
                    return d;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;

                Bitmap bitmap = BitmapFactory.decodeResource(
                        appContext.getResources(), R.drawable.user_offline,
                        options);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(appContext.getResources(), bitmap);
                mBackDrawAbles.put(0, bitmapDrawable);

                return bitmapDrawable;
            }
        } else if (cluster.getClusterCount() < 5) {

            Drawable d = mBackDrawAbles.get(2);
            if (d == null) {
                // Circles grow more opaque as counts rise: alpha 159 here, 199 for 5 to 9 points,
                // 235 for 10 or more; each bitmap is 2 × size pixels across.
                d = new BitmapDrawable(null, drawCircle(size, Color.argb(159, 210, 154, 6)));
                mBackDrawAbles.put(2, d);
            }

            return d;

        } else if (cluster.getClusterCount() < 10) {
            Drawable d = mBackDrawAbles.get(3);
            if (d == null) {
                d = new BitmapDrawable(null, drawCircle(size, Color.argb(199, 217, 114, 0)));
                mBackDrawAbles.put(3, d);
            }

            return d;
        } else {
            Drawable d = mBackDrawAbles.get(4);
            if (d == null) {
                d = new BitmapDrawable(null, drawCircle(size, Color.argb(235, 215, 66, 2)));
                mBackDrawAbles.put(4, d);
            }

            return d;
        }
    }

    /**
     * Fills a full 360-degree arc in a square bitmap with side 2 × radius, so the disc touches all
     * four edges; the corners keep the new bitmap's transparent pixels.
     */
    private Bitmap drawCircle(int radius, int color) {
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        RectF oval = new RectF(0, 0, radius * 2, radius * 2);
        paint.setColor(color);
        canvas.drawArc(oval, 0, 360, true, paint);

        return bitmap;
    }

    /**
     * Returns true in every case, marking the click as handled. One item gets the cluster marker
     * attached and its details shown. With several items, the camera zooms in one level on the
     * cluster below maximum zoom; at maximum zoom no further zoom is possible, so a list dialog
     * offers the points instead.
     */
    @Override
    public boolean onClick(Marker marker, List<TSMarker> tsItems) {


        if (tsItems.size() == 1) {
            TSMarker tsItem = tsItems.get(0);
            tsItem.setMarker(marker);

            showMarkerInfo(tsItem);


            return true;
        } else {

            CameraPosition cameraPosition = getMap().getCameraPosition();

            if (cameraPosition.zoom >= getMap().getMaxZoomLevel()) {


                for (TSMarker m : tsItems) {
                    // Every item gets the cluster's marker so showMarkerInfo can read a position
                    // from it; they all share that one position.
                    m.setMarker(marker);
                }

                // A copy is passed because showSelectMarkerList sorts its list in place.
                showSelectMarkerList(new ArrayList<>(tsItems), R.string.these_points_in_the_cluster);


            } else {
                // Example: a tap at zoom 15 animates to zoom 16, centred on the cluster marker.
                getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(marker.getPosition())
                        .zoom(cameraPosition.zoom + 1).build()));
            }
            return true;
        }
    }

    /**
     * Puts online points before offline ones, then orders by title through strCompare.
     */
    private Comparator<TSMarker> sComparator = new Comparator<TSMarker>() {
        @Override
        public int compare(TSMarker o1, TSMarker o2) {
            if (o1.isOnline() && !o2.isOnline()) return -1;
            if (!o1.isOnline() && o2.isOnline()) return 1;

            return strCompare(o1.getTitle(), o2.getTitle());

        }

        // True when the first character falls in a CJK ideograph, CJK or general punctuation, or
        // half/full-width forms block; a null or empty string returns false.
        private boolean isNotLetter(String str) {
            if (str == null || str.length() == 0)
                return false;
            char c = str.charAt(0);
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.GENERAL_PUNCTUATION
                    || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                return true;
            }

            return false;
        }

        // Titles of the same kind compare with a Chinese-locale Collator after lowercasing;
        // otherwise the title that is not flagged by isNotLetter sorts first. Example: a title
        // starting with a Latin letter against one starting with an ideograph returns -1.
        private int strCompare(String a, String b) {


            boolean a_not_letter = isNotLetter(a);
            boolean b_not_letter = isNotLetter(b);

            if (a_not_letter == b_not_letter) {
                return Collator.getInstance(Locale.CHINA).compare(a.toLowerCase(), b.toLowerCase());
            } else if (a_not_letter) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Sorts the given list in place, then shows it in a title-less dialog; tapping a row opens
     * that point's details and leaves the list dialog open until its back button is pressed.
     */
    private void showSelectMarkerList(ArrayList<TSMarker> tsMarkers, int title) {

        Collections.sort(tsMarkers, sComparator);

        View vContainer = View.inflate(getContext(), R.layout.marker_list_dialog, null);
        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(vContainer);

        ListView vList = vContainer.findViewById(R.id.list);

        vContainer.findViewById(R.id.back_btn).setOnClickListener(view -> dialog.dismiss());

        TextView vTitle = vContainer.findViewById(R.id.title_txt);
        vTitle.setText(title);
        TextView vCount = vContainer.findViewById(R.id.count_txt);


        int onlineCount = 0;
        for (TSMarker m : tsMarkers) {
            if (m.isOnline())
                onlineCount++;
        }
        // select_num_txt receives the online count first, then the total; for 3 online out of 8
        // the arguments are (3, 8).
        vCount.setText(String.format(getString(R.string.select_num_txt), onlineCount, tsMarkers.size()));

        vList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return tsMarkers.size();
            }

            @Override
            public Object getItem(int position) {
                return tsMarkers.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, and the cast below relies on simple_list_item_1 having a
                // TextView as its root.
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

                TextView tv = (TextView) convertView;

                TSMarker marker = (TSMarker) getItem(position);

                if (marker != null) {
                    if (marker.isOnline()) {
                        tv.setTextColor(Color.parseColor("#03a9f4"));
                    } else {
                        tv.setTextColor(Color.parseColor("#aaaaaa"));

                    }
                }

                tv.setText(marker.getTitle());

                return convertView;
            }
        });

        vList.setOnItemClickListener((adapterView, view, i, l) -> showMarkerInfo(tsMarkers.get(i)));

        dialog.show();
    }

    /**
     * Shows the same sorted list in an AlertDialog; choosing a row opens that point's details, and
     * the AlertDialog closes on selection.
     */
    private void showSelectMarkerList1(ArrayList<TSMarker> tsMarkers, int title) {

        Collections.sort(tsMarkers, sComparator);


        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return tsMarkers.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return tsMarkers.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }


                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null)
                            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);

                        TextView tv = (TextView) convertView;

                        TSMarker marker = (TSMarker) getItem(position);

                        if (marker != null) {
                            if (marker.isOnline()) {
                                tv.setTextColor(Color.parseColor("#03a9f4"));
                            } else {
                                tv.setTextColor(Color.parseColor("#aaaaaa"));

                            }
                        }

                        tv.setText(marker.getTitle());

                        return convertView;
                    }
                }, (dialogInterface, i) -> {
                    TSMarker marker = tsMarkers.get(i);
                    showMarkerInfo(marker);

                }).show();
    }

    /**
     * Formats fix times in the device's default locale and time zone.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * The TSMarker's marker must be set first (onClick and onDrawRectangleEnd do this), since the
     * position comes from it. A fresh detail view is built, and a reverse geocode within 200
     * metres of the position is started. The dialog shows at once, and its address is filled in
     * when a matching result arrives.
     */
    private void showMarkerInfo(TSMarker tsItem) {
        Marker marker = (Marker) tsItem.getMarker();


        View vView = LayoutInflater.from(getContext()).inflate(R.layout.infowindow, null, false);


        TextView vTitle = vView.findViewById(R.id.marker_title);
        TextView vAddress = vView.findViewById(R.id.marker_address);

        LatLonPoint latLonPt = new LatLonPoint(marker.getPosition().latitude, marker.getPosition().longitude);

        mGeocoderSearch.getFromLocationAsyn(new RegeocodeQuery(latLonPt, 200, GeocodeSearch.AMAP));
        // firstOrError takes the next result from the shared publisher, whichever query it
        // answers, and the subscription ends after that one item.
        Disposable disposable = publisher.firstOrError().subscribe(result -> {

            double[] last_pt = new double[]{marker.getPosition().latitude, marker.getPosition().longitude};

            LatLonPoint point = result.getRegeocodeQuery().getPoint();

            // The result is accepted only if its query point lies within 60 metres of this marker;
            // a reply for another point is rejected, and the address then stays empty.
            if (AMapUtils.calculateLineDistance(new LatLng(point.getLatitude(), point.getLongitude()),
                    new LatLng(last_pt[0], last_pt[1])) <= 60) {
                String addr = result.getRegeocodeAddress() == null ? "" : result.getRegeocodeAddress().getFormatAddress();

                long mills = tsItem.getUTCMillis();

                // The fix time is appended only when the item has a positive millisecond timestamp
                // and the address is non-empty.
                if (mills > 0 && !addr.isEmpty()) {
                    Date date = new Date(mills);
                    addr += "\n定位时间:" + simpleDateFormat.format(date);
                }

                vAddress.setText(addr);
            }
        });
        vTitle.setText(tsItem.getTitle());

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

        // Disposing on dismiss stops a late geocode result from writing into the closed dialog's
        // view.
        dialog.setOnDismissListener((dialogInterface) -> {
            disposable.dispose();
        });

        // The listener receives the dialog and vView before setView and show, so any changes it
        // makes to them are in place when the dialog appears.
        if (listener != null)
            listener.onAttachInfoWindow(dialog, tsItem, (ViewGroup) vView);
        dialog.setView(vView);


        dialog.show();


    }


    /**
     * Lookup from map marker to TSMarker, used by getInfoWindow.
     */
    private Map<Object, TSMarker> mMarkers = new HashMap<>();
    /**
     * Screen point where the current drag selection began; while it is null, move and up events do
     * nothing.
     */
    private Point mRectangeBegin;
    /**
     * The selection circle on the map; removed when a drag ends or the action mode is destroyed.
     */
    private Circle mCircle;
    private ActionMode actionMode;
    private int handleAction;
    private boolean mNeedPanToFirstMarker;
    private ClusterOverlay mClusterOverlay;
    private GeocodeSearch mGeocoderSearch;
    /**
     * Static, so it is shared by every instance of this fragment; each successful reverse-geocode
     * result goes to all current subscribers.
     */
    private static PublishSubject<RegeocodeResult> publisher = PublishSubject.create();

    /**
     * Finishing the action mode runs onDestroyActionMode, which re-enables gestures and removes
     * the circle.
     */
    @Override
    public void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public void startActionMode(int action) {


        handleAction = action;
        enterSelectMode();
    }

    /**
     * Returns the created AMap Marker as an Object, or null before the map exists; callers hand it
     * back to removeMarker.
     */
    @Override
    public Object addOneMarker(int resourceID, double lat, double lng) {


        if (aMap == null)
            return null;

        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromResource(resourceID));
        options.position(new LatLng(lat, lng));
        return aMap.addMarker(options);
    }

    /**
     * Expects a Marker returned by addOneMarker; the cast fails for any other type.
     */
    @Override
    public void removeMarker(Object marker) {
        if (aMap == null)
            return;
        ((Marker) marker).remove();
        ((Marker) marker).destroy();
    }

    private OnMapCollectCallback mOnMapCollectCallback;

    @Override
    public void setOnMapCollectCallback(OnMapCollectCallback callback) {
        mOnMapCollectCallback = callback;
    }


    /**
     * Replaces any previous circle with a new one that has a translucent fill and a white outline
     * one density unit wide; its centre and radius are first set on the next move.
     */
    private void onDrawRectangleBegin(float x, float y) {

        if (aMap == null)
            return;

        if (mCircle != null) {
            mCircle.remove();
        }

        mRectangeBegin = new Point((int) x, (int) y);
        aMap.getProjection().fromScreenLocation(mRectangeBegin);
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.fillColor(Color.parseColor("#66708090"));
        circleOptions.strokeColor(Color.WHITE);
        circleOptions.strokeWidth(getResources().getDisplayMetrics().density);


        mCircle = aMap.addCircle(circleOptions);
    }

    private void onDrawRectangle(float x, float y) {

        if (aMap == null)
            return;

        if (mRectangeBegin != null) {
            LatLng beginLatLng = aMap.getProjection().fromScreenLocation(mRectangeBegin);
            LatLng endLatLng = aMap.getProjection().fromScreenLocation(new Point((int) x, (int) y));


            // The centre is the screen midpoint of the start and current points, converted to map
            // coordinates; the radius is half the ground distance between the two ends, so the
            // drag line is the diameter. Example: a drag covering 400 metres gives a 200-metre
            // radius.
            LatLng midLatLng = aMap.getProjection().fromScreenLocation(new Point((int) (mRectangeBegin.x + x) / 2, (int) (mRectangeBegin.y + y) / 2));
            mCircle.setCenter(midLatLng);
            mCircle.setRadius(AMapUtils.calculateLineDistance(beginLatLng, endLatLng) / 2);
        }
    }

    /**
     * Applies the final circle, then collects the clustered TSMarkers inside it, without
     * duplicates. The start point is cleared and the circle removed; any points found are shown in
     * the list dialog.
     */
    private void onDrawRectangleEnd(float x, float y) {

        if (aMap == null)
            return;

        if (mRectangeBegin != null) {
            LatLng beginLatLng = aMap.getProjection().fromScreenLocation(mRectangeBegin);
            LatLng endLatLng = aMap.getProjection().fromScreenLocation(new Point((int) x, (int) y));

            LatLng midLatLng = aMap.getProjection().fromScreenLocation(new Point((int) (mRectangeBegin.x + x) / 2, (int) (mRectangeBegin.y + y) / 2));
            mCircle.setCenter(midLatLng);
            mCircle.setRadius(AMapUtils.calculateLineDistance(beginLatLng, endLatLng) / 2);

            // Copied so that iterator.remove changes only this list, not the map's.
            List<Marker> beforeFilter = new ArrayList<>(aMap.getMapScreenMarkers());

            ArrayList<TSMarker> tsMarkers = new ArrayList<>();


            for (Iterator<Marker> iterator = beforeFilter.iterator(); iterator.hasNext(); ) {
                Marker m = iterator.next();
                // A cluster counts when its marker position is inside the circle, and then all of
                // its items are taken.
                if (mCircle.contains(m.getPosition())) {

                    Object o = m.getObject();
                    // Markers whose object is not a Cluster, such as those from addOneMarker,
                    // which set no object, are dropped.
                    if (o instanceof Cluster) {

                        Cluster c = (Cluster) o;
                        List<TSMarker> items = new ArrayList<>(c.getClusterItems());


                        for (int i = 0; i < items.size(); i++) {

                            TSMarker item = items.get(i);
                            // contains relies on TSMarker.equals, so a point found in two clusters
                            // is listed once and keeps the first cluster's marker.
                            if (!tsMarkers.contains(item)) {
                                item.setMarker(c.getMarker());
                                tsMarkers.add(item);
                            }
                        }

                    } else
                        iterator.remove();
                } else {
                    iterator.remove();
                }
            }
            // Cleared so that later moves without a new press do nothing.
            mRectangeBegin = null;

            if (tsMarkers.isEmpty()) {
                mCircle.remove();
            } else {
                showSelectMarkerList(tsMarkers, R.string.drag_to_select_user);
                mCircle.remove();
            }


        }
    }

    /**
     * While this action mode is active, scroll, zoom and rotate gestures are off, which makes the
     * touch listener treat drags as selections.
     */
    private void enterSelectMode() {

        if (aMap == null)
            return;

        actionMode = getActivity().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                aMap.getUiSettings().setScrollGesturesEnabled(false);
                aMap.getUiSettings().setZoomGesturesEnabled(false);
                aMap.getUiSettings().setRotateGesturesEnabled(false);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the mode restores all three gestures and removes any leftover circle, so
                // the map returns to normal panning.
                aMap.getUiSettings().setScrollGesturesEnabled(true);
                aMap.getUiSettings().setZoomGesturesEnabled(true);
                aMap.getUiSettings().setRotateGesturesEnabled(true);

                if (mCircle != null) {
                    mCircle.remove();
                    mCircle = null;
                }
            }
        });
        // The title is set only when the activity actually returned an action mode.
        if (actionMode != null)
            actionMode.setTitle(R.string.drag_to_select_user);
    }
}
