/*
 * Connects ConfigActivity's server and authorization entries to its serverClick and authClick
 * methods through debounced click listeners. No fields of the activity are bound, only the two
 * clickable views.
 */
package com.melraro.android.mcu.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class ConfigActivity_ViewBinding implements Unbinder {
  private ConfigActivity target;

  private View view7f090144;

  private View view7f090142;

  /**
   * Binds against the window's decor view, so both ids must be in the activity's content once
   * setContentView has run.
   */
  public ConfigActivity_ViewBinding(ConfigActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ConfigActivity_ViewBinding(final ConfigActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the layout lacks this id, naming 'serverClick' in the message.
    view = Utils.findRequiredView(source, R.id.server_config, "method 'serverClick'");
    view7f090144 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.serverClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.auth_config, "method 'authClick'");
    view7f090142 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.authClick();
      }
    });
  }

  @Override
  public void unbind() {
    // target is cleared in place, so a second call finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Detaching the listeners drops their references to the activity.
    view7f090144.setOnClickListener(null);
    view7f090144 = null;
    view7f090142.setOnClickListener(null);
    view7f090142 = null;
  }
}
