/*
 * Steps the KYC level 2 onboarding dialog back by one page on click. The current page index lives
 * in the activity's mSelectedPage, and the views passed in are handed to updateOnboardingData for
 * redrawing.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows previous KYC level 2 onboarding
 */
class OnboardingPreviousClickListener(
    private val activity: KYCLevel2Activity,
    private val titleText: TextView,
    private val descText: TextView,
    private val headerImage: ImageView,
    private val pageIndicator: ImageView,
    private val checkboxLayout: LinearLayout,
    private val buttonOne: TextView,
    private val buttonTwo: TextView
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // At page 0 the index is left as is and the user leaves the flow. Otherwise the index
        // drops by one, so page 2 becomes 1, and this listener never drives it below 0.
        if (activity.mSelectedPage == 0) {
            // FIRST PAGE. GO BACK TO PREVIOUS ACTIVITY AND HIDE DIALOG
            activity.initPreviousActivity()
            activity.hideDialog_onboarding()
        } else {
            // REDUCE PAGE IF NOT FIRST PAGE
            activity.mSelectedPage = activity.mSelectedPage - 1
            activity.updateOnboardingData(
                activity.mSelectedPage, titleText, descText, headerImage,
                pageIndicator, checkboxLayout, buttonOne, buttonTwo
            )
        }
    }
}
