/*
 * Shows an incoming notification as a dialog over a transparent window, then either closes or
 * routes to another screen based on the user's choice. onCreate checks the login session first.
 * Logged-out users are sent to the login screen and this one finishes. When logged in, initData
 * reads the title, body and payload from the shared NotificationData holder. It parses the JSON
 * payload into id, type and activity_status, which onDialogDismiss and initNextActivity read
 * later. Only "edbill" payloads get an Open button, which launches the main screen as a fresh task
 * and then the bill screen.
 */
package com.ixbedex.ed2eapp.view.activity.notification

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent

import com.ixbedex.ed2eapp.MainActivity
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.NotificationData
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillLogDetailsActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillMainActivity
import com.google.gson.JsonParser

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

class NotificationActivity : BaseActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = job.plus(Dispatchers.Main)
    private lateinit var job: Job

    /**
     * Set from the payload's "id" field and sent to the bill log screen as {"id":<notifID>}.
     */
    private var notifID: Int = 0
    private var notifTitle : String = ""
    private var notifBody : String = ""
    private var notifData : String = ""
    private var notifType : String = ""
    /**
     * Set from the payload's "activity_status". "default" selects EDBillMainActivity and any other
     * value selects EDBillLogDetailsActivity.
     */
    private var activityStatus : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // The transparent window background means only the dialog is drawn over whatever screen
        // was underneath.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        checkSession()
    }

    private fun checkSession() {
        if(this.isUserSessionLoggedIn()) {
            initData()
        } else {
            initLoginActivity()
        }
    }

    private fun initData() {
        notifTitle = NotificationData.title
        notifBody = NotificationData.content
        notifData = NotificationData.notifData

        // An empty string, the literal "null" and "{}" all count as no payload. Any of them skips
        // parsing and shows a Close-only dialog. onDialogDismiss repeats the same three checks.
        if(notifData != "" && notifData != "null" && notifData != "{}") {
            try {
                val data = JsonParser().parse(notifData).asJsonObject

                // A missing key makes data[...] null, so the asInt or asString call throws and
                // control jumps to the catch. Fields read before the failure keep their values.
                // For example, {"id":5,"type":"edbill"} sets notifID 5 and notifType "edbill",
                // then fails on activity_status and shows only Close.
                notifID = data["id"].asInt
                notifType = data["type"].asString
                activityStatus = data["activity_status"].asString

                if(notifType=="edbill"){
                    // Tags pair with labels by position: "tag_button_close" with "Close" and
                    // "tag_button_open" with "Open". The chosen tag comes back through
                    // onDialogDismiss.
                    showDialog_main("tag_button_close", "tag_button_open", false, notifTitle, notifBody, "Close", "Open")
                } else {
                    // Empty first tag and label, so only the Close tag and label are supplied.
                    showDialog_main("", "tag_button_close", false, notifTitle, notifBody, "", "Close")
                }
            } catch (e: Exception) {
                Timber.e("Parse Notif Error: " + e.localizedMessage)

                showDialog_main("", "tag_button_close", false, notifTitle, notifBody, "", "Close")
            }

        } else {
            showDialog_main("", "tag_button_close", false, notifTitle, notifBody, "", "Close")
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {

    }

    private fun initLoginActivity() {
        val i = Intent(this, Login1Activity::class.java)

        // NEW_TASK with CLEAR_TASK empties the task, so back cannot return to this notification or
        // to earlier screens.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left) // animate transition
        finish()
    }

    private fun initCloseActivity() {
        // Both animations are no_anim, so the dialog disappears without a slide.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim) // animate transition
        finish()
    }

    private fun initMainActivity() {
        val i = Intent(this, MainActivity::class.java)

        // Starts MainActivity as the root of a fresh task that replaces the existing stack.
        // initNextActivity then starts the bill screen after it.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(i)
        overridePendingTransition(0, 0) // animate transition
        finish()
    }

    private fun initNextActivity() {
        // Only "edbill" opens another screen. Every other type, listed or not, just closes this
        // one.
        when(notifType) {
            "transfer" -> {
                initCloseActivity()
            }
            "announcement" -> {
                initCloseActivity()
            }
            "edexpress" -> {
                initCloseActivity()
            }
            "edfood" -> {
                initCloseActivity()
            }
            "edbill" -> {
                // activity_status: default = EDBillMainActivity, others = EDBillLogDetailsActivity
                if(activityStatus!="default") {
                    val i = Intent(getContext(), EDBillLogDetailsActivity::class.java)

                    // The JSON is built by string concatenation. For example, notifID 42 gives
                    // {"id":42}.
                    i.putExtra("data", "{\"id\":" + notifID + "}")
                    i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(i)
                    overridePendingTransition(0, 0)
                } else {
                    val i = Intent(getContext(), EDBillMainActivity::class.java)

                    i.putExtra("key_prev_page", "Main")
                    i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                    startActivity(i)
                    overridePendingTransition(0, 0)
                }
            }
            "topup" -> {
                initCloseActivity()
            }
            "kyc" -> {
                initCloseActivity()
            }
            "edpay" -> {
                initCloseActivity()
            }
            else -> {
                initCloseActivity()
            }
        }
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when(requestTag) {
            "tag_button_open" -> {
                // Open is only offered after a successful parse of an "edbill" payload. Main is
                // started first, so it becomes the new task root before the bill screen is
                // started.
                if(!(notifData == "" || notifData == "null" || notifData == "{}")) {
                    initMainActivity()
                    initNextActivity()
                } else {
                    initCloseActivity()
                }
            }
            "tag_button_close" -> {
                initCloseActivity()
            }
            else -> {
                initCloseActivity()
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back closes the notification the same way Close does. Returning true stops the
                // default back handling.
                initCloseActivity()

                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
