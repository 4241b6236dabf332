/*
 * Parses a place-search response string as JSON and branches on its status field. An "OK" status
 * sends the predictions array, with the favorite data and result type given at construction, to
 * getLocationPredictions; any other status reloads the adapter with modelList.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import timber.log.Timber

internal class PlaceSearchResponseHandler(val activity: EDExpressSetLocationActivity,
                                                                     val favoriteAddressData: Any,
                                                                     val searchResultType: String) : (String?) -> Unit {

    // The list of the search pass that sent this request; a newer pass replaces it.
    private val requestList = activity.modelList

    override fun invoke(result: String?) {

        Timber.d("GOOGLE RESULT: %s", result)

        val element = JsonParser().parse(result)
        val jsonObject = element.asJsonObject
        val status = jsonObject["status"]

        if (status.asString == "OK") {
            val data = jsonObject["predictions"].asJsonArray
            // This is a reference check: if a newer pass has replaced modelList, these predictions
            // are dropped and the adapter is not updated.
            if (activity.modelList === requestList) {
                activity.getLocationPredictions(data, favoriteAddressData, searchResultType)
            }
        } else {

            activity.runOnUiThread {
                activity.recyclerAdapter.setModelList(activity.modelList) //no search result: reload modelList
            }
        }
    }
}
