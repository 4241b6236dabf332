/*
 * Fetches the rider's travel time from the Google Distance Matrix API and writes a matching status
 * line into the tracking bottom sheet. The rider's coordinates come in through the constructor,
 * while the destination coordinates and the API key are read from fields on the activity. The
 * delivery status picks the destination and, together with the API result, the text shown. The
 * success callback updates the view inside activity.launch(Dispatchers.Main). The error callback
 * sets fallback text directly.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class RiderLocationEtaTask(
    private val activity: EDExpressTrackDeliveryActivity,
    private val deliveryStatus: Int, private val riderLatETA:String, private val riderLngETA:String): Runnable
{
    override fun run() {
        // Both branches below assign it, so it is always set before use in the request and in the
        // log lines.
        lateinit var urlDistanceMatrix: String
        // Statuses 7, 8 and 9 measure from the rider's position to the drop-off point. All other
        // statuses measure from the rider's position to the pick-up point.
        if (deliveryStatus == 7 || deliveryStatus == 8 || deliveryStatus == 9) {
            // Coordinates and the key are joined into the query string exactly as given, with no
            // URL encoding.
            urlDistanceMatrix = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=" + riderLatETA + "," + riderLngETA + "&destinations=" + activity.mDropOffLatETA + "," + activity.mDropOffLngETA + "&key=" + activity.apiKey
        } else {
            urlDistanceMatrix = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=" + riderLatETA + "," + riderLngETA + "&destinations=" + activity.mPickUpLatETA + "," + activity.mPickUpLngETA + "&key=" + activity.apiKey
        }
        // parseGoogle is called with the URL, a success callback that receives the response text
        // and an error callback that receives the failure.
        activity.apiInterface.parseGoogle(urlDistanceMatrix, {
                response ->
            activity.launch(Dispatchers.Main) {
                Timber.d("URL: " + urlDistanceMatrix)
                Timber.d("RESPONSE: " + response)
                val parser = JsonParser()
                val element = parser.parse(response)
                val responseObj = element.asJsonObject
                val status = responseObj["status"]
                // Any status other than "OK", of the response or of its element, skips the ETA and
                // falls back to fixed messages.
                if (status.asString == "OK" && responseObj["rows"].asJsonArray[0].asJsonObject["elements"].asJsonArray[0].asJsonObject["status"].asString == "OK")
                {
                    // This walks rows[0].elements[0].duration.text, the readable duration string
                    // from the first origin and destination pair.
                    val rowsArray = responseObj["rows"]
                    val obj = rowsArray.asJsonArray.get(0)
                    val objElm = obj.asJsonObject
                    val eta = objElm["elements"]
                    val etaArray = eta.asJsonArray.get(0)
                    val etaJSONObj = etaArray.asJsonObject
                    val etaJSONObjDuration = etaJSONObj["duration"]
                    val etaJSONObjText = etaJSONObjDuration.asJsonObject
                    val etaETA = etaJSONObjText["text"]
                    val rideTimeETA = etaETA.asString

                    // Only statuses 4 and 7 use the duration text. For example, status 7 with a
                    // duration of "12 mins" shows "Rider will deliver parcel in 12 mins".
                    if (deliveryStatus == 4) {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider will pick up parcel in ${rideTimeETA}"
                    } else if (deliveryStatus == 5 || deliveryStatus == 6) {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Meet rider at pick up location"
                    } else if (deliveryStatus == 7) {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider will deliver parcel in ${rideTimeETA}"
                    } else if (deliveryStatus == 8 || deliveryStatus == 9) {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider arrived at the drop off point"
                    } else {
                        // Statuses below 4 or above 9 land here even when the ETA lookup
                        // succeeded.
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider is preparing..."
                    }
                }
                else
                {
                    // This fallback matches the success branch except for statuses 4 and 7. With
                    // no duration available, they show "Rider is preparing...".
                    if (deliveryStatus == 5 || deliveryStatus == 6) {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Meet rider at pick up location"
                    } else if (deliveryStatus == 8 || deliveryStatus == 9) {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider arrived at the drop off point"
                    } else {
                        activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider is preparing..."
                    }
                }
            }
        }, { e ->
            Timber.d("RESPONSE (ERROR): " + e)
            // This callback does not go through activity.launch(Dispatchers.Main), unlike the
            // success path.
            if (deliveryStatus == 5 || deliveryStatus == 6) {
                activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Meet rider at pick up location"
            } else if (deliveryStatus == 8 || deliveryStatus == 9) {
                activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Rider arrived at the drop off point"
            } else {
                // On a request error, statuses other than 5, 6, 8 and 9 show this text rather than
                // "Rider is preparing...".
                activity.findViewById<TextView>(R.id.bottom_sheet_map_tracking_edexpress_textview_holder).text = "Still looking for your rider..."
            }
        })
    }
}
