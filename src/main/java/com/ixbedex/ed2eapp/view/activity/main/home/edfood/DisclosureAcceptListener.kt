/*
 * Click handler that hides the activity's disclosure dialog first, then asks that activity for the
 * current location.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View

class DisclosureAcceptListener(private val dialog: DisclosureRunnable) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.activity.hideDialog_disclosure()
        dialog.activity.getCurrentLocation(dialog.activity)
    }
}
