/*
 * Builds a new onboarding dialog on the KYCLevel1Activity and shows it, storing it in the
 * activity's dialogOnboarding field. The layout's views are looked up once and passed to
 * activity.updateOnboardingData, which draws page 0. The same views go to the back, next and
 * checkbox listeners, which change the page index and the don't-show flag held on the activity. If
 * an account-limit JSON was saved, the first page's description is rewritten with the level 1
 * limits before it is drawn.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonParser

internal class ShowDialogOnboardingRunnable(private val activity: KYCLevel1Activity) : Runnable {

    override fun run() {
        // An existing dialog is hidden first, because the field is about to be overwritten and the
        // old dialog would otherwise lose its only reference here.
        if (activity.dialogOnboarding != null) {
            activity.hideDialog_onboarding()
        }

        activity.dialogOnboarding = Dialog(activity, R.style.DialogTheme)
        activity.dialogOnboarding!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (activity.dialogOnboarding!!.window != null) {
            // A ColorDrawable with color 0 is fully transparent, so only the layout's own
            // background shows.
            activity.dialogOnboarding!!.window!!.setBackgroundDrawable(ColorDrawable(0))
        }
        activity.dialogOnboarding!!.setContentView(R.layout.dialog_edexpress_onboarding)

        // hook UI controls
        val titleView = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_textview_title) as TextView
        val headerImage = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_imageview_header) as ImageView
        val descView = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_textview_desc) as TextView
        val dontShowLayout = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show) as LinearLayout
        val checkboxImage = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_imageview_checkbox_dont_show) as ImageView
        val pageIndicator = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_imageview_page_indicator) as ImageView
        val button1 = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_textview_button_1) as TextView
        val button2 = activity.dialogOnboarding!!.findViewById<View>(R.id.dialog_edexpress_onboarding_textview_button_2) as TextView

        // An absent key yields the default empty string, so this block runs only when a limit
        // object was stored.
        if (activity.preference.getString("key_account_limit_obj", "") != "") {
            val limit_obj_jsonObj = JsonParser().parse(activity.preference.getString("key_account_limit_obj", "")).asJsonObject

            val level_1 = limit_obj_jsonObj.get("level_1").asJsonObject
            val daily_limit = level_1.get("daily_limit").asString
            val balance_limit = level_1.get("balance_limit").asString
            // With daily_limit "50000" and balance_limit "200000", the text reads "...up to 50000
            // and account balance limits to 200000 when you verify...".
            activity.onboardingDescList[0] = "Increase your daily limits up to " +
                    daily_limit + " and account balance limits to " + balance_limit +
                    " when you verify your Mobile Number, Full Name and Bank Verification Number"
        }

        // The page index is reset before the first render, so a reopened dialog starts on page 0.
        activity.mSelectedPage = 0
        activity.updateOnboardingData(
            activity.mSelectedPage, titleView, descView,
            headerImage, pageIndicator, dontShowLayout, button1, button2
        )

        // The flag and the checkbox icon are reset together, so the box shows unchecked and
        // matches the flag.
        activity.isDontShowAgainChecked = false
        checkboxImage.setImageResource(R.drawable.ic_checkbox_yellow_off)
        dontShowLayout.setOnClickListener(DontShowCheckboxClickListener(activity,checkboxImage))

        button1.setOnClickListener(
            OnboardingBackClickListener(activity,
                titleView, descView, headerImage, pageIndicator, dontShowLayout, button1, button2
            )
        )

        // The next listener takes button2 as its first view, which is a different argument order
        // from the back listener.
        button2.setOnClickListener(
            OnboardingNextClickListener(activity,
                button2, titleView, descView, headerImage, pageIndicator, dontShowLayout, button1
            )
        )

        // show
        activity.dialogOnboarding!!.setCancelable(false)
        // With back-press and outside-touch cancelling both disabled, the dialog has to be closed
        // from code.
        activity.dialogOnboarding!!.setCanceledOnTouchOutside(false)
        try {
            activity.dialogOnboarding!!.show()
        } catch (ex: Exception) {
            // The exception is printed and swallowed, and dialogOnboarding stays assigned even
            // though the dialog was not shown.
            ex.printStackTrace()
        }
    }
}
