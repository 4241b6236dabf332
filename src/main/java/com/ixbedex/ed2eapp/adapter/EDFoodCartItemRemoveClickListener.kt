/*
 * On a single click, publishes an EventMainActivity with code 2015 and the bound data to the RxBus
 * for its subscribers.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class EDFoodCartItemRemoveClickListener(private val data: Any)
    : OnSingleClickListener() {
    override fun onSingleClick(v: View) {
        RxBus.publish(RxEvent.EventMainActivity(2015, data))
    }
}
