/*
 * Draws outlined text by painting a second, stroke-styled copy of the text behind this view's
 * normal fill. The copy, borderText, is kept in step with this view: its text is refreshed in
 * onMeasure and setTextContent. Its layout params, measure specs and bounds mirror this view's,
 * and onDraw paints it first.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.melraro.android.mcu.R;

/**
 * 描边式类
 */
public class StrokeTextView extends AppCompatTextView {

	/**
	 * Not added to any view group here; it is only measured, laid out and drawn through this view.
	 */
	private AppCompatTextView borderText = null;
	public StrokeTextView(Context context) {
		super(context);
		borderText = new AppCompatTextView(context);
		init ();
	}
	
	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderText = new AppCompatTextView(context, attrs);
		init ();
	}
	
	public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		borderText = new AppCompatTextView(context, attrs,defStyleAttr);
		init ();
	}
	/**
	 * Outline is 2 px wide in the border_text colour; gravity is copied once, so later setGravity
	 * calls are not mirrored.
	 */
	public void init() {
		TextPaint tp = borderText.getPaint();
		tp.setStrokeWidth(2);
		tp.setStyle(Paint.Style.STROKE);
		borderText.setTextColor(getResources().getColor(R.color.border_text));
		borderText.setGravity(getGravity());
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		borderText.setLayoutParams(params);
	}
	
	// 重写该方法来构建描边式
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   CharSequence tt = borderText.getText();
       // Copies the text only when it differs, then requests a redraw so the outline matches.
       if( tt == null || !tt.equals(this.getText())){
         borderText.setText(getText());
         this.postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        borderText.measure(widthMeasureSpec, heightMeasureSpec);
    }
	
	public void setTextContent(CharSequence sequence) {
		setText(sequence);
		borderText.setText(sequence);
		postInvalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		borderText.layout(left, top, right, bottom);
	}
	
	// 重写该方法,以绘制描边式效果
	@Override
	protected void onDraw(Canvas canvas) {
		// Outline first, then the fill on top, so only the stroke's outer edge stays visible.
		borderText.draw(canvas);
		super.onDraw(canvas);
	}

}
