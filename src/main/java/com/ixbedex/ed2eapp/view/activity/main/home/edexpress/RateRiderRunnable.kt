/*
 * Builds and shows the dialog where the user rates the rider, using a title and button labels
 * supplied by the caller. The dialog is stored in the activity's dialogRateRider field. The rating
 * bar gets a one-star floor, the first button submits the rating and review through the activity,
 * and the second skips to delivery history. Both button listeners read deliveryID, reviewID and
 * reviewType from this runnable, so those values are fixed when it is constructed.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import java.text.DecimalFormat
import java.util.Locale

/**
 * deliveryID, reviewID and reviewType are internal so the submit and close listeners can read them
 * from this runnable.
 */
class RateRiderRunnable internal constructor(internal val activity: EDExpressTrackDeliveryActivity, private val dialogTitle: String, private val button1Text: String, private val button2Text: String, internal val deliveryID: String, internal val reviewID: String, internal val reviewType: String) : Runnable {
    override fun run() {
        // An earlier rating dialog held in the field is hidden before the field is overwritten.
        if (activity.dialogRateRider != null) {
            activity.hideDialog_rateRider()
        }

        activity.dialogRateRider = Dialog(activity, R.style.DialogTheme)
        val dialog = activity.dialogRateRider
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.dialog_edexpress_rate_rider)

        val textView_title = dialog.findViewById<TextView>(R.id.dialog_edexpress_rate_rider_textview_title)
        val ratingBar = dialog.findViewById<SimpleRatingBar>(R.id.dialog_edexpress_rate_rider_simpleratingbar)
        val reviewEditText = dialog.findViewById<EditText>(R.id.dialog_edexpress_rate_rider_edittext_review)
        val button1 = dialog.findViewById<Button>(R.id.dialog_edexpress_rate_rider_button_1)
        val button2 = dialog.findViewById<Button>(R.id.dialog_edexpress_rate_rider_button_2)

        val formatter = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.0")

        textView_title.text = dialogTitle
        button1.text = button1Text
        button2.text = button2Text

        // The listener holds this same bar, so the one-star floor applies to the value later read
        // on submit.
        ratingBar.setOnRatingBarChangeListener(RateRiderRatingChangeListener(ratingBar))

        button1.setOnClickListener(RateRiderSubmitClickListener(this, ratingBar, reviewEditText))

        button2.setOnClickListener(RateRiderCloseClickListener(this))

        // Neither the back button nor outside touches close it, so the user leaves through one of
        // its two buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        try {
            // If show throws, the error is printed and the dialog remains in the activity's field.
            dialog.show()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

    }
}
