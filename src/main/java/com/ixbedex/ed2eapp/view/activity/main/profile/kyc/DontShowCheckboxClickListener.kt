/*
 * Each click flips the activity's isDontShowAgainChecked flag and swaps the checkbox image to
 * match: dark blue when on, yellow when off. OnboardingNextClickListener reads this flag when the
 * onboarding dialog is closed with OK.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.ImageView
import com.ixbedex.ed2eapp.R

internal class DontShowCheckboxClickListener(private val activity: KYCLevel1Activity,
                                                     private val checkbox: ImageView)
    : View.OnClickListener {

    override fun onClick(v: View?) {

        activity.apply {
            isDontShowAgainChecked = !isDontShowAgainChecked

            if (isDontShowAgainChecked) {
                checkbox.setImageResource(R.drawable.ic_checkbox_darkblue_on)

            } else {
                checkbox.setImageResource(R.drawable.ic_checkbox_yellow_off)
            }
        }

    }
}
