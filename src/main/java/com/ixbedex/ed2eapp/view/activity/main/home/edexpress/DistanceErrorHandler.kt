/*
 * Failure callback for the distance request: prints the throwable, then redisplays the activity's
 * current modelList on the UI thread.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class DistanceErrorHandler internal constructor(private val handler: DistanceRequestTask):Function1<Throwable?, Unit> {
    override fun invoke(throwable: Throwable?) {
        println("Throwable:$throwable")
        handler.activity.runOnUiThread { handler.activity.recyclerAdapter.setModelList(handler.activity.modelList) }
    }
}
