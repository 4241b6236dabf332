/*
 * Handles clicks on the front ID upload button. When the button shows the remove label, it clears
 * the front image on the UI thread. Otherwise, unless isFrontIDClicked is set, it sets
 * selectedUploadBtn to 1 and asks for read permission.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.Button
import com.ixbedex.ed2eapp.R

internal class FrontIdUploadClickListener(val activity: KYCLevel1Activity)
    : View.OnClickListener {

    override fun onClick(v: View?) {

        if (activity.findViewById<Button>(R.id.kyc_level_1_button_upload_id_front).text == activity.resources.getString(R.string.button_remove)) {
            activity.runOnUiThread(ResetFrontIdRunnable(this))

        } else if (!activity.isFrontIDClicked){
            activity.selectedUploadBtn = 1
            activity.requestReadPermission()
        }


    }
}
