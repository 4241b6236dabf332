/*
 * Collects a payment amount and an optional promo code for the merchant passed in the "data" JSON
 * extra, then hands both to the PIN screen. The amount field and the Confirm/Edit button switch
 * between two modes through enableNext, which locks the amount and reveals the slide-to-pay
 * control. It unlocks the amount and clears any promo. Apply sends the promo to the server through
 * initAPICheckPromoCode, and enableReset and showPromoStatus then show the discount and turn Apply
 * into Reset. Sliding to pay reads mAmountInput, mAmountDiscount and isVoucherCodeValid, which
 * these steps keep in line with the visible fields.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.slideview.SlideView
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.EDPayActivity
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import io.reactivex.disposables.Disposable
import java.io.StringReader
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_edpay_input_amount.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class EDPayInputAmountActivity : BaseActivity(), CoroutineScope {

    /**
     * Main-thread scope tied to job; job is lateinit and set in onCreate, so reading this context
     * before onCreate throws.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface

    private var disposable: Disposable? = null

    /**
     * Confirmed amount formatted with "###,##0.00" (for example "1,234.50"); this string, not the
     * raw field text, is sent as the "amount" extra.
     */
    private var mAmountInput = "0"
    /**
     * Formatted total after discount from a successful promo check; any reset, failed check or
     * edit of the amount puts it back to "0".
     */
    var mAmountDiscount = "0"

    /**
     * Holds the mode the Confirm button switches to next. enableNext stores the inverse of its
     * argument, so after enableNext(false) it is true and the next valid Confirm tap locks the
     * amount.
     */
    private var isEnableEdit: Boolean = false
    private var isEnableReset: Boolean = false
    /**
     * Starts true but becomes false on any edit to the promo field; only a successful server check
     * sets it true again.
     */
    var isVoucherCodeValid: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay_input_amount)

        // Created before any coroutine can use coroutineContext and cancelled in onDestroy.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this@EDPayInputAmountActivity)

        initToolBar()
        initistener()
        initGUI()
    }

    private fun initistener() {
        Timber.d("initistener")
        // The subscription is kept so onDestroy can dispose it; events keep reaching this screen
        // for as long as it exists.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { event ->
            Timber.d("RxBus Listener %s", event)

            intentActivity(event.tag, event.value)
        }

        Timber.d("DISPOSABLE: " + disposable)
    }


    private fun intentActivity(
        tag: Int,
        value: Any?
    ) {
        Timber.d("intentActivity " + value)
        // Only tag 2025 closes this screen; every other event is logged and ignored.
        if (tag == 2025) {
            finish()
        }
    }


    private fun initGUI() {

        getCountryCurrency()
        val intent = intent
        // Needs a "data" extra holding a JSON object with "trade_name" and "id"; a missing extra
        // or field throws here. The same string is forwarded unchanged to the PIN screen.
        val data = intent.extras!!.getString("data")
        val `object` = JsonParser().parse(data).asJsonObject
        val merchantName = `object`.get("trade_name").asString
        val merchantID = `object`.get("id").asString
        // The merchant logo comes from shop_facade only when it is present and not blank, a JSON
        // null or an empty object; otherwise the default drawable is shown.
        if (`object`.get("shop_facade") != null && `object`.get("shop_facade")
                .toString() != "\"\"" && `object`.get("shop_facade")
                .toString() != "{}" && `object`.get("shop_facade").toString() != "null"
        ) {
            val url =
                `object`.get("shop_facade").asString
            Glide.with(this).load(url)
                .into(findViewById<View>(R.id.edpay_pin_imageview_merchant_logo) as ImageView)
        } else {
            Glide.with(this).load(R.drawable.ic_default_merchant)
                .into(findViewById<View>(R.id.edpay_pin_imageview_merchant_logo) as ImageView)
        }

        findViewById<TextView>(R.id.edpay_pin_textview_merchant_name).text = merchantName
        // isEnableEdit is still false here, so this starts in the unlocked amount mode and leaves
        // isEnableEdit true.
        enableNext(isEnableEdit)

        findViewById<Button>(R.id.edpay_input_amount_button_confirm).setOnClickListener {
            // A lone "." would fail number parsing, so it gets the same ED88 dialog as an empty or
            // zero amount. Only a non-empty, non-zero amount reaches the mode switch.
            if (edpay_input_amount_edittext_amount.text.toString().trim() == ".") {
                showDialog_APIError(
                    "",
                    "",
                    true,
                    "ED88",
                    "",
                    "OK"
                )
            } else if (!edpay_input_amount_edittext_amount.text.toString()
                    .trim().replace(",", "").equals("", ignoreCase = true)
                && edpay_input_amount_edittext_amount
                    .text
                    .toString()
                    .trim { it <= ' ' }.toDouble() != 0.0
            ) {
                // Passes the stored mode: in Confirm mode this locks the amount, and in Edit mode
                // it unlocks it and drops the promo.
                enableNext(isEnableEdit)
                BaseActivity.hideKeyboard(this@EDPayInputAmountActivity)
            } else {
                showDialog_APIError(
                    "",
                    "",
                    true,
                    "ED88",
                    "",
                    "OK"
                )
            }
        }

        findViewById<Button>(R.id.edpay_input_amount_button_apply).setOnClickListener {
            val check = edpay_input_amount_button_apply.text
            // Applied-promo state is tracked only by the button label, which enableReset sets to
            // "Reset" after a successful check.
            if (check == "Reset") {
                enableReset(false)
                mAmountDiscount = "0"
            } else if (edpay_input_amount_edittext_promo.text.toString()
                    .trim().replace(",", "").equals("", ignoreCase = true)
            ) {
                showPromoStatus(true, false, "Invalid promo code", "")
            } else {
                showPromoStatus(false, false, "", "")
                // The amount goes to the server with commas stripped, so "1,000" is sent as
                // "1000".
                initAPICheckPromoCode(
                    preference.getString("user_id"),
                    merchantID,
                    edpay_input_amount_edittext_promo.text.toString(),
                    edpay_input_amount_edittext_amount.text.toString().trim().replace(
                        ",", ""
                    )
                )
            }
        }

        findViewById<SlideView>(R.id.edpay_input_amount_button_slide_to_pay).setOnFinishListener {
            // The slider is reset first so it can be slid again whether or not payment goes ahead.
            edpay_input_amount_button_slide_to_pay.reset()
            if (!edpay_input_amount_edittext_amount.text.toString().trim().replace(
                    ",",
                    ""
                ).equals("", ignoreCase = true)
                && edpay_input_amount_edittext_amount.text.toString().trim().replace(
                    ",", ""
                ).toDouble() != 0.0
            ) {
                // Blocks payment when promo text was typed but not confirmed by the server; an
                // empty promo field lets payment go ahead.
                if ((edpay_input_amount_edittext_promo.text.toString() != "") && !isVoucherCodeValid) {
                    showPromoStatus(true, false, "Invalid promo code", "")
                    return@setOnFinishListener
                }


                run {
                    val intent = Intent(this@EDPayInputAmountActivity, EDPayPINAcivity::class.java)
                    intent.putExtra("data", data)
                    // mAmountDiscount is "0" when no promo was applied; the currency extra is the
                    // CharSequence shown in the currency view.
                    intent.putExtra("amount", mAmountInput)
                    intent.putExtra(
                        "currency_code", edpay_input_amount_textview_currency
                            .text
                    )
                    intent.putExtra("promo_name", edpay_input_amount_edittext_promo.text.toString())
                    intent.putExtra("key_discounted_amount", mAmountDiscount)
                    startActivity(intent)
                    // finish comes before the transition override so the slide animation applies
                    // to this exit.
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            } else {
                showDialog_APIError(
                    "",
                    "",
                    true,
                    "ED88",
                    "",
                    "OK"
                )
            }
        }

        findViewById<EditText>(R.id.edpay_input_amount_edittext_promo).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Any edit to the promo, including the clear done by enableReset, makes the code
                // unconfirmed until Apply succeeds again.
                isVoucherCodeValid = false
                showPromoStatus(false, false, "", "")
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        // Runs a second time after all listeners are attached; isEnableEdit stays true.
        enableNext(false)
        showPromoStatus(false, false, "", "")
    }

    private fun enableNext(isEnable: Boolean) {
        Timber.d("enableNext %s", isEnable)
        // The slider, pay title, currency and pay total are shown only in the locked mode.
        findViewById<SlideView>(R.id.edpay_input_amount_button_slide_to_pay).isEnabled = isEnable

        findViewById<TextView>(R.id.edpay_input_amount_textview_pay_title).visibility =
            if (isEnable) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<TextView>(R.id.edpay_input_amount_textview_currency).visibility =
            if (isEnable) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<TextView>(R.id.edpay_input_amount_textview_pay).visibility =
            if (isEnable) android.view.View.VISIBLE else android.view.View.GONE
        findViewById<SlideView>(R.id.edpay_input_amount_button_slide_to_pay).visibility =
            if (isEnable) android.view.View.VISIBLE else android.view.View.GONE

        if (isEnable) {
            // Locked mode: the amount cannot change while a promo is applied against it.
            findViewById<EditText>(R.id.edpay_input_amount_edittext_amount).isEnabled = !isEnable
            findViewById<Button>(R.id.edpay_input_amount_button_confirm).text =
                "Edit"
            findViewById<Button>(R.id.edpay_input_amount_button_confirm).setBackgroundResource(
                R.drawable.bg_button_light_blue_solid_sharp_selector
            )

            findViewById<EditText>(R.id.edpay_input_amount_edittext_promo).isEnabled = isEnable

            findViewById<Button>(R.id.edpay_input_amount_button_apply).isEnabled =
                isEnable

            val formatter =
                NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
            formatter.applyPattern("###,##0.00")
            // Commas are stripped before parsing and added again by the pattern, for example
            // "1234.5" becomes "1,234.50". The Confirm check before this call has already rejected
            // empty and zero input.
            mAmountInput =
                formatter.format(edpay_input_amount_edittext_amount.text.toString().replace(",","").toDouble())

            findViewById<TextView>(R.id.edpay_input_amount_textview_pay).text =
                mAmountInput
            showPromoStatus(false, false, "", "")
        } else {
            findViewById<EditText>(R.id.edpay_input_amount_edittext_amount).isEnabled = !isEnable
            findViewById<Button>(R.id.edpay_input_amount_button_confirm).text =
                "Confirm"
            findViewById<Button>(R.id.edpay_input_amount_button_confirm).setBackgroundResource(
                R.drawable.bg_button_green_solid_sharp_selector
            )

            findViewById<EditText>(R.id.edpay_input_amount_edittext_promo).isEnabled = isEnable
            // Puts Apply back, clears the promo text and shows the undiscounted total, so no
            // discount survives an edit of the amount.
            enableReset(false)

            findViewById<Button>(R.id.edpay_input_amount_button_apply).isEnabled =
                isEnable

            edpay_input_amount_edittext_amount.requestFocus()

            edpay_input_amount_edittext_promo.text.clear()
            mAmountDiscount = "0"
            showPromoStatus(false, false, "", "")
        }

        // Stores the opposite mode for the next Confirm tap.
        isEnableEdit = !isEnable
    }

    private fun initAPICheckPromoCode(
        customer_id: String,
        merchant_id: String,
        promo_code: String,
        total_purchased: String
    ) {
        showProgress()
        // Pipe-delimited key:value payload, for example
        // "customer_id:7||merchant_id:12||promo_code:SAVE||total_purchased:1000".
        val data = ("customer_id" + ":" + customer_id
                + "||"
                + "merchant_id" + ":" + merchant_id
                + "||"
                + "promo_code" + ":" + promo_code
                + "||"
                + "total_purchased" + ":" + total_purchased)
        val access_token = preference.getString("access_code")

        apiInterface.parseAPI(
            access_token,
            preference.getString("key_base_url") +
                    "/api/edpay/promo-code/check",
            data,
            { response ->
                hideProgress()
                // Lenient parsing accepts a response that is not strictly valid JSON; "status"
                // must still be present or the callback throws.
                val json = JsonReader(StringReader(response))
                json.isLenient = true
                val result = JsonParser().parse(json).asJsonObject
                val status = result.get("status").asString

                if (status == "success") {
                    isVoucherCodeValid = true
                    val dataObj = result.get("data").asJsonObject
                    val discounted_amount =
                        dataObj.get("total_purchased_with_discount").asString
                    val discount_value = dataObj.get("discount_value").asString
                    val promo_name = dataObj.get("promo_name").asString
                    val formatter =
                        NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                    formatter.applyPattern("###,##0.00")
                    // The server's discounted total is formatted like the amount, for example
                    // "900" becomes "900.00".
                    mAmountDiscount =
                        formatter.format(discounted_amount.replace(",", "").toDouble())

                    // View updates are wrapped in runOnUiThread so they run on the main thread
                    // whichever thread the callback uses.
                    runOnUiThread {
                        findViewById<TextView>(R.id.edpay_input_amount_textview_pay).text =
                            mAmountDiscount
                        showPromoStatus(true, true, promo_name, discount_value.replace(",", ""))
                        enableReset(true)
                    }
                } else {
                    isVoucherCodeValid = false
                    val message = result.get("message").asString
                    val title = result.get("title").asString
                    // This one server message is shown only in the inline status line; any other
                    // failure message also opens a dialog.
                    if(message !="Promo code must be valid."){
                        showDialog_APIError(
                            "",
                            "",
                            true,
                            message,
                            title,
                            "",
                            "OK"
                        )
                    }

                    runOnUiThread { showPromoStatus(true, false, title, "") }
                    mAmountDiscount = "0"
                }
            },
            { error ->
                hideProgress()
                // On a transport failure the promo is treated as invalid, and the discount and
                // status line are cleared.
                showDialog_APIError(
                    "",
                    "",
                    true,
                    "ED118",
                    "",
                    "OK"
                )
                isVoucherCodeValid = false
                mAmountDiscount = "0"
                runOnUiThread { showPromoStatus(false, false, "", "") }
            })
    }


    private fun getCountryCurrency() {
        // The currency label is fixed; it is also sent as "currency_code" to the PIN screen.
        edpay_input_amount_textview_currency.text = "NGN"
    }

    fun showPromoStatus(
        isPromoShow: Boolean,
        isSuccess: Boolean,
        promoName: String,
        promoDiscount: String
    ) {
        // Three states: hidden, green success text with the discount, or red text showing
        // promoName as the message.
        if (isPromoShow) {
            if (isSuccess) {
                val formatter =
                    NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                formatter.applyPattern("###,##0.00")
                // For example a promoDiscount of "1,250" becomes "1,250.00", giving "(NAME) less
                // discount - 1,250.00".
                val discounted_value =
                    formatter.format(promoDiscount.replace(",", "").toDouble())
                findViewById<TextView>(R.id.edpay_input_amount_textView_promo_status).text =
                    "($promoName) less discount - $discounted_value"

                // Colour lookup failures are ignored, so the text keeps its last colour.
                try {
                    findViewById<TextView>(R.id.edpay_input_amount_textView_promo_status)
                        .setTextColor(
                            resources.getColor(R.color.greenColor)
                        )
                } catch (ignored: Exception) {
                }

            } else {
                findViewById<TextView>(R.id.edpay_input_amount_textView_promo_status).text =
                    promoName
                try {
                    findViewById<TextView>(R.id.edpay_input_amount_textView_promo_status)
                        .setTextColor(resources.getColor(R.color.ed2e_red))
                } catch (ignored: Exception) {
                }

            }
            findViewById<TextView>(R.id.edpay_input_amount_textView_promo_status).visibility =
                android.view.View.VISIBLE
        } else {
            findViewById<TextView>(R.id.edpay_input_amount_textView_promo_status).visibility =
                android.view.View.GONE
        }
    }


    fun enableReset(isEnable: Boolean) {
        if (!isEnable) {
            // Clearing the promo fires the TextWatcher, which sets isVoucherCodeValid to false; an
            // empty promo still passes the slide-to-pay check.
            edpay_input_amount_edittext_promo.text.clear()

            findViewById<EditText>(R.id.edpay_input_amount_edittext_promo).isEnabled =
                !isEnable
            findViewById<Button>(R.id.edpay_input_amount_button_apply).text =
                "Apply"
            findViewById<Button>(R.id.edpay_input_amount_button_apply).setBackgroundResource(
                R.drawable.bg_button_red_solid_sharp_selector
            )

            val formatter =
                NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
            formatter.applyPattern("###,##0.00")
            // At start-up the amount field is empty and parsing throws, so the total falls back to
            // "0.00".
            try {
                mAmountInput =
                    formatter.format(edpay_input_amount_edittext_amount.text.toString().replace(",","").toDouble())
            } catch (ignored: Exception) {
                mAmountInput = formatter.format(0.00)
            }

            findViewById<TextView>(R.id.edpay_input_amount_textview_pay).text =
                mAmountInput
            showPromoStatus(false, false, "", "")
        } else {
            findViewById<EditText>(R.id.edpay_input_amount_edittext_promo).isEnabled = isEnable
            findViewById<Button>(R.id.edpay_input_amount_button_apply).text = "Reset"
            findViewById<Button>(R.id.edpay_input_amount_button_apply).setBackgroundResource(
                R.drawable.bg_button_light_blue_solid_sharp_selector
            )
        }
        // Stored as the inverse of the argument.
        isEnableReset = !isEnable
    }

    private fun initToolBar() {
        findViewById<View>(R.id.edpay_input_amount_toolbar_LinearLayout_left).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<View>(R.id.edpay_input_amount_toolbar_LinearLayout_left_container).setBackgroundResource(
                        R.drawable.rounded_shape_pressed
                    )
                    // Returning true on DOWN is what makes Android deliver the later UP event to
                    // this listener.
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<View>(R.id.edpay_input_amount_toolbar_LinearLayout_left_container).setBackgroundResource(
                        R.drawable.rounded_shape
                    )
                    initPreviousActivity()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    private fun initPreviousActivity() {
        val mIntent: Intent
        // Starts EDPayActivity explicitly, not by popping the back stack; the reversed slide
        // animations mark a backward move.
        mIntent = Intent(this@EDPayInputAmountActivity, EDPayActivity::class.java)
        startActivity(mIntent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }


    /* Failure Handler */
    private fun handleError(ex: Throwable) {
        // Logs the throwable through Timber.
        Timber.e(ex)
    }

    override
    fun onUpdateLocation(
        LATITUDE: String?,
        LONGITUDE: String?
    ) {
        TODO("not implemented")
    }

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the coroutine job and disposes the RxBus subscription, so a later event cannot
        // call finish on this destroyed screen.
        job.cancel()
        if (disposable != null && !disposable!!.isDisposed) disposable!!.dispose()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Dialog dismissal only logs the returned input; it does not change this screen's state.
        Timber.d("scanQR success %s", input_data)
    }
}
