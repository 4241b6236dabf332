/*
 * Handles a tap on the area outside the rider-search panel and does the same as
 * RiderSearchDialogClickListener. It hides the dialog, clears mDeliveryID and opens
 * EDExpressTrackDeliveryActivity with booked_id set to the runnable's deliveryID.
 */
package com.ixbedex.ed2eapp

import android.content.Intent
import android.view.View

import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressTrackDeliveryActivity

class RiderSearchLayoutClickListener(private val runnable: RiderSearchDialogRunnable) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        runnable.activity.hideDialog_riderSearch()
        runnable.activity.mDeliveryID = ""
        val intent = Intent(runnable.activity, EDExpressTrackDeliveryActivity::class.java)
        intent.putExtra(
            "booked_id",
            runnable.deliveryID
        )
        runnable.activity.startActivity(intent)
        runnable.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
