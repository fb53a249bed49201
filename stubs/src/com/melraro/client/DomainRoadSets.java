/*
 * Stand-in for the maker's client SDK: the platform's domains as a flat list (id, name, parent),
 * which format() turns into the sub-domain tree under a root.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.List;

public class DomainRoadSets {
    final List<String[]> mDomains = new ArrayList<>();

    private String mTopName = "";

    /** A domain; parentId null for the top domain, which names the root. */
    void add(String id, String name, String parentId) {
        if (parentId == null) {
            mTopName = name;
        } else {
            mDomains.add(new String[]{id, name, parentId});
        }
    }

    public void format(DomainNode root) {
        root.mName = mTopName;
        List<String[]> pending = new ArrayList<>(mDomains);
        boolean added = true;
        while (added && !pending.isEmpty()) {
            added = false;
            for (int i = 0; i < pending.size(); i++) {
                String[] d = pending.get(i);
                TSNode parent = d[2].equals(root.id()) ? root : find(root, d[2]);
                if (parent != null) {
                    parent.addNodeChild(new DomainNode(d[0], d[1]));
                    pending.remove(i--);
                    added = true;
                }
            }
        }
    }

    private static TSNode find(TSNode node, String id) {
        synchronized (node.mID2NodeChildren) {
            for (TSNode child : node.mID2NodeChildren.values()) {
                if (child.id().equals(id)) {
                    return child;
                }
                TSNode found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
