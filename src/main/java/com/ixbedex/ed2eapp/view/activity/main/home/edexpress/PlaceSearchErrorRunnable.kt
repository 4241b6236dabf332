/*
 * When run, puts the activity's unfiltered model list back into the recycler adapter.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class PlaceSearchErrorRunnable(private val lambda: PlaceSearchErrorHandler) : Runnable {
    override fun run() {
        lambda.activity.recyclerAdapter.setModelList(lambda.activity.modelList) //no search result: reload modelList
    }
}
