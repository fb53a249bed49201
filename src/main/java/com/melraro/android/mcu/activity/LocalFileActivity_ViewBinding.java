/*
 * Butter Knife view binding: it finds the tab strip and pager inside source, which by default is
 * the window's decor view, and assigns them to the activity's fields.
 */
package com.melraro.android.mcu.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.view.PagerSlidingTabStrip;

public class LocalFileActivity_ViewBinding implements Unbinder {
  private LocalFileActivity target;

  public LocalFileActivity_ViewBinding(LocalFileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LocalFileActivity_ViewBinding(LocalFileActivity target, View source) {
    this.target = target;

    target.tabStrip = Utils.findRequiredViewAsType(source, R.id.file_page_tab, "field 'tabStrip'", PagerSlidingTabStrip.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.file_page, "field 'viewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    LocalFileActivity target = this.target;
    // A second unbind throws. Before that, the fields are nulled so the activity stops holding the
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabStrip = null;
    target.viewPager = null;
  }
}
