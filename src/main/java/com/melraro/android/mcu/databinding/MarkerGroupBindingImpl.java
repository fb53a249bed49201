/*
 * Binding for marker_group with no variables, so its rebind cycle only sets and clears a dirty
 * flag under the instance lock. The constructor has the library collect the ConstraintLayout root
 * and two tagged views. It casts them into the parent's fields, clears the root's tag and marks
 * the binding dirty.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class MarkerGroupBindingImpl extends MarkerGroupBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final ConstraintLayout mboundView0;

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        // Any variable id is accepted and ignored.
        return true;
    }

    static {
        sViewsWithIds.put(R.id.recycler_view, 1);
        sViewsWithIds.put(R.id.root_text, 2);
    }

    public MarkerGroupBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // Three slots: the root, then the recycler view at 1 and the root text at 2.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 3, sIncludes, sViewsWithIds));
    }

    private MarkerGroupBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] views) {
        super(dataBindingComponent, view, 0, (RecyclerView) views[1], (TextView) views[2]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (ConstraintLayout) views[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view, so a later lookup of the binding from that view
        // can find it.
        setRootTag(view);
        // Sets the flag to 1 and requests a rebind, so hasPendingBindings reports true until
        // executeBindings runs.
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
