/*
 * Hosts a two-page pager with a transfer page and a receive page, and sets up each page's views
 * once that page announces itself over RxBus. A fragment posts an EventMainActivity with tag 1021
 * or 1022 and itself as the value. The activity then attaches click handlers to the transfer page,
 * or fetches the customer's account and draws its mobile number as a QR code on the receive page.
 * Network calls go through ApiInterface.parseAPI with the access code and base URL from
 * AppPreference, parse the JSON reply leniently and branch on its "status" field. The coroutine
 * job and the RxBus subscription are both released in onDestroy.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.transfer

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.ViewPagerAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.view.fragment.main.home.transfer.ReceiveFragment
import com.ixbedex.ed2eapp.view.fragment.main.home.transfer.TransferFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.StringReader
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.activity_transfer_main.*
import kotlinx.android.synthetic.main.fragment_transfer_receive.*
import kotlinx.android.synthetic.main.fragment_transfer_transfer.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

/**
 * Implements CoroutineScope so that a bare launch inside an API callback is tied to this
 * activity's job.
 */
class TransferMainActivity : BaseActivity(), CoroutineScope {

    /**
     * Created in onCreate and cancelled in onDestroy, so coroutines launched through this scope
     * stop when the activity is destroyed.
     */
    private lateinit var job: Job
    /**
     * Adding Dispatchers.Main to the job makes launch blocks run on the main thread, where views
     * may be touched.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    /**
     * Assigned by initListener in onCreate; onDestroy reads it without a check, so initListener
     * must always run first.
     */
    private lateinit var intentdisposable : Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_main)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // The order of addFragment calls fixes the tab positions: 0 is the transfer page and 1 is
        // the receive page.
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(TransferFragment(), getString(R.string.transfer_nav_transfer))
        adapter.addFragment(ReceiveFragment(), getString(R.string.transfer_nav_receive))
        transfer_main_view_pager.adapter = adapter
        transfer_main_tablayout_view.setupWithViewPager(transfer_main_view_pager)
        // This keeps the tab indicator following the pager when the user swipes between pages.
        transfer_main_view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(transfer_main_tablayout_view))
        transfer_main_tablayout_view!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                Timber.d("Tab Position: ${tab.position}")
            }
        })

        // Space the tabs apart with a right margin on all but the last one
        for (i in 0 until transfer_main_tablayout_view.tabCount) {
            // The TabLayout's first child is the strip that holds the tab views, so child i of it
            // is tab i. With two tabs, only tab 0 gets the 2-pixel right margin, and that value is
            // in raw pixels, not dp.
            val tab = (transfer_main_tablayout_view.getChildAt(0) as ViewGroup).getChildAt(i)
            val p = tab.layoutParams as ViewGroup.MarginLayoutParams
            if (i < transfer_main_tablayout_view.tabCount - 1) {
                p.setMargins(0, 0, 2, 0);
            }
            tab.requestLayout();
        }

        // The subscription made here is what later calls initGUITransfer or initGUIReceive when
        // each page posts its event.
        initListener()
        initToolBar()
    }

    private fun initListener() {
        Timber.d("initListener()")
        intentdisposable = RxBus.listen(RxEvent.EventMainActivity::class.java)
            .subscribe(object: Consumer<RxEvent.EventMainActivity> {
                override fun accept(any: RxEvent.EventMainActivity) {
                    Timber.d("RxBus Listener EventMainActivity %s", any)
                    intentActivity(any.tag, any.value)
                }
            })
    }

    /**
     * The tag chooses the action, and value must be the matching fragment type or the cast throws
     * ClassCastException. Tag 2031 closes this screen, and any other tag is ignored.
     */
    private fun intentActivity(tag: Int, value: Any?) {
        when(tag) {
            1021 -> { // Transfer Fragment
                initGUITransfer(value as TransferFragment)
            } 1022 -> { // Receive Fragment
                initGUIReceive(value as ReceiveFragment)
            } // Action
            2031 -> {
                finish()
            }
            else -> {}
        }
    }
    /**
     * Reaches the page's buttons through the fragment's synthetic view properties, so the
     * fragment's view must already exist when this runs.
     */
    private fun initGUITransfer(fragment: TransferFragment) {
        fragment.fragment_transfer_transfer_button_scan_qr.setOnClickListener(object: OnSingleClickListener() {

            override fun onSingleClick(v: View) {
                val intent = Intent(context, TransferScanQRActivity::class.java)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        })
        fragment.fragment_transfer_transfer_button_proceed.setOnClickListener(object: OnSingleClickListener() {

            override fun onSingleClick(v: View) {

                // Empty input shows code ED15, and input shorter than 10 characters shows ED72.
                // Any other input gets the +234 prefix, so "8012345678" is sent as
                // "+2348012345678". Only the length is checked, not whether the characters are
                // digits.
                val mobile_number = fragment.fragment_transfer_transfer_edittext_sender_mobile_number.text.toString().trim()
                val new_mobile_number = "+234$mobile_number"
                if(mobile_number == "") {
                    showDialog_APIError("", "", true, "ED15", "", "OK")
                    fragment.fragment_transfer_transfer_edittext_sender_mobile_number.error = resources.getString(R.string.error_no_mobile_num)
                    fragment.fragment_transfer_transfer_edittext_sender_mobile_number.requestFocus()
                } else {
                    if(mobile_number.length < 10) {
                        showDialog_APIError("", "", true, "ED72", "", "OK")
                        fragment.fragment_transfer_transfer_edittext_sender_mobile_number.error = resources.getString(R.string.error_invalid_mobile_number)
                        fragment.fragment_transfer_transfer_edittext_sender_mobile_number.requestFocus()
                    } else {
                        initAPITransferCheckMobileNumber(fragment, preference.getString("user_id"), new_mobile_number)
                    }
                }
            }
        })
    }

    private fun initAPITransferCheckMobileNumber(fragment: TransferFragment, customer_id: String, mobile_number: String) {
        showProgress()

        val url = "/api/edcredit/check/mobile-number"
        // Parameters are one string of key:value pairs joined by "||", for example
        // "sender_id:42||mobile_number:+2348012345678".
        val params = "sender_id:$customer_id||mobile_number:$mobile_number"

        // The second lambda handles transport failures: it hides the progress indicator and shows
        // code ED118.
        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}$url", params, { output : String ->

            launch(Dispatchers.Main) {

                Timber.d("URL: $url")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $output")
                // The lenient reader tolerates loosely formed JSON, but the top level must still
                // be an object or asJsonObject throws.
                val reader = JsonReader(StringReader(output))
                reader.isLenient = true
                val parser = JsonParser()
                val itemObject = parser.parse(reader).asJsonObject

                // On success, the "data" object goes to TransferInputAmountActivity as a JSON
                // string extra named "data", and this screen finishes. On any other status, the
                // reply's message and title fields are shown instead.
                if(itemObject["status"].asString == "success") {
                    hideProgress()

                    var itemObjectData = itemObject["data"].asJsonObject
                    val intent = Intent(context, TransferInputAmountActivity::class.java)
                    intent.putExtra("data", itemObjectData.toString())
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                } else {
                    hideProgress()
                    val message = itemObject["message"].asString
                    val title = itemObject["title"].asString
                    // This dialog call passes the server's own message and title, where the other
                    // calls pass a fixed code such as ED118.
                    showDialog_APIError("", "", true, message, title, "", "OK")
                }
            }

        }, { error : Throwable? ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): $error")
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    /**
     * Runs each time the receive page posts tag 1022, so the account is fetched again on every
     * such event.
     */
    private fun initGUIReceive(fragment: ReceiveFragment) {

        var customer_id = preference.getString("user_id")
        initAPIGetAccountDetails(fragment, customer_id)
    }

    private fun initAPIGetAccountDetails(fragment: ReceiveFragment, customer_id : String) {
        showProgress()

        val url = "/api/customer/account"

        val params = "customer_id:$customer_id"

        // This success callback is not wrapped in launch. Only the QR drawing goes through
        // runOnUiThread; hideProgress and the error dialog run on whatever thread delivers the
        // callback.
        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}$url", params, { output : String ->

            Timber.d("URL: $url")
            Timber.d("PARAMS: customer_id: $customer_id")
            Timber.d("RESPONSE: $output")
            val reader = JsonReader(StringReader(output))
            reader.isLenient = true
            val parser = JsonParser()
            val itemObject = parser.parse(reader).asJsonObject

            if(itemObject["status"].asString == "success") {

                val response = itemObject["data"].asJsonObject
                // The account's mobile number is the text encoded into the QR code.
                val text = response["mobile_number"].asString
                runOnUiThread {
                    val metrics = DisplayMetrics()
                    windowManager.defaultDisplay.getMetrics(metrics)

                    val width = metrics.widthPixels
                    val height = metrics.heightPixels / 2

                    val writer = MultiFormatWriter()
                    var bitmap: Bitmap
                    val dimen = 1024

                    try {
                        // Encodes the QR code at 1024×1024 and then scales it to a square the
                        // width of the screen without filtering; on a 1080-pixel-wide screen the
                        // bitmap becomes 1080×1080.
                        val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, dimen, dimen)
                        val barcodeEncoder = BarcodeEncoder()
                        bitmap = barcodeEncoder.createBitmap(bitMatrix)
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, width, false)
                        fragment.fragment_transfer_receive_imageview_qr.setImageBitmap(bitmap)
                        // Half of the screen height left after 112dp
                        val layoutParams = fragment.fragment_transfer_receive_imageview_qr.layoutParams
                        // Converts 112dp to pixels and takes half of the remaining screen height.
                        // At 480 dpi, 112dp is 480/160 × 112 = 336 px, so a 1920-pixel screen
                        // gives (1920 − 336) / 2 = 792 px.
                        layoutParams.height = (metrics.heightPixels - Math.round(context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT * 112f)) / 2
                        fragment.fragment_transfer_receive_imageview_qr.layoutParams = layoutParams

                    } catch (e: WriterException) {
                        e.printStackTrace()
                    }
                }

                // If the callback is not on the UI thread, runOnUiThread only queues the drawing,
                // so the progress indicator can close before the QR code appears.
                hideProgress()

            } else {
                hideProgress()

                val message = itemObject["message"].asString
                val title = itemObject["title"].asString
                showDialog_APIError("", "", true, message, title, "", "OK")
            }

        }, { error : Throwable? ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): $error")
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun initGUI() {

    }

    private fun initToolBar() {
        // ACTION_DOWN must return true, or the view would not receive the matching ACTION_UP.
        // Pressing swaps in the pressed background, and releasing restores the normal background
        // and leaves the screen.
        transfer_main_toolbar_linearLayout_left.setOnTouchListener(View.OnTouchListener { v, event ->

            when (event.action) {

                MotionEvent.ACTION_DOWN -> {

                    transfer_main_toolbar_linearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_UP -> {

                    transfer_main_toolbar_linearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    return@OnTouchListener true
                }
                else -> false
            }
        })

    }

    /**
     * Both the toolbar's back area and the hardware back key go through this method, which only
     * finishes the activity.
     */
    private fun initPreviousActivity() {
        finish()
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Empty BaseActivity hooks, so location updates and dialog dismissals have no effect on this
     * screen.
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
    }

    /**
     * Cancelling the job drops pending launch blocks from API replies, and disposing the
     * subscription stops RxBus events from reaching a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        if (!intentdisposable.isDisposed) intentdisposable.dispose()
    }

    /**
     * Back is handled on key up, and returning true keeps the superclass from handling the same
     * key again.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }
}
