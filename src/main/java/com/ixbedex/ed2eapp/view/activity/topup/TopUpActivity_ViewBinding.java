/*
 * Looks up each view of the top-up layout by id and assigns it to the matching TopUpActivity
 * field, then nulls those fields again on unbind. Binding with the activity alone searches its
 * window's decor view.
 */
package com.ixbedex.ed2eapp.view.activity.topup;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class TopUpActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; set to null by unbind, which marks the binding as released.
   */
  private TopUpActivity target;

  @UiThread
  public TopUpActivity_ViewBinding(TopUpActivity target) {
    // Uses the whole window hierarchy as the search root for every id.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TopUpActivity_ViewBinding(TopUpActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another class; the quoted field name
    // goes into that error message.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.top_up_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.top_up_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.top_up_webView, "field 'webView'", WebView.class);
    target.layout_input = Utils.findRequiredViewAsType(source, R.id.top_up_layout_input, "field 'layout_input'", ConstraintLayout.class);
    target.button_500 = Utils.findRequiredViewAsType(source, R.id.top_up_button_500, "field 'button_500'", Button.class);
    target.button_1000 = Utils.findRequiredViewAsType(source, R.id.top_up_button_1000, "field 'button_1000'", Button.class);
    target.button_2000 = Utils.findRequiredViewAsType(source, R.id.top_up_button_2000, "field 'button_2000'", Button.class);
    target.button_submit = Utils.findRequiredViewAsType(source, R.id.top_up_button_submit, "field 'button_submit'", Button.class);
    target.textView_amount = Utils.findRequiredViewAsType(source, R.id.top_up_textview_amount, "field 'textView_amount'", TextView.class);
    target.editText_amount = Utils.findRequiredViewAsType(source, R.id.top_up_edittext_amount, "field 'editText_amount'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TopUpActivity target = this.target;
    // A second unbind fails at once because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field drops the activity's references to the views.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.webView = null;
    target.layout_input = null;
    target.button_500 = null;
    target.button_1000 = null;
    target.button_2000 = null;
    target.button_submit = null;
    target.textView_amount = null;
    target.editText_amount = null;
  }
}
