/*
 * Handles the merchant list response. It clears the activity's lists and parses the body
 * leniently. On status success it shows the list view and passes every element of data to
 * displayList; any other status posts the error runnable with the whole response object.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import timber.log.Timber

class MerchantListResponseHandler(val activity: EDFoodMerchantsActivity, private val params: String) : Function1<String?, Unit> {
    override fun invoke(result: String?) {
        Timber.d("URL: /api/restaurant")
        Timber.d("PARAMS: $params")
        Timber.d("RESPONSE: $result")

        // Cleared first so that stale merchants do not survive either outcome.
        activity.arraylist.clear()
        activity.arraylistSearch.clear()

        val reader = JsonReader(StringReader(result))
        // Lenient mode lets Gson accept loosely formatted JSON instead of throwing.
        reader.isLenient = true
        val element = JsonParser().parse(reader)

        val data = element.asJsonObject
        val statusElement = data.get("status")
        if (statusElement.asString == "success") {
            activity.runOnUiThread(ShowMerchantListRunnable(this))

            val restaurants = data.get("data").asJsonArray
            // Elements are kept as JsonElement objects inside an Any list.
            val merchantList = ArrayList<Any>()
            for (restaurant in restaurants) {
                merchantList.add(restaurant)
            }
            activity.displayList(merchantList)
        } else {
            activity.runOnUiThread(ShowMerchantErrorRunnable(this, data))
        }
    }

}
