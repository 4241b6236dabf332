/*
 * Switches the screen to the list state, the reverse of the error runnable: the recycler view
 * becomes visible and the no-data layout is taken out of layout with GONE.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixbedex.ed2eapp.R

class ShowMerchantListRunnable(private val handler: MerchantListResponseHandler) : Runnable {
    override fun run() {
        val recycleview = handler.activity.findViewById<RecyclerView>(R.id.edfood_merchants_recycleview)
        recycleview.visibility = View.VISIBLE
        val noData = handler.activity.findViewById<LinearLayout>(R.id.edfood_merchants_layout_no_data)
        noData.visibility = View.GONE
    }
}
