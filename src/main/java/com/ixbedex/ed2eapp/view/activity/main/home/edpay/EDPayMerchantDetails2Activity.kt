/*
 * Shows one offline merchant's details fetched by ID from the server and lets the user go on to
 * enter a payment amount. onCreate reads the ID from the launching intent, wires the toolbar back
 * control, then requests the merchant's details. The success callback keeps the response's "data"
 * object as a JSON string in mData and fills the logo and text views. The pay button hands that
 * string to EDPayInputAmountActivity, posts an RxBus event with code 2025 and closes this screen,
 * while the coroutine job lives from onCreate until onDestroy cancels it.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber
import java.io.StringReader
import kotlin.coroutines.CoroutineContext

class EDPayMerchantDetails2Activity : BaseActivity(), CoroutineScope {
    private lateinit var job: Job
    /**
     * Coroutines launched in this scope run on the main thread and are cancelled together when job
     * is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private var merchantID = ""
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * Holds the merchant's "data" object serialized as JSON; it stays empty until a success
     * response arrives, so a tap on pay before that sends an empty string.
     */
    var mData = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edpay_merchant_details)

        // The job must exist before anything reads coroutineContext.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        // initData must run before initGUI, because initGUI sends the request using the merchantID
        // set here.
        initData()
        initToolBar()
        initGUI()
    }

    private fun initData() {
        showProgress()
        val extras = intent.extras
        if (extras == null) {
            this.merchantID = ""
        } else {
            // The string template turns a missing "id" extra into the text "null" rather than an
            // empty string.
            this.merchantID = "${extras.getString("id")}"
        }
    }

    private fun initGUI() {
        initAPIGetMerchantDetails(merchantID)
        findViewById<Button>(R.id.edpay_merchant_details_button_pay).setOnClickListener(object :OnSingleClickListener() {
            override fun onSingleClick(view: View) {
                val intent1 = Intent(this@EDPayMerchantDetails2Activity, EDPayInputAmountActivity::class.java)
                intent1.putExtra("data" ,mData)
                startActivity(intent1)
                // The event is published after the next screen starts but before this one
                // finishes.
                RxBus.publish(RxEvent.EventMainActivity(2025, this))
                // Finishing here removes this screen, so going back from the amount screen skips
                // it.
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })
    }

    private fun initAPIGetMerchantDetails(merchant_id: String) {
        showProgress()

        val strParam =
            "offline_merchant_id:" + merchant_id
        val accessCode: String = preference.getString("access_code")
        val strURL =
            preference.getString("key_base_url") + "/api/edpay/offline-merchant/merchant"
        // The first lambda receives the response body and the second receives the failure.
        apiInterface.parseAPI(accessCode, strURL, strParam, { response: String ->
            hideProgress()
            Timber.d("URL: /api/edpay/offline-merchant/merchant")
            Timber.d("PARAMS: $strParam")
            Timber.d("RESPONSE: $response")

            val reader: JsonReader = JsonReader(StringReader(response))
            // Lenient mode lets the parser accept JSON text that strict mode would reject.
            reader.setLenient(true)
            val responseJSON: JsonObject = JsonParser().parse(reader).asJsonObject

            val strStatus: String? = responseJSON.get("status").asString
            // Calling equals on a nullable String returns false for null, so a null status takes
            // the error branch.
            if (strStatus.equals("success")) {
                val data = responseJSON.get("data").asJsonObject
                mData = data.toString()
                val trade_name: String? = data.get("trade_name").asString
                var product_services = ""
                // A JSON null serializes as "null", so that check keeps a null field from reaching
                // asString; an absent field is caught by the null check.
                if (data.get("product_services") != null && data.get("product_services")
                        .toString() != "" && data.get("product_services")
                        .toString() != "{}" && data.get("product_services")
                        .toString() != "null"
                ) product_services = data.get("product_services").asString

                var description = ""
                if (data.get("description") != null && data.get("description")
                        .toString() != "" && data.get("description").toString() != "{}"
                    && data.get("description").toString() != "null"
                ) description = data.get("description").asString

                val business_address: String? = data.get("business_address").asString

                // View updates are posted to the main thread because this callback's thread is
                // decided by parseAPI.
                runOnUiThread {
                    // "\"\"" is the serialized form of an empty JSON string, so an empty URL, an
                    // object, or null falls back to the default merchant drawable.
                    if (data.get("shop_facade") != null && data.get("shop_facade").toString() != "\"\"" && data.get(
                            "shop_facade"
                        ).toString() != "{}" && data.get("shop_facade").toString() != "null") {
                        val content: String = data.get("shop_facade").asString

                        Glide.with(context).load(content)
                            .into(findViewById<ImageView>(R.id.edpay_merchant_details_imageview_merchant_logo))
                    } else Glide.with(context).load(R.drawable.ic_default_merchant)
                        .into(findViewById<ImageView>(R.id.edpay_merchant_details_imageview_merchant_logo))
                    findViewById<TextView>(R.id.edpay_merchant_details_textview_name).text = "" + trade_name
                    findViewById<TextView>(R.id.edpay_merchant_details_textview_products).text = "" + product_services
                    findViewById<TextView>(R.id.edpay_merchant_details_textview_desc).text = "" + description
                    findViewById<TextView>(R.id.edpay_merchant_details_textview_business_address).text =
                        resources.getString(R.string.label_address).toString() + business_address
                }
            } else {
                val content: String? = responseJSON.get("message").asString
                val title: String? = responseJSON.get("title").asString

                // A non-success status shows the server's own message and title in the error
                // dialog.
                showDialog_APIError("", "", true, content, title, "", "OK")
            }
        }, { error: Throwable? ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): $error")
            // On request failure, the dialog shows the fixed code ED118 as its content with no
            // title.
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun initToolBar() {
        findViewById<LinearLayout>(R.id.edpay_merchant_details_toolbar_LinearLayout_left).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {

                // Returning true on ACTION_DOWN keeps the gesture coming to this listener, so
                // ACTION_UP arrives to restore the background and leave; any other action returns
                // false.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edpay_merchant_details_toolbar_LinearLayout_left_container)
                            .setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edpay_merchant_details_toolbar_LinearLayout_left_container)
                            .setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                    else -> return false
                }
            }
        })
    }

    /**
     * Closes the screen with the reverse slide; the toolbar and the back key both use this.
     */
    private fun initPreviousActivity() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()

        job.cancel()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {

    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Back is handled on key up and returns true so the default back handling does not also run.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode){
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            } else -> super.onKeyUp(keyCode, event)
        }
    }
}
