/*
 * Connects each of ResetPINOTPActivity's nine view fields to the view with the matching id, and
 * clears them again on unbind. Each lookup uses Utils.findRequiredViewAsType, which finds the id
 * under the source view and casts it to the field's type; the quoted field name labels the error
 * raised if the view is missing.
 */
package com.ixbedex.ed2eapp.view.activity.otp;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.chaos.view.PinView;
import com.ixbedex.ed2eapp.R;

public class ResetPINOTPActivity_ViewBinding implements Unbinder {
  private ResetPINOTPActivity target;

  @UiThread
  public ResetPINOTPActivity_ViewBinding(ResetPINOTPActivity target) {
    // With no explicit root, the lookup starts from the activity window's decor view, so the
    // content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ResetPINOTPActivity_ViewBinding(ResetPINOTPActivity target, View source) {
    this.target = target;

    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.layout_submit_otp = Utils.findRequiredViewAsType(source, R.id.otp_layout_submit_otp, "field 'layout_submit_otp'", LinearLayout.class);
    target.layout_resend_otp = Utils.findRequiredViewAsType(source, R.id.otp_layout_resend_otp, "field 'layout_resend_otp'", LinearLayout.class);
    target.pinview = Utils.findRequiredViewAsType(source, R.id.otp_pinview, "field 'pinview'", PinView.class);
    target.textView_timer = Utils.findRequiredViewAsType(source, R.id.otp_textView_timer, "field 'textView_timer'", TextView.class);
    target.button_submit = Utils.findRequiredViewAsType(source, R.id.otp_button_submit, "field 'button_submit'", Button.class);
    target.button_request_call = Utils.findRequiredViewAsType(source, R.id.otp_button_request_via_call, "field 'button_request_call'", Button.class);
    target.button_resend_sms = Utils.findRequiredViewAsType(source, R.id.otp_button_resend_via_sms, "field 'button_resend_sms'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ResetPINOTPActivity target = this.target;
    // target is cleared before the fields, so a second unbind call finds null and throws instead
    // of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to its views.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.layout_submit_otp = null;
    target.layout_resend_otp = null;
    target.pinview = null;
    target.textView_timer = null;
    target.button_submit = null;
    target.button_request_call = null;
    target.button_resend_sms = null;
  }
}
