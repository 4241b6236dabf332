/*
 * Debounces typing in a location field. Every change cancels the pending timer on the activity,
 * and loadEditTextInput then runs with the saved-address data on a Timer thread, 300 ms after the
 * last edit.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.text.Editable
import android.text.TextWatcher
import java.util.Timer
import java.util.TimerTask

class EDExpressSetLocationTextWatcherTwo(
    activity: EDExpressSetLocationActivity,
    favoriteAddressData: Any
) : TextWatcher {

    private val activity = activity
    private val favoriteAddressData = favoriteAddressData

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        activity.timer?.cancel()

    }

    override fun afterTextChanged(editable: Editable) {
        // A new Timer is needed on every edit because a cancelled java.util.Timer cannot schedule
        // any more tasks.
        activity.timer = Timer()
        activity.timer?.schedule(object : TimerTask() {
            override fun run() {
                activity.loadEditTextInput(favoriteAddressData)
            }
        }, 300)

    }
}
