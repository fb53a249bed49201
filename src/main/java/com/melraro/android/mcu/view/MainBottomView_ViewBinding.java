/*
 * Connects MainBottomView to its layout: the constructor finds the four required buttons by id,
 * stores them in the view's fields and gives each a debounced click handler that calls the
 * matching click method. It keeps the target and the four views so unbind can clear the fields and
 * remove the handlers; a binding can be unbound only once.
 */
package com.melraro.android.mcu.view;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class MainBottomView_ViewBinding implements Unbinder {
  private MainBottomView target;

  private View previewView;

  private View emapView;

  private View storagerView;

  private View settingView;

  public MainBottomView_ViewBinding(MainBottomView target) {
    // The view is both the object being bound and the root searched for child ids.
    this(target, target);
  }

  public MainBottomView_ViewBinding(final MainBottomView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the layout; the description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.main_item_preview, "field 'imageButtonPreview' and method 'previewClick'");
    target.imageButtonPreview = Utils.castView(view, R.id.main_item_preview, "field 'imageButtonPreview'", ImageButton.class);
    previewView = view;
    // DebouncingOnClickListener drops quick repeat taps, so one burst of taps starts only one tab
    // switch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.previewClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_item_emap, "field 'imageButtonEmap' and method 'eMapClick'");
    target.imageButtonEmap = Utils.castView(view, R.id.main_item_emap, "field 'imageButtonEmap'", ImageButton.class);
    emapView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.eMapClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_storager, "field 'imageButtonStorager' and method 'storagerClick'");
    target.imageButtonStorager = Utils.castView(view, R.id.main_storager, "field 'imageButtonStorager'", ImageButton.class);
    storagerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.storagerClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_setting, "field 'imageButtonSetting' and method 'settingClick'");
    target.imageButtonSetting = Utils.castView(view, R.id.main_setting, "field 'imageButtonSetting'", ImageButton.class);
    settingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.settingClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainBottomView target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageButtonPreview = null;
    target.imageButtonEmap = null;
    target.imageButtonStorager = null;
    target.imageButtonSetting = null;

    // Removing the handlers stops the button views from holding references back to the detached
    // view.
    previewView.setOnClickListener(null);
    previewView = null;
    emapView.setOnClickListener(null);
    emapView = null;
    storagerView.setOnClickListener(null);
    storagerView = null;
    settingView.setOnClickListener(null);
    settingView = null;
  }
}
