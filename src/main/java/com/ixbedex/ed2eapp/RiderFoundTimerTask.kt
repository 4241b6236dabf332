/*
 * Fires once, five seconds after the rider-found dialog is shown, and moves on to
 * EDExpressTrackDeliveryActivity. It cancels the activity's timer, hides the dialog and clears
 * mDeliveryID. It then launches tracking with key_rider_found set to true and booked_id set to the
 * runnable's deliveryID.
 */
package com.ixbedex.ed2eapp

import android.content.Intent

import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressTrackDeliveryActivity

import java.util.TimerTask

class RiderFoundTimerTask(private val runnable: RiderFoundDialogRunnable) : TimerTask() {

    override fun run() {
        if (runnable.activity.timer != null) {
            runnable.activity.timer?.cancel()
        }

        runnable.activity.hideDialog_riderFound()
        runnable.activity.mDeliveryID = ""
        val intent = Intent(runnable.activity, EDExpressTrackDeliveryActivity::class.java)
        intent.putExtra(
            "key_rider_found",
            true
        )
        intent.putExtra(
            "booked_id",
            runnable.deliveryID
        )
        runnable.activity.startActivity(intent)
        runnable.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
