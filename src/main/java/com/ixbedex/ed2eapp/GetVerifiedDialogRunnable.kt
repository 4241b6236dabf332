/*
 * Builds and shows a non-cancelable KYC prompt on MainActivity, keeping it in the activity's
 * dialogKYCGetVerified field. Any earlier dialog is handed to hideDialog_getVerified before the
 * field is replaced. Both buttons get listeners that hold this runnable and reach the activity
 * through it: one only hides the prompt, the other hides it and opens KYCMainActivity.
 */
package com.ixbedex.ed2eapp

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView

class GetVerifiedDialogRunnable(
    val activity: MainActivity,
    private val title: String, private val desc: String
) : Runnable {

    override fun run() {

        if (activity.dialogKYCGetVerified != null) {
            activity.hideDialog_getVerified()
        }

        activity.dialogKYCGetVerified = Dialog(activity, R.style.DialogTheme)
        activity.dialogKYCGetVerified?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogKYCGetVerified?.window != null){
            activity.dialogKYCGetVerified?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogKYCGetVerified?.setContentView(R.layout.dialog_kyc_get_verified)
        // The casts are non-null, so a view id missing from the layout throws here instead of
        // yielding null.
        val textViewTitle = activity.dialogKYCGetVerified?.findViewById(R.id.dialog_kyc_get_verified_textview_title) as TextView
        val textViewDesc = activity.dialogKYCGetVerified?.findViewById(R.id.dialog_kyc_get_verified_textview_desc) as TextView
        val buttonDismiss = activity.dialogKYCGetVerified?.findViewById(R.id.dialog_kyc_get_verified_textview_button_1) as TextView
        val buttonGetVerified = activity.dialogKYCGetVerified?.findViewById(R.id.dialog_kyc_get_verified_textview_button_2) as TextView

        textViewTitle.text = title
        textViewDesc.text = desc
        buttonDismiss.setOnClickListener(GetVerifiedDismissListener(this))
        buttonGetVerified.setOnClickListener(GetVerifiedKycListener(this))

        activity.dialogKYCGetVerified?.setCancelable(false)
        activity.dialogKYCGetVerified?.setCanceledOnTouchOutside(false)
        try {
            // An exception from show is printed and swallowed, and the field still holds the
            // dialog that was not shown.
            activity.dialogKYCGetVerified?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
