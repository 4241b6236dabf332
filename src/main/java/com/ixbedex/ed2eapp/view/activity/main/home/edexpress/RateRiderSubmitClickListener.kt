/*
 * Handles the rate-rider dialog's submit button by hiding the dialog and collecting the user ID,
 * rating and trimmed review. It passes these, with the runnable's IDs, to the activity's
 * initAPICreateRating.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.EditText
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.iarcuschin.simpleratingbar.SimpleRatingBar

class RateRiderSubmitClickListener(private val runnable: RateRiderRunnable, private val ratingBar: SimpleRatingBar, private val reviewEditText: EditText) : OnSingleClickListener() {
    override fun onSingleClick(view: View) {
        runnable.activity.hideDialog_rateRider()

        // The activity's preference must be non-null here, or the !! throws.
        val userID = runnable.activity.preference!!.getString("user_id")
        // The float is sent as text, so four stars becomes "4.0".
        val rating = ratingBar.rating.toString()
        val review = reviewEditText.text.toString().trim()
        val deliveryID = runnable.deliveryID
        val reviewID = runnable.reviewID
        val reviewType = runnable.reviewType

        runnable.activity.initAPICreateRating(userID, deliveryID, reviewID, reviewType, rating, review)
    }
}
