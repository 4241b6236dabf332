/*
 * Click listener that hides the activity's KYC prompt through the runnable that built it.
 */
package com.ixbedex.ed2eapp

import android.view.View

class GetVerifiedDismissListener(private val runnable: GetVerifiedDialogRunnable) : View.OnClickListener {

    override fun onClick(v: View?) {
        runnable.activity.hideDialog_getVerified()
    }
}
