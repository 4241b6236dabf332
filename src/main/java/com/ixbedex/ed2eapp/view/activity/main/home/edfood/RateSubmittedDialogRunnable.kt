/*
 * Builds and shows the activity's rate-submitted dialog with a given star rating and review text.
 * The dialog is stored in the activity's dialogRateSubmitted field, which hideDialog_rateSubmitted
 * and the RateSubmittedBackListener on the back button both act on. Cancelling is switched off, so
 * that button is the way out.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import java.text.DecimalFormat
import java.util.Locale

internal class RateSubmittedDialogRunnable(val activity: EDFoodLogDetailsAcivity, private val rating: Float, private val review: String) : Runnable {

    override fun run() {
        // Any dialog still held in the field is closed before the field is pointed at a new one,
        // so the old one is not left on screen.
        if (activity.dialogRateSubmitted != null) {
            activity.hideDialog_rateSubmitted()
        }

        activity.dialogRateSubmitted = Dialog(activity, R.style.DialogTheme)
        activity.dialogRateSubmitted!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (activity.dialogRateSubmitted!!.window != null)
            activity.dialogRateSubmitted!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        activity.dialogRateSubmitted!!.setContentView(R.layout.dialog_edfood_rate_submitted)

        val simpleratingbar_rating = activity.dialogRateSubmitted!!.findViewById<SimpleRatingBar>(R.id.dialog_edfood_rate_submitted_simpleratingbar)
        val textview_review = activity.dialogRateSubmitted!!.findViewById<TextView>(R.id.dialog_edfood_rate_submitted_textview_review)
        val button_back = activity.dialogRateSubmitted!!.findViewById<Button>(R.id.dialog_edfood_rate_submitted_button_back)

        val formatter = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.0")

        simpleratingbar_rating.rating = rating

        // An empty review hides the text view entirely instead of showing a blank line.
        if (review == "") textview_review.visibility = View.GONE
        else {
            textview_review.visibility = View.VISIBLE
            textview_review.text = review
        }

        button_back.setOnClickListener(RateSubmittedBackListener(this))

        // The back key and outside touches cannot close the dialog, so the exit is the back
        // button, which also reloads the order.
        activity.dialogRateSubmitted!!.setCancelable(false)
        activity.dialogRateSubmitted!!.setCanceledOnTouchOutside(false)

        // An exception from show() is printed and swallowed, which leaves the dialog stored in the
        // field but not shown.
        try {
            activity.dialogRateSubmitted!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
