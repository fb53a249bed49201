/*
 * Concrete binding for pu_group_fragment_res_list. The constructor walks the view tree once with
 * mapBindings, which fills a six-slot array by the indexes in sViewsWithIds, with slot 0 as the
 * root FrameLayout. It hands the slots to the base class as its typed fields. The layout binds no
 * expressions, so a rebind only clears the dirty flag.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class PuGroupFragmentResListBindingImpl extends PuGroupFragmentResListBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each id to its slot: for example, R.id.empty goes to slot 5, which the constructor
     * passes on as the text view.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final FrameLayout mboundView0;

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        return true;
    }

    static {
        sViewsWithIds.put(R.id.progressContainer, 1);
        sViewsWithIds.put(R.id.swipe_refresh, 2);
        sViewsWithIds.put(R.id.listContainer, 3);
        sViewsWithIds.put(R.id.recycler_view, 4);
        sViewsWithIds.put(R.id.empty, 5);
    }

    public PuGroupFragmentResListBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 6, sIncludes, sViewsWithIds));
    }

    private PuGroupFragmentResListBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] views) {
        super(dataBindingComponent, view, 0, (TextView) views[5], (View) views[3], (View) views[1], (RecyclerView) views[4], (SwipeRefreshLayout) views[2]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (FrameLayout) views[0];
        // Clears the tag set on the root in the layout, now that the views are mapped.
        this.mboundView0.setTag(null);
        // Marks the root view as belonging to this binding, so the binding can be found from the
        // view later.
        setRootTag(view);
        invalidateAll();
    }

    @Override // android.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            // Flag 1 is the one pending rebind this layout can have; executeBindings sets it back
            // to 0.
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
        // No observable fields are watched, since the base gets a count of 0, so no change asks
        // for a rebind.
        return false;
    }

    @Override // android.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }
}
