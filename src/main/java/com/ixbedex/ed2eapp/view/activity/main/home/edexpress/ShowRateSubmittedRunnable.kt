/*
 * Builds and shows a dialog confirming a submitted rating, filled with the given star value and
 * optional review text. The dialog is kept in the activity's dialogRateSubmitted field, so the
 * activity can hide it later and a new run replaces any earlier one.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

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

/**
 * Shows the dialog confirming a submitted rider rating and its review.
 */
class ShowRateSubmittedRunnable(private val activity: EDExpressDeliveryHistoryActivity, private val rating: Float, private val review: String) : Runnable {

    override fun run() {
        // Hide any dialog still held in the shared field before it is overwritten, so it is not
        // left on screen.
        if (activity.dialogRateSubmitted != null) activity.hideDialog_rateSubmitted()
        activity.dialogRateSubmitted = Dialog(activity, R.style.DialogTheme)
        // The title feature must be requested before setContentView, or the call fails.
        activity.dialogRateSubmitted!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogRateSubmitted!!.window != null) {
            activity.dialogRateSubmitted!!
                    .window!!
                    .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogRateSubmitted!!.setContentView(R.layout.dialog_edexpress_rate_rider_submitted)
        val simpleRatingBar = activity.dialogRateSubmitted!!.findViewById<SimpleRatingBar>(R.id.dialog_edexpress_rate_submitted_simpleratingbar)
        val textViewReview = activity.dialogRateSubmitted!!.findViewById<TextView>(R.id.dialog_edexpress_rate_rider_submitted_textview_review)
        val buttonBack = activity.dialogRateSubmitted!!.findViewById<Button>(R.id.dialog_edexpress_rate_rider_submitted_button_back)
        val df = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        df.applyPattern("###,##0.0")
        simpleRatingBar.rating = rating
        // Only an exactly empty review hides the text view; a review of spaces still shows.
        if (review == "") {
            textViewReview.visibility = View.GONE
        } else {
            textViewReview.visibility = View.VISIBLE
            textViewReview.text = review
        }
        buttonBack.setOnClickListener(RateSubmittedClickListener(activity))
        // With both cancel paths turned off, the back button is the only way to leave the dialog.
        activity.dialogRateSubmitted!!.setCancelable(false)
        activity.dialogRateSubmitted!!.setCanceledOnTouchOutside(false)
        // show() can throw if the activity's window is gone; the error is only logged and no
        // dialog appears.
        try {
            activity.dialogRateSubmitted!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
