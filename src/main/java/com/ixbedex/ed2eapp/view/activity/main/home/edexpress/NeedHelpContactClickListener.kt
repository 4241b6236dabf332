/*
 * Handles the Need Help dialog's first button by opening the contact screen with a slide
 * transition. It then hides the dialog and leaves the tracking activity open beneath.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.content.Intent
import android.view.View
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

class NeedHelpContactClickListener(private val runnable: NeedHelpRunnable) : OnSingleClickListener() {
    override fun onSingleClick(view: View) {
        val intent = Intent(runnable.activity, EDExpressContactUsActivity::class.java)
        runnable.activity.startActivity(intent)
        runnable.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

        runnable.activity.hideDialog_needHelp()
    }
}
