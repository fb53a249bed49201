/*
 * Lists either the snapshot (.jpg) or the recording (.mp4) files from a folder under
 * MCUApp.sRootPath, and lets the user open them, select several, share them or delete them.
 * onActivityCreated reads the mode from the fragment arguments and builds a MyFileAdapter, which
 * serves the folder listing in reverse order. A long press starts a contextual action mode with
 * multiple choice. While that mode is on, taps toggle checks, update the title and rebuild the
 * share intent; the delete action removes the checked files and ends the mode. mActionMode being
 * non-null is the shared signal for selection mode, and mProvider is captured when the mode's menu
 * is created.
 */
package com.melraro.android.mcu.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.ShortVideoActivity;
import com.melraro.android.mcu.common.QQShareManager;
import com.melraro.android.mcu.common.WechatShareManager;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class LocalFileFragment extends ListFragment {
	private final static String TAG = "LocalFileFragment";

	/**
	 * Non-null only while the contextual selection mode is active. Both click listeners branch on
	 * it, and onDestroyActionMode sets it back to null.
	 */
	ActionMode mActionMode;
	/**
	 * Share provider from the action-mode menu. It is kept so that item taps can replace its
	 * intent whenever the selection changes.
	 */
	ShareActionProvider mProvider = null;
	/**
	 * Argument key read in onActivityCreated: true shows recordings (.mp4), false shows snapshots
	 * (.jpg).
	 */
	public final static String KEY_IS_RECORD = "key_last_selection";
	boolean mShowMp4File;
	private Dialog shareDialog;   //第三方分享 Dialog
	/**
	 * Builds the share dialog on the first call and reuses it on later calls. The QQ and WeChat
	 * buttons each pass the file path to their share manager and then close the dialog.
	 */
	private void showSelectShareList(String path){
		if (shareDialog == null){
			View inflate = View.inflate(getContext(), R.layout.share_dialog, null);
			shareDialog = new Dialog(getActivity());
			shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			shareDialog.setContentView(inflate);
			inflate.findViewById(R.id.qq_share).setOnClickListener((view) -> {
				QQShareManager.getInstance(getActivity()).onClickShare(getActivity(), path);
				shareDialog.dismiss();
			});
			inflate.findViewById(R.id.wechat_share).setOnClickListener(view -> {
				WechatShareManager wechatShareManager =  WechatShareManager.getInstance(getActivity());
				wechatShareManager.shareByWebchat(wechatShareManager.getShareContentPicture(path), 0);
				shareDialog.dismiss();
			});
		}
		shareDialog.show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This fragment adds no options menu; onCreateOptionsMenu below also clears the menu it is
		// given.
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_local_file, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() must not be null here, so the fragment has to be created with a Bundle
		// that carries KEY_IS_RECORD.
		mShowMp4File = getArguments().getBoolean(KEY_IS_RECORD);

		// The adapter's flag means "snapshot", so it is the inverse of the record flag: a record
		// flag of false selects SNAPSHOT and .jpg.
		initListAdapter(!mShowMp4File);

		getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press while selection mode is already on is consumed and does nothing.
            if(mActionMode != null)
                return true;
            // Multiple-choice mode has to be set before setItemChecked, because in
            // CHOICE_MODE_NONE the list ignores check requests.
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            getListView().setItemChecked(position, true);

            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.local_file_fragment_item_cab, menu);
                    MenuItem menuItem = menu.findItem(R.id.menu_file_share);
                    // This local variable shadows the field, so the next line copies it into the
                    // field for the tap listener to use.
                    ShareActionProvider mProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
                    LocalFileFragment.this.mProvider = mProvider;

                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    // All shared files get one MIME type, taken from the extension of the current
                    // mode.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mShowMp4File ? "mp4" : "jpg");
                    shareIntent.setType(mimeType);
                    // The read grant lets the receiving app open the content URIs produced by
                    // FileProvider.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                    ArrayList<Uri> uris = new ArrayList<>();
                    // Walks the checked positions from last to first and skips entries whose value
                    // is false, which are unchecked items. A position maps to a file through the
                    // adapter's reversed getItem.
                    for(int i=checkedItems.size()-1; i>-1; i--) {
                        if(checkedItems.valueAt(i)) {
                            int key = checkedItems.keyAt(i);
                            File file = (File) getListView().getItemAtPosition(key);
                            // The authority must match a FileProvider declared for the app, or
                            // getUriForFile throws.
                            uris.add(FileProvider.getUriForFile(getContext(), "com.melraro.android.mcu.fileprovider", file));
                        }
                    }

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    if(mProvider != null)
                        mProvider.setShareIntent(shareIntent);

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the mode that the menu did not change, so it is not
                    // redrawn.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // The files are deleted before finish() because onDestroyActionMode clears the
                    // choices that deleteSelectedItems reads.
                    if(item.getItemId() == R.id.action_delete_items) {
                        deleteSelectedItems();
                        mode.finish();
                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Leaves multiple choice and drops all checks. The redraw then lets getView
                    // remove the check markers from visible rows.
                    getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    getListView().clearChoices();
                    // notify list adapter to show unchecked style
                    ((MyFileAdapter) getListAdapter()).notifyDataSetChanged();
                    mActionMode = null;
                }
            });

            // The title shows how many items are selected; the long-pressed item is the first.
            mActionMode.setTitle(String.valueOf(1));

            return true;
        });

		// if in choice-mode, change the style of the item that was clicked
		// else do the default
		getListView().setOnItemClickListener((parent, view, position, id) -> {
            // The list has already toggled this item's checked state before calling the listener,
            // so isItemChecked reports the new state.
            if (mActionMode != null) {
                ImageView v = (ImageView) view.findViewById(R.id.item_divider);
                if(getListView().isItemChecked(position)) {
                    v.setImageResource(R.drawable.sel_on);
                } else {
                    v.setImageResource(android.R.color.transparent);
                }

                // Unchecking the last item ends the mode, and onDestroyActionMode then resets the
                // choice state.
                if(getListView().getCheckedItemCount() == 0) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
                    // notify list adapter to change style
                    ((MyFileAdapter) getListView().getAdapter()).notifyDataSetChanged();

                    // The share intent is rebuilt in full on each toggle, so it always lists
                    // exactly the files that are checked now.
                    if(mProvider != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mShowMp4File ? "mp4" : "jpg");
                        shareIntent.setType(mimeType);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                        ArrayList<Uri> uris = new ArrayList<>();
                        for(int i=checkedItems.size()-1; i>-1; i--) {
                            if(checkedItems.valueAt(i)) {
                                int key = checkedItems.keyAt(i);
                                File file = (File) getListView().getItemAtPosition(key);
                                uris.add(FileProvider.getUriForFile(getContext(), "com.melraro.android.mcu.fileprovider", file));
                            }
                        }

                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        mProvider.setShareIntent(shareIntent);
                    }
                }
            } else {
                // Outside selection mode a tap opens the file: a .jpg goes to an external image
                // viewer and an .mp4 goes to ShortVideoActivity. Any other suffix does nothing.
                File file = (File) parent.getItemAtPosition(position);
                if (file.getPath().endsWith(".jpg")){
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri uri = FileProvider.getUriForFile(getContext(), "com.melraro.android.mcu.fileprovider", file);
                            intent.setDataAndType(uri, "image/*");
                        }else {
                            intent.setDataAndType(Uri.fromFile(file), "image/*");
                        }
                        startActivity(intent);
                    } catch (ActivityNotFoundException e){
                        e.printStackTrace();
                    }
                }else if (file.getPath().endsWith(".mp4")){
                    try {
                        new ShortVideoActivity.Builder(getActivity())
                                .setUri(Uri.fromFile(file)).build();
                    } catch (ActivityNotFoundException e){
                        e.printStackTrace();
                    }
                }
            }
		});
	}

	// 删除选中的列表项
	protected void deleteSelectedItems() {
		// Deletes each checked file. Each file that is deleted is also removed from the adapter;
		// the names of files that fail are joined with '、' and shown in one toast. Positions are
		// walked from high to low so that lookups stay correct while files are removed. Example:
		// files [A,B,C,D] appear as D,C,B,A, and positions 1 and 3 (C and A) are checked. Position
		// 3 maps to index 0, so A is removed and the list becomes [B,C,D]. Position 1 then maps to
		// 3-1-1=1, which is C. Going low to high, position 3 would map to index -1.
		SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();

		MyFileAdapter adapter = (MyFileAdapter) getListView().getAdapter();
		StringBuilder names = new StringBuilder();
		for(int i=checkedItems.size()-1; i>-1; i--) {
			if(checkedItems.valueAt(i)) {
				int key = checkedItems.keyAt(i);
				File file = (File) getListView().getItemAtPosition(key);

				if(file.delete()) {
					adapter.removeAt(file);
				} else {
					names.append(file.getName());
                    names.append("、");
					Log.e(TAG, "Delete file:\"" + file.getName() + "\" failed");
				}
			}
		}

		String strNames = names.toString();
		if(!TextUtils.isEmpty(strNames)) {
		    // Drops the trailing separator: "a.jpg、b.jpg、" becomes "a.jpg、b.jpg".
		    strNames = strNames.substring(0, strNames.lastIndexOf('、'));
            Toast.makeText(getContext(), "Delete file:" + strNames + " failed", Toast.LENGTH_SHORT).show();
        }

		// One redraw after all removals so the list shows the shrunken data.
		adapter.notifyDataSetChanged();
	}

	// init list view
	private void initListAdapter(boolean snapOrRecord) {
		// For snapshots the folder is sRootPath + "/SNAPSHOT" with suffix ".jpg"; for recordings
		// it is "/RECORD" with ".mp4".
		MyFileAdapter adapter = new MyFileAdapter(MCUApp.sRootPath + "/" + (snapOrRecord ? "SNAPSHOT" : "RECORD"),
                (snapOrRecord ? ".jpg" : ".mp4"));

		// getView() is non-null here because onActivityCreated runs after onCreateView has
		// returned the layout that holds the empty view.
		TextView emptyView = (TextView) getView().findViewById(android.R.id.empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder_empty, 0, 0);
		getListView().setEmptyView(emptyView);
		emptyView.setText(getString(snapOrRecord ? R.string.no_snap_file : R.string.no_record_file));

		setListAdapter(adapter);
	}
	
	/**
	 * Adapter over the files in one folder whose names end with the given suffix. The folder is
	 * read once, in the constructor, and positions are served in reverse of the listing order.
	 */
	public class MyFileAdapter extends BaseAdapter {
		File mRoot = null;
		ArrayList<File> mSubFiles = new ArrayList<>();

		/**
		 * Formats modification times as a two-digit year, month, day, hours and minutes.
		 */
		SimpleDateFormat sdformat = new SimpleDateFormat("yy-MM-dd HH:mm");
		int mImgHeight;

        public MyFileAdapter(String dirPath, final String suffix) {
			mRoot = new File(dirPath);
			// If the folder is missing and cannot be created, the constructor returns early with
			// an empty list and mImgHeight left at 0.
			if (!mRoot.exists()) {
			    if(!mRoot.mkdirs()) {
                    Log.e(TAG, "Directory is not exist & can not create");
			    	Toast.makeText(getContext(), "文件夹不存在，且创建失败", Toast.LENGTH_SHORT).show();
			    	return;
                }
            }
			
			File[] files = mRoot.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(suffix);
                }
            });
			// listFiles returns null if the path is not a directory or cannot be read; the list
			// then stays empty.
			if (files == null) {
				mSubFiles = new ArrayList<>();
			} else {
				mSubFiles.addAll(Arrays.asList(files));
			}

            mImgHeight = getResources().getDimensionPixelSize(R.dimen.camera_item_image_thumb_height);
		}
		
		@Override
		public int getCount() {
			return mSubFiles == null ? 0 : mSubFiles.size();
		}

		@Override
		public Object getItem(int position) {
			// Position 0 maps to the last listed file. With 3 files, position 0 gives index 2 and
			// position 2 gives index 0.
			return mSubFiles.get(mSubFiles.size() - 1 - position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Tells initViewByFile whether the row is recycled and may still carry a task from its
			// previous file.
			boolean newView = false;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.local_file_item, parent, false);
				newView = true;
			}

			initViewByFile((File) getItem(position), convertView, newView);

			ImageView divider = (ImageView) convertView.findViewById(R.id.item_divider);
			// Redraws the check marker from the list's checked state on every bind, so recycled
			// rows do not keep stale marks.
			if(getListView().isItemChecked(position)) {
				divider.setImageResource(R.drawable.sel_on);
			} else {
				divider.setImageResource(android.R.color.transparent);
			}
			ImageView shareImageView = (ImageView) convertView.findViewById(R.id.item_share);
			// The share icon is hidden in every row.
			shareImageView.setVisibility(View.GONE);

			return convertView;
		}

		private void initViewByFile(File file, View convertView, boolean newView) {
			// A recycled row's tag holds whatever showThumbnail returned for its previous file.
			// That value is cast to AsyncTask and cancelled before the new thumbnail is requested.
			if (!newView) {
				AsyncTask task = (AsyncTask) convertView.getTag();
				if (task != null) {
					task.cancel(true);
				}
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.item_file_image);

			// The return value is stored as the row tag so the next recycle of this row can cancel
			// it.
			Object ret = MCUApp.showThumbnail(imageView, file.getPath(), mImgHeight);
			convertView.setTag(ret);
			
			TextView nameTxt = (TextView) convertView.findViewById(R.id.item_file_name);
			TextView timeTxt = (TextView) convertView.findViewById(R.id.item_file_time);
			nameTxt.setText(file.getName());
			timeTxt.setText(sdformat.format(file.lastModified()));
		}


		/**
		 * Removes by File equality, not by position; the caller still has to call
		 * notifyDataSetChanged.
		 */
		public void removeAt(File file) {
			mSubFiles.remove(file);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears the menu so that this fragment adds no options items.
		menu.clear();
	}
}
