/*
 * Item click callback for BaseRecyclerViewAdapter, given the clicked view, its item and its
 * position.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

class EDFoodMenuItemClickListener: BaseRecyclerViewAdapter.ItemClickListener<Any>{
    override fun onItemClick(v: View, item: Any, position: Int) {

    }
}
