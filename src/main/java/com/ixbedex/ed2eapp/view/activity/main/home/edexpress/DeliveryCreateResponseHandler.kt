/*
 * Handles the server's reply to a delivery-create request on the main thread. On a "success"
 * status it stores the returned delivery ID on the activity, opens the rider-search dialog, starts
 * the notification listener for that ID and logs an analytics event. Any other status shows the
 * server's message and title in an error dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.os.Bundle
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

internal class DeliveryCreateResponseHandler(
    private val activity: EDExpressConfirmBookingActivity,
    private val params: String
) : Function1<String, Unit> {

    override fun invoke(p1: String) {
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            val response = p1

            Timber.d("URL: /api/edexpress/delivery/create")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")

            // The lenient reader lets the parser accept JSON that strict mode would reject, so
            // slightly malformed replies still parse.
            val reader = JsonReader(StringReader(response))
            reader.setLenient(true)
            val parser = JsonParser()
            val jsonResult = parser.parse(reader).asJsonObject
            val status = jsonResult.get("status").asString

            if ("success" == status) {
                // Expects data.delivery_id as a number:
                // {"status":"success","data":{"delivery_id":42}} gives 42, passed on as the string
                // "42".
                val deliveryID = jsonResult.get("data").asJsonObject.get("delivery_id").asInt
                // This is stored before the dialogs and the event bundle, because the bundle reads
                // it back as booked_id.
                activity.mDeliveryID = deliveryID.toString()

                activity.showDialog_riderSearch(deliveryID.toString())

                activity.initNotificationListener(deliveryID.toString())

                // FB event log
                val userData = parser.parse(activity.preference.getString("user_data")).asJsonObject
                val bundle = Bundle()
                bundle.putString("customer_id", activity.preference.getString("user_id"))
                bundle.putString("booked_id", activity.mDeliveryID)
                bundle.putString("first_name", userData.get("first_name").asString)
                bundle.putString("last_name", userData.get("last_name").asString)
                // The total is taken from the displayed text of the booking view, so it carries
                // whatever formatting that view shows.
                bundle.putString("total", activity.findViewById<TextView>(R.id.edexpress_confirm_booking_textview_total)!!.text.toString())
                activity.logFBEvent("EDExpress Place Delivery", bundle)
            } else {
                val errMsg = jsonResult.get("message").asString
                val title = jsonResult.get("title").asString
                activity.showDialog_APIError("", "", true, errMsg, title, "", "OK")
            }
        }
    }
}
