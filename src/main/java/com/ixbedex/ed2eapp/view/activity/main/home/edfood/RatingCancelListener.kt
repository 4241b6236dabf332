/*
 * Closes the rating dialog of the owning RatingDialogRunnable's activity on a single click,
 * without submitting anything.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.view.View
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

internal class RatingCancelListener(
    private val owner: RatingDialogRunnable
) : OnSingleClickListener() {

    override fun onSingleClick(view: View) {
        owner.activity.hideDialog_rating()
    }
}
