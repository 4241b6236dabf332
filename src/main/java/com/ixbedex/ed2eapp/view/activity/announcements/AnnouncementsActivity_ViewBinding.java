/*
 * Connects the four annotated fields of AnnouncementsActivity to their views and releases them
 * again. The constructor looks up each view by ID under a root view and assigns it. unbind clears
 * the fields and the stored target, and it may run only once per binding.
 */
package com.ixbedex.ed2eapp.view.activity.announcements;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class AnnouncementsActivity_ViewBinding implements Unbinder {
    private AnnouncementsActivity target;

    @UiThread
    public AnnouncementsActivity_ViewBinding(AnnouncementsActivity target) {
        // With no root given, the search starts at the window's decor view, so the content view
        // must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AnnouncementsActivity_ViewBinding(AnnouncementsActivity target, View source) {
        this.target = target;

        // Each lookup throws if the ID is missing or the view has another type; the quoted text
        // names the field in that error.
        target.recyclerview = Utils.findRequiredViewAsType(source, R.id.announcement_list_home_recyclerview, "field 'recyclerview'", RecyclerView.class);
        target.textview_message = Utils.findRequiredViewAsType(source,R.id.announcement_list_home_textview_message,"field 'textview_message'",TextView.class);
        target.LinearLayout_left = Utils.findRequiredViewAsType(source,R.id.announcements_toolbar_LinearLayout_left,"field 'LinearLayout_left'", LinearLayout.class);
        target.LinearLayout_left_container = Utils.findRequiredViewAsType(source,R.id.announcements_toolbar_LinearLayout_left_container,"field 'LinearLayout_left_container'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AnnouncementsActivity target = this.target;
        // A second unbind fails here because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerview = null;
        target.textview_message = null;
        target.LinearLayout_left = null;
        target.LinearLayout_left_container = null;
    }
}
