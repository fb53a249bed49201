/*
 * Concrete binding for activity_map2 that holds no variables or expressions, so a rebind only
 * clears a dirty flag. The constructor has the library gather the root and six id-tagged views
 * into an array and casts each slot into the parent's fields. It then marks the binding dirty and
 * requests a rebind, and executeBindings later clears the flag. mDirtyFlags is read and written
 * only under the instance lock.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.melraro.android.mcu.R;

public class ActivityMap2BindingImpl extends ActivityMap2Binding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the views array; slot 0 is the root and has no entry here.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final FrameLayout mboundView0;

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        // Accepts any variable id and value without keeping either.
        return true;
    }

    static {
        sViewsWithIds.put(R.id.map_holder, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.search_marker_btn, 3);
        sViewsWithIds.put(R.id.menu_item_map_select, 4);
        sViewsWithIds.put(R.id.menu_item_map_collect, 5);
        sViewsWithIds.put(R.id.menu_item_map_count, 6);
    }

    public ActivityMap2BindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // Seven slots: the root at index 0 plus the six ids mapped in the static block.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 7, sIncludes, sViewsWithIds));
    }

    private ActivityMap2BindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] views) {
        // Slots are chosen by the id map, not by argument order: the collect button is slot 5,
        // count 6, select 4, search 3 and toolbar 2.
        super(dataBindingComponent, view, 0, (FrameLayout) views[1], (ImageButton) views[5], (ImageButton) views[6], (ImageButton) views[4], (ImageButton) views[3], (Toolbar) views[2]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (FrameLayout) views[0];
        this.mboundView0.setTag(null);
        setRootTag(view);
        // Replaces the initial -1 with 1 and asks for a rebind, so hasPendingBindings reports true
        // until executeBindings runs.
        invalidateAll();
    }

    @Override // android.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override // android.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    @Override // android.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override // android.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
