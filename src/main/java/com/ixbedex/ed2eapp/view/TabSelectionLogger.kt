/*
 * Listens for TabLayout selection changes and only logs the selected tab's zero-based position
 * through Timber. Unselect and reselect events do nothing.
 */
package com.ixbedex.ed2eapp.view

import com.google.android.material.tabs.TabLayout
import timber.log.Timber

class TabSelectionLogger : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        Timber.d("Tab Position: ${tab.position}")
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        // No action required here.
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        // No action required here.
    }
}
