/*
 * Connects ChangePasswordActivity's @BindView fields to the views of its layout for ButterKnife.
 * Construction looks each view up by id under a root view, checks its type and assigns it to the
 * activity's field. unbind reverses this by nulling every field and the stored target, and can run
 * only once per binding.
 */
package com.ixbedex.ed2eapp.view.activity.myaccount;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class ChangePasswordActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are live; unbind sets it to null to mark them cleared.
   */
  private ChangePasswordActivity target;

  @UiThread
  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target) {
    // Uses the window's decor view as the search root, so any id inside the content set by
    // setContentView is found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is absent from the layout or
    // the view has a different class, so a layout edit that drops or retypes one of these views
    // breaks binding at startup.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.change_password_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.change_password_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.editText_current_password = Utils.findRequiredViewAsType(source, R.id.change_password_editText_current_password, "field 'editText_current_password'", EditText.class);
    target.editText_new_password = Utils.findRequiredViewAsType(source, R.id.change_password_editText_new_password, "field 'editText_new_password'", EditText.class);
    target.editText_retype_new_password = Utils.findRequiredViewAsType(source, R.id.change_password_editText_retype_new_password, "field 'editText_retype_new_password'", EditText.class);
    target.linearLayout_current_password_visibility = Utils.findRequiredViewAsType(source, R.id.change_password_linearLayout_current_password_visibility, "field 'linearLayout_current_password_visibility'", LinearLayout.class);
    target.linearLayout_new_password_visibility = Utils.findRequiredViewAsType(source, R.id.change_password_linearLayout_new_password_visibility, "field 'linearLayout_new_password_visibility'", LinearLayout.class);
    target.linearLayout_retype_retype_new_password_visibility = Utils.findRequiredViewAsType(source, R.id.change_password_linearLayout_retype_retype_new_password_visibility, "field 'linearLayout_retype_retype_new_password_visibility'", LinearLayout.class);
    target.textView_current_password_visibility = Utils.findRequiredViewAsType(source, R.id.change_password_textView_current_password_visibility, "field 'textView_current_password_visibility'", TextView.class);
    target.textView_new_password_visibility = Utils.findRequiredViewAsType(source, R.id.change_password_textView_new_password_visibility, "field 'textView_new_password_visibility'", TextView.class);
    target.textView_retype_new_password_visibility = Utils.findRequiredViewAsType(source, R.id.change_password_textView_retype_new_password_visibility, "field 'textView_retype_new_password_visibility'", TextView.class);
    target.imageView_req1 = Utils.findRequiredViewAsType(source, R.id.change_password_imageView_req1, "field 'imageView_req1'", ImageView.class);
    target.imageView_req2 = Utils.findRequiredViewAsType(source, R.id.change_password_imageView_req2, "field 'imageView_req2'", ImageView.class);
    target.imageView_req3 = Utils.findRequiredViewAsType(source, R.id.change_password_imageView_req3, "field 'imageView_req3'", ImageView.class);
    // The save button is looked up and typed like every other field.
    target.button_save = Utils.findRequiredViewAsType(source, R.id.change_password_button_save, "field 'button_save'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePasswordActivity target = this.target;
    // A second unbind call throws instead of silently clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so this binding no longer refers to the activity.
    this.target = null;

    // After this block every bound field of the activity is null, and any listener that still runs
    // and touches them will fail.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.editText_current_password = null;
    target.editText_new_password = null;
    target.editText_retype_new_password = null;
    target.linearLayout_current_password_visibility = null;
    target.linearLayout_new_password_visibility = null;
    target.linearLayout_retype_retype_new_password_visibility = null;
    target.textView_current_password_visibility = null;
    target.textView_new_password_visibility = null;
    target.textView_retype_new_password_visibility = null;
    target.imageView_req1 = null;
    target.imageView_req2 = null;
    target.imageView_req3 = null;
    target.button_save = null;
  }
}
