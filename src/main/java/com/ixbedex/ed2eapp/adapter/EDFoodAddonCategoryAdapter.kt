/*
 * Backs a RecyclerView of add-on entries in which every position inflates the same child layout,
 * and ViewHolderFactory builds each holder from the inflated view and view type.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.R

import java.util.ArrayList

class EDFoodAddonCategoryAdapter(
    modelList: ArrayList<Any>,
    modelSubList: ArrayList<Any>,
    onItemClickListener: ItemClickListener<Any>
) : BaseRecyclerViewAdapter<Any>(modelSubList, onItemClickListener) {

    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderFactory.create(view, viewType)
    }

    /**
     * Position and object are both ignored, so all rows share one layout.
     */
    override fun getLayoutId(position: Int, obj: Any): Int {
        return R.layout.child_edfood_addon_item
    }

}
