/*
 * Builds the multi-page onboarding dialog, stores it in the activity's dialogOnboarding field, and
 * wires its two buttons to move between pages. The activity's updateOnboardingData fills the
 * content for the page index in mSelectedPage. The page index and the isDontShowAgainChecked flag
 * live on the activity and outlast the dialog, so each run resets them. Button 1 goes back a page,
 * or on page 0 calls initPreviousActivity and hides the dialog. Button 2 goes forward until its
 * label reads OK, then saves the opt-out if the box is checked and hides the dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbedex.ed2eapp.R

class OnboardingDialogRunnable(private val activity: EDExpressMainActivity) : Runnable {

    override fun run() {
        if (activity.dialogOnboarding!= null) {
            activity.hideDialog_onboarding()
        }
        activity.dialogOnboarding = Dialog(activity, R.style.DialogTheme)
        activity.dialogOnboarding!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogOnboarding!!.window != null) {
            activity.dialogOnboarding!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        activity.dialogOnboarding!!.setContentView(R.layout.dialog_edexpress_onboarding)

        val textviewTitle = activity.dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_title)
        val imageviewHeader = activity.dialogOnboarding!!.findViewById<ImageView>(R.id.dialog_edexpress_onboarding_imageview_header)
        val textviewDesc = activity.dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_desc)
        val layoutCheckboxDontShow = activity.dialogOnboarding!!.findViewById<LinearLayout>(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show)
        val imageviewCheckboxDontShow = activity.dialogOnboarding!!.findViewById<ImageView>(R.id.dialog_edexpress_onboarding_imageview_checkbox_dont_show)
        val imageviewPageIndicator = activity.dialogOnboarding!!.findViewById<ImageView>(R.id.dialog_edexpress_onboarding_imageview_page_indicator)
        val textviewButton1 = activity.dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_button_1)
        val textviewButton2 = activity.dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_button_2)

        // This starts again at the first page before the first fill, because mSelectedPage keeps
        // its value from any earlier showing.
        activity.mSelectedPage = 0
        activity.updateOnboardingData(activity.mSelectedPage, textviewTitle, textviewDesc, imageviewHeader, imageviewPageIndicator, layoutCheckboxDontShow, textviewButton1, textviewButton2)
        // The checkbox always starts unchecked, and the flag and its icon are set together so they
        // agree.
        activity.isDontShowAgainChecked = false
        imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_yellow_off)

        layoutCheckboxDontShow.setOnClickListener {
            // The flag is flipped first, and the icon is then chosen from the new value, so the
            // image always shows the stored state.
            activity.isDontShowAgainChecked = !activity.isDontShowAgainChecked
            if (activity.isDontShowAgainChecked) imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_yellow_on)
            else imageviewCheckboxDontShow.setImageResource(R.drawable.ic_checkbox_yellow_off)
        }

        textviewButton1.setOnClickListener {
            // Page 0 has no earlier page, so this button leaves onboarding: initPreviousActivity
            // runs before the dialog is hidden.
            if (activity.mSelectedPage == 0) {
                activity.initPreviousActivity()
                activity.hideDialog_onboarding()
            } else {
                // This steps back one page and refills the same views for the new index.
                activity.mSelectedPage--
                activity.updateOnboardingData(activity.mSelectedPage, textviewTitle, textviewDesc, imageviewHeader, imageviewPageIndicator, layoutCheckboxDontShow, textviewButton1, textviewButton2)
            }
        }

        textviewButton2.setOnClickListener {
            // The last step is detected from the label text, not from the page index. Leading and
            // trailing spaces are ignored, but the text must otherwise be exactly OK.
            val textButton2 = textviewButton2.text.toString()

            if (textButton2.trim() == "OK") {
                // The key_first_time_edexpress_launch preference is set to false only when the box
                // is checked at the moment OK is pressed. Otherwise the preference is left as it
                // was.
                if (activity.isDontShowAgainChecked) activity.preference.putBoolean("key_first_time_edexpress_launch", false)
                activity.hideDialog_onboarding()
            } else {
                // This steps forward one page and refills the views for the new index.
                activity.mSelectedPage++
                activity.updateOnboardingData(activity.mSelectedPage, textviewTitle, textviewDesc, imageviewHeader, imageviewPageIndicator, layoutCheckboxDontShow, textviewButton1, textviewButton2)
            }
        }

        // Back presses and touches outside the dialog do not close it, so the user has to act
        // through the buttons.
        activity.dialogOnboarding!!.setCancelable(false)
        activity.dialogOnboarding!!.setCanceledOnTouchOutside(false)

        // If show() fails, the error is only logged, so run() does not throw.
        try {
            activity.dialogOnboarding!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
