/*
 * Binds ChangeNumOTPActivity's nine view fields to views in its layout and releases them again.
 * The constructor looks up each required view by resource id and casts it to the field's type;
 * unbind() later sets the same fields to null. It uses the same view ids as the OTP screen's
 * binding, so both activities expect a layout with those ids. unbind() may run only once per
 * binding.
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

public class ChangeNumOTPActivity_ViewBinding implements Unbinder {
  private ChangeNumOTPActivity target;

  @UiThread
  public ChangeNumOTPActivity_ViewBinding(ChangeNumOTPActivity target) {
    // Uses the window's decor view as the search root, so every id in the activity's content
    // layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangeNumOTPActivity_ViewBinding(ChangeNumOTPActivity target, View source) {
    // Keeps the activity so that unbind() knows which fields to clear.
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is absent or the view has
    // another type, so no field is left silently null.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.otp_account_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.otp_account_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.layout_submit_otp = Utils.findRequiredViewAsType(source, R.id.otp_layout_submit_otp, "field 'layout_submit_otp'", LinearLayout.class);
    target.layout_resend_otp = Utils.findRequiredViewAsType(source, R.id.otp_layout_request_otp, "field 'layout_resend_otp'", LinearLayout.class);
    target.pinview = Utils.findRequiredViewAsType(source, R.id.otp_pinview, "field 'pinview'", PinView.class);
    target.textView_timer = Utils.findRequiredViewAsType(source, R.id.otp_textView_timer, "field 'textView_timer'", TextView.class);
    target.button_submit = Utils.findRequiredViewAsType(source, R.id.otp_button_submit_otp, "field 'button_submit'", Button.class);
    target.button_request_call = Utils.findRequiredViewAsType(source, R.id.otp_button_requestviacall, "field 'button_request_call'", Button.class);
    target.button_resend_sms = Utils.findRequiredViewAsType(source, R.id.otp_button_resendviasms, "field 'button_resend_sms'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangeNumOTPActivity target = this.target;
    // A second unbind() call throws because the target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the references so the activity no longer holds its views after unbinding.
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
