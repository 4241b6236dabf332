package com.ixbedex.ed2eapp.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.ixbedex.ed2eapp.base.BaseActivity

/**
 * Registered by a screen for CONNECTIVITY_ACTION: when the connection is lost, that screen shows
 * the connection error (ED118).
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) && context is BaseActivity) {
            context.showDialog_APIError("", "", true, "ED118", "", "OK")
        }
    }
}
