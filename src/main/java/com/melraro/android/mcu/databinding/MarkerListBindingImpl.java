/*
 * Binding for marker_list that carries no variables, so its bindings never write to the views. The
 * constructor has the library collect the FrameLayout root and three tagged views into an array
 * and casts them into the parent's fields. It then tags the root with this binding and marks it
 * dirty. hasPendingBindings stays true until executeBindings clears the flag, and every access to
 * the flag holds the instance lock.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class MarkerListBindingImpl extends MarkerListBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final FrameLayout mboundView0;

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        return true;
    }

    static {
        // The search view takes slot 1, the recycler view slot 2 and the empty text slot 3; the
        // root is slot 0.
        sViewsWithIds.put(R.id.search_view, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.empty, 3);
    }

    public MarkerListBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // Four slots: the root plus the three ids mapped above.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 4, sIncludes, sViewsWithIds));
    }

    private MarkerListBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] views) {
        // Casts follow the id map: empty is slot 3, the recycler view 2 and the search view 1, the
        // reverse of the argument order.
        super(dataBindingComponent, view, 0, (TextView) views[3], (RecyclerView) views[2], (SearchView) views[1]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (FrameLayout) views[0];
        this.mboundView0.setTag(null);
        setRootTag(view);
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
            // Nothing is written to the views; clearing the flag is all a rebind does, so
            // hasPendingBindings then returns false.
            this.mDirtyFlags = 0L;
        }
    }
}
