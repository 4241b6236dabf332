/*
 * Works out the rider's travel time to the pickup point, then shows the rider-found dialog with
 * the rider's rating, name, vehicle and delivery ID. It queries the Google Distance Matrix API
 * from the rider's coordinates to the pickup coordinates and uses the first duration text as the
 * ETA. A missing rider position, a non-OK status and a request error each show the same dialog
 * with "N/A" instead.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import timber.log.Timber

internal class RiderLocationEtaRunnable(
    private val activity: EDExpressConfirmBookingActivity,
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
        // Coordinates arrive as strings, and an empty latitude or longitude means there is no
        // rider position, so the request is skipped.
        if (riderLat != "" && riderLng != "") {
            val url = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric" +
                    "&origins=$riderLat,$riderLng&destinations=$pickupLat,$pickupLng&key=${activity.apiKey}"
            activity.apiInterface.parseGoogle(url, { response ->
                Timber.d("URL: $url")
                Timber.d("RESPONSE: $response")
                val jsonResult = JsonParser().parse(response).asJsonObject
                val status = jsonResult.get("status").asString
                if ("OK" == status) {
                    // Reads rows[0].elements[0].duration.text, the readable duration for the
                    // single origin and destination pair, such as "12 mins".
                    val eta = jsonResult.get("rows").asJsonArray[0].asJsonObject.get("elements")
                        .asJsonArray[0].asJsonObject.get("duration").asJsonObject.get("text").asString
                    activity.showDialog_riderFound("", riderRating, riderName, vehicleDetails, eta, deliveryID)
                } else {
                    // A non-OK top-level status still shows the rider found, only without an ETA.
                    activity.showDialog_riderFound("", riderRating, riderName, vehicleDetails, "N/A", deliveryID)
                }
            }, { e ->
                Timber.d("RESPONSE (ERROR): $e")
                activity.showDialog_riderFound("", riderRating, riderName, vehicleDetails, "N/A", deliveryID)
            })
        } else {
            activity.showDialog_riderFound("", riderRating, riderName, vehicleDetails, "N/A", deliveryID)
        }
    }
}
