package com.ixbedex.ed2eapp

import org.json.JSONObject

/**
 * Receives a backend answer as ApiInterface.parseAPI(..., callback, failure) sorts it.
 */
interface ApiCallback {
    fun onApiSuccess(response: JSONObject?, code: Int)
    fun onApiFail(message: String?)
    fun onApiError(message: String?, opCode: String)
    fun onCallBackActivity()
}
