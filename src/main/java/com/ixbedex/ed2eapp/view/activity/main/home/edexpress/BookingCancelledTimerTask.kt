/*
 * When run by a java.util.Timer, stops the activity's delivery-status timer and closes the
 * booking-cancelled dialog. It then replaces the tracking screen with the delivery history screen
 * for the same delivery.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import com.ixbedex.ed2eapp.R
import java.util.TimerTask

class BookingCancelledTimerTask(private val runnable: BookingCancelledDialogRunnable) : TimerTask() {
    override fun run() {
        if (runnable.activity.timerDeliveryStatus != null) {
            runnable.activity.timerDeliveryStatus!!.cancel()
        }

        runnable.activity.hideDialog_bookingCancelled()

        val intent = Intent(runnable.activity, EDExpressDeliveryHistoryActivity::class.java)
        // The history screen gets the activity's current deliveryID under the key booked_id.
        intent.putExtra("booked_id", runnable.activity.deliveryID)
        runnable.activity.startActivity(intent)
        runnable.activity.finish()
        runnable.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
