/*
 * Success callback for the distance request: when the reply status is OK, it copies the first
 * element's distance text into the location JSON, marks it as favorite or not, and appends a
 * SearchLocation to the activity's modelList.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.ixbedex.ed2eapp.model.SearchLocation
import com.google.gson.JsonParser
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
internal class DistanceResponseHandler internal constructor(
    private val handler: DistanceRequestTask,
    private val resultObj: JSONObject
):Function1<String?, Unit> {
    override fun invoke(response: String?) {
        val responseElement = JsonParser().parse(response)
        val responseObj = responseElement.asJsonObject
        val status = responseObj.get("status").asString
        if(status.equals("OK")){
            val rows = responseObj.get("rows").asJsonArray
            val row = rows.get(0).asJsonObject
            val elements = row.get("elements").asJsonArray
            val element = elements.get(0).asJsonObject
            val distance = element.get("distance").asJsonObject
            val distanceValue = distance.get("text").asString
            // Only "key_saved_locations" gives "1"; any other type, including unknown ones, gives
            // "0".
            when(handler.searchResultType){
                "key_saved_locations" -> resultObj.put("isFavorite", "1")
                else -> resultObj.put("isFavorite", "0")
            }
            resultObj.put("distance", distanceValue)
            val location = SearchLocation(resultObj.toString())
            (handler.activity.modelList as ArrayList<SearchLocation>).add(location)
        }
        // Runs for every status, so a non-OK reply still refreshes the list without adding this
        // entry.
        handler.activity.runOnUiThread { handler.activity.recyclerAdapter.setModelList(handler.activity.modelList) }
    }
}
