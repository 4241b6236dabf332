/*
 * Handles the back button of the KYC onboarding dialog. On the first page it calls
 * initPreviousActivity and hides the dialog. On any later page it lowers mSelectedPage by one and
 * has the activity redraw the title, description, header and indicator images, checkbox row and
 * both buttons for that page. The views are passed in once at construction, so each click
 * refreshes the same views.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal class OnboardingBackClickListener(private val activity: KYCLevel1Activity,
                                                   private val textTitle: TextView,
                                                   private val textDesc: TextView,
                                                   private val imageHeader: ImageView,
                                                   private val imageIndicator: ImageView,
                                                   private val layoutCheckbox: LinearLayout,
                                                   private val textButton1: TextView,
                                                   private val textButton2: TextView)
    : View.OnClickListener {

    override fun onClick(v: View?) {

        activity.apply {
            if (mSelectedPage == 0) {
                initPreviousActivity()
                hideDialog_onboarding()

            } else {
                mSelectedPage -= 1      // previous onboarding screen
                updateOnboardingData(mSelectedPage, textTitle, textDesc, imageHeader, imageIndicator, layoutCheckbox, textButton1, textButton2)
            }
        }

    }
}
