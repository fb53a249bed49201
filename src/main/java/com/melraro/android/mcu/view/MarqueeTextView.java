/*
 * Reports itself as always focused so TextView's marquee scrolling keeps running even when another
 * view holds focus; the three constructors only pass through to AppCompatTextView.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MarqueeTextView extends AppCompatTextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // 返回true,不管是否获取焦点,都要获取焦点, 使其具有滚动效果.
        return true;
    }
}
