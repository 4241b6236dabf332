/*
 * Handles the offline-merchant categories reply by parsing the JSON leniently. On "success" it
 * passes every data array element to the fragment's displayCategories on the UI thread. When the
 * message is exactly "No data available." the categories are cleared with an empty list and no
 * dialog appears. Other failures show an error dialog built from the reply's message and title.
 * Progress is hidden both before parsing and after either branch.
 */
package com.ixbedex.ed2eapp.view

import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ViewMerchantFragment
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import timber.log.Timber

class InitAPIGetOfflineMerchantCategoriesResponseHandler (
    val activity: EDPayActivity,
    val params: String,
    val fragment: ViewMerchantFragment
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        activity.hideProgress()

        Timber.d("URL: /api/edpay/offline-merchant/categories")
        Timber.d("PARAMS: ${params}")
        Timber.d("RESPONSE: ${it}")

        val streamReader = JsonReader(StringReader(it))
        streamReader.isLenient = true
        val fileObject = JsonParser().parse(streamReader)

        val jsonObject = fileObject.asJsonObject
        val statusElement = jsonObject.get("status")

        if (statusElement.asString == "success") {

            val dataElement = jsonObject.get("data")
            val dataArray = dataElement.asJsonArray

            val list: ArrayList<Any> = ArrayList()
            dataArray.forEach {
                // Each element is added as a JsonElement with no conversion; a missing data field
                // makes asJsonArray above throw.
                list.add(it)
            }

            activity.runOnUiThread {
                fragment.displayCategories(list)
            }


        }
        else {
            val messageElement = jsonObject.get("message")
            val message = messageElement.asString

            val titleElement = jsonObject.get("title")
            val title = titleElement.asString

            if (message == "No data available.") {
                activity.runOnUiThread {
                    val list: ArrayList<Any> = ArrayList()
                    fragment.displayCategories(list)
                }
            }
            else {
                activity.showDialog_APIError("", "", true, message, title, "", "OK")
            }
        }
        activity.hideProgress()


    }
}
