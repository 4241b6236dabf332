/*
 * Builds a tabbed pager of six activity-category pages once the fragment has a view and is marked
 * visible to the user. onViewCreated and setUserVisibleHint both lead into initGUI, which covers a
 * visibility hint set either before or after the view exists. initGUI connects a ViewPagerAdapter
 * to the ViewPager and links the TabLayout to it. It then spaces the tabs and publishes event code
 * 2017 carrying this fragment on RxBus.
 */
package com.ixbedex.ed2eapp.view.fragment.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.ViewPagerAdapter
import com.ixbedex.ed2eapp.view.fragment.main.activity.BillActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.ExpressActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.FoodActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.PayActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.TopUpActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.TransferActivityFragment
import com.google.android.material.tabs.TabLayout
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class ActivityFragment : Fragment(R.layout.fragment_activity) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This covers a visibility hint that was already true before the view was created, when
        // setUserVisibleHint found a null view and skipped the setup.
        if(userVisibleHint) {
            initGUI(view)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // A hint that arrives before onCreateView finds view null and is skipped, so onViewCreated
        // builds the pages instead.
        if(view != null && isVisibleToUser) {
            initGUI(view)
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("setUserVisibleHint(): %s", view)
        if(view != null) {
            userVisibleHint
        }
    }

    private fun initGUI(view: View?) {
        if(view != null) {
            val ViewPager = requireView().findViewById<ViewPager>(R.id.fragment_activity_view_pager)
            // The child pages go through childFragmentManager, so they are tied to this fragment's
            // lifecycle rather than the activity's.
            val Adapter = ViewPagerAdapter(childFragmentManager)
            Adapter.addFragment(PayActivityFragment(), getString(R.string.acivity_nav_pay))
            Adapter.addFragment(FoodActivityFragment(), getString(R.string.acivity_nav_food))
            Adapter.addFragment(ExpressActivityFragment(), getString(R.string.acivity_nav_express))
            Adapter.addFragment(TopUpActivityFragment(), getString(R.string.acivity_nav_topup))
            Adapter.addFragment(TransferActivityFragment(), getString(R.string.acivity_nav_transfer))
            Adapter.addFragment(BillActivityFragment(), getString(R.string.acivity_nav_bill))
            ViewPager.adapter = Adapter
            // With saving disabled, the pager does not restore its own state, such as the current
            // page, after recreation.
            ViewPager.isSaveEnabled = false

            val TabLayout = requireView().findViewById<TabLayout>(R.id.fragment_activity_tablayout_view)
            TabLayout.setupWithViewPager(ViewPager)
            val tabsCount: Int = TabLayout.tabCount
            // Every tab except the last gets a 2-pixel right margin, so with six tabs, indices 0
            // to 4 get it and index 5 does not. The code treats the TabLayout's first child as the
            // group that holds the tab views.
            for (i in 0 until tabsCount) {
                val vg: ViewGroup = this.requireView().findViewById<TabLayout>(R.id.fragment_activity_tablayout_view).getChildAt(0) as ViewGroup
                val tabChild: View = vg.getChildAt(i)
                val layoutParams = tabChild.layoutParams as ViewGroup.MarginLayoutParams
                if (i < this.requireView().findViewById<TabLayout>(R.id.fragment_activity_tablayout_view).tabCount - 1) {
                    layoutParams.setMargins(0, 0, 2, 0)
                }
                tabChild.requestLayout()
            }
            RxBus.publish(RxEvent.EventMainActivity(2017, this))
        }
    }
}
