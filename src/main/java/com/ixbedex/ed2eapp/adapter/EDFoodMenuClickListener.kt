/*
 * On a single click, publishes an EventMainActivity with code 1008 and the bound data to the
 * RxBus.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class EDFoodMenuClickListener(private val data: Any): OnSingleClickListener() {

    override fun onSingleClick(v: View) {
        RxBus.publish(RxEvent.EventMainActivity(1008, data))
    }
}
