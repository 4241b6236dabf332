/*
 * Hosts the EDPay screen, with three tabbed fragments for scanning a merchant QR, showing the
 * customer's own payment QR and browsing offline merchants, and runs the payment flows behind
 * them. Fragments and other senders talk to it through RxBus events, which initListener routes by
 * event type and tag to scanQR, intentActivity or getNotifData. Those handlers call
 * apiInterface.parseAPI with "key:value||key:value" parameter strings, the saved base URL and the
 * access code, and the responses are handled either inline or by separate handler objects. Shared
 * fields carry state between steps: m2WayTransactionID links a confirm dialog to onDialogDismiss,
 * mCategoryID and mSearchMerchant together filter the merchant list, and isInitialLoadShowQR
 * decides whether a PIN must be typed.
 */
package com.ixbedex.ed2eapp.view

import android.app.Dialog
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.ViewPagerAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPaySuccess
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ScanMerchantFragment
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ShowQRFragment
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ViewMerchantFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edpay.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class EDPayActivity : BaseActivity(), CoroutineScope {

    companion object {

        /**
         * Lives in the companion, so the value is shared by every instance and outlives the
         * activity; it is empty until setPin is called.
         */
        var tempPin: String = ""

        fun setPin(tempPin: String) {
            this.tempPin = tempPin
        }

        fun getPin(): String {
            return tempPin
        }
    }

    /**
     * Seconds left on the QR countdown, refreshed by onTick through integer division, so 59500 ms
     * left gives 59; onFinish sets it to 0.
     */
    internal var timerCountGenerateQR: Long = 60
    /**
     * Countdown length in milliseconds: 60 * 1000 = 60000, which is 60 one-second ticks.
     */
    val GENERATE_QR_TIME = 60 * 1000
    /**
     * Stays true until the QR layout is shown (page 1). While it is true, the generate button asks
     * for a PIN; after that, it reuses getPin() with no dialog.
     */
    internal var isInitialLoadShowQR: Boolean = true
    private var isInitialLoadViewMerchants: Boolean = true
    var countDownTimerGenerateQR: CountDownTimer? = null
    /**
     * These three subscriptions are assigned in initListener and disposed in onDestroy, so
     * initListener must run before the activity can be destroyed.
     */
    private lateinit var disposable: Disposable
    private lateinit var intentdisposable: Disposable
    private lateinit var notifDisposable: Disposable
    /**
     * Stays null until the View Merchants page reports ready (tag 2009). The category and search
     * handlers read it.
     */
    private var fragment_viewMerchant: ViewMerchantFragment? = null
    /**
     * There are two pools, one per sound, and each pairs with the ID that its load call returned.
     */
    private var soundPool: SoundPool? = null
    private var soundPool2: SoundPool? = null
    private var soundID: Int = 0
    private var soundID2: Int = 0
    /**
     * ID of the two-way transaction that the open confirm dialog refers to. An empty string means
     * none is pending, and onDialogDismiss clears it after sending a choice.
     */
    private var m2WayTransactionID = ""
    var dialog2WayMobilePIN: Dialog? = null
    /**
     * The category and search filters are kept separately and joined into the merchant-list
     * request. An empty category is sent as an empty value.
     */
    private var mCategoryID = ""
    private var mSearchMerchant = ""
    private lateinit var job: Job
    /**
     * The context combines the job with the main dispatcher, so coroutines in this scope run on
     * the UI thread and end when onDestroy cancels the job. Reading it before onCreate assigns job
     * throws.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private lateinit var apiInterface: ApiInterface
    internal lateinit var preference: AppPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay)
        // The job, API client and preferences are set up before initListener subscribes, because
        // every event handler reads preference and apiInterface.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // The flags are set back to true on every create, so a recreated activity starts from the
        // tap and category pages.
        isInitialLoadShowQR = true
        isInitialLoadViewMerchants = true

        // Utilising ViewPager for Scan QR Tabbed Screen
        val fragmentManager = supportFragmentManager
        // The order in which fragments are added sets the tab positions: 0 scan, 1 show QR, 2 view
        // merchants.
        val adapter = ViewPagerAdapter(fragmentManager)
        adapter.addFragment(ScanMerchantFragment(), getString(R.string.edpay_nav_scan))
        adapter.addFragment(ShowQRFragment(), getString(R.string.edpay_nav_qr))
        adapter.addFragment(ViewMerchantFragment(), getString(R.string.edpay_nav_view))
        edpay_view_pager.adapter = adapter
        edpay_tablayout_view.setupWithViewPager(edpay_view_pager)
        // Besides setupWithViewPager, an explicit page listener and tab listener move the pager
        // and the tab indicator together in both directions.
        edpay_view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(edpay_tablayout_view))
        edpay_tablayout_view.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                edpay_view_pager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        // Leave a small gap between the tabs
        for (i in 0 until edpay_tablayout_view.getTabCount()) {
            // Child 0 of the TabLayout is its tab strip. Each tab except the last gets a 2 px
            // right margin, so with three tabs, tabs 0 and 1 get it and tab 2 does not.
            // requestLayout applies the new margin.
            val tabStrip = edpay_tablayout_view.getChildAt(0) as ViewGroup
            val tab = tabStrip.getChildAt(i)
            val layoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
            if (i < edpay_tablayout_view.tabCount - 1) {
                layoutParams.setMargins(0, 0, 2, 0)
            }
            tab.requestLayout()
        }

        initListener()
        initToolBar()
        initGUI()
    }

    private fun initGUI() {
        // Sends the hardware volume keys to the music stream, which is the stream both sounds play
        // on.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // Each pool can play up to 10 streams at once on STREAM_MUSIC with srcQuality 0. The
        // load-complete listener does nothing.
        soundPool = SoundPool(
            10,
            AudioManager.STREAM_MUSIC, 0
        )
        soundPool!!.setOnLoadCompleteListener { _, _, _ -> }
        // load returns the sound ID that playScanSound later passes to play; the 1 is the load
        // priority.
        soundID = soundPool!!.load(this, R.raw.qr_scanned, 1)
        soundPool2 = SoundPool(
            10,
            AudioManager.STREAM_MUSIC, 0
        )
        soundPool2!!.setOnLoadCompleteListener { _, _, _ -> }
        soundID2 = soundPool2!!.load(this, R.raw.transaction, 1)
    }

    private fun initListener() {
        Timber.d("initListener")
        // Each subscription handles one event type. No scheduler is applied here, so the layout
        // and dialog helpers post their view work with runOnUiThread.
        disposable = RxBus.listen(RxEvent.EventScanQR::class.java).subscribe {
            Timber.d("RxBus Listener EventScanQR %s", it)
            scanQR(it.qrCode)
        }
        intentdisposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {
            Timber.d("RxBus Listener EventMainActivity %s", it)
            intentActivity(it.tag, it.value)
        }
        notifDisposable = RxBus.listen(RxEvent.EventNotifActivity::class.java).subscribe {
            Timber.d("RxBus Listener EventNotifActivity %s", it)
            getNotifData(it.tag, it.value1, it.value2)
        }
    }

    /**
     * Casts value to the fragment type that fits the tag and wires that page's views. Tag 2025
     * closes the activity, and tags not listed are ignored.
     */
    private fun intentActivity(tag: Int, value: Any?) {
        when (tag) {
            // Show QR page is ready
            2026 -> {
                initGUIShowQR(value as ShowQRFragment)
            }
            // View Merchants page is ready
            2009 -> {
                fragment_viewMerchant = value as ViewMerchantFragment
                initGUIViewMerchants(value)
            }
            2025 -> finish()
        }
    }

    /**
     * value2 is parsed as a JSON object; value1 is not read.
     */
    private fun getNotifData(tag: Int, value1: Any?, value2: Any?) {
        when (tag) {
            // Two-way payment request to confirm
            2027 -> {
                Timber.d("getNotifData: $value2")
                val partnerData =
                    JsonParser().parse(value2.toString()).asJsonObject
                val two_way_transaction_id = partnerData["two_way_transaction_id"].asString
                val message = partnerData["message"].asString
                // The ID is stored before the dialog opens, so the Reject or Approve tag handled
                // in onDialogDismiss can send the confirmation for it.
                m2WayTransactionID = two_way_transaction_id
                showDialog_main(
                    "tag_2way_confirm_button_reject",
                    "tag_2way_confirm_button_approve",
                    false,
                    "Confirm Transaction",
                    message,
                    "Reject",
                    "Approve"
                )
            }
            // Merchant category selected
            2028 -> {
                // initAPIGetMerchants does not show progress itself, so this branch shows it
                // first; the search branch does not.
                showProgress()
                val partnerData =
                    JsonParser().parse(value2.toString()).asJsonObject
                // If the key is missing or holds JSON null, the category is "". Otherwise the
                // number becomes text, so id 5 becomes "5".
                mCategoryID =
                    if (partnerData["id"] != null &&
                        partnerData["id"].toString() != "null" &&
                        partnerData["id"].toString() != ""
                    ) {
                        partnerData["id"].asInt.toString()
                    } else {
                        ""
                    }
                // A new category starts with an empty search, both in the field and on screen.
                mSearchMerchant = ""
                fragment_viewMerchant?.let {
                    it.editext_search?.setText("")
                }
                initAPIGetMerchants(fragment_viewMerchant, mCategoryID, mSearchMerchant)
            }
            // Merchant search text entered
            2029 -> {
                Timber.d("Search: $value2")
                mSearchMerchant = value2.toString()
                fragment_viewMerchant?.let {
                    // The list is reloaded only while the merchant list layout is visible. When
                    // the category page is showing, the text is just stored in mSearchMerchant.
                    if (it.requireView()
                            .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_list)?.visibility == VISIBLE
                    ) {
                        initAPIGetMerchants(it, mCategoryID, mSearchMerchant)
                    }
                }
            }
        }
    }

    private fun scanQR(barcode: String) {
        Timber.d("Scanned Data: $barcode")
        // The scan sound plays before the request is sent, whatever the outcome. The barcode goes
        // to the server as merchant_code.
        playScanSound()
        val access_code = preference.getString("access_code")
        // ScanQRLambda opens the amount screen on success or shows the failure. Transport errors
        // go to handleError, which only logs, so no dialog is shown for them.
        apiInterface.parseAPI(
            access_code, preference.getString("key_base_url") + "/api/edpay/offline-merchant/scan",
            "merchant_code:$barcode",
            ScanQRLambda(this, barcode), this::handleError)
    }

    /**
     * Wires the Generate QR button and the tap area of the Show QR page. On first load it shows
     * the tap layout; after that it regenerates the QR at once with the stored PIN.
     */
    private fun initGUIShowQR(fragment: ShowQRFragment) {
        fragment.requireView().findViewById<Button>(R.id.fragment_show_qr_button_generate_qr)
            .setOnClickListener(
                object : OnSingleClickListener() {
                    override fun onSingleClick(v: View) {
                        if (isInitialLoadShowQR) {
                            showDialog_2WayMobilePIN(fragment)
                        } else {
                            val customer_id = preference.getString("user_id")
                            initAPI2WayGenerateQR(fragment, customer_id, getPin())
                        }
                    }
                })
        // The tap area always opens the PIN dialog, even after a QR has been shown.
        fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_tap)
            .setOnClickListener { showDialog_2WayMobilePIN(fragment) }
        if (isInitialLoadShowQR) {
            setShowQRPageLayout(fragment, 0)
        } else {
            val customer_id = preference.getString("user_id")
            initAPI2WayGenerateQR(fragment, customer_id, getPin())
        }
    }

    /**
     * Page 1 shows the QR layout and clears isInitialLoadShowQR. Page 0 and any other number show
     * the tap layout. The cast runs inside the posted block, so a wrong type throws on the UI
     * thread.
     */
    fun setShowQRPageLayout(
        value: Any?,
        pageNumber: Int
    ) {
        runOnUiThread {
            val fragment = value as ShowQRFragment
            when (pageNumber) {
                0 -> {
                    fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_tap)
                        .visibility = VISIBLE
                    fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_qr)
                        .visibility =
                        GONE
                }
                1 -> {
                    isInitialLoadShowQR = false
                    fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_tap)
                        .visibility =
                        GONE
                    fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_qr)
                        .visibility =
                        VISIBLE
                }
                else -> {
                    fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_tap)
                        .visibility = VISIBLE
                    fragment.requireView().findViewById<LinearLayout>(R.id.fragment_show_qr_layout_qr)
                        .visibility =
                        GONE
                }
            }
        }
    }

    // Function for API Two Way Generate QR
    fun initAPI2WayGenerateQR(value: Any?, customer_id: String?, pin: String) {
        // With customer_id "12" and pin "1234", params is "customer_id:12||pin:1234". A null
        // customer_id is written as the text "null". The handler object receives the params, the
        // PIN and the fragment; the error lambda hides progress and shows the API error dialog
        // with code ED118.
        showProgress()
        val fragment = value as ShowQRFragment
        val params = "customer_id:$customer_id||pin:$pin"
        val access_code = preference.getString("access_code")
        apiInterface.parseAPI(
            access_code, preference.getString("key_base_url") + "/api/edpay/two-way/generate-qr",
            params,
            InitAPI2WayGenerateQRResponseHandler(this, params, pin, fragment, fragment), { e ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $e")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    // Function for Start Generate QR Timer
    fun startTimerGenerateQR(value: Any?) {
        runOnUiThread {
            // The previous timer is cancelled first so that only one countdown runs. A new one
            // then runs for 60 s with 1 s ticks.
            countDownTimerGenerateQR?.cancel()
            countDownTimerGenerateQR = object : CountDownTimer(GENERATE_QR_TIME.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    timerCountGenerateQR = millisUntilFinished / 1000
                }

                override fun onFinish() {
                    timerCountGenerateQR = 0
                    // The generated QR has expired
                    setShowQRPageLayout(value, 0)
                }
            }.start()
        }
    }

    // Function for API View Details
    private fun initAPI2WayViewDetails(
        value: Any?,
        customer_id: String,
        two_way_transaction_id: String
    ) {
        showProgress()
        val params =
            "customer_id:$customer_id||two_way_transaction_id:$two_way_transaction_id"
        val access_code = preference.getString("access_code")
        apiInterface.parseAPI(
            access_code, preference.getString("key_base_url") + "/api/edpay/two-way/view",
            params,
            { responseData ->
                hideProgress()
                Timber.d("URL: /api/edpay/two-way/view")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $responseData")
                val reader = JsonReader(StringReader(responseData))
                // Lenient mode lets Gson accept JSON that strict parsing refuses, such as unquoted
                // names.
                reader.isLenient = true
                val jsonObj =
                    JsonParser().parse(reader).asJsonObject
                val status = jsonObj["status"]
                if (status.asString == "success") {
                    val partnerData =
                        jsonObj["data"].asJsonObject
                    val merchant_name =
                        partnerData["merchant_name"].asString
                    val charging_amount =
                        partnerData["charging_amount"].asString
                    // The ID is taken from the argument, not the response, and is kept for
                    // onDialogDismiss.
                    m2WayTransactionID = two_way_transaction_id
                    showDialog_main(
                        "tag_2way_confirm_button_reject",
                        "tag_2way_confirm_button_approve",
                        false,
                        "Confirm Transaction",
                        "$merchant_name is charging you NGN $charging_amount.",
                        "Reject",
                        "Approve"
                    )
                } else {
                    val message = jsonObj["message"].asString
                    val title = jsonObj["title"].asString
                    showDialog_APIError(
                        "",
                        "",
                        true,
                        message,
                        title,
                        "",
                        "OK"
                    )
                }
            }, { e ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $e")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    // Function for API Two Way Confirmation
    private fun initAPI2WayConfimration(
        customer_id: String?,
        two_way_transaction_id: String,
        choice: String
    ) {
        showProgress()
        val params =
            "customer_id:$customer_id||two_way_transaction_id:$two_way_transaction_id||choice:$choice"
        val access_code = preference.getString("access_code")
        apiInterface.parseAPI(
            access_code, preference.getString("key_base_url") + "/api/edpay/two-way/confirmation",
            params,
            { responseData ->
                hideProgress()
                Timber.d("URL: /api/edpay/two-way/confirmation")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $responseData")
                val reader = JsonReader(StringReader(responseData))
                reader.isLenient = true
                val jsonObj =
                    JsonParser().parse(reader).asJsonObject
                val status = jsonObj["status"]
                if (status.asString == "success") {
                    val partnerData =
                        jsonObj["data"].asJsonObject
                    playTransactionSuccessSound()
                    val i = Intent(this, EDPaySuccess::class.java)
                    i.putExtra("data", partnerData.toString())
                    startActivity(i)
                    // The activity finishes before overridePendingTransition runs, and the slide
                    // animation then applies to the switch into EDPaySuccess.
                    finish()
                    overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left
                    )
                } else {
                    val message = jsonObj["message"].asString
                    val title = jsonObj["title"].asString
                    showDialog_APIError(
                        "",
                        "",
                        true,
                        message,
                        title,
                        "",
                        "OK"
                    )
                }
            }, { e ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $e")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    private fun playTransactionSuccessSound() {
        Timber.d("playTransactionSuccessSound")
        val audioManager =
            getSystemService(AUDIO_SERVICE) as AudioManager
        val actualVolume =
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume =
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                .toFloat()
        // Playback follows the user's music volume as a fraction of the maximum, so 6 of 15 gives
        // 0.4. The same value is used for both channels, with priority 1, no loop and normal rate
        // 1f.
        val volume = actualVolume / maxVolume
        soundPool2!!.play(soundID2, volume, volume, 1, 0, 1f)
    }

    // Function to show 2WAY Mobile PIN Dialog
    fun showDialog_2WayMobilePIN(value: Any?) {
        runOnUiThread {
            val pinInput = EditText(this)
            pinInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            val submitButton = Button(this)
            submitButton.text = "OK"
            submitButton.setOnClickListener {
                hideDialog_2WayMobilePIN()
                val customer_id = preference.getString("user_id")
                initAPI2WayGenerateQR(value, customer_id, pinInput.text.toString())
            }
            val container = LinearLayout(this)
            container.orientation = LinearLayout.VERTICAL
            container.addView(pinInput)
            container.addView(submitButton)
            dialog2WayMobilePIN = Dialog(this)
            dialog2WayMobilePIN!!.setContentView(container)
            dialog2WayMobilePIN!!.show()
        }
    }

    // Function to hide 2Way Mobile PIN Dialog
    fun hideDialog_2WayMobilePIN() {
        try {
            // If no dialog was ever created, the !! throws inside the try; the exception is
            // printed and not rethrown.
            dialog2WayMobilePIN!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both the category icon and the first wiring clear the category, show the category page and
     * reload the categories. The first wiring also clears the search text.
     */
    private fun initGUIViewMerchants(value: ViewMerchantFragment) {
        value.requireView().findViewById<ImageView>(R.id.fragment_view_merchant_imageview_select_category)
            .setOnClickListener(
                object : OnSingleClickListener() {
                    override fun onSingleClick(v: View) {
                        mCategoryID = ""
                        setViewMerchantsPageLayout(value, 0)
                        initAPIGetOfflineMerchantCategories(value)
                    }
                })
        mCategoryID = ""
        mSearchMerchant = ""
        setViewMerchantsPageLayout(value, 0)
        initAPIGetOfflineMerchantCategories(value)
    }

    /**
     * Works like setShowQRPageLayout: page 1 shows the merchant list and sets
     * isInitialLoadViewMerchants to false, while any other page shows the category grid.
     */
    fun setViewMerchantsPageLayout(
        value: Any?,
        pageNumber: Int
    ) {
        runOnUiThread {
            val fragment = value as ViewMerchantFragment
            when (pageNumber) {
                0 -> {
                    fragment.requireView()
                        .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_category).visibility =
                        VISIBLE
                    fragment.requireView()
                        .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_list).visibility =
                        GONE
                }
                1 -> {
                    isInitialLoadViewMerchants = false
                    fragment.requireView()
                        .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_category).visibility =
                        GONE
                    fragment.requireView()
                        .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_list).visibility =
                        VISIBLE
                }
                else -> {
                    fragment.requireView()
                        .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_category).visibility =
                        VISIBLE
                    fragment.requireView()
                        .findViewById<LinearLayout>(R.id.fragment_view_merchant_layout_merchant_list).visibility =
                        GONE
                }
            }
        }
    }

    // Function for API Get Offline Merchant Categories
    private fun initAPIGetOfflineMerchantCategories(value: ViewMerchantFragment) {
        showProgress()
        // This endpoint takes no parameters, so an empty string is sent. The response goes to the
        // handler object together with the fragment.
        val params = ""
        val access_code = preference.getString("access_code")
        apiInterface.parseAPI(
            access_code,
            preference.getString("key_base_url") + "/api/edpay/offline-merchant/categories",
            params,
            InitAPIGetOfflineMerchantCategoriesResponseHandler(this, params, value), { e ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $e")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    // Function for API Get Merchants
    private fun initAPIGetMerchants(
        value: Any?, category_id: String,
        search: String
    ) {
        val fragment = value as ViewMerchantFragment
        // With category "5" and search "rice", params is "category_id:5||search:rice". With no
        // filters it is "category_id:||search:".
        val params = "category_id:$category_id||search:$search"
        val access_code = preference.getString("access_code")
        apiInterface.parseAPI(
            access_code, preference.getString("key_base_url") + "/api/edpay/offline-merchant",
            params,
            InitAPIGetMerchantsResponseHandler(this, params, fragment), { e ->
                hideProgress()
                // This path prints the error to standard output instead of Timber, then shows the
                // same ED118 dialog.
                val err = "Throwable:$e"
                println(err)
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    private fun playScanSound() {
        Timber.d("playScanSound")
        val audioManager =
            getSystemService(AUDIO_SERVICE) as AudioManager
        val actualVolume =
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
        val maxVolume =
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                .toFloat()
        // Uses the same volume scaling as playTransactionSuccessSound, but with the scan pool and
        // scan sound.
        val volume = actualVolume / maxVolume
        soundPool!!.play(soundID, volume, volume, 1, 0, 1f)
    }

    private fun initToolBar() {
        val edpay_toolbar_LinearLayout_left: LinearLayout = findViewById(R.id.edpay_toolbar_LinearLayout_left)
        // ACTION_DOWN is consumed so that the matching ACTION_UP arrives. The container shows the
        // pressed background from down to up, and up then closes the screen. Any other action
        // returns false.
        edpay_toolbar_LinearLayout_left.setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<LinearLayout>(R.id.edpay_toolbar_LinearLayout_left_container)
                        .setBackgroundResource(R.drawable.rounded_shape_pressed)
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<LinearLayout>(R.id.edpay_toolbar_LinearLayout_left_container)
                        .setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    return@OnTouchListener true
                }
            }
            false
        })
    }

    /**
     * Both the toolbar back area and the hardware back key end here.
     */
    private fun initPreviousActivity() {
        finish()
    }

    /**
     * Used only as scanQR's error callback. It logs the throwable and shows nothing to the user.
     */
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops coroutines in this scope, and cancelling the timer keeps
        // onFinish from touching views after destroy.
        job.cancel()
        countDownTimerGenerateQR?.cancel()
        // Disposing stops RxBus events from reaching this instance. The sound pools are released
        // last.
        if (!disposable.isDisposed) disposable.dispose()
        if (!intentdisposable.isDisposed) intentdisposable.dispose()
        if (!notifDisposable.isDisposed) notifDisposable.dispose()
        soundPool?.release()
        soundPool2?.release()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // The request tags match the ones passed to showDialog_main. A choice is sent only while a
        // transaction ID is pending, and the ID is cleared right away, so a second dismissal sends
        // nothing. input_data is not read.
        when (requestTag) {
            "tag_2way_confirm_button_reject" -> {
                if (m2WayTransactionID != "") {
                    val customer_id = preference.getString("user_id")
                    initAPI2WayConfimration(customer_id, m2WayTransactionID, "0")
                    m2WayTransactionID = ""
                }
            }
            "tag_2way_confirm_button_approve" -> {
                if (m2WayTransactionID != "") {
                    val customer_id = preference.getString("user_id")
                    initAPI2WayConfimration(customer_id, m2WayTransactionID, "1")
                    m2WayTransactionID = ""
                }
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    /**
     * Back is handled on key up: the activity finishes and true marks the event as consumed. Other
     * keys go to the default handling.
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
