/*
 * On a single click, closes the rate-submitted dialog and reloads the rating for the activity's
 * current deliveryID.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

internal class RateSubmittedClickListener(val activity: EDExpressDeliveryHistoryActivity) : OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        activity.hideDialog_rateSubmitted()
        activity.initAPIGetRating(activity.deliveryID)
    }
}
