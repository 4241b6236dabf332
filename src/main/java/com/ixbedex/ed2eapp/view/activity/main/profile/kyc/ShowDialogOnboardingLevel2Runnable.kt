/*
 * Builds and shows the level 2 onboarding dialog, storing it in activity.dialogOnboarding in place
 * of any earlier one. It resets the page index and the checkbox flag, then fills page 0 through
 * activity.updateOnboardingData. Last, it sets listeners on the checkbox row and both buttons, all
 * of which work on that shared activity state. A null activity makes the first !! throw.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser

class ShowDialogOnboardingLevel2Runnable(private val activity: KYCLevel2Activity?) : Runnable {
    override fun run() {
        // Any earlier dialog is passed to hideDialog_onboarding before the field is replaced.
        if(activity!!.dialogOnboarding != null)
        {
            activity!!.hideDialog_onboarding()
        }
        activity!!.dialogOnboarding = Dialog(activity!!, R.style.DialogTheme)
        activity!!.dialogOnboarding!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background leaves only the layout's views visible.
        if(activity!!.dialogOnboarding!!.window != null) {
            activity!!.dialogOnboarding!!.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT))
        }
        activity!!.dialogOnboarding!!.setContentView(R.layout.dialog_edexpress_onboarding)
        // These lookups need setContentView to have run first; a missing id gives null, and the
        // cast then throws.
        val dialog_onboarding_textview_title = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_title) as TextView
        val dialog_onboarding_imageview_header = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_header) as ImageView
        val dialog_onboarding_textview_desc = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_desc) as TextView
        val dialog_onboarding_layout_checkbox_dont_show = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show) as LinearLayout
        val dialog_onboarding_imageview_checkbox_dont_show = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_checkbox_dont_show) as ImageView
        val dialog_onboarding_imageview_page_indicator = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_page_indicator) as ImageView
        val dialog_onboarding_textview_button_1 = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_button_1) as TextView
        val dialog_onboarding_textview_button_2 = activity!!.dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_button_2) as TextView

        // Fill the first page's description with the stored level 2 limits, if any
        if(activity.preference!!.getString("key_account_limit_obj", "") != ""){
            // The stored text must be a JSON object holding a level_2 object with daily_limit and
            // balance_limit; otherwise parsing or a field read throws.
            val jsonObj = JsonParser().parse(activity.preference!!.getString("key_account_limit_obj", "")).asJsonObject
            val jsonLevel2Obj = jsonObj["level_2"].asJsonObject
            val daily_limit = jsonLevel2Obj["daily_limit"].asString
            val balance_limit = jsonLevel2Obj["balance_limit"].asString

            // For example, daily_limit "5000" and balance_limit "20000" give "Increase your daily
            // limits up to 5000 and account balance limits to 20000 when you verify…", replacing
            // page 0's text in the activity's list.
            activity!!.onboardingDescList[0] = "Increase your daily limits up to " + daily_limit + " and account balance limits to " + balance_limit + " when you verify your Full Address and submit a Valid ID"
        }

        // Resetting before drawing makes a reopened dialog start at page 0, whatever page the last
        // one reached.
        activity!!.mSelectedPage = 0
        activity!!.updateOnboardingData(activity!!.mSelectedPage,
            dialog_onboarding_textview_title,
            dialog_onboarding_textview_desc,
            dialog_onboarding_imageview_header,
            dialog_onboarding_imageview_page_indicator,
            dialog_onboarding_layout_checkbox_dont_show,
            dialog_onboarding_textview_button_1,
            dialog_onboarding_textview_button_2)

        // The flag and the image are reset together, so the toggle starts from an unchecked state
        // that matches what is shown.
        activity!!.isDontShowAgainChecked = false
        dialog_onboarding_imageview_checkbox_dont_show!!.setImageResource(R.drawable.ic_checkbox_yellow_off)

        dialog_onboarding_layout_checkbox_dont_show!!.setOnClickListener(DontShowAgainClickListener(activity, dialog_onboarding_imageview_checkbox_dont_show!!))

        // The first button's listener gets the same views and activity as the second button's.
        dialog_onboarding_textview_button_1.setOnClickListener(OnboardingPreviousClickListener(
            activity,
            dialog_onboarding_textview_title,
            dialog_onboarding_textview_desc,
            dialog_onboarding_imageview_header,
            dialog_onboarding_imageview_page_indicator,
            dialog_onboarding_layout_checkbox_dont_show!!,
            dialog_onboarding_textview_button_1,
            dialog_onboarding_textview_button_2))

        dialog_onboarding_textview_button_2.setOnClickListener(PageButtonTwoClickListener(
            activity,
            dialog_onboarding_textview_button_2,
            dialog_onboarding_textview_title,
            dialog_onboarding_textview_desc,
            dialog_onboarding_imageview_header,
            dialog_onboarding_imageview_page_indicator,
            dialog_onboarding_layout_checkbox_dont_show!!,
            dialog_onboarding_textview_button_1))

        // Back presses and outside touches do not close it.
        activity!!.dialogOnboarding!!.setCancelable(false)
        activity!!.dialogOnboarding!!.setCanceledOnTouchOutside(false)

        // show() can throw, for instance when the activity's window is no longer valid; the error
        // is only printed and the dialog stays unshown.
        try {
            activity!!.dialogOnboarding!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
