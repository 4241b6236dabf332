/*
 * Handles the Need Help dialog's close button by hiding that dialog through the activity that
 * opened it.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.view.View
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

class NeedHelpCloseClickListener(private val runnable: NeedHelpRunnable) : OnSingleClickListener() {
    override fun onSingleClick(view: View) {
        runnable.activity.hideDialog_needHelp()
    }
}
