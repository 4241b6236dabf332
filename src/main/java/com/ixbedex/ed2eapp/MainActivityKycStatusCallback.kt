/*
 * Reads the KYC status response for one customer. It then either shows the KYC level in the
 * profile fragment or shows the server's error dialog. It hides the progress indicator and logs
 * the request and body first, then parses the body leniently with Gson. Only the fragment update
 * is posted with runOnUiThread. hideProgress and showDialog_APIError run on whatever thread invoke
 * runs on.
 */
package com.ixbedex.ed2eapp

import com.ixbedex.ed2eapp.view.fragment.main.ProfileFragment
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import timber.log.Timber

internal class MainActivityKycStatusCallback(
    private val activity: MainActivity,
    private val id: String,
    private val fragment: ProfileFragment,
) : (String) -> Unit {
    override fun invoke(response: String) {
        activity.hideProgress()
        Timber.d("URL: /api/customer/kyc")
        Timber.d("PARAMS: customer_id:$id")
        Timber.d("RESPONSE: $response")
        val responseReader = JsonReader(StringReader(response))
        responseReader.isLenient = true
        val responseParser = JsonParser()
        val state = responseParser.parse(responseReader).asJsonObject
        val status = state.get("status").asString
        // Any status other than success, including an unexpected value, takes the error branch,
        // which needs both message and title keys.
        when (status) {
            "success" -> {
                val kycData = state.get("data").asJsonObject
                val kycLevel = kycData.get("level").asInt
                activity.runOnUiThread {
                    fragment.displayKYCLevel(kycLevel)
                }
            }
            else -> {
                val message = state.get("message").asString
                val title = state.get("title").asString
                activity.showDialog_APIError("", "", true, message, title, "", "OK")
            }
        }
    }
}
