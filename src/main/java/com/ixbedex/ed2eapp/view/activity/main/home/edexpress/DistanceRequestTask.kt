/*
 * Runnable that asks the Distance Matrix service for the distance between two addresses, and hands
 * the reply to DistanceResponseHandler or a failure to DistanceErrorHandler.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import org.json.JSONObject
import java.net.URLEncoder

internal class DistanceRequestTask internal constructor(
    internal val activity: EDExpressSetLocationActivity,
    private val data: Any,
    private val originAddress: String,
    private val destinationAddress: String,
    internal val searchResultType: String
):Runnable {
    override fun run() {
        // Parsed before the request so the response handler can add fields to it; invalid JSON
        // throws here and no request is sent.
        val resultObj = JSONObject(data.toString())
        // Distance Matrix expects addresses without commas and with "+" for spaces
        val origins = URLEncoder.encode(originAddress.trim().replace(",", ""), "UTF-8")
        val destinations = URLEncoder.encode(destinationAddress.trim().replace(",", ""), "UTF-8")
        val url = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=$origins&destinations=$destinations&key=" + activity.apiKey
        activity.apiInterface.parseGoogle(url, DistanceResponseHandler(this, resultObj), DistanceErrorHandler(this))
    }
}
