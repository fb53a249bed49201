/*
 * Binds AuthActivity's views by hand in ButterKnife's style. The constructor finds the required
 * edit field and copy button in the source view and sends button clicks to copyBtnClick, and
 * unbind undoes both.
 */
package com.melraro.android.mcu.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class AuthActivity_ViewBinding implements Unbinder {
  private AuthActivity target;

  /**
   * Kept so unbind can remove the listener from the same button.
   */
  private View view7f0901e7;

  public AuthActivity_ViewBinding(AuthActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AuthActivity_ViewBinding(final AuthActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view has another type, and names the field in the
    // message.
    target.authEditText = Utils.findRequiredViewAsType(source, R.id.auth_edit, "field 'authEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.copy_button, "method 'copyBtnClick'");
    view7f0901e7 = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so one tap copies once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.copyBtnClick();
      }
    });
  }

  @Override
  public void unbind() {
    AuthActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.authEditText = null;

    view7f0901e7.setOnClickListener(null);
    view7f0901e7 = null;
  }
}
