/*
 * Calls a ReceiveEvent callback for every touch event that reaches this layout, then dispatches it
 * as usual, so callers learn of any touch on it without changing how children handle it.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	private ReceiveEvent mReceiveEvent;
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public MyLinearLayout(Context context) {
	    super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs for each event of a gesture (down, every move, up), before any child sees it and
		// whether or not a child consumes it.
		if(mReceiveEvent != null){
			mReceiveEvent.receiverEvent();
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setmReceiveEvent(ReceiveEvent mReceiveEvent) {
		this.mReceiveEvent = mReceiveEvent;
	}
	public interface ReceiveEvent {
		void receiverEvent();
	}
}
