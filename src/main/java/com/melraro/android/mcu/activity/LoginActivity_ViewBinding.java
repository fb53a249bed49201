/*
 * Butter Knife view binding for a login screen. It finds nine views in source and assigns them to
 * fields of the target activity. Text changes in the id and password fields call idTextChange and
 * pwdTextChange on the target. Clicks on the show-password, delete, login and add-server buttons
 * call the matching target methods through debouncing listeners. The views that carry listeners
 * are kept so that unbind can detach every watcher and click listener and null the fields.
 */
package com.melraro.android.mcu.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melraro.android.mcu.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Each view that carries a listener is kept together with its watcher, so that unbind can remove
   * exactly that listener.
   */
  private View idView;
  private TextWatcher idTextWatcher;
  private View pwdView;
  private TextWatcher pwdTextWatcher;
  private View showPwdView;
  private View idDelView;
  private View loginBtnView;
  private View addServerBtnView;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.editTextCaptCha = Utils.findRequiredViewAsType(source, R.id.captcha_edit, "field 'editTextCaptCha'", EditText.class);
    target.appText = Utils.findRequiredViewAsType(source, R.id.app_text, "field 'appText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.id_edit, "field 'editTextID' and method 'idTextChange'");
    target.editTextID = Utils.castView(view, R.id.id_edit, "field 'editTextID'", EditText.class);
    idView = view;
    // Only onTextChanged forwards to the target, once for each edit. The other two watcher
    // callbacks do nothing.
    idTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.idTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      @Override
      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(idTextWatcher);
    view = Utils.findRequiredView(source, R.id.pwd_edit, "field 'editTextPwd' and method 'pwdTextChange'");
    target.editTextPwd = Utils.castView(view, R.id.pwd_edit, "field 'editTextPwd'", EditText.class);
    pwdView = view;
    pwdTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.pwdTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      @Override
      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(pwdTextWatcher);
    view = Utils.findRequiredView(source, R.id.show_pwd, "field 'imageButtonInputType' and method 'inputTypePwd'");
    target.imageButtonInputType = Utils.castView(view, R.id.show_pwd, "field 'imageButtonInputType'", ImageButton.class);
    showPwdView = view;
    // DebouncingOnClickListener drops a repeated click that arrives before the previous click has
    // been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inputTypePwd();
      }
    });
    view = Utils.findRequiredView(source, R.id.id_del, "field 'imageButtonDel' and method 'inputDel'");
    target.imageButtonDel = Utils.castView(view, R.id.id_del, "field 'imageButtonDel'", ImageButton.class);
    idDelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inputDel();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_btn, "field 'buttonLogin' and method 'login'");
    target.buttonLogin = Utils.castView(view, R.id.login_btn, "field 'buttonLogin'", Button.class);
    loginBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    // The progress bar is found by the platform's android.R.id.progress rather than by an app id.
    target.progressBar = Utils.findRequiredViewAsType(source, android.R.id.progress, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.add_server_btn, "field 'addServerBtn' and method 'addServerClick'");
    target.addServerBtn = Utils.castView(view, R.id.add_server_btn, "field 'addServerBtn'", ImageButton.class);
    addServerBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addServerClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second call throws, so unbind must be called at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The target fields are cleared first, and then each listener is removed through the view that
    // was saved for it.
    target.editTextCaptCha = null;
    target.appText = null;
    target.editTextID = null;
    target.editTextPwd = null;
    target.imageButtonInputType = null;
    target.imageButtonDel = null;
    target.buttonLogin = null;
    target.progressBar = null;
    target.addServerBtn = null;

    ((TextView) idView).removeTextChangedListener(idTextWatcher);
    idTextWatcher = null;
    idView = null;
    ((TextView) pwdView).removeTextChangedListener(pwdTextWatcher);
    pwdTextWatcher = null;
    pwdView = null;
    // Clearing the click listeners drops the references from the views back to the target.
    showPwdView.setOnClickListener(null);
    showPwdView = null;
    idDelView.setOnClickListener(null);
    idDelView = null;
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
    addServerBtnView.setOnClickListener(null);
    addServerBtnView = null;
  }
}
