/*
 * Builds and shows the Need Help dialog for the tracking activity and stores it in the activity's
 * dialogNeedHelp field. The activity's hideDialog_needHelp and both click listeners reach the
 * dialog through that field, and each listener reads the activity from this runnable.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.Button
import com.ixbedex.ed2eapp.R

class NeedHelpRunnable(internal val activity: EDExpressTrackDeliveryActivity) : Runnable {
    override fun run() {
        // An earlier dialog held in the field is hidden before the field is overwritten with a new
        // one.
        if (activity.dialogNeedHelp != null) {
            activity.hideDialog_needHelp()
        }

        activity.dialogNeedHelp = Dialog(activity, R.style.DialogTheme)
        val dialog = activity.dialogNeedHelp
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.dialog_edexpress_need_help)

        val button1 = dialog.findViewById<Button>(R.id.dialog_edexpress_need_help_button_1)
        val button2 = dialog.findViewById<Button>(R.id.dialog_edexpress_need_help_button_2)

        button1.setOnClickListener(NeedHelpContactClickListener(this))

        button2.setOnClickListener(NeedHelpCloseClickListener(this))

        // The back button dismisses it, but touches outside the dialog do not.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(false)
        try {
            // If show throws, the error is printed and the dialog stays stored in the field.
            dialog.show()
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }

    }
}
