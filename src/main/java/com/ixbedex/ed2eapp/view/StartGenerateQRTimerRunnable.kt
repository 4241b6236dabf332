/*
 * Restarts owner's QR countdown. Any running timer is cancelled, and a new one runs for
 * GENERATE_QR_TIME milliseconds with one-second ticks, writing the remaining seconds into the
 * ShowQRFragment's timer text. When it ends, it asks for the PIN while isInitialLoadShowQR is set,
 * and otherwise regenerates the QR with EDPayActivity.getPin().
 */
package com.ixbedex.ed2eapp.view

import android.os.CountDownTimer
import android.widget.TextView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ShowQRFragment

class StartGenerateQRTimerRunnable(private val owner: EDPayActivity, private val value: Any?): Runnable {
    override fun run() {
        // Throws ClassCastException unless value is a ShowQRFragment.
        val fragment = value as ShowQRFragment
        // Cancelling first keeps only one timer running.
        if (owner.countDownTimerGenerateQR != null) owner.countDownTimerGenerateQR!!.cancel()
        owner.countDownTimerGenerateQR = object : CountDownTimer(owner.GENERATE_QR_TIME.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, e.g. 29500 ms gives 29.
                owner.timerCountGenerateQR = millisUntilFinished / 1000

                if (owner.timerCountGenerateQR.toString().length == 1) "0" + owner.timerCountGenerateQR
                else "" + owner.timerCountGenerateQR
                // Needs the fragment's view to exist on every tick.
                val timerTextView = fragment.view!!.findViewById<TextView>(R.id.fragment_show_qr_textview_timer)
                timerTextView.text = owner.timerCountGenerateQR.toString() + " second(s)."
            }

            override fun onFinish() {
                if(owner.isInitialLoadShowQR){
                    owner.showDialog_2WayMobilePIN(value)
                }else{
                    owner.initAPI2WayGenerateQR(value,owner.preference.getString("user_id"), EDPayActivity.getPin())
                }
            }
        }
        owner.countDownTimerGenerateQR!!.start()
    }

}
