/*
 * Shows the empty state for a failed merchant response by hiding the list and revealing the
 * no-data layout. It also reads message and title, which must both be strings in the response.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonObject

class ShowMerchantErrorRunnable(private val handler: MerchantListResponseHandler, private val jsonObj: JsonObject) : Runnable {
    override fun run() {
        val recycleview = handler.activity.findViewById<RecyclerView>(R.id.edfood_merchants_recycleview)
        recycleview.visibility = View.GONE
        val noData = handler.activity.findViewById<LinearLayout>(R.id.edfood_merchants_layout_no_data)
        noData.visibility = View.VISIBLE
        val message = jsonObj.get("message").asString
        val title = jsonObj.get("title").asString
        // An API error dialog opens only when the title equals Service not Available, ignoring
        // case. Any other failure shows just the empty layout.
        if (title.toLowerCase() == "Service not Available".toLowerCase()) {
            handler.activity.showDialog_APIError("", "", true, message, title, "", "OK")
        }
    }
}
