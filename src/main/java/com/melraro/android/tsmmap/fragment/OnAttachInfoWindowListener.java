package com.melraro.android.tsmmap.fragment;

import android.app.Dialog;
import android.view.ViewGroup;

import com.melraro.android.tsmmap.TSMarker;

/**
 * 显示InfoWindow前的监听器
 *
 */
public interface OnAttachInfoWindowListener {
    /**
     * 当InfoWindow显示前触发，
     * @param dialog InfoWindow的容器
     * @param marker 点对象
     * @param infoWindowContainer InfoWindowView的根视图
     */
    void onAttachInfoWindow(Dialog dialog, TSMarker marker, ViewGroup infoWindowContainer);
}
