/*
 * Runnable posted to the UI thread to call the activity's initPreviousActivity after the location
 * data is saved.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class InitPreviousActivityRunnable internal constructor(
    private val handler: LocationDetailsResponseHandler
):Runnable {
    override fun run() {
        handler.activity.initPreviousActivity()
    }
}
