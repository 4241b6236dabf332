/*
 * Click listener for the KYC prompt's second button: it hides the prompt, then starts
 * KYCMainActivity with a slide-in-right, slide-out-left transition.
 */
package com.ixbedex.ed2eapp

import android.content.Intent
import android.view.View

import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCMainActivity

class GetVerifiedKycListener(private val runnable: GetVerifiedDialogRunnable) : View.OnClickListener {

    override fun onClick(v: View?) {

        runnable.activity.hideDialog_getVerified()
        val intent = Intent(runnable.activity.context, KYCMainActivity::class.java)
        runnable.activity.startActivity(intent)
        // Must come right after startActivity to apply to that launch.
        runnable.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
