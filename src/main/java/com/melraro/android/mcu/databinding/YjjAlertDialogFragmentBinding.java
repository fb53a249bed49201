package com.melraro.android.mcu.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * The type of YJJAlertFragment's binding field, which is never assigned: the dialog is an
 * AlertDialog with no layout of its own.
 */
public abstract class YjjAlertDialogFragmentBinding extends ViewDataBinding {
    protected YjjAlertDialogFragmentBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
