/*
 * Fills RegistrationAcivity's thirteen @BindView fields from the inflated layout by id, and clears
 * them in unbind. ButterKnife.bind(activity) finds this class by name and calls the one-argument
 * constructor. That constructor searches the window's decor view, so every id must be present in
 * activity_registration. The activity's listeners in initGUI and initToolBar rely on these fields
 * being set before they are attached.
 */
package com.ixbedex.ed2eapp.view.activity.registration;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class RegistrationAcivity_ViewBinding implements Unbinder {
  private RegistrationAcivity target;

  @UiThread
  public RegistrationAcivity_ViewBinding(RegistrationAcivity target) {
    // Uses the decor view as the root, so the whole window hierarchy set by setContentView is
    // searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegistrationAcivity_ViewBinding(RegistrationAcivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the requested class, naming
    // the quoted field in the message. The activity therefore either gets every field set or fails
    // during ButterKnife.bind.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.registration_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.registration_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.editText_first_name = Utils.findRequiredViewAsType(source, R.id.registration_editText_first_name, "field 'editText_first_name'", EditText.class);
    target.editText_last_name = Utils.findRequiredViewAsType(source, R.id.registration_editText_last_name, "field 'editText_last_name'", EditText.class);
    target.editText_mobile_number_prefix_plus = Utils.findRequiredViewAsType(source, R.id.registration_editText_mobile_number_prefix_plus, "field 'editText_mobile_number_prefix_plus'", EditText.class);
    target.editText_mobile_number_prefix = Utils.findRequiredViewAsType(source, R.id.registration_editText_mobile_number_prefix, "field 'editText_mobile_number_prefix'", EditText.class);
    target.editText_mobile_number = Utils.findRequiredViewAsType(source, R.id.registration_editText_mobile_number, "field 'editText_mobile_number'", EditText.class);
    target.editText_email_address = Utils.findRequiredViewAsType(source, R.id.registration_editText_email_address, "field 'editText_email_address'", EditText.class);
    target.editText_referral_code = Utils.findRequiredViewAsType(source, R.id.registration_editText_referral_code, "field 'editText_referral_code'", EditText.class);
    target.LinearLayout_tnc = Utils.findRequiredViewAsType(source, R.id.registration_layout_tnc, "field 'LinearLayout_tnc'", LinearLayout.class);
    target.textview_tnc = Utils.findRequiredViewAsType(source, R.id.registration_textview_tnc, "field 'textview_tnc'", TextView.class);
    target.imageview_checkbox_tnc = Utils.findRequiredViewAsType(source, R.id.registration_imageview_checkbox_tnc, "field 'imageview_checkbox_tnc'", ImageView.class);
    target.button_register = Utils.findRequiredViewAsType(source, R.id.registration_button_register, "field 'button_register'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RegistrationAcivity target = this.target;
    // Unbinding works once: the target is cleared before the fields, so a second call sees null
    // and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All thirteen fields are set back to null so the activity no longer holds its views. Any
    // listener or activity code that reads them after unbind would get null.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.editText_first_name = null;
    target.editText_last_name = null;
    target.editText_mobile_number_prefix_plus = null;
    target.editText_mobile_number_prefix = null;
    target.editText_mobile_number = null;
    target.editText_email_address = null;
    target.editText_referral_code = null;
    target.LinearLayout_tnc = null;
    target.textview_tnc = null;
    target.imageview_checkbox_tnc = null;
    target.button_register = null;
  }
}
