/*
 * Handles each rider-tracking poll reply on the main dispatcher. It hides progress, logs the
 * exchange and parses the reply leniently. On success it hands the rider's latitude and longitude
 * to RiderLocationEtaTask and refreshes the map markers. Every path, including failure statuses
 * and parse or field errors, ends by scheduling the next poll through trackRiderAfter10Seconds, so
 * tracking continues.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class TrackDeliveryCallback(
    private val activity: EDExpressTrackDeliveryActivity,
    private val params: String
) : Function1<String, Unit> {

    override fun invoke(response: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            Timber.d("URL: /api/edexpress/delivery/track")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")

            // Any exception from parsing or from a missing field is caught, so polling does not
            // stop.
            try {
                val jsonReader = JsonReader(StringReader(response))
                jsonReader.isLenient = true
                val jsonResult = JsonParser().parse(jsonReader).asJsonObject

                if (jsonResult.get("status").asString == "success") {
                    val jsonData = jsonResult.get("data").asJsonObject
                    val jsonObject = jsonData.get("rider").asJsonObject

                    // The coordinates stay strings, as sent, and RiderLocationEtaTask receives
                    // them along with the selected delivery status.
                    val riderLat = jsonObject.get("lat").asString
                    val riderLng = jsonObject.get("lng").asString

                    activity.runOnUiThread(RiderLocationEtaTask(activity, activity.selectedDeliveryStatus, riderLat, riderLng))
                    activity.updateMarkers()
                    activity.trackRiderAfter10Seconds()
                } else {
                    val msg = jsonResult.get("message").asString
                    val jsonTitle = jsonResult.get("title").asString

                    activity.trackRiderAfter10Seconds()
                }
            } catch (e: Exception) {
                Timber.e(e)
                activity.trackRiderAfter10Seconds()
            }
        }
    }
}
