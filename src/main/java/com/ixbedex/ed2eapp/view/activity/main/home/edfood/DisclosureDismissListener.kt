/*
 * Closes the disclosure dialog by calling its activity's hideDialog_disclosure whenever the
 * attached view is clicked.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View

class DisclosureDismissListener(private val owner: DisclosureRunnable) : View.OnClickListener {

    override fun onClick(view: View?) {
        owner.activity.hideDialog_disclosure()
    }
}
