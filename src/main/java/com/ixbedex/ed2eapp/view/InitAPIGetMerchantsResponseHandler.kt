/*
 * Handles the offline-merchant list reply. The JSON is parsed leniently, and on a "success" status
 * the handler switches the merchant page layout and hands every element of the data array to the
 * fragment's displayList on the UI thread. A failure whose message is exactly "No data available."
 * clears the list, and shows the error dialog only while the merchant-category layout is visible.
 * Any other failure shows the dialog. Progress is hidden at entry, in each branch and again at the
 * end.
 */
package com.ixbedex.ed2eapp.view

import android.view.View
import android.widget.LinearLayout
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ViewMerchantFragment
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import timber.log.Timber

@Suppress("BlockingMethodInNonBlockingContext")
class InitAPIGetMerchantsResponseHandler (
    val activity: EDPayActivity,
    val params: String,
    val fragment: ViewMerchantFragment
) : Function1<String?, Unit> {
    override fun invoke(it: String?) {

        activity.hideProgress()

        Timber.d("URL: /api/edpay/offline-merchant")
        Timber.d("PARAMS: ${params}")
        Timber.d("RESPONSE: ${it}")

        val streamReader = JsonReader(StringReader(it))
        streamReader.isLenient = true
        val fileObject = JsonParser().parse(streamReader)

        val jsonObject = fileObject.asJsonObject
        val statusElement = jsonObject.get("status")

        if (statusElement.asString == "success") {

            activity.setViewMerchantsPageLayout(fragment, 1)

            activity.hideProgress()

            val dataElement = jsonObject.get("data")
            val dataArray = dataElement.asJsonArray

            val list: ArrayList<Any> = ArrayList()
            // Elements are added as JsonElement values with no conversion, so displayList must
            // interpret them; an empty data array yields an empty list.
            dataArray.forEach {

                list.add(it)
            }

            activity.runOnUiThread {
                fragment.displayList(list)
            }

        }
        else {
            activity.hideProgress()

            val messageElement = jsonObject.get("message")
            val message = messageElement.asString

            val titleElement = jsonObject.get("title")
            val title = titleElement.asString

            // This is an exact text match on the server's message; any other wording falls through
            // to the plain error dialog.
            if (message == "No data available.") {
                activity.runOnUiThread {
                    val list: ArrayList<Any> = ArrayList()
                    fragment.displayList(list)

                    val layoutMerchantCategory = fragment.requireView().findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_category)

                    // With the category section on screen an empty result also raises the dialog;
                    // otherwise the list is just emptied.
                    if (layoutMerchantCategory.visibility == View.VISIBLE) {
                        activity.showDialog_APIError("", "", true, message, title, "", "OK")
                    }
                }

            }
            else {
                activity.showDialog_APIError("", "", true, message, title, "", "OK")
            }
        }

        activity.hideProgress()

    }
}
