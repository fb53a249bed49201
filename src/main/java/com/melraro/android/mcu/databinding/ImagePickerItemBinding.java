/*
 * Gives typed access to the image_picker_item layout's checkbox, square image and upload-state
 * text. Each inflate or bind call passes R.layout.image_picker_item to the data binding library.
 * The library creates the concrete subclass and hands the views it finds to the protected
 * constructor. Overloads without a component use DataBindingUtil.getDefaultComponent() and forward
 * to the deprecated ones.
 */
package com.melraro.android.mcu.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.view.SquareImageView;

public abstract class ImagePickerItemBinding extends ViewDataBinding {
    public final CheckBox checkbox;
    public final SquareImageView icon;
    public final TextView uploadedState;

    /**
     * Keeps the three views in final fields; localFieldCount is passed to ViewDataBinding as
     * given.
     */
    protected ImagePickerItemBinding(Object bindingComponent, View view, int localFieldCount, CheckBox checkbox, SquareImageView icon, TextView uploadedState) {
        super(bindingComponent, view, localFieldCount);
        this.checkbox = checkbox;
        this.icon = icon;
        this.uploadedState = uploadedState;
    }

    public static ImagePickerItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        return inflate(layoutInflater, viewGroup, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ImagePickerItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent, Object bindingComponent) {
        // When attachToParent is true the inflated root is added to viewGroup; otherwise the group
        // only supplies layout parameters.
        return (ImagePickerItemBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.image_picker_item, viewGroup, attachToParent, bindingComponent);
    }

    public static ImagePickerItemBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ImagePickerItemBinding inflate(LayoutInflater layoutInflater, Object bindingComponent) {
        // Inflates with no parent and no attachment, so the caller places the root.
        return (ImagePickerItemBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.image_picker_item, null, false, bindingComponent);
    }

    public static ImagePickerItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ImagePickerItemBinding bind(View view, Object bindingComponent) {
        // The view must come from image_picker_item for the cast to hold.
        return (ImagePickerItemBinding) bind(bindingComponent, view, R.layout.image_picker_item);
    }
}
