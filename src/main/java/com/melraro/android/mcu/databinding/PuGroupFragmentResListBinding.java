/*
 * Typed handle to the views of the pu_group_fragment_res_list layout: a text view, two containers,
 * a RecyclerView and a SwipeRefreshLayout. Callers either inflate the layout through one of the
 * inflate methods, or wrap an already inflated view with bind. Both paths end in ViewDataBinding,
 * which makes the concrete binding for this layout id; it is cast here.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.mcu.R;

/**
 * Typed access to the views of pu_group_fragment_res_list.
 */
public abstract class PuGroupFragmentResListBinding extends ViewDataBinding {
    /**
     * The views are found once, when the binding is made, and stay fixed for its life.
     */
    public final TextView empty;
    public final View listContainer;
    public final View progressContainer;
    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * localFieldCount is the number of observable fields the binding watches.
     */
    protected PuGroupFragmentResListBinding(Object bindingComponent, View view, int localFieldCount, TextView empty, View listContainer, View progressContainer, RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
        super(bindingComponent, view, localFieldCount);
        this.empty = empty;
        this.listContainer = listContainer;
        this.progressContainer = progressContainer;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
    }

    /**
     * Uses the default binding component; attachToParent works as in LayoutInflater.inflate, so
     * the root is added to viewGroup when true.
     */
    public static PuGroupFragmentResListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PuGroupFragmentResListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        return (PuGroupFragmentResListBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.pu_group_fragment_res_list, viewGroup, attachToParent, bindingComponent);
    }

    public static PuGroupFragmentResListBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PuGroupFragmentResListBinding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // With no parent, the layout's root gets no layout params from one and is not attached
        // anywhere.
        return (PuGroupFragmentResListBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.pu_group_fragment_res_list, null, false, bindingComponent);
    }

    public static PuGroupFragmentResListBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static PuGroupFragmentResListBinding bind(View view, Object bindingComponent) {
        return (PuGroupFragmentResListBinding) bind(bindingComponent, view, R.layout.pu_group_fragment_res_list);
    }
}
