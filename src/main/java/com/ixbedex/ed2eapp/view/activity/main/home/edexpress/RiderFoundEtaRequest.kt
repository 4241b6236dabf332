/*
 * Asks Google's Distance Matrix service, through the activity's API interface, for metric travel
 * from the rider's coordinates to the pickup coordinates. Both callbacks get this object so they
 * can reach the rider's details.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

class RiderFoundEtaRequest internal constructor(internal val activity: EDExpressTrackDeliveryActivity, private val riderLat: String, private val riderLng: String, internal val riderRating: String, internal val riderName: String, internal val vehicleDetails: String, internal val deliveryId: String, private val pickupLat: String, private val pickupLng: String) : Runnable {
    override fun run() {
        // With either rider coordinate empty, no request is sent and the dialog opens at once with
        // "N/A".
        if (riderLat != "" && riderLng != "") {
            val url = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=$riderLat,$riderLng&destinations=$pickupLat,$pickupLng&key=" + activity.apiKey
            activity.apiInterface.parseGoogle(url, RiderEtaCallback(this, url), RiderEtaErrorCallback(this))
        } else {
            activity.showDialog_riderFound("", riderRating, riderName, vehicleDetails, "N/A", deliveryId)
        }
    }

}
