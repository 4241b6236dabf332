package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class DeliveryDetailsResponseHandler(
    private val activity: EDExpressConfirmBookingActivity,
    private val params: String,
    private val deliveryID: String
) : Function1<String, Unit> {

    override fun invoke(p1: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            val response = p1

            Timber.d("URL: /api/edexpress/delivery/details")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")

            // This parse is strict, unlike the lenient reader used for the create response.
            val jsonResult = JsonParser().parse(response).asJsonObject
            val status = jsonResult.get("status").asString

            if ("success" == status) {
                val data = jsonResult.get("data").asJsonObject
                // This shadows the outer status string. Here it is the delivery's status object.
                val status = data.get("status").asJsonObject
                val deliveryStatus = status.get("delivery_status").asInt
                val statusText = status.get("status_text").asString

                when (deliveryStatus) {
                    // Status 3 is handled as a cancellation: the search dialog closes and the
                    // reason is shown.
                    3 -> {

                        activity.hideDialog_riderSearch()
                        val reason = status.get("cancellation_reason").asString
                        activity.showDialog_bookingCancelled(reason)

                    }
                    else -> {

                        // This covers a missing key, JSON null and an empty object. Returning ends
                        // only this launch block and leaves the rider-search dialog open while no
                        // rider is assigned.
                        if (data.get("assigned_rider") == null ||
                            data.get("assigned_rider").toString() == "" ||
                            data.get("assigned_rider").toString() == "{}" ||
                            data.get("assigned_rider").toString() == "null") {
                            return@launch
                        }

                        // The search dialog closes only once a rider is known.
                        activity.hideDialog_riderSearch()

                        val pickupLat = data.get("pick_up_lat").asString
                        val pickupLng = data.get("pick_up_lng").asString

                        val assignedRider = data.get("assigned_rider").asJsonObject
                        val rider = assignedRider.get("rider").asJsonObject
                        val riderName = rider.get("first_name").asString + " " + rider.get("last_name").asString
                        val riderRating = rider.get("ed_express_rating").asString
                        val vehicle = rider.get("rider_vehicle").asJsonObject.get("assign_vehicle").asJsonObject
                        val vehicleDetails = vehicle.get("vehicle_name").asString + " " + vehicle.get("plate_no").asString
                        // These stay empty when rider_location is missing, null or {}, and are
                        // passed on as empty strings.
                        var riderLat = ""
                        var riderLng = ""
                        // The same missing, null and {} checks as for assigned_rider are applied
                        // before rider_location is read as an object.
                        if (rider.get("rider_location") != null &&
                            rider.get("rider_location").toString() != "" &&
                            rider.get("rider_location").toString() != "{}" &&
                            rider.get("rider_location").toString() != "null") {
                            val riderLocation = rider.get("rider_location").asJsonObject
                            riderLat = riderLocation.get("latitude").asString
                            riderLng = riderLocation.get("longitude").asString
                        }

                        activity.getRiderLocationETA("", riderRating, riderName, vehicleDetails, riderLat, riderLng, pickupLat, pickupLng, deliveryID)
                    }

                }


            } else {
                val errMsg = jsonResult.get("message").asString
                val title = jsonResult.get("title").asString
                activity.showDialog_APIError("", "", true, errMsg, title, "", "OK")
            }
        }
    }
}
