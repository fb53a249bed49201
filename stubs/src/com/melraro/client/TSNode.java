/*
 * Stand-in for the maker's client SDK (com.melraro.client), which is not served: a node of the
 * platform's resource tree (domains, devices, cameras, camera groups). Children are kept in
 * synchronized maps, as two loader threads may fill one node at once.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class TSNode implements Parcelable {
    public String mID = "";
    public String mName = "";
    protected TSNode mParent;

    /** Every child, keyed by its id: devices, cameras, groups, and the sub-domains too. */
    public final Map<String, TSNode> mID2Children = Collections.synchronizedMap(new LinkedHashMap<String, TSNode>());
    /** Sub-domains only. */
    public final Map<String, TSNode> mID2NodeChildren = Collections.synchronizedMap(new LinkedHashMap<String, TSNode>());

    protected TSNode() {
    }

    protected TSNode(Parcel in) {
        mID = in.readString();
        mName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String id() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public TSNode getParent() {
        return mParent;
    }

    void addChild(TSNode child) {
        child.mParent = this;
        mID2Children.put(child.id(), child);
    }

    void addNodeChild(TSNode child) {
        addChild(child);
        mID2NodeChildren.put(child.id(), child);
    }

    /** A direct child with this id, or null. */
    public TSNode findById(String id) {
        return mID2Children.get(id);
    }

    /** A live view: removing from it or setting a value changes this node. */
    public Set<Map.Entry<String, TSNode>> getChildrenSet() {
        return mID2Children.entrySet();
    }

    public Set<Map.Entry<String, TSNode>> getNodeChildrenSet() {
        return mID2NodeChildren.entrySet();
    }

    public Collection<TSNode> getChildren() {
        return mID2Children.values();
    }

    @Override
    public String toString() {
        return mName;
    }
}
