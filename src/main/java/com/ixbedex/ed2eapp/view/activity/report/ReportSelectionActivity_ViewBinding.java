/*
 * Wires every @BindView field of ReportSelectionActivity to its view and clears them again. The
 * constructor looks up each id under a root view and casts it to the field's type, and unbind
 * nulls the same seventeen fields. ButterKnife.bind(this) in onCreate must run before any of these
 * fields is read.
 */
package com.ixbedex.ed2eapp.view.activity.report;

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

public class ReportSelectionActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind, which both uses it and clears it so that a second unbind can be detected.
   */
  private ReportSelectionActivity target;

  @UiThread
  public ReportSelectionActivity_ViewBinding(ReportSelectionActivity target) {
    // Binding an activity on its own uses its window's decor view as the root, so each id is
    // searched for in the whole layout set by setContentView. That layout must already be set, as
    // it is in onCreate before bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportSelectionActivity_ViewBinding(ReportSelectionActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception when the id is absent from the root or the
    // view is not of the given class; the quoted field text names the field in that error.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.textview_transaction_id = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_transaction_id, "field 'textview_transaction_id'", TextView.class);
    target.textview_status_date = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_status_date, "field 'textview_status_date'", TextView.class);
    target.textview_amount = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_amount, "field 'textview_amount'", TextView.class);
    target.textview_payment_type = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_payment_type, "field 'textview_payment_type'", TextView.class);
    target.layout_rider_info = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_layout_rider_info, "field 'layout_rider_info'", LinearLayout.class);
    target.layout_merchant_info = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_layout_merchant_info, "field 'layout_merchant_info'", LinearLayout.class);
    target.textview_rider_name = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_rider_name, "field 'textview_rider_name'", TextView.class);
    target.textview_rider_plate_no = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_rider_plate_no, "field 'textview_rider_plate_no'", TextView.class);
    target.button_report_rider = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_button_report_rider, "field 'button_report_rider'", Button.class);
    target.imageview_merchant_picture = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_imageview_merchant_picture, "field 'imageview_merchant_picture'", ImageView.class);
    target.textview_merchant_name = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_merchant_name, "field 'textview_merchant_name'", TextView.class);
    target.textview_merchant_address = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_merchant_address, "field 'textview_merchant_address'", TextView.class);
    target.button_report_merchant = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_button_report_merchant, "field 'button_report_merchant'", Button.class);
    target.textview_report_submitted_rider = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_report_submitted_rider, "field 'textview_report_submitted_rider'", TextView.class);
    target.textview_report_submitted_merchant = Utils.findRequiredViewAsType(source, R.id.edfood_report_selection_textview_report_submitted_merchant, "field 'textview_report_submitted_merchant'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportSelectionActivity target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views; any access after this point
    // gets null.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.textview_transaction_id = null;
    target.textview_status_date = null;
    target.textview_amount = null;
    target.textview_payment_type = null;
    target.layout_rider_info = null;
    target.layout_merchant_info = null;
    target.textview_rider_name = null;
    target.textview_rider_plate_no = null;
    target.button_report_rider = null;
    target.imageview_merchant_picture = null;
    target.textview_merchant_name = null;
    target.textview_merchant_address = null;
    target.button_report_merchant = null;
    target.textview_report_submitted_rider = null;
    target.textview_report_submitted_merchant = null;
  }
}
