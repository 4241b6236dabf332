/*
 * Keeps the pager's pages as fragments together with their titles, in two lists filled only
 * through addFragment. Pages appear in the order they were added.
 */
package com.ixbedex.ed2eapp.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

class ViewPagerAdapter(supportFragmentManager: FragmentManager)
    : FragmentStatePagerAdapter(supportFragmentManager) {

    private val mFragmentList: ArrayList<Fragment> = ArrayList()
    private val mFragmentTitleList: ArrayList<String> = ArrayList()

    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    /**
     * Both lists grow together, so index i of each belongs to the same page and getPageTitle stays
     * within its list.
     */
    fun addFragment(fragment: Fragment, title: String){
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
    }
}
