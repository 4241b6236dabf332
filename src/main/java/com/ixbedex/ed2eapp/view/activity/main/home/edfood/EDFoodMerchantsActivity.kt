/*
 * Shows food merchants near a drop-off point and leads the user from a picked merchant to its item
 * screen. onCreate reads a stored location JSON string, and initGUI puts its drop-off text in the
 * field and passes its coordinates (or finalLong/finalLat) to getLocationAddress. onResume runs
 * the permission and location-settings check once, and onUpdateLocation geocodes the first device
 * fix while the drop-off field is still blank. initMerchantList posts the search and coordinates,
 * and displayList sorts and shows the result. A merchant pick arrives over RxBus and goes through
 * the opening-hours check, then through initUnplacedOrderChecker and initDeleteCartOrder until no
 * unplaced booking is left.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.SearchLocationAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.SearchLocation
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.getCurrentDay
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class EDFoodMerchantsActivity : BaseActivity(), CoroutineScope {

    val tag: String = EDFoodMerchantsActivity::class.java.simpleName

    private var recyclerAdapter: SearchLocationAdapter? = null
    private var modelList: List<SearchLocation>? = null
    private lateinit var preference: AppPreference
    private val apiInterface = ApiInterface()
    lateinit var adapter: BaseRecyclerViewAdapter<Any>
    private lateinit var disposable: Disposable

    /**
     * arraylistSearch backs the adapter built in initGUI, and updateList sorts it in place before
     * notifying that adapter.
     */
    internal var arraylist = ArrayList<Any>()
    internal var arraylistSearch = ArrayList<Any>()
    /**
     * Cleared on every place-details response, before its status is checked.
     */
    var resultList = ArrayList<Any>()

    /**
     * Joined in getLocationDetails into the Places details URL, for example placesApiBase +
     * "/details" + "/json" followed by the key and place_id query.
     */
    private var placesApiBase = "https://maps.googleapis.com/maps/api/place"
    private var typeAutocomplete = "/autocomplete"
    private var details = "/details"
    private var outJson = "/json"
    /**
     * Loaded from a string resource in onCreate before initGUI runs, because initGUI already
     * builds geocode URLs with it.
     */
    private var apiKey = ""
    /**
     * Sent as extras to EDFoodMerchantItemActivity when the user moves on past the unplaced-order
     * check.
     */
    var countryCode = ""
    var countryName = ""
    private var clickedData = ""
    /**
     * Coordinates kept as strings: filled from place details in getLocationDetails or from the
     * device fix in onUpdateLocation, and used as the fallback when the stored drop-off has no
     * coordinates.
     */
    var finalLong = ""
    var finalLat = ""
    /**
     * JSON object text that must carry drop_off_location, drop_off_area, drop_off_lat and
     * drop_off_lng; a missing key makes Gson's get return null and the following asString call
     * throw.
     */
    internal var locationData = ""

    internal var isSelectPlace = false
    /**
     * Lets onUpdateLocation act on only one location update; it is cleared the first time that
     * method gets past its check.
     */
    private var isFirstLoad = true

    private lateinit var recyclerView: RecyclerView

    /**
     * Makes onResume start the permission and settings flow only once; initAppPermission resets it
     * so the check runs again on the next resume.
     */
    private var isLocationRequested = false

    var dialogDisclosure: Dialog? = null

    private lateinit var job: Job
    /**
     * Coroutines started in this scope run on the main thread and are all cancelled when onDestroy
     * cancels job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    var timer: Timer? = null

    /**
     * The order matters: apiKey and preference must be set before initData and initGUI, since
     * initGUI parses locationData and builds geocode URLs with the key at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_merchants)

        // Created before anything can launch a coroutine, because coroutineContext reads this
        // lateinit field.
        job = Job()
        apiKey = getString(R.string.api_key)
        preference = AppPreference.getInstance(this)
        initToolBar()
        // Subscribes to RxBus before the UI is built; onDestroy disposes the subscription stored
        // here.
        initListener()

        // initialize data
        initData()
        initGUI()

        // Left true so that the first location update reaching onUpdateLocation may still fill in
        // the address.
        isFirstLoad = true
    }

    private fun initData() {
        // initialize data

        // initialize from previous activity (shared preference)
        locationData = "" + preference.getString("key_location_data", "")
    }

    /**
     * Puts the stored drop-off text in the field, then geocodes with the stored coordinates when
     * both are non-empty, else with finalLong/finalLat, which at this point in onCreate still hold
     * their initial values.
     */
    private fun initFirstSetLocation() {
        val jsonObject = JsonParser().parse(locationData).asJsonObject
        val dropOffLoc = jsonObject.get("drop_off_location").asString
        val dropOffArea = jsonObject.get("drop_off_area").asString
        val dropOffLat = jsonObject.get("drop_off_lat").asString
        val dropOffLng = jsonObject.get("drop_off_lng").asString
        runOnUiThread {
            findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).setText(dropOffLoc)
        }
        if (dropOffLat != "" && dropOffLng != "") {
            // Longitude comes first in this call: stored lat "14.6" and lng "121.0" become
            // getLocationAddress("121.0", "14.6").
            getLocationAddress(dropOffLng, dropOffLat)
        }
        else {
            getLocationAddress(finalLong, finalLat)
        }
    }

    private fun initGUI() {
        // initialize gui

        initFirstSetLocation()

        recyclerView = findViewById<RecyclerView>(R.id.edfood_merchants_recycleview)

        // Starts with the search-results panel hidden and the merchant list shown;
        // initMerchantList switches them the same way.
        val layoutList = findViewById<LinearLayout>(R.id.edfood_merchants_layout_search_location_results)
        layoutList.visibility = View.GONE
        val layoutMerchantsList = findViewById<LinearLayout>(R.id.edfood_merchants_layout_merchant_list)
        layoutMerchantsList.visibility = View.VISIBLE

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS only exists from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // The first adapter is bound to arraylistSearch; displayList later puts a new adapter on
        // the same RecyclerView, after which updateList's notify on this one no longer reaches the
        // screen.
        adapter = object : BaseRecyclerViewAdapter<Any>(arraylistSearch, InitGuiItemClickListener()) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edfood_merchant
            }
        }
        findViewById<RecyclerView>(R.id.edfood_merchants_recycleview).layoutManager = LinearLayoutManager(this.context)
        findViewById<RecyclerView>(R.id.edfood_merchants_recycleview).setHasFixedSize(true)

        // rv adapter
        findViewById<RecyclerView>(R.id.edfood_merchants_recycleview).adapter = adapter

        val searchText = findViewById<EditText>(R.id.edfood_merchants_editText_search)
        searchText.addTextChangedListener(SearchTextWatcher(this))

        // set-location click
        findViewById<LinearLayout>(R.id.edfood_merchants_layout_dropoff).setOnClickListener(
            object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    val i = Intent(this@EDFoodMerchantsActivity, EDFoodSetLocationActivity::class.java)
                    i.putExtra("key_prev_page", "key_edexpress_page_drop_off")
                    startActivity(i)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        )
        // edittext click
        findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).setOnClickListener(
            object : OnSingleClickListener() {
                override fun onSingleClick(v: View) {
                    val i = Intent(this@EDFoodMerchantsActivity, EDFoodSetLocationActivity::class.java)
                    i.putExtra("key_prev_page", "key_edexpress_page_drop_off")
                    startActivity(i)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }
        )

        // if editext is focused, hide soft input
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }

    }

    /**
     * Takes a place prediction whose string form is JSON with place_id and asks the Places details
     * endpoint for it. On status OK it stores the result's geometry.location as finalLat/finalLong
     * and reverse-geocodes them. Any other status does nothing, and a network error shows the
     * shared API error dialog.
     */
    fun getLocationDetails(data: Any) {
        clickedData = data.toString()

        // clear the contents of search field
        val searchText = findViewById<EditText>(R.id.edfood_merchants_editText_search)
        // Clears the search field first, so the search text is gone before the details request
        // returns.
        searchText.text.clear()

        val parser = JsonParser()
        val jsonObject = parser.parse(data.toString()).asJsonObject
        val placeId = jsonObject.get("place_id").asString

        val builder = StringBuilder(placesApiBase + details + outJson)
            .append("?key=$apiKey")
            .append("&place_id=$placeId")

        apiInterface.parseGoogle(
            builder.toString(),
            {
                response: String? ->
                val jsonObj = parser.parse(response).asJsonObject
                val status = jsonObj["status"].asString
                resultList.clear()
                if (status == "OK") {
                    val resultJsonObject = jsonObj.get("result").asJsonObject

                    val geometryObject = resultJsonObject.get("geometry").asJsonObject
                    val locObject = geometryObject.get("location").asJsonObject
                    // asBigDecimal keeps the digits as sent, so 14.5995124 turns into the string
                    // "14.5995124" without float rounding.
                    val lat = locObject.get("lat").asBigDecimal
                    val lng = locObject.get("lng").asBigDecimal

                    finalLong = lng.toString()
                    finalLat = lat.toString()

                    getLocationAddress(finalLong,finalLat)
                }
                else {
                    runOnUiThread { }
                }
            },
            {
                error: Throwable? ->
                println("Throwable:$error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Builds a Geocoding request with latitude first in the query, although the method takes
     * longitude first: ("121.0", "14.6") gives address=14.6,121.0. A successful response is handed
     * to GeocodeResponseHandler together with this activity, the URL builder, the parser and both
     * coordinates.
     */
    fun getLocationAddress(longitude : String, latitude : String) {
        Timber.d("getLocationAddress()")
        val parser = JsonParser()
        val builder = StringBuilder("https://maps.googleapis.com/maps/api/geocode/json")
            .append("?key=$apiKey")
            .append("&address=$latitude,$longitude")

        // geocode the coordinates
        apiInterface.parseGoogle(
            builder.toString(),
            GeocodeResponseHandler(this, builder, parser, longitude, latitude),
            {
                error: Throwable? ->
                println("Throwable:$error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }
    /**
     * Sends the search and coordinates as one pipe-joined string, e.g.
     * search:pizza||longitude:121.0||latitude:14.6. Kotlin templates write a null argument as the
     * text null. The reply goes to MerchantListResponseHandler along with the same params string.
     */
    fun initMerchantList(search : String?, longitude : String?, latitude : String?) {
        val params = StringBuilder()
            .append("search:$search")
            .append("||longitude:$longitude")
            .append("||latitude:$latitude")
            .toString()

        // Goes through runOnUiThread, so the panel switch works whichever thread calls this
        // method.
        runOnUiThread {
            val layoutList = findViewById<LinearLayout>(R.id.edfood_merchants_layout_search_location_results)
            layoutList.visibility = View.GONE
            val layoutMerchantsList = findViewById<LinearLayout>(R.id.edfood_merchants_layout_merchant_list)
            layoutMerchantsList.visibility = View.VISIBLE
        }

        // The URL is the stored key_base_url plus /api/restaurant, and the stored access_code is
        // passed as the first argument.
        apiInterface.parseAPI(
            preference.getString("access_code"),
            StringBuilder()
                .append(preference.getString("key_base_url"))
                .append("/api/restaurant")
                .toString(),
            params,
            MerchantListResponseHandler(this, params),
            {
                error: Throwable? ->
                println("Throwable:$error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }
    /**
     * Sorts the caller's list in place with DistanceComparator, wraps that same list in a new
     * adapter and puts it on the RecyclerView. All of this runs on the UI thread, so the list is
     * not changed while the view reads it.
     */
    fun displayList(temp_array_list: ArrayList<Any>) {
        runOnUiThread {
            val parser = JsonParser()
            temp_array_list.sortWith(DistanceComparator(parser))

            val adapter1 = object : BaseRecyclerViewAdapter<Any>(temp_array_list, DisplayListItemClickListener()) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }

                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_edfood_merchant
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(this@EDFoodMerchantsActivity.context)
            recyclerView.setHasFixedSize(true)

            // rv adapter
            recyclerView.adapter = adapter1
        }
    }

    /**
     * Decides whether the merchant is open now from its operating_info entries. If it is closed, a
     * dialog is shown; if it is open, the flow goes on to the unplaced-order check.
     */
    private fun loadClickedMerchantItem(data: Any) {
        val parser = JsonParser()
        // Stays "Close Today" when no entry matches today, and each matching entry overwrites it,
        // so the last match decides.
        var status = "Close Today"
        val jsonObj = parser.parse(data.toString()).asJsonObject
        val jsonArray = jsonObj.get("operating_info").asJsonArray

        for (i in 0 until jsonArray.size()) {
            // Matches by searching the whole entry's JSON text for the current-day string, not by
            // comparing one field.
            if ((jsonArray[i].asJsonObject.toString()).contains(getCurrentDay().asString())) {
                val jsonArray2 = JsonParser().parse(jsonArray[i].toString()).asJsonObject
                val opening = jsonArray2.get("opening").asString
                val closing = jsonArray2.get("closing").asString

                // Formats the device clock in the default zone and parses it back, then formats
                // that instant as HH:mm:ss in the Africa/Lagos zone, so hours are compared in that
                // zone's local time.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                val cal = Calendar.getInstance()
                val currentDateTime = dateFormat.format(cal.time)

                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                formatter.timeZone = TimeZone.getDefault()
                val date: Date = formatter.parse(currentDateTime)
                val formatter2 = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                formatter2.timeZone = TimeZone.getTimeZone("Africa/Lagos")
                val gmtTime = formatter2.format(date)

                Timber.d("CURRENT TIME - $currentDateTime/$gmtTime - ($opening - $closing)")

                // All three times are parsed with the same pattern and no date, so they share a
                // day and the comparisons see only the time of day. For example, with opening
                // 22:00:00 and closing 02:00:00, 23:30:00 is open and 03:00:00 is closed.
                val currentTime: Date = SimpleDateFormat("HH:mm:ss").parse(gmtTime)
                val openingTime: Date = SimpleDateFormat("HH:mm:ss").parse(opening)
                val closingTime: Date = SimpleDateFormat("HH:mm:ss").parse(closing)
                // The range is half-open. With opening 08:00:00 and closing 20:00:00, 08:00:00 and
                // 19:59:59 count as open, but 20:00:00 counts as closed.
                // When closing is earlier than opening, the hours run past midnight.
                val isOpen = if (closingTime.compareTo(openingTime) < 0)
                    (currentTime.compareTo(openingTime) >= 0) || (currentTime.compareTo(closingTime) < 0)
                else
                    (currentTime.compareTo(openingTime) >= 0) && (currentTime.compareTo(closingTime) < 0)
                status = if (isOpen) "Open Today" else "Close Today"
            }
        }

        if (status == "Close Today") {
            showDialog_main("", "", true,
                "Merchant is currently closed",
                "Advanced orders are not yet available for this restaurant",
                "",
                "OK"
            )
        }
        else {
            // check if unplaced order still present
            val customerId = preference.getString("user_id")
            // The whole merchant JSON travels on so that it can be passed to the item screen once
            // the booking check is done.
            initUnplacedOrderChecker(data, customerId)
        }
    }

    /**
     * Sorts arraylistSearch with updateListComparator on the UI thread. If sorting throws, the
     * error is logged and the adapter is still notified with the list in its current order.
     */
    private fun updateList() {
        runOnUiThread {
            try {
                val parser = JsonParser()
                arraylistSearch.sortWith(updateListComparator(parser))
            } catch (ex : Exception) {
                Timber.d("RESTO ERROR: ${ex.localizedMessage}")
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Asks the server whether this customer has an unplaced booking. If booked_record is "1", that
     * booking is deleted, and initDeleteCartOrder then calls this method again, so the two repeat
     * until none is reported. Only then does EDFoodMerchantItemActivity open, and this activity
     * stays underneath it.
     */
    private fun initUnplacedOrderChecker(data: Any, customer_id: String) {
        val params = StringBuilder()
            .append("customer_id:$customer_id")
            .toString()
        Timber.d("params: %s", params)
        apiInterface.parseAPI(
            preference.getString("access_code"),
            StringBuilder()
                .append(preference.getString("key_base_url"))
                .append("/api/booked/check/unplaced/order")
                .toString(),
            params,
            {
                response: String? ->
                val reader = JsonReader(StringReader(response))
                // The lenient reader lets Gson accept loosely formed JSON in the reply.
                reader.isLenient = true
                val parser = JsonParser().parse(reader)
                val jsonArray = parser.asJsonObject
                if (jsonArray.get("status").asString == "success") {
                    if (jsonArray.get("booked_record").asString == "1") {
                        val booked_id = jsonArray.get("booked_id").asString
                        initDeleteCartOrder(data, booked_id)
                    }
                    else {
                        // go to next page
                        val intent = Intent(this@EDFoodMerchantsActivity.context, EDFoodMerchantItemActivity::class.java)
                        intent.putExtra("data", data.toString())
                        intent.putExtra("booked_location", findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).text.toString())
                        intent.putExtra("country_code", countryCode)
                        intent.putExtra("country", countryName)
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                }
                else {
                    // On a non-success status the server's own message and title are shown.
                    showDialog_APIError("", "", true, jsonArray.get("message").asString, jsonArray.get("title").asString, "", "OK")
                }
            },
            {
                error: Throwable? ->
                println("Throwable:$error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Removes the given booking. On success it runs the unplaced-order check again with the
     * current user_id, so a second leftover booking is found as well.
     */
    private fun initDeleteCartOrder(data: Any, booked_id: String) {
        // delete cart order api call
        val params = StringBuilder()
            .append("booked_id:$booked_id")
            .toString()
        Timber.d("params: %s", params)
        apiInterface.parseAPI(
            preference.getString("access_code"),
            StringBuilder()
                .append(preference.getString("key_base_url"))
                .append("/api/booked/remove/order")
                .toString(),
            params,
            {
                response: String? ->
                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val parser = JsonParser().parse(reader)
                val jsonArray = parser.asJsonObject
                if (jsonArray.get("status").asString == "success") {
                    // re:check
                    val customerId = preference.getString("user_id")
                    initUnplacedOrderChecker(data, customerId)
                }
                else {
                    showDialog_APIError("", "", true, jsonArray.get("message").asString, jsonArray.get("title").asString, "", "OK")
                }
            },
            {
                error: Throwable? ->
                println("Throwable:$error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun showDialog_disclosure() {
        runOnUiThread(DisclosureRunnable(this))
    }
    /**
     * If dialogDisclosure is null or dismissing it throws, the exception is caught and its stack
     * trace printed.
     */
    fun hideDialog_disclosure() {
        try {
            dialogDisclosure!!.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun initListener() {
        // Every EventMainActivity posted on RxBus while this activity lives is passed to
        // intentActivity.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe({
            Timber.d("RxBus Listener %s", it)
            intentActivity(it.tag, it.value)
        })
    }

    private fun intentActivity(tag : Int, value : Any?) {
        Timber.d("intentActivity $tag : $value")
        // Tag 1018 checks and opens the merchant given as value, tag 1015 closes this screen, and
        // any other tag is ignored.
        when (tag) {
            1018 -> loadClickedMerchantItem(value.toString())
            1015 -> {
                finish()
            }
        }
    }

    private fun initToolBar() {

        // left button
        findViewById<LinearLayout>(R.id.edfood_merchants_toolbar_LinearLayout_left)
            .setOnTouchListener(object : View.OnTouchListener {
                // Returning true on ACTION_DOWN is what lets the view receive the matching
                // ACTION_UP. The pressed background is set on down, and on up it is reset and the
                // activity finishes.
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            findViewById<LinearLayout>(R.id.edfood_merchants_toolbar_LinearLayout_left_container)
                                .setBackgroundResource(R.drawable.rounded_shape_pressed)
                            return true // if you want to handle the touch event
                        }
                        MotionEvent.ACTION_UP -> {
                            findViewById<LinearLayout>(R.id.edfood_merchants_toolbar_LinearLayout_left_container)
                                .setBackgroundResource(R.drawable.rounded_shape)
                            initPreviousActivity()
                            return true // if you want to handle the touch event
                        }
                    }
                    return false
                }
            })
    }

    private fun initPreviousActivity() {
        // finish activity
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Without permissions, the disclosure dialog is shown first. With them, the settings check
        // and the current-location request are both started.
        if (isLocationRequested == false) {
            isLocationRequested = true
            // check device if location permission and fine is granted
            if (!checkPermissions()) {
                showDialog_disclosure()
            }
            else {
                displayLocationSettingsRequest(this)
                getCurrentLocation(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels the coroutine scope and drops the RxBus subscription so that later events no
        // longer reach this activity.
        job.cancel()
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the settings button's tag opens the app settings page.
        when (requestTag){
            "request_button_go_to_settings" -> initAppPermission()
        }
    }

    /**
     * Opens this app's details page in system settings and clears isLocationRequested, so coming
     * back re-runs the check in onResume.
     */
    private fun initAppPermission() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        isLocationRequested = false
    }

    /**
     * Asks for high accuracy, a 10000 ms interval and a 5000 ms fastest interval.
     * setAlwaysShow(true) asks for the settings dialog to be shown. The client is disconnected in
     * the callback, and RESOLUTION_REQUIRED opens the system dialog with request code 44.
     */
    private fun displayLocationSettingsRequest(context: Context) {
        Timber.d("displayLocationSettingsRequest()")
        val googleApiClient = GoogleApiClient.Builder(context).addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 10000
        locationRequest.fastestInterval = (10000 / 2).toLong()

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            googleApiClient.disconnect()
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> // All location settings are satisfied. The client can initialize location requests here.
                    Timber.i("All location settings are satisfied.")
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                    Timber.i("Location settings are not satisfied. Show the user a dialog to upgrade location settings ")
                    try {
                        // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                        status.startResolutionForResult(this@EDFoodMerchantsActivity, 44)
                    }
                    catch (e: IntentSender.SendIntentException) {
                        Timber.i("PendingIntent unable to execute request.")
                    }

                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    Timber.i("Location settings are inadequate, and cannot be fixed here. Dialog not created.")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-requests the location only for request code 44 with RESULT_OK and a non-null data
        // intent.
        if ((requestCode == 44) && (resultCode == Activity.RESULT_OK) && data != null) {
            getCurrentLocation(this)
        }
    }

    /**
     * Acts only when the drop-off field is blank and isFirstLoad is still set. The device fix is
     * stored in finalLong/finalLat, but stored drop-off coordinates, when both are present, are
     * geocoded in its place.
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        val dropoffText = findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).text.toString()
        if ((dropoffText.trim().toString().equals("", ignoreCase = true)) && (isFirstLoad)) {
            isFirstLoad = false

            Timber.d("onUpdateLocation %s, %s", latitude, longitude)

            finalLong = longitude.toString()
            finalLat = latitude.toString()

            val jsonObject = JsonParser().parse(locationData).asJsonObject
            val dropOffLat = jsonObject.get("drop_off_lat").asString
            val dropOffLng = jsonObject.get("drop_off_lng").asString

            if (dropOffLat != "" && dropOffLng != "") {
                getLocationAddress(dropOffLng, dropOffLat)
            }
            else {
                getLocationAddress(finalLong, finalLat)
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // The back key finishes the activity, and returning true consumes the event.
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    }
}
