/*
 * Shows a full-screen, swipeable gallery of images taken either from a Uri array or from the rows
 * of a cursor. Builder packs every option into one Bundle, stored under the "bundle" intent extra,
 * and onCreate reads that Bundle back through getArguments. onCreate turns either source into an
 * array of Tag objects, each pairing a Uri with the page view that currently shows it. An
 * anonymous PagerAdapter then creates and removes pages from that array. The page at the start
 * index gets the shared transition name, so a scene transition from the caller's anchor view ends
 * on it.
 */
package com.melraro.android.mcu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.data.MCUDataBaseHelper;

import java.io.File;

/**
 * The page-change callbacks are empty; the listener is registered in onCreate and removed in
 * onDestroy.
 */
public class ImageGalleryActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    public static final String EXTRA_URLS = "extra_urls";
    public static final String EXTRA_NAMES = "extra-names";
    public static final String EXTRA_DESCRIPTIONS = "extra-descriptions";
    public static final String EXTRA_START_BOUND = "extra-start-bound";
    public static final String EXTRA_SQL = "extra_sql";
    public static final String EXTRA_CURRENT_SHOW_IDX = "EXTRA_CURRENT_SHOW_IDX";
    public static final String EXTRA_COL_NAME = "EXTRA_COL_NAME";
    public static final String EXTRA_WHERE = "EXTRA_WHERE";
    public static final String EXTRA_WHERE_ARGS = "EXTRA_WHERE_ARGS";
    public static final String EXTRA_ORDER_BY = "EXTRA_ORDER_BY";

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    public static final String EXTRA_SELECT_LIMIT = "EXTRA_SELECT_LIMIT";

    public static final String ANIM_TRANSITION_SCENE = "anim_transition_scene";

    private ViewPager mVP;
    private Cursor mCursor;
    /**
     * Name of the cursor column that holds each image's path or URL; only the cursor branch of
     * onCreate uses it.
     */
    private String mUrlColName = "url";

    /**
     * Page order is array order, and the adapter finds pages by reference identity in this array;
     * onCreate replaces it before the adapter is attached.
     */
    private Tag[] mTags = new Tag[0];

    private String[] mNames;
    private String[] mDescriptions;
    /**
     * Index of the page selected at start, and the only page given the shared transition name.
     */
    private int mDefaultDisplayIdx;
    public static final String EXTRA_ALLOW_MODIFY = "EXTRA_ALLOW_MODIFY";
    public static final int RESULT_MODIFIED = Activity.RESULT_FIRST_USER + 1;
    public static final String EXTRA_ENABLE_WX_COLLECT = "ENABLE_WX_COLLECT";

    /**
     * Collects launch options into a Bundle that build() sends to this activity. A negative
     * requestCode, the default, makes startActivityForResult behave like startActivity, so no
     * result comes back.
     */
    public static class Builder {
        private int requestCode = -1;
        private final FragmentActivity mActivity;
        private final Bundle b;

        public Builder(FragmentActivity activity) {
            mActivity = activity;
            b = new Bundle();
        }

        private View mAnchor;

        /**
         * A non-null anchor makes build() start a scene transition that shares this view under
         * ANIM_TRANSITION_SCENE.
         */
        public Builder setAncher(View anchor) {
            mAnchor = anchor;
            return this;
        }

        /**
         * Wraps the single Uri in a one-element array and selects index 0.
         */
        public Builder setUri(Uri uri) {
            return setUris(new Uri[]{uri}).setCurrentShowIndex(0);
        }

        public Builder setUris(Uri[] uris) {
            b.putParcelableArray(EXTRA_URLS, uris);
            return this;
        }

        public Builder setNames(String[] names) {
            b.putStringArray(EXTRA_NAMES, names);
            return this;
        }

        public Builder setDescriptions(String[] des) {
            b.putStringArray(EXTRA_DESCRIPTIONS, des);
            return this;
        }

        public Builder setCurrentShowIndex(int idx) {
            b.putInt(EXTRA_CURRENT_SHOW_IDX, idx);
            return this;
        }

        public Builder setQuerySQL(String sql) {
            b.putString(EXTRA_SQL, sql);
            return this;
        }

        /**
         * Stored under "_id" and used only when no current index is set; onCreate matches it
         * against each row's _id column.
         */
        public Builder setCurrentShowRowId(long rowId) {
            b.putLong("_id", rowId);
            return this;
        }

        public Builder setColName(String col) {
            b.putString(EXTRA_COL_NAME, col);
            return this;
        }

        public Builder setQueryWhere(String where) {
            b.putString(EXTRA_WHERE, where);
            return this;
        }

        public Builder setQueryWhereArgs(String[] args) {
            b.putStringArray(EXTRA_WHERE_ARGS, args);
            return this;
        }

        public Builder setQueryOrder(String order) {
            b.putString(EXTRA_ORDER_BY, order);
            return this;
        }

        /**
         * Stores the flag under EXTRA_ALLOW_MODIFY.
         */
        public Builder setAllowDelete(boolean allow) {
            b.putBoolean(EXTRA_ALLOW_MODIFY, allow);
            return this;
        }

        public Builder setEnableWXCollect(boolean enable) {
            b.putBoolean(EXTRA_ENABLE_WX_COLLECT, enable);
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * Both branches put the same bundle into the intent; they differ only in whether
         * transition options are passed.
         */
        public void build() {
            if (mAnchor != null) {
                ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        mActivity, mAnchor, ANIM_TRANSITION_SCENE);
                Intent in = new Intent(mActivity, ImageGalleryActivity.class);
                in.putExtra("bundle", b);
                ActivityCompat.startActivityForResult(mActivity,
                        in, requestCode, compat.toBundle());
            } else {
                Intent in = new Intent(mActivity, ImageGalleryActivity.class);
                in.putExtra("bundle", b);
                ActivityCompat.startActivityForResult(mActivity, in, requestCode, null);
            }
        }
    }

    public static void animationShowImage(FragmentActivity fa,
                                          View ancher, Uri[] uris, String[] names, String[] des, int idx) {
        new Builder(fa)
                .setAncher(ancher)
                .setUris(uris)
                .setNames(names)
                .setDescriptions(des)
                .setCurrentShowIndex(idx)
                .build();
    }

    public static void animationShowImage(FragmentActivity fa,
                                          View ancher, Uri[] uris, int idx) {
        animationShowImage(fa, ancher, uris, null, null, idx);
    }

    public static void animationShowImage(FragmentActivity fa,
                                          View ancher, Uri uri) {
        animationShowImage(fa, ancher, new Uri[]{uri}, null, null, 0);
    }

    /**
     * Opens the gallery over rows of the app database, starting on the row whose _id equals rowId.
     */
    public static void animationShowImage(FragmentActivity fa,
                                          View ancher, String sql, long rowId) {
        new Builder(fa)
                .setAncher(ancher)
                .setQuerySQL(sql)
                .setCurrentShowRowId(rowId)
                .build();
    }

    /**
     * With no SQL set, onCreate queries the media store using these column, where, args and order
     * values.
     */
    public static void animationShowImage(FragmentActivity fa,
                                          View ancher, String colName, String where, String[] whereArgs, String order, int currentShowIdx) {
        new Builder(fa)
                .setAncher(ancher)
                .setColName(colName)
                .setQueryWhere(where)
                .setQueryWhereArgs(whereArgs)
                .setQueryOrder(order)
                .setCurrentShowIndex(currentShowIdx)
                .build();
    }

    /**
     * Every option lives inside this nested bundle, not as top-level extras, so any launch that
     * does not use Builder must nest its options the same way.
     */
    private Bundle getArguments() {
        return getIntent().getBundleExtra("bundle");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery_fragment_layout);

        mVP = (ViewPager) findViewById(R.id.gallery_view_pager);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Parcelable[] uris = getArguments().getParcelableArray(EXTRA_URLS);

        // A non-empty Uri array takes priority; the query options are read only when the array is
        // absent or empty.
        if (uris == null || uris.length == 0) {
            String sql = getArguments().getString(EXTRA_SQL);

            // The column read per row: projected from the media store, or selected by the SQL.
            mUrlColName = getArguments().getString(EXTRA_COL_NAME, "url");

            // -1 means no index was given, so the start page is then looked up by row id.
            int currentIdx = getArguments().getInt(EXTRA_CURRENT_SHOW_IDX, -1);

            // Without explicit SQL, the images are read from the media store
            if (TextUtils.isEmpty(sql)) {
                String[] projection = new String[]{
                        mUrlColName, MediaStore.Images.ImageColumns._ID};

                String order = getArguments().getString(EXTRA_ORDER_BY);

                // With no order given, the newest images come first.
                if (TextUtils.isEmpty(order))
                    order = MediaStore.Images.ImageColumns.DATE_ADDED + " DESC";

                String where = getArguments().getString(EXTRA_WHERE);
                String[] whereValues = getArguments().getStringArray(EXTRA_WHERE_ARGS);

                mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, where, whereValues, order);
            } else {
                // The SQL runs on the app's own database, its ? values from EXTRA_WHERE_ARGS.
                mCursor = new MCUDataBaseHelper(this).getReadableDatabase().rawQuery(sql, getArguments().getStringArray(EXTRA_WHERE_ARGS));
            }

            // Row id lookup: for _id values 7, 5, 3 and a requested id of 3, the loop stops at
            // position 2. When no row matches, mDefaultDisplayIdx keeps its default of 0.
            if (currentIdx == -1) {
                long testId = getArguments().getLong("_id", -1);

                if (testId == -1) {
                    mCursor.moveToFirst();
                    mDefaultDisplayIdx = 0;
                } else {
                    mCursor.moveToFirst();
                    for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
                        if (testId == mCursor.getInt(mCursor.getColumnIndex("_id"))) {
                            mDefaultDisplayIdx = mCursor.getPosition();
                            break;
                        }
                    }
                }
            } else {
                mDefaultDisplayIdx = currentIdx;
                mCursor.moveToPosition(currentIdx);
            }

            // One Tag per row in cursor order, so each page index equals its cursor position.
            mTags = new Tag[mCursor.getCount()];
            int idx = 0;

            mCursor.moveToFirst();
            for (; !mCursor.isAfterLast(); mCursor.moveToNext()) {
                String url = mCursor.getString(mCursor.getColumnIndex(mUrlColName));

                // A value starting with "http" (which also covers https) is parsed as-is; any
                // other value is treated as a file path, so "/sdcard/a.jpg" becomes a file: Uri.
                if (url.indexOf("http") == 0)
                    mTags[idx++] = new Tag(Uri.parse(url), null);
                else mTags[idx++] = new Tag(Uri.fromFile(new File(url)), null);
            }
        } else {
            mNames = getArguments().getStringArray(EXTRA_NAMES);
            mDescriptions = getArguments().getStringArray(EXTRA_DESCRIPTIONS);

            // Defaults to 0 when no index was set.
            mDefaultDisplayIdx = getArguments().getInt(EXTRA_CURRENT_SHOW_IDX);

            mTags = new Tag[uris.length];

            for (int i = 0, C = uris.length; i < C; i++) {
                // Each element must be a Uri or the cast throws; the same Tag objects back the
                // pages for the life of the activity.
                mTags[i] = new Tag((Uri) uris[i], null);
            }
        }

        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getItemPosition(Object object) {
                Tag tag = (Tag) object;
                for (int i = 0, C = mTags.length; i < C; i++) {
                    if (mTags[i] == tag)
                        return i;
                }
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return mTags.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem stores the Tag as the view's tag, which is how a page view is
                // linked back to its key object.
                return view.getTag() == o;
            }

            @Override
            public Tag instantiateItem(ViewGroup container, int position) {
                Tag tag = mTags[position];
                Context context = ImageGalleryActivity.this;

                View line = LayoutInflater.from(context).inflate(R.layout.topic_image_thumb_ref, container, false);

                Uri uri = tag.uri;
                tag.view = line;

                line.setTag(tag);

                ImageView img = (ImageView) line.findViewById(R.id.gallery_item_img);

                container.addView(line);

                Glide.with((Activity) ImageGalleryActivity.this).load(uri).into(img);

                // Only the start page gets the name that makeSceneTransitionAnimation gave the
                // caller's anchor, so the shared-element animation targets that image.
                if (position == mDefaultDisplayIdx) {
                    ViewCompat.setTransitionName(img, ANIM_TRANSITION_SCENE);
                }

                return tag;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Tag tag = (Tag) object;

                container.removeView(tag.view);
                tag.view = null;
            }
        };

        mVP.setAdapter(adapter);
        mVP.addOnPageChangeListener(this);
        // Runs after setAdapter so the pager already knows the page count when it jumps to the
        // start index.
        mVP.setCurrentItem(mDefaultDisplayIdx);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDestroy() {
        // Removes the listener registered in onCreate before the activity is torn down.
        mVP.removeOnPageChangeListener(this);
        super.onDestroy();
    }

    /**
     * Key object for one pager page: uri stays fixed, while view is set only while the page
     * exists.
     */
    static class Tag {
        public Tag(Uri uri, View view) {
            this.uri = uri;
            this.view = view;
        }

        Uri uri;
        View view;
    }
}
