/*
 * Typed handle to the three views of a pugroup_res_list_item row: a more view, a replay image and
 * a text view. inflate builds a new row, optionally under a parent, and bind wraps a row that is
 * already inflated. Each passes the layout id to ViewDataBinding, which makes the concrete
 * binding; it is cast here. The overloads without a component use DataBindingUtil's default one.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.mcu.R;

/**
 * Typed access to the views of a pugroup_res_list_item row.
 */
public abstract class PugroupResListItemBinding extends ViewDataBinding {
    public final View cameraItemMore;
    public final ImageView cameraItemReplay;
    public final TextView text1;

    /**
     * The views are kept as given and do not change for the binding's life.
     */
    protected PugroupResListItemBinding(Object bindingComponent, View view, int localFieldCount, View cameraItemMore, ImageView cameraItemReplay, TextView text1) {
        super(bindingComponent, view, localFieldCount);
        this.cameraItemMore = cameraItemMore;
        this.cameraItemReplay = cameraItemReplay;
        this.text1 = text1;
    }

    /**
     * For a RecyclerView row, pass the parent with attachToParent false. The row then gets the
     * parent's layout params, and the list adds it itself.
     */
    public static PugroupResListItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PugroupResListItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        return (PugroupResListItemBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.pugroup_res_list_item, viewGroup, attachToParent, bindingComponent);
    }

    public static PugroupResListItemBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PugroupResListItemBinding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // With no parent, the row's root gets no layout params from one.
        return (PugroupResListItemBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.pugroup_res_list_item, null, false, bindingComponent);
    }

    public static PugroupResListItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PugroupResListItemBinding bind(View view, Object bindingComponent) {
        return (PugroupResListItemBinding) bind(bindingComponent, view, R.layout.pugroup_res_list_item);
    }
}
