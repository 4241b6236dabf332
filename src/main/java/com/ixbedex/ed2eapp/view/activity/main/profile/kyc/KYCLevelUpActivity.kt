/*
 * Shows three verification level buttons for the signed-in user and sets each one's label, color
 * and enabled state from a server status request, plus a "Current Level" caption. On every
 * onResume, and on every RxBus EventMainActivity event, the user_id from AppPreference goes to
 * initAPIGetKYCStatus, which parses the JSON reply and passes its "kyc" object to the three
 * handleResponseKYCLevel methods. Those methods style the buttons through setKYCLevelButton, and a
 * final pass disables level 2 or 3 while an earlier level is not yet Verified. The button's shown
 * text is the shared state: handleKYCLevelButton reads it back on click to choose between opening
 * a level screen, the pending dialog, or the rejected dialog with a cause taken from
 * arraylist_rejectionCause.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_kyc_level_up.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Implements CoroutineScope so coroutines launched from this activity are tied to its lifetime
 * through job.
 */
class KYCLevelUpActivity : BaseActivity(), CoroutineScope {

    /**
     * Combines job with the main dispatcher, so cancelling job in onDestroy cancels every
     * coroutine started in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job
    /**
     * Holds the RxBus subscription made in initNotificationListener; onDestroy disposes it.
     */
    private var disposable: Disposable? = null

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface

    /**
     * Filled from the "data" intent extra; when there are no extras it is an empty string, but a
     * missing "data" key inside existing extras becomes the text "null" through the string
     * template.
     */
    private var data = ""
    private var isFirstLoad = true

    /**
     * Both dialogs are kept as fields so the next show call can dismiss the previous instance
     * before replacing the reference.
     */
    internal var dialogKYCPending: Dialog? = null
    internal var dialogKYCRejected: Dialog? = null

    /**
     * Index 0, 1 and 2 hold the rejection text for levels 1, 2 and 3. Each successful status reply
     * refills it with three empty strings before the level handlers write into it, and a button
     * only shows Rejected after that refill, so the btnLevel-1 lookup in handleKYCLevelButton
     * finds an entry.
     */
    var arraylist_rejectionCause = arrayListOf<Any>()

    //----------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_level_up)

        // Must be created before anything reads coroutineContext, since the getter dereferences
        // this lateinit field.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // Listeners and button handlers are wired here; the first status request comes from
        // onResume, which runs after onCreate returns, so the views exist when the reply styles
        // them.
        initData()
        initNotificationListener()
        initToolBar()
        initGUI()

    }

    private fun initData() {
        // Reads the optional "data" extra into the data field.
        var extras = intent.extras
        data = if (extras == null) {
            ""
        } else {
            "${extras.getString("data")}"
        }
    }

    private fun initNotificationListener() {
        Timber.d("initNotificationListener")
        // Any EventMainActivity posted on the bus triggers a fresh status request through
        // intentActivity.
        this.disposable = RxBus.listen(RxEvent.EventMainActivity::class.java)
                .subscribe({
                    Timber.d("RxBus Listener %s", it)
                    intentActivity(it.tag, it.value)
                })

        Timber.d("DISPOSABLE: $disposable")
    }

    /**
     * The tag is ignored and the value is only logged; every event leads to the same refetch for
     * the stored user_id.
     */
    private fun intentActivity(tag: Int, value: Any?) {
        Timber.d("intentActivity " + value)

        var userID = preference.getString("user_id")
        initAPIGetKYCStatus(userID)
    }

    //----------------------------------------------------------------------------------------------

    private fun initGUI() {

        // Code 0 clears both temporary upload URIs each time this screen is created.
        resetUploadedImages(0)

        kyc_level_up_button_verify_level_1.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                handleKYCLevelButton(kyc_level_up_button_verify_level_1, 1)
            }
        })

        kyc_level_up_button_verify_level_2.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                handleKYCLevelButton(kyc_level_up_button_verify_level_2, 2)
            }
        })

        kyc_level_up_button_verify_level_3.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                handleKYCLevelButton(kyc_level_up_button_verify_level_3, 3)
            }
        })

    }

    /**
     * Code 0 clears both stored URIs, 1 only the first, 2 only the second; any other code changes
     * nothing and only logs the current values.
     */
    private fun resetUploadedImages(code: Int) {
        Timber.d("resetUploadedImages() " + code)
        when(code) {
            0 -> {
                preference.putString("key_temp_image_upload_uri_1", "")
                preference.putString("key_temp_image_upload_uri_2", "")
            }
            1 -> {
                preference.putString("key_temp_image_upload_uri_1", "")
            }
            2 -> {
                preference.putString("key_temp_image_upload_uri_2", "")
            }
        }
        Timber.d("key_temp_image_upload_uri_1: " + preference.getString("key_temp_image_upload_uri_1", ""))
        Timber.d("key_temp_image_upload_uri_2: " + preference.getString("key_temp_image_upload_uri_2", ""))
    }

    /**
     * Decides the click action by comparing the button's current text with string resources, so
     * what a click does is set entirely by the last setKYCLevelButton call. Verify opens the level
     * screen, Pending opens the pending dialog, and Rejected opens the rejected dialog with
     * arraylist_rejectionCause[btnLevel-1], for example index 2 for level 3. Verified buttons are
     * disabled, so they never reach this method.
     */
    private fun handleKYCLevelButton(btnView: Button, btnLevel: Int) {
        var status = btnView.text.toString()
        // Example: the level 2 button showing Verify opens KYCLevel2Activity with key_prev_page
        // "1" and an empty data extra, then closes this screen.
        if (status == resources.getString(R.string.button_verify)) {
            when (btnLevel) {
                1 -> {
                    // To KYC Level 1
                    startActivity(Intent(context, KYCLevel1Activity::class.java)
                            .putExtra("key_prev_page", "1")
                            .putExtra("data", ""))
                    // overridePendingTransition comes after startActivity and finish so the slide
                    // animation applies to this transition.
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                2 -> {
                    // To KYC Level 2
                    startActivity(Intent(context, KYCLevel2Activity::class.java)
                            .putExtra("key_prev_page", "1")
                            .putExtra("data", ""))
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                3 -> {
                    // To KYC Level 3
                    startActivity(Intent(context, KYCLevel3Activity::class.java)
                            .putExtra("key_prev_page", "1")
                            .putExtra("data", ""))
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                else -> {
                    // To KYC Level 1
                    startActivity(Intent(context, KYCLevel1Activity::class.java)
                            .putExtra("key_prev_page", "1")
                            .putExtra("data", ""))
                    finish()
                    // An unexpected level number falls back to the level 1 screen.
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        } else if (status == resources.getString(R.string.button_pending)) {
            // Show KYC Pending Dialog
            showDialog_kycPending()
        } else if (status == resources.getString(R.string.button_rejected)) {
            // Show KYC Rejected Dialog
            showDialog_kycRejected(arraylist_rejectionCause[btnLevel-1].toString(), btnLevel)
        }

    }

    //----------------------------------------------------------------------------------------------

    //   API GET KYC STATUS START

    //----------------------------------------------------------------------------------------------

    private fun initAPIGetKYCStatus(userID: String) {
        isFirstLoad = false

        // Sends the access code, the base URL plus the KYC path and a "customer_id:<id>" parameter
        // string; the first lambda handles a reply and the second handles a failure, and both hide
        // the progress indicator first.
        apiInterface.parseAPI(preference.getString("access_code"),
                preference.getString("key_base_url") + "/api/customer/kyc",
                "customer_id:" + userID,
                { result ->
                    hideProgress()
                    Timber.d("URL: /api/customer/kyc")
                    Timber.d("PARAMS: customer_id:" + userID)
                    Timber.d("RESPONSE: " + result)

                    // A lenient JsonReader lets Gson accept input that strict parsing would
                    // reject.
                    var reader = JsonReader(StringReader(result))
                    reader.setLenient(true)
                    var jsonObject = JsonParser().parse(reader)
                    var parentJsonObject = jsonObject.asJsonObject
                    var responseStatus = parentJsonObject.get("status")

                    // Only a "success" status is treated as data; any other value shows the
                    // server's message and title.
                    if (responseStatus.asString == "success"){
                        var responseData = parentJsonObject.get("data")
                        var responseDataObj = responseData.asJsonObject

                        // Maps the numeric level to a display string, for example 2 becomes "II";
                        // a code outside 0 to 3 leaves the caption as "Current Level: " with
                        // nothing after it.
                        var currentLevelCode = responseDataObj.get("level").asInt
                        var currentLevelDisplay = ""
                        when(currentLevelCode){
                            0 -> {
                                currentLevelDisplay = "0"
                            }
                            1 -> {
                                currentLevelDisplay = "I"
                            }
                            2 -> {
                                currentLevelDisplay = "II"
                            }
                            3 -> {
                                currentLevelDisplay = "III"
                            }
                        }
                        // Every view change goes through runOnUiThread, which runs at once on the
                        // main thread and otherwise posts there, in order.
                        runOnUiThread(Runnable {
                            kyc_level_up_textview_kyc_level.text = "Current Level: " + currentLevelDisplay
                        })

                        // The "kyc" member must be a JSON object; its level_1, level_2 and level_3
                        // members drive the three buttons.
                        var jsonArr_KYCDetails = responseDataObj.get("kyc")
                        var jsonObj_KYCDetails = jsonArr_KYCDetails.asJsonObject

                        // Resetting to exactly three empty strings drops causes from an earlier
                        // reply and gives the handlers the indexes 0 to 2 that set() needs.
                        arraylist_rejectionCause.clear()
                        var tempArr = arrayOf("", "", "")
                        arraylist_rejectionCause.addAll(tempArr)

                        // An empty status hits the default branch, a disabled Verify button;
                        // because these calls run or post before the block below, the handler
                        // results then replace this state.
                        setKYCLevelButton("", kyc_level_up_button_verify_level_1)
                        setKYCLevelButton("", kyc_level_up_button_verify_level_2)
                        setKYCLevelButton("", kyc_level_up_button_verify_level_3)

                        // Inside this runnable the code is on the main thread, so each nested
                        // runOnUiThread in setKYCLevelButton runs immediately and the text checks
                        // below see the new labels.
                        runOnUiThread(Runnable {

                            // Each handler reparses the same serialized "kyc" object and reads
                            // only its own level key.
                            handleResponseKYCLevel1(jsonObj_KYCDetails.toString())
                            handleResponseKYCLevel2(jsonObj_KYCDetails.toString())
                            handleResponseKYCLevel3(jsonObj_KYCDetails.toString())

                            var btnVerify: String = resources.getString(R.string.button_verify)
                            var btnPending: String = resources.getString(R.string.button_pending)
                            var btnRejected: String = resources.getString(R.string.button_rejected)

                            // Level 2 stays usable only when level 1 is Verified. Example: level 1
                            // Pending and level_2 absent gives level 2 the enabled Verify style,
                            // then this check resets it to the disabled Verify style.
                            if (kyc_level_up_button_verify_level_2.text.toString() == btnVerify){
                                if (kyc_level_up_button_verify_level_1.text.toString() == btnVerify
                                        || kyc_level_up_button_verify_level_1.text.toString() == btnPending
                                        || kyc_level_up_button_verify_level_1.text.toString() == btnRejected){
                                    setKYCLevelButton("", kyc_level_up_button_verify_level_2)
                                }
                            }

                            // Level 3 is disabled unless both earlier levels are Verified; for
                            // example level 1 Verified and level 2 Rejected still disables a level
                            // 3 that showed Verify.
                            if (kyc_level_up_button_verify_level_3.text.toString() == btnVerify){
                                if (kyc_level_up_button_verify_level_2.text.toString() == btnVerify
                                        || kyc_level_up_button_verify_level_2.text.toString() == btnPending
                                        || kyc_level_up_button_verify_level_2.text.toString() == btnRejected
                                        || kyc_level_up_button_verify_level_1.text.toString() == btnVerify
                                        || kyc_level_up_button_verify_level_1.text.toString() == btnPending
                                        || kyc_level_up_button_verify_level_1.text.toString() == btnRejected){
                                    setKYCLevelButton("", kyc_level_up_button_verify_level_3)
                                }
                            }
                        })
                    } else {
                        // The tag "tag_load_previous_page" makes onDialogDismiss return to the
                        // previous screen once this error dialog is dismissed.
                        var messageResponse = parentJsonObject.get("message").asString
                        var messageTitle = parentJsonObject.get("title").asString
                        showDialog_APIError("", "tag_load_previous_page", true, messageResponse, messageTitle, "", "OK")
                    }
                },
                { e ->
                    hideProgress()
                    Timber.d("RESPONSE (ERROR): " + e)
                    // A failed request shows the fixed message code "ED118" with an empty title
                    // and uses the same back-navigation tag.
                    var messageResponse = "ED118"
                    var messageTitle = ""
                    showDialog_APIError("", "tag_load_previous_page", true, messageResponse, messageTitle, "OK")
                }
        )
    }

    /**
     * When level_1 is present and non-empty its readable_status styles the first button and a
     * non-empty rejection_cause fills index 0; when level_1 is absent or empty the button becomes
     * an enabled Verify.
     */
    internal fun handleResponseKYCLevel1(response: String) {

        var jsonObject = JsonParser().parse(response)
        var jsonObj = jsonObject.asJsonObject

        if (isResponseKeyNonNull(jsonObj.get("level_1"))) {
            var jsonData_Level1 = jsonObj.get("level_1").asJsonObject
            // readable_status must match "Verified", "Rejected" or "Pending" exactly; any other
            // text ends in a disabled Verify button.
            var status = jsonData_Level1.get("readable_status").asString
            setKYCLevelButton(status, kyc_level_up_button_verify_level_1)

            if (isResponseKeyNonNull(jsonData_Level1.get("rejection_cause"))) {
                arraylist_rejectionCause.set(0, jsonData_Level1.get("rejection_cause").asString)
            }
        } else {
            setKYCLevelButton("to_verify", kyc_level_up_button_verify_level_1)
        }
    }

    /**
     * Same steps as level 1, using level_2, the second button and index 1 of the cause list.
     */
    internal fun handleResponseKYCLevel2(response: String) {

        var jsonObject = JsonParser().parse(response)
        var jsonObj = jsonObject.asJsonObject

        if (isResponseKeyNonNull(jsonObj.get("level_2"))) {
            var jsonData_Level2 = jsonObj.get("level_2").asJsonObject
            var status = jsonData_Level2.get("readable_status").asString
            setKYCLevelButton(status, kyc_level_up_button_verify_level_2)

            if (isResponseKeyNonNull(jsonData_Level2.get("rejection_cause"))) {
                arraylist_rejectionCause.set(1, jsonData_Level2.get("rejection_cause").asString)
            }
        } else {
            setKYCLevelButton("to_verify", kyc_level_up_button_verify_level_2)
        }
    }

    /**
     * Same steps as level 1, using level_3, the third button and index 2 of the cause list.
     */
    internal fun handleResponseKYCLevel3(response: String) {

        var jsonObject = JsonParser().parse(response)
        var jsonObj = jsonObject.asJsonObject

        if (isResponseKeyNonNull(jsonObj.get("level_3"))) {
            var jsonData_Level3 = jsonObj.get("level_3").asJsonObject
            var status = jsonData_Level3.get("readable_status").asString
            setKYCLevelButton(status, kyc_level_up_button_verify_level_3)

            if (isResponseKeyNonNull(jsonData_Level3.get("rejection_cause"))) {
                arraylist_rejectionCause.set(2, jsonData_Level3.get("rejection_cause").asString)
            }
        } else {
            setKYCLevelButton("to_verify", kyc_level_up_button_verify_level_3)
        }
    }

    /**
     * Maps a status to label, background and enabled flag: Verified gives a disabled green button,
     * Rejected an enabled red one, Pending an enabled yellow one, and to_verify an enabled blue
     * Verify. Any other string, including the empty string, gives a blue Verify that is disabled.
     * The labels set here are what handleKYCLevelButton and the gating checks read back.
     */
    internal fun setKYCLevelButton(status: String, btnView: Button) {
        when(status) {
            "Verified" -> {
                runOnUiThread(Runnable {
                    btnView.text = resources.getString(R.string.button_verified)
                    btnView.setBackgroundResource(R.drawable.bg_button_light_green_solid_sharp)
                    btnView.isEnabled = false
                })
            }
            "Rejected" -> {
                runOnUiThread(Runnable {
                    btnView.text = resources.getString(R.string.button_rejected)
                    btnView.setBackgroundResource(R.drawable.bg_button_light_red_solid_sharp_selector)
                    btnView.isEnabled = true
                })
            }
            "Pending" -> {
                runOnUiThread(Runnable {
                    btnView.text = resources.getString(R.string.button_pending)
                    btnView.setBackgroundResource(R.drawable.bg_button_light_yellow_solid_sharp_selector)
                    btnView.isEnabled = true
                })
            }
            "to_verify" -> {
                runOnUiThread(Runnable {
                    btnView.text = resources.getString(R.string.button_verify)
                    btnView.setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
                    btnView.isEnabled = true
                })
            }
            else -> {
                runOnUiThread(Runnable {
                    btnView.text = resources.getString(R.string.button_verify)
                    btnView.setBackgroundResource(R.drawable.bg_button_lighter_blue_solid_sharp_selector)
                    btnView.isEnabled = false
                })
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    //   API GET KYC STATUS END

    //----------------------------------------------------------------------------------------------

    //  KYC PENDING DIALOG SHOW/HIDE START

    //----------------------------------------------------------------------------------------------

    private fun showDialog_kycPending() {

        // Any earlier pending dialog is dismissed before a new one replaces the reference, so
        // repeated taps leave only one open dialog.
        runOnUiThread {
            if (dialogKYCPending != null) {
                hideDialog_kycPending()
            }

            dialogKYCPending = Dialog(this, R.style.DialogTheme)
            // requestWindowFeature must be called before setContentView on the same dialog.
            dialogKYCPending!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialogKYCPending!!.window != null) {
                dialogKYCPending!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialogKYCPending!!.setContentView(R.layout.dialog_kyc_pending)
            var tvTitle = dialogKYCPending!!.findViewById(R.id.dialog_kyc_pending_textview_title) as TextView
            var ivHeader = dialogKYCPending!!.findViewById(R.id.dialog_kyc_pending_imageview_header) as ImageView
            var tvDesc = dialogKYCPending!!.findViewById(R.id.dialog_kyc_pending_textview_desc) as TextView
            var tvButton1 = dialogKYCPending!!.findViewById(R.id.dialog_kyc_pending_textview_button_1) as TextView
            var tvButton2 = dialogKYCPending!!.findViewById(R.id.dialog_kyc_pending_textview_button_2) as TextView

            tvButton1.setOnClickListener {

            }
            tvButton2.setOnClickListener {
                hideDialog_kycPending()
            }

            // The back key and touches outside do not close this dialog; tvButton2 dismisses it.
            dialogKYCPending!!.setCancelable(false)
            dialogKYCPending!!.setCanceledOnTouchOutside(false)

            // Any exception thrown by show is printed instead of being thrown.
            try {
                dialogKYCPending!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A null dialog makes the !! throw, which the catch block prints, so calling this before any
     * dialog exists has no effect beyond the log.
     */
    internal fun hideDialog_kycPending() {
        try {
            dialogKYCPending!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //----------------------------------------------------------------------------------------------

    //  KYC PENDING DIALOG SHOW/HIDE END

    //----------------------------------------------------------------------------------------------



    //----------------------------------------------------------------------------------------------

    //  KYC REJECTED DIALOG SHOW/HIDE START

    //----------------------------------------------------------------------------------------------

    private fun showDialog_kycRejected(rejectionCause: String, btnLevel: Int) {

        // Same build steps as the pending dialog, using the rejected layout and showing the given
        // rejection cause as the description.
        runOnUiThread {
            if (dialogKYCRejected != null) {
                hideDialog_kycRejected()
            }

            dialogKYCRejected = Dialog(this, R.style.DialogTheme)
            dialogKYCRejected!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialogKYCRejected!!.window != null) {
                dialogKYCRejected!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialogKYCRejected!!.setContentView(R.layout.dialog_kyc_rejected)
            var tvTitle = dialogKYCRejected!!.findViewById(R.id.dialog_kyc_rejected_textview_title) as TextView
            var ivHeader = dialogKYCRejected!!.findViewById(R.id.dialog_kyc_rejected_imageview_header) as ImageView
            var tvDesc = dialogKYCRejected!!.findViewById(R.id.dialog_kyc_rejected_textview_desc) as TextView
            var tvButton1 = dialogKYCRejected!!.findViewById(R.id.dialog_kyc_rejected_textview_button_1) as TextView
            var tvButton2 = dialogKYCRejected!!.findViewById(R.id.dialog_kyc_rejected_textview_button_2) as TextView

            tvDesc.text = rejectionCause

            tvButton1.setOnClickListener {
                hideDialog_kycRejected()
            }
            // The second button closes the dialog and reopens the rejected level's screen so it
            // can be submitted again; an unknown level goes to level 1.
            tvButton2.setOnClickListener {
                hideDialog_kycRejected()
                when(btnLevel){
                    1 -> {
                        // To KYC Level 1
                        startActivity(Intent(context, KYCLevel1Activity::class.java)
                                .putExtra("key_prev_page", "1")
                                .putExtra("data", ""))
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                    2 -> {
                        // To KYC Level 2
                        startActivity(Intent(context, KYCLevel2Activity::class.java)
                                .putExtra("key_prev_page", "1")
                                .putExtra("data", ""))
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                    3 -> {
                        // To KYC Level 3
                        startActivity(Intent(context, KYCLevel3Activity::class.java)
                                .putExtra("key_prev_page", "1")
                                .putExtra("data", ""))
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                    else -> {
                        // To KYC Level 1
                        startActivity(Intent(context, KYCLevel1Activity::class.java)
                                .putExtra("key_prev_page", "1")
                                .putExtra("data", ""))
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
            }

            dialogKYCRejected!!.setCancelable(false)
            dialogKYCRejected!!.setCanceledOnTouchOutside(false)

            try {
                dialogKYCRejected!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    internal fun hideDialog_kycRejected() {
        try {
            dialogKYCRejected!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //----------------------------------------------------------------------------------------------

    //  KYC REJECTED DIALOG SHOW/HIDE END

    //----------------------------------------------------------------------------------------------



    //----------------------------------------------------------------------------------------------

    //  TOOLBAR START

    //----------------------------------------------------------------------------------------------

    private fun initToolBar() {

        // Returning true on ACTION_DOWN is what lets this listener receive the later ACTION_UP,
        // which restores the normal background and goes back.
        kyc_level_up_toolbar_LinearLayout_left.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        kyc_level_up_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        kyc_level_up_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Goes back by starting KYCMainActivity and finishing this one, with the reverse slide
     * animation used for going back.
     */
    private fun initPreviousActivity() {
        startActivity(Intent(context, KYCMainActivity::class.java))
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    //----------------------------------------------------------------------------------------------

    //  TOOLBAR END

    //----------------------------------------------------------------------------------------------


    //----------------------------------------------------------------------------------------------

    //  HELPER FUNCTION START

    //----------------------------------------------------------------------------------------------

    private fun isResponseKeyNonNull(value: Any?): Boolean {
        // Gson's get returns null for a missing key, and a JSON null prints as "null"; those two,
        // an empty string and an empty object "{}" all count as absent. Example: "level_1": {}
        // leads to the to_verify button.
        if (value == null || value.toString() == "" || value.toString() == "{}" || value.toString() == "null") {
            return false
        }
        return true
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    //----------------------------------------------------------------------------------------------

    //  HELPER FUNCTION END

    //----------------------------------------------------------------------------------------------


    override fun onResume() {
        // Each time the activity comes to the foreground, including right after onCreate, the
        // button states are reloaded from the server.
        super.onResume()
        var userID = preference.getString("user_id")
        initAPIGetKYCStatus(userID)
    }

    override fun onDestroy() {
        // Cancelling job and disposing the subscription stop coroutines and bus-driven refetches
        // from reaching this destroyed activity.
        super.onDestroy()
        hideProgress()
        job.cancel()
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Only the tag that both API error dialogs use leads to an action: going back to the previous
     * screen.
     */
    override fun onDialogDismiss(requestTag: String?, inputData: String?) {
        when (requestTag) {
            "tag_load_previous_page" -> {
                initPreviousActivity()
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key takes the same path as the toolbar back button and consumes the event.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            initPreviousActivity()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

}
