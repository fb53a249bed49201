package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.mcu.R;

/**
 * The binding of layout yjj_alert_dialog_fragment, which binds no view but its root.
 */
public abstract class YjjAlertDialogFragmentBinding extends ViewDataBinding {
    protected YjjAlertDialogFragmentBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    public static YjjAlertDialogFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return (YjjAlertDialogFragmentBinding) ViewDataBinding.inflateInternal(inflater,
                R.layout.yjj_alert_dialog_fragment, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    public static YjjAlertDialogFragmentBinding bind(View view) {
        return (YjjAlertDialogFragmentBinding) bind(DataBindingUtil.getDefaultComponent(), view,
                R.layout.yjj_alert_dialog_fragment);
    }
}
