/*
 * Runnable that sets up the activity's edit-text listener with an empty JSON array of favorites.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class InitEmptyEditTextListenerRunnable internal constructor(
    private val handler: FavoriteAddressListRequestHandler
):Runnable {
    override fun run() {
        handler.activity.setEditTextListener("[]")
    }
}
