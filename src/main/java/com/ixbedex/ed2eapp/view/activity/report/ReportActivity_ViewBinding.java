/*
 * Links ReportActivity's annotated view fields to the views in its layout, and later clears them.
 * The one-argument constructor searches the activity window's decor view, while the two-argument
 * one searches any root it is given, assigning each field through Utils.findRequiredViewAsType,
 * which looks the view up by id and checks its type. unbind sets the fields to null so the
 * activity no longer holds its views.
 */
package com.ixbedex.ed2eapp.view.activity.report;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class ReportActivity_ViewBinding implements Unbinder {
  private ReportActivity target;

  @UiThread
  public ReportActivity_ViewBinding(ReportActivity target) {
    // The whole window is the search root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ReportActivity_ViewBinding(ReportActivity target, View source) {
    this.target = target;

    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.edfood_report_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.edfood_report_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.imageview_icon = Utils.findRequiredViewAsType(source, R.id.edfood_report_imageview_icon, "field 'imageview_icon'", ImageView.class);
    target.textview_name = Utils.findRequiredViewAsType(source, R.id.edfood_report_textview_name, "field 'textview_name'", TextView.class);
    target.textview_desc = Utils.findRequiredViewAsType(source, R.id.edfood_report_textview_desc, "field 'textview_desc'", TextView.class);
    target.editText_report = Utils.findRequiredViewAsType(source, R.id.edfood_report_editText_report, "field 'editText_report'", EditText.class);
    target.button_report_issue = Utils.findRequiredViewAsType(source, R.id.edfood_report_button_report_issue, "field 'button_report_issue'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportActivity target = this.target;
    // target is cleared first, so a second unbind call throws IllegalStateException instead of
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.imageview_icon = null;
    target.textview_name = null;
    target.textview_desc = null;
    target.editText_report = null;
    target.button_report_issue = null;
  }
}
