/*
 * Stateless failure callback for location-details requests that only prints the throwable.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal object LocationDetailsErrorLogger:Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        println("Throwable:$throwable")
    }
}
