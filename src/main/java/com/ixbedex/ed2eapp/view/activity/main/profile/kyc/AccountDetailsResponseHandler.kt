/*
 * Handles the text reply to the customer account request for the level 1 KYC screen. It hides the
 * progress indicator, logs the request and reply, and parses the reply as JSON. On success it
 * passes the mobile number to PhoneNumberUpdater on the UI thread; otherwise it shows the reply's
 * message and title in an error dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import timber.log.Timber
import java.io.StringReader

internal class AccountDetailsResponseHandler(val activity: KYCLevel1Activity,
                                             private val id: String?)
    : (String) -> Unit {


    override fun invoke(response: String) {
        activity.hideProgress()
        Timber.d("URL: /api/customer/account")
        Timber.d("PARAMS: customer_id:$id")
        Timber.d("RESPONSE: $response")
        val reader = JsonReader(StringReader(response))
        reader.isLenient = true
        val rootObj = JsonParser().parse(reader).asJsonObject

        // Only a status of exactly "success" takes the data path; any other value, including other
        // letter case, leads to the error dialog.
        if (rootObj["status"].asString == "success") {

            val dataObj = rootObj["data"].asJsonObject
            val firstname = dataObj["first_name"].asString
            val lastname = dataObj["last_name"].asString
            val mobileNumber = dataObj["mobile_number"].asString

            activity.runOnUiThread(PhoneNumberUpdater(this, mobileNumber))

        } else {
            val message = rootObj["message"].asString
            val title = rootObj["title"].asString
            activity.showDialog_APIError("", "", true, message, title, "", "OK")
        }
    }


}
