/*
 * Builds and shows a PIN dialog, stored in owner.dialog2WayMobilePIN, that calls
 * owner.initAPI2WayGenerateQR with the constructor's value and the stored "user_id". Any earlier
 * dialog is hidden before the new one replaces it. Typing triggers the call once the trimmed text
 * reaches six characters. The first button applies the same check and shows an error when the text
 * is shorter. The second button closes the dialog.
 */
package com.ixbedex.ed2eapp.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class ShowPinDialogRunnable(private val owner: EDPayActivity, private val value: Any?): Runnable {
    override fun run() {
        // Hide the earlier dialog before the field is overwritten, so it does not stay on screen
        // with no reference to it.
        if (owner.dialog2WayMobilePIN != null)
            owner.hideDialog_2WayMobilePIN()
        owner.dialog2WayMobilePIN = Dialog(owner, R.style.DialogTheme)
        // The window feature must be requested before setContentView.
        owner.dialog2WayMobilePIN!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (owner.dialog2WayMobilePIN!!.window != null)
            owner.dialog2WayMobilePIN!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        owner.dialog2WayMobilePIN!!.setContentView(R.layout.dialog_2way_mobile_pin)
        val pinview = owner.dialog2WayMobilePIN!!.findViewById<EditText>(R.id.dialog_2way_mobile_pin_pinview)
        val tv = owner.dialog2WayMobilePIN!!.findViewById<TextView>(R.id.dialog_2way_mobile_pin_textview_message)
        val b1 = owner.dialog2WayMobilePIN!!.findViewById<Button>(R.id.dialog_2way_mobile_pin_button_1)
        val b2 = owner.dialog2WayMobilePIN!!.findViewById<Button>(R.id.dialog_2way_mobile_pin_button_2)
        val df = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        df.applyPattern("###,##0.0")
        tv.text = "Please enter your 6 digits Mobile PIN to reveal QR"
        pinview.addTextChangedListener(object : TextWatcher {
            // Runs on every edit, so each change that leaves six or more characters calls the API
            // again, e.g. typing a seventh character.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trim surrounding whitespace before checking the PIN length
                val tempT = pinview.text.toString()
                var st = 0
                var en = tempT.length - 1
                var moveRight = true
                // Scans forward past leading characters at or below ' ' and then backward past
                // trailing ones. For "  123456 ", st stops at 2 and en at 7, giving "123456". Text
                // made only of such characters ends with st past en, which gives an empty string.
                while (st <= en) {
                    var ch = tempT[if (moveRight) st else en].toInt()
                    if (moveRight) {
                        if (ch > ' '.toInt()) moveRight = false
                        else st++
                    }
                    else {
                        if (ch > ' '.toInt()) break
                        else en--
                    }
                }
                val trimmedText = tempT.subSequence(st, en + 1).toString()
                if(trimmedText.length >= 6){
                    // The PIN sent is pinview's text trimmed by String.trim, not the trimmedText
                    // computed above.
                    owner.initAPI2WayGenerateQR(value, owner!!.preference.getString("user_id"), pinview.text.toString().trim())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        b1.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // Trim surrounding whitespace before checking the PIN length
                val tempT = pinview.text.toString()
                var st = 0
                var en = tempT.length - 1
                var moveRight = true
                // Same forward-then-backward trim as in the text watcher. An empty field gives an
                // empty string, which falls through to the error dialog.
                while (st <= en) {
                    var ch = tempT[if (moveRight) st else en].toInt()
                    if (moveRight) {
                        if (ch > ' '.toInt()) moveRight = false
                        else st++
                    }
                    else {
                        if (ch > ' '.toInt()) break
                        else en--
                    }
                }
                val trimmedText = tempT.subSequence(st, en + 1).toString()
                if(trimmedText.length >= 6){
                    owner.initAPI2WayGenerateQR(value, owner!!.preference.getString("user_id"), pinview.text.toString().trim())
                }else{
                    // Reached when fewer than six non-blank characters remain, including an empty
                    // field.
                    owner.showDialog_APIError("","",true,"ED94","","OK")
                }
            }
        })
        b2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                owner.hideDialog_2WayMobilePIN()
            }
        })
        // Back presses and outside touches do not close the dialog, so it closes only through the
        // second button or a call to hideDialog_2WayMobilePIN.
        owner.dialog2WayMobilePIN!!.setCancelable(false)
        owner.dialog2WayMobilePIN!!.setCanceledOnTouchOutside(false)
        // A failure in show() is printed, not propagated, so the runnable still returns normally.
        try {
            owner.dialog2WayMobilePIN!!.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
