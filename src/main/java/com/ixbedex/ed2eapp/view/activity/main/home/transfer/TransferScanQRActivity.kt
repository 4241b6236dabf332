/*
 * Reads QR codes through the barcode reader fragment and sends each scanned value, together with
 * the stored user id, to the check/mobile-number endpoint. onScanned sets the isScanned latch so
 * that only one lookup runs at a time. initAPITransferCheckMobileNumber then either opens
 * TransferInputAmountActivity with the returned data or shows an error dialog and clears the latch
 * so the user can scan again. Two RxBus subscriptions let other code show a scan toast or close
 * this screen. The job, sound pool and both subscriptions are created in onCreate and released in
 * onDestroy.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.transfer

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.LinearLayout

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.android.gms.vision.barcode.Barcode
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.notbytes.barcode_reader.BarcodeReaderFragment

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

class TransferScanQRActivity: BaseActivity(), BarcodeReaderFragment.BarcodeReaderListener, CoroutineScope {

    /**
     * Coroutines launched here run on the main thread under job. onDestroy cancels that job, so
     * response handling that has not started yet is dropped once the screen is gone.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    var transactionData: String = ""
    /**
     * The first onScanned sets this latch, and only a failed lookup clears it. Later frames of the
     * same code therefore start no duplicate requests. After a successful lookup the activity
     * finishes instead.
     */
    var isScanned: Boolean = false

    private lateinit var apiInterface: ApiInterface
    private lateinit var job: Job
    private lateinit var soundPool: SoundPool
    /**
     * Sample id that soundPool.load returns in initGUI, which playScanSound passes to play. It
     * stays 0 until initGUI has run.
     */
    private var soundID: Int = 0

    private lateinit var preference: AppPreference
    private lateinit var disposable: Disposable
    private lateinit var disposable2: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_scan_qr)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        isScanned = false

        initToolBar()
        initListener()
        initGUI()
    }

    private fun initListener() {

        Timber.d("initListener()")

        // Each EventScanQR posted elsewhere shows a toast and plays the scan sound, but it starts
        // no lookup.
        disposable = RxBus.listen(RxEvent.EventScanQR::class.java).subscribe { qr ->
            Timber.d("RxBus Listener EventScanQR %s", qr)
            scanQR(qr.qrCode)
        }

        // The event's value is forwarded, but intentActivity only looks at tag, and only tag 2031
        // closes this screen.
        disposable2 = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { activity ->
            Timber.d("RxBus Listener EventMainActivity %s", activity)
            val tag: Int = activity.tag
            val value: Any? = activity.value
            intentActivity(tag, value)
        }
    }

    private fun scanQR(barcode: String) {
        showToast_short("Scanned: " + barcode)
        playScanSound()
    }

    private fun intentActivity(tag: Int, value: Any?) {

        when (tag) {
            // Request to close the scanner
            2031 -> {
                finish()
            }
            else -> {
            }
        }
    }

    private fun initGUI() {
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Allows up to 10 simultaneous streams on the music stream, matching the
        // volumeControlStream set above. The load-complete listener does nothing.
        soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        soundPool.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
        })
        soundID = soundPool.load(this, R.raw.qr_scanned, 1)
    }

    private fun initAPITransferCheckMobileNumber(customer_id: String, mobile_number: String) {

        showProgress()

        // Parameters are sent as one string of name:value pairs joined by "||". For example, user
        // 42 scanning 0812 gives "sender_id:42||mobile_number:0812".
        val params = "sender_id:" + customer_id + "||mobile_number:" + mobile_number
        val token: String = preference.getString("access_code")
        val url: String = preference.getString("key_base_url") + "/api/edcredit/check/mobile-number"

        apiInterface.parseAPI(
                token,
                url,
                params,
                { response: String ->

                    launch(Dispatchers.Main) {

                        Timber.d("URL: /api/edcredit/check/mobile-number")
                        Timber.d("PARAMS: $params")
                        Timber.d("RESPONSE: $response")

                        // Lenient reading lets Gson accept loosely formed JSON. The body must
                        // still be an object with a string "status", otherwise asJsonObject,
                        // asString or the non-null assignment throws inside this coroutine.
                        val jsonReader: JsonReader = JsonReader(StringReader(response))
                        jsonReader.isLenient = true
                        val responseAPIObjectParser: JsonElement = JsonParser().parse(jsonReader)
                        val responseAPIObject: JsonObject = responseAPIObjectParser.asJsonObject
                        val statusParser: JsonElement = responseAPIObject.get("status")
                        val status: String = statusParser.asString

                        // Any status other than "success" counts as an error, and the response
                        // must then carry string "message" and "title" fields.
                        if (status == "success") {

                            hideProgress()

                            val dataObjectParser: JsonElement = responseAPIObject.get("data")
                            val dataObject: JsonObject = dataObjectParser.asJsonObject

                            // The "data" object is passed on as a JSON string extra named "data".
                            // This screen then finishes, so going back from the amount screen
                            // skips the scanner.
                            val intent: Intent = Intent(getContext(), TransferInputAmountActivity::class.java)
                            intent.putExtra("data", dataObject.toString())
                            startActivity(intent)
                            finish()

                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                        } else {

                            hideProgress()

                            val messageParser: JsonElement = responseAPIObject.get("message")
                            val message: String = messageParser.asString

                            val titleParser: JsonElement = responseAPIObject.get("title")
                            val title: String = titleParser.asString

                            showDialog_APIError("", "", true, message, title, "", "OK")
                            // Clearing the latch re-enables onScanned, so another code can be
                            // scanned after the dialog.
                            isScanned = false
                        }
                    }
                },
                { error: Throwable? ->

                    hideProgress()
                    Timber.d("RESPONSE (ERROR): $error")
                    // Failures that parseAPI reports land here. The dialog shows the code "ED118",
                    // and scanning is re-enabled.
                    showDialog_APIError("", "", true, "ED118", "", "OK")
                    isScanned = false
                }
        )
    }

    private fun playScanSound() {
        Timber.d("playScanSound")
        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val actualVolume: Float = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume: Float = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        // Plays at the user's current music volume as a fraction from 0 to 1. For example, level 5
        // of a maximum of 15 gives about 0.33 on both channels, played once (loop 0) at normal
        // rate.
        val volume: Float = actualVolume / maxVolume
        soundPool.play(soundID, volume, volume, 1, 0, 1f)
    }

    private fun initToolBar() {

        // Swaps the container background on press and release and navigates back on release.
        // Returning true for ACTION_DOWN is what lets this view receive the later ACTION_UP.
        findViewById<LinearLayout>(R.id.transfer_scan_qr_toolbar_LinearLayout_left).setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<LinearLayout>(R.id.transfer_scan_qr_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<LinearLayout>(R.id.transfer_scan_qr_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Both the toolbar and the back key use this method. It starts TransferMainActivity explicitly
     * and then finishes this screen, rather than relying on the existing back stack.
     */
    private fun initPreviousActivity() {
        startActivity(Intent(getContext(), TransferMainActivity::class.java))
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {

        super.onDestroy()

        // Disposing both subscriptions below stops RxBus events from reaching this destroyed
        // activity.
        job.cancel()

        soundPool.release()

        if (!disposable.isDisposed) {
            disposable.dispose()
        }

        if (!disposable2.isDisposed) {
            disposable2.dispose()
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    override fun onScanError(errorMessage: String?) {
    }

    override fun onCameraPermissionDenied() {
    }

    override fun onScanned(barcode: Barcode?) {

        if (!isScanned) {

            isScanned = true

            // The fragment's barcode is assumed non-null, and its raw display value is used
            // unchanged as the mobile number.
            val scannedMobileNumber: String = barcode!!.displayValue
            playScanSound()

            // The stored "user_id" becomes sender_id in the request.
            val sp: String = preference.getString("user_id")
            initAPITransferCheckMobileNumber(sp, scannedMobileNumber)
        }
    }

    override fun onScannedMultiple(barcodes: MutableList<Barcode>?) {
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) {
    }

    override fun onDialogDismiss(request_tag: String?, input_data: String?) {

        when (request_tag) {
            "tag_2way_confirm_button_approve" -> {
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is acted on at key-up and sent to the same route as the toolbar button.
        // Other keys fall through to the default handling.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true // Consume the event
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
