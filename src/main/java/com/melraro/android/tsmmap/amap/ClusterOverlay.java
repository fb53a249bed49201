/*
 * Groups TSMarker items into clusters by their distance on screen at the current zoom and shows
 * one AMap marker for each cluster. The constructor copies the items and installs the overlay as
 * the map's camera and marker listener, but it builds no clusters. setMarkers replaces the items
 * and rebuilds at once. onCameraChangeFinish rebuilds only when the zoom differs from the one
 * recorded by the last rebuild. The renderer and the click listener are read at rebuild and tap
 * time, so set them before items arrive.
 */
package com.melraro.android.tsmmap.amap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.melraro.android.tsmmap.TSMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the markers whose screen points lie within clusterSize pixels of a group's first one,
 * shows one map marker per group (tagged with its Cluster, its icon from the renderer with the
 * count on it), sends a tap on it to the click listener, and regroups when the zoom changes.
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
    private final AMap mAMap;
    private final Context mContext;
    private final int mClusterSize;
    private List<TSMarker> mItems;
    private final List<Cluster> mClusters = new ArrayList<>();
    private ClusterRender mClusterRender;
    private ClusterClickListener mClusterClickListener;
    private float mZoom;

    public ClusterOverlay(AMap amap, List<TSMarker> items, int clusterSize, Context context) {
        mAMap = amap;
        // Copied, so later changes to the caller's list do not reach the overlay.
        mItems = new ArrayList<>(items);
        mClusterSize = clusterSize;
        mContext = context;
        // These setters replace any camera or marker listener set on the map before.
        amap.setOnCameraChangeListener(this);
        amap.setOnMarkerClickListener(this);
    }

    public void setClusterRenderer(ClusterRender render) {
        mClusterRender = render;
    }

    public void setOnClusterClickListener(ClusterClickListener listener) {
        mClusterClickListener = listener;
    }

    public void setMarkers(ArrayList<TSMarker> markers) {
        mItems = new ArrayList<>(markers);
        assignClusters();
    }

    private void assignClusters() {
        // Old markers are removed from the map before the list is cleared, otherwise they would
        // stay drawn with nothing holding them.
        for (Cluster c : mClusters) {
            c.getMarker().remove();
        }
        mClusters.clear();
        // Recorded so onCameraChangeFinish can tell a zoom change from a pan.
        mZoom = mAMap.getCameraPosition().zoom;
        Projection projection = mAMap.getProjection();
        for (TSMarker item : mItems) {
            LatLng latLng = new LatLng(item.getFixedLatLng()[0], item.getFixedLatLng()[1]);
            Point p = projection.toScreenLocation(latLng);
            Cluster cluster = null;
            for (Cluster c : mClusters) {
                Point cp = projection.toScreenLocation(c.getCenterLatLng());
                // Greedy: an item joins the first cluster whose centre is strictly closer than
                // mClusterSize pixels, so the grouping depends on item order. With size 100 and a
                // centre at (0,0), an item at (30,40) is 50 px away and joins it; one at (60,80)
                // is exactly 100 px away and starts its own cluster.
                if (Math.hypot(p.x - cp.x, p.y - cp.y) < mClusterSize) {
                    cluster = c;
                    break;
                }
            }
            if (cluster == null) {
                cluster = new Cluster(latLng);
                mClusters.add(cluster);
            }
            cluster.addClusterItem(item);
        }
        for (Cluster c : mClusters) {
            TextView icon = new TextView(mContext);
            icon.setGravity(Gravity.CENTER);
            icon.setTextColor(Color.BLACK);
            // A lone item gets no count, only the rendered background.
            if (c.getClusterCount() > 1) {
                icon.setText(String.valueOf(c.getClusterCount()));
            }
            if (mClusterRender != null) {
                icon.setBackground(mClusterRender.getDrawAble(c));
            }
            Marker marker = mAMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(c.getCenterLatLng()).title(String.valueOf(c.getClusterCount()))
                    .icon(BitmapDescriptorFactory.fromView(icon)));
            // The cluster rides on the marker so onMarkerClick can recover its items.
            marker.setObject(c);
            c.setMarker(marker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Taps on markers that carry no cluster, and any tap while no listener is set, return
        // false so they are not consumed.
        if (!(marker.getObject() instanceof Cluster) || mClusterClickListener == null) {
            return false;
        }
        return mClusterClickListener.onClick(marker, ((Cluster) marker.getObject()).getClusterItems());
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Panning keeps the zoom and so keeps the groups, even though screen positions shift.
        if (cameraPosition.zoom != mZoom) {
            assignClusters();
        }
    }
}
