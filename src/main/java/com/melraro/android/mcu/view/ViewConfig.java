/*
 * Builds a settings row by inflating view_config into itself and reading ViewConfig XML
 * attributes. They set the label and show or hide the top and bottom lines, the icon and a toggle.
 * When the toggle is shown, clicking anywhere on the row flips it, which fires any listener passed
 * to setOnCheckedChangeListener.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.melraro.android.mcu.R;

public class ViewConfig extends RelativeLayout implements View.OnClickListener {
	
	View viewTop;
	View viewBottom;
	ImageView imageView;
	TextView textView;
	ToggleButton toggleButton;
	
	public ViewConfig(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_config, this, true);
		// Binding must follow inflation, because it looks the views up inside this layout, and
		// must precede the attribute code that uses them.
		ButterKnife.bind(this);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		// The top line and the icon default to visible; the bottom line and the switch default to
		// hidden.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewConfig);
		textView.setText(array.getString(R.styleable.ViewConfig_configText));
		if (array.getBoolean(R.styleable.ViewConfig_configTopLine, true)) {
			viewTop.setVisibility(VISIBLE);
		} else {
			viewTop.setVisibility(GONE);
		}
		
		if (array.getBoolean(R.styleable.ViewConfig_configLineBottom, false)) {
			viewBottom.setVisibility(VISIBLE);
		} else {
			viewBottom.setVisibility(GONE);
		}
		
		if (array.getBoolean(R.styleable.ViewConfig_configSwitch, false)) {
			toggleButton.setVisibility(VISIBLE);
			// The row becomes clickable only when the toggle is shown.
			setOnClickListener(this);
		} else {
			toggleButton.setVisibility(GONE);
		}
		
		if (array.getBoolean(R.styleable.ViewConfig_configIconShown, true)) {
			imageView.setVisibility(VISIBLE);
			imageView.setImageResource(array.getResourceId(R.styleable.ViewConfig_configSrc, 0));
		} else {
			imageView.setVisibility(GONE);
			RelativeLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
			// Without the icon, the label gets a 19 sp left margin converted to pixels, e.g. 38 px
			// at a scaled density of 2.
			layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19, metrics),
					0, 0, 0);
		}
		
		// Returns the TypedArray for reuse; it must not be read afterwards.
		array.recycle();
		
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		toggleButton.setOnCheckedChangeListener(listener);
	}
	
	public void setToggleCheck(boolean checked) {
		toggleButton.setChecked(checked);
	}
	
	@Override
	public void onClick(View v) {
		// Flipping the checked state fires the listener set through setOnCheckedChangeListener, as
		// setToggleCheck does when the value changes.
		toggleButton.setChecked(!toggleButton.isChecked());
	}
	
}
