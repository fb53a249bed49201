/*
 * Concrete binding for a pugroup_res_list_item row. Its constructor maps the row's views once into
 * a four-slot array, with the root LinearLayout in slot 0 and the views with ids in the slots
 * sViewsWithIds gives. It passes them on as the base class's fields. Nothing is bound by
 * expression, so each rebind just clears the dirty flag.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class PugroupResListItemBindingImpl extends PugroupResListItemBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final LinearLayout mboundView0;

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        return true;
    }

    static {
        // Android's own text1 id is looked up here like the layout's ids; it fills slot 1, the
        // text field.
        sViewsWithIds.put(android.R.id.text1, 1);
        sViewsWithIds.put(R.id.camera_item_more, 2);
        sViewsWithIds.put(R.id.camera_item_replay, 3);
    }

    public PugroupResListItemBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 4, sIncludes, sViewsWithIds));
    }

    private PugroupResListItemBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] views) {
        // Slots are passed in the base constructor's order, not in slot order: 2, then 3, then 1.
        super(dataBindingComponent, view, 0, (View) views[2], (ImageView) views[3], (TextView) views[1]);
        // Marked all dirty until invalidateAll below sets the single flag and asks for a rebind.
        this.mDirtyFlags = -1L;
        this.mboundView0 = (LinearLayout) views[0];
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
            // True from invalidateAll until executeBindings has run.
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
