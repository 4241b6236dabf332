package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

/**
 * Runnable that resets the edit-text listener to an empty favorites array.
 */
internal class EDExpressSetLocationActivityInitAPIGetFavoriteAddressList21(private val lambda: EDExpressSetLocationActivityInitAPIGetFavoriteAddressList2) : Runnable {
    override fun run() {
        lambda.activity.setEditTextListener("[]")
    }
}
