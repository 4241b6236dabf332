/*
 * Handles the response from the rating-details request on the Main dispatcher. It hides the
 * progress indicator, logs the request and response, and parses the body as a JSON object. When
 * status is "success", the returned rating is shown in the rating bar and the rate-rider button is
 * hidden. Any other status shows an error dialog built from the response's message and title,
 * unless the message is the generic retry text. It then hides the rating bar and shows the button,
 * so the user can still rate.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import android.widget.Button
import android.widget.RatingBar

import androidx.appcompat.widget.AppCompatRatingBar

import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

internal class RatingResponseHandler (val activity: EDExpressDeliveryHistoryActivity, private val params: String) : (String) -> Unit {
    override fun invoke(response: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()
            Timber.d("URL: /api/edexpress/rate/review/details")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")
            // Lenient mode lets the parser accept JSON that is not strictly valid, but the top
            // level must still be an object.
            val reader = JsonReader(StringReader(response))
            reader.isLenient = true
            val parser = JsonParser().parse(reader)
            val responseMain = parser.asJsonObject

            val responseStatus = responseMain.get("status")

            // Only the exact string "success" counts as success; any other status takes the error
            // branch.
            if (responseStatus.asString == "success") {
                val responseData = responseMain.get("data").asJsonObject
                val responseRating = responseData.get("rating")

                // The rating is read as a string and converted later, so a JSON value of 4.5 or
                // "4.5" both become 4.5f.
                val ratingValue = responseRating.asString

                // This coroutine already runs on the main thread, so runOnUiThread runs the block
                // at once.
                activity.runOnUiThread {
                    activity.findViewById<AppCompatRatingBar>(R.id.edexpress_delivery_history_ratingbar_rating).apply {
                        visibility = View.VISIBLE
                    }

                    activity.findViewById<AppCompatRatingBar>(R.id.edexpress_delivery_history_ratingbar_rating).apply {
                        rating = ratingValue.toFloat()
                    }

                    activity.findViewById<Button>(R.id.edexpress_delivery_history_button_rate_rider).apply {
                        visibility = View.GONE
                    }
                }
            } else {
                // Both message and title must be present, because asString is called straight on
                // each get result.
                val responseMessage = responseMain.get("message")
                val responseMessageValue = responseMessage.asString
                val responseMessage2 = responseMain.get("title")
                val responseMessageValue2 = responseMessage2.asString

                // The generic retry message shows no dialog
                if (responseMessageValue != "Please try again!") {
                    // The message goes into the fourth argument and the title into the fifth.
                    activity.showDialog_APIError("", "", true, responseMessageValue, responseMessageValue2, "", "OK")
                }
                // The visibility reset runs even when the retry message suppressed the dialog.
                activity.runOnUiThread {
                    activity.findViewById<RatingBar>(R.id.edexpress_delivery_history_ratingbar_rating).apply {
                        visibility = View.GONE
                    }

                    activity.findViewById<Button>(R.id.edexpress_delivery_history_button_rate_rider).apply {
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
