package com.melraro.android.mcu;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.melraro.android.mcu.databinding.ActivityMap2BindingImpl;
import com.melraro.android.mcu.databinding.ImagePickerItemBindingImpl;
import com.melraro.android.mcu.databinding.MarkerGroupBindingImpl;
import com.melraro.android.mcu.databinding.MarkerListBindingImpl;
import com.melraro.android.mcu.databinding.PuGroupFragmentResListBindingImpl;
import com.melraro.android.mcu.databinding.PugroupResListItemBindingImpl;

/**
 * What a data-binding build generates for the app module: the binding of each layout that has
 * one. Such a layout's root carries the tag "layout/NAME_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_map2:
                return new ActivityMap2BindingImpl(component, view);
            case R.layout.image_picker_item:
                return new ImagePickerItemBindingImpl(component, view);
            case R.layout.marker_group:
                return new MarkerGroupBindingImpl(component, view);
            case R.layout.marker_list:
                return new MarkerListBindingImpl(component, view);
            case R.layout.pu_group_fragment_res_list:
                return new PuGroupFragmentResListBindingImpl(component, view);
            case R.layout.pugroup_res_list_item:
                return new PugroupResListItemBindingImpl(component, view);
            default:
                return null;
        }
    }

    /**
     * No layout of the app has a merge root.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * The layout id of a root tag "layout/NAME_0".
     */
    @Override
    public int getLayoutId(String tag) {
        if (tag == null || !tag.startsWith("layout/") || !tag.endsWith("_0")) {
            return 0;
        }
        try {
            return R.layout.class.getField(tag.substring(7, tag.length() - 2)).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /**
     * The layouts bind no variables.
     */
    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
