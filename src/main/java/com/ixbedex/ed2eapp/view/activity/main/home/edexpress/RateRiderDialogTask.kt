/*
 * Builds and shows the rider-rating dialog for a delivery, storing it in the activity's
 * dialogRateRider field so the activity's hide method can close it. All the work happens in run:
 * it closes any earlier dialog, inflates the layout, sets the title and button labels from the
 * constructor, and wires the listeners. Confirming hides the dialog and passes the user id,
 * delivery and review identifiers, rating and comment to the activity's initAPICreateRating.
 * Cancelling only hides the dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.iarcuschin.simpleratingbar.SimpleRatingBar

import java.text.DecimalFormat
import java.util.Locale

internal class RateRiderDialogTask(val activity: EDExpressDeliveryHistoryActivity, val dialogTitle: String, val button1Text: String, val button2Text: String, val deliveryID: String, val reviewID: String, val reviewType: String) :
    Runnable {
    override fun run() {
        // Close any dialog still held so only one rating dialog stays attached to the field before
        // it is replaced.
        if (activity.dialogRateRider != null) {
            activity.hideDialog_rateRider()
        }

        // Later steps and both click handlers reach the dialog through this shared field rather
        // than a local variable.
        activity.dialogRateRider = Dialog(activity, R.style.DialogTheme)
        activity.dialogRateRider!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Clear the window's default background so only the inflated layout is drawn.
        if (activity.dialogRateRider!!.window != null) {
            activity.dialogRateRider!!.window?.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogRateRider!!.setContentView(R.layout.dialog_edexpress_rate_rider)

        val textview_dialog_title = activity.dialogRateRider!!.findViewById<TextView>(R.id.dialog_edexpress_rate_rider_textview_title)
        val rating = activity.dialogRateRider!!.findViewById<SimpleRatingBar>(R.id.dialog_edexpress_rate_rider_simpleratingbar)
        val comment = activity.dialogRateRider!!.findViewById<EditText>(R.id.dialog_edexpress_rate_rider_edittext_review)
        val ok = activity.dialogRateRider!!.findViewById<Button>(R.id.dialog_edexpress_rate_rider_button_1)
        val cancel = activity.dialogRateRider!!.findViewById<Button>(R.id.dialog_edexpress_rate_rider_button_2)

        //Format to 000,000.0
        val formatter = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.0")

        textview_dialog_title.text = dialogTitle
        ok.text = button1Text
        cancel.text = button2Text
        // Keeps the rating at least one star: if the user clears it to 0, it snaps back to 1, so
        // any change leaves a value from 1 upward.
        rating.setOnRatingBarChangeListener { p0, p1, p2 ->
            if (rating.rating == 0f) {
                rating.rating = 1f
            }
        }
        ok.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // The dialog closes before the request starts, so a later response is not shown
                // behind it.
                activity.hideDialog_rateRider()
                // The float rating is sent in its toString form, so 4 stars becomes "4.0"; the
                // comment has leading and trailing whitespace trimmed.
                activity.initAPICreateRating(activity.preference.getString("user_id"), deliveryID, reviewID, reviewType, rating.rating.toString(), comment.text.toString().trim())
            }
        })
        cancel.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                activity.hideDialog_rateRider()
            }
        })
        // Back still dismisses the dialog, but a touch outside it does not.
        activity.dialogRateRider!!.setCancelable(true)
        activity.dialogRateRider!!.setCanceledOnTouchOutside(false)
        // Any exception from show is only printed, so run still returns normally.
        try {
            activity.dialogRateRider!!.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
