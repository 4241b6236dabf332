/*
 * Applies the merchant-review lookup response to the order-details screen. A "success" status
 * stores data.rating on the activity and marks the merchant as reviewed. Any other status resets
 * the activity to unreviewed with a rating of 0.0. The stored state then decides whether the
 * rate-merchant button or the read-only rating bar is visible, and the progress indicator is
 * hidden last.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import android.widget.Button
import androidx.appcompat.widget.AppCompatRatingBar
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader

class GetMerchantReviewResponseLambda(private val lambda: GetMerchantReviewLambda, private val response: String?) {

    operator fun invoke() {
        val reader = JsonReader(StringReader(response))
        // Lenient mode lets the reader accept loosely formed JSON in the response text.
        reader.isLenient = true

        val parser = JsonParser()
        val parse = parser.parse(reader)
        val objectRating = parse.asJsonObject

        val status = objectRating.get("status").asString
        if (status == "success") {
            val dataRating = objectRating.get("data").asJsonObject
            val ratingD = dataRating.get("rating").asDouble

            lambda.activity.isMerchantReviewed = true
            lambda.activity.merchantRating = ratingD
        } else {
            val message = objectRating.get("message").asString
            val title = objectRating.get("title").asString

            // The "Please try again!" message gets no dialog, so in that case the screen silently
            // falls back to showing the rate button. Any other message is shown with its title.
            if (message != "Please try again!") {
                lambda.activity.showDialog_APIError("", "", true, message, title, "", "OK")
            }
            lambda.activity.isMerchantReviewed = false
            lambda.activity.merchantRating = 0.0
        }

        // Reads the activity fields just set, so the view follows the stored state. For example, a
        // rating of 4.0 hides the button and shows the bar with 4 stars.
        if (lambda.activity.isMerchantReviewed) {
            lambda.activity.findViewById<Button>(R.id.edfood_log_details_button_rate_merchant).visibility = View.GONE
            lambda.activity.findViewById<AppCompatRatingBar>(R.id.edfood_log_details_ratingBar_merchant).visibility = View.VISIBLE
            lambda.activity.findViewById<AppCompatRatingBar>(R.id.edfood_log_details_ratingBar_merchant).rating = lambda.activity.merchantRating.toFloat()
        } else {
            lambda.activity.findViewById<Button>(R.id.edfood_log_details_button_rate_merchant).visibility = View.VISIBLE
            lambda.activity.findViewById<AppCompatRatingBar>(R.id.edfood_log_details_ratingBar_merchant).visibility = View.GONE
        }
        lambda.activity.hideProgress()
    }

}
