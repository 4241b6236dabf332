/*
 * Fills LoginActivity's four view fields from a root view, routes clicks on the login button to
 * submit, and undoes all of this in unbind. The one-argument constructor uses the window's decor
 * view as root, so it only works after the content view is set. Each lookup is required: a missing
 * id or wrong view type fails binding at once, naming the field in the message.
 */
package com.ixbedex.ed2eapp.view;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View view7f080119;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.login_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.login_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.editText_phone = Utils.findRequiredViewAsType(source, R.id.login_edittext_phone, "field 'editText_phone'", EditText.class);
    target.editText_password = Utils.findRequiredViewAsType(source, R.id.login_edittext_password, "field 'editText_password'", EditText.class);
    view = Utils.findRequiredView(source, R.id.login_button_default_login, "method 'submit'");
    view7f080119 = view;
    // Debouncing drops a rapid repeat click, which helps keep a double tap from sending two login
    // requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws rather than passing silently; nulling the fields and the listener
    // lets the activity's views be released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.editText_phone = null;
    target.editText_password = null;

    view7f080119.setOnClickListener(null);
    view7f080119 = null;
  }
}
