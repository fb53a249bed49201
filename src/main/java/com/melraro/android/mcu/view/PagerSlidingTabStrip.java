/*
 * Builds one equal-width text tab per page of a ViewPager's adapter and keeps the tab colours in
 * step with the pager. setViewPager reads the titles once and adds a page listener. After that, a
 * page change, whether from a swipe or from a tap on a tab, comes back through that listener to
 * select, which recolours every tab.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.android.mcu.R;

/**
 * A row of tabs over a ViewPager: the titles are the adapter's page titles, the current tab is
 * coloured, and a tap on a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout mTabs;
    private final int mSelectedColor;
    private final int mTextColor;
    private ViewPager mPager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With fill viewport on, the tab row stretches to the strip's width instead of shrinking
        // to its content.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSelectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mTextColor = ContextCompat.getColor(context, R.color.contents_text);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        mTabs.removeAllViews();
        // The pager needs its adapter before this call; pages added later get no tab unless this
        // is called again.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            final int position = i;
            tab.setOnClickListener(v -> mPager.setCurrentItem(position));
            // Width 0 with weight 1 splits the row evenly: with 4 pages, each tab takes a quarter.
            mTabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // The listener only reports later changes, so the starting page is coloured here.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            ((TextView) mTabs.getChildAt(i)).setTextColor(i == position ? mSelectedColor : mTextColor);
        }
    }
}
