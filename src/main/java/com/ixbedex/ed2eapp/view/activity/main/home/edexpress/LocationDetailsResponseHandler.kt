/*
 * Success callback for a place-details reply: on status OK it takes the country short name and the
 * coordinates from the result, and writes them with the description into the pick-up or drop-off
 * fields of the activity's delivery JSON. It then saves that JSON to preferences and posts
 * InitPreviousActivityRunnable to the UI thread. Any other status does nothing, so no screen
 * change follows.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import com.google.gson.JsonParser
import org.json.JSONObject
import timber.log.Timber

internal class LocationDetailsResponseHandler internal constructor(internal val activity: EDExpressSetLocationActivity, private val parser: JsonParser, private val description: String):Function1<String?, Unit> {
    override fun invoke(response: String?) {
        val responseElement = parser.parse(response)
        val responseObject = responseElement.asJsonObject
        val status = responseObject.get("status").asString
        if(status.equals("OK")){
            Timber.d("LOCATION DETAILS: $response")
            val locationResult = responseObject.get("result").asJsonObject

            var locationCountry = ""

            // Short name of the address component whose types include "country"
            val address_components = locationResult.get("address_components").asJsonArray
            // The inner break ends only the type scan, so every component is visited and the last
            // one with a type containing "country" (in any case) wins; if none matches, the string
            // stays empty.
            for(y in 0 until address_components.size()){
                var address_component = address_components.get(y).asJsonObject
                var addressComponent_long_name = address_component.get("long_name").asString
                var addressComponent_short_name = address_component.get("short_name").asString
                var addressComponent_types = address_component.get("types").asJsonArray
                for(z in 0 until addressComponent_types.size()){
                    var addressComponent_type = addressComponent_types.get(z).asString
                    if(addressComponent_type.contains("country", true)){
                        locationCountry = addressComponent_short_name
                        break
                    }
                }
            }

            val geometry = locationResult.get("geometry").asJsonObject
            val location = geometry.get("location").asJsonObject
            val locationLat = location.get("lat").asBigDecimal
            val locationLng = location.get("lng").asBigDecimal

            val updatedData = JSONObject(activity.deliveryData)
            // Any other prevPage leaves updatedData as loaded, but it is still saved and the
            // previous screen is still initialised.
            when(activity.prevPage){
                "key_edexpress_page_pick_up" -> {
                    updatedData.put("pick_up_location", description.trim())
                    updatedData.put("pick_up_area", locationCountry)
                    // BigDecimal keeps the coordinate digits as sent, so 1.2345678 is stored as
                    // "1.2345678".
                    updatedData.put("pick_up_lat", locationLat.toString().trim())
                    updatedData.put("pick_up_lng", locationLng.toString().trim())
                }
                "key_edexpress_page_drop_off" -> {
                    updatedData.put("drop_off_location", description.trim())
                    updatedData.put("drop_off_area", locationCountry)
                    updatedData.put("drop_off_lat", locationLat.toString().trim())
                    updatedData.put("drop_off_lng", locationLng.toString().trim())
                }
            }
            // Overwrites the whole stored delivery data under this key with the updated copy.
            activity.preference.putString("key_edexpress_delivery_data", updatedData.toString())

            activity.runOnUiThread(InitPreviousActivityRunnable(this))
        }
    }
}
