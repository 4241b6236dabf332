/*
 * Handles the rate-rider dialog's skip button by hiding the dialog, sending no rating. It then
 * replaces the tracking screen with delivery history, passing the runnable's deliveryID under
 * booked_id rather than the activity's own deliveryID.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import android.view.View
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

class RateRiderCloseClickListener(private val runnable: RateRiderRunnable) : OnSingleClickListener() {
    override fun onSingleClick(view: View) {
        runnable.activity.hideDialog_rateRider()

        val intent = Intent(runnable.activity, EDExpressDeliveryHistoryActivity::class.java)
        intent.putExtra("booked_id", runnable.deliveryID)
        runnable.activity.startActivity(intent)
        runnable.activity.finish()
        runnable.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
