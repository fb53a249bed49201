/*
 * Keeps a four-tab bottom bar whose ImageButtons and click handlers are wired by ButterKnife, and
 * remembers the selected tab in tabId. A click on another tab swaps the old tab's icon to its off
 * image, lights the new one and tells the OnTabChangeListener. setTabItem moves the selection the
 * same way from code but sends no notification.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.melraro.android.mcu.R;

public class MainBottomView extends LinearLayout {

	public enum TAB_ID {
		PREVIEW, EMAP, STORAGER, SETTING
	}

	private OnTabChangeListener onTabChangeListener;

	ImageButton imageButtonPreview;
	ImageButton imageButtonEmap;
	ImageButton imageButtonStorager;
	ImageButton imageButtonSetting;

	/**
	 * Current tab; icons change only through the methods below, which compare against this value.
	 */
	private TAB_ID tabId = TAB_ID.PREVIEW;

	public MainBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// inflate with attachToRoot true returns this view, so ButterKnife binds the buttons and
		// click handlers onto this instance; until then the button fields are null.
		ButterKnife.bind(LayoutInflater.from(context).inflate(R.layout.main_bottom_layout, this, true));
	}

	/**
	 * Unlike the other click methods, this one lights the preview icon and notifies the listener
	 * even when preview is already the current tab.
	 */
	public void previewClick(){
		if(tabId != TAB_ID.PREVIEW){
			setUnCheckImage(tabId);
			tabId = TAB_ID.PREVIEW;
			setCheckTap(tabId);
		}
		setCheckTap(tabId);
	}

	public void eMapClick(){
		// A click on the tab that is already current changes nothing and sends no notification.
		if(tabId != TAB_ID.EMAP){
			setUnCheckImage(tabId);
			tabId = TAB_ID.EMAP;
			setCheckTap(tabId);
		}
	}

	public void storagerClick(){
		if(tabId != TAB_ID.STORAGER){
			setUnCheckImage(tabId);
			tabId = TAB_ID.STORAGER;
			setCheckTap(tabId);
		}
	}

	public void settingClick(){
		if(tabId != TAB_ID.SETTING){
			setUnCheckImage(tabId);
			tabId = TAB_ID.SETTING;
			setCheckTap(tabId);
		}
	}

	/**
	 * Lights the icon for id and then notifies the listener, which may be unset.
	 */
	private void setCheckTap(TAB_ID id){
		
		setCheckImage(id);
		if(onTabChangeListener != null){
			onTabChangeListener.onTabChangeListener(id);
		}
	}
	private void setCheckImage(TAB_ID id){
		switch(id){
		case PREVIEW:
			imageButtonPreview.setImageResource(R.drawable.tab_camera);
			break;
		case EMAP:
			imageButtonEmap.setImageResource(R.drawable.tab_ma);
			break;
		case STORAGER:
			imageButtonStorager.setImageResource(R.drawable.tab_replay);
			break;
		case SETTING:
			imageButtonSetting.setImageResource(R.drawable.tab_setting);
			break;
		}
		
	}
	/**
	 * Mirrors setCheckImage with the off images; called with the outgoing tab before tabId moves.
	 */
	private void setUnCheckImage(TAB_ID id){
		switch(id){
		case PREVIEW:
			imageButtonPreview.setImageResource(R.drawable.tab_camera_off);
			break;
		case EMAP:
			imageButtonEmap.setImageResource(R.drawable.tab_map_off);
			break;
		case STORAGER:
			imageButtonStorager.setImageResource(R.drawable.tab_replay_off);
			break;
		case SETTING:
			imageButtonSetting.setImageResource(R.drawable.tab_setting_off);
			break;
		}
		
	}
	/**
	 * Acts only when id is not the current tab; it then turns the current tab off, records id as
	 * current, lights the image for id, and never notifies the listener.
	 */
	public void setTabItem(TAB_ID id){
		if(tabId != id){
			setUnCheckImage(tabId);
			tabId = id;
			setCheckImage(id);
		}
	}
	public void setOnTabChangeListener(OnTabChangeListener listener){
		onTabChangeListener = listener;
	}

	public interface OnTabChangeListener {
		void onTabChangeListener(TAB_ID id);
	}
}
