/*
 * Handles the reply to a rider rating submission. On the main dispatcher it hides the progress
 * indicator, logs the request and reply, and parses the reply leniently. It then either opens the
 * delivery history screen for this delivery or reopens the rating dialog. Only a failure whose
 * message is exactly "Please try again!" reopens the dialog; every other outcome, success or not,
 * closes the tracking screen and goes to history.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class RatingCallback(
    private val activity: EDExpressTrackDeliveryActivity,
    private val params: String,
    private val deliveryId: String,
    private val riderId: String
) : Function1<String, Unit> {

    /**
     * Invoked with the raw reply body; the dialog and navigation work below is launched on the
     * main dispatcher.
     */
    override fun invoke(response: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            Timber.d("URL: /api/edexpress/rate/review/details")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")

            val jsonReader = JsonReader(StringReader(response))
            // Lenient mode lets the parser accept a reply that is not strictly formed JSON.
            jsonReader.isLenient = true
            val jsonResult = JsonParser().parse(jsonReader).asJsonObject

            if (jsonResult.get("status").asString == "success") {
                val intent = Intent(activity, EDExpressDeliveryHistoryActivity::class.java)
                intent.putExtra("booked_id", deliveryId)
                activity.startActivity(intent)
                // Finishing removes the tracking screen from the back stack, so going back from
                // history skips it; the slide transition is applied right after.
                activity.finish()
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
            } else {
                val msg = jsonResult.get("message").asString
                val jsonTitle = jsonResult.get("title").asString
                // Exact string match: only this message reopens the rating dialog, with deliveryId
                // and riderId passed so a new rating can be submitted.
                if (msg == "Please try again!") {
                    activity.showDialog_rateRider(
                        "Parcel Delivered",
                        deliveryId,
                        riderId,
                        "RIDER",
                        "Submit",
                        "Rate Later"
                    )
                } else {
                    val intent = Intent(activity, EDExpressDeliveryHistoryActivity::class.java)
                    intent.putExtra("booked_id", deliveryId)
                    activity.startActivity(intent)
                    activity.finish()
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left
                    )
                }
            }
        }
    }
}
