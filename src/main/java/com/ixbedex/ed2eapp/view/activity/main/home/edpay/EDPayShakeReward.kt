/*
 * Runs a shake-to-reward screen after a payment, using the transaction number and payment type
 * passed in the launching intent. It loads two sound clips and starts a five-second countdown that
 * keeps the waiting animation on screen; shakes during the wait play a sound once it has loaded.
 * When the countdown ends it posts the customer, transaction and payment type to the cashback
 * endpoint. On success it stops shake detection, shows the amount with the success sound and arms
 * the keep button; on an error status or request failure it stops detection and shows a dialog
 * whose dismissal closes the screen.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay

import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.goodcodeforfun.seismik.ShakeDetector

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edpay_shake_reward.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Silences the warnings raised by the legacy SoundPool constructor used in initGUI.
 */
@Suppress("DEPRECATION")
class EDPayShakeReward : BaseActivity(), CoroutineScope, ShakeDetector.Listener {

    /**
     * Coroutines in this scope run on the main thread and are all cancelled with job in onDestroy;
     * job is only assigned in onCreate, so reading this earlier throws
     * UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private lateinit var job: Job
    private lateinit var apiInterface: ApiInterface

    private var isShaked: Boolean = false
    private var shake_count: Int = 0
    lateinit var shakeDetector: ShakeDetector
    lateinit var preference: AppPreference

    /**
     * Filled from the intent extras in initGUI and sent unchanged in the cashback request; both
     * stay empty until then.
     */
    var transaction_no: String = ""
    var payment_type: String = ""

    /** Sound Variable **/
    private var soundPool: SoundPool? = null
    private var soundPool2: SoundPool? = null
    private var soundID = 0
    private var soundID2 = 0
    /** set once the shake sound has finished loading **/
    var loaded = false
    /**
     * Set by soundPool2's load-complete listener; while false, loadSuccessSound plays nothing.
     */
    private var loaded2 = false
    private var timer: CountDownTimer? = null
    private var isEnabled = false
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Stays empty until a successful cashback response; onStart uses that emptiness to decide
     * whether shake detection is started again.
     */
    var cashbackAmount: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay_shake_reward)
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        initGUI()
    }

    private fun initGUI() {
        Timber.d("EDPayShakeReward initGUI")

        val intent: Intent = intent
        // Requires the launching intent to carry extras, otherwise this throws; a missing key
        // becomes the text "null" because toString on a null String? yields that.
        val extras: Bundle = intent.extras!!

        transaction_no = extras.getString("transaction_no").toString()
        payment_type = extras.getString("key_app_type").toString()

        Timber.d("Passed Data: $extras | $transaction_no | $payment_type")

        isShaked = false
        shakeDetector = ShakeDetector(this@EDPayShakeReward)
        shakeDetector.setSensitivity(ShakeDetector.Sensitivity.SENSITIVITY_LIGHT)

        mediaPlayer = MediaPlayer.create(this@EDPayShakeReward, R.raw.sound_shake_2)
        mediaPlayer?.setOnPreparedListener {

        }

        // Lets the hardware volume keys control the music stream, which both sound pools play on.
        volumeControlStream = AudioManager.STREAM_MUSIC
        soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        soundPool?.setOnLoadCompleteListener { SoundPool, sampleId, status ->
            loaded = true
            Timber.d("EDPayShakeReward %s %s %s", preference.getString("user_id"), transaction_no, payment_type)
        }

        // Loading is asynchronous, so hearShake stays silent until the listener above sets loaded.
        soundID = soundPool!!.load(this@EDPayShakeReward, R.raw.sound_shake_2, 1)

        soundPool2 = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        soundPool2?.setOnLoadCompleteListener { SoundPool, sampleId, status ->
            loaded2 = true
            Timber.d("EDPayShakeReward %s %s %s", preference.getString("user_id"), transaction_no, payment_type)
        }

        soundID2 = soundPool2!!.load(this@EDPayShakeReward, R.raw.shake_success_4, 1)

        startTimer()

    }

    internal fun initCashBack(customer_id: String, transaction_no: String, payment_type: String) {
        Timber.d("EDPayShakeReward initCashBack")

        // Builds key:value pairs joined by "||", e.g. customer "7", transaction "T1", type "P"
        // gives "customer_id:7||transaction_no:T1||payment_type:P"; values are not escaped.
        val params: String = "customer_id:" + customer_id + "||" + "transaction_no:" + transaction_no + "||" +
                "payment_type:" + payment_type

        Timber.d("params: %s", params)

        val access_code: String = preference.getString("access_code")

        val requestString = StringBuilder().append(preference.getString("key_base_url")).append("/api/edpay/cashback")
                .toString()

        // The response is parsed leniently, and a missing status, amount or message field makes
        // get return null so asString throws; the failure callback stops detection and shows an
        // error dialog with code ED118 under the same tag.
        apiInterface.parseAPI(access_code, requestString,
                params, success = { response ->
            val jsonReader = JsonReader(StringReader(response))
            jsonReader.isLenient = true
            val root: JsonElement = JsonParser().parse(jsonReader)
            val obj: JsonObject = root.asJsonObject

            val status = obj.get("status").asString
            if (status == "success") {
                val cashback_amount = obj.get("cashback_amount").asString
                // Stopping detection here ensures no further shake sounds play once the reward is
                // known.
                shakeDetector.stop()
                cashbackAmount = cashback_amount
                // The view changes and success sound are posted to the main thread through
                // runOnUiThread.
                runOnUiThread {
                    updateAnim(2)
                }

                // The keep button only gets a click action after a successful response; it
                // publishes event 2025 with this activity before closing it.
                edpay_shake_reward_button_keep.setOnClickListener {
                    RxBus.publish(RxEvent.EventMainActivity(2025, this@EDPayShakeReward))
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            } else {
                shakeDetector.stop()
                val message = obj.get("message").asString
                val title = obj.get("title").asString

                // Uses the tag that onDialogDismiss matches, so closing this dialog also closes
                // the activity.
                showDialog_APIError("", "tag_edpay_shake_reward_error", false,
                        message, "", "OK")
            }
        }, failure = { ex ->
            shakeDetector.stop()
            println("Throwable:$ex")
            showDialog_APIError("", "tag_edpay_shake_reward_error", false,
                    "ED118", "", "OK")
        })
    }

    /**
     * Logs the throwable at error level through Timber.
     */
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        // Cancelling the timer keeps onFinish from sending the cashback request after the activity
        // is destroyed.
        timer?.cancel()
        soundPool?.release()
        soundPool2?.release()
        mediaPlayer?.release()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the shake-reward error tag is handled; any other tag leaves the activity open.
        when (requestTag) {
            "tag_edpay_shake_reward_error" -> {
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Scales playback to the current music volume, e.g. level 6 of a maximum 15 gives 0.4 for both
     * channels; shakes heard before the clip has loaded are ignored.
     */
    override fun hearShake() {
        Timber.d("hearShake")
        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val actualVolume: Float = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume: Float = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        val volume = actualVolume / maxVolume
        if (loaded) {
            soundPool!!.play(soundID, volume, volume, 1, 0, 1f)
            isShaked = true
        }
    }

    private fun loadSuccessSound() {
        Timber.d("loadSuccessSound")
        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val actualVolume: Float = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume: Float = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        val volume = actualVolume / maxVolume
        // Plays only if the success clip has finished loading, otherwise the reward shows without
        // sound.
        if (loaded2) {
            soundPool2!!.play(soundID2, volume, volume, 1, 0, 1f)
            isShaked = true
        }
    }

    private fun startTimer() {
        runOnUiThread {
            // Runs for 5000 ms, ticking about once per second; each tick reloads the waiting
            // animation, and onFinish sends the cashback request with the stored user id.
            timer = object : CountDownTimer(5000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    updateAnim(1)
                }

                override fun onFinish() {
                    runOnUiThread {
                        initCashBack(preference.getString("user_id"),
                                transaction_no, payment_type)
                    }
                }
            }.start()
        }
    }

    internal fun updateAnim(animPage: Int) {
        // Case 1 is the waiting state with all texts and the button hidden, case 2 shows the
        // reward, and any other value falls back to the waiting state.
        when (animPage) {
            1 -> {
                Glide.with(this).load(R.drawable.ic_gif_3).into(edpay_pin_imageview_merchant_logo)

                edpay_shake_reward_textView_header.text = ""
                edpay_shake_reward_textView_desc.text = ""
                edpay_shake_reward_textView_amount.text = ""

                edpay_shake_reward_textView_header.visibility = View.GONE
                edpay_shake_reward_textView_desc.visibility = View.GONE
                edpay_shake_reward_textView_amount.visibility = View.GONE
                edpay_shake_reward_layout_button.visibility = View.GONE
            }

            2 -> {
                Glide.with(this).load(R.drawable.ic_gif_4).into(edpay_pin_imageview_merchant_logo)

                edpay_shake_reward_textView_header.text = "Congratulations!"
                edpay_shake_reward_textView_desc.text = "You've earned"

                // The prefix is a non-empty constant, so the amount is always shown prefixed, e.g.
                // "250" becomes "NGN 250".
                val stringFormat = "NGN"
                if (stringFormat.equals("")) edpay_shake_reward_textView_amount.text = cashbackAmount else edpay_shake_reward_textView_amount.text = "NGN $cashbackAmount"

                edpay_shake_reward_textView_header.visibility = View.VISIBLE
                edpay_shake_reward_textView_desc.visibility = View.VISIBLE
                edpay_shake_reward_textView_amount.visibility = View.VISIBLE
                edpay_shake_reward_layout_button.visibility = View.VISIBLE

                loadSuccessSound()
            }

            else -> {
                Glide.with(this).load(R.drawable.ic_gif_3).into(edpay_pin_imageview_merchant_logo)

                edpay_shake_reward_textView_header.text = ""
                edpay_shake_reward_textView_desc.text = ""
                edpay_shake_reward_textView_amount.text = ""

                edpay_shake_reward_textView_header.visibility = View.GONE
                edpay_shake_reward_textView_desc.visibility = View.GONE
                edpay_shake_reward_textView_amount.visibility = View.GONE
                edpay_shake_reward_layout_button.visibility = View.GONE
            }
        }
    }

    override fun onStart() {
        val sensorManager: SensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Detection restarts only while no reward has been received; onStop stops it whenever the
        // screen is no longer visible.
        if (cashbackAmount.isEmpty()) shakeDetector.start(sensorManager)
        super.onStart()
    }

    override fun onStop() {
        shakeDetector.stop()
        super.onStop()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true for the back key skips the default key-up handling that would close
            // the activity, so the user stays on this screen until a result or error arrives.
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
