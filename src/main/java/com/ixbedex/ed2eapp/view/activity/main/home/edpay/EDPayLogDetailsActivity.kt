/*
 * Shows the details of one payment log entry, which arrives as a JSON string in the "data" intent
 * extra. onCreate sets the layout and creates the Job, the API client and the preference instance.
 * It then wires the toolbar before initGUI parses the JSON and fills the text views. The toolbar
 * touch listener and the back key both leave through initPreviousActivity, which finishes the
 * screen with a slide animation. The Job behind the coroutine context is cancelled in onDestroy.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.getLocalTimeStamp
import com.google.gson.JsonParser
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import timber.log.Timber

class EDPayLogDetailsActivity : BaseActivity(), CoroutineScope {

    private lateinit var preference: AppPreference
    private lateinit var job : Job
    private lateinit var apiInterface: ApiInterface

    /**
     * Coroutines launched in this scope run on the main thread and stop when job is cancelled; job
     * is lateinit, so this getter throws if it is read before onCreate assigns job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay_log_details)
        // Created before anything can read coroutineContext, which depends on it.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        initToolBar()
        initGUI()
    }

    private fun initGUI() {
        // The "data" extra must be present and must hold a JSON object; if the extras are missing,
        // the !! throws, and a non-object string makes asJsonObject throw.
        val jsonObj = JsonParser().parse(intent.extras!!.getString("data")).asJsonObject
        Timber.d("jsonObj: %s", jsonObj)
        // Each chained get assumes its key exists, because Gson's get returns null for a missing
        // key and the next call on it then fails, stopping initGUI.
        val tradeName=jsonObj.get("offline_merchant").asJsonObject.get("trade_name").asString
        val paidAmount=jsonObj.get("paid_amount").asString
        val currencyCode=jsonObj.get("country").asJsonObject.get("currency_code").asString
        val transactionNo=jsonObj.get("transaction_no").asString
        val createdDate=jsonObj.get("created_date").asString
        val chargingAmount=jsonObj.get("charging_amount").asString
        val discount=jsonObj.get("discount").asString
        val promoCode=jsonObj.get("promo_code").asString
        val paymentMethod=jsonObj.get("payment_type").asJsonObject.get("payment_method").asString

        // hide promo code
        val layoutPromoCode=findViewById<LinearLayout>(R.id.edpay_log_details_layout_promo_code)
        // Both optional rows start hidden, and the promo-code check below decides whether to show
        // them.
        layoutPromoCode.visibility=View.GONE

        // hide discount
        val layoutDiscount=findViewById<LinearLayout>(R.id.edpay_log_details_layout_discount)
        layoutDiscount.visibility=View.GONE

        // promo code and discount
        if (promoCode != "" && promoCode != null && promoCode != "null") {
            // promo code is not null, show promo code and discount

            // show promo code
            val layoutPromoCode=findViewById<LinearLayout>(R.id.edpay_log_details_layout_promo_code)
            layoutPromoCode.visibility=View.VISIBLE

            // show discount
            val layoutDiscount=findViewById<LinearLayout>(R.id.edpay_log_details_layout_discount)
            layoutDiscount.visibility=View.VISIBLE

            // set value
            val textViewDiscount=findViewById<TextView>(R.id.edpay_log_details_textview_discount)
            textViewDiscount.text = "-" + discount

            val textViewPromoCode=findViewById<TextView>(R.id.edpay_log_details_textview_promo_code)
            textViewPromoCode.text = promoCode
        } else {
            // promo code is null, hide promo code and discount

            // hide promo code
            val layoutPromoCode=findViewById<LinearLayout>(R.id.edpay_log_details_layout_promo_code)
            // With no promo code, both rows stay hidden and their texts are blanked.
            layoutPromoCode.visibility=View.GONE

            // hide discount
            val layoutDiscount=findViewById<LinearLayout>(R.id.edpay_log_details_layout_discount)
            layoutDiscount.visibility=View.GONE

            // unset value
            val textViewDiscount=findViewById<TextView>(R.id.edpay_log_details_textview_discount)
            textViewDiscount.text = ""

            val textViewPromoCode=findViewById<TextView>(R.id.edpay_log_details_textview_promo_code)
            textViewPromoCode.text = ""
        }

        // merchant name
        val textViewMerchantName=findViewById<TextView>(R.id.edpay_log_details_textview_merchant_name)
        textViewMerchantName.text=tradeName

        // total amount
        val textViewTotalAmount=findViewById<TextView>(R.id.edpay_log_details_textview_total_amount)
        // The total row shows charging_amount and the amount row shows paid_amount, each prefixed
        // by the currency code and a space, e.g. "USD 12.50".
        textViewTotalAmount.text= currencyCode +" "+chargingAmount

        // amount
        val textViewAmount=findViewById<TextView>(R.id.edpay_log_details_textview_amount)
        textViewAmount.text= currencyCode +" "+paidAmount

        // payment method
        val textViewPaymentMethod=findViewById<TextView>(R.id.edpay_log_details_textview_payment_method)
        textViewPaymentMethod.text= paymentMethod

        // transaction number
        val textViewTransactionNumber=findViewById<TextView>(R.id.edpay_log_details_textview_transaction_number)
        textViewTransactionNumber.text= transactionNo

        // date
        val textViewDate=findViewById<TextView>(R.id.edpay_log_details_textview_date)
        // The raw created_date is passed to getLocalTimeStamp, and the string form of its result
        // is displayed.
        textViewDate.text= getLocalTimeStamp(createdDate).asString()
    }

    private fun initToolBar() {
        // toolbar left button
        val toolbarLeftLinearLayout = findViewById<LinearLayout>(R.id.edpay_log_details_toolbar_LinearLayout_left)
        // ACTION_DOWN switches the container to the pressed drawable and returns true, so the view
        // keeps receiving the rest of the gesture. ACTION_UP restores the normal drawable and
        // navigates back, and every other action returns false.
        toolbarLeftLinearLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edpay_log_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edpay_log_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)

                        // back to the previous activity
                        initPreviousActivity()

                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * overridePendingTransition right after finish makes the exit use the slide animations instead
     * of the default transition.
     */
    private fun initPreviousActivity() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job also cancels every coroutine started in this activity's scope.
        job.cancel()
    }

    /**
     * Only logs the dialog's input_data; nothing else on this screen reacts to a dismissed dialog.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)
    }

    /**
     * The back key is handled on key-up and consumed, so it leaves with the same slide animation
     * as the toolbar button; other keys fall through to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // back to the previous activity
                initPreviousActivity()
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Location updates are ignored on this screen.
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {

    }
}
