/*
 * Shows a confirmation summary of a parcel delivery built from a JSON string kept in preferences,
 * lets the user book it, and then follows the booking through rider search, rider assignment or
 * cancellation. initData loads the stored JSON, initGUI parses it, fills the views and wires the
 * book button, and setParcelTypeInfo requests the parcel list through apiInterface with a response
 * handler object. Booking and details requests go through initAPICreateDelivery and
 * initAPIGetDeliveryDetails. An RxBus subscription set by initNotificationListener re-fetches
 * details on events tagged 2019, and processDeliveryDetails turns each details response into
 * dialog changes. Going back rewrites the stored JSON without its price fields and returns to
 * EDExpressMainActivity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.text.DecimalFormat
import java.util.Locale
import java.util.Timer

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edexpress_confirm_booking.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * As a CoroutineScope its context is job plus Dispatchers.Main, so any coroutine launched in this
 * scope runs on the main thread and is cancelled when onDestroy cancels job.
 */
class EDExpressConfirmBookingActivity : BaseActivity(), CoroutineScope {
    /**
     * Assigned in onCreate; lateinit means any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var apiInterface : ApiInterface
    lateinit var preference : AppPreference

    /**
     * Holds the RxBus subscription from initNotificationListener; being non-null is also what
     * makes onResume refresh the delivery details.
     */
    private var disposable: Disposable? = null
    private lateinit var job : Job
    /**
     * The getter reads job, so it must not be used before onCreate assigns job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    var timer : Timer?= null
    /**
     * The hide methods dismiss these through !! inside a try, so hiding a dialog that was never
     * set only prints a stack trace.
     */
    var dialogRiderSearch: Dialog?= null
    var dialogRiderFound: Dialog?= null
    var dialogBookingCancelled: Dialog?= null

    var apiKey = ""
    /**
     * Raw JSON text of the delivery being confirmed; initGUI parses it and initPreviousActivity
     * writes a trimmed copy back to the same preference key.
     */
    private var deliveryData = ""
    /**
     * Starts empty; onResume and processDeliveryDetails read it as the id of the delivery being
     * tracked.
     */
    var mDeliveryID = ""

    /**
     * Order matters: job must exist before coroutineContext is read, and apiInterface and
     * preference must be set before initData and initGUI use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_confirm_booking)
        job = Job()
        apiKey = resources.getString(R.string.api_key)

        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // The progress shown here is hidden at the end of initGUI.
        showProgress()

        initToolBar()
        // Must run before initGUI, which parses the string this loads.
        initData()
        initGUI()
    }

    private fun initData() {
        // Falls back to an empty string when the key is absent; initGUI needs a JSON object here
        // that holds every key it reads.
        deliveryData = preference.getString("key_edexpress_delivery_data", "").toString()
    }

    private fun initGUI() {
        // Each of the 25 keys below is read with get(...).asString, so a missing key makes get
        // return null and the call throws; all of them must be present.
        val json = JsonParser().parse(deliveryData)
        val obj = json.asJsonObject

        val pickUpLocation = obj.get("pick_up_location").asString
        val pickUpArea = obj.get("pick_up_area").asString
        val pickUpLat = obj.get("pick_up_lat").asString
        val pickUpLng = obj.get("pick_up_lng").asString
        val dropOffLocation = obj.get("drop_off_location").asString
        val dropOffArea = obj.get("drop_off_area").asString
        val dropOffLat = obj.get("drop_off_lat").asString
        val dropOffLng = obj.get("drop_off_lng").asString
        val senderName = obj.get("sender_name").asString
        val senderMobileNumber = obj.get("sender_mobile_number").asString
        val senderLandmark = obj.get("sender_landmark").asString
        val parcelDetailsId = obj.get("parcel_details_id").asString
        val parcelValue = obj.get("parcel_value").asString
        val paymentMethod = obj.get("payment_method").asString
        val noteToRider = obj.get("note_to_rider").asString
        val recipientName = obj.get("recipient_name").asString
        val recipientMobileNumber = obj.get("recipient_mobile_number").asString
        val recipientLandmark = obj.get("recipient_landmark").asString
        val promoCode = obj.get("promo_code").asString
        val parcelDeliveryFee = obj.get("parcel_delivery_fee").asString
        val travelFee = obj.get("travel_fee").asString
        val subTotal = obj.get("sub_total").asString
        val minimumCharge = obj.get("minimum_charge").asString
        val discountAmount = obj.get("discount_amount").asString
        val total = obj.get("total").asString

        edexpress_confirm_booking_textview_pickup.text = pickUpLocation
        edexpress_confirm_booking_textview_dropoff.text = dropOffLocation

        edexpress_confirm_booking_textview_sender_name.text = "Name: " + senderName
        edexpress_confirm_booking_textview_sender_mobile_number.text = "Mobile Number: " + senderMobileNumber
        // An empty landmark is shown as N/A rather than leaving the label bare.
        if (senderLandmark == "")
            edexpress_confirm_booking_textview_sender_landmark.text = "Landmark: N/A"
        else
            edexpress_confirm_booking_textview_sender_landmark.text = "Landmark: " + senderLandmark

        edexpress_confirm_booking_textview_recipient_name.text = "Name: " + recipientName
        edexpress_confirm_booking_textview_recipient_mobile_number.text = "Mobile Number: " + recipientMobileNumber
        if (recipientLandmark == "")
            edexpress_confirm_booking_textview_recipient_landmark.text = "Landmark: N/A"
        else
            edexpress_confirm_booking_textview_recipient_landmark.text = "Landmark: " + recipientLandmark

        edexpress_confirm_booking_edittext_rider_notes.setText(noteToRider)

        // Locale.US keeps a comma for grouping and a dot for decimals on any device; with this
        // pattern 1234.5 becomes "1,234.50" and 0 becomes "0.00".
        val formatter = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.00")

        edexpress_confirm_booking_textview_parcel_value.text = formatter.format(parcelValue.toDouble())

        // "1" and "2" pick their labels; any other value also shows Cash on Delivery.
        when (paymentMethod) {
            "1" -> {
                edexpress_confirm_booking_textview_payment_method.text = "Cash on Delivery"
            }
            "2" -> {
                edexpress_confirm_booking_textview_payment_method.text = "EDPAY"
            }
            else -> {
                edexpress_confirm_booking_textview_payment_method.text = "Cash on Delivery"
            }
        }

        edexpress_confirm_booking_textview_parcel_delivery_fee.text = formatter.format(parcelDeliveryFee.toDouble())
        edexpress_confirm_booking_textview_travel_fee.text = formatter.format(travelFee.toDouble())
        edexpress_confirm_booking_textview_subtotal.text = formatter.format(subTotal.toDouble())
        edexpress_confirm_booking_textview_minimum_charge.text = formatter.format(minimumCharge.toDouble())
        edexpress_confirm_booking_textview_total.text = formatter.format(total.toDouble())

        // Without a promo code both the promo and the discount rows are hidden, and discountAmount
        // is only parsed when a code is present.
        if (promoCode == "") {
            edexpress_confirm_booking_layout_promo_code.visibility = View.GONE
            edexpress_confirm_booking_layout_discount.visibility = View.GONE
        }
        else {
            edexpress_confirm_booking_layout_promo_code.visibility = View.VISIBLE
            edexpress_confirm_booking_layout_discount.visibility = View.VISIBLE
            edexpress_confirm_booking_textview_promo_code.text = promoCode
            edexpress_confirm_booking_textview_discount.text = formatter.format(discountAmount.toDouble())
        }

        // Commas are stripped before comparing, so "0.00" hides the minimum-charge row and "50.00"
        // shows it.
        if (minimumCharge.replace(",","").toDouble() == 0.toDouble()) {
            edexpress_confirm_booking_layout_minimum_charge.visibility = View.GONE
        }
        else {
            edexpress_confirm_booking_layout_minimum_charge.visibility = View.VISIBLE
        }

        // Must follow both visibility decisions above: the separator shows if either the
        // minimum-charge or the discount row is visible.
        if (edexpress_confirm_booking_layout_minimum_charge.visibility == View.VISIBLE
            || edexpress_confirm_booking_layout_discount.visibility == View.VISIBLE
        )  {
            edexpress_confirm_booking_layout_line_break.visibility = View.VISIBLE
        }
        else {
            edexpress_confirm_booking_layout_line_break.visibility = View.GONE
        }

        // Starts an asynchronous parcel-list request for the stored parcel id;
        // ParcelListResponseHandler receives that id with the response.
        setParcelTypeInfo(parcelDetailsId)

        // The listener gets the parsed values as they stand at this point and is the starting
        // point of the booking request.
        edexpress_confirm_booking_button_book.setOnClickListener(
            ConfirmBookingClickListener(
                this,
                senderName,
                senderMobileNumber,
                senderLandmark,
                recipientName,
                recipientMobileNumber,
                recipientLandmark,
                pickUpLocation,
                pickUpArea,
                pickUpLat,
                pickUpLng,
                dropOffLocation,
                dropOffArea,
                dropOffLat,
                dropOffLng,
                promoCode,
                parcelDetailsId,
                parcelValue,
                noteToRider,
                paymentMethod
            )
        )

        // Tapping the minimum-charge row shows the API error dialog with code ED151.
        edexpress_confirm_booking_layout_minimum_charge.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                showDialog_APIError("", "", true, "ED151", "", "OK")
            }
        })

        hideProgress()
    }

    /**
     * Posts with an empty parameter string; accessCode!! throws if access_code is absent, and the
     * error callback only hides progress and logs.
     */
    private fun setParcelTypeInfo(selectedParcelID: String) {
        showProgress()
        val accessCode = preference.getString("access_code")
        apiInterface.parseAPI(
            accessCode!!,
            preference.getString("key_base_url") + "/api/edexpress/parcel/list",
            "",
            ParcelListResponseHandler(this, "", selectedParcelID),
            { error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
            }
        )
    }

    /**
     * Parameters are "key:value" pairs joined by "||"; for example userID "7" and senderName "Ann"
     * start the string as "customer_id:7||sender_name:Ann||". The area values are sent under
     * pick_up_country and drop_off_country.
     */
    internal fun initAPICreateDelivery(userID: String, senderName : String, senderMobileNum : String, senderLandmark : String, recipientName : String, recipientMobileNum : String, recipientLandmark : String, pickUpLocation : String, pickUpArea : String, pickUpLat : String, pickUpLng : String, dropOffLocation : String, dropOffArea : String, dropOffLat : String, dropOffLng : String, promoCode : String, parcelDetailsID : String, parcelValue : String, noteToRider : String, paymentMethod : String) {
        showProgress()
        val parameters = "customer_id:$userID||sender_name:$senderName||sender_mobile_number:$senderMobileNum||sender_landmark:$senderLandmark" +
                "||recipient_name:$recipientName||recipient_mobile_number:$recipientMobileNum||recipient_landmark:$recipientLandmark" +
                "||pick_up_location:$pickUpLocation||pick_up_country:$pickUpArea||pick_up_lat:$pickUpLat||pick_up_lng:$pickUpLng" +
                "||drop_off_location:$dropOffLocation||drop_off_country:$dropOffArea||drop_off_lat:$dropOffLat||drop_off_lng:$dropOffLng" +
                "||promo_code:$promoCode||parcel_details_id:$parcelDetailsID||parcel_value:$parcelValue||note_to_rider:$noteToRider" +
                "||payment_method:$paymentMethod"

        val accessCode = preference.getString("access_code")
        apiInterface.parseAPI(
            accessCode!!,
            preference.getString("key_base_url") + "/api/edexpress/delivery/create",
            parameters,
            DeliveryCreateResponseHandler(this, parameters),
            { error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
                // A failed request hides progress and shows the ED118 error dialog so the user is
                // told the booking did not go through.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * deliveryID is captured in the consumer, so every later event refreshes this one delivery;
     * setting disposable also turns on the refresh in onResume.
     */
    internal fun initNotificationListener(deliveryID: String) {
        Timber.d("initNotificationListener: $deliveryID")
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe(object:
            Consumer<RxEvent.EventMainActivity> {
            override fun accept(activity: RxEvent.EventMainActivity) {
                Timber.d("RxBus Listener %s", activity)
                // tag!! throws if an event arrives without a tag.
                intentActivity(activity.tag!!, activity.value, deliveryID)
            }
        })
        Timber.d("DISPOSABLE: " + disposable)
    }

    private fun intentActivity(tag: Int, value: Any?, deliveryID: String) {
        Timber.d("intentActivity: $value")
        // Only tag 2019 triggers a details fetch; any other tag is ignored and value is only
        // logged.
        when(tag) {
            2019 -> {
                initAPIGetDeliveryDetails(deliveryID)
            }
        }
    }

    private fun initAPIGetDeliveryDetails(deliveryID: String) {
        showProgress()
        // Sent as the single pair "delivery_id:<id>", in the same key:value format as the create
        // request.
        val parameters = "delivery_id:$deliveryID"
        val accessCode = preference.getString("access_code")
        apiInterface.parseAPI(
            accessCode!!,
            preference.getString("key_base_url") + "/api/edexpress/delivery/details",
            parameters,
            DeliveryDetailsResponseHandler(this, parameters, deliveryID),
            { error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Acts on one /api/edexpress/delivery/details response for mDeliveryID. It touches dialogs,
     * so it runs on the main thread.
     */
    internal fun processDeliveryDetails(response: String) {
        // The top-level status decides between the data branch and the message/title error branch.
        val jsonResult = JsonParser().parse(response).asJsonObject
        val status = jsonResult.get("status").asString

        if ("success" == status) {
            val data = jsonResult.get("data").asJsonObject
            // This inner status object shadows the outer status string for the rest of the block.
            val status = data.get("status").asJsonObject
            val deliveryStatus = status.get("delivery_status").asInt
            val statusText = status.get("status_text").asString

            when (deliveryStatus) {
                // Delivery status 3 dismisses the rider-search dialog and shows the cancelled
                // dialog with the server's cancellation_reason.
                3 -> {

                    hideDialog_riderSearch()
                    val reason = status.get("cancellation_reason").asString
                    showDialog_bookingCancelled(reason)

                }
                else -> {

                    // This covers a missing key, JSON null and an empty object. Returning ends
                    // only this call and leaves the rider-search dialog open while no
                    // rider is assigned.
                    if (data.get("assigned_rider") == null ||
                        !data.get("assigned_rider").isJsonObject ||
                        data.get("assigned_rider").toString() == "" ||
                        data.get("assigned_rider").toString() == "{}" ||
                        data.get("assigned_rider").toString() == "null") {
                        return
                    }

                    // The search dialog is dismissed only once an assigned_rider object is
                    // present.
                    hideDialog_riderSearch()

                    val pickupLat = data.get("pick_up_lat").asString
                    val pickupLng = data.get("pick_up_lng").asString

                    val assignedRider = data.get("assigned_rider").asJsonObject
                    val rider = assignedRider.get("rider").asJsonObject
                    val riderName = rider.get("first_name").asString + " " + rider.get("last_name").asString
                    val riderRating = rider.get("ed_express_rating").asString
                    // Vehicle data sits two levels down, under rider_vehicle and then
                    // assign_vehicle; a name "Bike" and plate "ABC 123" give "Bike ABC 123".
                    val vehicle = rider.get("rider_vehicle").asJsonObject.get("assign_vehicle").asJsonObject
                    val vehicleDetails = vehicle.get("vehicle_name").asString + " " + vehicle.get("plate_no").asString
                    // These stay empty strings when rider_location is absent, null or empty, and
                    // are passed on that way.
                    var riderLat = ""
                    var riderLng = ""
                    if (rider.get("rider_location") != null &&
                        rider.get("rider_location").toString() != "" &&
                        rider.get("rider_location").toString() != "{}" &&
                        rider.get("rider_location").toString() != "null") {
                        val riderLocation = rider.get("rider_location").asJsonObject
                        riderLat = riderLocation.get("latitude").asString
                        riderLng = riderLocation.get("longitude").asString
                    }

                    // No rider photo is read from the response, so an empty string is passed in
                    // its place.
                    getRiderLocationETA("", riderRating, riderName, vehicleDetails, riderLat, riderLng, pickupLat, pickupLng, mDeliveryID)
                }

            }


        } else {
            val errMsg = jsonResult.get("message").asString
            val title = jsonResult.get("title").asString
            // Uses the server's own message and title for the error dialog instead of a fixed
            // code.
            showDialog_APIError("", "", true, errMsg, title, "", "OK")
        }
    }

    /**
     * Posts RiderLocationEtaRunnable on the main thread; note that the runnable takes the rider
     * coordinates before rating and name, unlike this method's own parameter order.
     */
    internal fun getRiderLocationETA(riderPhoto : String, riderRating : String, riderName : String, vehicleDetails : String, riderLat : String, riderLng : String, pickupLat : String, pickupLng : String, deliveryID: String) {
        runOnUiThread(
            RiderLocationEtaRunnable(
                this,
                riderLat,
                riderLng,
                riderRating,
                riderName,
                vehicleDetails,
                deliveryID,
                pickupLat,
                pickupLng
            )
        )
    }

    internal fun showDialog_riderSearch(deliveryID: String) {
        // runOnUiThread runs the runnable at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(ShowDialogRiderSearchRunnable(this, deliveryID))
    }

    internal fun hideDialog_riderSearch() {
        // A null dialog throws inside the try and is only printed, so calling this before the
        // dialog exists has no effect.
        try {
            dialogRiderSearch!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    internal fun showDialog_riderFound(riderPhoto : String, riderRating : String, riderName : String, riderPlateNumber : String, eta : String, deliveryID: String) {
        // Posts ShowDialogRiderFoundRunnable so the dialog is built on the main thread whatever
        // thread calls this.
        runOnUiThread(
            ShowDialogRiderFoundRunnable(
                this,
                riderRating,
                riderName,
                riderPlateNumber,
                eta,
                deliveryID
            )
        )
    }

    internal fun hideDialog_riderFound() {
        try {
            dialogRiderFound!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    internal fun showDialog_bookingCancelled(reason : String) {
        // Posts BookingCancelledRunnable with the reason text on the main thread.
        runOnUiThread(BookingCancelledRunnable(this, reason))
    }

    internal fun hideDialog_bookingCancelled() {
        try {
            dialogBookingCancelled!!.dismiss()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only logs the returned input; no dialog result changes state here.
        Timber.d("scanQR success %s", input_data);
    }

    private fun initToolBar() {
        // ACTION_DOWN must return true to receive the matching ACTION_UP; ACTION_UP restores the
        // background and navigates back, and any other action returns false without touching the
        // background.
        edexpress_confirm_booking_toolbar_LinearLayout_left.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        edexpress_confirm_booking_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        edexpress_confirm_booking_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Clears the promo code and every price field but keeps locations, contacts, parcel and notes,
     * then saves the result so EDExpressMainActivity starts from it. JSONObject throws
     * JSONException if deliveryData is not valid JSON.
     */
    private fun initPreviousActivity() {
        val jsonRequest = JSONObject(deliveryData)
        jsonRequest.put("promo_code", "")
        jsonRequest.put("parcel_delivery_fee", "")
        jsonRequest.put("travel_fee", "")
        jsonRequest.put("sub_total", "")
        jsonRequest.put("minimum_charge", "")
        jsonRequest.put("discount_amount", "")
        jsonRequest.put("total", "")

        preference.putString("key_edexpress_delivery_data", jsonRequest.toString())

        val intent = Intent(this, EDExpressMainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        // finish removes this screen, so returning from the main activity does not come back here.
        finish()
    }

    private fun handleError(ex: Throwable){
        Timber.e(ex)
    }

    /**
     * Re-fetches the details of mDeliveryID on every resume, but only after
     * initNotificationListener has subscribed.
     */
    override fun onResume() {
        super.onResume()
        if (disposable != null) {
            initAPIGetDeliveryDetails(mDeliveryID)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any coroutines in this scope and disposes the RxBus subscription so events stop
        // reaching a destroyed activity.
        job.cancel()
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    /**
     * Back is handled on key-up through the same path as the toolbar button, and returning true
     * keeps the default back handling from also running.
     */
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
