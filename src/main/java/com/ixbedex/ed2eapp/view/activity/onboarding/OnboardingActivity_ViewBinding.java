/*
 * Binds the onboarding activity's six views by id into its package-visible fields, and sets them
 * back to null on unbind. findRequiredViewAsType fails, naming the field, when a view is missing
 * or has the wrong type.
 */
package com.ixbedex.ed2eapp.view.activity.onboarding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class OnboardingActivity_ViewBinding implements Unbinder {
  private OnboardingActivity target;

  @UiThread
  public OnboardingActivity_ViewBinding(OnboardingActivity target) {
    // With no source view given, the window's decor view serves as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OnboardingActivity_ViewBinding(OnboardingActivity target, View source) {
    this.target = target;

    target.linearLayout_main = Utils.findRequiredViewAsType(source, R.id.activity_onboarding_linearLayout_main, "field 'linearLayout_main'", LinearLayout.class);
    target.viewPager_onboarding = Utils.findRequiredViewAsType(source, R.id.activity_onboarding_viewPager, "field 'viewPager_onboarding'", ViewPager.class);
    target.linearLayout_2 = Utils.findRequiredViewAsType(source, R.id.activity_onboarding_linearLayout_2, "field 'linearLayout_2'", LinearLayout.class);
    target.button_skip = Utils.findRequiredViewAsType(source, R.id.activity_onboarding_textView_skip, "field 'button_skip'", TextView.class);
    target.button_next = Utils.findRequiredViewAsType(source, R.id.activity_onboarding_textView_next, "field 'button_next'", TextView.class);
    target.imageView_dots = Utils.findRequiredViewAsType(source, R.id.activity_onboarding_imageView_dots, "field 'imageView_dots'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OnboardingActivity target = this.target;
    // Unbinding works only once; a second call throws because the target is already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before its fields are cleared.
    this.target = null;

    target.linearLayout_main = null;
    target.viewPager_onboarding = null;
    target.linearLayout_2 = null;
    target.button_skip = null;
    target.button_next = null;
    target.imageView_dots = null;
  }
}
