/*
 * Gives typed access to the views of the activity_map2 layout: a map container, a toolbar, a
 * search button and three menu buttons. Every inflate and bind entry point hands
 * R.layout.activity_map2 to the data binding library. The library builds the concrete subclass and
 * passes the views it finds into the protected constructor. Overloads without a component argument
 * pass DataBindingUtil.getDefaultComponent() to the deprecated ones that take one.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.melraro.android.mcu.R;

public abstract class ActivityMap2Binding extends ViewDataBinding {
    public final FrameLayout mapHolder;
    public final ImageButton menuItemMapCollect;
    public final ImageButton menuItemMapCount;
    public final ImageButton menuItemMapSelect;
    public final ImageButton searchMarkerBtn;
    public final Toolbar toolbar;

    /**
     * localFieldCount goes unchanged to ViewDataBinding; the views are stored once in final
     * fields, so they refer to the same views for the binding's whole life.
     */
    protected ActivityMap2Binding(Object bindingComponent, View view, int localFieldCount, FrameLayout mapHolder, ImageButton menuItemMapCollect, ImageButton menuItemMapCount, ImageButton menuItemMapSelect, ImageButton searchMarkerBtn, Toolbar toolbar) {
        super(bindingComponent, view, localFieldCount);
        this.mapHolder = mapHolder;
        this.menuItemMapCollect = menuItemMapCollect;
        this.menuItemMapCount = menuItemMapCount;
        this.menuItemMapSelect = menuItemMapSelect;
        this.searchMarkerBtn = searchMarkerBtn;
        this.toolbar = toolbar;
    }

    public static ActivityMap2Binding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMap2Binding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        // With attachToParent false, viewGroup only supplies layout parameters and the caller must
        // add the returned root view itself.
        return (ActivityMap2Binding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.activity_map2, viewGroup, attachToParent, bindingComponent);
    }

    public static ActivityMap2Binding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMap2Binding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // No parent is given, so the root is inflated without layout parameters from a container
        // and is not attached anywhere.
        return (ActivityMap2Binding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.activity_map2, null, false, bindingComponent);
    }

    public static ActivityMap2Binding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMap2Binding bind(View view, Object bindingComponent) {
        // Expects a view inflated from activity_map2; the cast assumes the library returns this
        // layout's binding for that id.
        return (ActivityMap2Binding) bind(bindingComponent, view, R.layout.activity_map2);
    }
}
