/*
 * Runnable that reloads the recycler adapter of the response handler's activity with that
 * activity's modelList.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class PlaceSearchNoResultRunnable(private val lambda: PlaceSearchResponseHandler) : Runnable {
    override fun run() {
        lambda.activity.recyclerAdapter.setModelList(lambda.activity.modelList) //no search result: reload modelList
    }
}
