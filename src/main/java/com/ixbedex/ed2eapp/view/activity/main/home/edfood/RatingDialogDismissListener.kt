/*
 * Dismisses the AlertDialog given at construction whenever the clicked view fires.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class RatingDialogDismissListener(
    private val mAlertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        mAlertDialog.dismiss()
    }
}
