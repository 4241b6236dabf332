/*
 * Collects a transfer amount for a receiver passed in as JSON, asks for a six-digit Mobile PIN in
 * a dialog, then posts the transfer and opens the success screen. onCreate creates the job, API
 * client and preference store, then initData parses the receiver, initListener subscribes to the
 * RxBus and initGUI loads the sound and fills the fields. Finishing the slide control opens the
 * PIN dialog; a complete PIN, typed or confirmed, calls initAPITransferEDCredits with the
 * comma-stripped amount. The success callback is launched on the main dispatcher under this
 * activity's job, which onDestroy cancels along with the RxBus subscription and the SoundPool.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.transfer

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.ui.slideview.SlideView
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.ThousandTextWatcher
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Implements CoroutineScope so the launch inside the API success callback is tied to the job
 * created in onCreate.
 */
class TransferInputAmountActivity : BaseActivity(), CoroutineScope  {

    /**
     * Reads the lateinit job, so any launch before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var job: Job
    private lateinit var apiInterface:ApiInterface
    private lateinit var preference: AppPreference
    /**
     * Holds the RxBus subscription made in initListener until onDestroy disposes it.
     */
    private var disposable: Disposable? = null

    private var soundPool: SoundPool? = null
    /**
     * Id returned by SoundPool.load in initGUI; stays 0 until then.
     */
    private var soundID: Int = 0

    /**
     * At most one PIN dialog is kept; each showDialog_TransferMobilePIN call dismisses the old one
     * and replaces it.
     */
    private var dialogTransferMobilePIN: Dialog? = null
    /**
     * Raw JSON from the "data" extra; the next three fields are read from it, and
     * receiverMobileNum is what the transfer sends as mobile_number.
     */
    var receiverData = ""
    var receiverName = ""
    var receiverMobileNum = ""
    var receiverEmail = ""

    /**
     * initData must run before initGUI, because initGUI copies the receiver fields into the
     * EditTexts and would otherwise show empty strings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_input_amount)
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initData()
        initListener()
        initGUI()
    }

    /**
     * Without extras all receiver fields stay empty; with extras the "data" string is expected to
     * be a JSON object holding name, mobile_number and email, and a missing key makes asString
     * fail on Gson's null result.
     */
    private fun initData(){
        val b = intent.extras
        if(b == null){
            receiverData = ""
        }else{
            receiverData = b.getString("data").toString()
            val jsonObject = JsonParser().parse(receiverData).asJsonObject
            receiverName = jsonObject.get("name").asString
            receiverMobileNum = jsonObject.get("mobile_number").asString
            receiverEmail = jsonObject.get("email").asString
        }
    }

    /**
     * The subscription stays live until onDestroy and passes each event's tag and value to
     * intentActivity.
     */
    private fun initListener(){
        Timber.d("initListener()")
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe{ eventMainActivity ->
            Timber.d("RxBus Listener EventMainActivity %s", eventMainActivity)
            intentActivity(eventMainActivity.tag, eventMainActivity.value)
        }
    }

    // Closes this screen when the main activity broadcasts tag 2031
    private fun intentActivity(tag: Int, value: Any?){
        // Any tag other than 2031 falls through with no effect.
        when (tag) {
            2031->{
                finish()
            }
        }
    }

    private fun initGUI(){
        // The hardware volume keys then adjust the same stream that the success sound plays on.
        volumeControlStream = AudioManager.STREAM_MUSIC
        soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        soundPool!!.setOnLoadCompleteListener { _, _, _ ->  }
        // Loading is asynchronous; the id is kept for playTransactionSuccessSound.
        soundID = soundPool!!.load(this, R.raw.transaction, 1)

        (findViewById(R.id.transfer_input_amount_edittext_name) as EditText).setText(receiverName)
        (findViewById(R.id.transfer_input_amount_edittext_mobile_number) as EditText).setText(receiverMobileNum)
        (findViewById(R.id.transfer_input_amount_edittext_email) as EditText).setText(receiverEmail)

        (findViewById(R.id.transfer_input_amount_edittext_amount) as EditText).addTextChangedListener(ThousandTextWatcher((findViewById(R.id.transfer_input_amount_edittext_amount)) as EditText))
        (findViewById(R.id.transfer_input_amount_button_slide_to_transfer) as SlideView).setOnFinishListener(object: SlideView.OnFinishListener {
            // Resets the slider first so that, if the PIN dialog is closed, the control is ready
            // for another slide.
            override fun onFinish() {
                (findViewById(R.id.transfer_input_amount_button_slide_to_transfer) as SlideView).reset()
                (findViewById(R.id.transfer_input_amount_edittext_amount) as EditText).error = null

                val amount_text = (findViewById(R.id.transfer_input_amount_edittext_amount) as EditText).text.toString()
                val amount = amount_text.trim().replace(",","")

                showDialog_TransferMobilePIN()
            }
        })
    }

    /**
     * Posted to the UI thread; an existing dialog is dismissed before a new one is built, so two
     * PIN dialogs are never shown together.
     */
    private fun showDialog_TransferMobilePIN(){
        runOnUiThread{
            if (dialogTransferMobilePIN != null) {
                hideDialog_TransferMobilePIN()
            }
            dialogTransferMobilePIN = Dialog(this, R.style.DialogTheme)
            dialogTransferMobilePIN!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The window is null-checked before its background is made transparent.
            if (dialogTransferMobilePIN!!.window != null) {
                dialogTransferMobilePIN!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            dialogTransferMobilePIN!!.setContentView(R.layout.dialog_2way_mobile_pin)

            val pinview = dialogTransferMobilePIN!!.findViewById(R.id.dialog_2way_mobile_pin_pinview) as EditText
            val textViewMessage = dialogTransferMobilePIN!!.findViewById(R.id.dialog_2way_mobile_pin_textview_message) as TextView
            val button1 = dialogTransferMobilePIN!!.findViewById(R.id.dialog_2way_mobile_pin_button_1) as Button
            val button2 = dialogTransferMobilePIN!!.findViewById(R.id.dialog_2way_mobile_pin_button_2) as Button

            textViewMessage.text = "Please enter your 6 digits Mobile PIN to proceed"
            // Submits the transfer as soon as a full PIN has been typed
            pinview.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Checked on every edit, so the transfer starts as soon as the trimmed text
                    // reaches six characters, without pressing the confirm button.
                    if(pinview.text.toString().trim().length >= 6){
                        hideDialog_TransferMobilePIN()

                        // The sender is the user_id saved in preferences.
                        val sender_id = preference.getString("user_id")
                        val pin = pinview.text.toString().trim()
                        val amount_text = (findViewById(R.id.transfer_input_amount_edittext_amount) as EditText).text.toString()
                        // Grouping commas are removed, e.g. " 1,250,000 " trims and becomes
                        // "1250000".
                        val amount = amount_text.trim().replace(",","")
                        initAPITransferEDCredits(sender_id, pin, amount, receiverMobileNum)
                    }
                }
            })
            button1.setOnClickListener(object : OnSingleClickListener() {
                public override fun onSingleClick(v: View) {
                    // Repeats the six-character rule for the confirm button; a shorter PIN shows
                    // the error dialog with code "ED94" and leaves the PIN dialog open.
                    if(pinview.text.toString().trim().length >= 6){
                        hideDialog_TransferMobilePIN()

                        val sender_id = preference.getString("user_id")
                        val pin = pinview.text.toString().trim()
                        val amount_text = (findViewById(R.id.transfer_input_amount_edittext_amount) as EditText).text.toString()
                        val amount = amount_text.trim().replace(",","")
                        initAPITransferEDCredits(sender_id, pin, amount, receiverMobileNum)
                    }else{
                        showDialog_APIError("", "", true, "ED94", "", "OK")
                    }
                }
            })
            button2.setOnClickListener(object : OnSingleClickListener() {
                public override fun onSingleClick(v: View) {
                    // Only closes the dialog; the slider was already reset in onFinish, so the
                    // user can slide again.
                    hideDialog_TransferMobilePIN()
                }
            })

            // With both off, the dialog closes only through its two buttons or a complete PIN.
            dialogTransferMobilePIN!!.setCancelable(false)
            dialogTransferMobilePIN!!.setCanceledOnTouchOutside(false)
            try {
                dialogTransferMobilePIN!!.show()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
    /**
     * If no dialog has been created yet, the NullPointerException from !! is caught and printed,
     * so the call is harmless.
     */
    internal fun hideDialog_TransferMobilePIN() {
        try {
            dialogTransferMobilePIN!!.dismiss()
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Builds a "||"-separated key:value string, e.g. sender_id "17", pin "123456", amount "5000",
     * mobile "0123" give "sender_id:17||pin:123456||amount:5000||mobile_number:0123", and posts it
     * to the base URL from preferences plus "/api/edcredit/transfer" with the stored access_code.
     */
    internal fun initAPITransferEDCredits(sender_id: String, pin: String, amount: String, receiver_mobile_number: String){
        showProgress()

        val params = ("sender_id:" + sender_id
                + "||pin:" + pin
                + "||amount:" + amount
                + "||mobile_number:" + receiver_mobile_number
                )
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edcredit/transfer",
            params,
            { response ->
                launch(Dispatchers.Main) {
                    Timber.d("URL: " + "/api/edcredit/transfer")
                    // The PIN is left out of the logged parameters
                    Timber.d("PARAMS: sender_id:$sender_id||amount:$amount||mobile_number:$receiver_mobile_number")
                    Timber.d("RESPONSE: $response")

                    val reader = JsonReader(StringReader(response))
                    // Lenient mode lets the JsonReader accept a response that is not strictly
                    // valid JSON.
                    reader.isLenient = true
                    val jsonObject = JsonParser().parse(reader).asJsonObject
                    // Only the exact status "success" counts; any other value takes the error
                    // branch, which reads message and title from the response.
                    val status = jsonObject.get("status").asString

                    if(status.equals("success")){
                        hideProgress()
                        playTransactionSuccessSound()

                        // The response's data object is forwarded as a string extra, and this
                        // screen finishes so that Back from the success screen does not return
                        // here.
                        val data = jsonObject.get("data").asJsonObject

                        val intent = Intent(context, TransferSuccessActivity::class.java)
                        intent.putExtra("data", data.toString())
                        startActivity(intent)

                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }else{
                        hideProgress()

                        val message = jsonObject.get("message").asString
                        val title = jsonObject.get("title").asString
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }
                }
            },
            { err ->
                hideProgress()

                // Unlike the success path, this callback is not wrapped in launch, so it runs on
                // whichever thread apiInterface invokes it on.
                Timber.d("RESPONSE (ERROR): $err")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    internal fun playTransactionSuccessSound(){
        Timber.d("playTransactionSuccessSound")
        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Plays at the current music-stream volume as a 0–1 fraction, e.g. volume 9 of max 15
        // gives 0.6 on both channels; loop 0 plays once at normal rate.
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        soundPool!!.play(soundID, currentVolume, currentVolume, 1, 0, 1f)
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

    private fun initToolBar(){
        (findViewById(R.id.transfer_input_amount_toolbar_LinearLayout_left) as LinearLayout).setOnTouchListener(object: View.OnTouchListener {
            // Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP.
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        (findViewById(R.id.transfer_input_amount_toolbar_LinearLayout_left_container) as LinearLayout).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    // Restores the normal background, then navigates back the same way as the
                    // hardware Back key.
                    MotionEvent.ACTION_UP -> {
                        (findViewById(R.id.transfer_input_amount_toolbar_LinearLayout_left_container) as LinearLayout).setBackgroundResource(R.drawable.rounded_shape)

                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Starts TransferMainActivity explicitly rather than relying on the back stack, then finishes
     * this screen with a right-to-left slide.
     */
    private fun initPreviousActivity(){
        val intent = Intent(context, TransferMainActivity::class.java)
        startActivity(intent)

        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Cancelling the job stops any success callback launched afterwards from touching this
     * destroyed activity; the RxBus listener and the SoundPool are released as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        job!!.cancel()
        if (!disposable!!.isDisposed) disposable!!.dispose()
        soundPool?.release()
        soundPool = null
    }

    /**
     * Back is handled on key-up and routed to initPreviousActivity, the same path as the toolbar
     * button.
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
