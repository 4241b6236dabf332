/*
 * Handles the onboarding dialog's second button, whose label decides between closing the dialog
 * and moving one page forward. It uses the page index and checkbox flag kept on the activity,
 * which the other listeners share.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows next KYC level 2 onboarding
 */
class PageButtonTwoClickListener(
    private val activity: KYCLevel2Activity,
    private val buttonTwo: TextView,
    private val titleText: TextView,
    private val descText: TextView,
    private val headerImage: ImageView,
    private val pageIndicator: ImageView,
    private val checkboxLayout: LinearLayout,
    private val buttonOne: TextView
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val button = buttonTwo.text.toString()

        // The button text, not mSelectedPage, marks the last page; surrounding whitespace is
        // ignored, but the case must match.
        if (button.trim() == "OK") {
            // LAST PAGE. HIDE DIALOG
            if (activity.isDontShowAgainChecked) {
                // DO NOT ENABLE FIRST TIME KYC LEVEL 2 LAUNCH PREFERENCE

                activity.preference.putBoolean(
                    "key_first_time_kyc_lvl2_launch", false
                )
            }

            activity.hideDialog_onboarding()
        } else {
            // INCREMENTS PAGE IF NOT LAST PAGE
            activity.mSelectedPage = activity.mSelectedPage + 1
            // The same dialog views are refilled in place for the new index.
            activity.updateOnboardingData(
                activity.mSelectedPage, titleText, descText, headerImage,
                pageIndicator, checkboxLayout, buttonOne, buttonTwo
            )
        }
    }
}
