/*
 * Runs when its timer fires: it cancels the activity's shared timer and hides the rider-found
 * dialog. It then opens EDExpressTrackDeliveryActivity with key_rider_found set to true and the
 * delivery id as booked_id, and finishes the confirm screen with a slide transition.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import com.ixbedex.ed2eapp.R
import java.util.TimerTask

class RiderFoundTimerTask(private val activity: EDExpressConfirmBookingActivity, private val deliveryID: String) : TimerTask() {
    override fun run() {
        activity.apply {
            if(timer != null) {
                timer!!.cancel()
            }

            hideDialog_riderFound()

            startActivity(Intent(this, EDExpressTrackDeliveryActivity::class.java).apply {
                putExtra("key_rider_found", true)
                putExtra("booked_id", deliveryID)
            })

            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }
}
