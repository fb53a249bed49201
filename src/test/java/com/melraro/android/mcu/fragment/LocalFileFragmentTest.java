/*
 * Exercises the local file screen under Robolectric on real files in the SNAPSHOT and RECORD
 * folders under MCUApp.sRootPath. setUp empties those folders before each test, so leftovers from
 * earlier tests cannot change list counts. Each test writes files, starts LocalFileActivity
 * through start(), reaches the current pager page through page() and drives its list by clicks or
 * long-clicks. Intents the screen fires are read back from the shadow queue; the video test
 * replays its intent into ShortVideoActivity and steers the framework MediaController by touches
 * and by buttons looked up by framework id name. The main looper is idled after each interaction
 * so posted work runs before the next assertion.
 */
package com.melraro.android.mcu.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.LocalFileActivity;
import com.melraro.android.mcu.activity.ShortVideoActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The STORAGER screen on files written where the live screen writes them (MCU/SNAPSHOT, MCU/RECORD).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileFragmentTest {
    /**
     * Folder the snapshot tab lists; emptied in setUp and filled by each test.
     */
    private File mSnapshots;
    private File mRecords;

    @Before
    public void setUp() {
        // Both folders sit directly under this root and are created if needed, then emptied, so
        // every test starts with no files.
        File root = new File(MCUApp.sRootPath);
        // The FileProvider's external-path root is the storage that holds MCUApp.sRootPath.
        ShadowEnvironment.setExternalStorageDirectory(root.getParentFile().toPath());
        mSnapshots = emptyFolder(new File(root, "SNAPSHOT"));
        mRecords = emptyFolder(new File(root, "RECORD"));
    }

    @Test
    public void snapshotsAndRecordingsShowInTwoTabsWithNameAndDate() throws Exception {
        // Two images with different fixed modification times, plus a text file in the same folder;
        // the count of 2 below shows that only the images are listed.
        File a = write(mSnapshots, "a.jpg", new byte[]{1}, 1500000000000L);
        File b = write(mSnapshots, "b.jpg", new byte[]{2}, 1600000000000L);
        write(mSnapshots, "note.txt", new byte[]{3}, 1600000000000L);
        LocalFileActivity activity = start();

        ListView list = page(activity).getListView();
        assertEquals(2, list.getCount());
        // The expected row times come from formatting each file's own lastModified with this
        // pattern, not from fixed text.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm");
        HashSet<String> rows = new HashSet<>();
        // Reads the laid-out child rows and compares them as a set, so the order of the two rows
        // is not asserted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.item_file_name) + " " + text(row, R.id.item_file_time));
        }
        assertEquals(new HashSet<>(Arrays.asList("a.jpg " + format.format(a.lastModified()),
                "b.jpg " + format.format(b.lastModified()))), rows);

        // The tab bar's first child holds one view per tab in page order; clicking the second tab
        // moves the pager, and the idle lets the change settle before page() reads the current
        // item.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.file_page_tab)).getChildAt(0);
        assertEquals("Snapshots", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Recordings", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        LocalFileFragment records = page(activity);
        // With RECORD empty, the list has no items and its android.R.id.empty view must be visible
        // with the no-record text.
        assertEquals(0, records.getListView().getCount());
        TextView empty = (TextView) records.getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.no_record_file), empty.getText().toString());
    }

    @Test
    public void tapOnSnapshotOpensItInTheImageViewerThroughTheFileProvider() throws Exception {
        // Three bytes, so the SIZE column read back through the content URI must be 3.
        write(mSnapshots, "a.jpg", new byte[]{1, 2, 3}, 1500000000000L);
        LocalFileActivity activity = start();
        ListView list = page(activity).getListView();
        // The viewer intent fired by this click is then the next started activity in the shadow
        // queue.
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals(MCUApp.FILE_AUTHORITIES, viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content URI through the content resolver reaches the FileProvider, whose
        // DISPLAY_NAME and SIZE columns prove the URI maps back to a.jpg; try-with-resources
        // closes the cursor.
        try (Cursor file = activity.getContentResolver().query(viewer.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("a.jpg", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void tapOnRecordingPlaysItPausesSeeksAndGoesBackToTheStartAtTheEnd() throws Exception {
        // mp4(60000) writes a header declaring a 60 second duration; every time asserted below
        // assumes a 60 s clip.
        write(mRecords, "clip.mp4", mp4(60000), 1500000000000L);
        LocalFileActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.file_page)).setCurrentItem(1);
        // The idle lets the pager switch to the recordings page before page() reads it.
        shadowOf(getMainLooper()).idle();
        ListView list = page(activity).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShortVideoActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started activities, so the captured intent is replayed into a
        // fresh ShortVideoActivity taken through create, start and resume.
        ActivityController<ShortVideoActivity> c = Robolectric.buildActivity(ShortVideoActivity.class, started).setup();
        ShortVideoActivity player = c.get();
        shadowOf(getMainLooper()).idle();
        // The host gives the texture view its surface; then the player starts.
        TextureView render = player.findViewById(R.id.short_video_render);
        render.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(getMainLooper()).idle();
        // With the surface in place the player runs; audio_sign is expected hidden for this clip.
        assertEquals(View.GONE, player.findViewById(R.id.audio_sign).getVisibility());

        View root = player.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        MediaController controller = showControls(root);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds of looper time move playback from 00:00 to 00:10.
        assertEquals("00:10", currentTime(root));

        // The framework controller's pause button toggles playback, so a later press of the same
        // button resumes it.
        click(controller, "pause");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // While paused, ten more seconds leave the position at 00:10.
        assertEquals("00:10", currentTime(root));

        click(showControls(root), "ffwd");
        // The framework controller's fast-forward jumps 15 s ahead: 10 + 15 = 25.
        assertEquals("00:25", currentTime(root));

        click(showControls(root), "pause");
        // Playing again from 00:25, 37 s pass the 60 s end after 35 s; the remaining 2 s show as
        // 00:02, so playback goes on from the start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(37));
        assertEquals("00:02", currentTime(root));

        // away from the screen the clip stops; back on it, it plays on from there
        c.pause().stop();
        // Ten seconds while stopped must not move the position.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        c.start().resume();
        assertEquals("00:02", currentTime(root));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds after coming back, 00:02 becomes 00:05.
        assertEquals("00:05", currentTime(root));
    }

    @Test
    public void longPressSelectsFilesThatAreSharedOrDeleted() throws Exception {
        write(mSnapshots, "a.jpg", new byte[]{1}, 1500000000000L);
        write(mSnapshots, "b.jpg", new byte[]{2}, 1500000000000L);
        write(mSnapshots, "c.jpg", new byte[]{3}, 1500000000000L);
        LocalFileActivity activity = start();
        // An app on the device that takes shared pictures.
        ComponentName target = new ComponentName("com.example.gallery", "com.example.gallery.ShareActivity");
        // Registers one activity that accepts ACTION_SEND_MULTIPLE with image data, so the share
        // submenu has an entry to pick.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(target, filter);

        LocalFileFragment fragment = page(activity);
        ListView list = fragment.getListView();
        // Calling the long-click listener directly starts selection with the first row; a plain
        // click on the second row then adds it, giving the action mode title "2".
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals("2", fragment.mActionMode.getTitle().toString());
        // The files are read back from the adapter in list order, so nothing here assumes how the
        // rows are sorted.
        File first = (File) list.getItemAtPosition(0);
        File second = (File) list.getItemAtPosition(1);
        File third = (File) list.getItemAtPosition(2);

        Menu menu = fragment.mActionMode.getMenu();
        // Opening the share item fills its submenu; item 0 is expected to be the activity
        // registered above.
        menu.performIdentifierAction(R.id.menu_file_share, 0);
        MenuItem share = menu.findItem(R.id.menu_file_share);
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(target, shared.getComponent());
        List<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // content URIs of the app's FileProvider, readable by the target (file URIs throw on Android 7+)
        assertEquals(new HashSet<>(Arrays.asList(FileProvider.getUriForFile(activity, MCUApp.FILE_AUTHORITIES, first),
                FileProvider.getUriForFile(activity, MCUApp.FILE_AUTHORITIES, second))), new HashSet<>(streams));
        assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Delete removes both selected files from disk and leaves only the third in the folder and
        // in the list. It also ends selection mode, which clears mActionMode.
        menu.performIdentifierAction(R.id.action_delete_items, 0);
        shadowOf(getMainLooper()).idle();
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertArrayEquals(new File[]{third}, mSnapshots.listFiles());
        assertEquals(1, list.getCount());
        assertEquals(third.getName(), text(list.getChildAt(0), R.id.item_file_name));
        assertNull(fragment.mActionMode);
    }

    /**
     * setup() runs create, start and resume; the idle then lets work posted during startup finish
     * before tests read the pager.
     */
    private static LocalFileActivity start() {
        LocalFileActivity activity = Robolectric.buildActivity(LocalFileActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The page at the pager's current item. */
    private static LocalFileFragment page(LocalFileActivity activity) {
        // Asking the pager's adapter for the item at the current position gives the page fragment
        // whose list the tests drive.
        ViewPager pager = activity.findViewById(R.id.file_page);
        return (LocalFileFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static File emptyFolder(File folder) {
        // mkdirs comes first so that listFiles returns an array, not null, when the folder did not
        // exist yet.
        folder.mkdirs();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        return folder;
    }

    private static File write(File folder, String name, byte[] data, long modified) throws Exception {
        File file = new File(folder, name);
        // Files.write replaces any existing file; the modification time is set afterwards, because
        // the write would update it.
        Files.write(file.toPath(), data);
        file.setLastModified(modified);
        return file;
    }

    /**
     * A file type box and a movie header (version 0, time scale 1000) with the given duration.
     */
    private static byte[] mp4(int durationMs) {
        // 16 bytes for the ftyp box, 8 for the moov box header and 108 for mvhd: 132 bytes in all.
        ByteBuffer box = ByteBuffer.allocate(16 + 8 + 108);
        // ftyp: size 16, type, major brand, minor version 0.
        box.putInt(16).put("ftyp".getBytes()).put("isom".getBytes()).putInt(0);
        box.putInt(8 + 108).put("moov".getBytes());
        // mvhd: size 108, type, version and flags 0, creation and modification times 0, time scale
        // 1000 units per second, then the duration; the rest of the box stays zero from allocate.
        box.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMs);
        return box.array();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Touches the video until the controller is freshly shown (a touch toggles it).
     */
    private static MediaController showControls(View root) {
        // If a controller is already showing, one touch hides it and the second shows it again;
        // showing refreshes its position and time fields, so the read that follows sees the
        // current playback time.
        MediaController controller = controller();
        if (controller != null && controller.isShowing()) {
            touch(root);
        }
        touch(root);
        return controller();
    }

    private static void touch(View root) {
        // A down and up pair at (10, 10) with zero event times; the idle afterwards runs whatever
        // the touch posted.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static MediaController controller() {
        // The controller sits in its own window, so every window root known to WindowManagerGlobal
        // is searched, over a copy of the list. Only a showing controller counts, and the result
        // is null if there is none.
        for (View window : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
            MediaController controller = find(window);
            if (controller != null && controller.isShowing()) {
                return controller;
            }
        }
        return null;
    }

    private static MediaController find(View view) {
        // Depth-first search that returns the first MediaController found, shown or not.
        if (view instanceof MediaController) {
            return (MediaController) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MediaController controller = find(((ViewGroup) view).getChildAt(i));
            if (controller != null) {
                return controller;
            }
        }
        return null;
    }

    private static String currentTime(View root) {
        // time_current is resolved by name in the android package because android.R.id does not
        // expose it; showControls runs first so the field is current.
        return text(showControls(root), Resources.getSystem().getIdentifier("time_current", "id", "android"));
    }

    private static void click(MediaController controller, String button) {
        // Button ids such as pause and ffwd are resolved by name the same way, and the idle runs
        // the click's effects.
        controller.findViewById(Resources.getSystem().getIdentifier(button, "id", "android")).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
