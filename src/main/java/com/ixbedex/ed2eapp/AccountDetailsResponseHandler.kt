/*
 * Handles the JSON reply to a customer account request. On status "success" it joins first_name
 * and last_name, shows the result in the profile fragment on the UI thread and then starts the KYC
 * status request with the stored value. Any other status hides the progress indicator and shows
 * the server's message and title in an error dialog.
 */
package com.ixbedex.ed2eapp

import com.ixbedex.ed2eapp.view.fragment.main.ProfileFragment
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import timber.log.Timber

/**
 * Response handler for the customer account request.
 */
class AccountDetailsResponseHandler(
    private val activity: MainActivity,
    private val id: String,
    val fragment: ProfileFragment,
    private val value: Any?
) : Function1<String, Unit> {

    override fun invoke(response: String) {
        Timber.d("URL: /api/customer/account")
        Timber.d("PARAMS: customer_id:$id")
        Timber.d("RESPONSE: $response")

        val reader = JsonReader(StringReader(response))
        // Lenient mode lets the reader accept loosely formed JSON, such as unquoted names, instead
        // of throwing.
        reader.isLenient = true
        val jsonObj = JsonParser().parse(reader).asJsonObject
        val status = jsonObj["status"].asString
        if (status == "success") {
            val data = jsonObj["data"].asJsonObject
            val firstName = data["first_name"].asString
            val lastName = data["last_name"].asString
            // For example, "Ana" and "Cruz" become "Ana Cruz".
            val displayName: String = "$firstName $lastName"
            try {
                activity.runOnUiThread { -> fragment.displayUserName(displayName) }
            } catch (e: Exception) {
                Timber.e(e)
            }
            // This is called on the calling thread right after the name update is posted, so the
            // KYC request can start before the name is drawn.
            activity.initAPIGetKYCStatusProfile(value)

        } else {
            activity.hideProgress()
            activity.showDialog_APIError(
                "",
                "",
                true,
                jsonObj["message"].asString,
                jsonObj["title"].asString,
                "",
                "OK"
            )
        }
    }
}
