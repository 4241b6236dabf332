package com.ixbedex.ed2eapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter over the caller's own list, so that changes to it show after notifyDataSetChanged.
 * Each row's view type is the layout id that getLayoutId gives; the row is inflated from it,
 * getViewHolder makes its holder (ViewHolderFactory.create), which binds the item as a Binder.
 * Tapping a row calls the listener with the row's view, item and position.
 */
abstract class BaseRecyclerViewAdapter<T>(
    private val list: List<T>,
    private val listener: ItemClickListener<T>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClickListener<T> {
        fun onItemClick(v: View, item: T, position: Int)
    }

    /**
     * An ItemClickListener that does not need the position.
     */
    interface OnItemClickListener<T> : ItemClickListener<T> {
        fun onItemClick(view: View?, obj: T)

        override fun onItemClick(v: View, item: T, position: Int) = onItemClick(v, item)
    }

    interface Binder<T> {
        fun bind(data: T)
    }

    abstract fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    abstract fun getLayoutId(position: Int, obj: T): Int

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = getLayoutId(position, list[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return getViewHolder(view, viewType)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        (holder as Binder<T>).bind(item)
        holder.itemView.setOnClickListener { listener.onItemClick(it, item, position) }
    }
}
