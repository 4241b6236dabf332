/*
 * Lets the user change the pickup or drop-off address of an express delivery whose details are
 * kept as a JSON string in preferences. onCreate reads the previous page and that JSON, shows the
 * matching field, and requests the customer's favorite address list from the backend.
 * setEditTextListener then sets up the result list and both text watchers around that list. Typed
 * input goes to the Google Places autocomplete endpoint, and getLocationPredictions turns each
 * prediction into a SearchLocation marked as favorite or not, pushing the growing modelList to the
 * adapter. Picking a favorite writes its address and coordinates back into the stored JSON and
 * returns to EDExpressMainActivity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.SetLocationAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.SearchLocation
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Timer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject
import timber.log.Timber

/**
 * Acts as its own CoroutineScope, so coroutines launched from it run on the main thread and end
 * with the activity.
 */
class EDExpressSetLocationActivity : BaseActivity(), CoroutineScope {

    /**
     * Created in onCreate and cancelled in onDestroy; reading coroutineContext before onCreate
     * throws because the field is lateinit.
     */
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    internal lateinit var preference: AppPreference
    internal lateinit var apiInterface: ApiInterface
    internal lateinit var recyclerAdapter: SetLocationAdapter
    private lateinit var recyclerView: RecyclerView
    var resultList: ArrayList<Any> = ArrayList()
    /**
     * Starts as null and is handed to the adapter as is; getLocationPredictions casts it to
     * ArrayList and appends to it, so it must hold a list before results arrive.
     */
    internal var modelList: MutableList<SearchLocation>? = null
    /**
     * Both timers are cancelled in onDestroy if they are set; nothing in this class assigns them.
     */
    internal var timer: Timer? = null
    internal var timerLoadUnsavedAddress: Timer? = null
    /**
     * The endpoint pieces are concatenated: placesApiBase + typeAutocomplete + outJson gives the
     * .../place/autocomplete/json URL used for search, and details swaps in /details for place
     * lookups.
     */
    private var placesApiBase = "https://maps.googleapis.com/maps/api/place"
    private var typeAutocomplete = "/autocomplete"
    private var details = "/details"
    private var outJson = "/json"
    /**
     * Stays empty until setEditTextListener reads it from resources, so no Places request should
     * be built before that call.
     */
    internal var apiKey = ""
    /**
     * Selects which field is edited and which keys getFavoriteAddressDetails overwrites; it is
     * also forwarded to the favorite and save-place screens.
     */
    internal var prevPage = ""
    /**
     * Raw JSON of the current delivery; initGUI and getFavoriteAddressDetails both depend on it.
     */
    internal var deliveryData = ""
    internal var mFavoriteAddressList = ""

    /**
     * The order matters: initData must run before initGUI, because initGUI parses deliveryData and
     * branches on prevPage.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_set_location)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
        initToolBar()
        initGUI()
        getCurrentLocation(this)
    }

    private fun initData() {
        val extras = intent.extras
        if (extras == null) {
            prevPage = ""
        } else {
            // If the extra is missing, getString returns null and Kotlin's toString on null yields
            // the text "null", so prevPage becomes "null" and initGUI takes its default pickup
            // branch.
            prevPage = extras.getString("key_prev_page").toString()
        }

        deliveryData = preference.getString("key_edexpress_delivery_data", "").toString()
        Timber.d("deliveryData: " + deliveryData)
    }

    /**
     * Expects deliveryData to be a JSON object holding all six pick_up_ and drop_off_ location
     * keys as strings; a missing key makes get return null, and the asString call then throws
     * during onCreate.
     */
    private fun initGUI() {
        //set pickup info
        val parser = JsonParser()
        val deliveryDataObj = parser.parse(deliveryData).asJsonObject
        val pickupLocation = deliveryDataObj.get("pick_up_location").asString
        val pickupLat = deliveryDataObj.get("pick_up_lat").asString
        val pickupLng = deliveryDataObj.get("pick_up_lng").asString
        val dropoffLocation = deliveryDataObj.get("drop_off_location").asString
        val dropoffLat = deliveryDataObj.get("drop_off_lat").asString
        val dropoffLng = deliveryDataObj.get("drop_off_lng").asString

        //show/hide info
        if (prevPage == "key_edexpress_page_drop_off") {
            //show dropoff
            findViewById<LinearLayout>(R.id.edexpress_set_location_layout_pickup).visibility = View.GONE
            findViewById<LinearLayout>(R.id.edexpress_set_location_layout_dropoff).visibility = View.VISIBLE
            // Only the field for the page being edited is shown and prefilled with the stored
            // address.
            findViewById<EditText>(R.id.edexpress_set_location_edittext_dropoff).setText(dropoffLocation)
        } else if (prevPage == "key_edexpress_page_pick_up") {
            //show pickup
            findViewById<LinearLayout>(R.id.edexpress_set_location_layout_pickup).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.edexpress_set_location_layout_dropoff).visibility = View.GONE
            findViewById<EditText>(R.id.edexpress_set_location_edittext_pickup).setText(pickupLocation)
        } else {
            //show pickup
            findViewById<LinearLayout>(R.id.edexpress_set_location_layout_pickup).visibility = View.VISIBLE
            // Any prevPage other than the drop-off key, including "null", gets the same pickup
            // screen as the explicit pickup branch.
            findViewById<LinearLayout>(R.id.edexpress_set_location_layout_dropoff).visibility = View.GONE
            findViewById<EditText>(R.id.edexpress_set_location_edittext_pickup).setText(pickupLocation)
        }

        findViewById<LinearLayout>(R.id.edexpress_set_location_layout_clear_pick_up).setOnClickListener({
            // Clearing the text is an edit, so it also reaches the text watcher once
            // setEditTextListener has added it.
            findViewById<EditText>(R.id.edexpress_set_location_edittext_pickup).text.clear()
        })
        findViewById<LinearLayout>(R.id.edexpress_set_location_layout_clear_drop_off).setOnClickListener({
            findViewById<EditText>(R.id.edexpress_set_location_edittext_dropoff).text.clear()
        })

        //favorite address
        findViewById<LinearLayout>(R.id.edexpress_set_location_Layout_favorite_address).setOnClickListener(object : OnSingleClickListener() {
            // All three favorite-address rows open the same screen with the same prevPage. Each
            // one finishes this activity, so going back does not return here.
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressSetLocationActivity, EDExpressFavoriteAddressActivity::class.java)
                intent.putExtra("key_prev_page", prevPage)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })
        findViewById<LinearLayout>(R.id.edexpress_set_location_Layout_textview_favorite_address).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressSetLocationActivity, EDExpressFavoriteAddressActivity::class.java)
                intent.putExtra("key_prev_page", prevPage)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })
        findViewById<LinearLayout>(R.id.edexpress_set_location_Layout_imageview_favorite_address).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(this@EDExpressSetLocationActivity, EDExpressFavoriteAddressActivity::class.java)
                intent.putExtra("key_prev_page", prevPage)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })
        // GET FAVORITE ADDRESS LIST - API INIT
        val user_id: String = preference.getString("user_id")
        // Starts the backend request for saved addresses; the handlers that receive its result are
        // given this activity.
        initAPIGetFavoriteAddressList(user_id)
    }

    /**
     * Must run before any search, because it creates recyclerAdapter and sets apiKey, which
     * initGoogleLocationSearch and getLocationPredictions use. favoriteAddressData is the favorite
     * list JSON, shared by both watchers and the load task.
     */
    internal fun setEditTextListener(favoriteAddressData: Any) {
        recyclerView = findViewById<View>(R.id.edexpress_set_location_recycleview_results) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Tells RecyclerView that content changes do not alter its own size, which avoids relayout
        // of the parent on each update.
        recyclerView.setHasFixedSize(true)
        recyclerAdapter = SetLocationAdapter(this, modelList)
        recyclerView.adapter = recyclerAdapter
        apiKey = getString(R.string.api_key)

        //--- EDITTEXT SEARCH PICKUP ---
        findViewById<EditText>(R.id.edexpress_set_location_edittext_pickup).addTextChangedListener(EDExpressSetLocationTextWatcherOne(this, favoriteAddressData))

        //--- EDITTEXT SEARCH DROPOFF ---
        findViewById<EditText>(R.id.edexpress_set_location_edittext_dropoff).addTextChangedListener(EDExpressSetLocationTextWatcherTwo(this, favoriteAddressData))

        // load unsaved address
        loadEditTextInput(favoriteAddressData)
    }

    internal fun loadEditTextInput(favoriteAddressData: Any) {
        // runOnUiThread runs the task at once when called on the main thread, and otherwise posts
        // it there.
        runOnUiThread(EDExpressSetLocationLoadTask(this, favoriteAddressData))
    }

    /**
     * Restricts results to Nigeria through components=country:NG. origin lets the service return
     * distance_meters for each prediction, which getLocationPredictions converts, and location
     * biases results toward the current position.
     */
    internal fun initGoogleLocationSearch(searchInput: String, favoriteAddressData: Any, searchResultType: String) {
        Timber.d("Input: " + searchInput)
        val s = StringBuilder(placesApiBase + typeAutocomplete + outJson)
        s.append("?key=" + apiKey)
        s.append("&components=country:NG")
        //SET ORIGIN LOCATION FOR LOCATION DISTANCE CALCULATION
        s.append("&origin=" + getCurrentLocationData("tag_current_location_latitude", this) + "," + getCurrentLocationData("tag_current_location_longitude", this))
        s.append("&location=" + getCurrentLocationData("tag_current_location_latitude", this) + "," + getCurrentLocationData("tag_current_location_longitude", this))
        // Form encoding turns the input "Lekki Phase 1" into Lekki+Phase+1 and escapes characters
        // such as & so they cannot break the query.
        s.append("&input=" + URLEncoder.encode(searchInput, "utf8"))
        Timber.d("URL: " + s.toString())
        val urlString = s.toString()
        //REQUEST FOR SEARCH LOCATION
        apiInterface.parseGoogle(urlString, PlaceSearchResponseHandler(this, favoriteAddressData, searchResultType), PlaceSearchErrorHandler(this))
    }

    // GET FAVORITE ADDRESS LIST - API CALL
    private fun initAPIGetFavoriteAddressList(user_id: String) {
        showProgress()
        // For user id 42 the request body is "customer_id:42"; the access token and base URL are
        // read from preferences.
        val InputParam = "customer_id:" + user_id
        val access_token = preference.getString("access_code")

        val url = StringBuilder()
        apiInterface.parseAPI(access_token, url.append(preference.getString("key_base_url")).append("/api/edexpress/favorite/address/list").toString(),
                InputParam, FavoriteAddressListRequestHandler(this, InputParam), FavoriteAddressListErrorHandler(this))
    }

    @SuppressLint("DefaultLocale")
    internal fun getLocationPredictions(data: Any, favoriteAddressData: Any, searchResultType: String) {

        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonArray
        Timber.d("SEARCH MO TO: " + json)

        val lenJson = json.size()
        // Each prediction is handled inside its own try, so a malformed item is logged and skipped
        // without stopping the rest.
        for (i in 0 until lenJson) {
            try {
                val obj = json.get(i).asJsonObject
                val id = obj.get("place_id").asString
                val description = obj.get("description").asString

                // Get Location Distance Data
                var distance: String = "N/A"
                // Locale.US keeps '.' as the decimal mark and ',' as the grouping mark whatever
                // the device locale.
                val formatter = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                formatter.applyPattern("###,##0.0")

                // A missing, empty or null distance_meters keeps "N/A". Otherwise 12345 becomes
                // 12.345 km and is formatted as "12.3", and 1234567 becomes "1,234.6".
                if (obj.get("distance_meters") != null && obj.get("distance_meters").toString() != "" && obj.get("distance_meters").toString() != "{}" && obj.get("distance_meters").toString() != "null") {
                    //convert meters to kilometers
                    val distanceMeters = obj.get("distance_meters").asLong
                    val DistanceKM = (distanceMeters / 1000.0)
                    distance = formatter.format(DistanceKM)
                }

                val prediction = JSONObject(obj.toString())

                // The favorite list is parsed again for every prediction.
                val mGfavoriteAddressArray = parser.parse(favoriteAddressData.toString()).asJsonArray

                // key_saved_locations keeps only predictions that match a favorite, and
                // key_unsaved_locations keeps only those that match none. Any other type adds
                // nothing.
                if (searchResultType == "key_saved_locations") {
                    //get favorite address if similar
                    Timber.d("checkSimilar: key_saved_locations")
                    var isChecked: Boolean = false
                    for (j in 0 until mGfavoriteAddressArray.size()) {
                        val gobj = mGfavoriteAddressArray.get(j).asJsonObject
                        val storedFavoriteName = gobj.get("address").asString

                        // USE STORED FAVORITE LOCATION
                        var storedAddress: String = storedFavoriteName

                        //REMOVE COMMAS AND REPLACE SPACES WITH +
                        storedAddress = storedAddress.trim().replace(",", "").replace(" ", "+")
                        // Both sides are normalized the same way, e.g. "Lekki, Lagos " becomes
                        // "Lekki+Lagos"; the comparison stays exact and case-sensitive.
                        val inputAddress: String = description.trim().replace(",", "").replace(" ", "+")

                        //COMPARE FAVORITE LOCATION TO INPUT ITEM
                        Timber.d("checkSimilar: 0 " + storedAddress + " | " + inputAddress)
                        if (inputAddress == storedAddress) {
                            Timber.d("checkSimilar: 0 TRUE")
                            isChecked = true
                            break
                        }
                    }

                    if (isChecked) {
                        Timber.d("checkSimilar: 0 getLocationDistance()")
                        // isFavorite and distance are added to the raw prediction, so the
                        // SearchLocation carries them inside its JSON string.
                        prediction.put("isFavorite", "1")
                        prediction.put("distance", distance)
                        val searchLocation = SearchLocation(prediction.toString())
                        (modelList as ArrayList<SearchLocation>).add(searchLocation)
                        // The adapter is updated through runOnUiThread, so it is touched on the
                        // main thread whichever thread delivers the response.
                        runOnUiThread {
                            recyclerAdapter.setModelList(modelList)
                        }
                        // This break leaves the outer prediction loop, so in saved mode at most
                        // one matching prediction is added per response.
                        break
                    }
                }

                if (searchResultType == "key_unsaved_locations") {
                    //get favorite address if similar
                    Timber.d("checkSimilar: key_unsaved_locations")
                    var isChecked: Boolean = false
                    for (j in 0 until mGfavoriteAddressArray.size()) {
                        val gobj = mGfavoriteAddressArray.get(j).asJsonObject
                        val storedFavoriteName = gobj.get("address").asString

                        // USE STORED FAVORITE LOCATION
                        var storedAddress: String = storedFavoriteName

                        //REMOVE COMMAS AND REPLACE SPACES WITH +
                        storedAddress = storedAddress.trim().replace(",", "").replace(" ", "+")
                        val inputAddress: String = description.trim().replace(",", "").replace(" ", "+")

                        //COMPARE FAVORITE LOCATION TO INPUT ITEM
                        Timber.d("checkSimilar: 1 " + storedAddress + " | " + inputAddress)
                        if (inputAddress == storedAddress) {
                            Timber.d("checkSimilar: 1 TRUE")
                            isChecked = true
                            break
                        }
                    }

                    if (!isChecked) {
                        Timber.d("checkSimilar: 1 getLocationDistance()")
                        // Predictions that match no favorite get isFavorite "0". They are appended
                        // in response order, and the adapter is refreshed after each one.
                        prediction.put("isFavorite", "0")
                        prediction.put("distance", distance)
                        val searchLocation = SearchLocation(prediction.toString())
                        (modelList as ArrayList<SearchLocation>).add(searchLocation)
                        runOnUiThread {
                            recyclerAdapter.setModelList(modelList)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure on one item, such as a missing place_id, is only logged.
                Timber.e("parseGoogle Exception " + e + " ")
            }
        }
    }

    private fun getLocationDistance(originAddress: String, destinationAddress: String, data: Any,
                                    favoriteAddressData: Any, searchResultType: String) {
        this@EDExpressSetLocationActivity.runOnUiThread(DistanceRequestTask(this, data, originAddress, destinationAddress, searchResultType))
    }

    /**
     * Looks up full place details by place_id; the description and parser are handed to the
     * response handler.
     */
    fun getLocationDetails(data: Any) {
        Timber.d("LOCATION DETAILS: " + data)
        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonObject
        val description = json.get("description").asString
        val id = json.get("place_id").asString
        // Gives a URL of the form .../place/details/json?key=...&place_id=<id>; the id is appended
        // without encoding.
        val url = StringBuilder(placesApiBase + details + outJson)
                .append("?key=" + apiKey)
                .append("&place_id=" + id)

        val apiUrl = url.toString()

        apiInterface.parseGoogle(apiUrl, LocationDetailsResponseHandler(this, parser, description), LocationDetailsErrorLogger)
    }

    /**
     * Passes the chosen item's JSON and prevPage to the save-place screen, then closes this
     * activity.
     */
    fun initSavePlaceActivity(data: Any) {
        val mIntent = Intent(getContext(), EDExpressSavePlaceActivity::class.java)
        mIntent.putExtra("data", data.toString())
        mIntent.putExtra("key_prev_page", prevPage)
        startActivity(mIntent)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Requires address, country, lat and lng as strings, and stores country under the matching
     * _area key. When prevPage is neither page key, the JSON is saved back unchanged before
     * leaving.
     */
    fun getFavoriteAddressDetails(data: Any) {
        val parser = JsonParser()
        val json = parser.parse(data.toString()).asJsonObject
        val address = json.get("address").asString
        val country = json.get("country").asString
        val lat = json.get("lat").asString
        val lng = json.get("lng").asString

        val jsonInput = JSONObject(deliveryData)

        if (prevPage == "key_edexpress_page_drop_off") {
            jsonInput.put("drop_off_location", address)
            jsonInput.put("drop_off_area", country)
            jsonInput.put("drop_off_lat", lat)
            jsonInput.put("drop_off_lng", lng)
        } else if (prevPage == "key_edexpress_page_pick_up") {
            jsonInput.put("pick_up_location", address)
            jsonInput.put("pick_up_area", country)
            jsonInput.put("pick_up_lat", lat)
            jsonInput.put("pick_up_lng", lng)
        }

        // The delivery JSON is stored first, and only then is the main screen started and this
        // activity finished.
        preference.putString("key_edexpress_delivery_data", jsonInput.toString())
        initPreviousActivity()
    }

    /**
     * Maps the current country code to a currency label: "MY" shows "RM", and an unlisted code
     * such as "US" leaves the label empty.
     */
    private fun getCountryCurrency() {
        var currency: String = ""
        when(getCurrentLocationData("tag_current_location_country_code", this)) {
            "PH" -> currency = "PHP"
            "NG" -> currency = "NGN"
            "MY" -> currency = "RM"
        }

        //--- show currency --
        findViewById<TextView>(R.id.edpay_input_amount_textview_currency).text = currency
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initToolBar() {
        val mLeftLayout = findViewById<LinearLayout>(R.id.edexpress_set_location_toolbar_LinearLayout_left)
        // ACTION_DOWN shows the pressed background and returns true so the later ACTION_UP is
        // delivered here; ACTION_UP restores the background and navigates back. Other actions
        // return false.
        mLeftLayout.setOnTouchListener { v, event ->
            val action = event.action
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<LinearLayout>(R.id.edexpress_set_location_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<LinearLayout>(R.id.edexpress_set_location_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    /**
     * Starts a new EDExpressMainActivity rather than popping the back stack, finishes this one,
     * and slides in the reverse direction.
     */
    internal fun initPreviousActivity() {
        val mIntent = Intent(getContext(), EDExpressMainActivity::class.java)
        startActivity(mIntent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Cancelling job stops every coroutine started in this scope; each timer is cancelled only
        // if it is set.
        job.cancel()
        timer?.cancel()
        timerLoadUnsavedAddress?.cancel()
    }


    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only logs the dismissed dialog's data; nothing on this screen reacts to it.
        Timber.d("scanQR success %s", input_data)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {

    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is handled on release by returning to the main screen; all other keys get
        // the default handling.
        when (keyCode){
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }
}
