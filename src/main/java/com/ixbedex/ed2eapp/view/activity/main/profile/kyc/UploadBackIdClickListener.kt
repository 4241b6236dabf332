/*
 * Toggles the back ID slot between upload and remove according to the label on its button. In
 * remove mode it resets the button label and background and loads an empty string into the back
 * preview with Glide. It also blanks index 1 of arraylist_Uri, drops byteArrayBack, clears
 * isBackIDClicked and calls resetUploadedImages(2). In upload mode it stores 2 in
 * selectedUploadBtn and asks for read permission, but only while isBackIDClicked is false.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.R

/**
 * Uploading or removing of Back ID
 */
class UploadBackIdClickListener(private val activity: KYCLevel2Activity) : View.OnClickListener {

    override fun onClick(view: View?) {

        val backButton =  activity.findViewById<Button>(R.id.kyc_level_2_button_upload_id_back)

        // Any label other than the remove string, including the upload string, leads to the upload
        // branch.
        if (backButton.text ==  activity.resources.getString(R.string.button_remove)) {
            //REMOVE IMAGE
            activity.runOnUiThread(object : Runnable {
                override fun run() {

                    activity.findViewById<Button>(R.id.kyc_level_2_button_upload_id_back).text =  activity.resources.getString(
                            R.string.button_upload
                    )
                    activity.findViewById<Button>(R.id.kyc_level_2_button_upload_id_back).setBackgroundResource(
                            R.drawable.bg_button_lighter_blue_solid_sharp_selector
                    )
                    Glide.with( activity.context)
                            .load("")
                            .into(
                                    activity.findViewById<ImageView>(R.id.kyc_level_2_imageview_id_back)
                            )

                    // Clears existing file if previously uploaded
                    activity.arraylist_Uri.set(1, "")

                    activity.byteArrayBack = null
                    // Clearing the flag here lets the next click in upload mode pass the
                    // isBackIDClicked check again.
                    activity.isBackIDClicked = false
                    activity.resetUploadedImages(2)

                }
            })

        } else {
            //UPLOAD IMAGE
            if (!activity.isBackIDClicked) {
                activity.selectedUploadBtn = 2

                // Asks for read permission before picking the image
                activity.requestReadPermission(2)
            }
        }
    }
}
