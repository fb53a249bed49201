/*
 * Binding for image_picker_item without variables. Its only state is a dirty flag that is set at
 * construction and by invalidateAll, reported by hasPendingBindings and cleared by
 * executeBindings, each step under the instance lock. The constructor lets the library gather the
 * root and three tagged views into an array, then casts the slots into the parent's fields.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.view.SquareImageView;

public class ImagePickerItemBindingImpl extends ImagePickerItemBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags;
    private final FrameLayout mboundView0;

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        return true;
    }

    static {
        // The icon and checkbox are looked up by the platform's android.R ids, not the app's R, so
        // the layout has to give them those ids for the views to be found.
        sViewsWithIds.put(android.R.id.icon, 1);
        sViewsWithIds.put(android.R.id.checkbox, 2);
        sViewsWithIds.put(R.id.uploaded_state, 3);
    }

    public ImagePickerItemBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // Four slots: the root at 0 plus the three mapped ids.
        this(dataBindingComponent, view, mapBindings(dataBindingComponent, view, 4, sIncludes, sViewsWithIds));
    }

    private ImagePickerItemBindingImpl(DataBindingComponent dataBindingComponent, View view, Object[] views) {
        // The checkbox is slot 2 and the icon slot 1, so the id map, not the argument order,
        // decides each cast.
        super(dataBindingComponent, view, 0, (CheckBox) views[2], (SquareImageView) views[1], (TextView) views[3]);
        this.mDirtyFlags = -1L;
        this.mboundView0 = (FrameLayout) views[0];
        // Clears the tag the layout left on the root before setRootTag attaches this binding to
        // it.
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
            this.mDirtyFlags = 0L;
        }
    }
}
