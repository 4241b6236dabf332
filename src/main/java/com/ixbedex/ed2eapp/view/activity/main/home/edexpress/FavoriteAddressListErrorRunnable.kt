/*
 * Runnable that calls setEditTextListener with an empty JSON array on the handler's activity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class FavoriteAddressListErrorRunnable(private val lambda: FavoriteAddressListErrorHandler) : Runnable {
    override fun run() {
        lambda.activity.setEditTextListener("[]")
    }
}
