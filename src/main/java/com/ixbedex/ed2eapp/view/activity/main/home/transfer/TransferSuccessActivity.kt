/*
 * Shows the receipt for a completed transfer. onCreate reads a JSON string passed under the "data"
 * intent extra, fills the receipt fields from it, and wires the done button. The done button
 * publishes an RxBus event with tag 2031 on the EventMainActivity channel and then closes the
 * screen. The RxBus subscription made in initListener is kept in disposable and disposed in
 * onDestroy, along with cancelling the Job behind coroutineContext. initData must run before
 * initGUI, because initGUI reads transactionData.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.transfer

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
import com.google.gson.JsonParser
import io.reactivex.disposables.Disposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class TransferSuccessActivity : BaseActivity(), CoroutineScope {

    private lateinit var apiInterface: ApiInterface
    /**
     * Holds the raw JSON receipt from the launching intent. An empty string means there is no
     * receipt, and initGUI then leaves the text fields untouched.
     */
    var transactionData: String = ""
    private lateinit var preference: AppPreference
    private var disposable: Disposable? = null
    private lateinit var job: Job

    /**
     * Coroutines launched in this scope run on the main thread, and all of them are cancelled
     * together when job is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_success)
        // job is lateinit, so it must be assigned here before anything reads coroutineContext, or
        // that read throws.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
        initListener()
        initGUI()

    }

    private fun initData() {
        val intent = getIntent()
        val bundle = intent.getExtras()

        // A bundle without a "data" key gives an empty value, the same as having no bundle.
        transactionData = if (bundle == null) {
            ""
        } else {
            bundle.getString("data") ?: ""
        }

    }

    private fun initListener() {
        Timber.d("initListener()")

        // Every event published on the EventMainActivity channel while this activity is subscribed
        // is passed to intentActivity with its tag and value. The Disposable is kept so onDestroy
        // can end the subscription.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {
            Timber.d("RxBus Listener EventScanQR %s", it)
            intentActivity(it.tag, it.value)
        }

    }


    private fun initGUI() {
        if (transactionData != "") {
            // The string must parse as a JSON object, or parse and asJsonObject throw. Each of the
            // six keys read below must be present, because get returns null for a missing key and
            // calling asString on that null throws.
            val json = JsonParser().parse(transactionData)
            val jsonObject = json.asJsonObject

            val amount_transferred = "${jsonObject.get("amount_transferred").asString}"
            val receiver_name = "${jsonObject.get("receiver_name").asString}"
            val mobile_number = "${jsonObject.get("mobile_number").asString}"
            val email_address = "${jsonObject.get("email").asString}"
            val transaction_no = "${jsonObject.get("transaction_no").asString}"
            val created_date = "${jsonObject.get("created_date").asString}"

            val transfer_success_textview_amount_transferred = findViewById<TextView>(R.id.transfer_success_textview_amount_transferred)
            transfer_success_textview_amount_transferred.setText(amount_transferred)

            val transfer_success_textview_name = findViewById<TextView>(R.id.transfer_success_textview_name)
            transfer_success_textview_name.setText(receiver_name)

            val transfer_success_textview_mobile_num = findViewById<TextView>(R.id.transfer_success_textview_mobile_num)
            transfer_success_textview_mobile_num.setText(mobile_number)

            val transfer_success_textview_email = findViewById<TextView>(R.id.transfer_success_textview_email)
            transfer_success_textview_email.setText(email_address)

            val transfer_success_textview_transaction_num = findViewById<TextView>(R.id.transfer_success_textview_transaction_num)
            transfer_success_textview_transaction_num.setText(transaction_no)

            val transfer_success_textview_date_time = findViewById<TextView>(R.id.transfer_success_textview_date_time)
            // The server's date string is shown only after passing through
            // convertServerDate_format1, not as received.
            transfer_success_textview_date_time.setText(convertServerDate_format1(created_date))

        }

        val transfer_success_button_done = findViewById<Button>(R.id.transfer_success_button_done)
        // Tag 2031 goes out on the same channel this activity listens to, with the click listener
        // itself as the value. finish then closes the screen, and the resulting onDestroy releases
        // the subscription.
        transfer_success_button_done.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                RxBus.publish(RxEvent.EventMainActivity(2031, this))
                finish()
            }
        })

    }

    private fun initToolBar() {
        val transfer_success_toolbar_LinearLayout_left = findViewById<LinearLayout>(R.id.transfer_success_toolbar_LinearLayout_left)
        transfer_success_toolbar_LinearLayout_left.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP is
                // delivered here and restores the normal background. Any other action returns
                // false.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val transfer_success_toolbar_LinearLayout_left_container :LinearLayout = findViewById<LinearLayout>(R.id.transfer_success_toolbar_LinearLayout_left_container)
                        transfer_success_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        val transfer_success_toolbar_LinearLayout_left_container :LinearLayout = findViewById<LinearLayout>(R.id.transfer_success_toolbar_LinearLayout_left_container)
                        transfer_success_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                        return true
                    }
                }

                return false
            }
        })
    }

    private fun initPreviousActivity() {
        val intent = Intent(getContext(), TransferMainActivity::class.java)
        startActivity(intent)
        finish()
        // Called right after finish, this replaces the default exit animation:
        // TransferMainActivity slides in from the left while this screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun intentActivity(tag: Int, value: Any?) {
    }


    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job stops any coroutines still running in this activity's scope. Disposing
        // stops RxBus from delivering events to an activity that has been destroyed.
        job.cancel()
        if (!disposable!!.isDisposed) disposable!!.dispose()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when (requestTag) {
            "tag_2way_confirm_button_approve" -> {
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    // The back key is swallowed so this screen can only be left with the done button
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }


}
