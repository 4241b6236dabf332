/*
 * Runnable that AccountDetailsResponseHandler posts to the UI thread. It writes the account's
 * mobile number into the phone field, removing mMobileNumPrefixNG wherever it occurs, then
 * disables the field and makes it unfocusable so the user cannot edit it.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.widget.EditText
import com.ixbedex.ed2eapp.R

internal class PhoneNumberUpdater(private val handler: AccountDetailsResponseHandler, private val mobileNumber: String) : Runnable {


     override fun run() {
         handler.activity.apply {
             findViewById<EditText>(R.id.kyc_level_1_edittext_phone_number).setText(mobileNumber.replace(mMobileNumPrefixNG, ""))
             findViewById<EditText>(R.id.kyc_level_1_edittext_phone_number).isEnabled = false
             findViewById<EditText>(R.id.kyc_level_1_edittext_phone_number).isFocusable = false
         }
    }
}
