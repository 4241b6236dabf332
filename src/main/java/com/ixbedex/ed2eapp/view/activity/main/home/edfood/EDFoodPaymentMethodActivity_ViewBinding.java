/*
 * Binds the payment method activity to its layout: each view is looked up by id in a root view and
 * stored in the matching activity field, and unbind sets those fields back to null.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class EDFoodPaymentMethodActivity_ViewBinding implements Unbinder {
  private EDFoodPaymentMethodActivity target;

  @UiThread
  public EDFoodPaymentMethodActivity_ViewBinding(EDFoodPaymentMethodActivity target) {
    // With no root view given, the lookup uses the window's decor view, so the layout must already
    // be set with setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EDFoodPaymentMethodActivity_ViewBinding(EDFoodPaymentMethodActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the quoted field if the id is missing
    // or the view is of another type.
    target.LinearLayout_left =
        Utils.findRequiredViewAsType(
            source, R.id.edfood_payment_method_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container =
        Utils.findRequiredViewAsType(
            source, R.id.edfood_payment_method_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.radioButton_creditCard =
        Utils.findRequiredViewAsType(
            source, R.id.edfood_payment_method_radioButton_creditCard, "field 'radioButton_creditCard'", RadioButton.class);
    target.radioButton_COD =
        Utils.findRequiredViewAsType(
            source, R.id.edfood_payment_method_radioButton_COD, "field 'radioButton_COD'", RadioButton.class);
    target.radioButton_edcredits =
        Utils.findRequiredViewAsType(
            source, R.id.edfood_payment_method_radioButton_edcredits, "field 'radioButton_edcredits'", RadioButton.class);
    target.button_place_order =
        Utils.findRequiredViewAsType(
            source, R.id.edfood_payment_method_button_place_order, "field 'button_place_order'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EDFoodPaymentMethodActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a second unbind call hits the check above and
    // throws.
    this.target = null;

    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.radioButton_creditCard = null;
    target.radioButton_COD = null;
    target.radioButton_edcredits = null;
    target.button_place_order = null;
  }
}
