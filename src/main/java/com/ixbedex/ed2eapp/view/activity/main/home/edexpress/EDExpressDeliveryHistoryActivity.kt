/*
 * Shows one delivery's history screen, with buttons to rate its rider or report an issue. onCreate
 * first creates the coroutine job, the API client and the preference store, then wires the
 * toolbar, reads the intent extras and builds the GUI; building the GUI sends the delivery-details
 * request. Each request shows progress and hides it in every callback. Success callbacks run on
 * the main thread through this activity's scope, which onDestroy cancels. riderData must hold
 * rider JSON before the rate button can open the rating dialog; submitting a rating ends in either
 * a success dialog or an error dialog.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class EDExpressDeliveryHistoryActivity : BaseActivity(), CoroutineScope {

    /**
     * Holds "" when the intent has no extras; it is sent as delivery_id in every request and
     * passed on to the report-issue screen.
     */
    var deliveryID: String = ""
    private var titleBarName: String = ""
    /**
     * Read as JSON only when the rate button is clicked, and only a JSON object with an integer
     * "id" gets as far as the dialog; the raw text is forwarded unchanged to the report-issue
     * screen.
     */
    var riderData: String = ""
    private lateinit var apiInterface: ApiInterface
    lateinit var preference: AppPreference
    /**
     * Each dialog reference is dismissed by its matching hide method; if it is still null, the !!
     * there throws and the catch only prints the stack trace.
     */
    var dialogRateRider: Dialog? = null
    var dialogRateSubmitted: Dialog? = null
    private lateinit var job: Job
    /**
     * Adding Dispatchers.Main to job makes every launch in this class run on the main thread, and
     * cancelling job stops any launch that has not finished.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_delivery_history)
        // The job must exist before initGUI runs, because initGUI sends the details request, whose
        // callback calls launch.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        initToolBar()
        // initData must run before initGUI, which passes deliveryID to the details request.
        initData()
        initGUI()
    }

    private fun initData() {
        val extras = intent.extras
        if (extras == null) {
            deliveryID = ""
            titleBarName = ""
        } else {
            // A missing key makes getString return null, and toString on that null gives the text
            // "null", so deliveryID can become "null".
            deliveryID = extras.getString("booked_id").toString()
            try {
                titleBarName = extras.getString("key_titlebar_name").toString()
                // For the same reason the title is applied only when it is neither empty nor the
                // text "null"; otherwise the layout's own title stays.
                if (titleBarName != "" && titleBarName != "null") {
                    val textView_titlebar = findViewById<TextView>(R.id.edexpress_delivery_history_toolbar_textview_titlebar)
                    textView_titlebar.text = titleBarName
                }
            } catch (e: Exception) {
                Timber.d("Intent Bundle Error: " + e.localizedMessage)
            }
        }
    }

    private fun initGUI() {
        val button_rate_rider = findViewById<Button>(R.id.edexpress_delivery_history_button_rate_rider)
        button_rate_rider.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // This local shadows the riderData field, and a value that is not a JSON object
                // makes the click do nothing.
                val riderData = JsonParser().parse(riderData)
                if (!riderData.isJsonObject) return
                val riderResult = riderData.getAsJsonObject()
                val riderID = riderResult.get("id").asInt
                // The rider's id is passed as the review id, with review type "RIDER".
                showDialog_rateRider("Rate your Rider", deliveryID, riderID.toString(), "RIDER", "Submit", "Cancel")
            }
        })

        val button_report_issue = findViewById<Button>(R.id.edexpress_delivery_history_button_report_issue)
        button_report_issue.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressDeliveryHistoryActivity, EDExpressReportIssueActivity::class.java)
                intent.putExtra("booked_id", deliveryID)
                intent.putExtra("key_rider_data", riderData)
                startActivity(intent)
                // The activity finishes after starting the report screen, so going back from there
                // does not return here.
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        val layout_minimum_charge = findViewById<LinearLayout>(R.id.edexpress_delivery_history_layout_minimum_charge)
        layout_minimum_charge.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // The minimum-charge row has no dialog of its own and reuses the shared error
                // dialog with code ED151.
                showDialog_APIError("", "", true, "ED151", "", "OK")
            }
        })

        initAPIGetDeliveryDetails(deliveryID)
    }

    private fun initAPIGetDeliveryDetails(deliveryID: String) {
        showProgress()
        // The request body uses the same key:value format as the rating request below, with one
        // pair.
        val params: String = "delivery_id:$deliveryID"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/delivery/details",
            params,
            { response ->
                launch(Dispatchers.Main) {
                    // Any exception while handling the details ends in the generic ED118 dialog,
                    // and finally hides progress on both paths.
                    try {
                        handleDeliveryDetails(this@EDExpressDeliveryHistoryActivity, params, deliveryID, response)
                    } catch (e: Exception) {
                        Timber.d("RESPONSE: " + e)
                        showDialog_APIError("", "", true, "ED118", "", "OK")
                    } finally {
                        hideProgress()
                    }
                }
            },
            { error ->
                hideProgress()
                // The error callback hides progress and shows the dialog directly, without moving
                // to another thread.
                Timber.d("RESPONSE (ERROR): $error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun showDialog_rateRider(dialogTitle: String, deliveryID: String, reviewID: String, reviewType: String, button1Text: String, button2Text: String) {
        // runOnUiThread runs the dialog task on the main thread even when the caller is on another
        // thread.
        runOnUiThread(RateRiderDialogTask(this@EDExpressDeliveryHistoryActivity, dialogTitle, button1Text, button2Text, deliveryID, reviewID, reviewType))
    }

    fun hideDialog_rateRider() {
        try {
            dialogRateRider!!.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun showDialog_rateSubmitted(rating: Float, review: String) {
        runOnUiThread(ShowRateSubmittedRunnable(this@EDExpressDeliveryHistoryActivity, rating, review))
    }

    fun hideDialog_rateSubmitted() {
        try {
            dialogRateSubmitted!!.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Unlike the other requests, this one gives its response and error handling to separate
     * handler objects, which receive this activity and the params.
     */
    fun initAPIGetRating(deliveryID: String) {
        showProgress()
        val params: String = "delivery_id:$deliveryID"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/rate/review/details",
            params,
            RatingResponseHandler(this@EDExpressDeliveryHistoryActivity, params),
            RatingErrorHandler(this@EDExpressDeliveryHistoryActivity)
        )
    }

    fun initAPICreateRating(userID: String, deliveryID: String, reviewID: String, reviewType: String, rating: String, review: String) {
        showProgress()
        // Request parameters are key:value pairs joined by "||"
        val params: String = "customer_id:$userID||delivery_id:$deliveryID||rider_id:$reviewID||review_type:$reviewType||rating:$rating||review:${apiInterface.fieldValue(review)}"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/rate/review/create",
            params,
            { response ->
                launch(Dispatchers.Main) {
                    hideProgress()
                    Timber.d("URL: /api/edexpress/rate/review/create")
                    Timber.d("PARAMS: $params")
                    Timber.d("RESPONSE: $response")

                    // A lenient reader accepts loosely formed JSON; a parse failure gives null
                    // instead of throwing, and so does a top level that is not an object.
                    val reader = JsonReader(StringReader(response))
                    reader.isLenient = true
                    val parser_json = try { JsonParser().parse(reader) } catch (e: JsonParseException) { null }
                    val json_result = if (parser_json != null && parser_json.isJsonObject) parser_json.asJsonObject else null

                    // For example, {"status":"success"} opens the submitted dialog, while
                    // {"status":"error","message":"m"} or an unparsable body goes to the error
                    // branch.
                    val status = json_result?.get("status")?.takeIf { it.isJsonPrimitive }?.asString
                    // Any status other than "success" shows the server's message and title, or
                    // empty ones where they are missing.
                    if (status == "success") {
                        // The rating string is converted back to Float for the confirmation
                        // dialog.
                        showDialog_rateSubmitted(rating.toFloat(), review)
                    } else {
                        val message = json_result?.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                        val title = json_result?.get("title")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                        // This seven-argument call passes the server's message and title, unlike
                        // the code-based calls elsewhere.
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }
                }
            },
            { error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun initToolBar() {
        val linearLayout_toolbar_left = findViewById<LinearLayout>(R.id.edexpress_delivery_history_toolbar_LinearLayout_left)
        linearLayout_toolbar_left.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // Returning true on ACTION_DOWN is what lets this listener receive the matching
                // ACTION_UP; the pressed background is swapped back on release, and only then is
                // the screen closed.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val linearLayout_toolbar_left_container = findViewById<LinearLayout>(R.id.edexpress_delivery_history_toolbar_LinearLayout_left_container)
                        linearLayout_toolbar_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        val linearLayout_toolbar_left_container = findViewById<LinearLayout>(R.id.edexpress_delivery_history_toolbar_LinearLayout_left_container)
                        linearLayout_toolbar_left_container.setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun initPreviousActivity() {
        finish()
        // The slide directions are the reverse of the forward transition used when opening the
        // report screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job here stops any launched response handling from touching the activity
        // after it has been destroyed.
        job.cancel()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // The back key is handled on key-up and closes the screen the same way as the toolbar
            // button.
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Dialog dismissal here only logs the returned input.
        Timber.d("scanQR success %s", input_data)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }
}
