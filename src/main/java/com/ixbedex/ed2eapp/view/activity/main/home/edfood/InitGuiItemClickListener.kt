/*
 * Supplies an item click listener for BaseRecyclerViewAdapter that ignores every click.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter

class InitGuiItemClickListener internal constructor() : BaseRecyclerViewAdapter.ItemClickListener<Any> {
    override fun onItemClick(v: View, item: Any, position: Int) {}
}
