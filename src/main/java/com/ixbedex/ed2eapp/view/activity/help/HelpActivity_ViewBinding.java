/*
 * Connects HelpActivity's ten view fields to the views in its layout and clears them again. The
 * one-argument constructor uses the window's decor view as root, the two-argument one looks up
 * each id under the given root, and unbind nulls every field so the views can be released.
 */
package com.ixbedex.ed2eapp.view.activity.help;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class HelpActivity_ViewBinding implements Unbinder {

    /**
     * Non-null while bound; unbind sets it to null and uses that to detect a repeated call.
     */
    private HelpActivity target;

    @UiThread
    public HelpActivity_ViewBinding(HelpActivity target) {
        // The decor view is the root of the whole window, so any id in the activity's content can
        // be found under it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public HelpActivity_ViewBinding(HelpActivity target, View source) {
        this.target = target;
        // Each lookup finds the id under source and casts it to the given class; the quoted field
        // text names the field in the exception raised when the view is absent or of another type.
        // The fields are package-private, so this class can assign them directly.
        target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.help_toolbar_LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
        target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.help_toolbar_LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
        target.LinearLayout_contact_num_container = Utils.findRequiredViewAsType(source, R.id.help_LinearLayout_contact_num_container, "field 'LinearLayout_contact_num_container'", LinearLayout.class);
        target.LinearLayout_email_container = Utils.findRequiredViewAsType(source, R.id.help_LinearLayout_email_container, "field 'LinearLayout_email_container'", LinearLayout.class);
        target.LinearLayout_website_container = Utils.findRequiredViewAsType(source, R.id.help_LinearLayout_website_container, "field 'LinearLayout_website_container'", LinearLayout.class);
        target.LinearLayout_location_container = Utils.findRequiredViewAsType(source, R.id.help_LinearLayout_location_container, "field 'LinearLayout_location_container'", LinearLayout.class);
        target.textView_contact_num = Utils.findRequiredViewAsType(source, R.id.help_textView_contact_num, "field 'textView_contact_num'", TextView.class);
        target.textView_email_address = Utils.findRequiredViewAsType(source, R.id.help_textView_email_address, "field 'textView_email_address'", TextView.class);
        target.textView_website = Utils.findRequiredViewAsType(source, R.id.help_textView_website, "field 'textView_website'", TextView.class);
        target.textView_location = Utils.findRequiredViewAsType(source, R.id.help_textView_location, "field 'textView_location'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        HelpActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.LinearLayout_left = null;
        target.LinearLayout_left_container = null;
        target.LinearLayout_contact_num_container = null;
        target.LinearLayout_email_container = null;
        target.LinearLayout_website_container = null;
        target.LinearLayout_location_container = null;
        target.textView_contact_num = null;
        target.textView_email_address = null;
        target.textView_website = null;
        target.textView_location = null;
    }
}
