/*
 * Shows the rider-found dialog on MainActivity with the rider's rating, name, plate number and
 * ETA, and stores it in dialogRiderFound. After showing it, it replaces the activity's shared
 * timer with a new one that runs RiderFoundTimerTask once after five seconds. That task hides this
 * dialog and opens delivery tracking for deliveryID. Because the timer lives on the activity,
 * running this again cancels a task still pending from an earlier run.
 */
package com.ixbedex.ed2eapp

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.iarcuschin.simpleratingbar.SimpleRatingBar

import java.text.DecimalFormat
import java.util.Locale
import java.util.Timer

class RiderFoundDialogRunnable(
    val activity: MainActivity,
    private val riderRating: String,
    private val riderName: String,
    private val riderPlateNumber: String,
    private val eta: String,
    val deliveryID: String
) : Runnable {

    override fun run() {
        if (activity.dialogRiderFound != null) {
            activity.hideDialog_riderFound()
        }

        activity.dialogRiderFound = Dialog(activity, R.style.DialogTheme)
        activity.dialogRiderFound?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogRiderFound?.window != null) {
            activity.dialogRiderFound?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogRiderFound?.setContentView(R.layout.dialog_edexpress_rider_found)
        val imageViewRiderPhoto = activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_imageview_rider_photo) as ImageView
        val textViewRating = activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_textview_rating) as TextView
        val ratingBar = activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_ratingbar_rating) as RatingBar
        val simpleRatingBar =
            activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_simpleratingbar) as SimpleRatingBar
        val textViewRiderName =
            activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_textview_rider_name) as TextView
        val textViewRiderPlateNo =
            activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_textview_rider_plate_no) as TextView
        val textViewETA =
            activity.dialogRiderFound?.findViewById(R.id.dialog_edexpress_rider_found_textview_eta) as TextView

        // The US locale fixes the separators to comma and dot whatever the device language is. The
        // pattern keeps one decimal with grouping, so "4.67" shows as "4.7" and "1234.56" as
        // "1,234.6".
        val mDecimalFlowerFormat = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        mDecimalFlowerFormat.applyPattern("###,##0.0")

        textViewRating.text = mDecimalFlowerFormat.format(riderRating.toDouble()) + " Ratings"
        ratingBar.rating = riderRating.toFloat()
        simpleRatingBar.rating = riderRating.toFloat()
        textViewRiderName.text = riderName
        textViewRiderPlateNo.text = riderPlateNumber
        textViewETA.text = "EST: $eta"

        activity.dialogRiderFound?.setCancelable(false)
        activity.dialogRiderFound?.setCanceledOnTouchOutside(false)
        try {
            activity.dialogRiderFound?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cancelling the old timer first means only the latest rider-found dialog triggers the
        // automatic redirect.
        if (activity.timer != null) {
            activity.timer?.cancel()
        }
        activity.timer = Timer()
        // The delay is 5000 ms. The task runs on the Timer's own background thread, not on the
        // thread that executed this runnable.
        activity.timer?.schedule(RiderFoundTimerTask(this), 5000)
    }
}
