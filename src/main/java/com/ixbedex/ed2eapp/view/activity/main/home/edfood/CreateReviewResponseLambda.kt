/*
 * Parses the review-submit response and reports the outcome. A "success" status shows the
 * rate-submitted dialog with the rating and review held by the callback. Any other status shows
 * the server's message and title in an error dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader

class CreateReviewResponseLambda(private val lambda: CreateReviewLambda, private val response: String?) {

    operator fun invoke() {
        val reader = JsonReader(StringReader(response))
        reader.isLenient = true

        val parser = JsonParser()
        val parse = parser.parse(reader)
        val objectRating = parse.asJsonObject

        val status = objectRating.get("status").asString
        if (status == "success") {
            // The rating is held as a String, so toFloat() turns "4.5" into 4.5f for the dialog.
            lambda.activity.showDialog_rateSubmitted(lambda.rating.toFloat(), lambda.review)
        } else {
            val message = objectRating.get("message").asString
            val title = objectRating.get("title").asString
            lambda.activity.showDialog_APIError("", "", true, message, title, "", "OK")
        }
        // Runs after either branch, so progress ends on both success and error.
        lambda.activity.hideProgress()
    }

}
