/*
 * Parses a cart-update reply as lenient JSON. On the main dispatcher it then either reloads the
 * cart order list or shows the server's error dialog, using the activity's booking id, country
 * name and stored user id.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class UpdateCartResponseHandler(private val activity: EDFoodCartActivity) : (String?) -> Unit {
  override fun invoke(response: String?) {
    activity.hideProgress()
    val json = JsonReader(StringReader(response)).apply { isLenient = true }
    val jsonTree = JsonParser().parse(json)
    val jsonObj = jsonTree.asJsonObject

    activity.launch(Dispatchers.Main) {

      // On success the list is refetched only when a booking id is set and a country name is
      // known; otherwise nothing visible happens.
      if (jsonObj["status"].asString == "success") {
        if (activity.bookedId != "") {
          if (null != activity.countryName) {
            activity.initGetCartOrderList(activity.preference.getString("user_id"), activity.bookedId, activity.countryName!!)
          }
        }
      } else {
        if (null != jsonObj["message"]) {
          activity.showDialog_APIError("", "", true, jsonObj["message"].asString, jsonObj["title"].asString, "", "OK")
        }
      }

    }
  }
}
