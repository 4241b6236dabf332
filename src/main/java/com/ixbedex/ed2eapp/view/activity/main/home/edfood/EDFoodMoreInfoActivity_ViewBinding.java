/*
 * Connects each @BindView field of EDFoodMoreInfoActivity to its view and later clears those
 * fields again. The one-argument constructor searches the activity window's decor view. The
 * two-argument constructor looks each id up under the given root and casts the view to the field's
 * type. Utils.findRequiredViewAsType throws if a view is missing or has the wrong type, so the
 * layout must contain every listed id. unbind is allowed once: it drops the activity reference and
 * nulls every bound field.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class EDFoodMoreInfoActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null, and that null is what marks the bindings as
   * cleared.
   */
  private EDFoodMoreInfoActivity target;

  @UiThread
  public EDFoodMoreInfoActivity_ViewBinding(EDFoodMoreInfoActivity target) {
    // Delegates with the decor view as the root, so ids are searched across the whole window
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EDFoodMoreInfoActivity_ViewBinding(EDFoodMoreInfoActivity target, View source) {
    this.target = target;

    // The quoted field name appears in the exception message when the id is missing or the view
    // has the wrong type.
    target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
    target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    target.layout_tab_about = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_layout_tab_about, "field 'layout_tab_about'", LinearLayout.class);
    target.layout_tab_reviews = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_layout_tab_reviews, "field 'layout_tab_reviews'", LinearLayout.class);
    target.layout_about = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_layout_about, "field 'layout_about'", LinearLayout.class);
    target.layout_reviews = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_layout_reviews, "field 'layout_reviews'", LinearLayout.class);
    target.layout_no_reviews = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_layout_no_reviews, "field 'layout_no_reviews'", LinearLayout.class);
    target.layout_operating_hours = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_about_layout_operating_hours, "field 'layout_operating_hours'", LinearLayout.class);
    target.imageView_display = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_imageview_display, "field 'imageView_display'", ImageView.class);
    target.textView_name = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_textview_name, "field 'textView_name'", TextView.class);
    target.textView_distance = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_textview_distance, "field 'textView_distance'", TextView.class);
    target.textView_short_desc = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_textview_short_desc, "field 'textView_short_desc'", TextView.class);
    target.textView_rating_average = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_textview_rating_average, "field 'textView_rating_average'", TextView.class);
    target.textView_review_count = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_textview_review_count, "field 'textView_review_count'", TextView.class);
    target.about_textView_name = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_about_textview_name, "field 'about_textView_name'", TextView.class);
    target.about_textView_long_desc = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_about_textview_long_desc, "field 'about_textView_long_desc'", TextView.class);
    target.about_textView_address = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_about_textview_address, "field 'about_textView_address'", TextView.class);
    target.ratingbar = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_ratingbar, "field 'ratingbar'", RatingBar.class);
    target.reviews_textView_rating_average = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_reviews_textview_rating_average, "field 'reviews_textView_rating_average'", TextView.class);
    // Fills only this field; the activity's recyclerView field is looked up separately in initGUI.
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.edfood_merchant_more_info_reviews_recyclerview_rating, "field 'recyclerview'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EDFoodMoreInfoActivity target = this.target;
    // A second unbind throws because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so even if the nulling below is interrupted, a later call still
    // fails at the check above.
    this.target = null;

    // Nulling each bound field drops the activity's references to its views.
    target.LinearLayout_left = null;
    target.LinearLayout_left_container = null;
    target.layout_tab_about = null;
    target.layout_tab_reviews = null;
    target.layout_about = null;
    target.layout_reviews = null;
    target.layout_no_reviews = null;
    target.layout_operating_hours = null;
    target.imageView_display = null;
    target.textView_name = null;
    target.textView_distance = null;
    target.textView_short_desc = null;
    target.textView_rating_average = null;
    target.textView_review_count = null;
    target.about_textView_name = null;
    target.about_textView_long_desc = null;
    target.about_textView_address = null;
    target.ratingbar = null;
    target.reviews_textView_rating_average = null;
    target.recyclerview = null;
  }
}
