package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

/**
 * Single-click listener without any action
 */
class EmptySingleClickListener1 : OnSingleClickListener() {
    /**
     * Deliberately does nothing, so clicks on the view have no effect.
     */
    override fun onSingleClick(v: View) {
        // EMPTY LISTENER
    }
}
