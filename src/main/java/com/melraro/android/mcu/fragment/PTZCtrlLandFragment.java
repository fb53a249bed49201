/*
 * Landscape PTZ control pane that only inflates the landscape layout into the inherited view
 * field; all other behaviour comes from BasePTZCtrlPaneFragment.
 */
package com.melraro.android.mcu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melraro.android.mcu.R;

public class PTZCtrlLandFragment extends BasePTZCtrlPaneFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_ptz_ctrl_land, container, false);
		return view;
	}
}
