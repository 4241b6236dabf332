package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import com.goodcodeforfun.seismik.ShakeDetector
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.tag_reload_tracking_data
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior

import io.reactivex.disposables.Disposable

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Live tracking of the delivery in the "booked_id" extra. It reads the delivery details, then asks
 * for the rider's position every 10 seconds once a rider is assigned. A push (tag 2019) reads the
 * details again, so status changes reach this screen.
 */
class EDExpressTrackDeliveryActivity : BaseActivity(), CoroutineScope, ShakeDetector.Listener {
    lateinit var apiInterface : ApiInterface
    lateinit var preference : AppPreference

    private var disposable: Disposable? = null
    private lateinit var job : Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    // Used by the dialogs for their follow-up tasks. The rider poll has its own timer, so a dialog
    // never cancels a poll and a poll never cancels a dialog's task.
    var timerDeliveryStatus : Timer? = null
    private var timerTrackRider : Timer? = null
    var dialogRiderFound: Dialog? = null
    var dialogBookingCancelled: Dialog? = null
    var dialogNeedHelp: Dialog? = null
    var dialogRateRider: Dialog? = null

    lateinit var sheetBehavior: BottomSheetBehavior<View>
    lateinit var shakeDetector: ShakeDetector

    var apiKey = ""
    var deliveryID = ""
    private var riderID = ""
    var selectedDeliveryStatus = 0
    var isRiderAlreadyFound = false

    var pickUpAddress = ""
    var dropOffAddress = ""
    var pickUpCoordinates: LatLng? = null
    var dropOffCoordinates: LatLng? = null
    var mPickUpLatETA = ""
    var mPickUpLngETA = ""
    var mDropOffLatETA = ""
    var mDropOffLngETA = ""
    var riderInfoName = ""
    var riderInfoDetails = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_track_delivery)
        job = Job()
        apiKey = resources.getString(R.string.api_key)

        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initData()
        initGUI()
        initAPIGetDeliveryDetails(deliveryID)
    }

    private fun initData() {
        deliveryID = intent.getStringExtra("booked_id") ?: ""
        // Coming from the rider-found dialog of the booking screen, the dialog is not shown again.
        isRiderAlreadyFound = intent.getBooleanExtra("key_rider_found", false)

        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe { event ->
            if (event.tag == tag_reload_tracking_data) {
                initAPIGetDeliveryDetails(deliveryID)
            }
        }
    }

    private fun initGUI() {
        sheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet_map_tracking_edexpress))

        shakeDetector = ShakeDetector(this)
        shakeDetector.setSensitivity(ShakeDetector.Sensitivity.SENSITIVITY_LIGHT)

        findViewById<View>(R.id.edexpress_track_delivery_button_need_help).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                runOnUiThread(NeedHelpRunnable(this@EDExpressTrackDeliveryActivity))
            }
        })
    }

    /** A failed details, rating or review call: the progress closes and the connection error shows. */
    private fun onApiError(error: Throwable) {
        hideProgress()
        Timber.d("RESPONSE (ERROR): $error")
        showDialog_APIError("", "", true, "ED118", "", "OK")
    }

    private fun initAPIGetDeliveryDetails(deliveryID: String) {
        showProgress()
        val parameters = "delivery_id:$deliveryID"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/delivery/details",
            parameters,
            DeliveryDetailsCallback(this, parameters, deliveryID),
            ::onApiError
        )
    }

    /**
     * Each details response calls this again. Only the first call starts the polling; later calls
     * only change the rider that is asked for.
     */
    internal fun listenRiderLocation(riderId: String) {
        val isPolling = riderID != ""
        riderID = riderId
        if (!isPolling) {
            initAPITrackDelivery()
        }
    }

    private fun initAPITrackDelivery() {
        val parameters = "delivery_id:$deliveryID||rider_id:$riderID"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/delivery/track",
            parameters,
            TrackDeliveryCallback(this, parameters),
            TrackDeliveryErrorCallback(this)
        )
    }

    /** Whether the delivered parcel's rider is rated yet: RatingCallback opens the history or the rate-rider dialog. */
    internal fun initAPIGetRating(deliveryID: String, riderID: String) {
        showProgress()
        val parameters = "delivery_id:$deliveryID"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/rate/review/details",
            parameters,
            RatingCallback(this, parameters, deliveryID, riderID),
            ::onApiError
        )
    }

    internal fun trackRiderAfter10Seconds() {
        // A new schedule replaces the pending one, so only one poll is ever waiting.
        if (timerTrackRider != null) {
            timerTrackRider!!.cancel()
        }
        timerTrackRider = Timer()
        timerTrackRider!!.schedule(object : TimerTask() {
            override fun run() {
                initAPITrackDelivery()
            }
        }, 10000)
    }

    /**
     * The map that draws these markers is a device renderer and is not part of this build, so the
     * marker positions are only logged.
     */
    internal fun updateMarkers() {
        Timber.d("MARKERS: $pickUpAddress $pickUpCoordinates | $dropOffAddress $dropOffCoordinates | $riderInfoName $riderInfoDetails")
    }

    internal fun riderFoundDialog_getRiderLocationETA(riderPhoto : String, riderRating : String, riderName : String, vehicleDetails : String, riderLat : String, riderLng : String, pickupLat : String, pickupLng : String, deliveryID: String) {
        runOnUiThread(RiderFoundEtaRequest(this, riderLat, riderLng, riderRating, riderName, vehicleDetails, deliveryID, pickupLat, pickupLng))
    }

    internal fun showDialog_riderFound(riderPhoto : String, riderRating : String, riderName : String, riderPlateNumber : String, eta : String, deliveryID: String) {
        runOnUiThread(RiderFoundDialogRunnable(this, riderRating, riderName, riderPlateNumber, eta))
    }

    internal fun hideDialog_riderFound() {
        try {
            dialogRiderFound!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    internal fun showDialog_bookingCancelled(reason : String) {
        runOnUiThread(BookingCancelledDialogRunnable(this, reason))
    }

    internal fun hideDialog_bookingCancelled() {
        try {
            dialogBookingCancelled!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    internal fun hideDialog_needHelp() {
        try {
            dialogNeedHelp!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    internal fun showDialog_rateRider(dialogTitle: String, deliveryID: String, reviewID: String, reviewType: String, button1Text: String, button2Text: String) {
        runOnUiThread(RateRiderRunnable(this, dialogTitle, button1Text, button2Text, deliveryID, reviewID, reviewType))
    }

    internal fun hideDialog_rateRider() {
        try {
            dialogRateRider!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    internal fun initAPICreateRating(userID: String, deliveryID: String, reviewID: String, reviewType: String, rating: String, review: String) {
        showProgress()
        val parameters = "customer_id:$userID||delivery_id:$deliveryID||rider_id:$reviewID||review_type:$reviewType||rating:$rating||review:${apiInterface.fieldValue(review)}"
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/edexpress/rate/review/create",
            parameters,
            RateReviewCreateHandler(this, parameters, deliveryID, reviewID),
            ::onApiError
        )
    }

    /**
     * A shake on the completed-delivery popup opens the cashback reward for this booking.
     */
    override fun hearShake() {
        Timber.d("hearShake")
        // Stopped first so that one shake opens only one reward screen.
        shakeDetector.stop()
        val intent = Intent(this, EDPayShakeReward::class.java)
        intent.putExtra("transaction_no", deliveryID)
        intent.putExtra("key_app_type", "2")
        startActivity(intent)
        finish()
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("onDialogDismiss %s", input_data)
    }

    private fun initToolBar() {
        findViewById<View>(R.id.edexpress_track_delivery_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<View>(R.id.edexpress_track_delivery_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<View>(R.id.edexpress_track_delivery_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * The screens that start tracking finish themselves, except MainActivity, so going back
     * returns to it.
     */
    internal fun initPreviousActivity() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onStop() {
        // Shakes are not listened for while the screen is hidden.
        shakeDetector.stop()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        timerDeliveryStatus?.cancel()
        timerTrackRider?.cancel()
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
    }
}
