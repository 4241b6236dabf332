/*
 * Shows the home screen's balance and shortcut buttons and reports each tap as an RxBus event
 * instead of navigating itself. It binds its views in initGUI once it has both a view and a true
 * visibility hint. initGUI can be reached from onViewCreated, setUserVisibleHint and onResume, so
 * it can run several times. Each run rebinds the views, replaces the click listeners and publishes
 * event 2016 carrying this fragment. After that, hideOrShowCredit and displayEDPayBalance can be
 * called from outside.
 */
package com.ixbedex.ed2eapp.view.fragment.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ixbedex.ed2eapp.R
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * All view fields are lateinit and are assigned only in initGUI, so calling hideOrShowCredit
     * or displayEDPayBalance before that throws UninitializedPropertyAccessException.
     */
    private lateinit var buttonPay: Button
    private lateinit var buttonRewards: Button
    private lateinit var buttonTopUp: Button
    private lateinit var buttonTransfer: Button
    private lateinit var buttonEDFOOD: LinearLayout
    private lateinit var buttonEDEXPRESS: LinearLayout
    private lateinit var buttonEDBILL: LinearLayout
    private lateinit var textviewEDCredits: TextView
    private lateinit var textviewStars: TextView
    private lateinit var textviewSeeAll: TextView
    private lateinit var imageviewFlag: ImageView
    private lateinit var imageviewEye: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisibleHint) {
            initGUI(view)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        if (view != null) {
            Timber.d("HomeFragment: setUserVisibleHint() view is NOT NULL")
            if (isVisibleToUser) {
                Timber.d("HomeFragment: setUserVisibleHint() initGUI()")
                initGUI(view)
            }
        } else {
            Timber.d("HomeFragment: setUserVisibleHint() view is NULL")
        }
    }

    /**
     * Unlike setUserVisibleHint, this path reruns initGUI on every resume while the fragment is
     * visible, so event 2016 is published again each time.
     */
    override fun onResume() {
        super.onResume()
        Timber.d("setUserVisibleHint(): %s", view)
        if (view != null) {
            Timber.d("HomeFragment: onResume() view is NOT NULL")
            if (userVisibleHint) {
                Timber.d("HomeFragment: onResume() initGUI()")
                initGUI(view)
            }
        } else {
            Timber.d("HomeFragment: onResume() view is NULL")
        }
    }

    private fun initGUI(view: View?) {
        if (view != null) {
            Timber.d("HomeFragment: initGUI() view is NOT NULL")
            imageviewEye = view.findViewById(R.id.fragment_home_imageview_eye)
            textviewEDCredits = view.findViewById(R.id.fragment_home_textview_credits)
            textviewStars = view.findViewById(R.id.fragment_home_textview_stars)
            buttonPay = view.findViewById(R.id.fragment_home_button_pay)
            buttonRewards = view.findViewById(R.id.fragment_home_button_reward)
            buttonTopUp = view.findViewById(R.id.fragment_home_button_top_up)
            buttonTransfer = view.findViewById(R.id.fragment_home_button_transfer)
            buttonEDFOOD = view.findViewById(R.id.fragment_home_layout_button_edfood)
            buttonEDEXPRESS = view.findViewById(R.id.fragment_home_layout_button_edexpress)
            buttonEDBILL = view.findViewById(R.id.fragment_home_layout_button_edbill)
            textviewSeeAll = view.findViewById(R.id.fragment_home_textView_see_all)
            imageviewFlag = view.findViewById(R.id.fragment_home_imageview_flag)

            //Init
            textviewEDCredits.isSelected = true

            //Action
            buttonPay.setOnClickListener {
                // The pay, top-up and transfer buttons and the three layout buttons all publish
                // code 1025 and differ only in the string tag. The rewards button and see-all
                // publish codes 1001 and 1011 with no payload.
                RxBus.publish(RxEvent.EventMainActivity(1025, "EDPAY"))
            }
            buttonRewards.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1001))
            }
            buttonTopUp.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1025, "TOPUP"))
            }
            buttonTransfer.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1025, "TRANSFER"))
            }
            buttonEDFOOD.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1025, "EDFOOD"))
            }
            buttonEDEXPRESS.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1025, "EDEXPRESS"))
            }
            buttonEDBILL.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1025, "EDBILL"))
            }
            textviewSeeAll.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(1011))
            }
            // This is published last, after every lateinit field is set, so a receiver holding
            // this instance can call hideOrShowCredit and displayEDPayBalance without hitting an
            // uninitialized field.
            RxBus.publish(RxEvent.EventMainActivity(2016, this))
        } else {
            Timber.d("HomeFragment: initGUI() view is NULL")
        }
    }

    /**
     * Switches between the real balance and the masked stars so that one is VISIBLE and the other
     * GONE. True shows textviewEDCredits with the open-eye icon, and false shows textviewStars
     * with the closed-eye icon.
     */
    fun hideOrShowCredit(showBalance: Boolean) {
        Timber.d("hideOrShowCredit - %s", showBalance)
        if (showBalance) {
            textviewEDCredits.visibility = View.VISIBLE
            textviewStars.visibility = View.GONE
            imageviewEye.setImageResource(R.drawable.ic_eye_show)
        } else {
            textviewEDCredits.visibility = View.GONE
            textviewStars.visibility = View.VISIBLE
            imageviewEye.setImageResource(R.drawable.ic_eye_hide)
        }
    }

    /**
     * This only replaces the text, and whether the text is seen depends on the last
     * hideOrShowCredit call.
     */
    fun displayEDPayBalance(value: String) {
        textviewEDCredits.text = value
    }

    /**
     * Throws if the fragment is detached, since activity is then null, or if the host is not an
     * AppCompatActivity. It returns null when the host has no support action bar.
     */
    val actionbar: ActionBar?
        get() {
            val actionbar = activity as AppCompatActivity
            return actionbar.supportActionBar
        }
}
