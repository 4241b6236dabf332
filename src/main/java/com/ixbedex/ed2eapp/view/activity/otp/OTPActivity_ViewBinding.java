/*
 * Binds OTPActivity's nine view fields to views in its layout and releases them again. The
 * constructor finds each view by resource id, checks its type and writes it straight into the
 * activity's package-visible fields. unbind() later nulls every one of them. Binding must happen
 * before the activity touches these fields, and unbind() may run only once.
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

public class OTPActivity_ViewBinding implements Unbinder {
  private OTPActivity target;

  @UiThread
  public OTPActivity_ViewBinding(OTPActivity target) {
    // Searches from the window's decor view, so any id in the content set by setContentView can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OTPActivity_ViewBinding(OTPActivity target, View source) {
    // The activity is kept so unbind() can later clear its fields.
    this.target = target;

    // A missing id or a view of another type makes the lookup fail with a message naming the
    // field, rather than leaving it null.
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
    OTPActivity target = this.target;
    // Calling unbind() a second time throws, because the first call cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields means the activity no longer references its views after unbinding.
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
