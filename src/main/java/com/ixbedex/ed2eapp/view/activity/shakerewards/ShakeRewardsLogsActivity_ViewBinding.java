/*
 * Connects the six @BindView fields of ShakeRewardsLogsActivity to their views, found by ID under
 * the activity's decor view, and clears them on unbind. recyclerView gets no binding here, because
 * the activity looks it up itself.
 */
package com.ixbedex.ed2eapp.view.activity.shakerewards;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixbedex.ed2eapp.R;

public class ShakeRewardsLogsActivity_ViewBinding implements Unbinder {
    private ShakeRewardsLogsActivity target;

    @UiThread
    public ShakeRewardsLogsActivity_ViewBinding(ShakeRewardsLogsActivity target) {
        // Searches the whole window, so it only works after setContentView has run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ShakeRewardsLogsActivity_ViewBinding(ShakeRewardsLogsActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the ID is missing from the layout or the view has the
        // wrong type; the quoted field name is used in that failure message.
        target.button_date_from = Utils.findRequiredViewAsType(source, R.id.button_date_from, "field 'button_date_from'", Button.class);
        target.button_date_to = Utils.findRequiredViewAsType(source, R.id.button_date_to, "field 'button_date_to'", Button.class);
        target.textview_reward_amount = Utils.findRequiredViewAsType(source, R.id.textview_reward_amount, "field 'textview_reward_amount'", TextView.class);
        target.textview_message = Utils.findRequiredViewAsType(source, R.id.activity_edpay_shake_reward_logs_textview_message, "field 'textview_message'", TextView.class);
        target.LinearLayout_left = Utils.findRequiredViewAsType(source, R.id.LinearLayout_left, "field 'LinearLayout_left'", LinearLayout.class);
        target.LinearLayout_left_container = Utils.findRequiredViewAsType(source, R.id.LinearLayout_left_container, "field 'LinearLayout_left_container'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ShakeRewardsLogsActivity target = this.target;
        // Unbind is allowed only once: target is cleared on the first call, so any second call
        // throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.button_date_from = null;
        target.button_date_to = null;
        target.textview_reward_amount = null;
        target.textview_message = null;
        target.LinearLayout_left = null;
        target.LinearLayout_left_container = null;
    }
}
