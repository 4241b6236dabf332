package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter

/**
 * Item taps passed to this listener are ignored.
 */
class InitGuiItemClickListener : BaseRecyclerViewAdapter.ItemClickListener<Any> {
    override fun onItemClick(v: View, item: Any, position: Int) {
    }
}
