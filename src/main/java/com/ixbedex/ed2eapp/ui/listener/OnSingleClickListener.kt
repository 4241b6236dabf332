package com.ixbedex.ed2eapp.ui.listener

import android.os.SystemClock
import android.view.View

/**
 * A click listener that takes one click at a time: a click within a second of the last one it
 * took is ignored, so a double tap does not run the action twice.
 */
abstract class OnSingleClickListener : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < 1000L) return
        lastClickTime = now
        onSingleClick(v)
    }

    abstract fun onSingleClick(v: View)
}
