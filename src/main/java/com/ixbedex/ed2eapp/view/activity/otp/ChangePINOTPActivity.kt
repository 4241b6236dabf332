/*
 * Runs the OTP step of a PIN reset. On creation it reads the mobile number and previous page from
 * the launching intent and requests an SMS OTP right away. The user can then ask again by SMS or
 * by voice call. Each channel has its own 60-second countdown, which starts only after the server
 * accepts the send. The entered code goes to checkOtp once six or more characters are typed or
 * submit is pressed, and success opens ResetMPinActivity. Back navigation from the toolbar or the
 * hardware key depends on the previous page, and onDestroy cancels both timers and the coroutine
 * job.
 */
package com.ixbedex.ed2eapp.view.activity.otp

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity
import com.ixbedex.ed2eapp.view.activity.mpin.ResetMPinActivity
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.android.synthetic.main.activity_otp.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import timber.log.Timber
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import kotlin.coroutines.CoroutineContext

@Suppress("DEPRECATION")
class ChangePINOTPActivity : BaseActivity(), CoroutineScope {
    /**
     * Coroutines in this scope run on the main thread and are tied to job. Because job is lateinit
     * and only set in onCreate, reading this context earlier throws.
     */
    override val coroutineContext: CoroutineContext get() = job + Dispatchers.Main
    private lateinit var job: Job

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * These three fields are filled by initData from the intent extras, and they stay empty
     * strings when the activity is started without extras.
     */
    private var mobileNumber = ""
    private var customerID = ""
    private var prevPage = ""

    /**
     * Both countdowns run for 60000 ms and tick every 1000 ms.
     */
    val OTP_TIME = 60*1000 // 1 minutes
    /**
     * Holds the seconds left on the SMS countdown. Clicks reset it to 60 and failed sends set it
     * to 0, but the button label is built from the timer's tick value, not from this field.
     */
    var timerCountSMS = 60L
    var timerCountCall = 60L
    /**
     * The timer references are kept so that onDestroy can cancel them. Each successful send
     * replaces the previous reference.
     */
    private var timerSMS: CountDownTimer? = null
    private var timerCall: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // initData must run before initGUI, because initGUI uses mobileNumber to send the first
        // OTP.
        initData()
        initToolBar()
        initGUI()
    }

    private fun initData() {
        val extras = intent.extras
        if (extras == null) {
            mobileNumber = ""
            customerID = ""
            prevPage = ""
        } else {
            mobileNumber = extras.getString("mobile_number").toString()
            customerID = extras.getString("key_cust_id").toString()
            prevPage = extras.getString("key_prev_page").toString()
        }
    }

    private fun initGUI() {
        // The screen opens in resend mode, with the submit layout hidden.
        otp_layout_submit_otp.visibility = View.GONE
        otp_layout_resend_otp.visibility = View.VISIBLE

        otp_button_request_call.isEnabled = true

        // The SMS button starts disabled because an SMS OTP is requested immediately below. It is
        // enabled again when that countdown finishes or the send fails.
        otp_button_resend_sms.isEnabled = false

        otp_button_request_call.setOnClickListener {
            // The click disables the button and sends a call OTP through updateButtonCall(false).
            // The call countdown starts only if the server reports success.
            timerCountCall = 60L
            updateButtonCall(false)
        }

        otp_button_resend_sms.setOnClickListener {
            timerCountSMS = 60L
            updateButtonSMS(false)
        }

        otp_button_submit.setOnClickListener {
            // The trim drops leading and trailing characters up to and including space, so a code
            // counts as complete at six or more real characters.
            if (otp_pinview.text.toString().trim { it <= ' ' }.length >= 6) {
                initAPIResetPINCheckOTP(mobileNumber, otp_pinview.text.toString().trim { it <= ' ' })
            } else {
                showDialog_main("", "", true, resources.getString(R.string.dialog_missing_field_title), resources.getString(R.string.dialog_missing_field_message), "", "OK")
            }
        }

        if (!mobileNumber.equals("", ignoreCase = true)) {
            // The type "0" selects the SMS branch in initAPIResetPINSendOTP. An empty number skips
            // the request and shows the ED72 error instead.
            initAPIResetPINSendOTP(mobileNumber, "0")
        } else {
            showDialog_APIError("", "tag_button_ok", true, "ED72", "", "OK")
        }

        // The watcher submits automatically once the trimmed text reaches six characters. Any
        // further edit while the length stays at six or more sends another check request.
        otp_pinview.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (otp_pinview.text.toString().trim { it <= ' ' }.length >= 6) {
                    if (otp_pinview.text.toString().trim { it <= ' ' }.length < 6) {
                        showDialog_main("", "", true, resources.getString(R.string.dialog_missing_field_title), resources.getString(R.string.dialog_missing_field_message), "", "OK")
                    } else {
                        initAPIResetPINCheckOTP(mobileNumber, otp_pinview.text.toString().trim { it <= ' ' })
                    }
                }
            }
        })
    }

    /**
     * Passing true restores the plain label, dropping the countdown suffix, and re-enables the
     * button. Passing false disables it and requests an SMS OTP. The work runs on the UI thread
     * because it can be reached from network callbacks.
     */
    internal fun updateButtonSMS(isShowResend: Boolean) {
        runOnUiThread(Runnable {
            if (isShowResend) {
                otp_button_resend_sms.text = resources.getString(R.string.button_resend_via_sms)
                otp_button_resend_sms.isEnabled = true
            } else {
                otp_button_resend_sms.isEnabled = false
                initAPIResetPINSendOTP(mobileNumber, "0")
            }
        })
    }

    private fun startTimerSMS() {
        runOnUiThread(Runnable {
            // Each tick shows the whole seconds left, padded to two digits. For example, 9 seconds
            // left shows "(00:09)" and 45 shows "(00:45)". The minutes part is fixed at "00".
            val timer = object : CountDownTimer(OTP_TIME.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    timerCountSMS = millisUntilFinished / 1000
                    var timerText = ""
                    timerText = if (timerCountSMS.toString().length == 1) {
                        "0$timerCountSMS"
                    } else {
                        "" + timerCountSMS
                    }
                    otp_button_resend_sms.text = resources.getString(R.string.button_resend_via_sms).toString() + " (00:" + timerText + ")"
                }

                override fun onFinish() {
                    // When the countdown ends, the button is re-enabled so the user can request
                    // another SMS.
                    updateButtonSMS(true)
                }
            }
            timerSMS = timer
            timer.start()
        })
    }

    /**
     * This mirrors updateButtonSMS for the call button, but false sends OTP type "1".
     */
    internal fun updateButtonCall(isShowResend: Boolean) {
        runOnUiThread(Runnable {
            if (isShowResend) {
                otp_button_request_call.text = resources.getString(R.string.button_request_via_call)
                otp_button_request_call.isEnabled = true
            } else {
                otp_button_request_call.isEnabled = false
                initAPIResetPINSendOTP(mobileNumber, "1")
            }
        })
    }

    private fun startTimerCall() {
        runOnUiThread(Runnable {
            // This countdown works like the SMS one but writes to the call button's label.
            val timer = object : CountDownTimer(OTP_TIME.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    timerCountCall = millisUntilFinished / 1000
                    var timerText = ""
                    timerText = if (timerCountCall.toString().length == 1) {
                        "0$timerCountCall"
                    } else {
                        "" + timerCountCall
                    }
                    otp_button_request_call.text = resources.getString(R.string.button_request_via_call).toString() + " (00:" + timerText + ")"
                }

                override fun onFinish() {
                    updateButtonCall(true)
                }
            }
            timerCall = timer
            timer.start()
        })
    }

    private fun initAPIResetPINCheckOTP(mobileNumber: String, otp_code: String) {
        showProgress()

        // The parameters are sent as "key:value" pairs joined by "||". The access code and base
        // URL come from the stored preferences.
        val params_api = "mobile_number:" + mobileNumber + "||otp_code:" + otp_code

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/revise/reset-pin/checkOtp", params_api, { response ->
            hideProgress()
            Timber.d("URL: /api/customer/revise/reset-pin/checkOtp")
            // The OTP code is kept out of the log
            Timber.d("PARAMS: mobile_number:$mobileNumber||otp_code:***")
            Timber.d("RESPONSE: $response")

            val reader = JsonReader(response.reader())
            // The lenient reader lets Gson accept slightly malformed JSON. asJsonObject still
            // throws if the top-level value is not an object.
            reader.setLenient(true)

            val parser = JsonParser()
            val mainElement = parser.parse(reader)
            val mainObject = mainElement.asJsonObject


            val mainStatus = mainElement.asJsonObject.get("status")
            // Only the exact status text "success" counts as a pass. Any other status shows the
            // server's message and title in a dialog and keeps the user on this screen.
            if (mainStatus.asString == "success") {
                val intentReset = Intent(this, ResetMPinActivity::class.java)
                intentReset.putExtra("mobile_number", mobileNumber)
                // The verified code is passed on along with the number, so the reset screen can
                // send both.
                intentReset.putExtra("key_otp_code", otp_code)
                startActivity(intentReset)
                // Only when the user came from the change_pin page is event 1019 published on
                // RxBus, carrying this activity.
                if (prevPage == "change_pin") {
                    RxBus.publish(RxEvent.EventMainActivity(1019, this))
                }
                // finish runs after startActivity, so this screen is removed from the back stack
                // once the reset screen opens.
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            } else {
                val mainMessage = mainObject.get("message")
                val mainMessageResponse = mainMessage.asString

                val mainTitle = mainObject.get("title")
                val mainTitleResponse = mainTitle.asString

                showDialog_APIError("", "", true, mainMessageResponse, mainTitleResponse, "", "OK")
            }
        }, { error ->
            hideProgress()

            Timber.d("RESPONSE (ERROR): $error")

            // Transport failures show the fixed code ED118 rather than any server text.
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun initAPIResetPINSendOTP(mobileNumber: String, otp_type: String) {
        showProgress()

        // The type "0" takes the SMS branches below, and any other value takes the call branches.
        val params_api = "mobile_number:" + mobileNumber + "||otp_type:" + otp_type

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/revise/reset-pin/sendOtp", params_api, { response ->
            hideProgress()
            Timber.d("URL: /api/customer/revise/reset-pin/sendOtp")
            Timber.d("PARAMS: $params_api")
            Timber.d("RESPONSE: $response")

            val reader = JsonReader(response.reader())
            reader.setLenient(true)

            val parser = JsonParser()
            val mainElement = parser.parse(reader)
            val mainObject = mainElement.asJsonObject

            val mainStatus = mainElement.asJsonObject.get("status")
            if (mainStatus.asString == "success") {
                // A successful send starts the matching countdown. The button stays disabled until
                // that countdown's onFinish runs.
                if (otp_type.equals("0", ignoreCase = true)) {
                    startTimerSMS()
                } else {
                    startTimerCall()
                }
            } else {
                val mainMessage = mainObject.get("message")
                val mainMessageResponse = mainMessage.asString

                val mainTitle = mainObject.get("title")
                val mainTitleResponse = mainTitle.asString

                showDialog_APIError("", "", true, mainMessageResponse, mainTitleResponse, "", "OK")

                // After a rejected send, the count is zeroed and the button re-enabled at once, so
                // the user can retry without waiting.
                if (otp_type.equals("0", ignoreCase = true)) {
                    timerCountSMS = 0L
                    updateButtonSMS(true)
                } else {
                    timerCountCall = 0L
                    updateButtonCall(true)
                }
            }
        }, { error ->
            hideProgress()

            Timber.d("RESPONSE (ERROR): $error")
            // A transport error resets the button the same way before showing ED118.
            if (otp_type.equals("0", ignoreCase = true)) {
                timerCountSMS = 0L
                updateButtonSMS(true)
            } else {
                timerCountCall = 0L
                updateButtonCall(true)
            }

            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun initToolBar() {
        // ACTION_DOWN shows the pressed background. ACTION_UP restores it and navigates back, and
        // both return true to consume the gesture. Other actions return false.
        otp_toolbar_LinearLayout_left.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    otp_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    otp_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    private fun initPreviousActivity() {
        // For "change_pin", the activity only finishes and returns to the screen below it. For
        // "login" and any other value, including empty, it opens Login1Activity with every "+"
        // removed from the number, so "+123" becomes "123".
        when (prevPage) {
            "change_pin" -> {
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
            "login" -> {
                val intent = Intent(getContext(), Login1Activity::class.java)
                intent.putExtra("mobile_number", mobileNumber.replace("\\+".toRegex(), ""))
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
            else -> {
                val intent = Intent(getContext(), Login1Activity::class.java)
                intent.putExtra("mobile_number", mobileNumber.replace("\\+".toRegex(), ""))
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timers are cancelled so that their ticks do not update views after destruction.
        // Cancelling job stops coroutines started in this scope.
        timerSMS?.cancel()
        timerCall?.cancel()
        job.cancel()
    }

    override fun onDialogDismiss(request_tag: String?, input_data: String?) {
        // Dialogs are routed by their tag, and a null or unlisted tag does nothing.
        when (request_tag) {
            "button_ok" -> {
                startActivity(Intent(getContext(), CreateMPinActivity::class.java))
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            "tag_register_success_button_ok" -> {
                val intent = Intent(this, Login1Activity::class.java)
                intent.putExtra("mobile_number", mobileNumber.replace("\\+".toRegex(), ""))
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            "tag_otp_incomplete_button_ok" -> {
                startActivity(Intent(getContext(), Login1Activity::class.java))
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }
    }

    override fun onUpdateLocation(lat: String?, lng: String?) {
        TODO("not implemented")
    }

    /**
     * The back key goes through the same navigation as the toolbar. It returns true without
     * calling super, so the default back handling does not also run.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
