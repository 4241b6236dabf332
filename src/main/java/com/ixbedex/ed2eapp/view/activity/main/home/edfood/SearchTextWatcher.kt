/*
 * Debounces the search field. Every change cancels the pending timer, and every finished edit
 * schedules a SearchDebounceTask 200 ms later.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.text.Editable
import android.text.TextWatcher
import java.util.Timer

class SearchTextWatcher(val activity: EDFoodMerchantsActivity) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // A typing burst therefore triggers only the last scheduled search.
        if (activity.timer != null) {
            activity.timer!!.cancel()
        }
    }

    override fun afterTextChanged(p0: Editable) {
        // debounce the search while the user is typing
        val DELAY= 200L

        // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule again.
        activity.timer = Timer()
        activity.timer!!.schedule(SearchDebounceTask(this), DELAY)
    }
}
