/*
 * Shows a dialog with the given cancellation reason that the user cannot cancel, and closes it
 * automatically. Its run method works on two MainActivity fields, dialogBookingCancelled and
 * timer, so it first hides any dialog already stored there and cancels any earlier timer before
 * storing new ones.
 */
package com.ixbedex.ed2eapp

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView

import java.util.Timer
import java.util.TimerTask

internal class MainActivityBookingCancelledDialog(
    private val activity: MainActivity,
    private val reason: String,
) : Runnable {
    override fun run() {
        // An earlier dialog is hidden first, so a second call does not leave it on screen after
        // its reference is overwritten.
        if (activity.dialogBookingCancelled != null) {
            activity.hideDialog_bookingCancelled()
        }
        activity.dialogBookingCancelled = Dialog(activity, R.style.DialogTheme)
        activity.dialogBookingCancelled!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogBookingCancelled!!.window != null) activity.dialogBookingCancelled!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        activity.dialogBookingCancelled!!.setContentView(R.layout.dialog_edexpress_booking_cancelled)
        val dialogReason = activity.dialogBookingCancelled!!.findViewById<TextView>(R.id.dialog_edexpress_booking_cancelled_textview_reason)
        dialogReason.text = reason
        activity.dialogBookingCancelled!!.setCancelable(false)
        activity.dialogBookingCancelled!!.setCanceledOnTouchOutside(false)
        // A failure in show is only logged, so the auto-dismiss timer below is still set up.
        try {
            activity.dialogBookingCancelled!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The activity keeps only one timer. Cancelling the old one stops its pending hide from
        // closing this new dialog early.
        if (activity.timer != null) activity.timer!!.cancel()
        activity.timer = Timer()
        // Dismiss the dialog automatically after five seconds
        activity.timer!!.schedule(object: TimerTask() {
            override fun run() {
                // The timer is cancelled once its single task has run, because a Timer keeps its
                // thread alive until it is cancelled.
                if (activity.timer != null) activity.timer!!.cancel()
                activity.hideDialog_bookingCancelled()
            }
        }, 5000)
    }
}
