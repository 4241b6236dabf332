package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

internal class EDExpressSetLocationActivityInitGoogleLocationSearch21(private val lambda: EDExpressSetLocationActivityInitGoogleLocationSearch2) : Runnable {
    override fun run() {
        lambda.activity.recyclerAdapter.setModelList(lambda.activity.modelList) //no search result: reload modelList
    }
}
