/*
 * On a single click, publishes code 1018 with the bound data to the RxBus, then logs the bound
 * name at debug level through Timber.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class EDFoodMerchantClickListener(private val data: Any,
                                  private val name: String): OnSingleClickListener() {

    override fun onSingleClick(v: View) {
        RxBus.publish(RxEvent.EventMainActivity(1018, data))
        Timber.d("Clicked: $name")
    }
}
