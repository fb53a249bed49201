/*
 * Shows the locally stored files as two swipeable pages, snapshots and recordings. Each page is a
 * LocalFileFragment told its kind through KEY_IS_RECORD, and the tab strip follows the ViewPager.
 * ButterKnife binds the views before the pager is built.
 */
package com.melraro.android.mcu.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.ButterKnife;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.fragment.LocalFileFragment;
import com.melraro.android.mcu.view.PagerSlidingTabStrip;

/**
 * The local files: snapshots and recordings, one LocalFileFragment page each under a tab strip.
 */
public class LocalFileActivity extends BaseActivity {
    /**
     * Set by LocalFileActivity_ViewBinding, so they must not be private.
     */
    PagerSlidingTabStrip tabStrip;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        ButterKnife.bind(this);
        initToolbar(getString(R.string.local_file));
        // Both the page count and the titles come from this array, so a page added here also needs
        // a matching case in getItem.
        final int[] titles = {R.string.local_file_snapshots, R.string.local_file_records};
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
                // position, so a restored page keeps its original arguments.
                Bundle args = new Bundle();
                // Page 0 lists the snapshots, page 1 the recordings.
                args.putBoolean(LocalFileFragment.KEY_IS_RECORD, position == 1);
                Fragment fragment = new LocalFileFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        tabStrip.setViewPager(viewPager);
    }
}
