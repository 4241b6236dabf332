/*
 * Handles the parcel-list response string. It logs the request and response, finds the parcel
 * whose id matches selectedParcelID, stores that parcel's name in the activity's
 * selectedParcelName, and then calls setLayoutSenderDetails with the sender name, that name and
 * the payment method. The three constructor values are kept only for this lookup and the final
 * call.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.StringReader

class SetSenderInfoCallback(private val activity: EDExpressMainActivity, private val params: String, selectedParcelID: String, senderName: String, paymentMethod: String) : (String) -> Unit {

    private val selectedParcelID: String
    private val senderName: String
    private val paymentMethod: String

    init {
        this.selectedParcelID = selectedParcelID
        this.senderName = senderName
        this.paymentMethod = paymentMethod
    }

    override fun invoke(response: String) {
        // The block runs in the activity's coroutine scope on Dispatchers.Main, so hiding progress
        // and updating the layout happen on the main thread whatever thread invoked the callback.
        activity.launch(Dispatchers.Main) {
            activity.hideProgress()

            val urlLog = "URL: " + "/api/edexpress/parcel/list"
            Timber.d(urlLog)
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $response")

            val reader = JsonReader(StringReader(response))
            // Lenient mode lets the Gson reader accept JSON that does not strictly follow the
            // format.
            reader.isLenient = true
            val jElement = JsonParser().parse(reader)
            val jObject = jElement.asJsonObject

            val status = jObject.get("status").asString
            if (status == "success") {
                val jArrayData = jObject.get("data").asJsonArray
                for (i in 0 until jArrayData.size()) {
                    val jObjectData = jArrayData.get(i).asJsonObject
                    // The numeric id is turned into a string so it can be compared with
                    // selectedParcelID. For example, id 7 becomes "7", which matches "7" but not
                    // "07".
                    val idParcel = "" + jObjectData.get("id").asInt
                    val nameParcel = jObjectData.get("parcel_name").asString

                    // The first matching entry wins. If no entry matches, or the status is not
                    // success, selectedParcelName keeps its earlier value.
                    if (idParcel == selectedParcelID) {
                        activity.selectedParcelName = nameParcel
                        break
                    }
                }
            }

            // This runs for every response whatever the status, passing whatever
            // selectedParcelName currently holds.
            activity.setLayoutSenderDetails(true, senderName, activity.selectedParcelName, paymentMethod)

        }
    }
}
