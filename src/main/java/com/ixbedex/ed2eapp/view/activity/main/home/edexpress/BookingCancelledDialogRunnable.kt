/*
 * Shows the booking-cancelled dialog with the given reason on EDExpressTrackDeliveryActivity,
 * which posts this runnable with runOnUiThread, and stores the dialog in dialogBookingCancelled.
 * Five seconds later BookingCancelledTimerTask runs on the activity's shared timerDeliveryStatus.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import java.util.Timer

class BookingCancelledDialogRunnable internal constructor(internal val activity: EDExpressTrackDeliveryActivity, private val reason: String) : Runnable {
    override fun run() {
        // An earlier cancel dialog is dismissed first, so only the newest one stays on screen.
        if (activity.dialogBookingCancelled != null) {
            activity.hideDialog_bookingCancelled()
        }

        activity.dialogBookingCancelled = Dialog(activity, R.style.DialogTheme)
        val dialog = activity.dialogBookingCancelled
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.dialog_edexpress_booking_cancelled)

        val textView_reason = dialog.findViewById<TextView>(R.id.dialog_edexpress_booking_cancelled_textview_reason)

        textView_reason.text = reason

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // If showing fails, the error is only logged and the timer below is still set.
        try {
            dialog.show()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

        // Leave for the delivery history after five seconds
        if (activity.timerDeliveryStatus != null) {
            // A task still pending from an earlier dialog is dropped. A cancelled Timer takes no
            // new tasks, so a new one is made.
            activity.timerDeliveryStatus!!.cancel()
        }
        activity.timerDeliveryStatus = Timer()
        activity.timerDeliveryStatus!!.schedule(BookingCancelledTimerTask(this), (5 * 1000).toLong())
    }
}
