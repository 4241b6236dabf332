/*
 * Handles the order-details response. On success it passes the whole JSON object to setData, then
 * checks the activity's currentOrderStatus to decide what happens next. A delivered order chains
 * into the rider-review request; otherwise progress is hidden here. Failure shows the server's
 * message and title.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader

class GetOrderDetailsResponseLambda(private val lambda: GetOrderDetailsLambda, private val response: String?) {

    operator fun invoke() {
        val reader = JsonReader(StringReader(response))
        reader.isLenient = true

        val parser = JsonParser()
        val parse = parser.parse(reader)
        val objectRating = parse.asJsonObject

        val status = objectRating.get("status").asString
        if (status == "success") {
            lambda.activity.setData(objectRating)

            // Delivery is matched as either "6" or "Delivered". Only in that case is progress left
            // showing while the rider review is fetched with the stored user_id and booked id.
            if (lambda.activity.currentOrderStatus == "6" || lambda.activity.currentOrderStatus == "Delivered") {
                lambda.activity.getRiderReview(lambda.activity.preference.getString("user_id"), lambda.bookedId)
            } else {
                lambda.activity.hideProgress()
            }
        } else {
            val message = objectRating.get("message").asString
            val title = objectRating.get("title").asString

            lambda.activity.showDialog_APIError("", "", true, message, title, "", "OK")
            lambda.activity.hideProgress()
        }
    }
}
