/*
 * Backs a RecyclerView that mixes two kinds of rows, choosing a layout from each item's type,
 * while ViewHolderFactory builds the holders.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.R

import java.util.ArrayList

class EDFoodMenuCategoryAdapter(
    modelList: ArrayList<Any>,
    modelSubList: ArrayList<Any>,
    onItemClickListener: ItemClickListener<Any>
) : BaseRecyclerViewAdapter<Any>(modelSubList, onItemClickListener) {

    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderFactory.create(view, viewType)
    }

    override fun getLayoutId(position: Int, obj: Any): Int {
        // A String item picks the category layout, and an object of any other type picks the item
        // layout.
        return if (obj is String){
            R.layout.child_edfood_menu_category
        }else{
            R.layout.child_edfood_menu_item
        }
    }
}
