/*
 * Item click listener for the adapter that ignores every tap, because onItemClick has an empty
 * body.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter

class DisplayListItemClickListener : BaseRecyclerViewAdapter.ItemClickListener<Any> {
    override fun onItemClick(v: View, item: Any, position: Int) {
    }
}
