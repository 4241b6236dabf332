/*
 * Undoes a front ID selection on the UI thread. It puts the front upload button's label and
 * background back to their upload state, clears the preview image, and empties index 0 of
 * arraylist_Uri and byteArrayFront. It also clears isFrontIDClicked, so the next click on the
 * button calls requestReadPermission again.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.widget.Button
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.R

internal class ResetFrontIdRunnable(private val listener: FrontIdUploadClickListener) : Runnable {

     override fun run() {
         listener.activity.apply {
             findViewById<Button>(R.id.kyc_level_1_button_upload_id_front).text = resources.getString(R.string.button_upload)
             findViewById<Button>(R.id.kyc_level_1_button_upload_id_front).setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
             Glide.with(context).load("").into(findViewById<ImageView>(R.id.kyc_level_1_imageview_id_front))
             arraylist_Uri.set(0, "")
             byteArrayFront = null
             isFrontIDClicked = false
         }
    }
}
