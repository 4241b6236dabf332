/*
 * Handles the delivery details response for one delivery and uses the delivery status to choose
 * what the activity shows next. The work runs in the activity's coroutine scope on the main
 * dispatcher. It hides the progress indicator, logs the request, and parses the body leniently
 * with Gson. The result is one of four outcomes: the cancelled dialog, the rider-search dialog,
 * the tracking screen, or rider and pickup data passed to getRiderLocationETA. A status other than
 * success shows the server's title and message. A runtime exception while reading shows a generic
 * error instead.
 */
package com.ixbedex.ed2eapp

import android.content.Intent

import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressTrackDeliveryActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * params is used only in the log lines. deliveryID is passed to the rider-search dialog, the
 * tracking screen and the ETA request.
 */
internal class MainActivityDeliveryDetailsCallback(
    private val activity: MainActivity,
    private val params: String,
    private val deliveryID: String
) : (String) -> Unit {
    override fun invoke(response: String) {
        // Running on Dispatchers.Main keeps the dialog and activity calls below on the UI thread,
        // whichever thread invoke is called on.
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()
            Timber.d("URL: /api/edexpress/delivery/details")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")
            val responseReader = JsonReader(StringReader(response))
            // Lenient mode lets the reader accept input that strict parsing rejects, such as
            // unquoted names or single-quoted strings.
            responseReader.isLenient = true
            val responseParser = JsonParser()
            // Any runtime exception from reading the response is caught here: a wrong element
            // type, a missing key read as null, malformed JSON or a non-numeric status code.
            try {
                val responseData = responseParser.parse(responseReader).asJsonObject
                val status = responseData.get("status").asString
                if (status == "success") {
                    val data = responseData.get("data").asJsonObject
                    val bookingStatus = data.get("status").asJsonObject
                    val statusCode = bookingStatus.get("delivery_status").asInt
                    val statusMessage = bookingStatus.get("status_text").asString
                    // For example, delivery_status 3 hides the rider search and shows
                    // cancellation_reason, and 1 shows the rider search. Every other code goes on
                    // to check for an assigned rider.
                    when (statusCode) {
                        3 -> {
                            activity.hideDialog_riderSearch()
                            val cancellationReason = bookingStatus.get("cancellation_reason").asString
                            activity.showDialog_bookingCancelled(cancellationReason)
                        }
                        1 -> {
                            activity.showDialog_riderSearch(deliveryID)
                        }
                        else -> {
                            // A missing, non-object or empty ({}) assigned_rider counts as no
                            // rider yet. In that case any code other than 1 and 3 shows the rider
                            // search again.
                            if (data.get("assigned_rider") == null || !data.get("assigned_rider").isJsonObject || data.get("assigned_rider").toString() == "" || data.get("assigned_rider").toString() == "{}" || data.get("assigned_rider").toString() == "null") {
                                activity.showDialog_riderSearch(deliveryID)
                            } else {
                                activity.hideDialog_riderSearch()
                                when (statusCode) {
                                    // Codes 4 to 8 clear the activity's mDeliveryID and open the
                                    // tracking screen with deliveryID under the booked_id extra.
                                    6, 4, 5, 7, 8 -> {
                                        activity.mDeliveryID = ""
                                        val goToTrackDelivery = Intent(activity, EDExpressTrackDeliveryActivity::class.java)
                                        goToTrackDelivery.putExtra("booked_id", deliveryID)
                                        activity.startActivity(goToTrackDelivery)
                                        activity.overridePendingTransition(
                                            R.anim.slide_in_right,
                                            R.anim.slide_out_left
                                        )
                                    }
                                    else -> {
                                        // Any other code, such as 2, reads the pickup and rider
                                        // details. A missing field here throws and is handled by
                                        // the catch below.
                                        val pickupLatitude = data.get("pick_up_lat").asString
                                        val pickupLongitude = data.get("pick_up_lng").asString
                                        val assignedRiderData = data.get("assigned_rider").asJsonObject
                                        val rider = assignedRiderData.get("rider").asJsonObject
                                        val riderLastName = rider.get("last_name").asString
                                        val riderFirstName = rider.get("first_name").asString
                                        // For example, first_name "A" and last_name "B" give "A
                                        // B". The vehicle name and plate number are joined the
                                        // same way.
                                        val riderName = "$riderFirstName $riderLastName"
                                        val riderRating = rider.get("ed_express_rating").asString
                                        val riderVehicle = rider.get("rider_vehicle").asJsonObject.get("assign_vehicle").asJsonObject
                                        val riderVehicleModel = riderVehicle.get("vehicle_name").asString
                                        val riderVehicleNumber = riderVehicle.get("plate_no").asString
                                        val riderVehicleDetails = "$riderVehicleModel $riderVehicleNumber"
                                        // Rider location stays empty when the rider has not reported one yet
                                        var riderLatitude = ""
                                        var riderLongitude = ""
                                        // If rider_location is absent, JSON null or {}, latitude
                                        // and longitude are passed on as empty strings.
                                        if (rider.get("rider_location") != null && rider.get("rider_location").toString() != "" && rider.get("rider_location").toString() != "{}" && rider.get("rider_location").toString() != "null") {
                                            val riderLocation = rider.get("rider_location").asJsonObject
                                            riderLatitude = riderLocation.get("latitude").asString
                                            riderLongitude = riderLocation.get("longitude").asString
                                        }
                                        // The first argument is always empty. The rest are the
                                        // strings built above, the pickup coordinates and
                                        // deliveryID.
                                        activity.getRiderLocationETA("", riderRating, riderName, riderVehicleDetails, riderLatitude, riderLongitude, pickupLatitude, pickupLongitude, deliveryID)
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // A non-success body must carry message and title. If either is missing, the
                    // read throws into the catch below.
                    val errorMessage = responseData.get("message").asString
                    val errorTitle = responseData.get("title").asString
                    activity.showDialog_APIError("", "", true, errorMessage, errorTitle, "", "OK")
                }
            }
            catch (exception: RuntimeException) {
                // The dialog shows a readable message and the Crashlytics key holds the response body.
                activity.showDialog_APIError(
                    "",
                    "",
                    true,
                    "The server response could not be read. Please try again.",
                    "Something went wrong!",
                    "",
                    "OK"
                )
                // setCustomKey replaces any earlier value stored under parse_error, so only the
                // latest unreadable body is kept.
                FirebaseCrashlytics.getInstance().setCustomKey("parse_error", response)
            }
        }
    }
}
