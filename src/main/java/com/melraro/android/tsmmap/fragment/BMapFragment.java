/*
 * Hosts a Baidu map inside a support Fragment and implements TSMap on top of it. onCreateView
 * restores the last saved center and zoom, onViewCreated wires up the location client, the
 * geocoder and a ClusterManager, and onPause saves the center again. Callers pass TSMarker lists
 * to setMarkers, which wraps each one in the inner BMarker so the cluster manager can group and
 * draw them. Tapping a cluster either zooms in or lists its members. Tapping a single point opens
 * a dialog whose address arrives later through a reverse geocode, passed from
 * onGetReverseGeoCodeResult to showMarkerInfo over the static publisher subject.
 */
package com.melraro.android.tsmmap.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.clusterutil.clustering.ClusterItem;
import com.baidu.mapapi.clusterutil.clustering.ClusterManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.melraro.android.tsmmap.GPSConvertor;
import com.melraro.android.tsmmap.R;
import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.listener.OnVideoPlayListener;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * description: 百度地图
 */
public class BMapFragment extends Fragment implements TSMap, BDLocationListener, OnGetGeoCoderResultListener {

    /**
     * Icon bitmaps shared by every BMarker of every fragment instance; they are decoded lazily on
     * first need and never reset in this class.
     */
    static Bitmap online;
    static Bitmap offline;

    /**
     * Maps a clicked map overlay to its TSMarker for the marker click handler; a lookup miss means
     * no info window is shown.
     */
    private Map<Object, TSMarker> mMarkers = new HashMap<>();
    /**
     * Descriptors held here are recycled and dropped in onDestroyView.
     */
    private SparseArray<BitmapDescriptor> mResourceCache = new SparseArray<>();
    private OnAttachInfoWindowListener listener;
    private MapView mMapView;
    private LocationClient mLocClient;
    private GeoCoder mSearch;
    private ClusterManager<BMarker> mClusterManager;
    /**
     * Set when no saved position exists, so the first marker given to setMarkers decides where the
     * map first looks; it is cleared after that one pan.
     */
    private boolean mNeedPanToFirstMarker;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMapCollectCallback mMapCollectCallback;
    private OnVideoPlayListener mOnVideoPlayListener;

    /**
     * Initializes the SDK with the application context, which must happen before any MapView is
     * built. It then stores options with a -20 overlook, zoom 15 and no compass or zoom buttons in
     * the arguments under the "options" key.
     */
    public static final BMapFragment newInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(applicationContext);
        // 创建地图配置项
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.overlook(-20).zoom(15);
        BaiduMapOptions options = new BaiduMapOptions()
                .mapStatus(builder.build())
                .compassEnabled(false)
                .zoomControlsEnabled(false);
        BMapFragment fragment = new BMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("options", options);
        fragment.setArguments(args);
        return fragment;
    }
    //region Life Cycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaiduMapOptions options;
        // After a restore the options come from the saved state; on a fresh start they are built
        // from the position saved in onPause.
        if (savedInstanceState != null) {
            options = savedInstanceState.getParcelable("options");
        } else {
            options = new BaiduMapOptions()
                    .compassEnabled(false)
                    .zoomControlsEnabled(false);

            float lat = getActivity().getPreferences(Context.MODE_PRIVATE).getFloat("LAT", 0);
            float lng = getActivity().getPreferences(Context.MODE_PRIVATE).getFloat("LNG", 0);
            if (lat != 0 && lng != 0) {
                double latlng[] = new double[] {
                        lat,
                        lng
                };
                GPSConvertor.bd_encrypt(latlng);
                float zoom = getActivity().getPreferences(Context.MODE_PRIVATE).getFloat("ZOOM", 0);

                MapStatus.Builder builder = new MapStatus.Builder();
                builder.zoom(zoom);
                builder.target(new LatLng(latlng[0], latlng[1]));
                options.mapStatus(builder.build());
            } else {
                mNeedPanToFirstMarker = true;
            }
        }

        // 创建地图配置项
        options = new BaiduMapOptions()
                .compassEnabled(false)
                .zoomControlsEnabled(false);

        // onPause saves the center after GPSConvertor.bd_decrypt; here the stored pair goes
        // through bd_encrypt before it becomes the target. Zero is the default for a missing key,
        // so if LAT or LNG reads 0, as on a first launch, the map instead pans to the first
        // marker.
        float lat = getActivity().getPreferences(Context.MODE_PRIVATE).getFloat("LAT", 0);
        float lng = getActivity().getPreferences(Context.MODE_PRIVATE).getFloat("LNG", 0);
        if (lat != 0 && lng != 0) {
            double latlng[] = new double[] {
                    lat,
                    lng
            };
            GPSConvertor.bd_encrypt(latlng);
            // If LAT and LNG exist but ZOOM does not, the zoom is 0.
            float zoom = getActivity().getPreferences(Context.MODE_PRIVATE).getFloat("ZOOM", 0);

            MapStatus.Builder builder = new MapStatus.Builder();
            builder.zoom(zoom);
            builder.target(new LatLng(latlng[0], latlng[1]));
            options.mapStatus(builder.build());
        } else {
            mNeedPanToFirstMarker = true;
        }

        // The map view is built in code from these options and placed at index 0 of the inflated
        // FrameLayout, so the layout's location button draws above it.
        mMapView = new MapView(getActivity(), options);
        mMapView.onCreate(getActivity(), savedInstanceState);
        // The callback field is read when loading ends, so setOnMapLoadedCallback works any time
        // before then.
        mMapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (mOnMapLoadedCallback != null) {
                    mOnMapLoadedCallback.onMapLoaded();
                }
            }
        });
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.bmap_layout, container, false);
        root.addView(mMapView, 0);
        root.findViewById(R.id.request_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onReceiveLocation stops the client after each fix, so it is started again here
                // before a new fix is requested. Before onViewCreated the client is null and the
                // tap does nothing.
                if (mLocClient != null) {
                    if (!mLocClient.isStarted()) {
                        mLocClient.start();
                    }
                    mLocClient.requestLocation();
                }
            }
        });
        return root;
    }


    /**
     * Builds a one-shot request: a scan span of 0 gives a single fix per requestLocation, and
     * bd09ll results are handed to the map as they are in onReceiveLocation.
     */
    private LocationClientOption initLocationOpt() {
        LocationClientOption locationOption = new LocationClientOption();
        locationOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，设置定位模式，高精度，低功耗，仅设备
        String tempcoor = "bd09ll";
        locationOption.setCoorType(tempcoor);
        //可选，设置返回的定位结果坐标系
        int span = 0;
        locationOption.setScanSpan(span);
        //可选，设置发起定位请求的间隔，0即仅定位一次
        locationOption.setIsNeedAddress(true);
        //可选，设置是否需要地址信息
        locationOption.setOpenGps(true);
        //可选，设置是否使用gps
        locationOption.setLocationNotify(false);
        //可选，设置是否当gps有效时按照1S1次频率输出GPS结果
        locationOption.setIsNeedLocationDescribe(false);
        //可选，设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        locationOption.setIsNeedLocationPoiList(false);
        //可选，设置是否需要POI结果，可以在BDLocation.getPoiList里得到
        locationOption.setIgnoreKillProcess(false);
        //可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程
        locationOption.SetIgnoreCacheException(false);
        //可选，设置是否忽略缓存异常
        locationOption.setEnableSimulateGps(false);
        //可选，设置是否允许gps仿真结果
        return locationOption;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaiduMap map = mMapView.getMap();
        // 开启定位图层
        map.setMyLocationEnabled(true);

        MyLocationConfiguration configuration = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,//定位图层显示方式
                true, //是否允许显示方向信息
                null); //用户自定义定位图标
        map.setMyLocationConfigeration(configuration);

        // The client is only configured and registered here; it is started later, when the
        // location button is tapped.
        mLocClient = new LocationClient(getActivity());
        LocationClientOption locationOption = initLocationOpt();
        mLocClient.setLocOption(locationOption);
        mLocClient.registerLocationListener(this);

        // One info-window view is reused across taps, and it is detached from any old parent
        // before it is shown again.
        mInfoWnd = LayoutInflater.from(getActivity()).inflate(R.layout.infowindow, null, false);

        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker markerOverlay) {
                // A tap on the marker whose window is open closes that window. The finally block
                // clears the field on both paths, so the next tap on the same marker opens the
                // window again.
                if (mShowInfoWindowMarker != null) {
                    mMapView.getMap().hideInfoWindow();
                    try {
                        if (mShowInfoWindowMarker == markerOverlay) {
                            return true;
                        }
                    } finally {
                        mShowInfoWindowMarker = null;
                    }
                }

                TSMarker marker = mMarkers.get(markerOverlay);
                if (marker != null) {
                    ViewParent parent = mInfoWnd.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup)parent).removeView(mInfoWnd);
                    }

                    mMapView.getMap().showInfoWindow(new InfoWindow(mInfoWnd, markerOverlay.getPosition(), -100));
                    mShowInfoWindowMarker = markerOverlay;

                    // The address is looked up only when the marker has none yet.
                    if (TextUtils.isEmpty(marker.getLastFormatedAddress())) {
                        mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                                        .location(markerOverlay.getPosition()));
                    }
                }
                return true;
            }
        });

        map.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A plain map tap forgets the open marker and reports the tapped point to the
                // collect callback.
                mShowInfoWindowMarker = null;
                if (mMapCollectCallback != null) {
                    mMapCollectCallback.onMapCollect(latLng.latitude, latLng.longitude);
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        mClusterManager = new ClusterManager<>(getActivity(), map);
        // Hands marker clicks to the cluster manager, which then calls the cluster and item
        // listeners set below.
        map.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener((cluster) -> {
            // Below the maximum zoom, a cluster tap zooms one level in around the cluster, for
            // example from 17 to 18. At the maximum the points cannot split further, so their
            // titles are listed in a dialog instead.
            if (map.getMapStatus().zoom < map.getMaxZoomLevel()) {
                map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(cluster.getPosition(), map.getMapStatus().zoom + 1));
            } else {
                // Copied into a list so the adapter and the click handler can index the items;
                // they are BMarker instances from setMarkers, which makes the casts hold.
                ArrayList<ClusterItem> list = new ArrayList<>(cluster.getItems());
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.these_points_in_the_cluster))
                        .setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return list.size();
                            }

                            @Override
                            public Object getItem(int position) {
                                return list.get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // Rows reuse convertView when the list hands one back; each row is
                                // a single TextView, so the cast holds.
                                if (convertView == null) {
                                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                                }
                                ((TextView) convertView).setText(((TSMarker) getItem(position)).getTitle());
                                return convertView;
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the row position, the same index used in list.
                                showMarkerInfo((BMarker) list.get(which));
                            }
                        }).show();
            }
            return false;
        });
        mClusterManager.setOnClusterItemClickListener((bMarker) -> {
            showMarkerInfo(bMarker);
            return true;
        });
        // The geocoder is created last, but every use of it comes from a later tap, so it exists
        // by then.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        // Lets the cluster manager regroup items whenever the map is moved or zoomed.
        map.setOnMapStatusChangeListener(mClusterManager);
    }

    /**
     * Opens a dialog with the marker title and fills in the address once a reverse geocode
     * answers.
     */
    final void showMarkerInfo(BMarker bMarker) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.infowindow, null, false);
        TextView titleTV = (TextView) view.findViewById(R.id.marker_title);
        TextView addressTV = (TextView) view.findViewById(R.id.marker_address);
        // The request is sent before subscribing. Results are delivered on the main thread, which
        // onGetReverseGeoCodeResult asserts, and this click path runs there too, so the
        // subscription is in place before any answer arrives.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                .location(bMarker.getPosition()));
        // Takes only the first result published after this point, from any request; because
        // publisher is static, that may be another marker's or another fragment's answer.
        Disposable disposable = publisher
                .firstOrError()
                .subscribe(new Consumer<ReverseGeoCodeResult>() {
                    @Override
                    public void accept(ReverseGeoCodeResult result) throws Exception {
                        double distance = DistanceUtil.getDistance(result.getLocation(), bMarker.getPosition());
                        // A result more than 60 metres from this marker is treated as another
                        // request's answer and dropped: 45 m fills in the address, while 75 m
                        // leaves it blank. Because firstOrError has already ended the stream, no
                        // later result is taken.
                        if (distance > 60) {
                            return;
                        }
                        String address = result.getAddress();
                        addressTV.setText(address);
                    }
                });
        titleTV.setText(bMarker.marker.getTitle());
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .show();
        // Disposing on dismiss drops the subscription if no result has come yet, so a closed
        // dialog receives nothing.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                disposable.dispose();
            }
        });
        // The listener receives the dialog after it is shown, along with the wrapped TSMarker and
        // the inflated view as its root.
        if (listener != null) {
            listener.onAttachInfoWindow(alertDialog, bMarker.marker, (ViewGroup) view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //在fragment执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        //在fragment执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
        // Saves the current center, after bd_decrypt, and the zoom so onCreateView can restore
        // them through bd_encrypt. commit writes synchronously, and all three values are stored as
        // floats.
        MapStatus mapStatus = mMapView.getMap().getMapStatus();
        double[] latLngs = new double[] {
                mapStatus.target.latitude,
                mapStatus.target.longitude
        };
        GPSConvertor.bd_decrypt(latLngs);
        getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putFloat("LAT", (float) latLngs[0])
                .putFloat("LNG", (float) latLngs[1])
                .putFloat("ZOOM", mapStatus.zoom)
                .commit();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is cleared and its location layer turned off before the view is destroyed. The
        // location client is then unregistered and stopped, so this view gets no more fixes.
        mMapView.getMap().clear();
        mMapView.getMap().setMyLocationEnabled(false);
        mMapView.onDestroy();
        mLocClient.unRegisterLocationListener(this);
        mLocClient.stop();
        // Recycles every cached descriptor and then empties the cache.
        for (int i = 0; i < mResourceCache.size(); ++i) {
            BitmapDescriptor descriptor = mResourceCache.valueAt(i);
            descriptor.recycle();
        }
        mResourceCache.clear();
        super.onDestroyView();
    }

    //endregion


    //region Part of interface TSMap implement

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
    }

    @Override
    public void setOnMapCollectCallback(OnMapCollectCallback callback) {
        mMapCollectCallback = callback;
    }

    @Override
    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        mOnVideoPlayListener = listener;
    }

    /**
     * Animates to the point at zoom 18; panTo2 changes only the target.
     */
    @Override
    public void panTo(float lat, float lng) {
        LatLng point = new LatLng(lat, lng);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(point).zoom(18.0f);
        mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * Sets only the target, with no zoom in the builder.
     */
    @Override
    public void panTo2(float lat, float lng) {
        LatLng point = new LatLng(lat, lng);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(point);
        mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * Replaces all cluster items with wrappers of the given markers. An empty list clears the
     * points and leaves mNeedPanToFirstMarker set for a later call.
     */
    @Override
    public void setMarkers(ArrayList<TSMarker> markers) {
        try {
            mClusterManager.clearItems();
            for (int i = 0; i < markers.size(); i++) {
                BMarker bMarker = new BMarker(markers.get(i));
                mClusterManager.addItem(bMarker);

                // Only the first marker of the first list after a start without a saved position
                // triggers this pan.
                if (mNeedPanToFirstMarker) {
                    mNeedPanToFirstMarker = false;
                    mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(bMarker.getPosition()));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            mClusterManager.cluster();
        }
    }

    /**
     * The marker whose info window is showing, or null; it is compared by identity on the next
     * tap.
     */
    private Marker mShowInfoWindowMarker;
    private View mInfoWnd;

    @Override
    public void setOnAttachInfoWindowListener(OnAttachInfoWindowListener listener) {
        this.listener = listener;
    }

    /**
     * 定位SDK监听函数
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        // Ignores empty results and fixes that arrive before the map view exists.
        if (location == null || mMapView == null) {
            return;
        }
        // Direction is fixed at 100 rather than read from the fix.
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(100).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
        mMapView.getMap().setMyLocationData(locData);
        // Stopping after one fix keeps the client idle until the next button tap restarts it.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(point).zoom(18.0f);
        mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    @Override
    public void startActionMode(int action) {

    }

    @Override
    public void finishActionMode() {

    }

    /**
     * Static, so one subject connects the geocoder results of every instance with every open
     * marker dialog.
     */
    private static PublishSubject<ReverseGeoCodeResult> publisher = PublishSubject.create();
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // Failed or empty lookups publish nothing, so a waiting dialog keeps a blank address until
        // another result arrives or the dialog is dismissed.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }
        Assert.assertTrue(Looper.getMainLooper().getThread() == Thread.currentThread());
        publisher.onNext(result);
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    /**
     * Adapts a TSMarker to a cluster item: every TSMarker call is forwarded to the wrapped marker,
     * and the position and icon are derived from it.
     */
    public class BMarker implements ClusterItem, TSMarker {
        final TSMarker marker;
        private BitmapDescriptor desc;

        public BMarker(TSMarker marker) {
            this.marker = marker;
        }

        @Override
        public LatLng getPosition() {
            // If reading getFixedLatLng throws, the item is placed at 0,0 instead of failing the
            // clustering.
            try {
                return new LatLng(marker.getFixedLatLng()[0], marker.getFixedLatLng()[1]);
            } catch (Exception e) {
                return new LatLng(0, 0);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }

        @Override
        public BitmapDescriptor getBitmapDescriptor() {
            // The bitmaps are decoded once with inSampleSize 2, which halves width and height, and
            // are shared. The descriptor is chosen by isOnline on the first call and cached, so
            // later status changes do not alter this wrapper's icon.
            if (desc == null) {
                if (online == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    online = BitmapFactory.decodeResource(getResources(), R.drawable.user_online, options);
                }
                if (offline == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    offline = BitmapFactory.decodeResource(getResources(), R.drawable.user_offline, options);
                }

                desc = BitmapDescriptorFactory.fromBitmap(isOnline() ? online : offline);
            }
            return desc;
        }

        @Override
        public Object getMarker() {
            return marker.getMarker();
        }

        @Override
        public Object getObject() {
            return marker.getObject();
        }

        @Override
        public void setMarker(Object marker) {
            this.marker.setMarker(marker);
        }

        @Override
        public void setLastFormatedAddress(String formatedAddress) {
            this.marker.setLastFormatedAddress(formatedAddress);
        }

        @Override
        public String getLastFormatedAddress() {
            return this.marker.getLastFormatedAddress();
        }

        @Override
        public String getTitle() {
            return marker.getTitle();
        }

        @Override
        public float[] getFixedLatLng() {
            return marker.getFixedLatLng();
        }

        @Override
        public long getUTCMillis() {
            return marker.getUTCMillis();
        }

        @Override
        public boolean isOnline() {
            return marker.isOnline();
        }
    }

    /**
     * Adds a standalone overlay outside the clusters and returns it as an opaque handle;
     * removeMarker expects that same object and casts it back to Marker.
     */
    @Override
    public Object addOneMarker(int drawableResourceId, double lat, double lng) {
        if (mMapView.getMap() == null) {
            return null;
        }
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromResource(drawableResourceId));
        options.position(new LatLng(lat, lng));
        return mMapView.getMap().addOverlay(options);
    }

    @Override
    public void removeMarker(Object marker) {
        if (mMapView.getMap() == null) {
            return;
        }
        ((Marker) marker).remove();
    }
    //endregion
}
