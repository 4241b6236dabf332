/*
 * Lets the user change a six-digit PIN, or start a forgot-PIN OTP flow using the phone number and
 * id held in stored user JSON. The save button runs local checks in a fixed order and stops at the
 * first failure. Only when all checks pass does it send the old and new PIN to the pin update
 * endpoint, answering with a success or error dialog. A success dialog's dismissal and an RxBus
 * event with tag 1019 both close the screen. The coroutine job and the RxBus subscription are
 * created in onCreate and released in onDestroy.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile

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
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.activity.otp.ChangePINOTPActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class ChangePINActivity: BaseActivity(), CoroutineScope {
    /**
     * [CoroutineScope.coroutineContext]
     */
    private lateinit var job: Job

    /**
     * Combines the job with the main dispatcher, so coroutines in this scope run on the UI thread
     * and are all cancelled by job.cancel() in onDestroy; job is lateinit and must be assigned
     * before this getter is read.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var preference: AppPreference
    private var isEnabled: Boolean = false
    /**
     * Kept so onDestroy can end the RxBus subscription made in initListener.
     */
    private var disposable: Disposable? = null
    private lateinit var apiInterface: ApiInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtity_change_pin)

        // Created first in onCreate so coroutineContext is usable before any UI callback can fire.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initGUI()
        initListener()
    }

    private fun initGUI() {
        findViewById<TextView>(R.id.change_pin_textview_forgot_pin).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(p0: View?) {

                // The stored user_data string is parsed as a JSON object and must contain both
                // mobile_number and id keys, whose values are passed to the OTP screen.
                val json = preference.getString("user_data")
                val jsonParser = JsonParser()//from gson
                val jsonObj = jsonParser.parse(json).asJsonObject

                Timber.d("jsonObj: %s", jsonObj)

                val phoneNumber = jsonObj.get("mobile_number").asString
                val id = jsonObj.get("id").asString

                val intent = Intent(getContext(), ChangePINOTPActivity::class.java)
                intent.putExtra("mobile_number", phoneNumber)
                intent.putExtra("key_cust_id", id)
                intent.putExtra("key_prev_page", "change_pin")
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        findViewById<Button>(R.id.change_pin_button_save).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                // Fields are read at click time as Editable; each check below returns after
                // showing one dialog, so the user sees only the first failing rule.
                val currentPIN = findViewById<TextInputEditText>(R.id.change_pin_edittext_current_pin).text
                val newPIN = findViewById<TextInputEditText>(R.id.change_pin_edittext_new_pin).text
                val confirmNewPIN = findViewById<TextInputEditText>(R.id.change_pin_edittext_retype_new_pin).text

                // Current PIN
                if(currentPIN.isNullOrEmpty() || currentPIN.length < 6)
                {
                    findViewById<TextInputEditText>(R.id.change_pin_edittext_current_pin).requestFocus()
                    showDialog_APIError("","",true, "ED117","","OK")
                    return
                }

                // New PIN
                if(newPIN.isNullOrEmpty() || newPIN.length < 6)
                {
                    findViewById<TextInputEditText>(R.id.change_pin_edittext_new_pin).requestFocus()
                    showDialog_main("","",true, "Invalid New PIN", "Please input a valid PIN (must be 6 digits).","","OK")
                    return
                }

                // Re-Type New PIN
                if(confirmNewPIN.isNullOrEmpty() || confirmNewPIN.length < 6)
                {
                    findViewById<TextInputEditText>(R.id.change_pin_edittext_retype_new_pin).requestFocus()
                    showDialog_main("","",true, "Invalid Re-Type New PIN", "Please input a valid PIN (must be 6 digits).","","OK")
                    return
                }

                // If the Current PIN and New PIN is the same
                if(currentPIN.toString() == newPIN.toString())
                {
                    showDialog_main("","",true, "Invalid New PIN", "Please choose a new PIN that you are not currently using.","","OK")
                    return
                }

                // If the new PIN and confirm PIN is not the same
                if(newPIN.toString() != confirmNewPIN.toString())
                {
                    showDialog_APIError("","",true, "ED100","","OK")
                    return
                }

                // The customer id sent to the server comes from the separate user_id preference,
                // not from the id inside user_data.
                val user_id = preference.getString("user_id")

                initPINUpdate(user_id, currentPIN.toString(), newPIN.toString())
            }
        })
    }

    private fun initListener() {

        Timber.d("initNotificationListener")
        //RX Bus here
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe(object : Consumer<RxEvent.EventMainActivity>
        {
            @Throws(Exception::class)
            override fun accept(rxEvent: RxEvent.EventMainActivity) {
                Timber.d("RxBus Listener %s", rxEvent)
                intentActivity(rxEvent.tag, rxEvent.value)
            }
        })
        Timber.d("DISPOSABLE: $disposable")
    }

    /**
     * Only tag 1019 is handled and it finishes the activity; any other tag is ignored.
     */
    private fun intentActivity(tag: Int, value: Any?) {
        Timber.d("intentActivity $value")
        when(tag)
        {
            1019 ->
            {
                finish()
            }
        }
    }

    private fun initPINUpdate(customer_id: String, old_pin : String, new_pin : String)
    {
        showProgress()
        // Flattened into name:value pairs joined by "||", e.g.
        // customer_id:42||old_pin:111111||new_pin:222222; the log line below prints only
        // customer_id so the PINs stay out of the log.
        val params = "customer_id:" + customer_id + "||old_pin:" + old_pin + "||new_pin:" +  new_pin
        Timber.d("params: customer_id:%s", customer_id)

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/pin/update", params , {

            // Reading Response leniently to tolerate malformed JSON
            val reader = JsonReader(StringReader(it))
            reader.isLenient = true
            val jsonParser = JsonParser()//from gson
            val jsonObj = jsonParser.parse(reader).asJsonObject

            // Only the exact status "success" counts as success; any other value goes to the else
            // branch, which expects message and title fields in the response.
            val status = jsonObj.get("status").asString
            if(status == "success")
            {
                hideProgress()

                // The dialog is built on the UI thread and carries the tag
                // tag_mpin_success_button_ok, which onDialogDismiss matches to close this screen.
                runOnUiThread{
                    showDialog_main("", "tag_mpin_success_button_ok", false, resources.getString(R.string.dialog_change_mpin_success_title), resources.getString(
                        R.string.dialog_reset_mpin_success_message),"", "OK")
                }
            }
            else
            {
                hideProgress()

                val err_message = jsonObj.get("message").asString
                val err_title = jsonObj.get("title").asString

                showDialog_APIError("", "", true, err_message, err_title, "", "OK")
            }
        },{
            // Failure callback from parseAPI: the throwable is printed and a generic ED118 error
            // dialog is shown instead of the parsed server message.
            hideProgress()
            println("Throwable:$it")

            showDialog_APIError("","",true, "ED118","","OK")

        })
    }

    private fun initToolBar() {
        findViewById<LinearLayout>(R.id.change_pin_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener
        {
            override fun onTouch(p0: View?, event: MotionEvent): Boolean {
                // ACTION_DOWN must return true to receive the later ACTION_UP; down swaps in the
                // pressed background, up restores it and leaves the screen, and other actions
                // return false.
                when (event.action)
                {
                    MotionEvent.ACTION_DOWN ->
                    {
                        findViewById<LinearLayout>(R.id.change_pin_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP ->
                    {
                        findViewById<LinearLayout>(R.id.change_pin_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Finishes with a right-sliding exit, the reverse of the forward slide used when opening the
     * OTP screen.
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
        // Disposes only a subscription that exists and is still live, so calling this after an
        // earlier disposal does nothing extra.
        if (disposable != null) {
            if (!disposable!!.isDisposed()) disposable!!.dispose()
        }
    }

    /**
     * Only the success dialog's tag closes the screen; dismissing any error dialog leaves the user
     * on the form to retry.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when(requestTag) {
            "tag_mpin_success_button_ok" ->
            {
                finish()
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Back is handled on key up through the same path as the toolbar, so both exits use the same
     * animation; returning true consumes the event, and other keys go to the superclass.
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
