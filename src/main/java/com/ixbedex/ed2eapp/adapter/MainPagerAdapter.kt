/*
 * Feeds a pager with fragments stored in a list of MainScreen entries. setItems replaces the whole
 * list and tells the pager to refresh. getItem returns the fragment already held by the entry at
 * that position and never creates a new one.
 */
package com.ixbedex.ed2eapp.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.ixbedex.ed2eapp.model.MainScreen

import timber.log.Timber

class MainPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private val screens = ArrayList<MainScreen>()

    fun setItems(screens: List<MainScreen>) {
        this.screens.clear()
        this.screens.addAll(screens)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own backing list, so a later setItems call also changes the list the
     * caller holds.
     */
    fun getItems(): List<MainScreen> {
        return screens
    }

    override fun getItem(position: Int): Fragment {
        Timber.d("getItem $position ${screens[position].fragment.isAdded}")
        if (screens[position].fragment.isAdded) {
            val manager = screens[position].fragment.parentFragmentManager
            manager.beginTransaction().detach(screens[position].fragment).attach(screens[position].fragment)
        }
        return screens[position].fragment
    }

    override fun getCount() = screens.size
}
