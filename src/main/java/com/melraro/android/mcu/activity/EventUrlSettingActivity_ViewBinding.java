/*
 * Finds the event_address EditText and stores it in EventUrlSettingActivity's field, and clears
 * that field again on unbind.
 */
package com.melraro.android.mcu.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class EventUrlSettingActivity_ViewBinding implements Unbinder {
  private EventUrlSettingActivity target;

  public EventUrlSettingActivity_ViewBinding(EventUrlSettingActivity target) {
    // With no view given, the window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public EventUrlSettingActivity_ViewBinding(EventUrlSettingActivity target, View source) {
    this.target = target;

    target.editTextAddress = Utils.findRequiredViewAsType(source, R.id.event_address, "field 'editTextAddress'", EditText.class);
  }

  @Override
  public void unbind() {
    EventUrlSettingActivity target = this.target;
    // A second unbind throws, because target is already null after the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editTextAddress = null;
  }
}
