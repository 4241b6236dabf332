/*
 * On firing, cancels the activity's delivery-status timer when one is set, then hides the
 * rider-found dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import java.util.TimerTask

class RiderFoundDialogTimerTask(private val activity: EDExpressTrackDeliveryActivity) : TimerTask() {
    override fun run() {
        if (activity.timerDeliveryStatus != null) {
            activity.timerDeliveryStatus!!.cancel()
        }
        activity.hideDialog_riderFound()
    }
}
