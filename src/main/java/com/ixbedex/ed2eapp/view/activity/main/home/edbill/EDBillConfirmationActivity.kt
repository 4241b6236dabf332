/*
 * Shows a confirmation screen for a bill payment and sends the payment once the user enters a PIN.
 * onCreate reads three JSON strings from the intent. initGUI then parses the response string: its
 * info object supplies the biller name and the edbill id, and each form entry that has an input
 * field is listed in the RecyclerView. Sliding the SlideView opens a PIN dialog, and a trimmed PIN
 * of six or more characters starts initAPIBillerPayTransaction, which picks a URL from the
 * biller's service_category and opens EDBillSuccessActivity on success or an error dialog
 * otherwise. The back key and the toolbar both return to EDBillPayBillActivity with the biller and
 * category data.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edbill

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
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.ui.slideview.SlideView
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import timber.log.Timber

class EDBillConfirmationActivity : BaseActivity(), CoroutineScope {

    /**
     * Raw JSON text from the "data" extra; it must hold a service_category field for the payment
     * URL, and it is handed back unchanged when returning to the previous screen.
     */
    private var billerData: String = ""
    /**
     * Passed through untouched to EDBillPayBillActivity on back navigation; it is not parsed here.
     */
    private var categoryData: String = ""
    /**
     * JSON text with info and form objects, parsed once in initGUI.
     */
    private var responseData: String = ""
    /**
     * Backing list for adapter_inputData; each element is a JSON string for one form field, and
     * displayUserInputData replaces the whole list.
     */
    private val arraylist_inputData = ArrayList<Any>()
    lateinit var adapter_inputData: BaseRecyclerViewAdapter<Any>
    internal lateinit var preference: AppPreference
    private lateinit var job: Job
    private lateinit var apiInterface: ApiInterface

    /**
     * Filled from info.edbill_id in initGUI and sent as edbill_id when the PIN is submitted, so
     * initGUI must have run first.
     */
    internal var globalEDBillID: String = ""

    private var soundPool: SoundPool? = null
    /**
     * Id returned by SoundPool.load, used later by playTransactionSuccessSound.
     */
    private var soundID: Int = 0

    /**
     * The PIN dialog is held in this one field; showDialog_ConfirmationMobilePIN dismisses the old
     * dialog before replacing it.
     */
    internal var dialogConfirmationMobilePIN: Dialog? = null

    /**
     * Coroutines launched in this scope run on the main thread and are cancelled together when job
     * is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edbill_confirmation)
        // initGUI installs the slide listener that leads to initAPIBillerPayTransaction, which
        // needs apiInterface and preference, so these are created before it runs.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        initData()
        initToolBar()
        initGUI()
    }

    /**
     * initData
     *
     * Reads the biller, category and response data from the intent extras
     */
    private fun initData() {
        val extras: Bundle? = intent.extras
        if (extras == null) {
            this.billerData = ""
            this.categoryData = ""
            this.responseData = ""
        } else {
            // getString returns null for a missing key, and Kotlin's toString on null yields the
            // text "null", so a missing extra becomes "null" rather than an empty string.
            this.billerData = extras.getString("data").toString()
            this.categoryData = extras.getString("key_category_data").toString()
            this.responseData = extras.getString("key_response_data").toString()
        }
    }

    /**
     * initGUI
     *
     * Initial widget UI and widget's setting
     */
    private fun initGUI() {
        //LOAD: Data
        this.adapter_inputData = object : BaseRecyclerViewAdapter<Any>(
            this.arraylist_inputData,
            object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {
                    Timber.d("ITEM CLICK: " + item.toString())
                }
            }) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edbill_input_data
            }
        }
        this.findViewById<RecyclerView>(R.id.edbill_confirmation_recyclerview).layoutManager =
            LinearLayoutManager(this.getContext())
        this.findViewById<RecyclerView>(R.id.edbill_confirmation_recyclerview).setHasFixedSize(true)
        this.findViewById<RecyclerView>(R.id.edbill_confirmation_recyclerview).adapter =
            this.adapter_inputData

        val dataField: String = this.responseData
        // Parses the response extra: info supplies display fields and the edbill id, and form
        // supplies one object per input field.
        val response: JSONObject = JSONObject(dataField)
        val objectInfo: JSONObject = response.getJSONObject("info") as JSONObject
        val objectForm: JSONObject = response.getJSONObject("form") as JSONObject

        val bill_name: Any = objectInfo.getString("name")
        val bill_type: Any = objectInfo.getString("type")
        val bill_service_name: Any = objectInfo.getString("service_name")
        this.globalEDBillID = objectInfo.getString("edbill_id")

        runOnUiThread {
            this.findViewById<TextView>(R.id.edbill_confirmation_textview_biller_name)
                .setText(bill_service_name.toString())
        }

        val parser: JsonParser = JsonParser()
        val input: ArrayList<Any> = arrayListOf<Any>()
        val totalParams: Int = objectForm.names().length()

        // Loops over every key of form. For example, form {"phone":{"input":"text"}} yields one
        // list item: a JSON string holding input "text" plus key_name "phone". Entries without an
        // input member are logged but skipped.
        for (count in 0..totalParams - 1) {
            Timber.d(
                "Key Name: " + objectForm.names().getString(count).toString() +
                        " | Key Values: " + objectForm.get(objectForm.names().getString(count))
            )

            // The same value is parsed twice: with org.json to add key_name and re-serialize, and
            // with Gson to test for the input member.
            val objectParams: JSONObject = JSONObject(
                objectForm.get(objectForm.names().getString(count)).toString()
            )
            val dataParams: JsonObject = parser.parse(
                objectForm.get(
                    objectForm.names().getString(count)
                ).toString()
            ).asJsonObject

            if (dataParams.get("input") != null) {
                val data_input_type: String = dataParams.get("input").asString
                // key_name keeps the form key, which would otherwise be lost once the value
                // becomes a standalone string.
                objectParams.put("key_name", objectForm.names().getString(count).toString())
                input.add(objectParams.toString())
            }
        }

        runOnUiThread {
            this.displayUserInputData(input)
        }

        //PROCESS: Slide To Pay
        this.findViewById<SlideView>(R.id.edbill_confirmation_button_slide_to_pay).setOnFinishListener(
            SlideView.OnFinishListener {
                // Resetting the slider first lets the user slide again if the PIN dialog is closed
                // without paying.
                this.findViewById<SlideView>(R.id.edbill_confirmation_button_slide_to_pay)
                    .reset()

                this.showDialog_ConfirmationMobilePIN()
            }
        )

        //PLAY: Sound Pool
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // The pool allows up to 10 simultaneous streams on the music stream; srcQuality 0 is the
        // default.
        this@EDBillConfirmationActivity.soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        this@EDBillConfirmationActivity.soundPool!!.setOnLoadCompleteListener(object :
            SoundPool.OnLoadCompleteListener {
            override fun onLoadComplete(soundPool: SoundPool?, sampleId: Int, status: Int) {

            }
        })
        // Loading is asynchronous, and the empty listener above does nothing on completion. The
        // returned id is stored so the success sound can be played later.
        this.soundID = this@EDBillConfirmationActivity.soundPool!!.load(this, R.raw.transaction, 1)
    }

    /**
     * displayUserInputData
     *
     * Display the user input data in the list
     */
    private fun displayUserInputData(input: ArrayList<Any>) {
        // Posted to the UI thread because the adapter's list must change on the main thread,
        // followed by a full refresh.
        runOnUiThread {
            this.arraylist_inputData.clear()
            this.arraylist_inputData.addAll(input)
            this.adapter_inputData.notifyDataSetChanged()
        }
    }


    /**
     * initAPIBillerPayTransaction
     *
     * Make a payment transaction/request to API
     */
    internal fun initAPIBillerPayTransaction(userID: String, pin: String, edbillID: String) {
        showProgress()

        // The request body is a ||-separated list of name:value pairs; for example, user 42 and
        // edbill 7 give customer_id:42||pin:<PIN>||edbill_id:7.
        val params: String =
            "customer_id:${userID}||pin:${pin}||edbill_id:${edbillID}"
        // Same params with the PIN masked, for logging
        val logParams: String =
            "customer_id:${userID}||pin:******||edbill_id:${edbillID}"

        val parser: JsonParser = JsonParser()
        // billerData must be a JSON object with a string service_category; otherwise asJsonObject
        // or asString throws before any request is made.
        val dataCategory: JsonObject = parser.parse(this.billerData).asJsonObject
        val service_category: String = dataCategory.get("service_category").asString
        var finalURL: String = ""
        // Each known category maps to the base URL plus /api/edbill/transaction/<category>/pay, so
        // epin gives <base>/api/edbill/transaction/epin/pay. Any other value leaves finalURL
        // empty, and parseAPI is still called with it.
        when (service_category) {
            "airtime" -> {
                finalURL = "${this.preference.getString("key_base_url")}/api/edbill/transaction/airtime/pay"
            }
            "epin" -> {
                finalURL = "${this.preference.getString("key_base_url")}/api/edbill/transaction/epin/pay"
            }
            "cabletv" -> {
                finalURL = "${this.preference.getString("key_base_url")}/api/edbill/transaction/cabletv/pay"
            }
            "electricity" -> {
                finalURL = "${this.preference.getString("key_base_url")}/api/edbill/transaction/electricity/pay"
            }
            "databundle" -> {
                finalURL = "${this.preference.getString("key_base_url")}/api/edbill/transaction/databundle/pay"
            }
            else -> {

            }
        }

        Timber.d("URL: " + finalURL)
        Timber.d("PARAMS: " + logParams)

        val accessCode: String = this.preference.getString("access_code")
        // The first lambda handles a response body and the second handles an error; both hide the
        // progress indicator.
        apiInterface.parseAPI(accessCode, finalURL, params,
            { result ->
                this.hideProgress()

                //ADD: Server,Base URL
                Timber.d("URL: " + finalURL)

                //ADD: Params
                Timber.d("PARAMS: " + logParams)

                //ADD: Response
                Timber.d("RESPONSE: " + result)

                var reader: JsonReader = JsonReader(StringReader(result))
                // Lenient mode lets Gson accept JSON that strict parsing would reject, such as
                // unquoted names.
                reader.setLenient(true)

                var response: JsonObject = JsonParser().parse(reader).asJsonObject
                var obj: JsonObject = response as JsonObject
                var status: String = obj.get("status").asString

                // On success, the data object is forwarded as a string to EDBillSuccessActivity,
                // and this screen is finished so back does not return to it. Otherwise the
                // response's message and title are shown in an error dialog.
                if (status == "success") {
                    var data: JsonObject = obj.get("data").asJsonObject

                    //PLAY: Sound Successful
                    playTransactionSuccessSound()

                    val intent: Intent = Intent(this.getContext(), EDBillSuccessActivity::class.java)
                    intent.putExtra("key_response_data", data.toString())
                    startActivity(intent)
                    this.finish()
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                } else {
                    val message: String = obj.get("message").asString
                    val errorTitle: String = obj.get("title").asString
                    showDialog_APIError("", "", true, message, errorTitle, "", "OK")
                }

                this.hideProgress()
            },
            {
                error ->
                this.hideProgress()

                //ADD: Response Error
                Timber.d("RESPONSE (ERROR): " + error)

                // Transport errors show the ED118 error dialog; the error itself is only logged.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * showDialog_ConfirmationMobilePin
     *
     * Display a dialog Mobile PIN Confirmation
     */
    private fun showDialog_ConfirmationMobilePIN() {
        runOnUiThread {
            // Dismisses any dialog still held, so a new slide never stacks a second PIN dialog.
            if (this.dialogConfirmationMobilePIN != null) {
                this.hideDialog_ConfirmationMobilePIN()
            }
            // DialogTheme, a transparent window background and no title leave the layout's own
            // shape visible.
            this.dialogConfirmationMobilePIN = Dialog(this, R.style.DialogTheme)
            this.dialogConfirmationMobilePIN!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.dialogConfirmationMobilePIN!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.dialogConfirmationMobilePIN!!.setContentView(R.layout.dialog_edbill_mobile_pin)

            val pinview: EditText =
                this.dialogConfirmationMobilePIN!!.findViewById(R.id.dialog_edbill_mobile_pin_pinview)
            val textviewMessage: TextView =
                this.dialogConfirmationMobilePIN!!.findViewById(R.id.dialog_edbill_mobile_pin_textview_message)
            val button1: Button =
                this.dialogConfirmationMobilePIN!!.findViewById(R.id.dialog_edbill_mobile_pin_button_1)
            val button2: Button =
                this.dialogConfirmationMobilePIN!!.findViewById(R.id.dialog_edbill_mobile_pin_button_2)

            pinview.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Fires on every edit. Once the trimmed text reaches six characters, the
                    // dialog closes and payment starts without a button press. trim with it <= ' '
                    // strips spaces and control characters from both ends.
                    if (pinview.text.toString().trim { it <= ' ' }.length >= 6) {
                        this@EDBillConfirmationActivity.hideDialog_ConfirmationMobilePIN()
                        this@EDBillConfirmationActivity.initAPIBillerPayTransaction(
                            this@EDBillConfirmationActivity.preference.getString(
                                "user_id"
                            ),
                            pinview.text.toString().trim { it <= ' ' },
                            globalEDBillID
                        )
                    }
                }

                override fun afterTextChanged(s: Editable) {}

                override fun beforeTextChanged(
                    s: CharSequence, start: Int,
                    count: Int, after: Int
                ) {
                }
            })

            button1.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    // Same six-character threshold as the text watcher; a shorter PIN shows the
                    // ED94 error dialog instead.
                    if (pinview.text.toString().trim { it <= ' ' }.length >= 6) {
                        this@EDBillConfirmationActivity.hideDialog_ConfirmationMobilePIN()
                        this@EDBillConfirmationActivity.initAPIBillerPayTransaction(
                            this@EDBillConfirmationActivity.preference.getString(
                                "user_id"
                            ),
                            pinview.text.toString().trim { it <= ' ' },
                            globalEDBillID
                        )

                    } else {
                        this@EDBillConfirmationActivity.showDialog_APIError(
                            "",
                            "",
                            true,
                            "ED94",
                            "",
                            "OK"
                        )
                    }
                }
            })
            // Cancel just closes the dialog; the slider was already reset, so the user can slide
            // again.
            button2.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    this@EDBillConfirmationActivity.hideDialog_ConfirmationMobilePIN()
                }
            })

            // The back key and outside touches cannot close it, so within this file only the
            // buttons or a complete PIN dismiss it.
            this.dialogConfirmationMobilePIN!!.setCancelable(false)
            this.dialogConfirmationMobilePIN!!.setCanceledOnTouchOutside(false)

            try {
                // show() can throw if the activity's window is no longer valid; the exception is
                // printed instead of crashing the app.
                this.dialogConfirmationMobilePIN!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * hideDialog_ConfirmationMobilePIN
     *
     * hide a dialog Mobile PIN Confirmation
     */
    internal fun hideDialog_ConfirmationMobilePIN() {
        try {
            // If no dialog was ever created, the !! throws, and the exception is caught and
            // printed.
            this.dialogConfirmationMobilePIN!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * playTransactionSuccessSound
     *
     * Play the transaction success sound at the current music volume
     */
    private fun playTransactionSuccessSound() {
        Timber.d("playTransactionSuccessSound")
        val audioManager: AudioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val actualVolume: Float = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume: Float = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        // Scales playback to the music stream's current level; for example, level 7 of 15 gives
        // about 0.47 for both channels.
        val volume: Float = actualVolume / maxVolume
        // Priority 1 and loop 0 play the sound once, and rate 1f is normal speed. The safe call
        // does nothing once the pool has been released and nulled.
        this@EDBillConfirmationActivity.soundPool?.play(soundID, volume, volume, 1, 0, 1f)
    }

    private fun initToolBar() {
        this.findViewById<LinearLayout>(R.id.edbill_confirmation_toolbar_LinearLayout_left)
            .setOnTouchListener(View.OnTouchListener { v, event ->
                val eventAction: Int = event.action
                when (eventAction) {
                    // Returning true on ACTION_DOWN is needed to receive the later ACTION_UP; the
                    // pressed background stays until release.
                    MotionEvent.ACTION_DOWN -> {
                        this.findViewById<LinearLayout>(R.id.edbill_confirmation_toolbar_LinearLayout_left_container)
                            .setBackgroundResource(R.drawable.rounded_shape_pressed)
                        true
                    }
                    // Restores the normal background, then navigates back.
                    MotionEvent.ACTION_UP -> {
                        this.findViewById<LinearLayout>(R.id.edbill_confirmation_toolbar_LinearLayout_left_container)
                            .setBackgroundResource(R.drawable.rounded_shape)
                        this.initPreviousActivity()
                        true
                    }
                    else -> false
                }
            })
    }

    private fun initPreviousActivity() {
        // Rebuilds the previous screen with the same biller and category extras this one was
        // given. It then finishes this screen and plays the reverse slide animation.
        val intent: Intent = Intent(this.getContext(), EDBillPayBillActivity::class.java)
        intent.putExtra("data", this.billerData)
        intent.putExtra("key_category_data", this.categoryData)
        startActivity(intent)
        this.finish()
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }



    /*
      HANDLE ERROR
     */
    private fun handleError(ex: Throwable) {
        // Logs the throwable at error level through Timber.
        Timber.e(ex)
    }

    /**
     * onDestroy
     *
     * Destroy and release all job process
     */
    override fun onDestroy() {
        super.onDestroy()
        // Cancels coroutines in this scope and frees the sound pool. Nulling the field makes later
        // play calls do nothing through the safe call.
        job.cancel()
        this.soundPool?.release()
        this.soundPool = null
    }

    /**
     * onUpdateLocation
     *
     * Handle update location
     *
     * @param latitude      value of latitude
     * @param longitude     value of Longitude
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * onKeyUp
     *
     * Handle when press the keyboard back button
     *
     * @param keyCode       key code
     * @param event         event
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // The back key does the same as the toolbar back button and consumes the event; other
            // keys go to the default handling.
            KeyEvent.KEYCODE_BACK -> {
                this.initPreviousActivity()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * onDialogDismiss
     *
     * Triggers when dialog dismissed
     *
     * @param requestTag        Request Tag
     * @param input_data        Additional data
     *
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // No tag leads to any action here.
        when (requestTag) {
            "" -> {

            }
        }
    }

}
