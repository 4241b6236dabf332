/*
 * Builds and shows the dialog for rating either the rider or the restaurant of an order, and
 * stores it in the activity's dialogRateRider field. It takes a rider id and a restaurant id from
 * the activity's JSON details and sets the title text from the type. It then wires the star bar to
 * RatingBarChangeListener, the submit button to RatingSubmitListener and the cancel button to
 * RatingCancelListener. The rider id sits in a Ref.ObjectRef that the submit listener reads when
 * it is clicked.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import java.text.DecimalFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

internal class RatingDialogRunnable(val activity: EDFoodLogDetailsAcivity, val type: String) : Runnable {

    override fun run() {
        // A dialog still held in the field is closed before a new one replaces it.
        if (activity.dialogRateRider != null) {
            activity.hideDialog_rating()
        }

        val rider_id = Ref.ObjectRef<String>()
        // Stays "0" when there are no dispatch details, for example when they print as {}.
        rider_id.element = "0"

        if (activity.riderDispatchDetails.toString() != "{}" && activity.riderDispatchDetails.toString() != "" && activity.riderDispatchDetails.toString() != null) {
            // Expects rider_info to be an object whose id can be read as a string.
            rider_id.element = activity.riderDispatchDetails.get("rider_info").asJsonObject["id"].asString
        }

        val res_id: String
        val label: String

        // Both branches read res_id from restaurantDetails, and the type changes only the label:
        // "RIDER" gives "Rider", and any other value gives "Restaurant".
        if (type == "RIDER") {
            rider_id.element = rider_id.element as String
            res_id = activity.restaurantDetails["id"].asString
            label = "Rider"
        } else {
            rider_id.element = rider_id.element as String
            res_id = activity.restaurantDetails["id"].asString
            label = "Restaurant"
        }

        activity.dialogRateRider = Dialog(activity, R.style.DialogTheme)
        activity.dialogRateRider!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        if (activity.dialogRateRider!!.window != null)
            activity.dialogRateRider!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        activity.dialogRateRider!!.setContentView(R.layout.dialog_rating_review)
        val textView_title = activity.dialogRateRider!!.findViewById<TextView>(R.id.dialog_rating_review_textview_title)
        val textView_subtitle = activity.dialogRateRider!!.findViewById<TextView>(R.id.dialog_rating_review_textview_subtitle)
        val simpleratingbar_rating = activity.dialogRateRider!!.findViewById<SimpleRatingBar>(R.id.dialog_rating_review_ratingbar)
        val edittext_review = activity.dialogRateRider!!.findViewById<EditText>(R.id.dialog_rating_review_edittext_comments)
        val button_submit = activity.dialogRateRider!!.findViewById<Button>(R.id.dialog_rating_review_button_submit)
        val button_cancel = activity.dialogRateRider!!.findViewById<Button>(R.id.dialog_rating_review_button_cancel)

        val formatter = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.0")

        // The label fills the title format, and its lowercase form (for example "rider") fills the
        // subtitle.
        textView_title.text = activity.getString(R.string.label_title_rate_your, label)
        textView_subtitle.text = activity.getString(R.string.label_title_rate_experience, label.toLowerCase())

        simpleratingbar_rating.setOnRatingBarChangeListener(RatingBarChangeListener(simpleratingbar_rating))

        button_submit.setOnClickListener(RatingSubmitListener(this, rider_id, res_id, simpleratingbar_rating, edittext_review))

        button_cancel.setOnClickListener(RatingCancelListener(this))

        // The back key may cancel the dialog, but touches outside it are ignored.
        activity.dialogRateRider!!.setCancelable(true)
        activity.dialogRateRider!!.setCanceledOnTouchOutside(false)

        try {
            activity.dialogRateRider!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
