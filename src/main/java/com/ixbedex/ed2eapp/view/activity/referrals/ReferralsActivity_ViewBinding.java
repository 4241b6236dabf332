/*
 * Fills ReferralsActivity's four @BindView fields with the views found by their ids, and clears
 * them again in unbind. ButterKnife.bind(activity) looks up this class by name and calls the
 * one-argument constructor. That constructor uses the window's decor view as the search root for
 * the lookups.
 */
package com.ixbedex.ed2eapp.view.activity.referrals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class ReferralsActivity_ViewBinding implements Unbinder {
  private ReferralsActivity target;

  @UiThread
  public ReferralsActivity_ViewBinding(ReferralsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReferralsActivity_ViewBinding(ReferralsActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the requested class; the
    // quoted field name is used in that error message.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.referrals_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.referrals_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.linearLayout_code = Utils.findRequiredViewAsType(source, R.id.referrals_linearLayout_code, "field 'linearLayout_code'", LinearLayout.class);
    target.textView_code = Utils.findRequiredViewAsType(source, R.id.referrals_textView_code, "field 'textView_code'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReferralsActivity target = this.target;
    // Unbinding works once: the target is cleared before the fields, so a second call finds null
    // and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.linearLayout_code = null;
    target.textView_code = null;
  }
}
