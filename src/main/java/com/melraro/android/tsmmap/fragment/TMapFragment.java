/*
 * Shows a Tianditu map in a fragment with the user's location, clustered user markers, an address
 * dialog per marker, and a mode for picking one point by tapping. Host code drives it through
 * TSMap: setMarkers replaces the cluster items, the panTo methods move the view, and addOneMarker
 * and removeMarker manage standalone overlays. A marker tap goes to showMarkerInfo, which starts a
 * reverse geocode and fills the dialog when onGeoDecodeResult publishes the address on a shared
 * subject. startActionMode routes taps to onTapListener, which places a single SignOverlay;
 * confirming reports its coordinates to the collect callback, and ending the mode removes it.
 */
package com.melraro.android.tsmmap.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tianditu.android.maps.GeoPoint;
import com.tianditu.android.maps.MapController;
import com.tianditu.android.maps.MapView;
import com.tianditu.android.maps.MyLocationOverlay;
import com.tianditu.android.maps.Overlay;
import com.tianditu.android.maps.TGeoAddress;
import com.tianditu.android.maps.TGeoDecode;
import com.tianditu.android.maps.overlay.MarkerOverlay;
import com.tianditu.android.maps.renderoption.DrawableOption;
import com.tmap.clusterutil.clustering.ClusterItem;
import com.tmap.clusterutil.clustering.ClusterManager;
import com.tmap.clusterutil.projection.LatLng;
import com.tmap.clusterutil.ui.TMapView;
import com.melraro.android.tsmmap.R;
import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.listener.OnVideoPlayListener;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import junit.framework.Assert;

public class TMapFragment extends Fragment implements TSMap, TGeoDecode.OnGeoResultListener, TMapView.OnTapListener {

    private static final String TAG = "TMapFragment";
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private TGeoDecode mGeoDecode;
    private OnAttachInfoWindowListener listener;

    /**
     * Static, so one subject is shared by every instance of the fragment; each decode result is
     * pushed here and taken by whichever info dialog is subscribed at that moment.
     */
    private static PublishSubject<TGeoAddress> publisher = PublishSubject.create();
    private TMapView mMapView;
    private ClusterManager<TMarker> mClusterManager;

    /**
     * Set true in onViewCreated and cleared by setMarkers after it animates to the first marker,
     * so the automatic pan happens once per created view.
     */
    private boolean mNeedPanToFirstMarker;
    private ActionMode actionMode;

    private OnMapCollectCallback onMapCollectCallback;
    /**
     * The single pin placed during select mode, or null when no pin is placed.
     */
    private SignOverlay signOverlay;

    public static TMapFragment newInstance(Context context) {
        return new TMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tmap_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNeedPanToFirstMarker = true;
        mMapView = view.findViewById(R.id.map_view);
        MapController mapController = mMapView.getController();
        mMapView.setLogoPos(1);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setLogoPos(0);
        mClusterManager = new ClusterManager<>(getActivity(), mMapView);
        // Below max zoom it centers on the cluster and zooms one level, e.g. level 12 to 13, then
        // re-clusters so the group can split at the new scale; at max zoom it cannot split
        // further, so it lists the items instead.
        mClusterManager.setOnClusterClickListener(cluster -> {
            int z = mMapView.getZoomLevel();
            if (z < mMapView.getMaxZoomLevel()) {
                mMapView.getController().setCenter(cluster.getPosition());
                mMapView.getController().setZoom(z + 1);
                mClusterManager.cluster();
            } else {
                // Copied into a list so the adapter and the click handler can index the same items
                // by position.
                ArrayList<TMarker> markers = new ArrayList<>(cluster.getItems());
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.these_points_in_the_cluster))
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
                                // A recycled row view is reused as is; a row is inflated only when
                                // none is passed in.
                                if (convertView == null) {
                                    convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                                }
                                ((TextView) convertView).setText(((TMarker) getItem(position)).getTitle());
                                return convertView;
                            }
                        }, (dialog, which) -> {
                            // which is the tapped row's position, the same index the adapter used
                            // for that row.
                            showMarkerInfo(markers.get(which));
                        }).show();
            }
            return true;
        });

        mClusterManager.setOnClusterItemClickListener(marker -> {
            showMarkerInfo(marker);
            return true;
        });

        (mMyLocation = new MyLocationOverlay(getActivity(), mMapView) {

            @Override
            public boolean onTap(GeoPoint geoPoint, MapView mapView) {
                if (onMapCollectCallback != null) {
                    // Converts the tapped point from microdegrees to degrees, e.g. 30500000
                    // becomes 30.5, before handing it to the collect callback.
                    onMapCollectCallback.onMapCollect(geoPoint.getLatitudeE6() / 1e6, geoPoint.getLongitudeE6() / 1e6);
                }
                return super.onTap(geoPoint, mapView);
            }
        }).enableCompass();

        mMyLocation.enableMyLocation();
        mMapView.addOverlay(mMyLocation);
        GeoPoint gp = mMyLocation.getMyLocation();
        mapController.setCenter(gp);
        mapController.animateTo(gp);
        // Fires only if setOnMapLoadedCallback was called before the view was created; a callback
        // registered later is not called here.
        if (null != mOnMapLoadedCallback) mOnMapLoadedCallback.onMapLoaded();
        // Installs a tap listener that does nothing; enterSelectMode replaces it with
        // onTapListener while a point is being picked.
        mMapView.setOnTapListener(new TMapView.OnTapListener() {
            @Override
            public void onTapListener(MotionEvent e) {

            }
        });
    }

    MyLocationOverlay mMyLocation;

    /**
     * Overlay that draws the selection pin image at one fixed point.
     */
    public class SignOverlay extends Overlay {
        private Drawable mDrawable;
        private DrawableOption mOption;
        private GeoPoint mGeoPoint;

        public SignOverlay(GeoPoint gp) {
            super();
            mDrawable = getResources().getDrawable(R.drawable.map_sign_marker);

            mOption = new DrawableOption();
            // Anchor (0.5, 1.0) puts the bottom center of the image on the point, so the tip of a
            // pin marks the location.
            mOption.setAnchor(.5f, 1.0f);

            mGeoPoint = gp;
        }

        @Override
        public void draw(GL10 gl, MapView mapView, boolean shadow) {
            // Skips the shadow pass so the image is drawn only when shadow is false.
            if (shadow) {
                return;
            }
            mapView.getMapViewRender().drawDrawable(gl, mOption, mDrawable, mGeoPoint);
        }
    }

    /**
     * Adapts a TSMarker to the clustering library: every TSMarker call is forwarded to the wrapped
     * marker, while the cluster position is computed once at construction.
     */
    public class TMarker implements TSMarker, ClusterItem {
        TSMarker marker;
        LatLng latLng;
        Context context;

        public TMarker(TSMarker marker) {
            this.marker = marker;
            // getFixedLatLng is read as [latitude, longitude]; later changes to the wrapped
            // marker's coordinates do not move this cluster item.
            latLng = new LatLng(marker.getFixedLatLng()[0], marker.getFixedLatLng()[1]);
            // getContext is dereferenced here, so a TMarker can only be built while the fragment
            // is attached.
            context = TMapFragment.this.getContext().getApplicationContext();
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
            marker.setLastFormatedAddress(formatedAddress);
        }

        @Override
        public String getLastFormatedAddress() {
            return marker.getLastFormatedAddress();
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

        @Override
        public LatLng getPosition() {
            return latLng;
        }

        @Override
        public Drawable getDrawable() {
            // Both bitmaps are decoded lazily into BMapFragment's static fields and then reused by
            // every marker; inSampleSize 2 halves each side, so a 64x64 icon decodes to 32x32 and
            // takes a quarter of the memory.
            if (null == BMapFragment.online) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                BMapFragment.online = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_online, options);
            }
            if (null == BMapFragment.offline) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                BMapFragment.offline = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_offline, options);
            }
            // Each call wraps the shared bitmap in a new drawable, chosen by the marker's online
            // state.
            Bitmap bitmap = this.isOnline() ? BMapFragment.online : BMapFragment.offline;
            return new BitmapDrawable(bitmap);
        }
    }

    /**
     * The title is set at once, while the address arrives later from the reverse geocode.
     */
    private void showMarkerInfo(TMarker marker) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.infowindow, null, false);
        TextView marker_title = view.findViewById(R.id.marker_title);
        TextView marker_address = view.findViewById(R.id.marker_address);
        // The decoder is created on first use and reused; its results come back through
        // onGeoDecodeResult.
        if (mGeoDecode == null) {
            mGeoDecode = new TGeoDecode(this);
        }
        mGeoDecode.search(marker.getPosition());
        // firstOrError takes only the next address published after subscribing, so the dialog
        // shows one result; disposing on dismiss stops a late result from writing into the closed
        // dialog's view.
        final Disposable disposable = publisher.firstOrError().subscribe(tGeoAddress -> marker_address.setText(tGeoAddress.getAddress()));
        marker_title.setText(marker.marker.getTitle());
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(view).show();
        alertDialog.setOnDismissListener(dialog -> disposable.dispose());
        if (null != listener) {
            // Lets the listener add its own content to the dialog's root view.
            listener.onAttachInfoWindow(alertDialog, marker.marker, (ViewGroup) view);
        }
    }

    @Override
    public void onGeoDecodeResult(TGeoAddress address, int errCode) {
        // Only successful results are published; a null address or nonzero error code is dropped
        // and the address field stays empty.
        if (address != null && errCode == 0) {
            // Asserts the main thread, since subscribers set view text directly.
            Assert.assertTrue(Looper.getMainLooper().getThread() == Thread.currentThread());
            publisher.onNext(address);
        }
    }

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        this.mOnMapLoadedCallback = callback;
    }

    @Override
    public void setOnVideoPlayListener(OnVideoPlayListener l) {

    }

    @Override
    @Deprecated
    public void panTo(float latitude, float longitude) {
        // Degrees become microdegrees with truncation, e.g. 30.5 gives 30500000; unlike panTo2
        // this also zooms to the maximum level.
        GeoPoint gp = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
        mMapView.getController().setCenter(gp);
        mMapView.getController().setZoom(mMapView.getMaxZoomLevel());
    }

    @Override
    public void panTo2(float latitude, float longitude) {
        GeoPoint gp = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
        // Only recenters; the zoom level is left as it was.
        mMapView.getController().setCenter(gp);
    }

    @Override
    public void setMarkers(ArrayList<TSMarker> markers) {
        try {
            // Clearing first makes the call replace the marker set rather than append to it.
            mClusterManager.clearItems();
            for (int i = 0; i < markers.size(); i++) {
                TMarker tMarker = new TMarker(markers.get(i));
                mClusterManager.addItem(tMarker);
                // Only the first marker of the first non-empty call after the view was created
                // triggers the animation; an empty list leaves the flag set for a later call.
                if (mNeedPanToFirstMarker) {
                    mNeedPanToFirstMarker = false;

                    mMapView.getController().animateTo(tMarker.getPosition());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } finally {
            // Runs even after a failure, so the map shows whatever items were added.
            mClusterManager.cluster();
        }
    }

    @Override
    public void setOnAttachInfoWindowListener(OnAttachInfoWindowListener listener) {
        this.listener = listener;
    }

    @Override
    public void finishActionMode() {
        // Finishing the mode runs onDestroyActionMode, which restores tap handling and removes the
        // pin.
        if (actionMode != null)
            actionMode.finish();
    }

    @Override
    public void startActionMode(int action) {
        enterSelectMode();
    }

    @Override
    public Object addOneMarker(int resource, double latitude, double longitude) {
        // Standalone overlay outside the clusters; the returned object is the handle removeMarker
        // takes.
        MarkerOverlay markerOverlay = new MarkerOverlay();

        GeoPoint geoPoint = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
        markerOverlay.setIcon(getResources().getDrawable(resource));
        markerOverlay.setPosition(geoPoint);

        mMapView.addOverlay(markerOverlay);

        return markerOverlay;
    }

    @Override
    public void removeMarker(Object marker) {
        // null is ignored; any other value must be an Overlay such as addOneMarker returns, or the
        // cast throws ClassCastException.
        if (marker == null) {
            return;
        }

        Overlay overlay = (Overlay) marker;

        mMapView.removeOverlay(overlay);
    }

    @Override
    public void setOnMapCollectCallback(OnMapCollectCallback callback) {
        this.onMapCollectCallback = callback;
    }

    private void enterSelectMode() {
        // Before onViewCreated there is no map to pick a point on, so nothing starts.
        if (mMapView == null) {
            return;
        }

        actionMode = getActivity().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.action_mode_tmap, menu);
                // The first menu item confirms the picked point; onTapListener makes it visible
                // once a pin exists.
                MenuItem item = menu.getItem(0);
                item.setOnMenuItemClickListener(menuItem -> {
                    if (onMapCollectCallback != null) {
                        // Reports the pin's coordinates in degrees, e.g. 30500000 microdegrees
                        // gives 30.5, then ends the mode.
                        onMapCollectCallback.onMapCollect((float) (signOverlay.mGeoPoint.getLatitudeE6() / 1e6), (float) (signOverlay.mGeoPoint.getLongitudeE6() / 1e6));
                    }
                    mode.finish();
                    return true;
                });
                // Double-tap is turned off while picking, and taps are routed to onTapListener to
                // place the pin.
                mMapView.setDoubleTapEnable(false);
                mMapView.setOnTapListener(TMapFragment.this::onTapListener);
                // Each session starts with no pin placed.
                signOverlay = null;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Undoes what onCreateActionMode changed and removes any placed pin.
                mMapView.setDoubleTapEnable(true);
                mMapView.setOnTapListener(null);
                if (signOverlay != null) {
                    mMapView.removeOverlay(signOverlay);
                    signOverlay = null;
                }
            }
        });

        // startActionMode can return null, so the title is set only when the mode actually
        // started.
        if (actionMode != null) {
            actionMode.setTitle("点击地图选点");
        }
    }

    @Override
    public void onTapListener(MotionEvent motionEvent) {
        // Taps made while no action mode has been started are ignored.
        if (actionMode != null) {
            // Converts the tap's screen pixels to a map point.
            GeoPoint geoPoint = mMapView.getProjection().fromPixels((int) motionEvent.getX(), (int) motionEvent.getY());
            // The previous pin is removed first, so at most one pin is on the map.
            if (signOverlay != null) {
                mMapView.removeOverlay(signOverlay);
            }
            signOverlay = new SignOverlay(geoPoint);
            mMapView.addOverlay(signOverlay);

            actionMode.getMenu().getItem(0).setVisible(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops location updates before the view is destroyed; onViewCreated enables a new overlay.
        if (mMyLocation.isMyLocationEnabled()) {
            mMyLocation.disableMyLocation();
        }
        super.onDestroyView();
    }
}
