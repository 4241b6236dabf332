/*
 * Builds the prominent disclosure dialog, stores it in the activity's dialogDisclosure field and
 * shows it, first hiding any dialog already stored there. The agree button gets a
 * DisclosureAcceptListener and the secondary text a DisclosureDismissListener, both given this
 * runnable so they can reach the activity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.ixbedex.ed2eapp.R

class DisclosureRunnable(val activity: EDFoodMerchantsActivity) : Runnable {
    override fun run() {
        if (activity.dialogDisclosure != null) {
            activity.hideDialog_disclosure()
        }
        activity.dialogDisclosure = Dialog(activity, R.style.DialogTheme)
        activity.dialogDisclosure!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        activity.dialogDisclosure!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        activity.dialogDisclosure!!.setContentView(R.layout.dialog_prominent_disclosure)
        val btnAgree = activity.dialogDisclosure!!.findViewById<Button>(R.id.dialog_prominent_disclosure_button_primary)
        val btnCancel = activity.dialogDisclosure!!.findViewById<TextView>(R.id.dialog_prominent_disclosure_button_secondary)

        btnAgree!!.setOnClickListener(DisclosureAcceptListener(this))
        btnCancel.setOnClickListener(DisclosureDismissListener(this))

        // Back presses and outside taps cannot close it, leaving only the two buttons.
        activity.dialogDisclosure!!.setCancelable(false)
        activity.dialogDisclosure!!.setCanceledOnTouchOutside(false)

        // A show failure is only logged, and the dialog stays stored in the activity.
        try {
            activity.dialogDisclosure!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
