package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.R
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/*
* KYC LEVEL 3 */

class KYCLevel3Activity : BaseActivity() {

    inner class OnboardingDialogRunnable : Runnable {

        override fun run() {

            // Any dialog still held is hidden first, so only one onboarding dialog is ever
            // referenced.
            if(dialogOnboarding!=null){
                hideDialog_onboarding()
            }

            dialogOnboarding = Dialog(this@KYCLevel3Activity, R.style.DialogTheme)
            dialogOnboarding!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialogOnboarding!!.window != null) {
                dialogOnboarding!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            //layout stuff, set click listeners etc
            dialogOnboarding!!.setContentView(R.layout.dialog_edexpress_onboarding)

            val textViewTitle: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_title)
            val videoHeader: ImageView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_header)
            val textViewDesc: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_desc)
            val layoutDontShow: LinearLayout = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show)
            val imageDontShow: ImageView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_checkbox_dont_show)
            val imageViewSlideIndicator: ImageView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_imageview_page_indicator)
            val textViewButton1: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_button_1)
            val textViewButton2: TextView = dialogOnboarding!!.findViewById(R.id.dialog_edexpress_onboarding_textview_button_2)

            //create dynamically provided onboarding text
            if(preference.getString("key_account_limit_obj","")!="") {
                val parser = JsonParser()
                // The stored JSON must hold a "level_3" object with "daily_limit" and
                // "balance_limit"; Gson throws here if any of them is missing or not of that type.
                val element: JsonElement = parser.parse(preference.getString("key_account_limit_obj", ""))
                val objectLevel3: JsonElement = element
                    .asJsonObject["level_3"]
                val objectAsJsonObject: JsonObject = objectLevel3.asJsonObject
                val getValDailyLimit = objectAsJsonObject["daily_limit"].asString
                val getValBalanceLimit = objectAsJsonObject["balance_limit"].asString
                // Only the first page's text is replaced. With no stored limits it keeps its
                // default text.
                onboardingDescList[0] = "Increase your daily limits up to "+getValDailyLimit+" and account balance limit to "+getValBalanceLimit+" when you submit a Passport and Utility Bill"
            }

            //default use case
            mSelectedPage = 0
            // Every show restarts at page 0.
            updateOnboardingData(mSelectedPage,textViewTitle,textViewDesc,videoHeader,imageViewSlideIndicator,layoutDontShow,textViewButton1,textViewButton2)

            // The "don't show again" choice is reset each time the dialog opens.
            isDontShowAgainChecked = false
            imageDontShow.setImageResource(R.drawable.ic_checkbox_yellow_off)

            layoutDontShow.setOnClickListener{
                isDontShowAgainChecked = !isDontShowAgainChecked
                if(isDontShowAgainChecked){
                    imageDontShow.setImageResource(R.drawable.ic_checkbox_darkblue_on)
                } else {
                    imageDontShow.setImageResource(R.drawable.ic_checkbox_yellow_off)
                }
            }

            textViewButton1.setOnClickListener {
                // On page 0 this button leaves the screen as well as closing the dialog.
                if(mSelectedPage==0){
                    // on the first page the "prev" button closes this use case
                    initPreviousActivity()
                    hideDialog_onboarding()
                } else {
                    mSelectedPage--
                    updateOnboardingData(mSelectedPage,textViewTitle,textViewDesc,videoHeader,imageViewSlideIndicator,layoutDontShow,textViewButton1,textViewButton2)
                }
            }

            textViewButton2.setOnClickListener {
                val textButton2 = textViewButton2.text.toString().trim()
                // The button's label decides the action: "OK" closes the dialog, and any other
                // label moves to the next page.
                if(textButton2=="OK"){
                    //store the 'SHOW DIALOG' status. 'true' if user doesnt check 'dont show again' checkbutton
                    if(isDontShowAgainChecked)
                        // Only false is ever written, and only when the box is ticked. Closing
                        // with it unticked leaves the stored value unchanged.
                        preference.putBoolean("key_first_time_kyc_lvl3_launch",false)
                    hideDialog_onboarding()
                } else {
                    mSelectedPage++
                    updateOnboardingData(mSelectedPage,textViewTitle,textViewDesc,videoHeader,imageViewSlideIndicator,layoutDontShow,textViewButton1,textViewButton2)
                }
            }

            // Back and outside taps cannot close the dialog; only the two buttons do.
            dialogOnboarding!!.setCancelable(false)
            dialogOnboarding!!.setCanceledOnTouchOutside(false)
            // A failed show is only logged, and dialogOnboarding still points at the unshown
            // dialog.
            try {
                dialogOnboarding!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    inner class PassportUploadListener : View.OnClickListener{

        override fun onClick(v: View?) {

            val uploadButton= findViewById<View>(R.id.kyc_level_3_button_upload_passport) as Button
            // The button label holds the state: "Remove" means a passport image is attached.
            if(uploadButton.text == resources.getString(R.string.button_remove)){
                runOnUiThread{
                        findViewById<Button>(R.id.kyc_level_3_button_upload_passport).text = resources.getString(R.string.button_upload)
                        findViewById<Button>(R.id.kyc_level_3_button_upload_passport).setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
                        Glide.with(context)
                            .load("")
                            .into(findViewById<View>(R.id.kyc_level_3_imageview_passport) as ImageView)
                        // Slot 0 and slot 1 are the passport and the utility bill, matching reset
                        // indices 1 and 2.
                        arraylist_Uri[0] = ""
                        byteArrayFront = null
                        isFirstUploadClicked = false
                        resetUploadedImages(1)
                }
            } else {
                // Once an upload has started, further taps are ignored until Remove clears the
                // flag.
                if(!isFirstUploadClicked){
                    selectedUploadBtn = 1
                    requestReadPermission(1)
                }
            }



        }
    }

    inner class UtilityBillUploadListener : View.OnClickListener{

        override fun onClick(v: View?) {

            val uploadButton= findViewById<View>(R.id.kyc_level_3_button_upload_utility_bill) as Button
            // "Remove" here means a utility bill image is attached.
            if(uploadButton.text == resources.getString(R.string.button_remove)){
                runOnUiThread{
                        findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).text = resources.getString(R.string.button_upload)
                        findViewById<Button>(R.id.kyc_level_3_button_upload_utility_bill).setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
                        Glide.with(context)
                            .load("")
                            .into(findViewById<View>(R.id.kyc_level_3_imageview_utility_bill) as ImageView)
                        arraylist_Uri[1] = ""
                        byteArrayBack = null
                        isSecondUploadClicked = false
                        resetUploadedImages(2)
                }
            } else {
                // Same guard as the passport flag, using the second slot.
                if(!isSecondUploadClicked){
                    selectedUploadBtn = 2
                    requestReadPermission(2)
                }
            }

        }
    }

}
