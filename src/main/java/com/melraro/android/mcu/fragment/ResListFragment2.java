/*
 * Shows one level of a resource tree of domains, devices, cameras and camera groups in a
 * RecyclerView, loading it from the session in MCUApp.sMc with a background AsyncTask. Drilling
 * down works through the static sClickedNode: a click stores the node and pushes a new instance of
 * this fragment, whose onCreate takes that node as its root, and onDestroy moves it back to the
 * parent and rewrites the toolbar title for the screen below. With no root yet, the task builds
 * the top-level root; in platform mode it runs domain, device and group queries on three threads
 * that fill one shared root node and are joined before that root is published. mdyListAdapter then
 * turns the root's children into rows for the chosen list type and counts online encoders for the
 * title. A preference change, pull-to-refresh or a tap on the empty text starts a new load.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.android.mcu.activity.MainActivity;
import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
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
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.xml.sax.SAXException;

import timber.log.Timber;

/**
 * The fragment is its own listener for preference changes, item clicks, swipe refresh and filter
 * results, so all these callbacks share the fields below.
 */
public class ResListFragment2 extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ResRecyclerViewAdapter.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ArrayFilter.FilterProvider {

    /**
     * The two list types are compared with the integer parsed from the "key_camera_list_type"
     * preference, and the value is also passed to the task as its parameter.
     */
    public static final int RES_TYPE_DEVICE_LIST = 0;
    public static final int RES_TYPE_CAMERA_GROUP = 1;

    /**
     * Static handoff between instances: onDeviceOrGroupItemClick sets it just before pushing a new
     * fragment, onCreate reads it as mRoot, and onDestroy steps it back to the parent. Null means
     * the top level, which makes the task build the root itself.
     */
    public static TSNode sClickedNode = null;
    private static final String TAG = "ResList";
    /**
     * Encoder counts for the title, shown as "name(online/total)" only when the total is above
     * zero; for example 3 of 5 online gives "Name(3/5)".
     */
    private int puOnline;
    private int puTotal;
    private MainActivity main;
    private View rootView;
    private String title;
    /**
     * The list type used by the next load; initRes forces the device list when the session is not
     * in platform mode.
     */
    private int mResType;
    /**
     * The node whose children are listed; it stays null until the task has built the top-level
     * root or a clicked node is handed over.
     */
    private TSNode mRoot;
    private ResRecyclerViewAdapter adapter;

    /**
     * 执行查询的Task
     */
    private AsyncTask<Integer, Integer, Integer> mTask;
    /**
     * Copied from MCUApp.sMc by each initRes call and used by the task and all its threads.
     */
    private MC mMC = null;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private CompositeDisposable disposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = null;

        // The first entry of the values array is the default list type, turned into a string
        // because the preference is stored as a string.
        int defaultType = getResources().getIntArray(
                R.array.key_camera_list_type_entries_values)[0];

        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // The preference holds a number as text; a value that is not a number would make parseInt
        // throw here.
        mResType = Integer.parseInt(pref.getString("key_camera_list_type", ""
                + defaultType));
        // Registered here and unregistered in onDestroy, so changes are only seen while this
        // instance exists.
        pref.registerOnSharedPreferenceChangeListener(this);

        // Both lists are created once here and emptied by each mdyListAdapter call before it
        // refills them.
        cameraList = new ArrayList<TSNode>();
        data = new ArrayList<>();
        setHasOptionsMenu(true);
        // Picks up the node clicked in the previous instance; for the first instance it is null,
        // so the task starts at the top level.
        mRoot = ResListFragment2.sClickedNode;
    }

    /**
     * The enabled cameras currently listed, passed whole to the live video activity so it can
     * switch between them.
     */
    private ArrayList<TSNode> cameraList;
    public int time = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is already set because onCreateView runs before onActivityCreated.
        setEmptyText(getString(R.string.no_resource_found));
        main = (MainActivity) getActivity();
        setListShown(false);
        // This fragment is handed to the adapter twice, as it implements both the adapter's click
        // listener and the filter provider.
        adapter = new ResRecyclerViewAdapter(getContext(), this, this);
        // A device root lists its cameras in a 3-column grid; every other root uses a single
        // column with divider lines.
        if (mRoot instanceof PeerUnit) {
            // 如果List显示的内容是相机列表,则显示成Grid模式
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        if (!(mRoot instanceof PeerUnit))
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                    DividerItemDecoration.VERTICAL));
        // Tapping the empty or error text reloads with refresh false, so cached children are
        // reused when present.
        rootView.findViewById(android.R.id.empty).setOnClickListener(v -> initRes(false));
        recyclerView.setScrollbarFadingEnabled(true);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 128 dp to pixels for the pull distance; at a density of 2.0 this is 256 pixels.
        int px128 = (int) (128 * metrics.density);
        refreshLayout.setDistanceToTriggerSync(px128);
    }

    /**
     * Applies a device's online change to the listed nodes and the title counts. Each call moves
     * puOnline by exactly one in the domain view, whether or not the flag already held that value.
     */
    public void refreshPuOnOffLine(String puid, boolean online) {
        if (mRoot instanceof DomainNode) {
            // In a domain view the device is looked up by its puid in the tree under the root; an
            // unknown puid changes nothing, title included.
            TSNode found = mRoot.findById(puid);
            if (found == null)
                return;
            PeerUnit puFound = (PeerUnit) found;
            puFound.setOnline(online);
            adapter.notifyDataSetChanged();
            if (online) {
                ++puOnline;
            } else {
                --puOnline;
            }
        } else if (mRoot instanceof PeerUnit) {
            // In a device view only a change for the listed device counts; every camera under it
            // takes the device's state, so the count becomes all or none.
            if (TextUtils.equals(((PeerUnit) mRoot).getPuid(), puid)) {
                for (TSNode child : mRoot.mID2Children.values()) {
                    if (child instanceof InputVideo) {
                        PeerUnit cameraChild = (PeerUnit) child;
                        cameraChild.setOnline(online);
                    }
                }
                adapter.notifyDataSetChanged();
                if (online)
                    puOnline = puTotal;
                else puOnline = 0;
            }
        }
        // setMainTitle ignores a null root, so before the first load only the counts change.
        setMainTitle(mRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_res_recycler, container,
                false);
        // These views are kept in fields because onActivityCreated, setListShown and setEmptyText
        // use them later.
        recyclerView = rootView.findViewById(R.id.listRecyclerView);
        refreshLayout = rootView.findViewById(R.id.res_swipe_refresh);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 1 执行查询 2 修改现有列表
     */
    @Override
    public void onResume() {
        super.onResume();
        // 没有登录过,或者登录失败了
        if (MCUApp.sMc == null) {
            // Clearing the rows and both roots makes the next successful load start again from the
            // top level.
            adapter.clearData();
            adapter.notifyDataSetChanged();

            // sRoot 不会被清空
            sClickedNode = null;
            mRoot = null;
        } else {
            // 登录操作更新过,可能需要修改整个列表
            if (adapter.isEmpty())
                initWithMCValid(null);
        }
    }

    /**
     * The bundle is not read; the load always runs with refresh true.
     */
    public void initWithMCValid(Bundle savedInstanceState) {
        initRes(true);
    }

    @Override
    public void onDestroyView() {
        // The task is cancelled with the view because its callbacks touch views. mTask is set to
        // null first, so the cancelled task's onCancelled sees it was replaced and leaves the
        // screen alone.
        if (null != mTask) {
            mTask.cancel(true);
            mTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Steps happen in this order: stop subscriptions, stop listening for preferences, cancel
        // the load, then move the shared navigation node back one level.
        disposable.clear();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        if (null != mTask) {
            mTask.cancel(true);
            mTask = null;
        }

        // Going back one screen, the shared node becomes the parent of the node this instance
        // showed, which is the root of the screen that reappears.
        if (ResListFragment2.sClickedNode != null)
            sClickedNode = ResListFragment2.sClickedNode.getParent();

        // Back at the top level nothing is recomputed; otherwise the encoder counts of the parent
        // are rebuilt for its title.
        if (ResListFragment2.sClickedNode == null) {
            mRoot = null;
        } else {
            puTotal = 0;
            puOnline = 0;
            // The counts come from a copy of the parent's children, counting PeerUnits that are
            // ENC or WENC; for example 4 such devices with 1 online gives "Parent(1/4)".
            ArrayList<TSNode> children = new ArrayList<>(ResListFragment2.sClickedNode.getChildren());
            for (TSNode child : children) {
                if (child instanceof PeerUnit) {
                    PeerUnit pu = (PeerUnit) child;
                    if (pu.isENC() || pu.isWENC()) {
                        ++puTotal;
                        if (pu.isOnline())
                            ++puOnline;
                    }
                }
            }
            // The counts are this instance's fields, but the title goes to the shared activity
            // toolbar, where the screen below keeps it.
            setMainTitle(ResListFragment2.sClickedNode);
        }
        // An open search is collapsed and emptied so its text does not stay in the toolbar after
        // this screen goes.
        if (mSearchView != null && !mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            mSearchView.setQuery("", false);
        }
        super.onDestroy();
    }

    /**
     * Builds and starts a new query task for mResType. With refresh true the task queries children
     * again; with false it only builds a missing root and otherwise reuses what is loaded.
     */
    public void initRes(final boolean refresh) {
        if (MCUApp.sMc == null)
            return;
        mMC = MCUApp.sMc;
        try {
            // isPlatform can throw IOException; then the list type stays as it was.
            if (!mMC.isPlatform()) {
                /**
                 * 视频模式时,强制显示设备列表
                 */
                mResType = RES_TYPE_DEVICE_LIST;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The task's parameter is the list type and its result is 0 on success or a nonzero error
        // code; mQueryResult holds the code that cancelled it.
        mTask = new AsyncTask<Integer, Integer, Integer>() {
            int mType;
            int mQueryResult = 0;

            // Pages through a domain's resources 4000 at a time. length[0] goes in as the page
            // size and comes back as the count delivered, so it is reset before each call; for
            // 9000 items the offsets are 0, 4000 and 8000, and the short third page of 1000 ends
            // the loop.
            private int queryPuidRes(DomainNode node, MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
                int r;
                int offset = 0;
                final int[] length = {4000};
                do {
                    length[0] = 4000;

                    r = node.queryPUIDRes(mc, offset, length);
                    if (r == 0)
                        offset += length[0];
                } while (r == 0 && length[0] == 4000);
                return r;
            }

            // Same paging for the domain's devices, reusing one 4000-slot array for every page;
            // the first nonzero code or a page shorter than the array stops it.
            private int queryPeerUnits(DomainNode node, MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
                int r;
                int offset = 0;
                final int[] length = {4000};
                PeerUnit[] puArray = new PeerUnit[length[0]];
                do {
                    length[0] = puArray.length;
                    r = node.queryPUIDSets(mc, offset, length, puArray);
                    if (r == 0)
                        offset += length[0];
                } while (r == 0 && length[0] == puArray.length);
                return r;
            }

            // Any nonzero code is kept in mQueryResult and cancels this task, not a newer one in
            // mTask. The later onCancelled then shows this code instead of running onPostExecute.
            // A zero code does nothing.
            private void onError(int retCode) {
                if (retCode != 0) {
                    mQueryResult = retCode;
                    cancel(true);
                }
            }

            // Walks one domain entry: a domain with a non-empty key gets its devices and resources
            // loaded, and any domain, keyed or not, is then walked into its own sub-domains. Other
            // node types are passed over.
            private void onResChild(Map.Entry<String, TSNode> child) {
                int r = 0;
                try {
                    if (child.getValue() instanceof DomainNode) {
                        // 有节点有多,通知节点的id最好不为空
                        if (TextUtils.isEmpty(child.getKey())) {
                            // 不能link未知 id 的 domainNode
                        } else {
                            // The first nonzero code or a cancel ends the walk early; the finally
                            // block still hands r to onError, which cancels the task only for a
                            // nonzero code.
                            if ((r = queryPeerUnits((DomainNode) child.getValue(), mMC)) != 0 || isCancelled())
                                return;
                            if ((r = queryPuidRes((DomainNode) child.getValue(), mMC)) != 0 || isCancelled())
                                return;
                        }
                        // Recursion depth follows the nesting of domains, one call per level.
                        if (child.getValue().mID2NodeChildren.size() != 0) {
                            Set<Map.Entry<String, TSNode>> entrySet = child
                                    .getValue().mID2NodeChildren.entrySet();
                            for (Map.Entry<String, TSNode> e : entrySet) {
                                onResChild(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception cancels the task as a failed query does: -3 for a network
                    // failure, -1 for an answer that cannot be read.
                    e.printStackTrace();
                    // Setting r here lets the finally block turn the exception into a cancel.
                    r = e instanceof IOException ? -3 : -1;
                } finally {
                    onError(r);
                }
            }

            @Override
            protected Integer doInBackground(Integer... params) {
                // The type is kept in a field because onPostExecute builds the rows for it.
                mType = params[0];
                int r = 0;
                try {
                    if (mRoot == null) {
                        // 任何一个查询失败都要中断这个查询.
                        publishProgress(0);

                        // In single-device mode the root is the device itself, filled by initPUID
                        // and then initPURes; the second call is skipped on a failed first call or
                        // a cancel.
                        if (!mMC.isPlatform()) {
                            PeerUnit pu = new PeerUnit();
                            if ((r = MCHelper.initPUID(pu, mMC)) == 0
                                    && !isCancelled())
                                r = MCHelper.initPURes(pu, mMC);
                            if (r == 0) {
                                mRoot = pu;
                                // The root is also put in MCUApp.sRoot, which later code compares
                                // mRoot against to tell the top level apart.
                                MCUApp.sRoot = mRoot;
                            }
                        } else {
                            // The three threads below fill this same new root and MCUApp.sPUGroups
                            // at once. They call this task's isCancelled and onError, so a failure
                            // on one thread cancels the task and the others stop at their next
                            // isCancelled check.
                            final DomainNode root = new DomainNode();

                            // 查询设备的同时查询pugroup
                            Thread queryDomain = new Thread("QUERY_DOMAINS") {
                                @Override
                                public void run() {
                                    DomainRoadSets sets = new DomainRoadSets();
                                    int r = -1;
                                    // 先查设备
                                    try {
                                        if ((r = MCHelper.getDomainRoad(mMC, sets)) == 0 && !isCancelled()) {
                                            sets.format(root);
                                            // ArrayList 防止 root.children 遍历时被其他线程修改
                                            ArrayList<Map.Entry<String, TSNode>> children = new ArrayList<>(root.getNodeChildrenSet());

                                            for (Map.Entry<String, TSNode> node : children) {
                                                if (isCancelled())
                                                    break;
                                                // Each top-level domain entry is walked with all its
                                                // sub-domains on this one thread.
                                                onResChild(node);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        r = e instanceof IOException ? -3 : -1;
                                    } finally {
                                        onError(r);
                                    }
                                }
                            };

                            queryDomain.start();

                            Thread queryPeerUnits = new Thread("QUERY_PEERUNITS") {
                                @Override
                                public void run() {
                                    int r = -1;
                                    try {
                                        // 设备
                                        if ((r = queryPeerUnits(root, mMC)) == 0 && !isCancelled()) {
                                            r = queryPuidRes(root, mMC);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        r = e instanceof IOException ? -3 : -1;
                                    } finally {
                                        onError(r);
                                    }
                                }
                            };
                            queryPeerUnits.start();

                            // The groups loaded here become MCUApp.sPUGroups, which the group
                            // list reads.
                            Thread group = new Thread("QUERY_GROUP") {
                                @Override
                                public void run() {
                                    // An exception here leaves r at -1, since this catch does not
                                    // set a code, so onError still cancels the task.
                                    int r = -1;
                                    try {
                                        ArrayList<PUGroup> pugroups = new ArrayList<>();
                                        if ((r = MCHelper.queryPUGroupInfo(mMC, pugroups)) == 0) {
                                            // A fresh map replaces MCUApp.sPUGroups before it is
                                            // filled.
                                            HashMap<String, TSNode> puGroups = MCUApp.sPUGroups = new HashMap<>();
                                            for (PUGroup pugroup : pugroups) {
                                                puGroups.put(pugroup.id(), pugroup);
                                                if (isCancelled())
                                                    break;
                                            }
                                            pugroups.clear();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        onError(r);
                                    }
                                }
                            };
                            group.start();

                            // 一定要在这儿等着,因为外面的 onPostExecute 事件派发

                            queryDomain.join();
                            queryPeerUnits.join();
                            group.join();
                            // After any thread cancelled the task, its recorded code is returned
                            // and mRoot stays null, so the next load builds the top level again.
                            if (isCancelled())
                                return mQueryResult;

                            // The root is published only after all three threads have finished
                            // without a cancel.
                            mRoot = root;
                            MCUApp.sRoot = mRoot;

                            // The threads' codes stay inside their own run methods, so success is
                            // set here.
                            r = 0;
                        }
                    }

                    // Group mode works on the group being shown, or at the top level on the group
                    // map.
                    if (mType == RES_TYPE_CAMERA_GROUP) {
                        if (mRoot instanceof PUGroup) {
                            PUGroup cGroup = (PUGroup) mRoot;

                            // Refresh empties the group's children under the group's lock, so the
                            // checks below find nothing and query again.
                            if (refresh) {
                                Set<Map.Entry<String, TSNode>> cGroupChildrenSet = cGroup
                                        .getChildrenSet();
                                synchronized (cGroup) {
                                    Iterator<Map.Entry<String, TSNode>> iterator = cGroupChildrenSet
                                            .iterator();
                                    while (iterator.hasNext()) {
                                        iterator.next();
                                        iterator.remove();
                                    }
                                }
                            }
                            {
                                boolean hasKids = false;
                                // A group node with no cameras among its children loads its group
                                // resources once.
                                if (cGroup.isPUGroupNode()) {
                                    ArrayList<Map.Entry<String, TSNode>> children = new ArrayList<>(cGroup.getChildrenSet());
                                    for (Map.Entry<String, TSNode> entry : children) {
                                        if (isCancelled())
                                            break;
                                        if (entry.getValue() instanceof InputVideo) {
                                            hasKids = true;
                                            break;
                                        }
                                    }

                                    if (!hasKids) {
                                        // On success each camera entry is matched by puid to a
                                        // device in the loaded device tree; a camera whose device
                                        // is unknown is dropped.
                                        r = cGroup.queryPUGroupRes(mMC);
                                        if (r == 0) {
                                            Set<Map.Entry<String, TSNode>> cGroupChildrenSet = cGroup
                                                    .getChildrenSet();
                                            synchronized (cGroup) {
                                                Iterator<Map.Entry<String, TSNode>> iterator = cGroupChildrenSet
                                                        .iterator();
                                                while (iterator.hasNext()) {
                                                    if (isCancelled())
                                                        break;
                                                    Map.Entry<String, TSNode> node = iterator
                                                            .next();
                                                    if (!(node.getValue() instanceof InputVideo))
                                                        continue;
                                                    // 找到 InputVideo 去匹配
                                                    TSNode puNode = MCUApp.findByPUID(null,
                                                            ((InputVideo) node.getValue()).getPuid());
                                                    if (puNode == null) {
                                                        iterator.remove();
                                                        continue;
                                                    }

                                                    if (isCancelled())
                                                        break;
                                                    // The camera is looked up by the entry key inside
                                                    // that device, and when found the entry is replaced,
                                                    // so the group holds the same camera object as the
                                                    // device tree; otherwise the group's own object
                                                    // stays.
                                                    TSNode nodeByID = ((PeerUnit) puNode).findById(node
                                                            .getKey());
                                                    if (nodeByID != null)
                                                        node.setValue(nodeByID);
                                                }
                                            }
                                        } else {
                                            // A failed resource query returns its code at once, so
                                            // sub-groups are not queried.
                                            return r;
                                        }
                                    }
                                }
                            }
                            {
                                // Sub-groups are queried only when none is present, and that
                                // result becomes the task's result.
                                boolean hasGroup = false;
                                ArrayList<Map.Entry<String, TSNode>> children = new ArrayList<>(cGroup.getChildrenSet());
                                for (Map.Entry<String, TSNode> entry : children) {
                                    if (isCancelled())
                                        break;
                                    if (entry.getValue() instanceof PUGroup) {
                                        hasGroup = true;
                                        break;
                                    }
                                }
                                if (!hasGroup && !isCancelled()) {
                                    r = cGroup.queryPUGroupNode(mMC);
                                }
                            }
                        } else {
                            // is only the root here should equals sRoot.
                            Assert.assertEquals(
                                    "pugroup's root here should be sRoot!",
                                    MCUApp.sRoot, mRoot);

                            // At the top level the group map filled by the QUERY_GROUP thread is
                            // used as it is; only a refresh clears and reloads it here.
                            HashMap<String, TSNode> pugroupset = MCUApp.sPUGroups;

                            if (refresh) {
                                pugroupset.clear();
                                ArrayList<PUGroup> pugroups = new ArrayList<PUGroup>();
                                if ((r = MCHelper.queryPUGroupInfo(mMC, pugroups)) == 0 && !isCancelled()) {
                                    for (PUGroup pugroup : pugroups) {
                                        pugroupset.put(pugroup.id(), pugroup);
                                        if (isCancelled())
                                            break;
                                    }
                                    pugroups.clear();
                                } else {
                                    return r;
                                }
                            }
                        }
                    } else if (mType == RES_TYPE_DEVICE_LIST) {
                        // Without refresh the device list reuses the children already loaded.
                        if (refresh) {
                            if (mMC.isPlatform()) {
                                if (mRoot instanceof DomainNode) {
                                    // Only the top-level domain is queried again; a sub-domain
                                    // root leaves r at 0 and keeps its children.
                                    if (mRoot == MCUApp.sRoot) {
                                        if ((r = queryPeerUnits(
                                                (DomainNode) mRoot, MCUApp.sMc)) != 0)
                                            return r;
                                        if (isCancelled())
                                            return r;
                                        r = queryPuidRes((DomainNode) mRoot,
                                                mMC);
                                    }
                                } else if (mRoot instanceof PeerUnit) {
                                    // A device root reloads only its own resources.
                                    r = ((PeerUnit) mRoot)
                                            .queryPuidRes(MCUApp.sMc);
                                } else {
                                    Log.wtf(TAG, String
                                            .format("root type is nether DomainNode "
                                                            + "nor PeerUnit,but %s ",
                                                    mRoot.getClass().getName()));
                                }
                            } else {
                                // In single-device mode a refresh builds a new device root from
                                // scratch, as on the first load.
                                final PeerUnit pu = new PeerUnit();
                                if ((r = MCHelper.initPUID(pu, mMC)) == 0
                                        && !isCancelled())
                                    r = MCHelper.initPURes(pu, mMC);
                                if (r == 0) {
                                    mRoot = pu;
                                    MCUApp.sRoot = mRoot;
                                }
                            }
                        }
                    }
                    return r;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A code already recorded by onError is kept, and nothing is recorded for a
                    // cancelled task.
                    if (mQueryResult == 0 && !isCancelled())
                        mQueryResult = e instanceof IOException ? -3 : -1;
                }
                // Reached only after an exception, and returns the code recorded by onError, or
                // else, unless the task was cancelled, -3 for a network failure and -1 for an
                // answer that cannot be read.
                return mQueryResult;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // A fragment that is no longer added skips all view work.
                if (!ResListFragment2.this.isAdded())
                    return;

                // The rows are rebuilt even after a failure, and the error text set next replaces
                // the empty text that mdyListAdapter set.
                mdyListAdapter(mType);
                setListShown(true);
                if (result != 0)
                    setEmptyText(DisplayFilter
                            .translate(getActivity(), getString(
                                    R.string.error_x_retry),
                                    result));
                // Clearing mTask marks that no load is running.
                mTask = null;
            }

            @Override
            protected void onCancelled() {
                // Runs instead of onPostExecute after cancel(), including cancels from onError.
                // The text is skipped while the activity is finishing. A task that a newer one
                // replaced leaves the screen and mTask to that one.
                super.onCancelled();
                if (mTask != this)
                    return;
                Activity activity = getActivity();
                if (null != activity && !activity.isFinishing()) {
                    setListShown(true);
                    setEmptyText(DisplayFilter.translate(getActivity(),
                            getString(R.string.error_x_retry), mQueryResult));
                }
                mTask = null;
            }
        };

        // The list type is read now, when the task starts, so a later change of mResType does not
        // affect this load.
        if (null != mTask)
            mTask.execute(mResType);
        setListShown(false);
    }

    /**
     * The swipe spinner shows while loading; the progress container stays hidden both ways, and
     * the list container is visible only once shown is true.
     */
    public void setListShown(boolean shown) {
        refreshLayout.setRefreshing(!shown);

        if (shown) {
            rootView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.listContainer).setVisibility(View.GONE);
        }
    }

    /**
     * A null node leaves the title as it is. The title is posted through runOnUiThread, so it can
     * be called from any thread.
     */
    private void setMainTitle(TSNode node) {
        if (null != node) {
            if (puTotal > 0) {
                Log.d(TAG, node.getName() + "(" + puOnline + "/" + puTotal
                        + ")");
                title = node.getName() + "(" + puOnline + "/" + puTotal
                        + ")";
            } else {
                title = node.getName();
            }

            main.runOnUiThread(() -> main.setToolbarTitle(title));
        }
    }

    /**
     * Null or empty text hides the empty view; null is shown as an empty string.
     */
    public void setEmptyText(CharSequence text) {
        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        emptyView.setVisibility(TextUtils.isEmpty(text) ? View.GONE
                : View.VISIBLE);
        emptyView.setText(null == text ? "" : text);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only the list type key matters; an unchanged value or a missing root is ignored.
        if ("key_camera_list_type".equals(key)) {
            int resType = Integer.parseInt(sharedPreferences.getString(
                    "key_camera_list_type", "" + mResType));
            if (mResType == resType)
                return;
            if (mRoot == null)
                return;
            // At the top level the new type is applied and reloaded without refresh; on a deeper
            // screen this fragment is removed instead, and commitAllowingStateLoss allows that
            // even after the state was saved.
            if (mRoot == MCUApp.sRoot) {
                mResType = resType;

                initRes(false);
            } else {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The rows handed to the adapter; mdyListAdapter rebuilds them on every call.
     */
    private ArrayList<TSNode> data;

    /**
     * Rebuilds the rows and the encoder counts from mRoot for the given list type. In
     * single-device mode the group type returns early, as does an IOException from isPlatform;
     * both leave the old rows while the counts are already zero.
     */
    private void mdyListAdapter(int listShowType) {
        {
            puTotal = 0;
            puOnline = 0;
            try {
                if (MCUApp.sMc != null && !MCUApp.sMc.isPlatform()) {
                    if (RES_TYPE_CAMERA_GROUP == listShowType)
                        return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        if (MCUApp.sMc == null)
            return;

        adapter.clearData();
        cameraList.clear();
        data.clear();

        if (mRoot == null) {
            Timber.e("root is null!!");
            return;
        }

        // Device list: copies of the child sets are iterated so the tree can change during the
        // loop.
        if (listShowType == RES_TYPE_DEVICE_LIST) {
            // create data set
            ArrayList<Map.Entry<String, TSNode>> children = new ArrayList<>(mRoot.getChildrenSet());
            Iterator<Map.Entry<String, TSNode>> iterator = children.iterator();
            // A domain lists its sub-domains and its enabled ENC or WENC devices; only the devices
            // count for the title.
            if (mRoot instanceof DomainNode) {
                ArrayList<Map.Entry<String, TSNode>> nodeChildren = new ArrayList<>(mRoot.getNodeChildrenSet());

                for (Map.Entry<String, TSNode> child : nodeChildren) {
                    if (child.getValue() instanceof DomainNode) {
                        data.add(child.getValue());
                    }
                }
                while (iterator.hasNext()) {
                    Map.Entry<String, TSNode> child = iterator.next();
                    if (child.getValue() instanceof PeerUnit) {
                        PeerUnit peerUnit = ((PeerUnit) child
                                .getValue());

                        if (!peerUnit.isEnable())
                            continue;
                        if (!peerUnit.isENC() && !peerUnit.isWENC())
                            continue;
                        ++puTotal;
                        if (peerUnit.isOnline())
                            ++puOnline;
                        data.add(peerUnit);
                    }
                }
            } else if (mRoot instanceof PeerUnit) {
                while (iterator.hasNext()) {
                    Map.Entry<String, TSNode> device = iterator
                            .next();
                    if (device.getValue() instanceof InputVideo) {
                        InputVideo iv = (InputVideo) device
                                .getValue();
                        if (iv.isEnable()) {
                            ++puTotal;
                            if (iv.isOnline())
                                ++puOnline;
                            data.add(iv);
                            cameraList.add(iv);
                        }
                    }
                }
            }
        } else if (listShowType == RES_TYPE_CAMERA_GROUP) {
            // Group list: a group shows its own children, while the top level shows the shared
            // group map.
            Set<Map.Entry<String, TSNode>> cGroups;

            // 层次化检查 Group的查询结果
            if (mRoot instanceof PUGroup) {
                cGroups = mRoot.getChildrenSet();
            } else {
                HashMap<String, TSNode> sPUGroups = MCUApp.sPUGroups;

                Assert.assertTrue(mRoot == MCUApp.sRoot);

                cGroups = sPUGroups.entrySet();
            }

            ArrayList<Map.Entry<String, TSNode>> groups = new ArrayList<>(cGroups);

            // Enabled cameras are counted and kept in cameraList; sub-groups are listed but not
            // counted.
            for (Map.Entry<String, TSNode> entry : groups) {
                if (entry.getValue() instanceof InputVideo) {
                    InputVideo iv = (InputVideo) entry.getValue();
                    if (!iv.isEnable())
                        continue;
                    ++puTotal;
                    if (iv.isOnline())
                        ++puOnline;
                    data.add(iv);
                    cameraList.add(iv);
                } else if (entry.getValue() instanceof PUGroup) {
                    data.add(entry.getValue());
                }
            }
        }
        // Cameras under a device are ordered by camera index; every other list uses
        // MCUApp.sComparator.
        if (mRoot instanceof PeerUnit)
            Collections.sort(data, MCUApp.sCameraIdxComparator);
        else
            Collections.sort(data, MCUApp.sComparator);
        adapter.setData(data);
        // The "no resource" text shows only when no row was built; otherwise it is cleared.
        setEmptyText(data.isEmpty() ? getString(R.string.no_resource_found) : "");
        adapter.notifyDataSetChanged();
        setMainTitle(mRoot);
    }

    private SearchView mSearchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by others, so only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);

        final MenuItem item = menu.findItem(R.id.menu_item_search);

        mSearchView = (SearchView) MenuItemCompat.getActionView(item);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The "no result" text is set before filtering; publishResult hides it again once
                // the filter yields rows.
                setEmptyText(getString(R.string.no_result_found));
                adapter.filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes the submit, since filtering already follows each change
                // of the text.
                return true;
            }
        });
        // Losing focus with an empty query collapses the search view.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && TextUtils.isEmpty(mSearchView.getQuery())) {
                item.collapseActionView();
                mSearchView.setQuery("", false);
            }
        });
    }

    @Override
    public void onDeviceOrGroupItemClick(TSNode node) {

        sClickedNode = node;

        // Fragment 跳转
        getFragmentManager().beginTransaction()
                .add(getId(), Fragment.instantiate(getActivity(), ResListFragment2.class.getName()), String.valueOf(SystemClock.elapsedRealtime())).addToBackStack("tag_root").commit();
    }

    private SMSPopWindow msgPopWindow;

    /**
     * The message popup opens only when the key_forbid_send_msg preference is true, and only for
     * devices; it is created on first use and anchored to the activity's bottom view.
     */
    @Override
    public void onDeviceItemLongClick(TSNode node) {
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.key_forbid_send_msg), false))
            return;
        if (node instanceof PeerUnit) {
            if (null == msgPopWindow)
                msgPopWindow = new SMSPopWindow(getActivity());
            msgPopWindow.showSMSView(getActivity().findViewById(R.id.bottom_view), (PeerUnit) node);
        }
    }

    /**
     * Opens the live video player for a camera with the camera, the full camera list, and the
     * server address when the default server has mFixAddr set, otherwise null. Without a default
     * server nothing starts.
     */
    @Override
    public void onResItemClick(TSNode node) {
        if (node instanceof InputVideo) {
            MCUApp.ServerParam serverParam = MCUApp.getDefaultServer(getActivity());
            if (serverParam == null) {
                Timber.w("Server is null");
                return;
            }

            Intent intent = new Intent(getActivity(), MCULiveVideoActivity.class);

            intent.putExtra("extra_input_video", node);
            intent.putExtra("key-fixed-address", serverParam.mFixAddr ? serverParam.mAddress : null);
            intent.putExtra("Camera-List", cameraList);

            startActivityForResult(intent, REQUEST_PLAY_LIVE_VIDEO);
        } else {
            Timber.w("onResItemClick, but node is not InputVideo");
        }
    }

    @Override
    public void onResItemLongClick(TSNode node) {
    }

    /**
     * Request code that onActivityResult uses to tell the player's result apart.
     */
    private static final int REQUEST_PLAY_LIVE_VIDEO = 5123;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PLAY_LIVE_VIDEO:
                // Only RESULT_OK redraws the rows; other results leave the list as it is.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The running load is cancelled and a new one with refresh true is started at once, so the old
     * task's onCancelled finds mTask replaced and leaves the screen to the new one.
     */
    @Override
    public void onRefresh() {
        if (mTask != null)
            mTask.cancel(true);
        initRes(true);
    }

    /**
     * Only a non-empty result hides the empty view; an empty result leaves the "no result" text
     * set in onQueryTextChange.
     */
    @Override
    public void publishResult(CharSequence constraint, ArrayList resultList) {
        // 当结果不为空时,将空视图隐藏
        if (null != resultList && !resultList.isEmpty())
            setEmptyText("");
    }
}
