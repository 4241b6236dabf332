/*
 * Shows a booking-cancelled dialog on the confirm-booking activity with the given reason, then
 * closes it and finishes the activity after five seconds with a slide transition. It shares the
 * activity's dialogBookingCancelled and timer fields. Any dialog already held there is hidden
 * first, and any running timer is cancelled before a new one starts.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import java.util.Timer
import java.util.TimerTask

class BookingCancelledRunnable(private val activity: EDExpressConfirmBookingActivity, private val reason: String) : Runnable {
    override fun run() {
        activity.apply {
            if(dialogBookingCancelled != null) {
                hideDialog_bookingCancelled()
            }

            dialogBookingCancelled = Dialog(this, R.style.DialogTheme)
            dialogBookingCancelled!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if(dialogBookingCancelled!!.window != null) {
                dialogBookingCancelled!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialogBookingCancelled!!.setContentView(R.layout.dialog_edexpress_booking_cancelled)
            dialogBookingCancelled!!.findViewById<TextView>(R.id.dialog_edexpress_booking_cancelled_textview_reason).text = reason
            // The dialog has no title bar and cannot be dismissed by back or an outside touch, so
            // only the five-second task below closes it.
            dialogBookingCancelled!!.setCancelable(false)
            dialogBookingCancelled!!.setCanceledOnTouchOutside(false)
            // An exception from show() is only printed, so the countdown below is still scheduled
            // even if the dialog never appears.
            try {
                dialogBookingCancelled!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Cancelling the earlier Timer drops its pending finish, so only the newest dialog's
            // countdown ends the activity.
            if(timer != null) {
                timer!!.cancel()
            }

            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    if(timer != null) {
                        timer!!.cancel()
                    }

                    hideDialog_bookingCancelled()

                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }, 5000)
        }
    }
}
