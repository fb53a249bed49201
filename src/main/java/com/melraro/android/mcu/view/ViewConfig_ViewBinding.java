/*
 * Fills ViewConfig's five view fields by id from a source view, throwing if a view is missing or
 * of the wrong type; unbind nulls them again.
 */
package com.melraro.android.mcu.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class ViewConfig_ViewBinding implements Unbinder {
  private ViewConfig target;

  @UiThread
  public ViewConfig_ViewBinding(ViewConfig target) {
    // ViewConfig inflates its layout into itself, so it serves as its own source view.
    this(target, target);
  }

  @UiThread
  public ViewConfig_ViewBinding(ViewConfig target, View source) {
    this.target = target;

    target.viewTop = Utils.findRequiredView(source, R.id.view_line_top, "field 'viewTop'");
    target.viewBottom = Utils.findRequiredView(source, R.id.view_line_bottom, "field 'viewBottom'");
    target.imageView = Utils.findRequiredViewAsType(source, R.id.view_image, "field 'imageView'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.view_text, "field 'textView'", TextView.class);
    target.toggleButton = Utils.findRequiredViewAsType(source, R.id.view_switch, "field 'toggleButton'", ToggleButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewConfig target = this.target;
    // Clearing target first makes unbind one-shot: a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewTop = null;
    target.viewBottom = null;
    target.imageView = null;
    target.textView = null;
    target.toggleButton = null;
  }
}
