/*
 * Connects LoginMPinActivity's toolbar, PinView, log-in button and forgot-PIN text fields to the
 * views in its layout, and clears them on unbind.
 */
package com.ixbedex.ed2eapp.view.activity.login;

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

public class LoginMPinActivity_ViewBinding implements Unbinder {

    private LoginMPinActivity target;

    @UiThread
    public LoginMPinActivity_ViewBinding(LoginMPinActivity target) {
        // Uses the window's decor view as root, so any id in the content can be found under it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginMPinActivity_ViewBinding(LoginMPinActivity target, View source) {
        this.target = target;
        // Each id is looked up under source and cast to the given class; the quoted field text
        // names the field in the exception raised when the view is missing or has another type.
        target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.login_mpin_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
        target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.login_mpin_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
        target.pinview = Utils.findRequiredViewAsType(source, R.id.login_mpin_pinview, "field 'pinview'", PinView.class);
        target.button_log_in = Utils.findRequiredViewAsType(source, R.id.login_mpin_button_log_in, "field 'button_log_in'", Button.class);
        target.textView_forgot_pin = Utils.findRequiredViewAsType(source, R.id.login_mpin_textView_forgot_pin, "field 'textView_forgot_pin'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginMPinActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.LinearLayout_left = null;
        target.LinearLayout_left_container = null;
        target.pinview = null;
        target.button_log_in = null;
        target.textView_forgot_pin = null;
    }
}
