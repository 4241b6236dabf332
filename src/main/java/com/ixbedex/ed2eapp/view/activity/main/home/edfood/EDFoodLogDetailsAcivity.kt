/*
 * Shows the full details of one food order and lets the user rate the rider or the restaurant and
 * report an issue. The launching Intent carries a JSON string whose booked_id is sent to the
 * order-details endpoint through apiInterface.parseAPI, with the response handed to
 * GetOrderDetailsLambda. setData turns an order-details object into the screen's text, the item
 * list and the rider section, and keeps the order, restaurant, rider and dispute objects for later
 * use. The rating buttons open a dialog whose submit button calls createReview, and the report
 * button forwards the kept JSON objects to ReportSelectionActivity. onCreate must set job,
 * apiInterface and preference before initGUI, because initGUI starts the first request.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.commaSeparated
import com.ixbedex.ed2eapp.util.getLocalTimeStamp
import com.ixbedex.ed2eapp.util.getOrderStatus
import com.ixbedex.ed2eapp.view.activity.report.ReportSelectionActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.iarcuschin.simpleratingbar.SimpleRatingBar

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edfood_log_details.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * Holds details of EDFood log transactions
 */

class EDFoodLogDetailsAcivity : BaseActivity(), CoroutineScope {

    //Required UI components and variables
    private val arraylist = ArrayList<Any>()
    /**
     * Assigned in initGUI. updateList reads it, so it has to exist before any order data is shown.
     */
    lateinit var adapter : BaseRecyclerViewAdapter<Any>
    /**
     * The failure handlers of getRiderReview and getMerchantReview reset these four values to
     * false and 0.0.
     */
    internal var isRiderReviewed : Boolean = false
    internal var isMerchantReviewed : Boolean = false
    internal var riderRating = 0.0
    internal var merchantRating = 0.0

    // For calling API
    private lateinit var apiInterface : ApiInterface

    // For accessing local database/storage
    internal lateinit var preference: AppPreference

    // Dialog for rating the rider
    internal var dialogRateRider: Dialog? = null

    // Dialog shown after a rating has been submitted
    internal var dialogRateSubmitted: Dialog? = null

    // For asynchronous work with coroutines
    private lateinit var job: Job
    /**
     * Coroutines started in this scope run on the main thread and are tied to job, so cancelling
     * job in onDestroy cancels them all.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    //Required variables for this activity
    internal var bookedId = ""
    /**
     * Starts as an empty JsonObject, so if the report button is pressed before details arrive,
     * every forwarded extra is the string "{}".
     */
    private var orderDetails: JsonObject = JsonObject()
    internal var restaurantDetails: JsonObject = JsonObject()
    /**
     * An empty object here means the order has no rider: setData hides the rider section and
     * showRatingDialog sends an empty rider id.
     */
    internal var riderDispatchDetails: JsonObject = JsonObject()
    private var disputeDetails: JsonObject = JsonObject()
    internal var currentOrderStatus = ""
    private var orderData: String = ""
    private var titleBarName: String = ""

    /**
     * The steps run in a fixed order: the toolbar, then initData reads the extras, then initGUI
     * parses them and fires the network request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_log_details)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initData()
        initGUI()
    }

    /**
     * Get details from previous activity
     */
    private fun initData() {

        val intent = intent
        val extras = intent.extras
        if (extras == null) {
            orderData = ""
            titleBarName = ""
        } else {
            // If the "data" key is missing, toString on the null result yields the text "null",
            // not an empty string.
            orderData = extras.getString("data").toString()

            try {
                titleBarName = extras.getString("key_titlebar_name").toString()

                // "null" is checked for the same reason. A missing title key becomes the text
                // "null", and in that case the layout's default title is kept.
                if (titleBarName != "" && titleBarName != "null") {
                    edfood_log_details_toolbar_textview_titlebar.text = titleBarName
                }
            }
            catch(e:Exception){
                // Any error while reading the title is only logged, and the screen goes on with
                // the default title.
                Timber.d("Intent Bundle Error: " + e.localizedMessage)
            }
        }
    }

    /**
     * Initialize UI components and display transaction details
     */
    private fun initGUI() {

        // Extract data from intent and assign to variables
        val parser = JsonParser()
        // orderData must be a JSON object text whose booked_id is a primitive, or parsing and
        // asString throw here.
        val jsonObj = parser.parse(orderData).asJsonObject

        Timber.d("jsonObj: %s", jsonObj)

        bookedId = jsonObj["booked_id"].asString
        // The request starts before the adapter below is created.
        getOrderDetails(bookedId)

        // Create an adapter instance of this recyclerview which contains the transaction details
        adapter = object : BaseRecyclerViewAdapter<Any>(arraylist, object : BaseRecyclerViewAdapter.OnItemClickListener<Any> {
            // Item taps are deliberately ignored; the list is display only.
            override fun onItemClick(view: View?, obj: Any) {
            }
        }) {

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                // Every row, whatever its position or content, is inflated from the same item
                // layout.
                return R.layout.child_edfood_log_details_item
            }
        }
        // Display the child RecyclerView of the transaction details
        // showing the merchant's and the order's details
        edfood_log_details_recyclerview_orders.layoutManager = LinearLayoutManager(context)
        // The list's size does not depend on its contents, so RecyclerView can skip re-measuring
        // when the data changes.
        edfood_log_details_recyclerview_orders.setHasFixedSize(true)
        edfood_log_details_recyclerview_orders.adapter = adapter

        val buttonRateMerchant = findViewById<Button>(R.id.edfood_log_details_button_rate_merchant)
        // "RESTAURANT" and "RIDER" later travel to the server unchanged as review_type.
        buttonRateMerchant.setOnClickListener {
            // Show pop-up window to rate the merchant
            showDialog_rating("RESTAURANT")
        }

        // Show pop-up window to rate the rider
        val buttonRateRider = findViewById<Button>(R.id.edfood_log_details_button_rate_rider)
        buttonRateRider.setOnClickListener {
            showDialog_rating("RIDER")
        }

        // Show Report Selection UI when the 'Report Issue' button is clicked
        val buttonReport: Button = findViewById(R.id.edfood_log_details_button_report_issue)
        buttonReport.setOnClickListener {

            val intent = Intent(context, ReportSelectionActivity::class.java)
            // Intent extras cannot carry JsonObject directly, so each object is sent as its
            // serialized text.
            intent.putExtra("key_order_data", orderDetails.toString())
            intent.putExtra("key_rider_data", riderDispatchDetails.toString())
            intent.putExtra("key_merchant_data", restaurantDetails.toString())
            intent.putExtra("key_dispute_data", disputeDetails.toString())
            startActivity(intent)
            // Override activity transition properties
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    /**
     * Call API and retrieve details of order
     */
    internal fun getOrderDetails(booked_id: String) {

        // Every failure path below hides the progress indicator before it shows the error dialog.
        showProgress()

        /* API call and response handling */
        apiInterface.parseAPI(
            preference.getString("access_code"),
            "${preference.getString("key_base_url")}/api/customer/history/details",
            "booked_id:$booked_id",
            GetOrderDetailsLambda(this, booked_id),
            { throwable ->
                println("Throwable:$throwable")
                hideProgress()
                // The error dialog always uses the fixed code "ED118", whatever throwable was
                // received.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Assign API response data to local variables so that UI can show the desired information
     */
    internal fun setData ( jsonObj : JsonObject ) {

        val parser = JsonParser()
        // "booked" must be an array. The loop re-parses each element's text into a separate object
        // and keeps only the last one. With an empty array orderGroup stays empty, so the
        // food_total lookup yields null and asJsonObject throws.
        val ordersJSONArr = jsonObj["booked"].asJsonArray
        var orderGroup = JsonObject()

        // The whole response is kept, not the chosen group, and it is what the report screen
        // receives.
        orderDetails = jsonObj
        for (objOrderGroup in ordersJSONArr) {
            orderGroup = parser.parse(objOrderGroup.toString()).asJsonObject
        }

        val orderDescription = orderGroup["food_total"].asJsonObject

        restaurantDetails = orderGroup["restaurant_details"].asJsonObject
        // A missing or non-object rider_dispatch_details falls back to an empty object, which the
        // "{}" test further down treats as no rider.
        riderDispatchDetails = try {
             orderGroup["rider_dispatch_details"].asJsonObject
        } catch (e: Exception) {
            JsonObject()
        }

        disputeDetails = orderGroup["reported_dispute"].asJsonObject

        currentOrderStatus = orderGroup["booked_status"].asString
        val transactionDate = orderGroup["booked_date"].asString
        val transactionNo = "ORDER # " + orderGroup["booked_id"].asString
        // Commas are stripped before formatting, so a value such as "1,250.00" reaches
        // commaSeparated as "1250.00".
        val amount = orderDescription["total"].asString.replace(",", "")
        val amountComma = commaSeparated(amount).asString()
        val orderStatus_temp = getOrderStatus(currentOrderStatus).asString()
        // The status line is the readable status label, then " - ", then the booked date converted
        // to local time.
        val orderStatus = orderStatus_temp + " - " + getLocalTimeStamp(transactionDate).asString()
        // A missing or JSON-null special_notes makes asString throw, which the empty catch
        // swallows, leaving "N/A".
        var riderNote = "N/A"
        try {
            riderNote = orderGroup["special_notes"].asString
        }
        catch (e:Exception) {

        }

        edfood_log_details_textview_transaction_id.text = transactionNo
        edfood_log_details_textview_amount.text = amountComma
        edfood_log_details_textview_status_date.text = orderStatus
        edfood_log_details_textview_payment_type.text = orderGroup["payment_type"].asString
        edfood_log_details_textview_merchant_address.text = restaurantDetails["restaurant_name"].asString
        edfood_log_details_textview_delivery_address.text = orderGroup["booked_location"].asString
        edfood_log_details_textview_rider_note.text = riderNote
        edfood_log_details_textview_subtotal.text = commaSeparated(orderDescription["sub_total"].asString.replace(",","")).asString()
        edfood_log_details_textview_container_fee.text = commaSeparated(orderDescription["container_fee"].asString.replace(",","")).asString()
        edfood_log_details_textview_delivery_fee.text = commaSeparated(orderDescription["delivery_fee"].asString.replace(",","")).asString()
        edfood_log_details_textview_vat_percentage.text = getString(R.string.label_vat, orderDescription["vat"].asString)
        edfood_log_details_textview_vat.text = commaSeparated(orderDescription["vat_amount"].asString.replace(",","")).asString()
        edfood_log_details_textview_service_fee.text = commaSeparated(orderDescription["service_fee"].asString.replace(",","")).asString()
        // The raw resource text is used with its " %1$s" placeholder removed instead of being
        // formatted, so no percentage appears after the label.
        edfood_log_details_textview_service_fee_percentage.text = getString(R.string.label_service_fee).replace(" %1\$s", "")

        // The discount is compared as a number after commas are removed. "0.00" is shown without a
        // sign, while "1,000.00" becomes 1000.0 and is shown with a leading "-". Text that is not
        // a number throws NumberFormatException.
        if (orderDescription["discount"].asString.replace(",","").toDouble() == 0.0) {
            edfood_log_details_textview_voucher.text = commaSeparated(orderDescription["discount"].asString.replace(",","")).asString()
        }
        else {
            edfood_log_details_textview_voucher.text = "-" + commaSeparated(orderDescription["discount"].asString.replace(",","")).asString()
        }
        edfood_log_details_textview_total.text = commaSeparated(orderDescription["total"].asString.replace(",","")).asString()

        // Clearing first keeps a reload, such as the one triggered from onDialogDismiss, from
        // appending the same items twice.
        arraylist.clear()

        val ordersArr = orderGroup["orders"]
        for (order in ordersArr.asJsonArray) {
            arraylist.add(order)
        }

        Timber.d("riderDispatchDetails: %s", riderDispatchDetails)
        // Comparing the serialized form with "{}" is how an empty object is detected. This holds
        // both for the fallback above and for an empty object sent by the server.
        if (riderDispatchDetails.toString() == "{}") {
            edfood_log_details_textview_no_rider.visibility = View.VISIBLE
            edfood_log_details_layout_rider_info_child.visibility = View.GONE
            edfood_log_details_textview_rider_info_child_title.visibility = View.GONE
        }
        else {

            edfood_log_details_textview_no_rider.visibility = View.GONE
            edfood_log_details_layout_rider_info_child.visibility = View.VISIBLE
            edfood_log_details_textview_rider_info_child_title.visibility = View.VISIBLE

            // When a rider exists, rider_info must hold first_name, last_name and plate_no as
            // primitives.
            val jsonObjRider = riderDispatchDetails["rider_info"].asJsonObject
            val riderName = jsonObjRider["first_name"].asString + " " + jsonObjRider["last_name"].asString

            val orderNum = "Order ID - $transactionNo"

            edfood_log_details_textview_no_rider.visibility = View.GONE
            edfood_log_details_layout_rider_info_child.visibility = View.VISIBLE
            edfood_log_details_textview_rider_info_child_title.visibility = View.VISIBLE
            edfood_log_details_textview_plate_no.text = jsonObjRider["plate_no"].asString
            edfood_log_details_textview_plate_rider_name.text = riderName
        }

        // The rows only change on screen after this notification, because arraylist was changed
        // directly.
        updateList()
    }

    /**
     * Check whether the rider of this order has been reviewed, then check the merchant
     */
    internal fun getRiderReview(customer_id: String, booked_order_id: String) {

        // The request fields are written as "key:value" pairs joined with "||", the same form
        // every call in this class uses.
        showProgress()

        /* API call and response handling */
        apiInterface.parseAPI(
            preference.getString("access_code"),
            "${preference.getString("key_base_url")}/api/review/check/rider",
            "customer_id:$customer_id||booked_order_id:$booked_order_id",
            GetRiderReviewLambda(this, customer_id, booked_order_id),
            { throwable ->
                println("Throwable:$throwable")

                // On failure the rider counts as not reviewed, and the merchant check still runs.
                // That call's own failure handler is what hides the progress indicator on this
                // path.
                isRiderReviewed = false
                riderRating = 0.0

                showDialog_APIError("", "", true, "ED118", "", "OK")

                getMerchantReview(customer_id, booked_order_id)
            }
        )
    }

    /**
     * Check whether the merchant of this order has been reviewed
     */
    internal fun getMerchantReview(customer_id: String, booked_order_id: String) {

        // The merchant request shares the same customer and booked order pair as the rider check.
        showProgress()

        /* API call and response handling */
        apiInterface.parseAPI(
            preference.getString("access_code"),
            "${preference.getString("key_base_url")}/api/review/check/restaurant",
            "customer_id:$customer_id||booked_order_id:$booked_order_id",
            GetMerchantReviewLambda(this),
            { throwable ->
                println("Throwable:$throwable")

                // A failed merchant check counts as not reviewed with a zero rating.
                isMerchantReviewed = false
                merchantRating = 0.0
                hideProgress()
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Submit a review of the rider or the merchant
     */
    internal fun createReview(customer_id: String, booked_order_id: String, rider_id: String, restaurant_id: String, review_type: String, rating: String, review: String) {

        // The review text is the only value passed through apiInterface.fieldValue; the ids, type
        // and rating are inserted into the field string as they are.
        showProgress()

        /* API call and response handling */
        apiInterface.parseAPI(
            preference.getString("access_code"),
            "${preference.getString("key_base_url")}/api/review/create",
            "customer_id:$customer_id||booked_order_id:$booked_order_id||rider_id:$rider_id||restaurant_id:$restaurant_id||review_type:$review_type||rating:$rating||review:${apiInterface.fieldValue(review)}",
            CreateReviewLambda(this, rating, review),
            { throwable ->
                println("Throwable:$throwable")
                hideProgress()
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Update the adapter with the new items and notify the RecyclerView to update
     */
    private fun updateList() {
        // Posting to the UI thread lets this run from network callbacks. notifyDataSetChanged
        // rebinds every row from arraylist.
        runOnUiThread {
            // Get the RecyclerView adapter and notify it to update with the new set of data
            val parser = JsonParser()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * riderId stays empty when there is no dispatch data. restaurantId is read from
     * restaurantDetails for both types, so the order details must have loaded first, or the lookup
     * on the empty default object throws.
     */
    fun showRatingDialog (type: String) {
        var riderId = ""
        if (riderDispatchDetails.toString() != "{}" && riderDispatchDetails.toString() != "" && riderDispatchDetails.toString() != null) {
             riderId = riderDispatchDetails["rider_info"].asJsonObject["id"].asString
        }

        val restaurantId : String
        val riderName : String
        if (type == "RIDER") {
            riderName = "Rider"
            restaurantId = restaurantDetails["id"].asString
        } else {
            restaurantId = restaurantDetails["id"].asString
            riderName = "Restaurant"
        }

        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_rating_review, null)
        // The dialog is only held in this local value, which the button listeners close over to
        // dismiss it.
        val dialog = AlertDialog.Builder(this).setView(view).show()

        // riderName holds only the display word, "Rider" or "Restaurant". The subtitle uses it
        // lowercased.
        view.findViewById<TextView>(R.id.dialog_rating_review_textview_title).text = getString(R.string.label_title_rate_your, riderName)
        view.findViewById<TextView>(R.id.dialog_rating_review_textview_subtitle).text = getString(R.string.label_title_rate_experience, riderName.toLowerCase())

        val btnSubmit = view.findViewById<Button>(R.id.dialog_rating_review_button_submit)
        btnSubmit.setOnClickListener {
            dialog.dismiss()

            // The dialog is closed before the request, so a failure shows the error dialog over
            // the details screen.
            createReview (
                preference.getString("user_id"),
                bookedId,
                riderId,
                restaurantId.toString(),
                type,
                view.findViewById<SimpleRatingBar>(R.id.dialog_rating_review_ratingbar).rating.toInt().toString(),
                view.findViewById<EditText>(R.id.dialog_rating_review_edittext).text.toString()
            )
        }

        val btnCancel = view.findViewById<Button>(R.id.dialog_rating_review_button_cancel)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        val ratingBar = view.findViewById<SimpleRatingBar>(R.id.dialog_rating_review_ratingbar)
        // Submit is enabled only while at least part of a star is selected. Clearing the rating
        // back to 0 disables it again.
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            view.findViewById<Button>(R.id.dialog_rating_review_button_submit).isEnabled = rating != 0f
        }
    }

    fun showDialog_rating (type: String) {
        // Wrapped in runOnUiThread so it can be called from any thread.
        this.runOnUiThread {
            showRatingDialog(type)
        }
    }

    internal fun hideDialog_rating() {
        try {
            // If the dialog is null, the !! throws, and the exception is caught and only printed.
            dialogRateRider!!.dismiss()
        }
        catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Show the popup confirming that a rating was submitted
     */
    internal fun showDialog_rateSubmitted (rating: Float, review: String) {
        // The rating is shown on the confirmation dialog's RatingBar. The dialog is stored so that
        // hideDialog_rateSubmitted can close it.
        this.runOnUiThread {
            val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_rate_submitted, null)
            dialogRateSubmitted = AlertDialog.Builder(this).setView(view).show()

            view.findViewById<RatingBar>(R.id.dialog_rate_submitted_ratingbar).rating = rating
            view.findViewById<Button>(R.id.dialog_rate_submitted_button_ok).setOnClickListener {
                hideDialog_rateSubmitted()
            }
        }
    }

    /**
     * Hide the dialog when it dismisses
     */
    internal fun hideDialog_rateSubmitted() {
        try{
            // Same guard as hideDialog_rating: a missing dialog only prints a stack trace.
            dialogRateSubmitted!!.dismiss()
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Initialize the listeners of UI components situated OUTSIDE the Dialog
     */
    private fun initToolBar () {
        val linearLayoutLeft = findViewById<LinearLayout>(R.id.edfood_log_details_toolbar_LinearLayout_left)
        // Returning true on ACTION_DOWN keeps this view receiving the rest of the gesture, so
        // ACTION_UP arrives to restore the background and close the screen.
        linearLayoutLeft.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when(motionEvent.action){
                MotionEvent.ACTION_DOWN -> {
                    findViewById<LinearLayout>(R.id.edfood_log_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<LinearLayout>(R.id.edfood_log_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The slide animation runs in the opposite direction to the one used when opening the report
     * screen.
     */
    private fun initPreviousActivity () {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope's job is cancelled after the base class has handled destruction.
        job.cancel()
    }

    /**
     * Location updates are not used on this screen.
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {

    }

    /**
     * Only the "tag_request_review_button_ok" tag reloads the order details, which re-runs setData
     * with fresh data. Other tags are ignored.
     */
    override fun onDialogDismiss( requestTag: String?, input_data: String?){
        Timber.d("scanQR success %s", input_data)
        when (requestTag){
            "tag_request_review_button_ok" -> {
                getOrderDetails(bookedId)
            }
        }
    }

    /**
     * Back is handled on key release with the same animated close as the toolbar button. Other
     * keys fall back to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        var isEventHandled = false

        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                isEventHandled = true
            }
            else -> {
                isEventHandled = super.onKeyUp(keyCode, event)
            }
        }

        return isEventHandled
    }
}
