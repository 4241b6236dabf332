/*
 * Handles clicks on the back ID upload button. When the button shows the remove label, it clears
 * the back image on the UI thread. Otherwise, unless isBackIDClicked is set, it sets
 * selectedUploadBtn to 2 and asks for read permission.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.Button
import com.ixbedex.ed2eapp.R

internal class BackIdUploadClickListener(val activity: KYCLevel1Activity)
    : View.OnClickListener {

    override fun onClick(v: View?) {

        if (activity.findViewById<Button>(R.id.kyc_level_1_button_upload_id_back).text == activity.resources.getString(R.string.button_remove)) {
            activity.runOnUiThread(ResetBackIdRunnable(this))

        } else if (!activity.isBackIDClicked){
            activity.selectedUploadBtn = 2
            activity.requestReadPermission()
        }


    }
}
