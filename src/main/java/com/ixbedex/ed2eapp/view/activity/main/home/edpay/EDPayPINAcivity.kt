/*
 * Screen that asks for a six-digit PIN to confirm a payment to a merchant. initGUI reads the
 * merchant JSON and amounts from the intent extras, fills in the logo, name, currency and
 * formatted amount, and wires both the done button and the PIN watcher to initTransaction.
 * initTransaction posts a pipe-delimited parameter string to the qr-transact endpoint through
 * ApiInterface.parseAPI. A "success" status plays a sound and opens EDPaySuccess with the response
 * data; any other status shows the server's message. The toolbar and the back key return to
 * EDPayInputAmountActivity with the merchant JSON held in keyData, and onDestroy releases the
 * SoundPool that initGUI creates.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chaos.view.PinView
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

class EDPayPINAcivity : BaseActivity(), CoroutineScope
{
    // Created in onCreate and cancelled in onDestroy; coroutineContext joins it with the main
    // dispatcher, so it must be assigned before the scope is used.
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    val TAG = EDPayPINAcivity::class.java.simpleName
    // Raw amount from the extras, which may contain thousands separators; commas are stripped
    // before it is parsed or sent.
    private var mAmountInput : String = "0"
    // Merchant JSON kept so initPreviousActivity can hand it back to the amount screen.
    private var keyData : String = ""
    private var soundPool: SoundPool? = null
    // Id returned by SoundPool.load and passed to play when a payment succeeds.
    private var soundID : Int = 0
    private var isEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay_pin)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initGUI()
    }

    private fun initGUI() {
        val bundle = intent.extras
        val jsonData = bundle!!.getString("data")
        var promo_name = bundle!!.getString("promo_name")
        // A missing, empty or literal "null" promo name becomes "", so the promo_code parameter is
        // empty rather than the text null.
        if (promo_name == null || promo_name == "" || promo_name == "null") {
            promo_name = ""
        }

        keyData = jsonData.toString()
        mAmountInput = bundle!!.getString("amount").toString()
        val discounted_amount = bundle!!.getString("key_discounted_amount")
        val currency_code = bundle!!.getString("currency_code")
        val json = jsonData
        val jsonParser = JsonParser()
        val jo = jsonParser.parse(json).asJsonObject
        Timber.d("jsonObj: %s", jo)
        val merchant_name = jo.get("trade_name").asString
        val merchant_code = jo.get("merchant_code").asString
        // Gson's toString gives JSON text, so an empty string appears as "\"\"", an empty object
        // as "{}" and JSON null as "null"; any of these, or an absent key, loads the default
        // merchant drawable.
        if (jo.get("shop_facade")!= null && jo.get("shop_facade").toString() != "\"\"" && jo.get("shop_facade").toString() != "{}" && jo.get("shop_facade").toString() != "null") {
            val shop_facade = jo.get("shop_facade").asString
            Glide.with(this)
                .load(shop_facade)
                .into(findViewById<ImageView>(R.id.edpay_pin_imageview_merchant_logo))
        } else {
            Glide.with(this)
                .load(R.drawable.ic_default_merchant)
                .into(findViewById<ImageView>(R.id.edpay_pin_imageview_merchant_logo))
        }

        findViewById<TextView>(R.id.edpay_pin_textview_merchant_name).text = merchant_name

        findViewById<TextView>(R.id.edpay_pin_textview_currency).text = currency_code

        // Locale.US fixes the separators, so "1,234.5" becomes 1234.5 after the comma is removed
        // and is shown as "1,234.50"; "0" is shown as "0.00".
        val formatter = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.00")

        // With a promo, the screen shows the discounted amount, but initTransaction still receives
        // mAmountInput together with the promo name.
        if (promo_name != null && promo_name != "" && promo_name != "null")
            findViewById<TextView>(R.id.edpay_pin_textview_amount).text = formatter.format(discounted_amount!!.replace(",", "").toDouble())
        else
            findViewById<TextView>(R.id.edpay_pin_textview_amount).text = formatter.format(mAmountInput.replace(",", "").toDouble())

        findViewById<Button>(R.id.edpay_pin_button_done).setOnClickListener {
            // Fewer than six characters after trimming shows the incomplete-PIN dialog and sends
            // nothing.
            if (findViewById<PinView>(R.id.edpay_pin_input).text.toString().trim().length < 6) {
                showDialog_main("", "", true, this.resources.getString(R.string.dialog_mpin_incomplete_title), this.resources.getString(R.string.dialog_mpin_incomplete_message), "", "OK")
                return@setOnClickListener
            }

            initTransaction(preference.getString("user_id"), merchant_code, mAmountInput.replace(",", ""), findViewById<PinView>(R.id.edpay_pin_input).text.toString(), promo_name)
        }

        // Submits the transaction as soon as six PIN digits are entered
        findViewById<PinView>(R.id.edpay_pin_input).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs after every edit, so the request starts on the edit that brings the PIN to six
            // characters, without the done button.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<PinView>(R.id.edpay_pin_input).text.toString().trim().length >= 6) {
                    initTransaction(preference.getString("user_id"), merchant_code, mAmountInput.replace(",", ""), findViewById<PinView>(R.id.edpay_pin_input).text.toString(), promo_name)
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })


        volumeControlStream = AudioManager.STREAM_MUSIC

        // Pool for up to 10 streams on the media stream, matching volumeControlStream, so the
        // hardware volume keys adjust the same stream.
        soundPool = SoundPool(10, AudioManager.STREAM_MUSIC,0)
        soundPool!!.setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener { soundPool, sampleId, status ->
        })

        soundID = soundPool!!.load(this, R.raw.transaction, 1)
    }

    private fun initTransaction(customer_id: String, merchant_code: String, amount: String, pin: String, promo_name: String) {
        showProgress()
        // With no promo, this yields, for example,
        // "customer_id:7||merchant_code:M1||amount:1200||pin:<digits>||promo_code:".
        val strParams = "customer_id:" + customer_id + "||merchant_code:" + merchant_code + "||amount:" + amount.replace(",", "") + "||pin:" + pin + "||promo_code:" + promo_name
        // Logs the parameters with the PIN segment replaced by asterisks.
        Timber.d("params: %s", strParams.replace("||pin:" + pin, "||pin:******"))
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edpay/qr-transact",
            strParams,
            { response ->
                hideProgress()

                // Lenient reading lets Gson accept slightly malformed JSON; the body is expected
                // to hold "status", plus "data" on success or "message" and "title" otherwise.
                var reader = JsonReader(StringReader(response))
                reader.setLenient(true)

                var jsonParser = JsonParser()
                var jo : JsonObject = jsonParser.parse(reader).asJsonObject
                var status = jo.get("status").asString

                if (status == "success") {
                    var jsonobject = jo.get("data").asJsonObject
                    Timber.d("data: %s", jsonobject)

                    playTransactionSuccessSound()

                    var intent = Intent(this, EDPaySuccess::class.java)
                    intent.putExtra("data", jsonobject.toString())
                    this@EDPayPINAcivity.startActivity(intent)
                    // Finishing removes the PIN screen from the back stack, so Back on the success
                    // screen does not return here.
                    this@EDPayPINAcivity.finish()
                    this@EDPayPINAcivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                else {
                    var message = jo.get("message").asString
                    var title = jo.get("title").asString
                    this?.showDialog_APIError("", "", true, message, title, "", "OK")
                }

            },
            { throwable ->
                hideProgress()
                println("Throwable:" + throwable)
                this?.showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    private fun playTransactionSuccessSound() {
        Timber.d("playTransactionSuccessSound")
        val audioManager : AudioManager = this?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume: Float = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume: Float = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        // Scales playback by the media volume: current 6 of max 15 gives 0.4 on both channels, and
        // a muted stream gives 0.
        val volume: Float = currentVolume / maxVolume
        soundPool!!.play(soundID, volume, volume, 1, 0, 1f)
    }

    private fun initToolBar() {
        // Down shows the pressed background; up restores it and goes back; other actions return
        // false so they are not consumed.
        findViewById<LinearLayout>(R.id.edpay_pin_toolbar_LinearLayout_left).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<LinearLayout>(R.id.edpay_pin_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<LinearLayout>(R.id.edpay_pin_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    true
                }
                else -> false
            }
        }
    }

    private fun initPreviousActivity() {
        // Only the merchant JSON is passed back; the amount and promo name are not.
        var intent = Intent(this, EDPayInputAmountActivity::class.java)
        intent.putExtra("data", keyData)
        this@EDPayPINAcivity.startActivity(intent)
        this@EDPayPINAcivity.finish()
        this@EDPayPINAcivity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(t: Throwable) {
        Timber.e(t)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        // Frees the loaded sound once the screen is gone; the safe call covers a destroy before
        // initGUI created the pool.
        soundPool?.release()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    // Back is handled on key-up and routed through initPreviousActivity, so it reopens the amount
    // screen with keyData instead of simply popping this activity.
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }

            else -> super.onKeyUp(keyCode, event)
        }
    }
}
