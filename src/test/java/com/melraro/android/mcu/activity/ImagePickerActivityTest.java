/*
 * Tests the image picker and the gallery with Robolectric, against a ContentProvider registered
 * under the "media" authority whose images table lives in an in-memory SQLite database. setUp adds
 * four image rows before any activity starts: two real files, one zero-length file and one row
 * whose file was never written, with date_added values 100 to 400. The io scheduler is replaced so
 * loads run on the calling thread; start() then idles the main looper so the grid is filled before
 * a test reads it. Gallery tests capture the intent the picker or the Builder started and launch
 * ImageGalleryActivity with it. tearDown undoes the scheduler change and closes the database.
 */
package com.melraro.android.mcu.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.mcu.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image picker and the gallery on the device's images (a media store on a small table).
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {
    /**
     * The file whose row has the largest date_added (400), expected first in the grid.
     */
    private File mNewest;
    /**
     * One-byte file with the smallest date_added (100), expected last among the files the grid
     * keeps.
     */
    private File mOlder;
    /**
     * Row id of the older image, read right after its insert so it is that row's id.
     */
    private long mOlderId;
    /**
     * Kept so tearDown can close the provider's database.
     */
    private MediaStoreStandIn mMedia;

    /**
     * The device's media store: the images table, queried as the platform's provider is.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * In-memory database shared by query and insert; the tests also read it directly through
         * this field.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Created in onCreate, so the table exists before setUp inserts the first row.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, orientation INTEGER,"
                    + " bucket_display_name TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored: every query reads the images table, and sorting comes only from
            // the caller's sortOrder.
            return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given uri, e.g. .../images/media/1 for the first row;
            // a failed insert yields -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same type.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is removed, and zero rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Rows are never changed, and zero is returned.
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Work scheduled on Schedulers.io now runs at once on the calling thread, so loads finish
        // while the looper is idled; this must happen before any activity starts.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        MediaStoreStandIn media = mMedia = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The directory must exist before Files.write, or writing the files fails.
        pictures.mkdirs();
        mOlder = image(media, new File(pictures, "older.jpg"), new byte[]{1}, 100);
        // Read before any other insert, so max(_id) is the older row's id: 1 on the empty table.
        mOlderId = Long.parseLong(media.db.compileStatement("SELECT max(_id) FROM images").simpleQueryForString());
        // File exists but has no bytes; the grid count of 2 shows such files are left out.
        image(media, new File(pictures, "empty.jpg"), new byte[0], 200);
        // No data, so no file is written and the row points at a missing path.
        image(media, new File(pictures, "gone.jpg"), null, 300);
        mNewest = image(media, new File(pictures, "newest.jpg"), new byte[]{2}, 400);
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so later tests do not keep the trampoline.
        RxJavaPlugins.reset();
        mMedia.db.close();
    }

    @Test
    public void singlePickReturnsTheTappedImage() {
        // false selects single pick: one tap returns a result.
        Intent intent = new Intent().putExtra(ImagePickerActivity.KEY_SELECT_MULTIPLE, false);
        ImagePickerActivity picker = start(intent);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Existing non-empty files only, newest first.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Single pick shows no checkboxes.
        assertEquals(View.GONE, cell(grid, 1).findViewById(android.R.id.checkbox).getVisibility());

        // Position 1 is the older image, because newest comes first.
        cell(grid, 1).findViewById(android.R.id.icon).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.fromFile(mOlder),
                shadowOf(picker).getResultIntent().getParcelableExtra(ImagePickerActivity.EXTRA_IMAGE_URL));
    }

    @Test
    public void multiplePickReturnsTheCheckedImagesAndPreviewsInTheGallery() {
        // Without the extra the picker runs in multiple mode, with checkboxes.
        ImagePickerActivity picker = start(new Intent());
        RecyclerView grid = picker.findViewById(R.id.recycler_view);

        // In multiple mode, tapping the icon opens a preview instead of returning; the started
        // intent launches the gallery.
        cell(grid, 0).findViewById(android.R.id.icon).performClick();
        Intent preview = shadowOf(picker).getNextStartedActivity();
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, preview).setup().get();
        ViewPager pages = gallery.findViewById(R.id.gallery_view_pager);
        // The preview holds the grid's 2 images and opens at position 0, the tapped one.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());

        cell(grid, 0).findViewById(android.R.id.checkbox).performClick();
        cell(grid, 1).findViewById(android.R.id.checkbox).performClick();
        // Runs posted main-thread work before the OK action is searched for in the view tree.
        shadowOf(getMainLooper()).idle();
        actionView(picker.getWindow().getDecorView(), R.id.action_ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Uri> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URLS);
        // Newest then older, which is both the grid order and the order of the clicks.
        assertEquals(Arrays.asList(Uri.fromFile(mNewest), Uri.fromFile(mOlder)), picked);
    }

    @Test
    public void galleryOnTheMediaStoreOpensAtTheGivenRowId() {
        ImagePickerActivity picker = start(new Intent());
        // Without a query SQL the gallery reads the media store, showing the _data column and
        // opening at the older row.
        new ImageGalleryActivity.Builder(picker).setColName("_data").setCurrentShowRowId(mOlderId).build();
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ViewPager pages = gallery.findViewById(R.id.gallery_view_pager);
        // All 4 rows are shown, the empty and the missing file included; index 3 means the
        // first-inserted row, with the smallest date_added, comes last.
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals(3, pages.getCurrentItem());
    }

    @Test
    public void galleryOnSqlShowsItsRowsAndOpensAtTheGivenRowId() {
        ImagePickerActivity picker = start(new Intent());
        // The SQL yields two rows, _id 7 and 9, with url bound from the args; row id 9 is the
        // second row, so the gallery opens at index 1.
        new ImageGalleryActivity.Builder(picker).setQuerySQL("SELECT 7 AS _id, ? AS url UNION ALL SELECT 9, ?")
                .setQueryWhereArgs(new String[]{mNewest.getPath(), mOlder.getPath()}).setCurrentShowRowId(9).build();
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ViewPager pages = gallery.findViewById(R.id.gallery_view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());
    }

    private static ImagePickerActivity start(Intent intent) {
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        // setup() runs the lifecycle through resume; idling then lets the grid bind its rows, so
        // cell() finds laid-out holders.
        shadowOf(getMainLooper()).idle();
        return picker;
    }

    /**
     * Writes the file (null: none) and adds its row to the media store.
     */
    private static File image(MediaStoreStandIn media, File file, byte[] data, long dateAdded) throws Exception {
        // null writes no file; an empty array writes a file of length zero.
        if (data != null) {
            Files.write(file.toPath(), data);
        }
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("orientation", 0);
        row.put("bucket_display_name", "Pictures");
        row.put("date_added", dateAdded);
        // Called on the provider object directly, not through a resolver; the returned uri is not
        // used.
        media.insert(Uri.parse("content://media/external/images/media"), row);
        return file;
    }

    private static View cell(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so this relies
        // on start() having idled.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View actionView(View view, int itemId) {
        // Depth-first search through the view tree for the action menu view of the given item.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        // The instanceof check in the condition makes a leaf view end the loop at once; the first
        // match in child order wins, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = actionView(((ViewGroup) view).getChildAt(i), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
