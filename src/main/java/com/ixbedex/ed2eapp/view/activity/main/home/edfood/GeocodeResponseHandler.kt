/*
 * Callback for a geocoding response string. It logs the request and reply, then parses the JSON.
 * On status OK it looks for the first address component typed as country. That match stores the
 * country on the activity, fills the drop-off field and starts a merchant search.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.widget.EditText
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser
import timber.log.Timber

class GeocodeResponseHandler(
    val activity: EDFoodMerchantsActivity,
    private val sb: StringBuilder,
    private val parser: JsonParser,
    private val longitude: String,
    private val latitude: String
) : Function1<String?, Unit> {

    override fun invoke(result: String?) {
        Timber.d("URL: $sb")
        Timber.d("GOOGLE RESULT: $result")
        val element = parser.parse(result)
        val data = element.asJsonObject
        val status = data.get("status").asString
        // Cleared before the status check, so the list is also empty after a failed lookup.
        activity.resultList.clear()
        if (status == "OK") {
            val results = data.get("results").asJsonArray
            val resultsLen = results.size()
            // For example, if results[0] has no country component and results[1] has one, only
            // results[1]'s address is used.
            for (i in 0 until resultsLen) {
                val formattedObj = results.get(i).asJsonObject
                val formattedAddress = formattedObj.get("formatted_address").asString
                val components = formattedObj.get("address_components").asJsonArray
                var isCountry = false
                val componentsLen = components.size()
                for (j in 0 until componentsLen) {
                    val component = components.get(j).asJsonObject
                    Timber.w("component: $component")
                    val typeArray = component.get("types").asJsonArray.toString()
                    // This is a substring test on the serialized array, so ["country","political"]
                    // matches.
                    if (typeArray.contains("country")) {
                        activity.countryCode = component.get("short_name").asString
                        activity.countryName = component.get("long_name").asString
                        // Posted before initMerchantList runs, and the runnable re-reads the saved
                        // location to choose between the stored drop-off name and this address.
                        activity.runOnUiThread(FormattedAddressRunnable(this, formattedAddress))
                        val search = activity.findViewById<EditText>(R.id.edfood_merchants_editText_search)
                        // The search uses the current search text and this handler's coordinates,
                        // with longitude before latitude.
                        activity.initMerchantList(search.text.toString(), longitude, latitude)
                        isCountry = true
                        break
                    }
                }
                // Also leaves the outer loop, so at most one search starts per response.
                if (isCountry) break
            }
        } else {
            // A non-OK status only posts the no-op runnable, leaving resultList empty.
            activity.runOnUiThread(EmptyGeocodeRunnable)
        }
    }
}
