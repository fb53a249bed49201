package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

public class YjjAlertDialogFragmentBindingImpl extends YjjAlertDialogFragmentBinding {
    private long mDirtyFlags;

    public YjjAlertDialogFragmentBindingImpl(DataBindingComponent dataBindingComponent, View view) {
        // The root binds nothing: its tag "layout/yjj_alert_dialog_fragment_0" has served.
        super(dataBindingComponent, view, 0);
        view.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override // android.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object value) {
        return true;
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
            return this.mDirtyFlags != 0;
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
