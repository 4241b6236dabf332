/*
 * Handles the server's reply to a rider rating and review submission, as a one-argument callback
 * that takes the raw response text. It hides the progress indicator and parses the body leniently
 * as JSON on the main dispatcher through the activity's coroutine scope. A "status" of "success"
 * opens the delivery history screen for the same delivery and finishes the tracking activity. Any
 * other outcome shows the API error dialog and then reopens the rider rating dialog with the same
 * delivery and review IDs.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class RateReviewCreateHandler(private val activity: EDExpressTrackDeliveryActivity,
                              private val params: String,
                              private val deliveryID: String, private val reviewID:String)
    : Function1<String, Unit> {
    override fun invoke(response: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()
            Timber.d("URL: /api/edexpress/rate/review/create")
            Timber.d("PARAMS: " + params)
            Timber.d("RESPONSE: " + response)
            val reader = JsonReader(StringReader(response))
            reader.isLenient = true
            val parser = JsonParser()
            // A body that cannot be parsed becomes null instead of throwing, so it falls through
            // to the error branch like a failed status.
            val element = try { parser.parse(reader) } catch (e: JsonParseException) { null }
            val responseObj = if (element != null && element.isJsonObject) element.asJsonObject else null
            val status = responseObj?.get("status")
            if (status != null && status.isJsonPrimitive && status.asString == "success")
            {
                val intent = Intent(activity, EDExpressDeliveryHistoryActivity::class.java)
                intent.putExtra("booked_id", deliveryID)
                activity.startActivity(intent)
                activity.finish()
                // This runs after finish(), so the slide animation applies to the switch from this
                // screen to the history screen.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            else
            {
                // A missing or non-primitive message or title becomes an empty string, so the
                // dialog still opens.
                val message = responseObj?.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                val title = responseObj?.get("title")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                activity.showDialog_APIError("", "", true, message, title, "", "OK")
                // Reopening the rating dialog after the error lets the user submit again or choose
                // "Rate Later".
                activity.showDialog_rateRider("Parcel Delivered", deliveryID, reviewID, "RIDER", "Submit", "Rate Later")
            }
        }
    }

}
