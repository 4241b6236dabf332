/*
 * Lets the user choose a food delivery drop-off location, either from their saved favourite
 * addresses or from Google Places autocomplete predictions, and writes that choice into the stored
 * location data. On creation it reads the current delivery JSON from preferences, fills the
 * drop-off field, and fetches the favourite addresses from the backend. Only that response builds
 * the saved-place buttons and wires the text watcher and results list through setEditTextListener.
 * Each debounced edit runs loadEditTextInput, which resets modelList and starts Places searches;
 * getLocationPredictions filters and tags the returned predictions and appends them to modelList
 * for the adapter. A selection ends in getLocationDetails or getFavoriteAddressDetails, which
 * merge address, country and coordinates into key_location_data before initPreviousActivity leaves
 * the screen.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.SetLocationEDFoodAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.SearchLocation
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader
import java.net.URLEncoder
import java.text.DecimalFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import timber.log.Timber

/**
 * Also acts as a CoroutineScope whose context is tied to job, so cancelling job in onDestroy ends
 * any coroutine started in this scope.
 */
class EDFoodSetLocationActivity : BaseActivity(), CoroutineScope {

    private lateinit var recyclerView: RecyclerView
    /**
     * Rows shown by the adapter; null until the first search round, then replaced by a fresh
     * ArrayList on every round while network callbacks append to whichever list is current.
     */
    var modelList:List<SearchLocation>? = null
    var resultList: ArrayList<Any> = ArrayList()

    private val placesApiBase = "https://maps.googleapis.com/maps/api/place"
    private val typeAutocomplete = "/autocomplete"
    private val details = "/details"
    private val outJson = "/json"
    /**
     * Empty until setEditTextListener reads it from resources, which happens only after the
     * favourites response arrives.
     */
    var apiKey = ""

    /**
     * Read from the launching intent and passed on unchanged to the favourite-address and
     * save-place screens.
     */
    private var prevPage = ""
    /**
     * JSON object text read once in initData; selection handlers add drop-off fields to a copy of
     * it and store the result back under key_location_data.
     */
    var deliveryData = ""
    var timer: Timer? = null    // Timer for API for user input
    /**
     * Separate from timer: timer is the 300 ms typing debounce, and this one delays the raw-input
     * search by another 400 ms inside loadEditTextInput.
     */
    var timerLoadUnsavedAddress: Timer? = null    // Timer for API for user input
    lateinit var recyclerAdapter: SetLocationEDFoodAdapter
    lateinit var apiInterface: ApiInterface
    lateinit var preference: AppPreference
    /**
     * Text of the saved-address JSON array from the last successful favourites response; stays
     * empty if that request fails.
     */
    var mFavoriteAddressList = ""

    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Location updates from the base class are ignored on this screen.
     */
    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_set_location)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // The order matters: preference must be set before initData reads from it, and initData
        // must run before initGUI, which parses deliveryData.
        initData()
        initToolBar()
        initGUI()

        getCurrentLocation(this@EDFoodSetLocationActivity)
    }

    private fun initData() {
        val bundle = intent.extras
        prevPage = if(bundle == null) {
            ""
        } else {
            // A missing extra still becomes a string here, because calling toString on a null
            // String gives the text "null".
            bundle.getString("key_prev_page").toString()
        }
        // Prefixing with an empty string guarantees a String even when the stored value comes back
        // null.
        deliveryData = "" + preference.getString("key_location_data", "")
        Timber.d("deliveryData: " + deliveryData)
    }

    private fun initGUI() {
        // Expects deliveryData to be a JSON object containing drop_off_location, drop_off_lat and
        // drop_off_lng; if a key is absent, its value is null and the asString call throws.
        val jsonObject = JsonParser().parse(deliveryData).asJsonObject
        val dropOffLocation = jsonObject["drop_off_location"].asString
        val dropOffLat = jsonObject["drop_off_lat"].asString
        val dropOffLng = jsonObject["drop_off_lng"].asString
        findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).setText(dropOffLocation)

        // Clearing the field goes through the text watcher once it is attached, so the results
        // list hides on the next debounced run.
        findViewById<LinearLayout>(R.id.edfood_set_location_layout_clear_drop_off).setOnClickListener {
            findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).text.clear()
        }

        // This view and the two below share one action: open the favourite-address list with
        // prevPage and finish this screen.
        findViewById<LinearLayout>(R.id.edfood_set_location_Layout_favorite_address).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent =
                    Intent(this@EDFoodSetLocationActivity, EDFoodFavoriteAddressActivity::class.java)
                intent.putExtra("key_prev_page", prevPage)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        findViewById<LinearLayout>(R.id.edfood_set_location_Layout_textview_favorite_address).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent =
                    Intent(this@EDFoodSetLocationActivity, EDFoodFavoriteAddressActivity::class.java)
                intent.putExtra("key_prev_page", prevPage)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        findViewById<LinearLayout>(R.id.edfood_set_location_Layout_imageview_favorite_address).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent =
                    Intent(this@EDFoodSetLocationActivity, EDFoodFavoriteAddressActivity::class.java)
                intent.putExtra("key_prev_page", prevPage)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        val userID: String = preference.getString("user_id")
        // The search field gets no listener until this request calls back, so typing before the
        // response arrives starts no search.
        initAPIGetFavoriteAddressList(userID)
    }

    /**
     * Runs once per favourites response; the watcher captures favoriteAddressData, so later
     * searches compare against that snapshot of saved addresses.
     */
    fun setEditTextListener(favoriteAddressData: Any) {
        recyclerView = findViewById(R.id.edfood_set_location_recycleview_results)

        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.setHasFixedSize(true)

        // modelList may still be null here; the adapter gets a real list through setModelList
        // after the first search round.
        recyclerAdapter = SetLocationEDFoodAdapter(this,modelList)
        recyclerView.adapter = recyclerAdapter

        apiKey = getString(R.string.api_key)

        findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // afterTextChanged fires on every edit; each edit schedules a fresh run 300 ms
                // later.
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        loadEditTextInput(favoriteAddressData)
                    }
                }, 300) // 300 ms DELAY: wait for user to stop input to send API Call
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cancels the run scheduled by the previous edit, so only an edit followed by 300
                // ms without typing reaches loadEditTextInput.
                timer?.cancel()
            }
        })

        // Runs once right away, so the prefilled drop-off text produces results without any
        // typing.
        loadEditTextInput(favoriteAddressData)
    }

    /**
     * Called from a timer thread, so the body is posted to the UI thread. Each saved address whose
     * alias or address contains the typed text, ignoring case, starts a saved-location search with
     * its full address, and the raw text is searched as unsaved 400 ms later. Example: with input
     * "ho" and a saved entry aliased "Home" at "12 Main St", the alias matches, so "12 Main St" is
     * searched.
     */
    fun loadEditTextInput(favoriteAddressData: Any) {
        runOnUiThread {
            val parser = JsonParser()
            if (findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).text.toString() == "") {
                findViewById<LinearLayout>(R.id.edfood_set_location_layout_results).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.edfood_set_location_layout_results).visibility = View.VISIBLE
            }
            // Creating a new list instance is what lets initGoogleLocationSearch recognise and
            // drop responses from earlier rounds.
            modelList = ArrayList<SearchLocation>()
            (modelList as ArrayList<SearchLocation>).clear()

            val jsonArray: JsonArray = parser.parse(favoriteAddressData.toString()).asJsonArray
            for (i in 0 until jsonArray.size()) {
                val item = jsonArray[i].asJsonObject
                val alias = item["alias"].asString.trim()
                val address = item["address"].asString.trim()

                // Empty input counts as a match, because every string contains the empty string,
                // so all saved addresses are searched even while the results layout is hidden.
                if (!alias.contains(findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).text.toString().trim(), true)) {
                    if (address.contains(findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).text.toString().trim(), true)) {
                        initGoogleLocationSearch(address, favoriteAddressData, "key_saved_locations")
                    }
                } else {
                    initGoogleLocationSearch(address, favoriteAddressData, "key_saved_locations")
                }
            }

            // Drops a raw-input search still pending from the previous round before scheduling the
            // new one.
            timerLoadUnsavedAddress?.cancel()
            timerLoadUnsavedAddress = Timer()
            timerLoadUnsavedAddress!!.schedule(object : TimerTask() {
                override fun run() {
                    // The text is read when the timer fires, not when it was scheduled, so the
                    // search uses whatever the field holds at that moment.
                    val input = findViewById<EditText>(R.id.edfood_set_location_edittext_dropoff).text.toString()
                    initGoogleLocationSearch(input.trim(), favoriteAddressData, "key_unsaved_locations")
                }
            }, 400) // 400 ms DELAY: wait for user to stop input to send API Call
        }
    }

    /**
     * Search for Google Locations
    */
    fun initGoogleLocationSearch(searchInput: String, favoriteAddressData: Any, searchResultType: String) {

        Timber.d("Input: " + searchInput)
        // Remembers which result list was current when this request started.
        val requestList = modelList
        // Places Autocomplete request limited to country code NG, with origin and location both
        // set to the stored current latitude and longitude; the input is URL-encoded, so "12 Main
        // St" is sent as "12+Main+St".
        val url =
            StringBuilder("$placesApiBase$typeAutocomplete$outJson?key=${apiKey}&components=country:NG" +
                        "&origin=" + getCurrentLocationData("tag_current_location_latitude", this) + "," +
                        getCurrentLocationData("tag_current_location_longitude", this) +
                        "&location=" + getCurrentLocationData("tag_current_location_latitude", this) + "," +
                        getCurrentLocationData("tag_current_location_longitude", this)
                        + "&input=" + URLEncoder.encode(searchInput, "utf8"))

        // Keep the API key out of the log
        val loggedUrl = if (apiKey.isNotEmpty()) url.toString().replace(apiKey, "***") else url.toString()
        Timber.d("URL: " + loggedUrl)
        apiInterface.parseGoogle(url.toString(), { result ->
            Timber.d("GOOGLE RESULT: " + result)
            val jsonObject2 = JsonParser().parse(result).asJsonObject
            // Predictions are used only when the status is "OK"; any other status just redisplays
            // the current list.
            if (jsonObject2["status"].asString == "OK") {
                val bodyObject2 = jsonObject2["predictions"].asJsonArray
                runOnUiThread {
                    // If the user has typed again since the request, modelList is a newer list,
                    // and this stale response is discarded.
                    if (modelList === requestList) {
                        getLocationPredictions(bodyObject2, favoriteAddressData, searchResultType)
                    }
                }
            } else {
                runOnUiThread {
                    recyclerAdapter?.setModelList(modelList)
                }
            }
        }, { throwable: Throwable? ->
            println("Throwable:$throwable")
            // On a request failure an error dialog is shown and the current list is redisplayed so
            // the adapter is not left empty.
            showDialog_APIError("", "", true, "ED118", "", "OK")
            runOnUiThread{
                recyclerAdapter?.setModelList(modelList)
            }
        })
    }

    /**
     * API: Get user's favorite addresses list
     */
    private fun initAPIGetFavoriteAddressList(userID: String) {
        // The progress indicator is hidden at the start of both the success and the error
        // callback.
        showProgress()
        // The body is passed as a single "customer_id:<id>" string, in the form parseAPI takes.
        val params = "customer_id:$userID"

        val access_code: String = preference.getString("access_code")
        val url = StringBuilder("${preference.getString("key_base_url")}/api/edexpress/favorite/address/list")

        apiInterface.parseAPI(access_code, url.toString(), params, { result ->
            hideProgress()
            Timber.d("URL: /api/edexpress/favorite/address/list")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $result")
            val reader = JsonReader(StringReader(result))
            // Lenient parsing accepts response text that strict JSON rules would reject.
            reader.isLenient = true

            val jsonObject = JsonParser().parse(reader).asJsonObject
            if (jsonObject["status"].asString == "success") {
                val data = jsonObject["data"].asJsonArray
                // Stored as JSON text because the search code re-parses saved addresses from a
                // string.
                mFavoriteAddressList = data.toString()
                runOnUiThread {
                    // With no saved addresses, a text label replaces the scrolling row of buttons.
                    if (data.size() <= 0) {
                        findViewById<TextView>(R.id.edfood_set_location_textview_saved_places).visibility = View.VISIBLE
                        findViewById<HorizontalScrollView>(R.id.edfood_set_location_scrollview_saved_places_buttons).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.edfood_set_location_textview_saved_places).visibility = View.GONE
                        findViewById<HorizontalScrollView>(R.id.edfood_set_location_scrollview_saved_places_buttons).visibility = View.VISIBLE
                    }

                    // Clear previously added saved place buttons
                    findViewById<LinearLayout>(R.id.edfood_set_location_layout_saved_places_buttons).removeAllViews()

                    // Iterates backwards, so the last saved address becomes the first button in
                    // the row.
                    for (i in data.size() - 1 downTo 0) {
                        val dataObj = data[i].asJsonObject
                        val alias = dataObj["alias"].asString

                        val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val addressButton = inflater.inflate(R.layout.child_edfood_my_favorite_address_item, null)
                        val addressButtonText = addressButton.findViewById<TextView>(R.id.child_edfood_favorite_address_item_button_alias)
                        addressButtonText.text = alias

                        // Set font for alias
                        val typeface = Typeface.createFromAsset(assets, "fonts/Poppins-Regular.ttf")
                        val typefaceBold = Typeface.createFromAsset(assets, "fonts/Poppins-Bold.ttf")
                        addressButtonText.typeface = typeface

                        // Each button captures its own dataObj, so a tap applies that saved
                        // address directly without a network lookup.
                        addressButtonText.setOnClickListener(object : OnSingleClickListener() {
                           override fun onSingleClick(v: View) {
                                getFavoriteAddressDetails(dataObj.toString())
                            }
                        })

                        findViewById<LinearLayout>(R.id.edfood_set_location_layout_saved_places_buttons).addView(addressButton)
                    }
                    // Starts the search only after the buttons exist, using the full saved-address
                    // list.
                    setEditTextListener(mFavoriteAddressList)
                }
            } else {
                val message = jsonObject["message"].asString
                val title = jsonObject["title"].asString
                // Shows the message and title that came with the non-success response.
                showDialog_APIError("", "", true, message, title, "", "OK")

                findViewById<TextView>(R.id.edfood_set_location_textview_saved_places).visibility = View.VISIBLE
                findViewById<HorizontalScrollView>(R.id.edfood_set_location_scrollview_saved_places_buttons).visibility = View.GONE
                runOnUiThread{
                    // An empty JSON array keeps search working with no saved addresses, so every
                    // prediction counts as unsaved.
                    setEditTextListener("[]")
                }
            }

        }, { throwable: Throwable? ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): $throwable")
            // On a network error the same fallback runs: error dialog, no-saved-places label and
            // search with an empty saved list.
            showDialog_APIError("", "", true, "ED118", "", "OK")
            findViewById<TextView>(R.id.edfood_set_location_textview_saved_places).visibility = View.VISIBLE
            findViewById<HorizontalScrollView>(R.id.edfood_set_location_scrollview_saved_places_buttons).visibility = View.GONE
            runOnUiThread{
                setEditTextListener("[]")
            }
        })
    }

    /**
     * Converts one response's predictions into adapter rows. Saved-location searches keep only
     * predictions whose description matches a saved address and mark them isFavorite "1"; unsaved
     * searches keep only those matching no saved address and mark them "0".
     */
    fun getLocationPredictions(data: Any, favoriteAddressData: Any, searchResultType: String) {
        val jsonParser = JsonParser()
        val jsonObject2 = jsonParser.parse(data.toString())
        val bodyArray2 = jsonObject2.asJsonArray
        bodyArray2.forEachIndexed { _, element ->
            try {
                val predictionElement = element.asJsonObject
                val place_id = predictionElement["place_id"].asString
                val description = predictionElement["description"].asString

                // Get Distance
                val nf = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
                // Shows kilometres with one decimal and US grouping: 1500 meters gives 1.5 and
                // "1.5"; 1234567 meters gives 1234.567 and "1,234.6".
                nf.applyPattern("###,##0.0")
                var distance = "N/A"
                // An absent, empty, empty-object or null distance leaves the value as "N/A".
                if (predictionElement["distance_meters"] == null || predictionElement["distance_meters"].toString() == "" || predictionElement["distance_meters"].toString() == "{}" || predictionElement["distance_meters"].toString() == "null") {
                } else {
                    val distanceMeters = predictionElement["distance_meters"].asLong / 1000.0
                    distance = nf.format(distanceMeters)
                }
                // Copies the prediction into an org.json object so isFavorite and distance can be
                // added before it becomes a SearchLocation.
                val jsonObject = JSONObject(predictionElement.toString())


                val jsonObject2 = jsonParser.parse(favoriteAddressData.toString())
                val bodyArray = jsonObject2.asJsonArray
                if (searchResultType == "key_saved_locations") {

                    Timber.d("checkSimilar: " + "key_saved_locations")
                    var checkSimilar = false
                    for (i in 0 until bodyArray.size()) {
                        val item = bodyArray[i].asJsonObject

                        val address = item["address"].asString
                        // Both sides are normalised the same way before the exact comparison: "12
                        // Main St, Lagos" becomes "12+Main+St+Lagos", so only commas and spaces
                        // may differ.
                        val editTextInput = address.trim().replace(",","").replace(" ", "+")
                        val jsonResult = description.trim().replace(",","").replace(" ", "+")
                        Timber.d("checkSimilar: 0 " + editTextInput + " | " + jsonResult)
                        if (jsonResult == editTextInput) {
                            checkSimilar = true
                            Timber.d("checkSimilar: 0 " + "TRUE")
                            break
                        }
                    }

                    if (checkSimilar) {
                        Timber.d("checkSimilar: 0 getLocationDistance()")

                        jsonObject.put("isFavorite", "1")
                        jsonObject.put("distance", distance)

                        val model = SearchLocation(jsonObject.toString())
                        (modelList as ArrayList<SearchLocation>).add(model)
                        runOnUiThread { recyclerAdapter?.setModelList(modelList) }
                        // This return leaves getLocationPredictions itself, not just this element,
                        // so at most one saved prediction is added per response.
                        return
                    }
                } else if (searchResultType == "key_unsaved_locations") {

                    Timber.d("checkSimilar: " + "key_unsaved_locations")
                    var checkSimilar = false
                    for (i in 0 until bodyArray.size()) {
                        val item = bodyArray[i].asJsonObject
                        val address = item["address"].asString.trim().replace(",","").replace(" ", "+")
                        val jsonResult = description.trim().replace(",","").replace(" ", "+")

                        Timber.d("checkSimilar: 1 " + address + " | " + jsonResult)
                        if (jsonResult == address) {
                            checkSimilar = true
                            Timber.d("checkSimilar: 1 " + "TRUE")
                            break
                        } else {
                            checkSimilar = false
                        }
                    }

                    // Adds the raw-input prediction only when it equals no saved address, which
                    // keeps a saved place from showing twice in the list.
                    if (checkSimilar == false) {
                        Timber.d("checkSimilar: 1 getLocationDistance()")
                        jsonObject.put("isFavorite", "0")
                        jsonObject.put("distance", distance)
                        val model = SearchLocation(jsonObject.toString())
                        (modelList as ArrayList<SearchLocation>).add(model)
                        runOnUiThread{ recyclerAdapter?.setModelList(modelList) }
                    }
                }
            }catch (e: Exception){
                Timber.e("parseGoogle Exception $e ");
            }
        }
    }

    /**
     * Asks the Distance Matrix API for the metric distance between two addresses, normalised as in
     * the matching code, and adds the given prediction to modelList tagged by searchResultType
     * with the returned distance text.
     */
    private fun getLocationDistance(originAddress: String, destinationAddress: String, data: Any, favoriteAddressData: Any, searchResultType: String) {
        runOnUiThread {
            val jsonObject = JSONObject(data.toString())
            val url = (
                "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=" +
                        originAddress.trim().replace(",","").replace(" ", "+") +
                        "&destinations=" +
                        destinationAddress.trim().replace(",","").replace(" ", "+")
                        + "&key=" + apiKey)

            apiInterface.parseGoogle(url, { result ->
                val jsonObject2 = JsonParser().parse(result).asJsonObject
                if (jsonObject2["status"].asString == "OK") {
                    val rowsObj = jsonObject2["rows"].asJsonArray
                    // Only the first row's first element is read, matching the single origin and
                    // single destination in the request.
                    val elementObj = rowsObj[0].asJsonObject["elements"].asJsonArray
                    val distanceObj = elementObj[0].asJsonObject["distance"].asJsonObject
                    val distanceText = distanceObj["text"].asString

                    if (searchResultType == "key_saved_locations") {
                        jsonObject.put("isFavorite", "1")
                    } else {
                        jsonObject.put("isFavorite", "0")
                    }
                    jsonObject.put("distance", distanceText.toString())

                    val model = SearchLocation(jsonObject.toString())
                    (modelList as ArrayList<SearchLocation>).add(model)
                }
                // The list is redisplayed whether or not the status was "OK", so the adapter
                // always ends up with the current rows.
                runOnUiThread{ recyclerAdapter?.setModelList(modelList) }
            }, { throwable: Throwable? ->
                println("Throwable:$throwable")
                runOnUiThread{ recyclerAdapter?.setModelList(modelList) }
            })
        }
    }

    /**
     * Resolves a chosen prediction through Places Details, then stores its description, country
     * code and coordinates as the drop-off location and returns to the merchants screen; with a
     * non-OK status or a failed request nothing is stored and the screen stays.
     */
    fun getLocationDetails(data: Any) {
        Timber.d("LOCATION DETAILS: " + data.toString())
        val jsonParser = JsonParser()
        val predictionElement = jsonParser.parse(data.toString()).asJsonObject

        val description = predictionElement["description"].asString
        val place_id = predictionElement["place_id"].asString
        val url = StringBuilder("$placesApiBase$details$outJson?key=${apiKey}").append("&place_id=$place_id")

        apiInterface.parseGoogle(url.toString(), { result ->
            val jsonObject2 = jsonParser.parse(result).asJsonObject

            if (jsonObject2["status"].asString == "OK") {

                Timber.d("LOCATION DETAILS: " + result)
                val resultObj = jsonObject2["result"].asJsonObject
                val addressComponometsObj = resultObj["address_components"].asJsonArray
                var countryArea = ""
                for (i in 0 until addressComponometsObj.size()) {
                    val item = addressComponometsObj[i].asJsonObject
                    val long_name = item["long_name"].asString
                    val short_name = item["short_name"].asString

                    val typesObj = item["types"].asJsonArray
                    var checkCountry = false
                    for (i in 0 until typesObj.size()) {
                        val item = typesObj[i].asString
                        // Matching is by case-insensitive substring on each component type; if
                        // several components match, the last one's short_name wins.
                        if (item.contains("country", true))  {
                            checkCountry = true
                            break
                        }
                    }
                    if (checkCountry) {
                        countryArea = short_name
                    }
                }

                val geometryObj = resultObj["geometry"].asJsonObject
                val locationObj = geometryObj["location"].asJsonObject
                // Read as BigDecimal, so the stored strings keep the digits exactly as the
                // response gives them.
                val latitude = locationObj["lat"].asBigDecimal
                val longitude = locationObj["lng"].asBigDecimal

                // Starts from deliveryData, so fields other than the four drop-off entries carry
                // over unchanged.
                val jsonObject = JSONObject(deliveryData)
                jsonObject.put("drop_off_location", description.toString().trim())
                jsonObject.put("drop_off_area", countryArea)
                jsonObject.put("drop_off_lat", latitude.toString().trim())
                jsonObject.put("drop_off_lng", longitude.toString().trim())
                preference.putString("key_location_data", jsonObject.toString())

                runOnUiThread{
                    initPreviousActivity()
                }
            }
        }, { throwable: Throwable? -> println("Throwable:$throwable") })
    }
    
    /**
     * Opens the save-place screen with the given data and prevPage, and finishes this screen.
     */
    fun initSavePlaceActivity(data: Any) {
        val intent = Intent(getContext(), EDFoodSavePlaceActivity::class.java)
        intent.putExtra("data", data.toString())
        intent.putExtra("key_prev_page", prevPage)

        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Applies a saved address straight from its stored fields (address, country, lat, lng) with no
     * network lookup, writes the merged data to key_location_data, then returns to the merchants
     * screen.
     */
    fun getFavoriteAddressDetails(data: Any) {
        val jsonObject = JsonParser().parse(data.toString()).asJsonObject
        val addressName = jsonObject["address"].asString
        val country = jsonObject["country"].asString
        val lat = jsonObject["lat"].asString
        val lng = jsonObject["lng"].asString

        val jsonObject2 = JSONObject(deliveryData)
        jsonObject2.put("drop_off_location", addressName)
        jsonObject2.put("drop_off_area", country)
        jsonObject2.put("drop_off_lat", lat)
        jsonObject2.put("drop_off_lng", lng)
        preference.putString("key_location_data", jsonObject2.toString())

        initPreviousActivity()
    }

    /**
     * Maps the stored country code to a currency label: "MY" gives "RM", "NG" gives "NGN", "PH"
     * gives "PHP", and any other code leaves the label empty.
     */
    private fun getCountryCurrency() {
        val country = getCurrentLocationData("tag_current_location_country_code", this)
        var currency = ""
        when(country) {
            "MY" -> { currency = "RM" }
            "NG" -> { currency = "NGN" }
            "PH" -> { currency = "PHP" }
        }
        findViewById<TextView>(R.id.edpay_input_amount_textview_currency).text = currency
    }


    private fun initToolBar() {
        (findViewById<View>(R.id.edfood_set_location_toolbar_LinearLayout_left) as LinearLayout).setOnTouchListener( object:
            View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.getAction()) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edfood_set_location_toolbar_LinearLayout_left_container).setBackgroundResource(
                            R.drawable.rounded_shape_pressed
                        )
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // following ACTION_UP.
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edfood_set_location_toolbar_LinearLayout_left_container).setBackgroundResource(
                            R.drawable.rounded_shape
                        )
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Every exit path in this screen ends here: it opens the merchants screen, finishes this one,
     * and plays the reverse slide animation.
     */
    fun initPreviousActivity() {
        val intent = Intent(getContext(), EDFoodMerchantsActivity::class.java)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Cancelling the job and both timers stops pending searches from firing after the activity is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        timer?.cancel()
        timerLoadUnsavedAddress?.cancel()}

    /**
     * Dialog results are only logged on this screen.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)

    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back is handled on key release and routed through initPreviousActivity; returning
            // true stops the default back handling.
            KeyEvent.KEYCODE_BACK -> {
                this.initPreviousActivity()
                true
            }
            else -> { super.onKeyUp(keyCode, event);}
        }
    }
}
