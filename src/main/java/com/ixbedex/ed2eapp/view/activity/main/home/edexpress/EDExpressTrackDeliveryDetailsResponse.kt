/*
 * Parses the delivery-details reply for one booking and applies it to the tracking screen. The
 * single function reads the top-level status string. On success it branches on the numeric
 * delivery_status to show a cancellation dialog, start the completion flow or just record the
 * status. It then fills the booking labels and sets rider labels, coordinates and map markers,
 * depending on whether a rider is assigned. All results go into views and fields of the passed
 * EDExpressTrackDeliveryActivity, so its layout, preference store, bottom sheet and shake detector
 * must exist first.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import timber.log.Timber

/**
 * requestParams is only logged, and bookedID is passed on to the analytics bundle, the rating
 * request and the rider-found dialog. There is no try/catch, so a parse error or a missing field
 * throws to the caller.
 */
internal fun handleDeliveryDetailsResponse(
    activity: EDExpressTrackDeliveryActivity,
    requestParams: Any?,
    bookedID: String,
    response: String
) {
    // The progress indicator is hidden before any parsing, so it is dismissed even when the
    // parsing below throws.
    activity.hideProgress()

    Timber.d("URL: /api/edexpress/delivery/details")
    Timber.d("PARAMS: $requestParams")
    Timber.d("RESPONSE: $response")

    val reader = JsonReader(StringReader(response))
    // Lenient mode lets the reader accept loosely formed JSON, such as unquoted names or
    // single-quoted strings, instead of failing.
    reader.isLenient = true
    val jsonParser = JsonParser()
    val jsonElement = jsonParser.parse(reader)
    // asJsonObject throws if the reply's top-level value is an array or a primitive.
    val jsonObject = jsonElement.asJsonObject
    val status = jsonObject.get("status").asString

    // Only the exact string "success" enters this branch, and every other value falls through to
    // the error dialog at the end.
    if (status == "success") {
        val data = jsonObject.get("data")
        val dataObject = data.asJsonObject
        // The delivery state sits in a nested object that is also keyed status, inside data,
        // separate from the top-level status string.
        val delivery = dataObject.get("status")
        val deliveryObject = delivery.asJsonObject
        val deliveryStatus = deliveryObject.get("delivery_status").asInt
        val statusText = deliveryObject.get("status_text").asString
        // The status text is shown for every delivery status, before the branch below runs.
        val statusTextView = activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder)
        statusTextView.text = statusText

        when (deliveryStatus) {
            3 -> {
                //cancelled
                var cancellationReason = ""
                // A JSON null is a JsonNull whose text is "null", and the last test keeps asString
                // from being called on it, which would throw.
                if(deliveryObject["cancellation_reason"] != null &&
                    deliveryObject["cancellation_reason"].toString() != "" &&
                    deliveryObject["cancellation_reason"].toString() != "{}" &&
                    deliveryObject["cancellation_reason"].toString() != "null"){
                    cancellationReason = deliveryObject["cancellation_reason"].asString
                }
                // When no usable reason was found, the initial value of cancellationReason is
                // passed unchanged.
                activity.showDialog_bookingCancelled(cancellationReason)
            }

            9 -> {
                //completed
                activity.selectedDeliveryStatus = deliveryStatus

                // user_data is kept in preferences as a JSON string and must hold first_name and
                // last_name, or the asString calls below throw.
                val profileElement = jsonParser.parse(activity.preference.getString("user_data"))
                val profileObject = profileElement.asJsonObject

                val params = Bundle()
                params.putString("customer_id", activity.preference.getString("user_id"))
                params.putString("booked_id", bookedID)
                params.putString("first_name", profileObject["first_name"].asString)
                params.putString("last_name", profileObject["last_name"].asString)
                // total is read with asString, so a numeric JSON value arrives as its decimal
                // text.
                params.putString("total", dataObject["total"].asString)

                activity.logFBEvent("EDExpress Complete Delivery", params)

                // For EDPAY and EDPOINTS the bottom sheet collapses, the shake prompt appears and
                // shake detection starts. Any other method goes straight to the rating request,
                // which needs assigned_rider.rider.id.
                when (dataObject["payment_method"].asString) {
                    "EDPAY" -> {
                        val sheetButton = activity.findViewById<ImageView>(R.id.bottom_sheet_map_tracking_edexpress_imageview_holder)
                        sheetButton.setImageResource(R.drawable.ic_up_arrow_black)
                        activity.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        val shakePopup = activity.findViewById<View>(R.id.edexpress_maps_layout_shake_popup)
                        shakePopup.visibility = View.VISIBLE
                        val mSensorManager =
                            activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                        // The shake detector is started with the system SensorManager fetched just
                        // above.
                        activity.shakeDetector.start(mSensorManager)
                    }
                    "EDPOINTS" -> {
                        val sheetButton = activity.findViewById<ImageView>(R.id.bottom_sheet_map_tracking_edexpress_imageview_holder)
                        sheetButton.setImageResource(R.drawable.ic_up_arrow_black)
                        activity.sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        val shakePopup = activity.findViewById<View>(R.id.edexpress_maps_layout_shake_popup)
                        shakePopup.visibility = View.VISIBLE
                        val mSensorManager =
                            activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
                        activity.shakeDetector.start(mSensorManager)
                    }
                    else -> {
                        // The rate-rider dialog first, unless the rider is rated: then the history.
                        activity.initAPIGetRating(bookedID, dataObject["assigned_rider"].asJsonObject["rider"].asJsonObject["id"].asString)
                    }
                }
            }

            // These statuses are only recorded. The screen changes for them, including the
            // rider-found dialog for status 2, come from the rider section below.
            1,2,4,5,6,7,8 -> {
                activity.selectedDeliveryStatus = deliveryStatus
            }

            else -> {
                // An unlisted status, for example 0 or 10, resets the selection to 0 and returns
                // to the previous screen. The booking and map code below still runs afterwards.
                activity.selectedDeliveryStatus = 0 //NONE
                activity.showToast_short("Unable to process booking")
                activity.initPreviousActivity()
            }
        }


        //booked details
        val bookDetailsID = dataObject["id"].asInt
        // The booking labels are filled for every status, including cancelled. For example, id
        // 1052 gives "Booking ID - 1052".
        val bookDetailsTotal = dataObject["total"].asString
        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_booking_id).text =
            "Booking ID - " + bookDetailsID
        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_amount).text =
            bookDetailsTotal

        // Uses the same presence test as cancellation_reason, and also requires a JSON object.
        // Without a rider, the rider labels are cleared and only the markers are updated.
        if (dataObject["assigned_rider"] != null &&
            dataObject["assigned_rider"].isJsonObject &&
            dataObject["assigned_rider"].toString() != "" &&
            dataObject["assigned_rider"].toString() != "{}" &&
            dataObject["assigned_rider"].toString() != "null"
        ) {
            //has rider

            val pickUpLat = dataObject["pick_up_lat"].asString
            val pickUpLng = dataObject["pick_up_lng"].asString

            val dropOffLat =  dataObject["drop_off_lat"].asString
            val dropOffLng =  dataObject["drop_off_lng"].asString
            val pickUpLocation = dataObject["pick_up_location"].asString
            activity.pickUpAddress = pickUpLocation
            val dropOffLocation = dataObject["drop_off_location"].asString
            activity.dropOffAddress = dropOffLocation

            //rider details
            val assigned_rider = dataObject["assigned_rider"]
            val rider = assigned_rider.asJsonObject["rider"]
            val riderObject = rider.asJsonObject
            // The id is read as an Int here and turned back into a string for listenRiderLocation.
            val riderID  = riderObject["id"].asInt
            val riderName = riderObject["first_name"].asString + " " + riderObject["last_name"].asString
            val riderRating = riderObject["ed_express_rating"].asString
            val assignVehicle = riderObject["rider_vehicle"].asJsonObject["assign_vehicle"]
            val vehicleName = assignVehicle.asJsonObject["vehicle_name"].asString
            val vehicleNumberPlate = assignVehicle.asJsonObject["plate_no"].asString

            var riderLatitude= ""
            var riderLongitude= ""
            // rider_location is optional. Without it the rider coordinates stay as the empty
            // strings set above and are passed that way to the rider-found dialog.
            if(riderObject["rider_location"] != null &&
                riderObject["rider_location"].toString() != "" &&
                riderObject["rider_location"].toString() != "{}" &&
                riderObject["rider_location"].toString() != "null"){
                val riderLocation = riderObject["rider_location"].asJsonObject
                riderLatitude = riderLocation["latitude"].asString
                riderLongitude = riderLocation["longitude"].asString
            }

            activity.findViewById<TextView>(R.id.edexpress_track_delivery_textview_rider_name).text = riderName
            activity.findViewById<TextView>(R.id.edexpress_track_delivery_textview_rider_details).text = "$vehicleName $vehicleNumberPlate"
            activity.riderInfoName = riderName
            activity.riderInfoDetails = "$vehicleName $vehicleNumberPlate"

            activity.mPickUpLatETA = pickUpLat
            activity.mPickUpLngETA = pickUpLng
            activity.mDropOffLatETA = dropOffLat
            activity.mDropOffLngETA = dropOffLng

            activity.pickUpCoordinates = LatLng(pickUpLat.toDouble(),pickUpLng.toDouble())
            activity.dropOffCoordinates = LatLng(dropOffLat.toDouble(),dropOffLng.toDouble())

            // updateMarkers is called only after both coordinate fields have been assigned.
            activity.updateMarkers()
            // The live-location subscription is keyed by the rider id as a string.
            activity.listenRiderLocation(riderID.toString())

            if(deliveryStatus == 2){
                // The flag is set before the dialog opens, so later status-2 replies handled by
                // the same activity skip the dialog. The ETA argument is passed empty.
                if(!activity.isRiderAlreadyFound){
                    activity.isRiderAlreadyFound = true
                    activity.riderFoundDialog_getRiderLocationETA("", riderRating,
                        riderName, "$vehicleName $vehicleNumberPlate", riderLatitude, riderLongitude, pickUpLat, pickUpLng, bookedID)
                }
            }

        } else {
            //has no rider

            activity.findViewById<TextView>(R.id.edexpress_track_delivery_textview_rider_name).text = ""
            // The rider labels are blanked, so a rider shown by an earlier reply does not remain
            // on screen.
            activity.findViewById<TextView>(R.id.edexpress_track_delivery_textview_rider_details).text = ""

            // This branch sets the addresses, coordinates and markers as above, but leaves the ETA
            // fields and the rider location subscription untouched.
            val pickUpLat = dataObject["pick_up_lat"].asString
            val pickUpLng = dataObject["pick_up_lng"].asString
            val dropOffLat =  dataObject["drop_off_lat"].asString
            val dropOffLng =  dataObject["drop_off_lng"].asString
            val pickUpLocation = dataObject["pick_up_location"].asString
            activity.pickUpAddress = pickUpLocation
            val dropOffLocation = dataObject["drop_off_location"].asString
            activity.dropOffAddress = dropOffLocation

            activity.pickUpCoordinates = LatLng(pickUpLat.toDouble(),pickUpLng.toDouble())
            activity.dropOffCoordinates = LatLng(dropOffLat.toDouble(),dropOffLng.toDouble())

            activity.updateMarkers()

        }
    } else {
        // A failure reply must carry message and title strings, or asString throws before the
        // dialog can be shown.
        activity.showDialog_APIError("", "", true, jsonObject["message"].asString, jsonObject["title"].asString, "", "OK")
    }
}
