/*
 * Lets the user pick images from the device's external media store, either one image, which is
 * returned as soon as it is tapped, or several, which are checked in a grid and returned together
 * from an action mode. The media query runs on an IO thread as a Flowable that is pulled one item
 * at a time, and each item is appended to mImageItems on the main thread. The grid is redrawn once
 * the query completes. Checked items are kept in mImageChecked, keyed by their adapter position.
 * That selection is written to the saved state and read back on recreation, and the action mode
 * title shows the count against the limit.
 */
package com.melraro.android.mcu.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melraro.android.mcu.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableSubscriber;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.reactivestreams.Subscription;

import timber.log.Timber;

/**
 * 多选照片界面
 */
public class ImagePickerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {

  /**
   * Result extra for single-pick mode: one file Uri for the tapped image.
   */
  public final static String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
  /**
   * Result extra for multi-pick mode: an ArrayList of file Uris.
   */
  public final static String EXTRA_IMAGE_URLS = "EXTRA_IMAGE_URLS";

  /**
   * Optional input extras: the selection limit (default 100) and a where clause, its arguments and
   * a sort order, all passed straight to the media query.
   */
  public static final String EXTRA_SELECT_LIMIT = "EXTRA_SELECT_LIMIT";
  public static final String EXTRA_WHERE = "EXTRA_WHERE";
  public static final String EXTRA_WHERE_ARGS = "EXTRA_WHERE_ARGS";
  public static final String EXTRA_ORDER_BY = "EXTRA_ORDER_BY";
  /**
   * Boolean input extra, defaulting to true; false switches to single-pick mode and hides the
   * checkboxes.
   */
  public static final String KEY_SELECT_MULTIPLE = "select_multiple_imgs";
  private static final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 100;
  /**
   * A key is present only for a checked item, and its value is always true. Keys are adapter
   * positions into mImageItems, and SparseArray keeps them sorted ascending.
   */
  SparseArray<Boolean> mImageChecked;
  ArrayList<ImageItem> mImageItems = new ArrayList<>();
  boolean mMultiSelectEnabled;
  private RecyclerView mRecycler;
  private ActionMode.Callback mCallback;
  /**
   * Non-null only while the selection action mode is showing.
   */
  private ActionMode mActionMode;
  private int mLimit;
  // The image query's subscription, cancelled when the screen goes.
  private Subscription mSub;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recycler_activity);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mMultiSelectEnabled = getIntent().getBooleanExtra(KEY_SELECT_MULTIPLE, true);
    mLimit = getIntent().getIntExtra(EXTRA_SELECT_LIMIT, 100);
    mImageChecked = new SparseArray<>();
    // onCreateActionMode sets the title, for example "2/100". onPrepareActionMode runs again on
    // each invalidate() and enables OK only when at least one item is checked.
    mCallback = new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        getMenuInflater().inflate(R.menu.ok, menu);
        actionMode.setTitle(String.format("%d/%d", mImageChecked.size(), mLimit));
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        menu.findItem(R.id.action_ok).setEnabled(mImageChecked.size() > 0);
        return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_ok) {
          if (mImageChecked.size() == 0) {
            return true;
          }

          ArrayList<Uri> images = new ArrayList<>();
          int index;
          ImageItem item;
          // keyAt walks positions in ascending order, so the Uris follow grid order. If positions
          // 7 and 2 were checked, the result holds item 2 and then item 7.
          for (int i = 0; i < mImageChecked.size(); i++) {
            index = mImageChecked.keyAt(i);
            item = mImageItems.get(index);
            images.add(Uri.fromFile(new File(item.path)));
          }

          Intent intent = new Intent();
          intent.putExtra(EXTRA_IMAGE_URLS, images);
          setResult(RESULT_OK, intent);
          mActionMode.finish();
          finish();
          return true;
        }
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode actionMode) {
        // Closing the action mode drops the whole selection and rebinds the grid so that every
        // checkbox shows unchecked.
        mImageChecked.clear();
        if(!isFinishing()){
          mRecycler.getAdapter().notifyDataSetChanged();
        }
        mActionMode = null;
      }
    };

    // Restores the checked positions written by onSaveInstanceState. The action mode is restarted
    // only in multi-pick mode and only when something was checked.
    if (savedInstanceState != null) {
      int[] arr = savedInstanceState.getIntArray("saved_item_checked_status");
      for (int position : arr) {
        mImageChecked.put(position, true);
      }
      if (arr.length > 0 && mMultiSelectEnabled) {
        mActionMode = startActionMode(mCallback);
      }
    }

    // Runs on the IO thread because of subscribeOn. It walks the cursor row by row and stops early
    // once the subscription is cancelled.
    Flowable.create((FlowableEmitter<ImageItem> emitter) -> {

      Cursor cursor;
      int column_index_data;
      int column_index_id;
      long imageId;
      String absolutePathOfImage;
      String[] projection = {MediaStore.MediaColumns.DATA,
          MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION,
          MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

      String sortOrder = getIntent().getStringExtra(EXTRA_ORDER_BY);
      if(TextUtils.isEmpty(sortOrder)){
        // With no sort order given, the newest images come first.
        sortOrder = "date_added DESC";
      }

      String where = getIntent().getStringExtra(EXTRA_WHERE);
      String[] whereArgs = getIntent().getStringArrayExtra(EXTRA_WHERE_ARGS);
      // A null where clause and null arguments select every external image.
      cursor = getContentResolver().query(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
          where, whereArgs, sortOrder);

      column_index_data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
      column_index_id = cursor
          .getColumnIndex(MediaStore.Images.ImageColumns._ID);

      cursor.moveToFirst();

      while (!cursor.isAfterLast() && !emitter.isCancelled()) {

        absolutePathOfImage = cursor.getString(column_index_data);
        imageId = cursor.getLong(column_index_id);

        // only emit files that exist and are not empty
        if (!TextUtils.isEmpty(absolutePathOfImage)
            && new File(absolutePathOfImage).exists()
            && new File(absolutePathOfImage).length() >= 1) {
          // Rows whose path is empty, whose file is missing or whose file has zero length are
          // skipped, so not every row becomes an item.
          emitter.onNext(new ImageItem(absolutePathOfImage, imageId));
        }
        cursor.moveToNext();
      }
      cursor.close();
      emitter.onComplete();

    }, BackpressureStrategy.BUFFER).onBackpressureBuffer().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new FlowableSubscriber<ImageItem>() {
      @Override
      public void onSubscribe(Subscription subscription) {

        // It requests one item here and one more after each onNext, so the subscriber pulls a
        // single item at a time while the buffer holds any rows produced ahead.
        mSub = subscription;
        mSub.request(1);
      }

      @Override
      public void onError(Throwable th) {
        // On error the list is emptied and the grid is redrawn empty.
        mImageItems.clear();
        mRecycler.getAdapter().notifyDataSetChanged();
        th.printStackTrace();
      }

      @Override
      public void onComplete() {
        // The grid is refreshed only here, so items do not appear while they arrive.
        mRecycler.getAdapter().notifyDataSetChanged();
      }

      @Override
      public void onNext(ImageItem item) {
        mImageItems.add(item);
        mSub.request(1);
      }
    });

    // Callbacks are delivered on the main thread through observeOn, so they run after onCreate has
    // returned and the adapter has been set.
    mRecycler = (RecyclerView) findViewById(R.id.recycler_view);
    onInitRecycler(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    // Cancelling sets isCancelled, which ends the cursor loop early.
    mSub.cancel();
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the checked positions to an int array, in ascending key order.
    int[] arr = new int[mImageChecked.size()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = mImageChecked.keyAt(i);
    }
    outState.putIntArray("saved_item_checked_status", arr);
  }

  protected void onInitRecycler(Bundle savedInstanceState) {
    // Three-column grid.
    mRecycler.setLayoutManager(new GridLayoutManager(this, 3));
    mRecycler.setHasFixedSize(true);
    mRecycler.setItemAnimator(new DefaultItemAnimator());
    RecyclerView.Adapter adapter = new RecyclerView.Adapter() {

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ImagePickerActivity.this.onCreateViewHolder(parent, viewType);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImagePickerActivity.this.onBindViewHolder(holder, position);
      }

      @Override
      public int getItemCount() {
        return mImageItems.size();
      }

      @Override
      public long getItemId(int position) {
        return ImagePickerActivity.this.getItemId(position);
      }
    };
    // Stable ids come from the media store _ID of each item.
    adapter.setHasStableIds(true);
    mRecycler.setAdapter(adapter);
  }

  protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    ImageItemHolder itemHolder = (ImageItemHolder) holder;
    // The listener is detached before setChecked, so binding a recycled view does not reach
    // onCheckedChanged and change the selection.
    itemHolder.mCheckBox.setOnCheckedChangeListener(null);
    itemHolder.mCheckBox.setChecked(mImageChecked.get(position, false));
    itemHolder.mCheckBox.setOnCheckedChangeListener(this);
    // Both views carry their holder so that the click and check listeners can find the adapter
    // position.
    itemHolder.mCheckBox.setTag(R.id.click_tag, itemHolder);
    itemHolder.mImage.setTag(R.id.click_tag, itemHolder);
    Glide.with(this).load(mImageItems.get(position).path).placeholder(R.drawable.image_loadding).into(itemHolder.mImage);
  }

  protected long getItemId(int position) {
    return mImageItems.get(position)._id;
  }

  protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ImageItemHolder(getLayoutInflater().inflate(R.layout.image_picker_item, parent, false));
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    ImageItemHolder holder = (ImageItemHolder) buttonView.getTag(R.id.click_tag);
    int position = holder.getAdapterPosition();
    if (mActionMode != null) {
      mActionMode.invalidate();
    }
    if (isChecked) {
      // At the limit the box is set back to unchecked. That call re-enters this method with
      // isChecked false, and removing the absent position changes nothing. With a limit of 3 and 3
      // items checked, a fourth box snaps back.
      if (mImageChecked.size() == mLimit) {
        buttonView.setChecked(false);
        return;
      }
      mImageChecked.put(position, true);
      if (mActionMode != null) {
        mActionMode.setTitle(String.format("%d/%d", mImageChecked.size(), mLimit));
        return;
      }
      // The first check opens the action mode, and its create callback sets the title.
      mActionMode = startActionMode(mCallback);
      return;
    } else {
      mImageChecked.remove(position);
      if (mActionMode != null) {
        // Unchecking the last item closes the action mode.
        if (mImageChecked.size() == 0) {
          mActionMode.finish();
          mActionMode = null;
        } else {
          mActionMode.setTitle(String.format("%d/%d", mImageChecked.size(), mLimit));
        }
      }
      return;
    }
  }

  @Override
  public void onClick(View v) {
    ImageItemHolder holder = (ImageItemHolder) v.getTag(R.id.click_tag);
    int adapterPosition = holder.getAdapterPosition();
    if (adapterPosition == RecyclerView.NO_POSITION) {
      return;
    }
    ImageItem item = mImageItems.get(adapterPosition);
    // In single-pick mode the tapped file is returned at once as the result.
    if(!mMultiSelectEnabled){
      Intent intent = new Intent();
      final String path = item.path;
      if(TextUtils.isEmpty(path)){
        return;
      }
      intent.putExtra(EXTRA_IMAGE_URL, Uri.fromFile(new File(path)));
      setResult(RESULT_OK, intent);
      finish();
    }else{
      // preview at most 30 images on each side of the clicked one
      int start;
      int end;
      int center;
      // It builds a window of up to 30 items on each side. At position 45 of 100 items, start is
      // 15, end is 75, 61 Uris are built and center is 30, which points at item 45. At position 10
      // of 20 items, start is 0, end is clamped from 40 to 19 and center is 10.
      if(adapterPosition > 30){
        start = adapterPosition - 30;
        center = 30;
      }else{
        start = 0;
        center = adapterPosition;
      }
      end = adapterPosition + 30;
      if(end >= mImageItems.size() - 1){
        end = mImageItems.size() - 1;
      }
      Uri[] images = new Uri[end - start + 1];
      for(int i = 0, count = images.length; i < count; i++){
        images[i] = Uri.fromFile(new File(mImageItems.get(start + i).path));
      }
      Timber.i("Preview Picture, start:%d, end:%d, center:%d, position:%d", start, end, center, adapterPosition);
      // center is an index into images, not into mImageItems.
      ImageGalleryActivity.animationShowImage(this, null,images, center);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // The Up button closes the screen without setting a result.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * One media-store row: the file path shown and returned, and the row _ID used as the stable item
   * id.
   */
  static class ImageItem {
    public final String path;
    public final long _id;

    public ImageItem(String path, long id) {
      this.path = path;
      this._id = id;
    }
  }

  /**
   * Image clicks go to the activity's onClick. The checkbox listener is attached in
   * onBindViewHolder, and the checkbox is hidden in single-pick mode.
   */
  class ImageItemHolder extends RecyclerView.ViewHolder {
    public final CheckBox mCheckBox;
    public final ImageView mImage;

    public ImageItemHolder(View v) {
      super(v);
      mCheckBox = (CheckBox) v.findViewById(android.R.id.checkbox);
      mImage = (ImageView) v.findViewById(android.R.id.icon);
      mImage.setOnClickListener(ImagePickerActivity.this);
      if (!mMultiSelectEnabled) {
        mCheckBox.setVisibility(View.GONE);
      } else {
        mCheckBox.setVisibility(View.VISIBLE);
      }
    }
  }
}
