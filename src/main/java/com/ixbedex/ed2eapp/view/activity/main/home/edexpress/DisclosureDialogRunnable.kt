/*
 * Builds and shows a prominent-disclosure dialog and stores it in the activity's dialogDisclosure
 * field, where the activity's hideDialog_disclosure can reach it. The dialog cannot be cancelled,
 * so it closes only through its two buttons: the primary one calls hideDialog_disclosure and then
 * getCurrentLocation, and the secondary one calls only hideDialog_disclosure.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.ixbedex.ed2eapp.R

class DisclosureDialogRunnable(private val activity: EDExpressMainActivity) : Runnable {

    override fun run() {
        // A dialog kept from an earlier run goes to hideDialog_disclosure before the field is
        // replaced, because after that the activity no longer holds a reference to it.
        if (activity.dialogDisclosure!= null) {
            activity.hideDialog_disclosure()
        }
        activity.dialogDisclosure = Dialog(activity, R.style.DialogTheme)
        // A window feature must be requested before setContentView, because Android throws if it
        // is requested after content has been added.
        activity.dialogDisclosure!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogDisclosure!!.window != null) {
            activity.dialogDisclosure!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogDisclosure!!.setContentView(R.layout.dialog_prominent_disclosure)

        val buttonPrimary = activity.dialogDisclosure!!.findViewById<Button>(R.id.dialog_prominent_disclosure_button_primary)
        val buttonSecondary = activity.dialogDisclosure!!.findViewById<TextView>(R.id.dialog_prominent_disclosure_button_secondary)

        buttonPrimary.setOnClickListener {
            activity.hideDialog_disclosure()
            activity.getCurrentLocation(activity)
        }
        buttonSecondary.setOnClickListener { activity.hideDialog_disclosure() }

        activity.dialogDisclosure!!.setCancelable(false)
        activity.dialogDisclosure!!.setCanceledOnTouchOutside(false)

        // If show() fails, the error is only logged, so run() never throws to the code that posted
        // this runnable.
        try {
            activity.dialogDisclosure!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
