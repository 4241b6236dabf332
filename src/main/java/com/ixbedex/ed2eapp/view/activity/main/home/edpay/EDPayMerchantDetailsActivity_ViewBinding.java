/*
 * Binds the merchant details activity to its layout: each of its eight view fields is found by id
 * in a root view and stored in the activity, and unbind sets them all back to null.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class EDPayMerchantDetailsActivity_ViewBinding implements Unbinder {
  private EDPayMerchantDetailsActivity target;

  @UiThread
  public EDPayMerchantDetailsActivity_ViewBinding(EDPayMerchantDetailsActivity target) {
    // Falls back to the window's decor view, which holds the layout only after setContentView has
    // run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EDPayMerchantDetailsActivity_ViewBinding(
      EDPayMerchantDetailsActivity target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the quoted field when the id is not found or the
    // view is not of the class given, so a layout missing any of these ids cannot be bound.
    target.LinearLayout_left =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_toolbar_LinearLayout_left,
            "field 'LinearLayout_left'",
            LinearLayout.class);
    target.LinearLayout_left_container =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_toolbar_LinearLayout_left_container,
            "field 'LinearLayout_left_container'",
            LinearLayout.class);
    target.imageview_merchant_logo =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_imageView_merchant_logo,
            "field 'imageview_merchant_logo'",
            ImageView.class);
    target.textview_name =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_textView_name,
            "field 'textview_name'",
            TextView.class);
    target.textview_products =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_textView_products,
            "field 'textview_products'",
            TextView.class);
    target.textview_desc =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_textView_description,
            "field 'textview_desc'",
            TextView.class);
    target.textview_business_address =
        Utils.findRequiredViewAsType(
            source,
            R.id.edpay_merchant_details_textView_business_address,
            "field 'textview_business_address'",
            TextView.class);
    target.button_pay =
        Utils.findRequiredViewAsType(
            source, R.id.edpay_merchant_details_btn_pay, "field 'button_pay'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EDPayMerchantDetailsActivity target = this.target;
    // A second unbind finds target already null and throws, because target is cleared just below
    // before the fields are.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every field stops the activity from holding views after unbind; the views must not
    // be used after this call.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.imageview_merchant_logo = null;
    target.textview_name = null;
    target.textview_products = null;
    target.textview_desc = null;
    target.textview_business_address = null;
    target.button_pay = null;
  }
}
