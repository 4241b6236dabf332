/*
 * On a single click of the rate-submitted dialog's back button, closes that dialog and reloads the
 * order details for the activity's bookedId.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

internal class RateSubmittedBackListener(private val owner: RateSubmittedDialogRunnable) : OnSingleClickListener() {

    override fun onSingleClick(view: View) {
        owner.activity.hideDialog_rateSubmitted()
        owner.activity.getOrderDetails(owner.activity.bookedId)
    }
}
