/*
 * Handles the next button of the KYC onboarding dialog, sharing the activity's mSelectedPage with
 * OnboardingBackClickListener. If the second button's label reads "OK", it closes the dialog,
 * storing false under key_first_time_kyc_lvl1_launch when the don't-show checkbox is on. Otherwise
 * it moves forward one page and redraws the dialog through updateOnboardingData with the views
 * passed in at construction.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class OnboardingNextClickListener(private val activity: KYCLevel1Activity,
                                                   private val textButton2: TextView,
                                                   private val textTitle: TextView,
                                                   private val textDesc: TextView,
                                                   private val imageHeader: ImageView,
                                                   private val imageIndicator: ImageView,
                                                   private val layoutCheckbox: LinearLayout,
                                                   private val textButton1: TextView)
    : View.OnClickListener {

    override fun onClick(v: View?) {

        // The label decides whether to close or advance, not mSelectedPage, so any label other
        // than exactly "OK" after trimming moves to the next page.
        if (textButton2.text.toString().trim() == "OK") {

            if (activity.isDontShowAgainChecked) {
                // Only a checked box writes the preference; if it is unchecked, any stored value
                // stays as it is.
                activity.preference.putBoolean("key_first_time_kyc_lvl1_launch", false)
            }

            activity.hideDialog_onboarding()

        } else {
            activity.apply {
                mSelectedPage += 1

                // next onboarding screen
                updateOnboardingData(mSelectedPage, textTitle, textDesc, imageHeader, imageIndicator, layoutCheckbox, textButton1, textButton2)
            }
        }

    }
}
