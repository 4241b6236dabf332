/*
 * Builds and shows a "rider found" dialog on EDExpressConfirmBookingActivity. It fills the dialog
 * with the rider's rating, name, plate number and ETA, then starts a five-second timer that runs
 * RiderFoundTimerTask for the delivery. The activity's dialogRiderFound and timer fields hold this
 * state, and each run replaces any dialog or timer left from an earlier run. It creates views, so
 * it has to run on the UI thread.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.iarcuschin.simpleratingbar.SimpleRatingBar

import java.text.DecimalFormat
import java.util.Locale
import java.util.Timer

class ShowDialogRiderFoundRunnable(val activity: EDExpressConfirmBookingActivity, private val riderRating: String, private val riderName: String, private val riderPlateNumber: String, private val eta: String, val deliveryID: String): Runnable {
    override fun run() {
        // Closing the previous dialog first means the activity only ever references one
        // rider-found dialog.
        if (activity.dialogRiderFound != null) {
            activity.hideDialog_riderFound()
        }

        activity.dialogRiderFound = Dialog(activity, R.style.DialogTheme)

        val dialog = activity.dialogRiderFound!!

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        if (dialog.window != null) {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        dialog.setContentView(R.layout.dialog_edexpress_rider_found)

        //get UI Elements
        val riderPhoto = dialog.findViewById<ImageView>(R.id.dialog_edexpress_rider_found_imageview_rider_photo)
        val rating_old = dialog.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_rating)
        val ratingBar_old = dialog.findViewById<RatingBar>(R.id.dialog_edexpress_rider_found_ratingbar_rating)
        val ratingBar = dialog.findViewById<SimpleRatingBar>(R.id.dialog_edexpress_rider_found_simpleratingbar)
        val riderName_textView = dialog.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_rider_name)
        val riderPlateNumber_textView = dialog.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_rider_plate_no)
        val riderETA_textView = dialog.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_eta)

        //instantiate decimal formatter
        val decimalFormat = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        // Locale.US fixes the separators: a rating of "4.56" shows as "4.6 Ratings", and "1234" as
        // "1,234.0 Ratings".
        decimalFormat.applyPattern("###,##0.0")

        // A non-numeric riderRating throws NumberFormatException here, before the dialog is shown
        // or the timer is set.
        rating_old.text = "${decimalFormat.format(riderRating.toDouble())} Ratings"
        ratingBar_old.rating = riderRating.toFloat()
        ratingBar.rating = riderRating.toFloat()

        riderName_textView.text = riderName
        riderPlateNumber_textView.text = riderPlateNumber
        riderETA_textView.text = "EST: $eta"

        // Neither back nor an outside tap closes this dialog. What happens next is left to the
        // scheduled timer task.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // If show throws, the stack trace is printed and the timer below is still scheduled.
        try {
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cancel existing timer
        if (activity.timer != null) {
            // Cancelling the old timer drops any pending RiderFoundTimerTask, so only one is
            // scheduled at a time.
            activity.timer!!.cancel()
        }

        // Instantiate new timer
        activity.timer = Timer()

        // Runs once after 5000 ms on the Timer's own background thread, not on the UI thread.
        activity.timer!!.schedule(RiderFoundTimerTask(activity, deliveryID), 5000)
    }
}
