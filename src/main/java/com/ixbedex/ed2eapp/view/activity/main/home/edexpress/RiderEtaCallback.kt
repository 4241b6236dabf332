/*
 * Turns a distance-matrix reply into the travel time shown in the rider-found dialog, reading the
 * rider details from the shared RiderFoundEtaRequest; any status other than "OK" shows "N/A"
 * instead.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import timber.log.Timber

internal class RiderEtaCallback(
    private val outer: RiderFoundEtaRequest,
    private val urlDistanceMatrix: String
) : Function1<String?, Unit> {

    override fun invoke(s: String?) {
        Timber.d("URL: $urlDistanceMatrix")
        Timber.d("RESPONSE: $s")

        val jsonResult = JsonParser().parse(s).asJsonObject
        if (jsonResult.get("status").asString == "OK") {
            // Only the first row and its first element are read, and the duration's display text
            // is passed on unchanged.
            val rows = jsonResult.get("rows").asJsonArray.get(0).asJsonObject
            val elements = rows.get("elements").asJsonArray.get(0).asJsonObject
            val duration = elements.get("duration").asJsonObject.get("text").asString

            outer.activity.showDialog_riderFound("",outer.riderRating, outer.riderName, outer.vehicleDetails, duration, outer.deliveryId)
        } else {
            outer.activity.showDialog_riderFound("",outer.riderRating, outer.riderName, outer.vehicleDetails, "N/A", outer.deliveryId)
        }
    }
}
