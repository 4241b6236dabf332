/*
 * On a search error it prints the throwable, shows the ED118 dialog and reloads the recycler
 * adapter with the activity's modelList on the UI thread.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class PlaceSearchErrorHandler(val activity: EDExpressSetLocationActivity) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        println("Throwable:$throwable")
        activity.showDialog_APIError("", "", true, "ED118", "", "OK")

        activity.runOnUiThread {
            activity.recyclerAdapter.setModelList(activity.modelList) //no search result: reload modelList
        }
    }
}
