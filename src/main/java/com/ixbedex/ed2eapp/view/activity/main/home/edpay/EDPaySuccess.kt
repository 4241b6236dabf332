/*
 * Shows a payment receipt built from a JSON string passed in the intent extra "data", then offers
 * a shake popup that opens EDPayShakeReward. onCreate prepares the coroutine job and helpers, then
 * initGUI fills the views and wires the two buttons. The Done button shows the popup and starts
 * shake detection. From then on onStart and onStop resume and pause detection, and hearShake ends
 * it by passing the transaction number onward and finishing.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay

import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.goodcodeforfun.seismik.ShakeDetector
import com.google.gson.JsonParser
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class EDPaySuccess : BaseActivity(), CoroutineScope, ShakeDetector.Listener {
    private var isEnabled:Boolean = false
    private lateinit var job: Job
    /**
     * Coroutines launched in this scope run on the main thread and are tied to job, so the
     * job.cancel() in onDestroy cancels them. Reading this before onCreate sets job throws,
     * because job is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    /**
     * Set at the end of initGUI; the click listeners and onStart only use it after onCreate has
     * returned.
     */
    private lateinit var shakeDetector: ShakeDetector
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay_success)
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(
            this
        )
        initGUI()
    }

    private fun initGUI() {
        val intent = intent
        val bundle = intent.extras
        // The !! throws if the activity was started without extras, so the caller must always
        // supply "data".
        val strData = bundle!!.getString("data")

        val jsonParser = JsonParser()
        // asJsonObject fails unless "data" is a JSON object. For each key read below, a missing
        // key makes objData[key] null and the asString call fails, so every field must be present.
        val objData = jsonParser.parse(strData).asJsonObject
        Timber.d("jsonObj: %s", objData)
        val strTradeName = objData["trade_name"].asString
        val strCurrencyCode = objData["currency_code"].asString
        val strPaymentMethod = objData["payment_method"].asString
        val strTransactionNo = objData["transaction_no"].asString
        val strTransactionDate = objData["transaction_date"].asString
        val strTotalAmount = objData["charging_amount"].asString
        val strDiscountAmount = objData["discount_amount"].asString
        val strPromoCode = objData["promo_code"].asString
        var strAmount: String
        // A promo code counts as present unless it is empty or the literal text "null". For
        // example, promo "SAVE5" shows sub_total_with_discount, while "" shows paid_amount.
        if (strPromoCode != "" && strPromoCode != null && strPromoCode != "null") {
            strAmount = objData["sub_total_with_discount"].asString
        } else {
            strAmount = objData["paid_amount"].asString
        }
        // Both promo rows start hidden and are shown again only in the promo branch below.
        findViewById<LinearLayout>(R.id.edpay_success_layout_promo_code).visibility = View.GONE
        findViewById<LinearLayout>(R.id.edpay_success_layout_discount).visibility = View.GONE
        if (strPromoCode != "" && strPromoCode != null && strPromoCode != "null") {
            findViewById<LinearLayout>(R.id.edpay_success_layout_promo_code).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.edpay_success_layout_discount).visibility = View.VISIBLE
            // The discount is shown as a negative, so "5.00" becomes "-5.00".
            findViewById<TextView>(R.id.edpay_success_textview_discount).text = "-$strDiscountAmount"
            findViewById<TextView>(R.id.edpay_success_textview_promo_code).text = strPromoCode
        } else {
            findViewById<LinearLayout>(R.id.edpay_success_layout_promo_code).visibility = View.GONE
            findViewById<LinearLayout>(R.id.edpay_success_layout_discount).visibility = View.GONE
            findViewById<TextView>(R.id.edpay_success_textview_discount).text = ""
            findViewById<TextView>(R.id.edpay_success_textview_promo_code).text = ""
        }
        Timber.d("PAYMENT METHOD: %s", strPaymentMethod)
        if (objData["shop_facade"] != null) {
            // toString gives the JSON text, so an empty string reads as "\"\"", an empty object as
            // "{}" and JsonNull as "null". Each of these falls back to the default merchant image.
            if (objData["shop_facade"].toString() != "" && objData["shop_facade"].toString() != "\"\"" && objData["shop_facade"].toString() != "{}" && objData["shop_facade"].toString() != "null") {
                val strShopFacade = objData["shop_facade"].asString

                Glide.with(this).load(strShopFacade).into(findViewById<ImageView>(R.id.edpay_success_imageview_merchant_logo))
            } else {
                Glide.with(this).load(R.drawable.ic_default_merchant).into(findViewById<ImageView>(R.id.edpay_success_imageview_merchant_logo))
            }
        } else {
            Glide.with(this).load(R.drawable.ic_default_merchant).into(findViewById<ImageView>(R.id.edpay_success_imageview_merchant_logo))
        }

        findViewById<TextView>(R.id.edpay_success_textview_merchant_name).text = strTradeName
        // The total line uses charging_amount, while the amount line uses the value chosen above;
        // both carry the currency prefix, such as "MYR 10.00".
        findViewById<TextView>(R.id.edpay_success_textview_total_amount).text = "$strCurrencyCode $strTotalAmount"
        findViewById<TextView>(R.id.edpay_success_textview_amount).text = "$strCurrencyCode $strAmount"
        findViewById<TextView>(R.id.edpay_success_textview_payment_method).text = strPaymentMethod
        findViewById<TextView>(R.id.edpay_success_textview_transaction_number).text = strTransactionNo
        findViewById<TextView>(R.id.edpay_success_textview_date).text = strTransactionDate
        // The GIF loads now, while the popup is still hidden, so it is ready when Done reveals it.
        Glide.with(this).load(R.drawable.ic_gif_1).into(findViewById<ImageView>(R.id.shake_popup_imageview_gif))
        // Done does not close the screen; it only reveals the popup and begins listening for
        // shakes.
        findViewById<Button>(R.id.edpay_success_button_done).setOnClickListener { v ->
            val layoutShakePopup = findViewById<View>(R.id.edpay_success_layout_shake_popup)
            layoutShakePopup.visibility = View.VISIBLE

            // Start listening for shakes once the popup is shown
            val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            shakeDetector.start(sensorManager)
        }

        // Posts an event with code 2025 and this activity on RxBus, then closes without the reward
        // screen.
        findViewById<Button>(R.id.shake_popup_shake_later).setOnClickListener { v ->
            RxBus.publish(RxEvent.EventMainActivity(2025, this))
            this@EDPaySuccess.finish()

        }

        shakeDetector = ShakeDetector(this)
        shakeDetector.setSensitivity(ShakeDetector.Sensitivity.SENSITIVITY_LIGHT)
    }

    /**
     * Only logs the data it receives.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()

        job.cancel()
    }

    /**
     * Stops the detector before leaving. The transaction number comes from the TextView that
     * initGUI filled from transaction_no.
     */
    override fun hearShake() {
        Timber.d("hearShake")
        shakeDetector.stop()
        val newIntent = Intent(this, EDPayShakeReward::class.java)
        newIntent.putExtra("transaction_no", findViewById<TextView>(R.id.edpay_success_textview_transaction_number).text)
        newIntent.putExtra("key_app_type", "0")
        startActivity(newIntent)

        this@EDPaySuccess.finish()

    }

    override fun onStart() {
        super.onStart()
        // Visibility stands in for "Done was pressed", so detection resumes only when the popup is
        // already showing; this pairs with the stop in onStop.
        if (findViewById<View>(R.id.edpay_success_layout_shake_popup).visibility == View.VISIBLE) {
            shakeDetector.start(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        }
    }

    override fun onStop() {
        shakeDetector.stop()
        super.onStop()
    }

    /**
     * A back key release is consumed here and never reaches super.onKeyUp. Other keys pass through
     * unchanged.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
