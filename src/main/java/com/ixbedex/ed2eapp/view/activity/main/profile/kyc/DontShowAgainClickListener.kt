/*
 * Toggles the KYC level 2 activity's isDontShowAgainChecked flag on each click and swaps the
 * checkbox image to match. PageButtonTwoClickListener reads that flag when the last onboarding
 * page is confirmed.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.ImageView
import com.ixbedex.ed2eapp.R

class DontShowAgainClickListener(
    private val activity: KYCLevel2Activity, private val checkboxImage: ImageView
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.isDontShowAgainChecked = !activity.isDontShowAgainChecked

        if (activity.isDontShowAgainChecked)
            checkboxImage.setImageResource(
                R.drawable.ic_checkbox_darkblue_on
            )
        else
            checkboxImage.setImageResource(
                R.drawable.ic_checkbox_yellow_off
            )
    }
}
