/*
 * Shows a list of TSMarker items on a Google Map, groups the visible ones into GCluster objects
 * and lets the user drag a box to pick markers. setMarkers stores the full list. calculateClusters
 * then does a greedy distance pass over the visible region, and the resulting clusters are handed
 * to a ClusterManager whose renderer draws an icon for each one. onCameraIdle repeats this pass
 * after every camera stop. In select mode, a transparent overlay turns touches into a polygon on
 * the map. When the drag ends, every cluster under the box is collected into a sorted dialog, and
 * tapping an entry opens an info dialog. Nearly every map call waits for gMap, which is only set
 * once getMapAsync delivers the map.
 */
package com.melraro.android.tsmmap.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.melraro.android.tsmmap.R;
import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.listener.OnVideoPlayListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GMapFragment extends Fragment implements TSMap, GoogleMap.OnCameraIdleListener, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationClickListener {
    private MapView  mapView;

    /**
     * Current camera zoom. Both getScalePerPix and calculateClusters overwrite it on each call, so
     * it is only as fresh as the last clustering pass.
     */
    private float    zoom;
    /**
     * Pixel size of the cluster_radio dimension. Cluster circles are drawn from it, and it also
     * seeds mClusterSize.
     */
    private int      radius;
    /**
     * Set when panTo or panTo2 is called before the map exists, so setUpGMap knows to restore the
     * last saved camera target once the map arrives.
     */
    private boolean  needMoveCamera;
    private GoogleMap                  gMap;
    /**
     * Ground meters covered by one screen pixel at the camera's latitude and zoom, as computed by
     * getScalePerPix.
     */
    private double                     mPXInMeters;
    /**
     * Meters within which an item joins an existing cluster: mPXInMeters times a quarter of
     * mClusterSize. For example, with 152.87 m/px and a 40 px size this gives 152.87 * 40 / 4 =
     * 1528.7 m.
     */
    private double                     mClusterDistance;
    private ClusterManager<GCluster>   mClusterManager;
    /**
     * Icon cache keyed by kind: 0 is a single offline item, 2 a single online item, 3 a cluster of
     * 2 to 4, 4 a cluster of 5 to 9, and 5 a cluster of 10 or more. Each drawable is built once
     * and then reused.
     */
    private SparseArray<Drawable>      mBackDrawAbles = new SparseArray<>();
    private int                        mClusterSize;
    private List<GCluster>             mClusters;
    /**
     * Every marker passed to setMarkers, visible or not. Clustering and box selection both read
     * this list, and setMarkers refills it in place when given a non-null list.
     */
    private List<TSMarker>             mTotalClusterItems = new ArrayList<>();
    /**
     * Set by onDestroyView and reset at the start of each calculateClusters run, so the loop only
     * stops for a destroy that happens while it is running.
     */
    private boolean                    mIsCanceled = false;
    private OnMapCollectCallback       mMapCollectCallback;
    private OnAttachInfoWindowListener listener;
    private OnMapLoadedCallback        mOnMapLoadedCallback;
    private ActionMode                 actionMode;
    private int                        handleAction;
    private Geocoder                   geocoder;
    private View                       rectangleView;
    /**
     * Screen pixel where the current drag started. It is null when no drag is in progress, which
     * makes move and end events no-ops.
     */
    private Point                      mRectangeBegin;
    /**
     * Polygon drawn for the current drag box. It is replaced on each new drag and removed when the
     * drag ends or the action mode closes.
     */
    private Polygon                    mRectangle;
    /**
     * Sort order for the selection dialog: online markers come first, then markers are ordered by
     * title through strCompare.
     */
    private Comparator<TSMarker>       sComparator = new Comparator<TSMarker>() {
        @Override
        public int compare(TSMarker o1, TSMarker o2) {

            if (o1.isOnline() && !o2.isOnline()) {
                return -1;
            } else if (!o1.isOnline() && o2.isOnline()) {
                return 1;
            } else {
                return strCompare(o1.getTitle(), o2.getTitle());
            }
        }

        // True when the first character of the title is in a CJK ideograph, CJK symbol, general
        // punctuation or half/full-width block. Only the first character is examined, and a null
        // or empty title counts as a letter.
        private boolean isNotLetter(String title) {
            if (title == null || title.length() == 0) return false;
            Character.UnicodeBlock block = Character.UnicodeBlock.of(title.charAt(0));
            if (
                    block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                            || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                            || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                            || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                            || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                            || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                return true;
            }
            return false;

        }

        // Titles starting with a letter sort before titles starting with a CJK or punctuation
        // character. Two titles of the same kind are compared lowercased with a Chinese-locale
        // Collator. For example, "abc" sorts before any title that begins with an ideograph.
        private int strCompare(String title1, String title2) {
            boolean isNotLetter = isNotLetter(title1);
            boolean isNotLetter2 = isNotLetter(title2);

            if (isNotLetter == isNotLetter2) {
                return Collator.getInstance(Locale.CHINA).compare(title1.toLowerCase(), title2.toLowerCase());
            } else if (isNotLetter) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * The context argument is ignored, and the fragment is built with no arguments.
     */
    public static GMapFragment newInstance(Context context) {
        return new GMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gmap2, container, false);
        mapView = view.findViewById(R.id.googleMapView);
        rectangleView = view.findViewById(R.id.gMapTransparentView);
        // The overlay starts hidden and only appears in select mode, so the map gets touches
        // normally.
        rectangleView.setVisibility(View.GONE);

        // MapView needs its lifecycle forwarded, and onCreate must come before getMapAsync and
        // onResume.
        mapView.onCreate(savedInstanceState);
        rectangleView.setOnTouchListener((v, event) -> {
            // Scroll gestures are disabled only while the select action mode is active, so this
            // check routes touches to box drawing just during selection. Otherwise the overlay
            // falls back to its own touch handling.
            if (gMap != null && !gMap.getUiSettings().isScrollGesturesEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A drag only starts from a single-finger press. Move and up events still
                        // reach the handlers, which do nothing while mRectangeBegin is null.
                        if (event.getPointerCount() == 1) {
                            onDrawRectangleBegin(event.getX(), event.getY());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onDrawRectangle(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        onDrawRectangleEnd(event.getX(), event.getY());
                        break;
                }
                return true;
            } else {
                return v.onTouchEvent(event);
            }
        });
        geocoder = new Geocoder(getContext());

        // The cluster_radio pixel size is read here, before the map exists, because setUpGMap uses
        // mClusterSize to work out the first clustering distance.
        radius = getResources().getDimensionPixelSize(R.dimen.cluster_radio);
        mClusterSize = radius;
        mClusters = new ArrayList<>();
        // setUpGMap runs from this callback, once the map is ready. Until then gMap and
        // mClusterManager stay null, and the public calls guard on that.
        mapView.getMapAsync(googleMap -> {
            gMap = googleMap;
            setUpGMap();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroyView() {

        if (mapView != null) {
            mapView.onDestroy();
        }
        mIsCanceled = true;

        super.onDestroyView();
    }

    private void setUpGMap() {
        // The first clustering distance comes from the camera the map opens with. onCameraIdle
        // recomputes it later through calculateClusters.
        mPXInMeters = getScalePerPix();
        mClusterDistance = mPXInMeters * (mClusterSize) / 4;
        gMap.getUiSettings().setZoomControlsEnabled(true);
        gMap.getUiSettings().setMapToolbarEnabled(true);
        gMap.getUiSettings().setMyLocationButtonEnabled(true);

        // only the my-location layer needs a location permission
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gMap.setMyLocationEnabled(true);
        }

        // Every plain map tap reports its coordinates to the collect callback, if one is set.
        gMap.setOnMapClickListener(latLng -> {
            if (mMapCollectCallback != null) {
                mMapCollectCallback.onMapCollect(latLng.latitude, latLng.longitude);
            }
        });


        gMap.setOnCameraIdleListener(this);
        gMap.setOnMyLocationButtonClickListener(this);
        gMap.setOnMyLocationClickListener(this);
        // The ClusterManager also serves as the marker click listener, so marker taps go through
        // it.
        MarkerManager markerManager = new MarkerManager(gMap);
        mClusterManager = new ClusterManager<GCluster>(getContext(), gMap, markerManager);
        // Builds the icon for each GCluster before its marker is added. The size used is the
        // number of TSMarkers that calculateClusters put into that cluster.
        DefaultClusterRenderer renderer = new DefaultClusterRenderer<GCluster>(getContext(), gMap, mClusterManager) {

            @Override
            protected void onBeforeClusterItemRendered(GCluster item, MarkerOptions markerOptions) {
                int size = item.getSize();

                Drawable drawable = null;

                // A single item uses an online or offline pin drawable from resources. Larger
                // groups use a filled circle whose color and opacity rise in three bands.
                if (size == 1) {
                    if (item.isOnline()) {
                        drawable = mBackDrawAbles.get(2);
                        if (drawable == null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                drawable = getContext()
                                        .getDrawable(R.drawable.map_maker_1);
                            } else {
                                drawable = getResources().getDrawable(R.drawable.map_maker_1);
                            }

                            mBackDrawAbles.put(2, drawable);
                        }

                    } else {
                        drawable = mBackDrawAbles.get(0);
                        if (drawable == null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                drawable = getContext()
                                        .getDrawable(R.drawable.map_maker_0_offline);
                            } else {
                                drawable = getResources().getDrawable(R.drawable.map_maker_0_offline);
                            }
                            mBackDrawAbles.put(0, drawable);
                        }
                    }
                } else {
                    if (size < 5) {
                        drawable = mBackDrawAbles.get(3);
                        if (drawable == null) {
                            // drawCircle doubles its argument again, so the cached circle bitmap
                            // is 4 * radius pixels square. The TextView below scales it to 2 *
                            // radius.
                            drawable = new BitmapDrawable(null,
                                    drawCircle(radius * 2, Color.argb(159, 210, 154, 6)));
                            mBackDrawAbles.put(3, drawable);
                        }
                    } else if (size < 10) {
                        drawable = mBackDrawAbles.get(4);
                        if (drawable == null) {
                            drawable = new BitmapDrawable(null,
                                    drawCircle(radius * 2, Color.argb(199, 217, 114, 0)));
                            mBackDrawAbles.put(4, drawable);
                        }
                    } else {
                        drawable = mBackDrawAbles.get(5);
                        if (drawable == null) {
                            drawable = new BitmapDrawable(null,
                                    drawCircle(radius * 2, Color.argb(235, 215, 66, 2)));
                            mBackDrawAbles.put(5, drawable);
                        }
                    }
                }

                // When the fragment is detached, getContext cannot back a TextView, so no icon is
                // set and the marker keeps the renderer's default icon.
                if (isAdded()){
                    TextView textView = new TextView(getContext());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                    // A single item shows its pin above its title. A group shows its count
                    // centered on the circle background, fixed at twice cluster_radio on each
                    // side.
                    if (size == 1) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                        textView.setText(item.getTitle());
                    } else {
                        textView.setBackground(drawable);
                        textView.setWidth(getContext().getResources()
                                .getDimensionPixelSize(R.dimen.cluster_radio) * 2);
                        textView.setHeight(getContext().getResources()
                                .getDimensionPixelSize(R.dimen.cluster_radio) * 2);
                        textView.setLayoutParams(new FrameLayout.LayoutParams(getContext()
                                .getResources().getDimensionPixelSize(R.dimen.cluster_radio) * 2,
                                getContext().getResources().getDimensionPixelSize(R.dimen.cluster_radio) * 2));
                        textView.setText(String.valueOf(size));
                    }
                    // makeIcon throws when the measured view is zero-sized, because a bitmap
                    // cannot have zero width or height. In that case only the raw drawable bitmap
                    // is used, and isCameraNameDisplayed stays false.
                    try {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(makeIcon(textView)));
                        item.isCameraNameDisplayed = true;
                    } catch (Throwable e) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) drawable).getBitmap()));
                    }
                }
            }
        };
        mClusterManager.setRenderer(renderer);
        gMap.setOnMarkerClickListener(mClusterManager);

        // The coordinates passed to panTo before the map existed are not kept. Instead, the last
        // position saved in the activity's private preferences is restored at maximum zoom.
        if (needMoveCamera) {
            SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
            double lat = Double.parseDouble(preferences.getString("last-latitude", "0"));
            double lng = Double.parseDouble(preferences.getString("last-longitude", "0"));
            float zoom = preferences.getFloat("last-zoom", 0);

            // A saved value of 0 on either axis counts as nothing saved. For example, lat 0 with
            // lng 10 is skipped as well.
            if (lat != 0 && lng != 0) {

                panTo((float) lat, (float) lng);
            }
            needMoveCamera = false;
        }

        // Fires only after the cluster manager and renderer exist, so a setMarkers call made from
        // this callback can cluster straight away.
        if (mOnMapLoadedCallback != null) {
            mOnMapLoadedCallback.onMapLoaded();
        }

    }

    /**
     * Starts a drag box. It clears any earlier polygon and adds a new one with the start point
     * repeated, which moves and the end then turn into four corners.
     */
    public void onDrawRectangleBegin(float x, float y) {
        if (gMap == null) return;
        if (mRectangle != null) {
            mRectangle.remove();
        }
        mRectangeBegin = new Point((int) x, (int) y);

        LatLng point = gMap.getProjection().fromScreenLocation(mRectangeBegin);

        PolygonOptions rectOptions = new PolygonOptions();
        rectOptions.fillColor(Color.parseColor("#66708090"));
        rectOptions.strokeColor(Color.WHITE);
        rectOptions.strokeWidth(getResources().getDisplayMetrics().density);
        rectOptions.add(
                point, point);
        mRectangle = gMap.addPolygon(rectOptions);

    }

    /**
     * Keeps the polygon in step with the finger. The corners are listed start, (x, start y),
     * current, (start x, y), which walks the box's outline in order so the polygon never
     * self-crosses.
     */
    public void onDrawRectangle(float x, float y) {
        if (gMap == null) return;
        if (mRectangeBegin != null) {
            LatLng point1 = gMap.getProjection().fromScreenLocation(mRectangeBegin);
            LatLng point2 = gMap.getProjection().fromScreenLocation(new Point((int) x, (int) y));
            LatLng point3 = gMap.getProjection().fromScreenLocation(new Point((int) x, mRectangeBegin.y));
            LatLng point4 = gMap.getProjection().fromScreenLocation(new Point(mRectangeBegin.x, (int) y));
            List<LatLng> points = new ArrayList<>();
            points.add(point1);
            points.add(point3);
            points.add(point2);
            points.add(point4);

            mRectangle.setPoints(points);
        }
    }

    /**
     * Sets the final box, then selects every cluster with at least one member inside it.
     * Afterwards the start point is cleared and the polygon removed, whether or not anything was
     * picked.
     */
    public void onDrawRectangleEnd(float x, float y) {
        if (gMap == null) return;
        if (mRectangeBegin != null) {
            LatLng point1 = gMap.getProjection().fromScreenLocation(mRectangeBegin);
            LatLng point2 = gMap.getProjection().fromScreenLocation(new Point((int) x, (int) y));
            LatLng point3 = gMap.getProjection().fromScreenLocation(new Point((int) x, mRectangeBegin.y));
            LatLng point4 = gMap.getProjection().fromScreenLocation(new Point(mRectangeBegin.x, (int) y));
            List<LatLng> points = new ArrayList<>();
            points.add(point1);
            points.add(point3);
            points.add(point2);
            points.add(point4);

            mRectangle.setPoints(points);

            // The bounds come from two opposite corners only, so the box matches whichever
            // direction the drag went.
            LatLngBounds latLngBounds = new LatLngBounds.Builder().include(point1).include(point2).build();
            // Works on a copy, so the iterator removals below never change mTotalClusterItems.
            List<TSMarker> markers = new ArrayList<>(mTotalClusterItems);
            ArrayList<TSMarker> selectedMarkers = new ArrayList<>();

            for (Iterator<TSMarker> iterator = markers.iterator(); iterator.hasNext(); ) {
                TSMarker next = iterator.next();
                float[] fixedLatLng = next.getFixedLatLng();
                LatLng latLng = new LatLng(fixedLatLng[0], fixedLatLng[1]);
                // Only markers inside the box that are linked to a GCluster count. Each such
                // marker adds every item of its cluster not yet selected, so a hit on any member
                // selects the whole group once.
                if (latLngBounds.contains(latLng)) {
                    Object marker = next.getMarker();
                    if (marker instanceof GCluster) {
                        GCluster cluster = (GCluster) marker;
                        List<TSMarker> clusterItems = new ArrayList<>(cluster.getItems());
                        for (int i = 0; i < clusterItems.size(); i++) {
                            if (!selectedMarkers.contains(clusterItems.get(i))) {
                                selectedMarkers.add(clusterItems.get(i));
                            }
                        }
                    } else {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }

            mRectangeBegin = null;
            // When nothing was hit, no dialog is shown. The polygon is removed either way.
            if (selectedMarkers.isEmpty()) {
                mRectangle.remove();
                return;
            }
            showSelectMarkerList(selectedMarkers, R.string.drag_to_select_user);
            mRectangle.remove();
        }
    }

    /**
     * Fills a full disc in a square bitmap whose side is twice the given radius. A 360-degree arc
     * drawn with useCenter covers the whole circle.
     */
    private Bitmap drawCircle(final int radius, final int color) {
        int size = radius * 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        RectF rectF = new RectF(0, 0, size, size);
        // 绘制
        paint.setColor(color);
        canvas.drawArc(rectF, 0, 360, true, paint);
        return bitmap;
    }


    /**
     * Renders a view off-screen into a transparent ARGB bitmap. The unspecified measure specs let
     * the view take its wanted size, and layout is needed before draw, otherwise the view has no
     * bounds.
     */
    public Bitmap makeIcon(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredWidth = v.getMeasuredWidth();
        int measuredHeight = v.getMeasuredHeight();
        v.layout(0, 0, measuredWidth, measuredHeight);
        Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void finishActionMode() {
        if (actionMode != null) {
            rectangleView.setVisibility(View.GONE);
            actionMode.finish();
        }
    }

    @Override
    public void startActionMode(int action) {
        handleAction = action;
        enterSelectMode();
    }

    @Override
    public void setOnMapCollectCallback(OnMapCollectCallback collectCallback) {
        this.mMapCollectCallback = collectCallback;
    }

    /**
     * Greedy clustering over the visible region. Each visible item joins the first existing
     * cluster whose anchor lies within mClusterDistance, and otherwise starts a new cluster
     * anchored on itself. An anchor never moves, so results depend on the order of
     * mTotalClusterItems.
     */
    private void calculateClusters() {
        if (gMap == null) return;
        zoom = gMap.getCameraPosition().zoom;
        mPXInMeters = getScalePerPix();
        mClusterDistance = mPXInMeters * mClusterSize / 4;


        // A pending cancel is cleared here, so a run only stops if onDestroyView fires while the
        // loop is running.
        mIsCanceled = false;

        mClusters.clear();
        LatLngBounds bounds = gMap.getProjection().getVisibleRegion().latLngBounds;
        for (TSMarker item : mTotalClusterItems) {
            if (mIsCanceled) {
                return;
            }
            LatLng latLng = new LatLng(item.getFixedLatLng()[0], item.getFixedLatLng()[1]);
            // Items outside the view are left out, and their setMarker link keeps whatever an
            // earlier pass gave it.
            if (bounds.contains(latLng)) {
                GCluster cluster = getCluster(latLng, mClusters);
                if (cluster != null) {
                    cluster.addClusterItem(item);
                    // Links each item back to its cluster. onDrawRectangleEnd depends on this link
                    // to tell clustered items apart.
                    item.setMarker(cluster);
                } else {
                    // The first item becomes the anchor and is also added as a member, so a new
                    // cluster has size 1.
                    cluster = new GCluster(item);
                    mClusters.add(cluster);
                    cluster.addClusterItem(item);
                    item.setMarker(cluster);
                }
            }
        }


        // The cluster manager receives a copy of the list, so the next pass can clear mClusters
        // without touching the items the manager holds.
        List<GCluster> clusters = new ArrayList<>();
        clusters.addAll(mClusters);

        if (mIsCanceled) {
            return;
        }
        addClusterToMap(clusters);
    }

    @Override
    public Object addOneMarker(int resId, double lat, double lng) {
        if (gMap == null) return null;
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromResource(resId));
        options.position(new LatLng(lat, lng));
        return gMap.addMarker(options);
    }

    @Override
    public void removeMarker(Object m) {
        if (gMap == null) return;
        // The cast throws ClassCastException for anything that did not come from addOneMarker.
        Marker marker = (Marker) m;
        marker.remove();
    }

    /**
     * A group of TSMarkers that stands in for its first, anchor marker. Position, title, state and
     * the marker link are all forwarded to that anchor, while the member list backs getItems and
     * getSize.
     */
    public class GCluster implements TSMarker, ClusterItem, Cluster {

        List<TSMarker>           mClusterItems;
        final TSMarker marker;
        boolean        isCameraNameDisplayed = false;

        public GCluster(TSMarker marker) {
            this.marker = marker;
            this.mClusterItems = new ArrayList<>();
        }


        public void addClusterItem(TSMarker item) {
            mClusterItems.add(item);
        }

        @Override
        public LatLng getPosition() {
            // Any failure reading the anchor's coordinates, such as a null or short array, places
            // the cluster at (0, 0) instead of throwing.
            try {
                return new LatLng(marker.getFixedLatLng()[0], marker.getFixedLatLng()[1]);
            } catch (Exception e) {
                return new LatLng(0,0);
            }
        }


        @Override
        public Collection<TSMarker> getItems() {
            return mClusterItems;
        }

        @Override
        public int getSize() {
            return mClusterItems.size();
        }

        @Override
        public String getSnippet() {
            return getTitle();
        }

        @Override
        public Object getMarker() {
            // Forwards to the anchor. Since calculateClusters links the anchor to this cluster,
            // the cluster and its anchor share one link.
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
        public String getTitle() {
            return marker.getTitle();
        }

        @Override
        public float[] getFixedLatLng() {
            return marker.getFixedLatLng();
        }

        @Override
        public String getLastFormatedAddress() {
            return null;
        }

        @Override
        public void setLastFormatedAddress(String formatedAddress) {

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
     * 获取比例尺
     *
     * @return 地图比例尺
     */
    private double getScalePerPix() {
        if (gMap == null) return 0;
        double latitude = gMap.getCameraPosition().target.latitude;
        zoom = gMap.getCameraPosition().zoom;
        // Web Mercator ground resolution: 156543.03392 meters per pixel at zoom 0 on the equator,
        // scaled by cos(latitude) and halved at each zoom level. For example, latitude 0 at zoom
        // 10 gives 156543.03392 / 1024 ≈ 152.87 m/px.
        return Math.cos(latitude * Math.PI / 180) * 156543.03392 / Math.pow(2, zoom);
    }

    @Override
    public void onCameraIdle() {
        // Rebuilds the clusters for the new view after each camera stop, then asks the manager to
        // re-render them.
        calculateClusters();
        mClusterManager.cluster();
    }


    /**
     * Returns the first cluster within mClusterDistance of latLng, or null for a null list or no
     * match. The scan is linear, so a full pass costs items times clusters.
     */
    private GCluster getCluster(LatLng latLng, List<GCluster> markers) {
        if (markers == null) {
            return null;
        }
        for (GCluster marker : markers) {
            LatLng position = marker.getPosition();
            float[] distance = new float[1];
            Location.distanceBetween(latLng.latitude, latLng.longitude, position.latitude, position.longitude,
                    distance);
            // This straight-line distance in meters is what gets compared with mClusterDistance.
            float v = AMapUtils.calculateLineDistance(new com.amap.api.maps.model.LatLng(latLng.latitude, latLng.longitude), new com.amap.api.maps.model.LatLng(position.latitude, position.longitude));

            if (v < mClusterDistance) {
                return marker;
            }
        }
        return null;
    }

    private void addClusterToMap(List<GCluster> clusters) {
        // Replaces all items in the manager. Nothing is redrawn until cluster() is called by
        // onCameraIdle or setMarkers.
        mClusterManager.clearItems();
        for (GCluster cluster : clusters) {
            mClusterManager.addItem(cluster);
        }
    }

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback loadedCallback) {
        mOnMapLoadedCallback = loadedCallback;
    }

    @Override
    public void setOnAttachInfoWindowListener(OnAttachInfoWindowListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnVideoPlayListener(OnVideoPlayListener listener) {

    }


    private void showSelectMarkerList(ArrayList<TSMarker> markers, @StringRes int msgId) {
        // Sorts the caller's list in place, and the adapter reads that same list, so the dialog
        // rows match the sorted order.
        Collections.sort(markers, sComparator);
        new AlertDialog.Builder(getContext())
                .setTitle(msgId)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return markers.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return markers.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                        }
                        TextView textView = (TextView) convertView;

                        TSMarker marker = (TSMarker) getItem(position);
                        if (marker != null) {
                            // Online markers are drawn in blue and offline markers in grey.
                            if (marker.isOnline()) {
                                textView.setTextColor(Color.parseColor("#03a9f4"));
                            } else {
                                textView.setTextColor(Color.parseColor("#aaaaaa"));
                            }
                        }
                        textView.setText(marker.getTitle());
                        return convertView;
                    }
                }, (dialog, which) -> {
                    // The click index maps straight into the sorted list, because getItemId and
                    // getItem both use the adapter position.
                    showMarkerInfo(markers.get(which));
                }).show();
    }

    private void showMarkerInfo(TSMarker marker) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.infowindow, null, false);
        TextView title = view.findViewById(R.id.marker_title);
        TextView textInfo = view.findViewById(R.id.marker_address);
        // The address line is always hidden, so only the title shows unless the listener adds
        // more.
        textInfo.setVisibility(View.GONE);
        title.setText(marker.getTitle());
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .create();
        if (listener != null) {
            // The listener gets the dialog and the root view before setView and show, so any views
            // it adds appear in the shown dialog.
            listener.onAttachInfoWindow(alertDialog, marker, (ViewGroup) view);
        }
        alertDialog.setView(view);
        alertDialog.show();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false leaves the map's default behavior in place, which centers the camera on
        // the user's location.
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {


    }

    @Override
    public void panTo(float latitude, float longitude) {
        if (gMap != null) {
            float maxZoomLevel = gMap.getMaxZoomLevel();
            gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().zoom(maxZoomLevel).target(new LatLng(latitude, longitude)).build()));
        } else {
            needMoveCamera = true;
        }

    }

    @Override
    public void panTo2(float latitude, float longitude) {
        if (gMap != null) {
            // No zoom is set on the builder, unlike panTo.
            gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(latitude, longitude)).build()));
        } else {
            needMoveCamera = true;
        }

    }

    @Override
    public void setMarkers(ArrayList<TSMarker> list) {
        if (list != null) {
            mTotalClusterItems.clear();
            mTotalClusterItems.addAll(list);
        } else {
            mTotalClusterItems = new ArrayList<>();
        }
        try {
            calculateClusters();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            // No cluster manager before the map is ready; setUpGMap makes it.
            if (mClusterManager != null) mClusterManager.cluster();
        }

    }

    /**
     * Does nothing before the map is ready, so the overlay and action mode never appear without a
     * map behind them.
     */
    private void enterSelectMode() {
        if (gMap == null) return;
        rectangleView.setVisibility(View.VISIBLE);
        actionMode = getActivity().startActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Turning off scroll gestures is also the signal that makes the overlay's touch
                // listener draw boxes instead of passing touches on.
                gMap.getUiSettings().setScrollGesturesEnabled(false);
                gMap.getUiSettings().setZoomGesturesEnabled(false);
                gMap.getUiSettings().setRotateGesturesEnabled(false);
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
                // Restoring the gestures also returns the overlay to pass-through, and the
                // leftover polygon is dropped so the next selection starts fresh.
                gMap.getUiSettings().setScrollGesturesEnabled(true);
                gMap.getUiSettings().setZoomGesturesEnabled(true);
                gMap.getUiSettings().setRotateGesturesEnabled(true);
                rectangleView.setVisibility(View.GONE);
                if (mRectangle != null) {
                    mRectangle.remove();
                    mRectangle = null;
                }
            }
        });

        // startActionMode can return null, for instance when the activity declines the mode, so
        // the title is only set on a real mode.
        if (actionMode != null) {
            actionMode.setTitle(R.string.drag_to_select_user);
        }

    }
}
