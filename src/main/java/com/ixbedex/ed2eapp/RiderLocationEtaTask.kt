/*
 * Runs when a rider is found. It asks the Google Distance Matrix service for the travel time from
 * the rider to the pickup point, then shows the rider-found dialog. apiInterface.parseGoogle takes
 * a success lambda and a trailing error lambda. Every path ends in one showDialog_riderFound call:
 * the duration text when the reply status is "OK", and "N/A" on any other status, a request error
 * or empty rider coordinates.
 */
package com.ixbedex.ed2eapp

import com.google.gson.JsonParser
import timber.log.Timber

class RiderLocationEtaTask(
    private val activity: MainActivity,
    private val riderLat: String,
    private val riderLng: String,
    private val riderRating: String,
    private val riderName: String,
    private val vehicleDetails: String,
    private val deliveryID: String,
    private val pickupLat: String,
    private val pickupLng: String
) : Runnable {

    override fun run() {
        val latLng: String = riderLat
        val lng: String = riderLng
        // Only the rider coordinates are checked. Empty pickup coordinates are still sent, and the
        // service's status decides the result.
        if (latLng != "" && lng != "") {
            // Coordinates are inserted as given, for example origins=14.5,121.0, with
            // units=metric.
            val url: String = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=" + riderLat + "," + riderLng + "&destinations=" + pickupLat + "," + pickupLng + "&key=" + activity.apiKey
            activity.apiInterface.parseGoogle(url, { response ->
                // Keep the API key out of the log
                Timber.d("URL: ${url.substringBefore("&key=")}")
                Timber.d("RESPONSE: $response")
                // The response is parsed here for status and again below for the duration.
                val status = JsonParser().parse(response).asJsonObject["status"].asString
                if (status == "OK") {
                    // Reads rows[0].elements[0].duration.text, a readable string such as "12
                    // mins", from the first origin and destination pair.
                    val jDuration =
                        JsonParser().parse(response).asJsonObject["rows"].asJsonArray.get(0).asJsonObject["elements"].asJsonArray.get(
                            0
                        ).asJsonObject["duration"].asJsonObject["text"].asString

                    activity.showDialog_riderFound(
                        "",
                        riderRating,
                        riderName,
                        vehicleDetails,
                        jDuration,
                        deliveryID
                    )

                } else {
                    activity.showDialog_riderFound(
                        "",
                        riderRating,
                        riderName,
                        vehicleDetails,
                        "N/A",
                        deliveryID
                    )
                }

            }) { error ->
                Timber.d("RESPONSE (ERROR): $error")
                activity.showDialog_riderFound(
                    "",
                    riderRating,
                    riderName,
                    vehicleDetails,
                    "N/A",
                    deliveryID
                )
            }

        } else {
            activity.showDialog_riderFound(
                "",
                riderRating,
                riderName,
                vehicleDetails,
                "N/A",
                deliveryID
            )
        }
    }
}
