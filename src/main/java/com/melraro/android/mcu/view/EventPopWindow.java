/*
 * Shows a full-width banner popup at the top of the parent view with a title and a message, and
 * hides it again ten seconds after the latest showEvent call. The timer is one reused Runnable
 * posted on the content view, so a new event can cancel the pending dismiss and post it again. A
 * tap on the banner is forwarded to the registered OnEventClickListener.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class EventPopWindow extends PopupWindow{
	private View parentView;
	private View conentView;
	private TextView titieText; 
	private TextView msgText;
	private OnEventClickListener eventClickListener;
	/**
	 * One shared instance, so removeCallbacks in showEvent can find and cancel the pending
	 * dismiss; errors from dismiss are printed rather than thrown out of the posted callback.
	 */
	private Runnable dismissTask = () -> {
		try{
			if(isShowing())
				dismiss();
		}catch(Exception e){
			e.printStackTrace();
		}
	};
	public interface OnEventClickListener {
		void onEventClickListener();
	}

	public EventPopWindow(Context context, View parent){
		
		this.parentView = parent;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
		conentView = inflater.inflate(R.layout.event_pop, null);
		setContentView(conentView);
		titieText = (TextView)conentView.findViewById(R.id.event_title); 
		msgText = (TextView)conentView.findViewById(R.id.event_msg); 

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT); 
		// Height is 54dp in pixels; at density 2.0 dip2px gives 54 * 2.0 + 0.5 = 108.5, which the
		// cast truncates to 108.
		setHeight((int) dip2px(context, 54));
		setFocusable(true);
		setAnimationStyle(R.style.TopPopupAnimation);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));  
		// The click handler calls the listener without a null check, so setOnEventClickListener
		// must run before the banner can be tapped.
		conentView.setOnClickListener(view -> {eventClickListener.onEventClickListener();});
	}
	
	private float dip2px(Context context, float dpValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		// Adding 0.5 before the caller's int cast rounds to the nearest pixel instead of always
		// rounding down.
		return dpValue * scale + 0.5f; 
	}
	
	/**
	 * If the banner is already up, only the old timer is cancelled and the texts are replaced;
	 * otherwise it is shown first. Either way a fresh 10000 ms dismiss is posted, so repeated
	 * events keep it visible for ten seconds after the last one.
	 */
	public void showEvent(String title, String msg){
		if(isShowing()){
			conentView.removeCallbacks(dismissTask);
		}else{
			showAtLocation(parentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		titieText.setText(title);
		msgText.setText(msg);
		conentView.postDelayed(dismissTask, 10000);
	}
	public void setOnEventClickListener(OnEventClickListener listener){
		eventClickListener = listener;
	}

}
