/*
 * Exercises the map screen reached from the main screen's EMAP tab, with the AMap engine driven
 * through ShadowAMap. Each test builds the screen from the intent captured in setUp, through
 * start(), which drains the main looper. The helpers read the map's on-screen markers through
 * their Cluster objects. shown() lists device titles, markerOf() finds the marker holding a title,
 * and tapMarker() taps its projected screen point. Device positions come from the PeerUnit records
 * returned by MCUApp.findByPUID. Tests both read those records and, through setLatLng, move
 * devices before the map is built.
 */
package com.melraro.android.mcu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.android.mcu.activity.MainActivityTest;
import com.melraro.android.mcu.Events;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.TestPlatform;
import com.melraro.android.tsmmap.TSMarker;
import com.melraro.android.tsmmap.amap.Cluster;
import com.melraro.android.tsmmap.fragment.AMapFragment;
import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.stubs.amap.ShadowAMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.melraro.android.mcu.TestPlatform.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map with the AMap fragment; its engine is the host's stand-in (ShadowAMap), on which
 * engine(...).tap and touch are a finger. The platform's devices with a position: Main gate
 * (online), Warehouse (offline), East tower (online), Yard gate (offline); Office has none.
 */
@RunWith(RobolectricTestRunner.class)
public class EMapActivityTest {
    private static final String MAIN_GATE = "151000000000000001";
    private static final String WAREHOUSE = "151000000000000002";
    private static final String OFFICE = "151000000000000003";
    private static final String EAST_TOWER = "151000000000000011";

    private MainActivity main;
    /**
     * The intent the EMAP tab started; a test can build several map screens from it, each getting
     * the same extras.
     */
    private Intent emap;

    /** Logs in, opens the main screen with the device tree and taps its EMAP tab. */
    @Before
    public void setUp() throws Exception {
        main = Events.openMain().get();
        click(main.findViewById(R.id.main_item_emap));
        // getNextStartedActivity consumes the recorded intent, so it is kept here for the tests.
        emap = shadowOf(main).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        MCUApp.sMc.close();
    }

    private static ActivityController<EMapActivity> start(Intent intent) {
        ActivityController<EMapActivity> c = Robolectric.buildActivity(EMapActivity.class, intent).setup();
        // setup() leaves messages posted while resuming; idling runs them before the test reads
        // markers or the camera.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private static AMap map(EMapActivity activity) {
        // The fragment is looked up by its container id on every call, so after a rebuild the
        // helpers read the new screen's map.
        return ((AMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_holder)).getMap();
    }

    private static ShadowAMap engine(EMapActivity activity) {
        // extract returns the Robolectric shadow of this AMap; its tap, touch and toScreen act on
        // the map's projection and listeners.
        return (ShadowAMap) Shadow.extract(map(activity));
    }

    private static PeerUnit unit(String puid) {
        return MCUApp.findByPUID(null, puid);
    }

    /** The device markers on the screen: the cluster markers, by the names of their devices. */
    private static List<String> shown(EMapActivity activity) {
        List<String> names = new ArrayList<>();
        for (Marker m : map(activity).getMapScreenMarkers()) {
            // Only markers whose object is a Cluster count as devices; any other marker is
            // skipped.
            if (m.getObject() instanceof Cluster) {
                for (TSMarker item : ((Cluster) m.getObject()).getClusterItems()) {
                    names.add(item.getTitle());
                }
            }
        }
        // A null comparator sorts by natural order, so comparisons do not depend on marker order.
        names.sort(null);
        return names;
    }

    /**
     * Returns the first on-screen marker whose cluster holds the title, which is the shared marker
     * when devices are grouped. A title on no marker fails with an AssertionError.
     */
    private static Marker markerOf(EMapActivity activity, String name) {
        for (Marker m : map(activity).getMapScreenMarkers()) {
            if (m.getObject() instanceof Cluster) {
                for (TSMarker item : ((Cluster) m.getObject()).getClusterItems()) {
                    if (item.getTitle().equals(name)) {
                        return m;
                    }
                }
            }
        }
        throw new AssertionError(name + " not on the map");
    }

    private static void tapMarker(EMapActivity activity, Marker marker) {
        // The marker's LatLng goes through the engine's projection to a screen point, and the tap
        // lands there.
        engine(activity).tap(engine(activity).toScreen(marker.getPosition()));
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> rows(RecyclerView list) {
        // Measuring and laying out by hand at 480x2000 makes the RecyclerView create its children.
        // Only rows that fit that height are returned.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child is cast to TextView, so a row layout wrapped in another view would throw
            // ClassCastException.
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** The colour in the middle of the marker's own icon. */
    private static int iconOf(Marker marker) {
        // Reads the first icon only. The centre pixel is enough to tell apart two icons of
        // different colour, as online and offline are told apart below.
        Bitmap icon = marker.getIcons().get(0).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void mapShowsDevicesInClustersOnlineApartAndKeepsItsCamera() {
        ActivityController<EMapActivity> c = start(emap);
        EMapActivity activity = c.get();
        assertEquals(List.of("East tower", "Main gate", "Warehouse", "Yard gate"), shown(activity));
        // at the start four devices nearby share markers, each titled with its count
        List<Marker> markers = map(activity).getMapScreenMarkers();
        // Fewer than four markers for four devices means at least two share one.
        assertTrue(markers.size() < 4);
        for (Marker m : markers) {
            // Each grouped marker's title is its cluster count as a string, for example "2" for
            // two devices.
            assertEquals(String.valueOf(((Cluster) m.getObject()).getClusterCount()), m.getTitle());
        }
        // closer in each device has its own marker; online and offline look different
        PeerUnit gate = unit(MAIN_GATE), warehouse = unit(WAREHOUSE);
        // Zoom 14, centred midway between Main gate and Warehouse, is expected to split them, so
        // each has its own marker titled "1".
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng((gate.getLat() + warehouse.getLat()) / 2, (gate.getLng() + warehouse.getLng()) / 2), 14));
        assertEquals("1", markerOf(activity, "Main gate").getTitle());
        assertEquals("1", markerOf(activity, "Warehouse").getTitle());
        assertNotEquals(iconOf(markerOf(activity, "Main gate")), iconOf(markerOf(activity, "Warehouse")));

        CameraPosition kept = map(activity).getCameraPosition();
        // Destroying the screen and building a new one from the same intent checks that the camera
        // is kept; the tolerances allow for float rounding.
        c.pause().stop().destroy();
        CameraPosition again = map(start(emap).get()).getCameraPosition();
        assertEquals(kept.zoom, again.zoom, 0.001);
        assertEquals(kept.target.latitude, again.target.latitude, 1e-5);
        assertEquals(kept.target.longitude, again.target.longitude, 1e-5);
    }

    @Test
    public void clusterTapZoomsInThenListsItsDevicesAndOneOpensWithLiveVideo() {
        // Office has no position; placing it exactly on Warehouse makes two devices that no zoom
        // can separate.
        unit(OFFICE).setLatLng(unit(WAREHOUSE).getLat(), unit(WAREHOUSE).getLng());
        EMapActivity activity = start(emap).get();
        AMap map = map(activity);
        float zoom = map.getCameraPosition().zoom;
        // Each tap on the Warehouse cluster must raise the zoom by exactly one level, so a start
        // at zoom z takes max minus z taps. Any other step fails inside the loop.
        while (map.getCameraPosition().zoom < map.getMaxZoomLevel()) {
            tapMarker(activity, markerOf(activity, "Warehouse"));
            assertEquals(++zoom, map.getCameraPosition().zoom, 0.001);
        }
        // at the top zoom the two devices in one place stay together: a tap lists them
        Marker together = markerOf(activity, "Warehouse");
        assertEquals("2", together.getTitle());
        tapMarker(activity, together);
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("Devices here", ((TextView) list.findViewById(R.id.title_txt)).getText().toString());
        // The count reads position over total; Office is expected at index 0 and Warehouse at
        // index 1.
        assertEquals("1/2", ((TextView) list.findViewById(R.id.count_txt)).getText().toString());
        ListView items = list.findViewById(R.id.list);
        assertEquals("Office", ((TSMarker) items.getItemAtPosition(0)).getTitle());
        assertEquals("Warehouse", ((TSMarker) items.getItemAtPosition(1)).getTitle());

        // A null view with position 0 picks Office; idling then lets its device dialog show.
        items.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        Dialog device = ShadowDialog.getLatestDialog();
        assertEquals("Office", ((TextView) device.findViewById(R.id.marker_title)).getText().toString());
        assertEquals("31.24000, 121.49000", ((TextView) device.findViewById(R.id.marker_address)).getText().toString());
        // what the map screen adds to the dialog: its last view
        ViewGroup info = (ViewGroup) device.findViewById(R.id.marker_title).getParent();
        // The live-video row is found as the last child of the title's parent, by position rather
        // than by id.
        TextView live = (TextView) info.getChildAt(info.getChildCount() - 1);
        assertEquals("Live video", live.getText().toString());
        click(live);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MCULiveVideoActivity.class.getName(), started.getComponent().getClassName());
        // The live screen receives the device's video input, whose name differs from the device's
        // name.
        assertEquals("Office lobby", ((InputVideo) started.getParcelableExtra("extra_input_video")).getName());
        assertFalse(device.isShowing());
    }

    @Test
    public void searchFiltersTheDevicesByNameAndATapPansToOne() {
        EMapActivity activity = start(emap).get();
        click(activity.findViewById(R.id.search_marker_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        SearchView search = dialog.findViewById(R.id.search_view);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Each setQuery with submit false fires the text-change filter; "GATE" must match both
        // gates regardless of case.
        search.setQuery("GATE", false);
        assertEquals(List.of("Main gate", "Yard gate"), rows(list));
        search.setQuery("nowhere", false);
        // No match shows the empty view, and the next matching query hides it again.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty).getVisibility());
        search.setQuery("tower", false);
        assertEquals(View.GONE, dialog.findViewById(R.id.empty).getVisibility());
        assertEquals(List.of("East tower"), rows(list));
        click(list.getChildAt(0));
        // Tapping a row both closes the dialog and pans; the camera target must then equal East
        // tower's position within 1e-5.
        assertFalse(dialog.isShowing());
        LatLng target = map(activity).getCameraPosition().target;
        assertEquals(unit(EAST_TOWER).getLat(), target.latitude, 1e-5);
        assertEquals(unit(EAST_TOWER).getLng(), target.longitude, 1e-5);
    }

    @Test
    public void selectListsTheDevicesInsideTheDraggedCircle() {
        EMapActivity activity = start(emap).get();
        click(activity.findViewById(R.id.menu_item_map_select));
        // Select mode turns scroll gestures off, so the drag below draws a circle instead of
        // panning.
        assertFalse(map(activity).getUiSettings().isScrollGesturesEnabled());
        // close enough that each device has its own marker, whichever device the map started on
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(unit(MAIN_GATE).getLat(), unit(MAIN_GATE).getLng()), 14));
        Point gate = engine(activity).toScreen(markerOf(activity, "Main gate").getPosition());
        // The drag goes from 20 px left of the gate, through its centre, to 20 px right; only Main
        // gate is expected inside.
        engine(activity).touch(MotionEvent.ACTION_DOWN, gate.x - 20, gate.y);
        engine(activity).touch(MotionEvent.ACTION_MOVE, gate.x, gate.y);
        engine(activity).touch(MotionEvent.ACTION_UP, gate.x + 20, gate.y);
        shadowOf(getMainLooper()).idle();
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals("Drag to select devices", ((TextView) list.findViewById(R.id.title_txt)).getText().toString());
        ListView items = list.findViewById(R.id.list);
        assertEquals(1, items.getCount());
        assertEquals("Main gate", ((TSMarker) items.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void countShowsOnlineAndTotalDevices() {
        EMapActivity activity = start(emap).get();
        click(activity.findViewById(R.id.menu_item_map_count));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView count = dialog.findViewById(R.id.root_text);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Two of the four positioned devices are online; Office, with no position, is not among
        // them.
        assertEquals("Online 2 of 4 devices", count.getText().toString());
        // the dialog is wide enough for the count, and its rows as wide
        assertTrue(count.getWidth() > count.getPaint().measureText("Online 2 of 4 devices"));
        // Rows take the count's width; this is checked on the first row.
        assertEquals(count.getWidth(), list.getChildAt(0).getWidth());
        assertEquals(List.of("East tower", "Main gate", "Warehouse", "Yard gate"), rows(list));
    }

    @Test
    public void setPointFromTheSmsPopUpSetsThePositionWithOneTap() {
        Events.turnOn(main, R.id.setting_send_msg);
        View office = MainActivityTest.row(main.findViewById(R.id.listRecyclerView), "Office");
        office.performLongClick();
        // The application's shadow records the last PopupWindow shown, which is the row's pop-up
        // from the long press.
        View setPoint = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.set_point);
        click(setPoint);
        // This map is built from the intent the set-point entry started, not from setUp's EMAP
        // intent.
        EMapActivity activity = start(shadowOf(main).getNextStartedActivity()).get();
        View collect = activity.findViewById(R.id.menu_item_map_collect);
        assertTrue(collect.isShown() && collect.isSelected());
        assertEquals("Tap the map to set the position of Office", ShadowToast.getTextOfLatestToast());

        Point spot = new Point(40, 60);
        // The expected position is computed through the same projection before the tap, so the
        // check does not depend on where the camera is.
        LatLng where = map(activity).getProjection().fromScreenLocation(spot);
        engine(activity).tap(spot);
        // The 1e-9 tolerance requires the stored position to be the tapped point itself.
        assertEquals(where.latitude, unit(OFFICE).getLat(), 1e-9);
        assertEquals(where.longitude, unit(OFFICE).getLng(), 1e-9);
        assertEquals("Position of Office set", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity).contains("Office"));
        // the mode ends: a second tap moves nothing
        assertFalse(collect.isSelected());
        // A tap at any other point must leave Office's latitude where the first tap put it.
        engine(activity).tap(new Point(200, 300));
        assertEquals(where.latitude, unit(OFFICE).getLat(), 1e-9);
        // the pop-up no longer offers to set it
        office.performLongClick();
        // setPoint is the view captured from the first pop-up; after the second long press it must
        // be GONE.
        assertEquals(View.GONE, setPoint.getVisibility());
    }

    @Test
    public void positionEventFromThePlatformPansTheOpenMap() throws Exception {
        EMapActivity activity = start(emap).get();
        // the map starts on the first device that the tree loaded; away from the devices first
        map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30, 120)));
        // No attributes are sent; the event names only the device's puid and index 0.
        TestPlatform.servers().platform.pushEvent("E_LAS_PositionInMap", MAIN_GATE, 0, null);
        // The wait is on longitude only; latitude is checked once the pan has happened.
        TestPlatform.waitFor(() -> Math.abs(map(activity).getCameraPosition().target.longitude - unit(MAIN_GATE).getLng()) < 1e-5);
        assertEquals(unit(MAIN_GATE).getLat(), map(activity).getCameraPosition().target.latitude, 1e-5);
    }
}
