/*
 * Gives typed access to marker_list's search view, recycler view and empty-state text. Entry
 * points send R.layout.marker_list to the data binding library. The library builds the concrete
 * subclass and passes the views it finds into the protected constructor. Overloads lacking a
 * component use DataBindingUtil.getDefaultComponent().
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public abstract class MarkerListBinding extends ViewDataBinding {
    public final TextView empty;
    public final RecyclerView recyclerView;
    public final SearchView searchView;

    /**
     * Stores the three views once; the final fields cannot be reassigned afterwards.
     */
    protected MarkerListBinding(Object bindingComponent, View view, int localFieldCount, TextView empty, RecyclerView recyclerView, SearchView searchView) {
        super(bindingComponent, view, localFieldCount);
        this.empty = empty;
        this.recyclerView = recyclerView;
        this.searchView = searchView;
    }

    public static MarkerListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Non-deprecated route: supplies the default component and delegates.
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MarkerListBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        // With attachToParent true the root is added to viewGroup; with false viewGroup only lends
        // layout parameters.
        return (MarkerListBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.marker_list, viewGroup, attachToParent, bindingComponent);
    }

    public static MarkerListBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MarkerListBinding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // Inflates detached, with no parent.
        return (MarkerListBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.marker_list, null, false, bindingComponent);
    }

    public static MarkerListBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MarkerListBinding bind(View view, Object bindingComponent) {
        // Expects a view inflated from marker_list so that the cast holds.
        return (MarkerListBinding) bind(bindingComponent, view, R.layout.marker_list);
    }
}
