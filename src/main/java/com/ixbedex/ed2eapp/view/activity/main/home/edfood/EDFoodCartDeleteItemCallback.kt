/*
 * Parses the reply to a cart-item delete request. On the main dispatcher it either reloads the
 * cart order list or shows the server's error message and title in a dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.StringReader

class EDFoodCartDeleteItemCallback (private val activity: EDFoodCartActivity) : (String) -> Unit {

    override fun invoke(p1: String) {
        val jsonReader = JsonReader(StringReader(p1))
        jsonReader.setLenient(true)
        val parser = JsonParser()
        val element: JsonElement = parser.parse(jsonReader)
        val jsonObj = element.asJsonObject
        // Parsing happens on the calling thread, and only the UI work in showResult moves to the
        // main dispatcher.
        activity.launch(Dispatchers.Main) { showResult(jsonObj) }

    }

    private fun showResult(jsonObj: JsonObject) {
        if (jsonObj.get("status").asString == "success") {

            // The cart reloads only when bookedId is non-empty and countryName is non-null, so
            // otherwise a successful delete leaves the shown list unchanged.
            if (activity.bookedId != "") {
                activity.countryName?.let {
                    // The user id comes from the activity's stored preferences under "user_id".
                    activity.initGetCartOrderList(activity.preference.getString("user_id"), activity.bookedId, it)
                }
            }

        } else {
            val message = jsonObj.get("message").asString
            val title = jsonObj.get("title").asString
            activity.showDialog_APIError("", "", true, message, title, "", "OK")
        }
    }
}
