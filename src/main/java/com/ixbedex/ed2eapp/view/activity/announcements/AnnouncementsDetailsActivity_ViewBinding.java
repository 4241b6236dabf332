/*
 * Assigns the six annotated views of AnnouncementsDetailsActivity by ID and clears them on unbind.
 * The one-argument constructor searches from the window's decor view, while the two-argument form
 * accepts any root. unbind nulls the stored target first, so each binding can be released only
 * once.
 */
package com.ixbedex.ed2eapp.view.activity.announcements;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class AnnouncementsDetailsActivity_ViewBinding implements Unbinder {
    private AnnouncementsDetailsActivity target;

    @UiThread
    public AnnouncementsDetailsActivity_ViewBinding(AnnouncementsDetailsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AnnouncementsDetailsActivity_ViewBinding(AnnouncementsDetailsActivity target, View source) {
        this.target = target;

        // Every lookup is required: a missing ID or a view of another class throws, with the
        // quoted field name in the message.
        target.LinearLayout_left = Utils.findRequiredViewAsType(source,R.id.announcement_details_toolbar_LinearLayout_left,"field 'LinearLayout_left'", LinearLayout.class);
        target.LinearLayout_left_container = Utils.findRequiredViewAsType(source,R.id.announcement_details_toolbar_LinearLayout_left_container,"field 'LinearLayout_left_container'", LinearLayout.class);
        target.textView_title = Utils.findRequiredViewAsType(source, R.id.activity_announcement_details_textview_title, "field 'textView_title'", TextView.class);
        target.textView_event_date = Utils.findRequiredViewAsType(source, R.id.activity_announcement_details_textview_event_date, "field 'textView_event_date'", TextView.class);
        target.textView_content = Utils.findRequiredViewAsType(source, R.id.activity_announcement_details_textview_content, "field 'textView_content'", TextView.class);
        target.imageView_content = Utils.findRequiredViewAsType(source,R.id.activity_announcement_details_imageView,"field 'imageView_content'",ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AnnouncementsDetailsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields makes a repeated call throw above instead of touching
        // the activity again.
        this.target = null;

        target.LinearLayout_left = null;
        target.LinearLayout_left_container = null;
        target.textView_title = null;
        target.textView_event_date = null;
        target.textView_content = null;
        target.imageView_content = null;
    }
}
