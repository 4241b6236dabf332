/*
 * Applies the rider-review lookup response. Success stores data.rating and marks the rider as
 * reviewed; other statuses reset the activity to unreviewed with 0.0. The stored state then
 * toggles between the rate-rider button and a read-only rating bar. Unlike the merchant handler,
 * it leaves progress running and finally requests the merchant review with the same ids.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatRatingBar
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader

class GetRiderReviewResponseLambda(private val lambda: GetRiderReviewLambda, private val response: String?) {

    operator fun invoke() {
        val reader = JsonReader(StringReader(response))
        reader.isLenient = true

        val parser = JsonParser()
        val parse = parser.parse(reader)
        val objectRating = parse.asJsonObject

        val status = objectRating.get("status").asString
        if (status == "success") {
            val dataRating = objectRating.get("data").asJsonObject
            val ratingD = dataRating.get("rating").asDouble

            lambda.activity.isRiderReviewed = true
            lambda.activity.riderRating = ratingD
        } else {
            val message = objectRating.get("message").asString
            val title = objectRating.get("title").asString

            // The "Please try again!" message is not shown, while other messages get an error
            // dialog. Both cases still reset the rider state.
            if (message != "Please try again!") {
                lambda.activity.showDialog_APIError("", "", true, message, title, "", "OK")
            }
            lambda.activity.isRiderReviewed = false
            lambda.activity.riderRating = 0.0
        }

        // For example, a rating of 3.5 hides the button and shows 3.5 stars, while a failed lookup
        // shows the button and hides the bar.
        if (lambda.activity.isRiderReviewed) {
            lambda.activity.findViewById<Button>(R.id.edfood_log_details_button_rate_rider).visibility = View.GONE
            lambda.activity.findViewById<AppCompatRatingBar>(R.id.edfood_log_details_ratingBar_rider).visibility = View.VISIBLE
            lambda.activity.findViewById<AppCompatRatingBar>(R.id.edfood_log_details_ratingBar_rider).rating = lambda.activity.riderRating.toFloat()
        } else {
            lambda.activity.findViewById<Button>(R.id.edfood_log_details_button_rate_rider).visibility = View.VISIBLE
            lambda.activity.findViewById<AppCompatRatingBar>(R.id.edfood_log_details_ratingBar_rider).visibility = View.GONE
        }
        // Called after either outcome, so the merchant section is always requested after the rider
        // section is updated.
        lambda.activity.getMerchantReview(lambda.customerId, lambda.bookedOrderId)
    }
}
