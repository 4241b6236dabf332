/*
 * Implements the cart adapter's item-click hook, but onItemClick does nothing.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter

class EDFoodCartItemClickListener : BaseRecyclerViewAdapter.ItemClickListener<Any> {
    override fun onItemClick(v: View, item: Any, position: Int) {
    }
}
