/*
 * Connects the six views of the shared PIN layout to ResetMPinActivity's fields by id, and sets
 * those fields back to null on unbind. Each lookup also checks the view's type. unbind works once,
 * because it clears target and a second call then fails the null check.
 */
package com.ixbedex.ed2eapp.view.activity.mpin;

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

public class ResetMPinActivity_ViewBinding implements Unbinder {
  private ResetMPinActivity target;

  @UiThread
  public ResetMPinActivity_ViewBinding(ResetMPinActivity target) {
    // Uses the window's decor view as the lookup root, so the content view has to be set before
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ResetMPinActivity_ViewBinding(ResetMPinActivity target, View source) {
    this.target = target;

    // The quoted description names the field in the error raised when a required view is missing
    // or has the wrong type.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.mpin_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.mpin_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.textView_title = Utils.findRequiredViewAsType(source, R.id.create_mpin_textView_title, "field 'textView_title'", TextView.class);
    target.textView_desc = Utils.findRequiredViewAsType(source, R.id.create_mpin_textView_desc, "field 'textView_desc'", TextView.class);
    target.pinview = Utils.findRequiredViewAsType(source, R.id.create_mpin_pinview, "field 'pinview'", PinView.class);
    target.button_submit = Utils.findRequiredViewAsType(source, R.id.create_mpin_button_submit, "field 'button_submit'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ResetMPinActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes a repeated unbind fail at the check above.
    this.target = null;

    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.textView_title = null;
    target.textView_desc = null;
    target.pinview = null;
    target.button_submit = null;
  }
}
