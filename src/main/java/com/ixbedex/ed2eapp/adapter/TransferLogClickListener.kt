/*
 * Subclass of OnSingleClickListener whose onSingleClick override receives the clicked view.
 */
package com.ixbedex.ed2eapp.adapter

import android.view.View

import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

class TransferLogClickListener: OnSingleClickListener() {
    override fun onSingleClick(v: View) {
    }
}
