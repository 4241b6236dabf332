/*
 * Builds a rider-found dialog on the given activity showing the rider's rating, name, plate number
 * and ETA, and stores it in the activity's dialogRiderFound field. Before building, any dialog
 * already held in that field is passed to hideDialog_riderFound. After showing, the activity's
 * timerDeliveryStatus is cancelled if set and replaced by a new Timer that schedules
 * RiderFoundDialogTimerTask.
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
import java.text.NumberFormat
import java.util.Locale
import java.util.Timer

class RiderFoundDialogRunnable(private val activity: EDExpressTrackDeliveryActivity, private val riderRating:String, private val riderName:String, private val riderPlateNumber:String, private val eta:String): Runnable {
    override fun run() {
        // Hands any earlier dialog to hideDialog_riderFound before the field is overwritten, so
        // its reference is not lost.
        if (activity.dialogRiderFound != null) {
            activity.hideDialog_riderFound()
        }

        activity.dialogRiderFound = Dialog(activity, R.style.DialogTheme)
        activity.dialogRiderFound!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogRiderFound!!.window != null)
            activity.dialogRiderFound!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        activity.dialogRiderFound!!.setContentView(R.layout.dialog_edexpress_rider_found)

        val riderPhotoView = activity.dialogRiderFound!!.findViewById<ImageView>(R.id.dialog_edexpress_rider_found_imageview_rider_photo)
        val ratingTextView = activity.dialogRiderFound!!.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_rating)
        val ratingBar = activity.dialogRiderFound!!.findViewById<RatingBar>(R.id.dialog_edexpress_rider_found_ratingbar_rating)
        val simpleRatingBar = activity.dialogRiderFound!!.findViewById<SimpleRatingBar>(R.id.dialog_edexpress_rider_found_simpleratingbar)
        val riderNameTextView = activity.dialogRiderFound!!.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_rider_name)
        val plateNoTextView = activity.dialogRiderFound!!.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_rider_plate_no)
        val etaTextView = activity.dialogRiderFound!!.findViewById<TextView>(R.id.dialog_edexpress_rider_found_textview_eta)

        // Locale.US fixes '.' as the decimal point and ',' for grouping. The pattern always shows
        // one decimal place, so "4" becomes "4.0" and "1234" becomes "1,234.0".
        val formatter: NumberFormat = DecimalFormat.getNumberInstance(Locale.US)
        val decimalFormat = formatter as DecimalFormat
        decimalFormat.applyPattern("###,##0.0")
        ratingTextView.text = decimalFormat.format(riderRating.toDouble()) + " Ratings"
        ratingBar.rating = riderRating.toFloat()
        simpleRatingBar.setRating(riderRating.toFloat())
        riderNameTextView.text = riderName
        plateNoTextView.text = riderPlateNumber
        etaTextView.text = "EST: $eta"

        // Neither the back key nor a touch outside dismisses the dialog, so only code can close
        // it.
        activity.dialogRiderFound!!.setCancelable(false)
        activity.dialogRiderFound!!.setCanceledOnTouchOutside(false)
        // If show throws, the exception is only logged and the timer below is still scheduled.
        try{
            activity.dialogRiderFound!!.show()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Cancelling the old timer keeps at most one pending follow-up task per activity.
        if (activity.timerDeliveryStatus != null) {
            activity.timerDeliveryStatus!!.cancel()
        }
        activity.timerDeliveryStatus = Timer()
        // Follow-up task runs once, 5 seconds after the dialog is shown
        activity.timerDeliveryStatus!!.schedule(RiderFoundDialogTimerTask(activity), 5000)
    }

}
