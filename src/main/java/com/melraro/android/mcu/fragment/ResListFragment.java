/*
 * Shows one level of a resource tree as a pull-to-refresh list, and descends by adding a new
 * instance of itself to the back stack, with the tapped node handed over through the static
 * sClickedNode. initRes starts an AsyncTask that reads the connection in MCUApp.sMc. When no root
 * exists yet, the task builds one: a single peer unit, or for a platform a domain tree filled by
 * three worker threads. It can also re-query the current root, and afterwards mdyListAdapter
 * flattens the root's children into the adapter and into online/total counts for the toolbar
 * title. The list mode comes from the "key_camera_list_type" preference and is forced to device
 * list on non-platform connections.
 */
package com.melraro.android.mcu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.GasDataActivity;
import com.melraro.android.mcu.activity.HistoryVideoActivity;
import com.melraro.android.mcu.entity.GasDevice;
import com.melraro.android.mcu.utils.HttpUtils;
import com.melraro.android.mcu.utils.Utility;
import com.melraro.android.mcu.view.SMSPopWindow;
import com.melraro.channel.MC;
import com.melraro.client.DomainNode;
import com.melraro.client.DomainRoadSets;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PUGroup;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.common.DisplayFilter;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.xml.sax.SAXException;

import timber.log.Timber;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Passes itself twice to the adapter's constructor and also listens for preference changes,
 * pull-to-refresh and long presses. onClick reads the node from the tapped view's tag.
 */
public class ResListFragment extends ListFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, OnRefreshListener, AdapterView.OnItemLongClickListener, ArrayFilter.FilterProvider {

    private static final String TAG = "ResList";

    /**
     * Possible values of mResType, which is also the single argument the loader task receives.
     */
    public static final int RES_TYPE_DEVICE_LIST = 0;
    public static final int RES_TYPE_CAMERA_GROUP = 1;

    private static final int REQUEST_LOGIN = 123;

    /**
     * Hand-off between levels. It is set to the tapped node before a new instance is created, read
     * by that instance in onCreate as its root, stepped back to the parent in onDestroy, and
     * dropped in onResume when there is no connection.
     */
    public static TSNode sClickedNode;
    /**
     * Chooses how the loader queries and how mdyListAdapter flattens the tree.
     */
    private int mResType;

    /**
     * Node whose children are listed; null means the top level is not loaded yet, and the task
     * will build it.
     */
    private TSNode mRoot;
    private MC mMC = null;
    private PullToRefreshLayout mPullToRefreshLayout;

    public int time = 0;
    private CompositeDisposable disposable = new CompositeDisposable();

    private String title;
    /**
     * Enabled encoder units or inputs at this level, and how many of them are online; rebuilt by
     * mdyListAdapter, adjusted by refreshPuOnOffLine, and shown in the title as name(online/total)
     * when the total is positive.
     */
    private int puTotal;
    private int puOnline;
    private MainActivity main;
    private SMSPopWindow msgPopWindow;
    private SearchView mSearchView;
    private ResListAdapterNew adapter;
    /**
     * data is the sorted list handed to the adapter; cameraList keeps only its InputVideo entries
     * and goes to the live video screen.
     */
    private ArrayList<TSNode> data;
    private ArrayList<TSNode> cameraList;
    /**
     * Non-null while a load runs; the task clears it on finish or cancel, and onRefreshStarted
     * relies on it to refuse a second load.
     */
    private AsyncTask<Integer, Integer, Integer> mTask;

    private View rootView;


    /**
     * Reads the list mode and takes the root from the static hand-off; for the first level this
     * may be null, which makes the next load build the top level.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = null;

        //default device list mode
        final int defaultVaule = getResources().getIntArray(R.array.key_camera_list_type_entries_values)[RES_TYPE_DEVICE_LIST];
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference is stored as a string. When it is unset, the value at index
        // RES_TYPE_DEVICE_LIST of the entries array is used.
        mResType = Integer.parseInt(sp.getString("key_camera_list_type", "" + defaultVaule));
        // Unregistered in onDestroy.
        sp.registerOnSharedPreferenceChangeListener(this);

        cameraList = new ArrayList<>();
        data = new ArrayList<>();

        setHasOptionsMenu(true);

        mRoot = sClickedNode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_res_list, container, false);
        return rootView;
    }

    /**
     * Applies one unit's online change without a reload. At a domain level it flips the matching
     * child and moves the online count by one per call. At that unit's own level it flips each
     * InputVideo child and sets the count to all or none.
     */
    public void refreshPuOnOffLine(String puid, boolean state) {
        if (mRoot instanceof DomainNode) {
            PeerUnit child = (PeerUnit) mRoot.findById(puid);
            // A puid not found at this level changes nothing, and the title is not refreshed
            // either.
            if (child == null)
                return;

            child.setOnline(state);
            adapter.notifyDataSetChanged();

            // Example: a title of 3/5 and an online event gives 4/5. The count is adjusted, not
            // recomputed from the children.
            if (state)
                puOnline++;
            else
                puOnline--;
        } else if (mRoot instanceof PeerUnit && TextUtils.equals(((PeerUnit) mRoot).getPuid(), puid)) {
            for (TSNode child : mRoot.mID2Children.values()) {
                if (child instanceof InputVideo) {
                    ((PeerUnit) child).setOnline(state);
                }
            }
            adapter.notifyDataSetChanged();

            // The inputs take their unit's state together, so either all puTotal are online or
            // none are.
            if (state)
                puOnline = puTotal;
            else
                puOnline = 0;
        }

        // Reached for both branches and for a root of any other type; setMainTitle ignores a null
        // root.
        setMainTitle(mRoot);
    }

    /**
     * Wraps the inflated view in a pull-to-refresh layout where both the list and the empty view
     * can be pulled, so a refresh is possible even when nothing is listed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewGroup viewGroup = (ViewGroup) view;
        mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

        ActionBarPullToRefresh.from(getActivity()).insertLayoutInto(viewGroup).theseChildrenArePullable(android.R.id.list, android.R.id.empty).listener(this).setup(mPullToRefreshLayout);

        getListView().setScrollbarFadingEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Goes through the overridden setEmptyText, which writes into rootView, so onCreateView
        // must have run.
        setEmptyText(getString(R.string.no_resource_found));

        // The host must be MainActivity; setMainTitle uses this reference to set the toolbar
        // title.
        main = (MainActivity) getActivity();

        // Created here, before onResume, which reads the adapter to decide whether to load.
        ResListAdapterNew adapter = new ResListAdapterNew(getActivity(), this, this);
        this.adapter = adapter;
        setListAdapter(adapter);
        //show progress until the resources are loaded
        setListShown(false);

        // Tapping the empty view retries with getCache false, so the pull spinner is not ended and
        // the current root is not re-queried.
        rootView.findViewById(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initRes(false);
            }
        });

        getListView().setScrollbarFadingEnabled(true);
        getListView().setOnItemLongClickListener(this);

    }

    /**
     * With no connection the level is emptied and the hand-off dropped. With a connection, a load
     * starts only when the adapter holds no items, so returning to a filled level keeps its list.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (MCUApp.sMc == null) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
            sClickedNode = null;
            mRoot = null;
        } else if (adapter.isEmpty()) {
            initWithMCValid(null);
        }
    }

    /**
     * The bundle is not used; the call always loads with getCache true.
     */
    public void initWithMCValid(Bundle savedInstanceState) {
        initRes(true);
    }

    /**
     * Cancels a running load as the view goes away; the task's onCancelled then clears mTask.
     */
    @Override
    public void onDestroyView() {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        super.onDestroyView();
    }

    /**
     * Undoes onCreate's registration, stops any load, and prepares the level underneath: the
     * hand-off steps back to its parent, and the title is recomputed for that parent.
     */
    @Override
    public void onDestroy() {
        disposable.clear();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        // Closing a level makes its parent the current node again; past the top it becomes null.
        if (sClickedNode != null)
            sClickedNode = sClickedNode.getParent();

        if (sClickedNode == null) {
            mRoot = null;
        } else {
            // Counts encoder units (ENC or WENC) among the parent's direct children. Example: four
            // units, three of them encoders with two online, gives the title name(2/3).
            puTotal = 0;
            puOnline = 0;
            // Iterates a copy of the children list.
            ArrayList<TSNode> children = new ArrayList<>(sClickedNode.getChildren());
            for (TSNode child : children) {
                if (!(child instanceof PeerUnit)) continue;

                PeerUnit peerUnit = (PeerUnit) child;

                if (peerUnit.isENC() || peerUnit.isWENC()) {
                    puTotal++;
                    if (peerUnit.isOnline()) puOnline++;
                }
            }
            setMainTitle(sClickedNode);
        }

        // An open search is collapsed and its query cleared, so the next level does not start
        // filtered.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            mSearchView.setQuery("", false);
        }
        super.onDestroy();
    }

    /**
     * Only a PeerUnit that is not an InputVideo opens the SMS popup; for any other node false
     * leaves the long press unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ListView listView = (ListView) parent;
        TSNode node = (TSNode) listView.getItemAtPosition(position);

        if (node instanceof InputVideo)
            return false;

        if (!(node instanceof PeerUnit))
            return false;

        // The popup is created on first use and reused after that.
        if (msgPopWindow == null) {
            msgPopWindow = new SMSPopWindow(getActivity());
        }
        // Anchored to the activity's bottom_view.
        msgPopWindow.showSMSView(getActivity().findViewById(R.id.bottom_view), (PeerUnit) node);

        return true;
    }

    /**
     * An InputVideo opens live video. Any other node becomes the root of a new instance, which is
     * added over this one and recorded on the back stack.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        final TSNode node = (TSNode) listView.getItemAtPosition(position);

        if (node instanceof InputVideo) {
            Intent intent = new Intent(getActivity(), MCULiveVideoActivity.class);
            intent.putExtra("extra_input_video", node);
            MCUApp.ServerParam serverParam = MCUApp.getDefaultServer(getActivity());
            // A null extra is put when the default server has no fixed address.
            intent.putExtra("key-fixed-address", serverParam.mFixAddr ? serverParam.mAddress : null);
            // Passes every enabled camera of this level, not just the tapped one.
            intent.putExtra("Camera-List", cameraList);
            startActivity(intent);
            return;
        }

        // Must be set before the new instance's onCreate, which copies it into its mRoot.
        sClickedNode = node;
        Fragment fragment = instantiate(getActivity(), ResListFragment.class.getName());
        // The elapsed-time tag gives each pushed level a distinct fragment tag.
        getFragmentManager().beginTransaction().add(getId(), fragment, String.valueOf(SystemClock.elapsedRealtime())).addToBackStack("tag_root").commit();
    }

    /**
     * Both buttons carry their node in the view tag, and both branches treat it as a PeerUnit.
     */
    @Override
    public void onClick(View v) {
        TSNode node = (TSNode) v.getTag();

        switch (v.getId()) {
            case R.id.camera_item_replay:  //查看历史录像
                Intent intent = new Intent(getActivity(), HistoryVideoActivity.class);
                intent.putExtra("key_camera_name", node.getName());
                // The replay screen receives a ResInfo built from the unit, along with the unit's
                // name.
                intent.putExtra("key_camera", new MCHelper.ResInfo((PeerUnit) node));
                startActivity(intent);
                break;
            case R.id.show_gas_data: //查看检测数据
                final String puid = ((PeerUnit) node).getPuid();
                Timber.i(puid);

                // Looks up the gas sensor linked to the unit. A failed request shows nothing.
                HttpUtils.sendRequest("/api/v1/sensor/device/rel?puid=" + puid, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {


                    }


                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The user may have left the screen before the answer came.
                        final Activity activity = getActivity();
                        // Every UI call below goes through the activity captured here, not through
                        // getActivity again.
                        if (activity == null)
                            return;
                        GasDevice gasDevice = Utility.handleGasDeviceResponse(response.body().string());
                        // A total of zero means no linked sensor. The toast is posted to the UI
                        // thread because OkHttp runs this callback on its own thread.
                        if (gasDevice.getTotal() != 0) {
                            // Only the first row's MAC is used when several are returned.
                            String gasDeviceMac = gasDevice.getRows().get(0).getMac();
                            Timber.i("gasDeviceMac:" + gasDeviceMac);
                            Intent intentGas = new Intent(activity, GasDataActivity.class);
                            intentGas.putExtra("gas_device_mac", gasDeviceMac);
                            activity.startActivity(intentGas);

                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity,activity.getString(R.string.no_gas_device),Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                    }
                });

                break;

        }
    }

    /**
     * Applies a change of list mode. At the top level it reloads in place; at a deeper level the
     * fragment removes itself. State loss is allowed because the change can arrive after state is
     * saved.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if ("key_camera_list_type".equals(key)) {
            // The current mode is the default, so a removed key reads as no change.
            int type = Integer.parseInt(sp.getString("key_camera_list_type", "" + mResType));
            if (mResType == type)
                return;
            // Before a root exists, the new mode is not copied into mResType.
            if (mRoot == null)
                return;

            // Example: top level in device list, switched to group mode, stores 1 and reloads with
            // getCache false.
            if (mRoot == MCUApp.sRoot) {
                mResType = type;
                initRes(false);
            } else {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        boolean mRefreshed = false;

        // A pull is ignored while a load is running, or when no load starts for want of a
        // connection, and the spinner is ended at once. Otherwise the task ends it.
        if (mTask == null) {
            initRes(true);
            mRefreshed = mTask != null;
        }
        if (!mRefreshed) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }


    /**
     * Starts the loader task. getCache true (resume, pull) clears and re-queries the current root
     * where the task allows it, and ends the pull spinner when the task finishes. false
     * (empty-view tap, mode switch) skips those steps guarded by getCache.
     */
    public void initRes(boolean getCache) {

        // Without a connection nothing starts: mTask stays null and the list visibility is left as
        // it is.
        if (MCUApp.sMc == null) {
            return;
        }

        mMC = MCUApp.sMc;

        try {
            // Non-platform connections support only the device list; if the check throws, the mode
            // stays as it was.
            if (!mMC.isPlatform()) {
                mResType = RES_TYPE_DEVICE_LIST;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both mResType and getCache are read when the task runs, and mRoot is shared with the UI
        // thread.
        mTask = new AsyncTask<Integer, Integer, Integer>() {
            // The mode this run was started with; onPostExecute flattens by it even if mResType
            // changes meanwhile.
            int mType;
            // Last error code stored by onError. It is returned when the task ends through an
            // exception, and shown by onCancelled.
            int mQueryResult = 0;

            // Pages through the domain's resources 1000 at a time. count goes in as the page size
            // and comes back as the number returned, so a short page ends the loop. Example: 2350
            // items means pages at 0, 1000 and 2000, and the third returns 350 and stops.
            private int queryPuidRes(DomainNode domain, MC mc) throws InterruptedException,
                    ParserConfigurationException, SAXException, IOException {
                final int limit = 1000;
                final int[] count = new int[1];
                int start = 0;
                int result = 0;

                do {
                    count[0] = limit;
                    // A nonzero result stops the paging and is returned as is.
                    result = domain.queryPUIDRes(mc, start, count);
                    if (result == 0) start += count[0];
                } while (result == 0 && count[0] == limit);

                return result;
            }

            // Same paging for the domain's units. The units buffer is passed in on each call and
            // reused for every page.
            private int queryPeerUnits(DomainNode domain, MC mc) throws InterruptedException,
                    ParserConfigurationException, SAXException, IOException {
                final int limit = 1000;
                final int[] count = new int[1];
                final PeerUnit[] units = new PeerUnit[limit];
                int start = 0;
                int result = 0;
                do {
                    count[0] = limit;
                    result = domain.queryPUIDSets(mc, start, count, units);
                    Log.d(TAG, "queryPUIDSets------>" + result);
                    if (result == 0) start += count[0];
                } while (result == 0 && count[0] == limit);

                return result;
            }

            // Turns a nonzero code into a cancel of the whole task, which the worker threads and
            // doInBackground see through isCancelled. Zero is ignored, and so is a call after
            // mTask has been cleared.
            private void onError(final int result) {
                if (result != 0 && mTask != null) {
                    mQueryResult = result;
                    mTask.cancel(true);
                }
            }

            // Loads a domain subtree depth first. For a domain entry with a non-empty key it pages
            // the units and then the resources; for any domain entry it then recurses into the
            // node children. Entries that are not domains are skipped. The finally reports result,
            // so early returns on error also cancel the task.
            private void onResChild(final Map.Entry<String, TSNode> node) {

                int result = 0;
                try {
                    if (node.getValue() instanceof DomainNode) {
                        // An entry with an empty key is not queried itself, but its children still
                        // are.
                        if (!TextUtils.isEmpty(node.getKey())) {
                            result = queryPeerUnits((DomainNode) node.getValue(), mMC);
                            if (result != 0 || isCancelled())
                                return;
                            result = queryPuidRes((DomainNode) node.getValue(), mMC);
                            if (result != 0 || isCancelled())
                                return;

                        }
                        // A domain with no node children ends the recursion.
                        if (node.getValue().mID2NodeChildren.size() == 0) return;

                        for (Map.Entry<String, TSNode> map : node.getValue().mID2NodeChildren.entrySet()) {
                            onResChild(map);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // -3 for an I/O failure, -1 for anything else, as in the other workers.
                    result = e instanceof IOException ? -3 : -1;
                } finally {
                    onError(result);
                }
            }

            // Runs off the UI thread; returns 0 on success or an error code that onPostExecute
            // shows.
            @Override
            protected Integer doInBackground(Integer... type) {
                int result = 0;
                mType = type[0];
                try {
                    if (mRoot == null) {
                        // Progress is published here but not handled.
                        publishProgress(0);
                        //获取一级列表
                        if (!mMC.isPlatform()) {
                            // Non-platform: the root is one peer unit, initialised with its ids
                            // and then its resources.
                            PeerUnit peerUnit = new PeerUnit();
                            result = MCHelper.initPUID(peerUnit, mMC);
                            if (result == 0 && !isCancelled()) {
                                result = MCHelper.initPURes(peerUnit, mMC);
                            }
                            // mRoot and MCUApp.sRoot are set only on success, so a failed build
                            // leaves the root null and the next load tries again.
                            if (result == 0) {
                                mRoot = peerUnit;
                                MCUApp.sRoot = mRoot;
                            }
                        } else {
                            // Platform: three threads fill shared state at the same time while
                            // this thread waits for all of them. One builds the domain tree under
                            // root, one loads root's own units and resources, and one loads the
                            // global group map. A worker reports failure only through onError;
                            // isCancelled inside a worker refers to this task.
                            final DomainNode root = new DomainNode();
                            Thread queryDomain = new Thread("QUERY_DOMAINS") {

                                @Override
                                public void run() {

                                    DomainRoadSets domainSets = new DomainRoadSets();
                                    // Starts at -1 so that an exception thrown before the query
                                    // returns still reaches onError as an error.
                                    int result = -1;
                                    try {
                                        result = MCHelper.getDomainRoad(mMC, domainSets);
                                        if (result != 0 || isCancelled())
                                            return;
                                        // Fills root's node children from the domain roads; they
                                        // are then walked one by one.
                                        domainSets.format(root);

                                        // Iterates a snapshot of the node children, taken once the
                                        // tree is formatted.
                                        ArrayList<Map.Entry<String, TSNode>> children = new ArrayList<>(root.getNodeChildrenSet());

                                        for (Map.Entry<String, TSNode> mapEntry : children) {
                                            if (isCancelled())
                                                return;
                                            onResChild(mapEntry);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        result = e instanceof IOException ? -3 : -1;
                                    } finally {
                                        onError(result);
                                    }

                                }
                            };
                            queryDomain.start();

                            Thread queryPeerUnits = new Thread("QUERY_PEERUNITS") {

                                @Override
                                public void run() {
                                    int result = -1;
                                    try {
                                        result = queryPeerUnits(root, mMC);
                                        if (result != 0 || isCancelled())
                                            return;
                                        result = queryPuidRes(root, mMC);
                                        if (result != 0 || isCancelled())
                                            return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        result = e instanceof IOException ? -3 : -1;
                                    } finally {
                                        onError(result);
                                    }
                                }
                            };
                            queryPeerUnits.start();

                            Thread queryPuGroup = new Thread("QUERY_GROUP") {

                                @Override
                                public void run() {
                                    // Replaces MCUApp.sPUGroups with a fresh map keyed by group
                                    // id. Exceptions are only printed, and -1 still cancels the
                                    // task when the query itself throws.
                                    int result = -1;
                                    try {
                                        ArrayList<PUGroup> pus = new ArrayList<>();
                                        result = MCHelper.queryPUGroupInfo(mMC, pus);
                                        if (result == 0) {
                                            // The new map is published before it is filled.
                                            HashMap<String, TSNode> MapG = MCUApp.sPUGroups = new HashMap<>();
                                            for (PUGroup pug : pus) {
                                                MapG.put(pug.id(), pug);
                                                if (isCancelled())
                                                    break;
                                            }
                                            // A nonzero query result returns through the finally,
                                            // so onError cancels the task.
                                            pus.clear();
                                        } else
                                            return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        onError(result);
                                    }

                                }
                            };
                            queryPuGroup.start();

                            // Waits for all three workers, whether they succeeded or not.
                            queryDomain.join();
                            queryPeerUnits.join();
                            queryPuGroup.join();

                            // A failed worker has cancelled the task through onError. The partial
                            // root is then kept by neither field, so a retry walks the domains
                            // again.
                            if (isCancelled())
                                return mQueryResult;
                            // Only a complete tree replaces the root, in this fragment and in the
                            // app.
                            mRoot = root;
                            MCUApp.sRoot = mRoot;

                        }
                    }

                    // Once the root is set, the work depends on the mode. A nonzero result from a
                    // query breaks out of the switch and is returned.
                    switch (mType) {
                        case RES_TYPE_CAMERA_GROUP:
                            // A group level refreshes its children; the top level refreshes the
                            // global group map.
                            if (mRoot instanceof PUGroup) {//除了根root
                                PUGroup pug = (PUGroup) mRoot;
                                //快速查询,不清除再次查询.
                                if (getCache) {
                                    // Removes every child through the iterator while holding the
                                    // group's monitor. No InputVideo or PUGroup is then left, so
                                    // the queries below run again.
                                    synchronized (pug) {
                                        Iterator<Map.Entry<String, TSNode>> pugras = pug.getChildrenSet().iterator();
                                        while (pugras.hasNext()) {
                                            Map.Entry<String, TSNode> pugKeyValue = pugras.next();
                                            pugras.remove();
                                        }
                                    }
                                }
                                //首先查询q_
                                if (pug.isPUGroupNode()) {
                                    // The group's cameras are loaded only when no InputVideo is
                                    // among its children yet.
                                    ArrayList<Map.Entry<String, TSNode>> pugsResSets = new ArrayList<>(pug.getChildrenSet());
                                    boolean bContainInput = false;
                                    for (Map.Entry<String, TSNode> pugRes : pugsResSets) {
                                        if (isCancelled())
                                            break;
                                        TSNode pugNode = pugRes.getValue();
                                        if (pugNode instanceof InputVideo) {
                                            bContainInput = true;
                                            break;
                                        }
                                    }

                                    if (!bContainInput) {
                                        // A failed query breaks out of the switch, and the
                                        // subgroup query below is skipped.
                                        result = pug.queryPUGroupRes(mMC);
                                        if (result != 0)
                                            break;
                                        synchronized (pug) {
                                            Iterator<Map.Entry<String, TSNode>> pugras1 = pug.getChildrenSet().iterator();
                                            while (pugras1.hasNext()) {
                                                if (isCancelled())
                                                    break;

                                                Map.Entry<String, TSNode> pugKeyValue = pugras1.next();

                                                TSNode pugNode = pugKeyValue.getValue();
                                                if (pugNode instanceof InputVideo) {
                                                } else {
                                                }
                                            }
                                        }
                                    }
                                }

                                //定位可能含有l_的分组
                                boolean bContainPGroup = false;
                                // Subgroups are queried only when the group has none yet; the
                                // result of that query is what the task returns.
                                ArrayList<Map.Entry<String, TSNode>> tmp = new ArrayList<>(pug.getChildrenSet());
                                for (Map.Entry<String, TSNode> pugRes : tmp) {
                                    if (isCancelled())
                                        break;
                                    if (pugRes.getValue() instanceof PUGroup) {
                                        bContainPGroup = true;
                                        break;
                                    }
                                }

                                //查询下一级PUGROUP
                                if (!bContainPGroup && !isCancelled()) {
                                    result = pug.queryPUGroupNode(mMC);
                                }
                            } else {// 根节点
                                Assert.assertEquals("pugroup's root here should be sRoot!", MCUApp.sRoot, mRoot);

                                // On refresh the global group map is cleared first and then
                                // refilled. A failed query returns its code and leaves the map
                                // empty.
                                if (getCache) {
                                    HashMap<String, TSNode> MapG = MCUApp.sPUGroups;
                                    MapG.clear();
                                    ArrayList<PUGroup> pus = new ArrayList<>();
                                    result = MCHelper.queryPUGroupInfo(mMC, pus);
                                    if (result == 0 && !isCancelled()) {
                                        for (PUGroup pg : pus) {
                                            MapG.put(pg.id(), pg);

                                            if (isCancelled())
                                                break;
                                        }
                                        pus.clear();
                                    } else {
                                        break;
                                    }
                                }
                            }
                            break;
                        case RES_TYPE_DEVICE_LIST:
                            if (getCache) {
                                // On a platform, a refresh re-pages units and resources only for
                                // the top-level domain. A deeper domain is not re-queried, and a
                                // unit level re-queries its own resources.
                                if (mMC.isPlatform()) {
                                    if (mRoot instanceof DomainNode) {
                                        if (mRoot == MCUApp.sRoot) {
                                            result = queryPeerUnits((DomainNode) mRoot, MCUApp.sMc);
                                            if (result != 0 || isCancelled())
                                                break;
                                            result = queryPuidRes((DomainNode) mRoot, mMC);
                                            if (result != 0 || isCancelled())
                                                break;

                                        }
                                    } else if (mRoot instanceof PeerUnit) {
                                        result = ((PeerUnit) mRoot).queryPuidRes(MCUApp.sMc);
                                    } else {
                                        // Any other root type is only logged, and result stays 0.
                                        Log.wtf(TAG, String.format("root type is nether DomainNode nor PeerUnit,but %s ",
                                                mRoot.getClass().getName()));
                                    }
                                } else {
                                    // Non-platform refresh builds a new single-unit root and swaps
                                    // it in for both fields only on success.
                                    PeerUnit peerUnit = new PeerUnit();
                                    result = MCHelper.initPUID(peerUnit, mMC);
                                    if (result == 0 && !isCancelled())
                                        result = MCHelper.initPURes(peerUnit, mMC);
                                    if (result == 0) {
                                        mRoot = peerUnit;
                                        MCUApp.sRoot = mRoot;
                                    }
                                }
                            }
                            break;
                        default:
                    }

                    return result;
                } catch (Exception e) {
                    // Keeps an error a worker already stored, and stores none once the task is
                    // cancelled.
                    e.printStackTrace();
                    if (mQueryResult == 0 && !isCancelled())
                        mQueryResult = e instanceof IOException ? -3 : -1;
                }
                // Reached only after an exception. It returns whatever error a worker recorded, or
                // else, unless the task was cancelled, -3 for a network failure and -1 for an
                // answer that cannot be read.
                return mQueryResult;
            }

            // Does nothing once the fragment is detached.
            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (!isAdded())
                    return;

                // Rebuilds the list from the in-memory tree whatever the result. On failure the
                // error text then replaces the empty text, and it is visible only when no items
                // came back.
                mdyListAdapter(mType);

                setListShown(true);
                if (result == 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    setEmptyText(DisplayFilter.translate(getActivity(), getString(R.string.error_x_retry), result));
                }
                // Cleared here so that a later pull can start a new load.
                mTask = null;

                // Only getCache loads come from a pull, so only they end the spinner.
                if (getCache) mPullToRefreshLayout.setRefreshComplete();
            }

            // Runs instead of onPostExecute after any cancel, from a worker's onError or from the
            // fragment, so the list is not rebuilt. It shows the stored code, which stays 0 when
            // no error was recorded.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    setListShown(true);
                    setEmptyText(DisplayFilter.translate(getActivity(), getString(R.string.error_x_retry), mQueryResult));
                    if (getCache) mPullToRefreshLayout.setRefreshComplete();
                }
                // Cleared even when the activity is finishing.
                mTask = null;
            }
        };

        if (mTask != null)
            mTask.execute(mResType);

        // Showing the spinner after execute works because onPostExecute runs on this thread only
        // after initRes has returned.
        setListShown(false);
    }

    /**
     * Sets the toolbar to name(online/total), e.g. "Site(3/5)", or to the bare name when nothing
     * was counted. It is posted through runOnUiThread, and the lambda reads the title field when
     * it runs.
     */
    private void setMainTitle(TSNode node) {
        if (node == null)
            return;

        if (puTotal > 0) {
            Log.d(TAG, node.getName() + "(" + puOnline + "/" + puTotal + ")");
            title = node.getName() + "(" + puOnline + "/" + puTotal + ")";
        } else
            title = node.getName();
        main.runOnUiThread(() -> {
            main.setToolbarTitle(title);
        });
    }

    /**
     * Writes straight into the empty view of this fragment's own layout.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        final TextView tv = (TextView) rootView.findViewById(android.R.id.empty);
        tv.setText(text);
    }

    /**
     * Switches between the layout's progress and list containers.
     */
    public void setListShown(boolean isShow) {
        Timber.e("ResListFragment setListShown:"+isShow);
        if (isShow) {
            rootView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.listContainer).setVisibility(View.GONE);
        }
    }

    /**
     * Flattens the current root into the adapter and recounts puTotal and puOnline. At a domain
     * level: subdomains, then enabled encoder units, of which only the units are counted. At a
     * unit level: enabled InputVideo children, which also fill cameraList. In group mode: a
     * group's children or, at the top, the global group map, where inputs are counted and groups
     * are only listed.
     */
    private void mdyListAdapter(int type) {
        // The counts are reset even on the early returns below, which leave the list as it was.
        puTotal = puOnline = 0;
        if (MCUApp.sMc == null) {
            return;
        }
        try {
            // Group mode on a non-platform connection returns before anything is cleared.
            if (!MCUApp.sMc.isPlatform() && RES_TYPE_CAMERA_GROUP == type) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Iterator<Map.Entry<String, TSNode>> itor;

        // All three lists are cleared before the root is checked, so a null root leaves an empty
        // list.
        data.clear();
        adapter.clearData();
        cameraList.clear();
        if (mRoot == null) {
            Timber.e("root is null!!");
            return;
        }
        switch (type) {
            case RES_TYPE_DEVICE_LIST:
                // Iterates a copy of the children taken before the type checks.
                ArrayList<Map.Entry<String, TSNode>> pusets = new ArrayList<>(mRoot.getChildrenSet());
                itor = pusets.iterator();
                if (mRoot instanceof DomainNode) {
                    ArrayList<Map.Entry<String, TSNode>> domains = new ArrayList<>(mRoot.getNodeChildrenSet());
                    for (Map.Entry<String, TSNode> map : domains) {
                        if (map.getValue() instanceof DomainNode)
                            data.add(map.getValue());

                    }
                    while (itor.hasNext()) {
                        Map.Entry<String, TSNode> node = itor.next();
                        if (node.getValue() instanceof PeerUnit) {
                            PeerUnit pu = (PeerUnit) node.getValue();
                            // Disabled units and units that are not encoders are left out of both
                            // the list and the counts.
                            if (pu.isEnable() && (pu.isENC() || pu.isWENC())) {
                                puTotal++;
                                if (pu.isOnline()) puOnline++;

                                data.add(pu);
                            }
                        }
                    }
                } else if (mRoot instanceof PeerUnit) {
                    InputVideo res;
                    while (itor.hasNext()) {
                        Map.Entry<String, TSNode> node = itor.next();
                        if (node.getValue() instanceof InputVideo) {
                            res = (InputVideo) node.getValue();
                            if (res.isEnable()) {
                                puTotal++;
                                if (res.isOnline()) puOnline++;

                                data.add(res);
                                cameraList.add(res);
                            }
                        }
                    }
                }
                break;
            case RES_TYPE_CAMERA_GROUP:
                if (mRoot instanceof PUGroup) {
                    ArrayList<Map.Entry<String, TSNode>> sets = new ArrayList<>(mRoot.getChildrenSet());
                    itor = sets.iterator();
                } else {
                    // The top level in group mode lists the app-wide group map, not the root's
                    // children.
                    HashMap<String, TSNode> sets = MCUApp.sPUGroups;
                    Assert.assertTrue(mRoot == MCUApp.sRoot);
                    ArrayList<Map.Entry<String, TSNode>> gps = new ArrayList<>(sets.entrySet());
                    itor = gps.iterator();
                }
                InputVideo res;
                while (itor.hasNext()) {
                    Map.Entry<String, TSNode> node = itor.next();
                    if (node.getValue() instanceof InputVideo) {
                        res = (InputVideo) node.getValue();
                        if (res.isEnable()) {
                            puTotal++;
                            if (res.isOnline()) puOnline++;

                            data.add(res);
                            cameraList.add(res);
                        }
                    } else if (node.getValue() instanceof PUGroup) {
                        data.add(node.getValue());
                    }

                }
                break;
            default:
        }

        // Subdomains and groups are sorted together with the units and inputs by the app's
        // comparator.
        Collections.sort(data, MCUApp.sComparator);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        // The empty text is cleared when there are items, so a stale error does not remain.
        setEmptyText(data.isEmpty() ? getString(R.string.no_resource_found) : "");
        setMainTitle(mRoot);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        // Clears whatever the menu already holds before inflating menu_main, so only these items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        final MenuItem item = menu.findItem(R.id.menu_item_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Sets the no-result message first; publishResult clears it when the filter finds
                // matches.
                setEmptyText(getString(R.string.no_result_found));
                adapter.filter(query);
                return false;
            }
        });

        // Losing focus with an empty query collapses the search item.
        mSearchView.setOnQueryTextFocusChangeListener((View v, boolean hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(mSearchView.getQuery())) {
                item.collapseActionView();
                mSearchView.setQuery("", false);
            }
        });

    }

    /**
     * Called by the adapter's filter with the matched items. An empty or null result keeps the
     * no-result text set when the query changed.
     */
    @Override
    public void publishResult(CharSequence constraint, ArrayList filterItems) {
        if (filterItems == null || filterItems.isEmpty())
            return;
        setEmptyText("");
    }
}
