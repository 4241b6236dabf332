/*
 * Debounces edits to a location field. Each change cancels the activity's pending timer, and once
 * the text has been still for 300 ms, loadEditTextInput runs with the saved-address data on the
 * Timer's own background thread.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.text.Editable
import android.text.TextWatcher
import java.util.Timer
import java.util.TimerTask

class EDExpressSetLocationTextWatcherOne(
    activity:EDExpressSetLocationActivity,
    favoriteAddressData: Any
): TextWatcher {
    private val activity = activity
    private val favoriteAddressData = favoriteAddressData
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The timer lives on the activity and other watchers share it, so an edit here also drops
        // a load they have pending.
        activity.timer?.cancel()
    }

    override fun afterTextChanged(editable: Editable) {
        activity.timer = Timer()
        activity.timer?.schedule(object : TimerTask() {
            override fun run() {
                activity.loadEditTextInput(favoriteAddressData)
            }
        }, 300)
    }
}
