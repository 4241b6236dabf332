/*
 * Undoes a back ID selection on the UI thread. It puts the back upload button's label and
 * background back to their upload state, clears the preview image, and empties index 1 of
 * arraylist_Uri and byteArrayBack. It also clears isBackIDClicked, so the next click on the button
 * calls requestReadPermission again.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.R

internal class ResetBackIdRunnable(private val listener: BackIdUploadClickListener) : Runnable {

     override fun run() {
         listener.activity.apply {
             findViewById<Button>(R.id.kyc_level_1_button_upload_id_back).text = resources.getString(R.string.button_upload)
             findViewById<Button>(R.id.kyc_level_1_button_upload_id_back).setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
             Glide.with(context).load("").into(findViewById<ImageView>(R.id.kyc_level_1_imageview_id_back))
             arraylist_Uri.set(1, "")
             byteArrayBack = null
             isBackIDClicked = false
         }
    }
}
