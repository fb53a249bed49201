/*
 * Shows one level of a cached tree of groups, nodes and cameras in a RecyclerView, and keeps that
 * SQLite cache up to date from the platform. Each fragment holds a group index and a node index,
 * and queryCursor uses them to choose which rows of the pugroup and pu_camera union it lists.
 * Tapping a group or node pushes a new fragment one level down; tapping a camera opens live or
 * history video. initRes runs a background task that first serves cached rows, then pages the
 * platform over the channel in MCUApp.sMc, rewrites the tables and swaps the cursor on the main
 * thread. Fragments hosted by MainActivity sit in a static stack whose last entry owns the toolbar
 * title, and PUCameraEventReceiver uses that stack to requery lists after it adjusts online counts
 * for a camera event.
 */
package com.melraro.android.mcu.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.HistoryVideoActivity;
import com.melraro.android.mcu.data.PUCamera;
import com.melraro.android.mcu.data.PUGroup;
import com.melraro.android.mcu.databinding.PuGroupFragmentResListBinding;
import com.melraro.android.mcu.databinding.PugroupResListItemBinding;
import com.melraro.channel.MC;
import com.melraro.channel.TSChannelWrapper;
import com.melraro.client.MCHelper;
import com.melraro.client.TSEvent;
import com.melraro.client.TSXMLHelper;
import com.melraro.common.DisplayFilter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fragment is the listener for row clicks, row long clicks, each row's replay button and
 * swipe-to-refresh. Row views carry their holder as tag, so onClick can recover the adapter
 * position.
 */
public class PUGroupFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String KEY_GROUP_IDX = "key-group-idx";
    public static final String KEY_NODE_IDX = "key-node-idx";
    public static final String KEY_REFRESH_LOCAL = "key-refresh_local";
    public static final String KEY_TITLE = "key-title";

    /**
     * Toolbar title for this level. It is taken from KEY_TITLE and falls back to the app name when
     * that argument is empty.
     */
    String mTitle;

    private static final String TAG = "ResList";
    /**
     * Together these pick the list level in queryCursor. Group 0 lists top-level groups, a group
     * with node 0 lists that group's top-level nodes, and a non-zero node lists its child nodes
     * and cameras. The background task in initRes may overwrite mGroupIndex when only one group
     * exists.
     */
    private int mGroupIndex = 0;
    private int mNodeIndex = 0;

    /**
     * Current search text. queryCursor stores whatever keys it was given, and onCreateOptionsMenu
     * uses a non-empty value to reopen the search view with it.
     */
    private String mConstraint;
    /**
     * The load started by initRes. onRefresh and onDestroy cancel it, and its onPostExecute clears
     * it.
     */
    private AsyncTask<Integer, Integer, Integer> mTask;
    /**
     * The cursor behind the adapter. This fragment owns it: changeCursor closes the previous one
     * and onDestroy closes the last one.
     */
    private Cursor mCursor;

    private PuGroupFragmentResListBinding mBinding;

    private SearchView mSearchView;

    @Override
    public String toString() {
        return "PUGroupFragment[g:" + mGroupIndex + ",n:" + mNodeIndex + "]";
    }

    public static final int RES_TYPE_DEVICE_LIST = 0;
    public static final int RES_TYPE_CAMERA_GROUP = 1;

    /**
     * Request code checked in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 123;

    /**
     * Schedules a requery when nodeId is the node this fragment lists, and returns whether it
     * matched. PUCameraEventReceiver calls it once per affected node for every stacked fragment,
     * so only fragments showing a changed node reload.
     */
    private boolean onRefreshUI(int nodeId) {
        if (nodeId == this.mNodeIndex) {
            // The runnable is built once and reused, which lets removeCallbacks below find the
            // pending instance.
            if (mRefreshUIRunnable == null) {
                mRefreshUIRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, String.format("refreshing %d's ui", mNodeIndex));

                        // The query runs on the thread pool. The cursor is applied in
                        // onPostExecute because changeCursor rejects any thread but the main one.
                        new AsyncTask<Void, Void, Cursor>() {
                            @Override
                            protected Cursor doInBackground(Void... params) {
                                return queryCursor();
                            }

                            @Override
                            protected void onPostExecute(Cursor cursor) {
                                super.onPostExecute(cursor);
                                if (cursor != null) {
                                    changeCursor(cursor);
                                    // Only the last fragment in the stack is on top, so only it
                                    // sets the toolbar title.
                                    if (PUGroupFragment.sResListStack.indexOf(PUGroupFragment.this) == PUGroupFragment.sResListStack.size() - 1) {
                                        updateTitle();
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                };
            }
            View v = getView();
            if (v != null) {
                // Removing before posting debounces bursts. For example, three events 100 ms apart
                // leave one pending run, 500 ms after the last of them.
                v.removeCallbacks(mRefreshUIRunnable);
                v.postDelayed(mRefreshUIRunnable, 500);
                Log.d(TAG, String.format("post refreshing %d's ui", nodeId));
            }

            // A match counts even when there is no view yet; in that case nothing is posted.
            return true;
        }
        return false;
    }

    private Runnable mRefreshUIRunnable;

    @Override
    public void onRefresh() {
        // A load still in flight is cancelled first, so two tasks do not both swap cursors.
        // initRes(true) keeps the list visible and leaves progress to the swipe spinner.
        if (mTask != null) {
            mTask.cancel(true);
        }
        initRes(true);
    }

    /**
     * Fragments hosted by MainActivity, in creation order. The last entry is the one on top and
     * index 0 is the first one created. Entries are added in onCreate and removed in onDestroy.
     */
    private static final List<PUGroupFragment> sResListStack = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources r = getResources();
        int[] keys = r.getIntArray(R.array.key_camera_list_type_entries_values);

        setHasOptionsMenu(true);

        // Arguments are required, since getArguments() is read without a null check. Both indexes
        // default to 0, the top-level list.
        mGroupIndex = getArguments().getInt(KEY_GROUP_IDX, 0);
        mNodeIndex = getArguments().getInt(KEY_NODE_IDX, 0);

        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            sResListStack.add(this);
        }

        mTitle = getArguments().getString(KEY_TITLE);
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.app_name);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    private void changeCursor(Cursor cursor) {
        // Cursor and adapter changes are confined to the main thread; any other caller gets
        // IllegalThreadStateException.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException();
        }
        Cursor old = mCursor;
        // Passing the cursor that is already shown only notifies the adapter. Closing it here
        // would leave the adapter reading a closed cursor.
        if (old != null && old != cursor) {
            old.close();
            Log.i(TAG, "close cursor 222");
        }

        mCursor = cursor;

        mBinding.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.pu_group_fragment_res_list, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBinding.swipeRefresh.setOnRefreshListener(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The pull distance is 128 dp converted to pixels, for example 256 px at density 2.0.
        mBinding.swipeRefresh.setDistanceToTriggerSync((int) (128 * metrics.density));
    }

    @Override
    public void onDestroyView() {
        // An open search view is collapsed and emptied before the view goes. The refresh listener
        // is detached so swipe callbacks stop reaching this fragment once its view is gone.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            mSearchView.setQuery("", false);
        }
        mBinding.swipeRefresh.setOnRefreshListener(null);
        if (mBinding.swipeRefresh.isRefreshing()) {
            mBinding.swipeRefresh.setRefreshing(false);
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_resource_found));

        // The filter provider runs queryCursor with the typed text. It then hands the resulting
        // cursor to changeCursor and records the text it used.
        ResListAdapter adapter = new ResListAdapter(getActivity(), new CursorFilter.FilterQueryProvider() {
            @Override
            public void publishResult(CharSequence constraint, Cursor cursor) {
                mConstraint = String.valueOf(constraint);
                changeCursor(cursor);
            }

            @Override
            public Cursor runQuery(CharSequence constraint) {
                return queryCursor(MCUApp.sDB, String.valueOf(constraint));
            }
        });
        mBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mBinding.recyclerView.setAdapter(adapter);

        // The progress container shows until the load finishes or is cancelled; both paths call
        // setListShown(true).
        setListShown(false);

        updateTitle();

        initWithMCValid(savedInstanceState);

        // Tapping the empty or error text retries the load.
        mBinding.empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initRes(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOGIN:
                // A login that does not return RESULT_OK finishes the host activity; a successful
                // one loads the list again.
                if (resultCode != Activity.RESULT_OK) {
                    getActivity().finish();
                } else {
                    initWithMCValid(null);
                }
                break;
        }
    }

    private void initWithMCValid(Bundle savedInstanceState) {
        //装载数据
        initRes(false);
    }

    @Override
    public void onPause() {
        mBinding.swipeRefresh.setRefreshing(false);
        mBinding.swipeRefresh.destroyDrawingCache();
        mBinding.swipeRefresh.clearAnimation();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Leaving the stack hands the toolbar title back to the fragment now on top.
        if (getActivity() instanceof MainActivity) {
            sResListStack.remove(this);
            if (!sResListStack.isEmpty()) {
                PUGroupFragment last = sResListStack.get(sResListStack.size() - 1);
                if (last != null) {
                    last.updateTitle();
                }
            }
        }

        if (mCursor != null) {
            mCursor.close();
            Log.i(TAG, "close cursor 333");
        }

        // cancel(true) interrupts the worker thread, which also cuts short the sleeps in the
        // paging loops. The task then ends through onCancelled instead of onPostExecute.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean forbidSendMsg = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.key_forbid_send_msg), false);

        // Returns true, consuming the long click, unless the forbid-send-message preference is
        // set.
        return !forbidSendMsg;
    }

    @Override
    public void onClick(View v) {
        // Both the row root and its replay button carry the ResItemHolder as tag, so one handler
        // serves both.
        int position = ((ResItemHolder) v.getTag()).getAdapterPosition();
        // NO_POSITION means the holder no longer maps to a row, for example while the list is
        // rebinding after a cursor swap.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The shared cursor is moved to the tapped row before any column is read. The adapter
        // moves the same cursor while binding, so the reads follow at once.
        mCursor.moveToPosition(position);
        int id = v.getId();
        switch (id) {
            case R.id.res_item_root: {
                int camera_idx = mCursor.getInt(mCursor.getColumnIndex(PUCamera.COL_CAMERA_IDX));
                int node_id = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_NODE_ID));
                int group_id = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_GROUP_ID));
                // Group and node rows carry camera_idx -1 from the union in queryCursor, so any
                // value from 0 up marks a camera.
                if (camera_idx > -1) {
                    String puid = mCursor.getString(mCursor.getColumnIndex(PUCamera.COL_CAMERA_PUID));
                    String name = mCursor.getString(mCursor.getColumnIndex("name"));

                    Intent intent = new Intent(getActivity(), MCULiveVideoActivity.class);
                    intent.putExtra("extra-res-info", new MCHelper.ResInfo(puid, "IV", camera_idx));


                    MCUApp.ServerParam param = MCUApp.getDefaultServer(getActivity());
                    // The fixed address is passed only when the default server is configured with
                    // one; otherwise the extra is null.
                    intent.putExtra("key-fixed-address", param.mFixAddr ? param.mAddress : null);
                    startActivity(intent);
                } else {
                    // A group or node row opens the next level. A top-level group row with idx 0
                    // and group 5 gives a fragment with group 5 and node 0; a node row with idx 12
                    // gives one with node 12.
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle params = new Bundle();
                    params.putInt(KEY_GROUP_IDX, group_id);
                    params.putInt(KEY_NODE_IDX, node_id);
                    params.putString(KEY_TITLE, mCursor.getString(mCursor.getColumnIndex(PUGroup.COL_NAME)));
                    // This fragment's search view stops forwarding text and focus changes to it
                    // before the fragment is replaced.
                    if (mSearchView != null) {
                        mSearchView.setOnQueryTextFocusChangeListener(null);
                        mSearchView.setOnQueryTextListener(null);
                    }

                    Fragment newInstans = Fragment.instantiate(getActivity(), PUGroupFragment.class.getName(), params);
                    // The new level replaces this fragment in the same container, and the back
                    // stack returns to this one.
                    ft.replace(this.getId(), newInstans).addToBackStack(null).commit();
                }
                break;
            }
            // Replay opens history video for the row's camera, passing its name and the same
            // ResInfo shape as live video.
            case R.id.camera_item_replay: {
                Intent intent = new Intent(getActivity(), HistoryVideoActivity.class);
                intent.putExtra("key_camera_name", mCursor.getString(mCursor.getColumnIndex(PUGroup.COL_NAME)));
                int camera_idx = mCursor.getInt(mCursor.getColumnIndex(PUCamera.COL_CAMERA_IDX));
                String puid = mCursor.getString(mCursor.getColumnIndex(PUCamera.COL_CAMERA_PUID));
                intent.putExtra("key_camera", new MCHelper.ResInfo(puid, "IV", camera_idx));
                startActivity(intent);
            }
            break;
        }


    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    private void compileStatistic(SQLiteDatabase sqLiteDatabase, SparseArray<int[]> nodeStats) {

    }

    /**
     * Adds into resNums the per-online-state row counts directly under nodeIdx. resNums[1] gains
     * each bucket's count. The caller must zero the array first, because recursion into child
     * nodes keeps adding to the same totals.
     */
    private void compileStatistic(SQLiteDatabase sqLiteDatabase, int nodeIdx, int[] resNums) {
        Cursor cursor = sqLiteDatabase.rawQuery(String.format("SELECT online, COUNT(*) as count FROM pugroup WHERE`p_idx` = %d AND `idx` = 0 group by online", nodeIdx), null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            resNums[1] += cursor.getInt(cursor.getColumnIndex("count"));
            if (cursor.getInt(cursor.getColumnIndex(PUCamera.COL_ONLINE)) == 1) {
                resNums[0] += cursor.getInt(cursor.getColumnIndex(PUCamera.COL_ONLINE));
            }

            cursor.moveToNext();
        }

        cursor.close();
        Log.i(TAG, "close cursor 444");

        // Child nodes are the rows under nodeIdx with a non-zero idx; each one is counted
        // recursively.
        cursor = sqLiteDatabase.rawQuery(String.format("SELECT idx FROM pugroup WHERE `p_idx` = %d AND `idx` != 0 ", nodeIdx), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int nextIdx = cursor.getInt(cursor.getColumnIndex(PUGroup.COL_NODE_ID));
            compileStatistic(sqLiteDatabase, nextIdx, resNums);
            cursor.moveToNext();
        }

        cursor.close();
        Log.i(TAG, "close cursor 555");
    }

    /**
     * Starts the load for this level on the thread pool and keeps it in mTask. With refresh false,
     * the progress container replaces the list while the load runs. With refresh true, the list
     * stays and the swipe spinner is stopped at the end.
     */
    public void initRes(final boolean refresh) {
        mTask = new AsyncTask<Integer, Integer, Integer>() {
            // Cursor built in the background and handed to the main thread by onProgressUpdate and
            // onPostExecute.
            Cursor mTempCursor;

            // Channel adapter used by the paging code. Each call reads MCUApp.sMc afresh, so a
            // login or logout between calls takes effect. With no channel, every request returns
            // 3004 and getPriority returns 0.
            private final TSChannelWrapper mMC = new TSChannelWrapper() {
                @Override
                public boolean isPlatform() throws IOException {
                    return true;
                }

                @Override
                public int sendRequestNoResponse(byte type, String dstName, String body) throws IOException {
                    MC mc = MCUApp.sMc;
                    if (mc == null) {
                        // not logged in
                        return 3004;
                    } else {
                        return mc.sendRequestNoResponse(type, dstName, body);
                    }
                }

                @Override
                public int requestWithResponse(byte type, String dstName, String[] rspbody) throws InterruptedException, IOException {
                    MC mc = MCUApp.sMc;
                    if (mc == null) {
                        return 3004;
                    } else {
                        return mc.requestWithResponse(type, dstName, rspbody);
                    }
                }

                @Override
                public int getPriority() throws IOException {
                    MC mc = MCUApp.sMc;
                    if (mc == null) {
                        return 0;
                    } else {
                        return mc.getPriority();
                    }
                }

                @Override
                public String getEPID() throws IOException {
                    MC mc = MCUApp.sMc;
                    if (mc == null) {
                        // Without a channel, the endpoint id comes from the default server
                        // settings.
                        MCUApp.ServerParam server = MCUApp.getDefaultServer(PUGroupFragment.this.getContext());
                        return server.mEpid;
                    } else {
                        return mc.getEPID();
                    }
                }

                @Override
                public int sendRequest(byte type, String dstName, String body, int[] transId) throws IOException {
                    MC mc = MCUApp.sMc;
                    if (mc == null) {
                        return 3004;
                    } else {
                        return mc.sendRequest(type, dstName, body, transId);
                    }
                }

                @Override
                public int recvResponse(int transId, String[] result) throws IOException {
                    MC mc = MCUApp.sMc;
                    if (mc == null) {
                        return 3004;
                    } else {
                        return mc.recvResponse(transId, result);
                    }
                }
            };

            // Shows the interim cursor while the network fetch continues, and toggles the empty
            // text by the adapter's row count.
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                PUGroupFragment.this.changeCursor(mTempCursor);
                PUGroupFragment.this.updateTitle();
                PUGroupFragment.this.setListShown(true);
                if (PUGroupFragment.this.mBinding.recyclerView.getAdapter().getItemCount() > 0) {
                    PUGroupFragment.this.mBinding.empty.setVisibility(View.GONE);
                } else {
                    PUGroupFragment.this.mBinding.empty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getActivity() instanceof MainActivity) {
                }

            }

            // Only a result of 0 installs the new cursor. Any other code becomes the empty text,
            // which appears only when no rows are listed, so a cached list stays on screen after a
            // failed fetch.
            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                Log.i(TAG, "onPostExe:" + integer);
                if (integer == 0) {
                    PUGroupFragment.this.changeCursor(mTempCursor);
                    PUGroupFragment.this.setListShown(true);
                    if (PUGroupFragment.this.mBinding.recyclerView.getAdapter().getItemCount() > 0) {
                        PUGroupFragment.this.mBinding.empty.setVisibility(View.GONE);
                    } else {
                        PUGroupFragment.this.mBinding.empty.setVisibility(View.VISIBLE);
                    }
                    PUGroupFragment.this.updateTitle();
                } else {
                    // DisplayFilter.translate fills the retry message with the error code.
                    setEmptyText(DisplayFilter.translate(getActivity(), getString(R.string.error_x_retry), integer));
                    if (PUGroupFragment.this.mBinding.recyclerView.getAdapter().getItemCount() > 0) {
                        PUGroupFragment.this.mBinding.empty.setVisibility(View.GONE);
                    } else {
                        PUGroupFragment.this.mBinding.empty.setVisibility(View.VISIBLE);
                    }
                }

                // Clearing mTask marks that no load is running. The refresh path then stops the
                // spinner; the first-load path swaps the progress container for the list.
                mTask = null;
                if (refresh) {
                    mBinding.swipeRefresh.setRefreshing(false);
                } else {
                    setListShown(true);
                }
                if (getActivity() instanceof MainActivity) {
                }
            }

            // A cancelled load still hides the progress container, so the screen is not left
            // spinning.
            @Override
            protected void onCancelled(Integer integer) {
                super.onCancelled(integer);
                setListShown(true);
            }


            // Serves the cache first, then asks the platform. Returns 0 on success, a channel
            // error code, or -1 to -4 for the caught exception types.
            @Override
            protected Integer doInBackground(Integer... params) {
                SQLiteDatabase sqLiteDatabase = MCUApp.sDB;

                Cursor cursor = null;

                boolean localHit = false;
                // Each pass queries the cache at the current level. The loop repeats only when, on
                // a first load, the top level holds exactly one group; that group is then opened
                // in place.
                do {
                    cursor = queryCursor(sqLiteDatabase, PUGroupFragment.this.mConstraint);
                    if (cursor.moveToFirst()) {
                        // Example: with refresh false and a cache of one group whose g_idx is 7,
                        // the first pass sets mGroupIndex to 7 and the second pass lists that
                        // group's top-level nodes.
                        if (refresh || !(PUGroupFragment.this.mGroupIndex == 0 && cursor.getCount() == 1)) {
                            mTempCursor = cursor;
                            if (!refresh) {
                                // On a first load, cached rows end the task at once for the
                                // top-level list and for a node list. Only a group's top-level
                                // list is shown from cache and then fetched again.
                                if (!(PUGroupFragment.this.mNodeIndex == 0 && PUGroupFragment.this.mGroupIndex != 0)) {
                                    return 0;
                                } else
                                    publishProgress(0);
                            } else {
                                publishProgress(0);
                            }
                            localHit = false;
                        } else {
                            // a single group: descend into it directly
                            PUGroupFragment.this.mGroupIndex = cursor.getInt(cursor.getColumnIndex(PUGroup.COL_GROUP_ID));
                            cursor.close();
                            Log.i(TAG, "close cursor 888");
                            localHit = true;
                        }
                    } else {
                        // An empty cache falls through to the network fetch.
                        cursor.close();
                        Log.i(TAG, "close cursor 000");
                        localHit = false;
                    }
                } while (localHit);


                int error = 0;

                try {
                    // Group 0 fetches the group list; when there is only one group, it also opens
                    // that group and fetches its structure. A group's top-level list always
                    // fetches the whole group, while a node list fetches it only on refresh.
                    if (PUGroupFragment.this.mGroupIndex == 0) {
                        int[] result = new int[2];
                        error = queryGroups(sqLiteDatabase, result);
                        if (error == 0 && result[0] == 1) {
                            PUGroupFragment.this.mGroupIndex = result[1];
                            error = queryGroupStructure2(PUGroupFragment.this.mGroupIndex);
                        }
                    } else if (PUGroupFragment.this.mNodeIndex == 0) {
                        error = queryGroupStructure2(PUGroupFragment.this.mGroupIndex);
                    } else if (refresh) {
                        error = queryGroupStructure2(PUGroupFragment.this.mGroupIndex);
                    }

                    // The cursor is queried again after a successful fetch, so it reflects the
                    // rewritten tables.
                    if (error == 0) {
                        mTempCursor = queryCursor(sqLiteDatabase, PUGroupFragment.this.mConstraint);
                    }
                } catch (SAXException e) {
                    // Caught exceptions map to fixed codes: SAXException -1, InterruptedException
                    // -2, IOException -3 and ParserConfigurationException -4.
                    e.printStackTrace();
                    error = -1;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    error = -2;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = -3;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    error = -4;
                }

                return error;
            }

            // Fetches the group list and replaces the cached top-level group rows with it. On
            // return, count[0] holds the number of PUGroup elements in the reply. When that number
            // is 1, count[1] holds the single group's index.
            private int queryGroups(SQLiteDatabase db, int[] count) throws ParserConfigurationException, InterruptedException, IOException, SAXException {
                String group_cmd = "C_CAS_QueryPUGroupInfo";
                Element user = MCHelper.generateCustomRoot("C", group_cmd);
                String body = TSXMLHelper.node2string(user.getOwnerDocument());

                int error;
                // The request body travels in response[0], and the reply is read back from the
                // same slot.
                String[] response = new String[]{body};
                error = mMC.requestWithResponse((byte) 0x03, null, response);


                if (error == 0) {
                    Element[] p_out = new Element[1];
                    error = MCHelper.parseCustomResp(response[0], group_cmd, p_out);
                    if (error == 0) {
                        // Only top-level group rows are removed: those with p_idx 0, idx 0 and a
                        // non-zero group. Node and camera rows stay.
                        db.delete(PUGroup.TABLE_NAME, PUGroup.COL_PARENT_NODE_ID + "= 0 AND " + PUGroup.COL_NODE_ID + "= 0 AND " + PUGroup.COL_GROUP_ID + " != 0 ", null);
                        Element customResp = p_out[0];
                        NodeList resList = customResp.getElementsByTagName("PUGroup");
                        int size = resList.getLength();

                        int groupIdx = 0;
                        ContentValues values;
                        // Each child element of the reply becomes a row with node and parent both
                        // 0, keyed by its Index attribute.
                        Element element = TSXMLHelper.getFirstChildElement(customResp);
                        while (element != null) {
                            values = new ContentValues();

                            values.put(PUGroup.COL_NAME, element.getAttribute("Name"));
                            int group_id = Integer.parseInt(element.getAttribute("Index"));
                            values.put(PUGroup.COL_NODE_ID, 0);
                            values.put(PUGroup.COL_PARENT_NODE_ID, 0);
                            values.put(PUGroup.COL_GROUP_ID, group_id);
                            db.insert(PUGroup.TABLE_NAME, null, values);

                            element = TSXMLHelper.getNextSibling(element);
                            // groupIdx is recomputed on every pass. It ends as the last element's
                            // index when the reply has exactly one PUGroup, and 0 otherwise.
                            groupIdx = size == 1 ? group_id : 0;
                        }
                        count[0] = size;
                        if (size == 1) {
                            count[1] = groupIdx;
                        }
                    }
                }
                return error;
            }

            // Fetches the whole group by passing -1 as the parent node.
            private int queryGroupStructure2(int groupIdx) throws ParserConfigurationException, IOException, SAXException, InterruptedException {
                return queryChildNodeAndCamera(groupIdx, -1);
            }

            // Pages the nodes and resources of one group from the platform, then replaces the
            // cached rows in one transaction. With parentNodeIdx -1 the whole group is requested,
            // and every pu_camera row and every pugroup row with idx not 0 is replaced, for all
            // groups. Returns 0, the last send or receive error, or -1 for a page that cannot be
            // read.
            private int queryChildNodeAndCamera(final int groupIdx, final int parentNodeIdx) throws ParserConfigurationException, IOException, SAXException, InterruptedException {
                SQLiteDatabase db = MCUApp.sDB;
                // completed[0] marks the node stream as finished and completed[1] the resource
                // stream.
                final boolean[] completed = new boolean[]{false, false};
                List<Integer> transIds = new ArrayList<>();
                // Every parsed node, keyed by its Index; a repeated Index replaces the earlier
                // entry.
                final SparseArray<NodeTree> allNodes = new SparseArray<>();

                // Camera rows gathered while parsing; they are written only after all pages have
                // arrived.
                List<ContentValues> cameras = new ArrayList<>(100);


                SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                // One SAX handler is reused for every page. idx counts entries in the current
                // reply, and isNode records which stream the reply belongs to, taken from its
                // OptID.
                xmlReader.setContentHandler(new DefaultHandler() {

                    long begin;
                    int idx = 0;
                    boolean isNode = false;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        if (qName.equals("C")) {
                            idx = 0;
                            begin = System.currentTimeMillis();
                            isNode = attributes.getValue("OptID").equals("C_CAS_QueryPUGroupNode");
                        } else if (qName.equals("Node")) {
                            int next_node_index = Integer.parseInt(attributes.getValue("Index"));
                            int parent_node_id = Integer.parseInt(attributes.getValue("ParentNode_Index"));

                            NodeTree nodeTree = new NodeTree(next_node_index);
                            nodeTree.mName = attributes.getValue("Name");
                            nodeTree.mGroupId = groupIdx;
                            NodeTree parentNode = allNodes.get(parent_node_id);
                            if (parentNode != null)
                                parentNode.children.add(nodeTree);

                            nodeTree.mParent = parentNode;

                            allNodes.put(next_node_index, nodeTree);
                            idx++;
                        } else if (qName.equals("Res")) {
                            // Each Res element becomes a pu_camera row. Its parent node is stored
                            // as given, even when that node was not parsed.
                            ContentValues values = new ContentValues();
                            values.put("name", attributes.getValue("Name"));
                            values.put(PUCamera.COL_GROUP_ID, groupIdx);
                            int parent_node_id = Integer.parseInt(attributes.getValue("ParentNode_Index"));
                            values.put(PUCamera.COL_PARENT_NODE_ID, parent_node_id);
                            String value = attributes.getValue("PUID");
                            int camera_idx = Integer.parseInt(attributes.getValue("Idx"));
                            values.put(PUCamera.COL_CAMERA_PUID, value);
                            values.put(PUCamera.COL_CAMERA_IDX, camera_idx);
                            values.put("desc", attributes.getValue("Description"));
                            // Coordinates are stored only when both parse and neither is 0. A
                            // missing or malformed value throws inside the try, and both are left
                            // out.
                            try {
                                float lat = Float.parseFloat(attributes.getValue("Latitude"));
                                float lng = Float.parseFloat(attributes.getValue("Longitude"));
                                if (lat != 0 && lng != 0) {
                                    values.put("lat", lat);
                                    values.put("lng", lng);
                                }
                            } catch (Exception e) {

                            }

                            // Only an OnlineFlag of exactly "1" counts as online; anything else,
                            // including a missing flag, gives 0.
                            int online = "1".equals(attributes.getValue("OnlineFlag")) ? 1 : 0;
                            values.put(PUCamera.COL_ONLINE, online);
                            cameras.add(values);

                            // The parent node must already be parsed. Node pages are read before
                            // resource pages of the same round because the node request is queued
                            // first in transIds. A camera at a group's root (node 0) has no node
                            // to count it.
                            if (allNodes.get(parent_node_id) != null)
                                updateStat(allNodes.get(parent_node_id), online == 1);
                            idx++;
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) throws SAXException {
                        // A reply with fewer than the 10000 entries asked for, say 2500, is the
                        // last page of its stream. Exactly 10000 leaves the stream open, so the
                        // next round asks from the next offset.
                        if (qName.equals("C")) {
                            if (idx < 10000) {//结束
                                completed[isNode ? 0 : 1] = true;
                            }

                        }
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) throws SAXException {

                    }
                });

                int error = 0;

                // At most one node request and one resource request are pending at a time. The
                // first loop sends only when nothing is pending, and the second tops the count up
                // to two.
                int mustCompleteCount = 2;

                int node_offset = 0;
                int camera_offset = 0;
                // Rounds continue until both streams have seen a short page. Neither sending loop
                // checks the completed flags, so each round requests both streams at their next
                // offsets.
                while (!completed[0] || !completed[1]) {
                    while (!isCancelled() && transIds.size() < 1 && error == 0) {
                        Element user = MCHelper.generateCustomRoot("C", "C_CAS_QueryPUGroupNode");
                        if (parentNodeIdx != -1) {
                            TSXMLHelper.createElement(user, "PUGroup", "Index", groupIdx, "NodeIndex", parentNodeIdx, "Offset", node_offset, "Count", 10000);
                        } else {
                            TSXMLHelper.createElement(user, "PUGroup", "Index", groupIdx, "Offset", node_offset, "Count", 10000);
                        }
                        int[] tranIds = new int[1];
                        String body = TSXMLHelper.node2string(user.getOwnerDocument());
                        error = mMC.sendRequest((byte) 0x03, "", body, tranIds);

                        if (error == 0) {
                            transIds.add(tranIds[0]);
                            Log.i(TAG, String.format("send tranid :%d", tranIds[0]));
                            Log.i(TAG, body);
                        } else {
                            Log.w(TAG, String.format("send reqest error :%d", error));
                        }
                        // The offset advances even when the send fails, but the error then stops
                        // all further sending.
                        node_offset += 10000;
                    }

                    while (!isCancelled() && transIds.size() < mustCompleteCount && error == 0) {
                        Element user = MCHelper.generateCustomRoot("C", "C_CAS_QueryPUGroupResource");
                        if (parentNodeIdx != -1) {
                            TSXMLHelper.createElement(user, "PUGroup", "Index", groupIdx, "NodeIndex", parentNodeIdx, "Offset", node_offset, "Count", 10000);
                        } else {
                            TSXMLHelper.createElement(user, "PUGroup", "Index", groupIdx, "Offset", camera_offset, "Count", 10000);
                        }
                        int[] tranIds = new int[1];
                        String body = TSXMLHelper.node2string(user.getOwnerDocument());
                        error = mMC.sendRequest((byte) 0x03, "", body, tranIds);

                        if (error == 0) {
                            transIds.add(tranIds[0]);
                            Log.i(TAG, String.format("send tranid :%d", tranIds[0]));
                            Log.i(TAG, body);
                        } else {
                            Log.w(TAG, String.format("send reqest error :%d", error));
                        }
                        camera_offset += 10000;
                    }


                    // Each pending reply is polled until it arrives or fails. A received reply
                    // leaves transIds, so the next round's sending loops see room again.
                    Iterator<Integer> transIterator = transIds.iterator();
                    while (transIterator.hasNext()) {
                        int trans = transIterator.next();
                        String[] result = new String[1];
                        int recv;
                        do {
                            recv = mMC.recvResponse(trans, result);
                            if (recv == 0) {
                                transIterator.remove();
                                byte[] body = result[0].getBytes();
                                Log.i(TAG, String.format("recv transId:%d,size:%s", trans, body.length));
                                try {
                                    // Parsing feeds the shared handler, which fills allNodes,
                                    // cameras and the completed flags.
                                    xmlReader.parse(new InputSource(new ByteArrayInputStream(body)));
                                } catch (Exception e) {
                                    try {
                                        OutputStream out = new FileOutputStream("/sdcard/body.txt");
                                        out.write(body);
                                        out.flush();
                                        out.close();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }


                                    e.printStackTrace();
                                    // An unreadable page ends the paging below, and nothing is
                                    // written.
                                    error = -1;
                                }
                            } else if (recv == 3001) {
                                // response not ready yet, poll again
                                Thread.sleep(1);
                            } else {
                                // Any other receive result is kept as the error. The break ends
                                // only the polling of this transaction; the remaining replies are
                                // still polled, and then the paging stops.
                                Log.e(TAG, String.format("receive transId : " + trans + " error.:\n" + recv));
                                error = recv;
                                break;
                            }
                        }
                        while (recv == 3001 && !isCancelled());
                    }
                    if (error != 0 || isCancelled()) {
                        break;
                    }
                }

                // On error, the cache is left untouched.
                if (error != 0) {
                    Log.i(TAG, String.format("recv error...:" + error));
                    return error;
                }


                try {
                    // Cameras and nodes are replaced in one transaction, which is committed or
                    // rolled back as a whole.
                    db.beginTransaction();
                    if (parentNodeIdx == -1)
                        db.delete("pu_camera", null, null);
                    else
                        db.delete("pu_camera", PUCamera.COL_PARENT_NODE_ID + "=?", new String[]{String.valueOf(parentNodeIdx)});
                    Log.i(TAG, String.format("will insert %d PUCamera.", cameras.size()));
                    Iterator<ContentValues> cameraValuesIterator = cameras.iterator();
                    // Inserted values are removed from the list as they go, and a cancel stops the
                    // inserting early.
                    while (cameraValuesIterator.hasNext() && !isCancelled()) {
                        ContentValues values = cameraValuesIterator.next();
                        cameraValuesIterator.remove();
                        db.insert("pu_camera", null, values);
                    }

                    if (parentNodeIdx == -1)
                        db.delete(PUGroup.TABLE_NAME, PUGroup.COL_NODE_ID + " != 0 ", null);
                    else
                        db.delete(PUGroup.TABLE_NAME, PUGroup.COL_PARENT_NODE_ID + "=?", new String[]{String.valueOf(parentNodeIdx)});

                    Log.i(TAG, String.format("will insert %d PUGroup.", allNodes.size()));
                    for (int i = 0; i < allNodes.size() && !isCancelled(); i++) {
                        NodeTree nodeTree = allNodes.valueAt(i);
                        ContentValues values = new ContentValues();
                        values.put(PUGroup.COL_NAME, nodeTree.mName);
                        values.put(PUGroup.COL_GROUP_ID, nodeTree.mGroupId);
                        values.put(PUGroup.COL_NODE_ID, nodeTree.idx);
                        // stat[0] and stat[1] carry the online and total camera counts that
                        // updateStat summed up the tree.
                        values.put(PUGroup.COL_CHILD_ONLINE_COUNT, nodeTree.stat[0]);
                        values.put(PUGroup.COL_CHILD_COUNT, nodeTree.stat[1]);
                        if (nodeTree.mParent != null)
                            values.put(PUGroup.COL_PARENT_NODE_ID, nodeTree.mParent.idx);
                        else
                            values.put(PUGroup.COL_PARENT_NODE_ID, 0);

                        db.insert(PUGroup.TABLE_NAME, null, values);
                    }
                    // A cancel during the write leaves the transaction unmarked, so endTransaction
                    // rolls it back and the previous cache survives.
                    boolean committed = !isCancelled();
                    if (committed) {
                        Log.i(TAG, String.format("update database successful"));
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
                return error;
            }


            // Walks one node's subtree depth first. It pages the node's children 400 at a time and
            // upserts them into pugroup, then recurses into each child and writes the summed
            // totals onto the node's own row. resCount gains the counts reported for the children
            // and their subtrees, so the caller must pass a zeroed array.
            private int fetchNodeStructure(int groupIdx, int nodeIdx, int[] resCount) throws ParserConfigurationException, IOException, SAXException, InterruptedException {
                boolean completed = false;
                SQLiteDatabase db = MCUApp.sDB;
                List<Integer> transIds = new ArrayList<>();
                List<Integer> childNodes = new ArrayList<>();
                int error = 0;
                int idx = 0;
                int max = 400;

                boolean firstTime = true;
                while (!completed || firstTime) {
                    // Up to three page requests are kept in flight, each asking from the next
                    // offset; the first round asks for offsets 0, 400 and 800.
                    while (!isCancelled() && transIds.size() < 3 && error == 0) {
                        Element user = MCHelper.generateCustomRoot("C", "C_CAS_QueryPUGroupNode");
                        TSXMLHelper.createElement(user, "PUGroup", "Index", groupIdx, "NodeIndex", nodeIdx, "Offset", idx, "Count", max);
                        int[] tranIds = new int[1];
                        String body = TSXMLHelper.node2string(user.getOwnerDocument());
                        error = mMC.sendRequest((byte) 0x03, "", body, tranIds);

                        if (error == 0) {
                            transIds.add(tranIds[0]);
                            Log.i(TAG, String.format("send tranid :%d", tranIds[0]));
                            Log.i(TAG, body);
                        } else {
                            Log.w(TAG, String.format("send reqest error :%d", error));
                        }

                        idx += max;
                    }
                    Iterator<Integer> transIterator = transIds.iterator();
                    while (transIterator.hasNext()) {
                        int trans = transIterator.next();
                        String[] result = new String[1];
                        String[] outOptID = new String[1];
                        int recv;
                        do {
                            recv = mMC.recvResponse(trans, result);
                            if (recv == 0) {
                                transIterator.remove();
                                Element[] p_out = new Element[1];
                                // The reply's operation id decides the branch. A reply that fails
                                // to parse sets error, which ends the paging once this round's
                                // replies are polled.
                                error = MCHelper.parseCustomResp(result[0], outOptID, p_out);
                                if (error == 0) {
                                    Log.i(TAG, String.format("recev tranid :%d", trans));
                                    Element customResp = p_out[0];
                                    String optID = outOptID[0];
                                    if (optID.equals("C_CAS_QueryPUGroupNode")) {
                                        NodeList resList = customResp.getElementsByTagName("Node");
                                        int size = resList.getLength();

                                        Element element = TSXMLHelper.getFirstChildElement(customResp);
                                        while (element != null && !isCancelled()) {
                                            ContentValues values = new ContentValues();

                                            values.put(PUGroup.COL_NAME, element.getAttribute("Name"));
                                            values.put(PUGroup.COL_GROUP_ID, groupIdx);
                                            int node_id = Integer.parseInt(element.getAttribute("Index"));
                                            values.put(PUGroup.COL_NODE_ID, node_id);
                                            childNodes.add(node_id);
                                            values.put(PUGroup.COL_PARENT_NODE_ID, nodeIdx);

                                            try {
                                                int resNum = Integer.parseInt(element.getAttribute("ResNum"));
                                                int onlineNum = Integer.parseInt(element.getAttribute("OnlineNum"));
                                                values.put(PUGroup.COL_CHILD_COUNT, resNum);//这里子分组/资源数量
                                                values.put(PUGroup.COL_CHILD_ONLINE_COUNT, onlineNum);//这里只是在线数量
                                                resCount[0] += onlineNum;
                                                resCount[1] += resNum;
                                                Log.i(TAG, String.format("node:%s 's online:%d,count:%d", element.getAttribute("Name"), onlineNum, resNum));
                                            } catch (Exception e) {

                                            }

                                            // Rows are upserted by node index: an update first,
                                            // and an insert only when no row matched. An
                                            // unparsable ResNum or OnlineNum leaves the count
                                            // columns out, so an existing row keeps its old
                                            // counts.
                                            int updateRows = db.update(PUGroup.TABLE_NAME, values, PUGroup.COL_NODE_ID + "=?", new String[]{String.valueOf(node_id)});
                                            if (updateRows < 1) {
                                                db.insert(PUGroup.TABLE_NAME, null, values);
                                            }

                                            element = TSXMLHelper.getNextSibling(element);
                                        }
                                        // A page shorter than 400 nodes, for example 150, ends the
                                        // paging; pages already in flight are still read.
                                        if (size < max) {
                                            completed = true;
                                        }
                                    } else {//resource
                                        customResp.getElementsByTagName("Res").getLength();

                                        Element element = TSXMLHelper.getFirstChildElement(customResp);
                                        while (element != null && !isCancelled()) {
                                            ContentValues values = new ContentValues();

                                            values.put(PUGroup.COL_NAME, element.getAttribute("Name"));
                                            values.put(PUGroup.COL_GROUP_ID, groupIdx);
                                            int parentNodeId = Integer.parseInt(element.getAttribute("ParentNode_Index"));
                                            values.put(PUGroup.COL_PARENT_NODE_ID, parentNodeId);
                                            String puid = element.getAttribute("PUID");
                                            int cameraIdx = Integer.parseInt(element.getAttribute("Idx"));
                                            values.put(PUCamera.COL_CAMERA_PUID, puid);
                                            values.put(PUCamera.COL_CAMERA_IDX, cameraIdx);
                                            String online = element.getAttribute("OnlineFlag");
                                            values.put(PUCamera.COL_ONLINE, "1".equals(online));

                                            // Resource rows also go into pugroup, matched on
                                            // parent node, PUID and camera index.
                                            int updateRows = db.update(PUGroup.TABLE_NAME, values, PUGroup.COL_PARENT_NODE_ID + "=? AND " + PUCamera.COL_CAMERA_PUID + "=? AND " + PUCamera.COL_CAMERA_IDX + "=?", new String[]{String.valueOf(parentNodeId), puid, String.valueOf(cameraIdx)});
                                            if (updateRows < 1) {
                                                db.insert(PUGroup.TABLE_NAME, null, values);
                                            }
                                            element = TSXMLHelper.getNextSibling(element);
                                        }
                                    }
                                } else {
                                    Log.w(TAG, "PARSE ERROR:" + result[0]);
                                }
                            } else if (recv == 3001) {
                                // response not ready yet, poll again
                                Thread.sleep(10);
                            } else {
                                Log.e(TAG, String.format("receiveResp : " + recv));
                                error = recv;
                                break;
                            }
                        }
                        while (recv == 3001 && !isCancelled());
                    }
                    if (error != 0 || isCancelled()) {
                        break;
                    }
                    firstTime = false;
                }
                // Children are fetched only after this node's pages succeed. The first child error
                // is returned at once and the remaining children are skipped. Each publishProgress
                // runs onProgressUpdate, which reinstalls mTempCursor and the title on the main
                // thread.
                if (error == 0) {
                    publishProgress(2, nodeIdx);
                    for (Integer nextNodeIdx : childNodes) {
                        int[] nextResInfo = new int[2];
                        error = fetchNodeStructure(groupIdx, nextNodeIdx, nextResInfo);
                        if (error != 0) {
                            return error;
                        }
                        resCount[0] += nextResInfo[0];
                        resCount[1] += nextResInfo[1];
                    }
                    ContentValues values = new ContentValues();
                    values.put(PUGroup.COL_CHILD_COUNT, resCount[1]);
                    values.put(PUGroup.COL_CHILD_ONLINE_COUNT, resCount[0]);
                    db.update(PUGroup.TABLE_NAME, values, PUGroup.COL_NODE_ID + "=?", new String[]{String.valueOf(nodeIdx)});
                    publishProgress(2, nodeIdx);
                }

                return error;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (!refresh) {
            setListShown(false);
        }
    }

    /**
     * Counts one camera into its node and every ancestor. Example: an online camera under node C,
     * whose parent is B under A, adds 1 to stat[0] and stat[1] of C, B and A; an offline one adds
     * only to stat[1].
     */
    private static void updateStat(NodeTree nodeTree, boolean online) {
        nodeTree.stat[0] += (online) ? 1 : 0;
        nodeTree.stat[1] += 1;

        NodeTree parent = nodeTree.mParent;
        while (parent != null) {
            parent.stat[0] += (online) ? 1 : 0;
            parent.stat[1] += 1;
            parent = parent.mParent;
        }
    }

    /**
     * In-memory tree built while parsing. It is used to compute per-node counts before the rows
     * are written.
     */
    private class NodeTree {
        public int idx;
        String mName;
        NodeTree mParent;
        /**
         * stat[0] is the online camera count and stat[1] the total, both including all
         * descendants.
         */
        public int[] stat = new int[2];
        public List<NodeTree> children = new ArrayList<>();
        public int mGroupId;

        public NodeTree(int idx) {
            this.idx = idx;
        }
    }

    private class GroupTree {
        public int idx;
        public List<NodeTree> children = new ArrayList<>();

        public GroupTree(int idx) {
            this.idx = idx;
        }
    }

    private Cursor queryCursor() {
        return queryCursor(MCUApp.sDB, PUGroupFragment.this.mConstraint);
    }

    /**
     * Builds the list query over a union of pugroup rows and pu_camera rows. Group and node rows
     * get camera_idx -1 and online 1; camera rows get idx 0 and zero counts. Ordering by online
     * DESC therefore lists offline cameras last.
     */
    private Cursor queryCursor(SQLiteDatabase db, String keys) {
        String cmd = "SELECT * FROM(SELECT g_idx, p_idx, idx,        name,       child_count,        child_online_count, '' as desc, '' as puid, -1 as camera_idx,1 as  online FROM pugroup union SELECT g_idx, p_idx, 0 as idx,   name,   0 as child_count,   0 as child_online_count,      desc,       puid,      camera_idx,      online FROM pu_camera ) AS A where ";

        // Without search text, the indexes choose the level, and node levels list only nodes with
        // at least one resource. With search text, rows are matched by name anywhere in the cache.
        cmd += (TextUtils.isEmpty(keys) ? (mGroupIndex == 0 ? PUGroup.COL_PARENT_NODE_ID + "=0 AND " + PUGroup.COL_NODE_ID + "= 0" :
                (mNodeIndex == 0 ? PUGroup.COL_PARENT_NODE_ID + "=0 AND " + PUGroup.COL_NODE_ID + " != 0 AND " + PUGroup.COL_CHILD_COUNT + " > 0 AND " + PUGroup.COL_GROUP_ID + "= " + mGroupIndex :
                        PUGroup.COL_PARENT_NODE_ID + "= " + mNodeIndex + " AND ((" + PUGroup.COL_NODE_ID + " != 0 AND " + PUGroup.COL_CHILD_COUNT + " > 0) OR " + PUGroup.COL_NODE_ID + "= 0)")
        ) : PUGroup.COL_NAME + " LIKE ?") + " order by online DESC, name COLLATE LOCALIZED";

        // The search text is bound as a parameter and wrapped for a substring match: "cam" becomes
        // "%cam%".
        String[] args = TextUtils.isEmpty(keys) ? null : new String[]{"%" + keys + "%"};
        Cursor cursor = db.rawQuery(cmd, args);

        // The keys are stored as a side effect, so every query, including the filter's, updates
        // mConstraint.
        mConstraint = keys;
        return cursor;
    }

    public void setEmptyText(CharSequence text) {
        mBinding.empty.setText(text);
    }

    /**
     * Switches between the progress container and the list container; exactly one of them is
     * visible.
     */
    public void setListShown(boolean shown) {
        if (shown) {
            mBinding.progressContainer.setVisibility(View.GONE);
            mBinding.listContainer.setVisibility(View.VISIBLE);
        } else {
            mBinding.progressContainer.setVisibility(View.VISIBLE);
            mBinding.listContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The previous search view is detached before the menu is rebuilt, so it stops calling
        // into this fragment.
        if (mSearchView != null) {
            mSearchView.setOnQueryTextFocusChangeListener(null);
            mSearchView.setOnQueryTextListener(null);
            mSearchView = null;
        }

        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_item_search);

        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // A remembered search reopens the search view with the same text, without submitting it.
        if (!TextUtils.isEmpty(mConstraint)) {
            searchItem.expandActionView();
            mSearchView.setQuery(mConstraint, false);
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting consumes the event and changes nothing, since the list already
                // follows each keystroke.
                return true;
            }

            // Every change re-filters the adapter. The empty text switches to the no-result
            // message first, so an empty match shows it.
            @Override
            public boolean onQueryTextChange(String newText) {
                setEmptyText(getString(R.string.no_result_found));
                ((ResListAdapter) mBinding.recyclerView.getAdapter()).filter(newText);
                return false;
            }
        });

        // Losing focus with an empty query collapses the search item and clears the text.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(mSearchView.getQuery())) {
                    searchItem.collapseActionView();
                    mSearchView.setQuery("", false);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyOptionsMenu() {
        if (mSearchView != null) {
            mSearchView.setOnQueryTextFocusChangeListener(null);
            mSearchView.setOnQueryTextListener(null);
            mSearchView = null;
        }
        super.onDestroyOptionsMenu();
    }

    /**
     * Only MainActivity gets a toolbar title; other hosts are left alone.
     */
    private void updateTitle() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setToolbarTitle(String.format("%s", mTitle));
        }
    }

    private class ResItemHolder extends RecyclerView.ViewHolder {
        public PugroupResListItemBinding mBinding;

        public ResItemHolder(PugroupResListItemBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
            mBinding.getRoot().setOnClickListener(PUGroupFragment.this);
            mBinding.getRoot().setOnLongClickListener(PUGroupFragment.this);
            mBinding.getRoot().setTag(this);
            mBinding.cameraItemReplay.setTag(this);
        }
    }

    /**
     * Binds rows from the fragment's mCursor, which changeCursor replaces; the adapter keeps no
     * rows of its own. Filtering goes through CursorFilter with the provider from
     * onActivityCreated.
     */
    class ResListAdapter extends RecyclerView.Adapter {
        private final CursorFilter mFilter;
        private String mQueryKeyWords;
        private final BackgroundColorSpan mYellow = new BackgroundColorSpan(Color.YELLOW);

        public ResListAdapter(Context context, CursorFilter.FilterQueryProvider provider) {
            mFilter = new CursorFilter(provider);
        }

        /**
         * The keywords are stored for highlighting before the filter runs.
         */
        public void filter(CharSequence query) {
            mQueryKeyWords = query != null ? query.toString() : null;
            mFilter.filter(query);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PugroupResListItemBinding binding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.pugroup_res_list_item, parent, false);
            return new ResItemHolder(binding);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            mCursor.moveToPosition(position);

            ResItemHolder myHolder = (ResItemHolder) holder;
            TextView mText1 = myHolder.mBinding.text1;
            String name = mCursor.getString(mCursor.getColumnIndex(PUGroup.COL_NAME));
            SpannableStringBuilder text1 = new SpannableStringBuilder(name);
            // The first match is highlighted, ignoring case. For example, the name "Gate Camera"
            // with the query "cam" gives start 5 and a span over characters 5 to 8.
            if (!TextUtils.isEmpty(mQueryKeyWords)) {
                int start = name.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
                if (start != -1) {
                    text1.setSpan(mYellow, start, start + mQueryKeyWords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            int groupId = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_GROUP_ID));
            int nodeId = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_NODE_ID));
            int parentNodeId = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_PARENT_NODE_ID));
            if (nodeId == 0) {// camera or top-level group
                if (parentNodeId == 0) {
                    // top-level group
                    int statOnline = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_CHILD_ONLINE_COUNT));
                    int statTotal = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_CHILD_COUNT));
                    text1.append(String.format("(%d/%d)", statOnline, statTotal));
                }
            } else {
                // Node rows show online and total counts: with 3 online out of 10, "Lobby" becomes
                // "Lobby(3/10)".
                int statOnline = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_CHILD_ONLINE_COUNT));
                int statTotal = mCursor.getInt(mCursor.getColumnIndex(PUGroup.COL_CHILD_COUNT));
                text1.append(String.format("(%d/%d)", statOnline, statTotal));
            }

            mText1.setText(text1);

            // The icon comes from MCUApp.getDrawable for the row the cursor is on.
            int drawable = MCUApp.getDrawable(mCursor);

            mText1.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
            View cameraModeUtils = myHolder.mBinding.cameraItemMore;
            myHolder.mBinding.cameraItemReplay.setOnClickListener(PUGroupFragment.this);
            // The camera tools show only on camera rows, since group and node rows have camera_idx
            // -1.
            if (mCursor.getInt(mCursor.getColumnIndex(PUCamera.COL_CAMERA_IDX)) > -1) {
                cameraModeUtils.setVisibility(View.VISIBLE);
            } else {
                cameraModeUtils.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }
    }

    /**
     * Reacts to a camera online or offline broadcast. It flips the cached online flag of that
     * PUID's camera rows and adjusts child_online_count on their parent nodes and every ancestor.
     * It then asks the stacked fragments to requery.
     */
    public static class PUCameraEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            TSEvent event = intent.getParcelableExtra("extra-event");
            final String puid = event.mSrc.mSrcID;
            // Any action other than E_PU_Online is handled as going offline.
            final boolean online = "E_PU_Online".equals(intent.getAction());
            // execute() uses AsyncTask's serial executor, so successive events apply their
            // database updates one after another.
            new AsyncTask<Void, Void, Cursor>() {
                // Node indexes whose counts changed; onPostExecute hands them to the fragments.
                public HashSet<Integer> affectedNodeIds = new HashSet<>();

                @Override
                protected Cursor doInBackground(Void... params) {
                    SQLiteDatabase db = MCUApp.sDB;
                    ContentValues values = new ContentValues();
                    values.put(PUCamera.COL_ONLINE, online ? 1 : 0);
                    try {
                        db.beginTransaction();
                        // Only rows in the opposite state are selected, so a repeated event finds
                        // nothing and counts change once per real transition.
                        Cursor cursor = db.query("pu_camera", new String[]{PUCamera.COL_PARENT_NODE_ID}, PUCamera.COL_CAMERA_PUID + " = ? AND " + PUCamera.COL_ONLINE + "=?", new String[]{puid, String.valueOf(online ? 0 : 1)}, null, null, null);

                        if (cursor.moveToFirst()) {
                            Log.i(TAG, String.format("camera online event .begin update online count!!!"));
                            long begin = System.currentTimeMillis();
                            while (!cursor.isAfterLast()) {
                                int parent_node_id = cursor.getInt(cursor.getColumnIndex(PUCamera.COL_PARENT_NODE_ID));
                                Log.i(TAG, String.format("%s %d's count ", online ? "add" : "minus", parent_node_id));
                                // Each matching camera moves its parent's count by one, and a
                                // decrement is skipped when the count is already 0. Example: a
                                // PUID with two cameras under node 12, whose parent is 4, going
                                // online adds 2 to both node 12 and node 4.
                                if (online) {
                                    db.execSQL("UPDATE pugroup SET " + PUGroup.COL_CHILD_ONLINE_COUNT + "= " + PUGroup.COL_CHILD_ONLINE_COUNT + "+1 WHERE idx = " + parent_node_id);
                                } else {
                                    db.execSQL("UPDATE pugroup SET " + PUGroup.COL_CHILD_ONLINE_COUNT + "= " + PUGroup.COL_CHILD_ONLINE_COUNT + "-1 WHERE idx = " + parent_node_id + " AND " + PUGroup.COL_CHILD_ONLINE_COUNT + ">0");
                                }
                                affectedNodeIds.add(parent_node_id);
                                updateParentOnline(db, parent_node_id, online);

                                cursor.moveToNext();
                            }
                            // The flags flip after the counts, using the same condition as the
                            // select, so the same rows change.
                            db.update("pu_camera", values, PUCamera.COL_CAMERA_PUID + " = ? AND " + PUCamera.COL_ONLINE + "=?", new String[]{puid, String.valueOf(online ? 0 : 1)});
                            Log.i(TAG, String.format("camera online event .end update online count!!!%d", System.currentTimeMillis() - begin));
                        }
                        cursor.close();
                        // The transaction is marked successful even when no row matched.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    return null;
                }

                // Walks up from a node through p_idx and moves each ancestor's count by one. A
                // p_idx of 0, or no row for the node, ends the walk.
                private void updateParentOnline(SQLiteDatabase db, int thisNodeIdx, boolean online) {
                    Cursor cursor = db.rawQuery("SELECT p_idx FROM pugroup WHERE idx = " + thisNodeIdx, null);
                    int parent_id = 0;
                    if (cursor.moveToFirst()) {
                        parent_id = cursor.getInt(cursor.getColumnIndex(PUGroup.COL_PARENT_NODE_ID));
                    }
                    cursor.close();

                    if (parent_id != 0) {
                        affectedNodeIds.add(parent_id);
                        Log.i(TAG, String.format("%s %d's count ", online ? "add" : "minus", parent_id));
                        if (online) {
                            db.execSQL("UPDATE pugroup SET " + PUGroup.COL_CHILD_ONLINE_COUNT + "= " + PUGroup.COL_CHILD_ONLINE_COUNT + "+1 WHERE idx = " + parent_id);
                        } else {
                            db.execSQL("UPDATE pugroup SET " + PUGroup.COL_CHILD_ONLINE_COUNT + "= " + PUGroup.COL_CHILD_ONLINE_COUNT + "-1 WHERE idx = " + parent_id + " AND " + PUGroup.COL_CHILD_ONLINE_COUNT + ">0");
                        }

                        updateParentOnline(db, parent_id, online);
                    }
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    super.onPostExecute(cursor);
                    // Decided before the loop: the first stacked fragment is notified only when
                    // some node changed and the stack is not empty.
                    boolean notifyMainList = !sResListStack.isEmpty() && !affectedNodeIds.isEmpty();
                    // The loop walks a snapshot of the stack rather than the live list.
                    List<PUGroupFragment> stack = new ArrayList<>(sResListStack);
                    for (PUGroupFragment f : stack) {
                        for (int nodeIdx : affectedNodeIds) {
                            f.onRefreshUI(nodeIdx);
                        }
                    }
                    if (notifyMainList) {
                        // Index 0 is the first fragment in the stack. Passing node 0 matches it
                        // whenever its node index is 0, which requeries its counts.
                        sResListStack.get(0).onRefreshUI(0);
                    }
                }
            }.execute();
        }
    }
}
