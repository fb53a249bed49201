/*
 * Gives typed access to the marker_group layout's RecyclerView and root text view. inflate and
 * bind pass R.layout.marker_group to the data binding library. The library makes the concrete
 * subclass and fills the protected constructor with the views it finds. Overloads with no
 * component argument supply DataBindingUtil.getDefaultComponent().
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public abstract class MarkerGroupBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final TextView rootText;

    /**
     * Both views stay fixed in final fields for the binding's whole life.
     */
    protected MarkerGroupBinding(Object bindingComponent, View view, int localFieldCount, RecyclerView recyclerView, TextView rootText) {
        super(bindingComponent, view, localFieldCount);
        this.recyclerView = recyclerView;
        this.rootText = rootText;
    }

    public static MarkerGroupBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MarkerGroupBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        // attachToParent decides whether the root joins viewGroup or only takes layout parameters
        // from it.
        return (MarkerGroupBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.marker_group, viewGroup, attachToParent, bindingComponent);
    }

    public static MarkerGroupBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MarkerGroupBinding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // Null parent: the root gets no layout parameters from a container.
        return (MarkerGroupBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.marker_group, null, false, bindingComponent);
    }

    public static MarkerGroupBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MarkerGroupBinding bind(View view, Object bindingComponent) {
        // The cast holds only for a view that was inflated from marker_group.
        return (MarkerGroupBinding) bind(bindingComponent, view, R.layout.marker_group);
    }
}
