/*
 * Shows merchants near a chosen location and opens one for ordering. A location comes in through
 * onUpdateLocation, or through a place picked from the popup, which getLocationDetails turns into
 * coordinates. getLocationAddress then reverse-geocodes those coordinates into country_code and
 * country_name and always continues into initMerchantList. initMerchantList fills arraylist and
 * arraylistSearch, and updateList sorts them by rating before the adapter redraws. Tapping a
 * merchant checks its opening days, then runs initUnplacedOrderChecker, which may loop through
 * initDeleteCartOrder before launching EDFoodMerchantItemActivity. The coordinates, country and
 * lists live in fields that these callbacks share, so each step reads what the previous one
 * stored.
 */
package com.ixbedex.ed2eapp.view.activity.mapdirections

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.SearchLocationAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.SearchLocation
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.getCurrentDay
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMerchantItemActivity
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * The coroutine scope combines job with the Main dispatcher, so it only has a live job between
 * onCreate, which creates it, and onDestroy, which cancels it.
 */
class MapDirectionsActivity : BaseActivity(), CoroutineScope {

     /**
      * Set to true once a suggestion from the popup list has been picked.
      */
     internal var isSelectPlace = false

     /**
      * job and preference are lateinit and must be assigned before the init calls, because the
      * listeners and adapters wired below read them later.
      */
     override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          setContentView(R.layout.activity_edfood_merchants)
          job = Job()
          preference = AppPreference.getInstance(this)

          initToolBar()
          initListener()

          initGUI()
     }

     /**
      * Builds two lists: a location search list that starts hidden and the merchant list that
      * starts visible. It also wires the suggestion popup and the text watchers.
      */
     private fun initGUI() {
          recyclerView = findViewById(R.id.edfood_merchants_recycleview_search_location_results)
          recyclerView.layoutManager = LinearLayoutManager(this)
          recyclerView.setHasFixedSize(true)
          // modelList is still null here, so this adapter starts without data.
          recyclerAdapter = SearchLocationAdapter(this, modelList)
          recyclerView.adapter = recyclerAdapter

          // update ui
          findViewById<LinearLayout>(R.id.edfood_merchants_layout_search_location_results).visibility = View.GONE
          findViewById<LinearLayout>(R.id.edfood_merchants_layout_merchant_list).visibility = View.VISIBLE

          // Let the window draw the system bar backgrounds.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               val window = this.window
               window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
          }
          // Read before any request is sent, because getLocationDetails and getLocationAddress
          // both append it to their query strings.
          apiKey = getString(R.string.api_key)
          // The merchant adapter is backed by arraylistSearch, the same list object that
          // initMerchantList refills and updateList sorts, so notifyDataSetChanged is enough to
          // redraw it.
          adapter = object : BaseRecyclerViewAdapter<Any>(arraylistSearch,
               object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                    override fun onItemClick(v: View, item: Any, position: Int) {
                         // check whether the merchant operates today
                         var isAvailableToday: String = "Close Today"
                         // item is a merchant JSON element, so its text is parsed again to read
                         // its fields; each merchant must carry an operating_info array.
                         val je = JsonParser().parse(item.toString())
                         val jsonArray = je.asJsonObject["operating_info"].asJsonArray
                         for (i in 0 until jsonArray.size()) {
                              // The test is a case-sensitive substring search on the whole entry's
                              // JSON text, so the day value counts as found if it appears anywhere
                              // in that entry.
                              if(jsonArray.get(i).asJsonObject.toString().contains(
                                   getCurrentDay().asString(), false)){
                                   isAvailableToday = "Open Today"
                              }
                         }
                         // A closed merchant only gets a dialog the user must dismiss with OK; an
                         // open one moves on to the pending-order check for the stored user_id.
                         when(isAvailableToday){
                              "Close Today" -> {
                                   AlertDialog.Builder(this@MapDirectionsActivity)
                                        .setTitle("Merchant is currently closed")
                                        .setMessage("Advanced orders are not yet available for this restaurant")
                                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                                        .setCancelable(false)
                                        .show()
                              }else -> {
                                   // call: initUnplacedOrderChecker
                                   initUnplacedOrderChecker(item, preference.getString("user_id"))
                              }
                         }
                    }
               }) {
               // Every row uses the same merchant layout, so viewType always refers to
               // child_edfood_merchant.
               override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
               }

               override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_edfood_merchant
               }
          }
          findViewById<RecyclerView>(R.id.edfood_merchants_recycleview).layoutManager = LinearLayoutManager(getContext())
          findViewById<RecyclerView>(R.id.edfood_merchants_recycleview).setHasFixedSize(true)
          findViewById<RecyclerView>(R.id.edfood_merchants_recycleview).adapter = adapter

          // Shows resultList in a popup under the drop-off field, 400 pixels tall and as wide as
          // its content.
          val listPopupWindow = ListPopupWindow(this)
          // add a delegate to the adapter
          val placesAdapter = ArrayAdapter<Any>(this,
               R.layout.child_results_list, resultList)
          listPopupWindow.setAdapter(placesAdapter)
          listPopupWindow.setAnchorView(findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff))
          listPopupWindow.width = ListPopupWindow.WRAP_CONTENT
          listPopupWindow.height = 400

          // add a delegate to the list items click listener
          listPopupWindow.setOnItemClickListener(object : AdapterView.OnItemClickListener {
               // Picking a suggestion closes the popup and puts its description into the drop-off
               // field, which later becomes the booked_location extra. It then resolves the item's
               // place_id into coordinates.
               override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    listPopupWindow.dismiss()
                    val je = JsonParser().parse(resultList.get(position).toString())
                    val description = je.asJsonObject["description"]
                    val description_str = description.asString
                    isSelectPlace = true
                    // Autocomplete when click list value it will load the data to the autocomplete
                    findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).setText(description_str)
                    findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).clearFocus()
                    // this operation can take the long precision $(latitude, longitude)
                    getLocationDetails(resultList[position])
                    // edittext, will not show keyboard
                    closeKeyBoard()
               }
          })

          findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff)
               .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                    }

                    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                    }

                    override fun afterTextChanged(editable: Editable) {

                    }
               })

          findViewById<EditText>(R.id.edfood_merchants_editText_search)
               .addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                    }

                    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

                    }

                    // Every edit of the search field sends a new geocode request and then a
                    // merchant request, using the last stored coordinates; before any location has
                    // arrived, both are empty strings.
                    override fun afterTextChanged(editable: Editable) {
                         // Perform query search and update the data.
                         getLocationAddress(finalLong, finalLat)
                         // requestFocus
                         findViewById<EditText>(R.id.edfood_merchants_editText_search).requestFocus()
                    }
               })
          // Hides the soft keyboard if any view already has focus when setup ends.
          val view = currentFocus
          if (view != null) {
               val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
               imm?.hideSoftInputFromWindow(view.windowToken, 0)
          }
     }

    /**
     * Stores the picked suggestion, clears the search field and asks the Place Details service for
     * the place's geometry. For example, the URL becomes PLACES_API_BASE +
     * "/details/json?key=<apiKey>&place_id=<id>".
     */
    fun getLocationDetails(data: Any) {
       clickedData = data.toString()
       findViewById<EditText>(R.id.edfood_merchants_editText_search).text.clear()
       val je = JsonParser().parse(data.toString())
       val place_id = je.asJsonObject["place_id"].asString

       //Build the request URL for the JSON response
       val requestURL = StringBuilder(PLACES_API_BASE + DETAILS + OUT_JSON)
          .append("?key=" + apiKey)
          .append("&place_id=" + place_id)

       // On status OK, the callback reads result.geometry.location, stores lat and lng as strings
       // and chains into getLocationAddress.
       apiInterface.parseGoogle(requestURL.toString(),
          { str ->
                val je = JsonParser().parse(str)
                val jo = je.asJsonObject
                val status: JsonElement = jo["status"]
                val result = status.asString
                // resultList is emptied on every response, whatever its status.
                resultList.clear()

                if (result == "OK") {
                   val geometry: JsonElement =
                      jo["result"].asJsonObject["geometry"]
                   val location = geometry.asJsonObject["location"].asJsonObject
                   // Reading as BigDecimal keeps the digits exactly as the response sent them,
                   // with no conversion through a floating-point value.
                   val lat = location["lat"].asBigDecimal
                   val lng = location["lng"].asBigDecimal
                   finalLat = lat.toString()
                   finalLong = lng.toString()
                   // get the address of the follow $(long, lat)
                   getLocationAddress(finalLong, finalLat)
                } else runOnUiThread { }
          }, {
             println("Throwable:$it")
             // Failures are printed and shown in an error dialog; the callback expects a non-null
             // throwable.
             showDialogError("request_error_dialog", it!!.localizedMessage)
          })
    }

     /**
      * Reverse-geocodes a point and then loads merchants for it. The arguments come longitude
      * first, but the query puts latitude first: longitude "121.0" with latitude "14.5" gives
      * "&address=14.5,121.0".
      */
     fun getLocationAddress(longitude: String, latitude: String) {
          val je = JsonParser()
          // Build the request URL for the JSON response
          val params = StringBuilder("?")
          params.append("key=" + apiKey)
          params.append("&address=" + latitude + "," + longitude)
          apiInterface.parseGoogle("https://maps.googleapis.com/maps/api/geocode/json" + params,
               { str ->
                    val jo = je.parse(str).asJsonObject
                    // Only the first result is read. Its country component sets both country
                    // fields, and if there is no such component, the earlier values stay.
                    if (jo["status"].asString == "OK") {
                         val results = jo["results"].asJsonArray
                         if (results.size() > 0) {
                              // read the country of the first match
                              results[0].asJsonObject["address_components"].asJsonArray.forEach {
                                   val component = it.asJsonObject
                                   // The quotes around country match only a types element equal to
                                   // country, not a longer type name that merely contains the
                                   // word.
                                   if (component["types"].toString().contains("\"country\"")) {
                                        country_code = component["short_name"].asString
                                        country_name = component["long_name"].asString
                                   }
                              }
                         }
                    }
                    // load the merchants around the position
                    initMerchantList(country_code,
                         findViewById<EditText>(R.id.edfood_merchants_editText_search).text.toString(),
                         longitude, latitude)
               },
               {
                    println("Throwable:$it")
                    showDialogError("request_error_dialog", it!!.localizedMessage)
               })
     }

     /**
      * Posts the search text and coordinates to the restaurant endpoint, using the stored access
      * code and base URL. For example, search "pizza" at longitude "121.0" and latitude "14.5"
      * becomes "search:pizza||longitude:121.0||latitude:14.5".
      */
     internal fun initMerchantList(country_code: String, search: String, longitude: String, latitude: String) {
          val params = "search:$search||longitude:$longitude||latitude:$latitude"
          // Switches back to the merchant list on the UI thread before the request is sent.
          runOnUiThread {
               findViewById<LinearLayout>(R.id.edfood_merchants_layout_search_location_results).visibility = View.GONE
               findViewById<LinearLayout>(R.id.edfood_merchants_layout_merchant_list).visibility = View.VISIBLE
          }
          apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/restaurant",
               params, { str ->
               arraylist.clear()
               arraylistSearch.clear()

               val reader = JsonReader(StringReader(str))
               // A lenient reader accepts JSON that a strict parse would reject.
               reader.isLenient = true
               val je = JsonParser()
               val jo: JsonObject = je.parse(reader).asJsonObject
               val status: JsonElement = jo["status"]
               if (status.asString == "success") {
                    val data: JsonArray = jo["data"].asJsonArray
                    Timber.d("data: %s", data)
                    // arraylist keeps the server order; arraylistSearch receives a copy that
                    // updateList then reorders for display.
                    data.forEach {
                         arraylist.add(it)
                    }
                    arraylistSearch.addAll(arraylist)
                    updateList()
               } else {

                    if (jo["code"].toString() != "" && jo["code"].toString() != null && jo["code"].toString() != "null") {
                         val code = jo["title"].asString
                    }
                    // Even on failure, the adapter is refreshed so the emptied list is drawn.
                    updateList()
               }
          }, {
               println("Throwable:$it")
               showDialogError("request_error_dialog", it!!.localizedMessage)
          })
     }

     /**
      * Sorts the displayed merchants by rating in descending order, because rating2 is compared
      * with rating1. Sorting and the adapter refresh run on the UI thread together.
      */
     private fun updateList() {
          runOnUiThread {
               val je = JsonParser()
               arraylistSearch.sortWith(Comparator { o1, o2 ->
                    val json1 = je.parse(o1.toString())
                    val rating1 = json1.asJsonObject["rating"].asString
                    val json2 = je.parse(o2.toString())
                    val rating2 = json2.asJsonObject["rating"].asString

                    // Ratings are compared as text, not numbers, so "4.5" comes before "4.0".
                    // Every merchant needs a rating field.
                    rating2.compareTo(rating1, ignoreCase = true)
               });
               adapter.notifyDataSetChanged()
          }
     }

    /**
     * Asks the server whether the customer has a pending booked order. If booked_record is "1",
     * that order is removed and the check runs again; otherwise the merchant screen opens. For
     * example: check returns "1" with a booked_id, remove succeeds, check returns another value,
     * merchant screen opens.
     */
    private fun initUnplacedOrderChecker(data: Any, customer_id: String) {
       val params = "customer_id:$customer_id"
       Timber.d("params: %s", params)
       apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/booked/check/unplaced/order",
            params, { str ->
          val reader = JsonReader(StringReader(str))
          reader.isLenient = true
          val je = JsonParser()
          val jo: JsonObject = je.parse(reader).asJsonObject
          val status: JsonElement = jo["status"]
          if (status.asString == "success") {
             val booked_record: JsonElement = jo["booked_record"]
             if (booked_record.asString == "1") {
                val booked_id: JsonElement = jo["booked_id"]
                // delete booked order
                initDeleteCartOrder(data, booked_id.asString)

             } else {
                // Passes the merchant JSON text, the drop-off field text and the country from the
                // last geocode to the next screen.
                val intent = Intent(getContext(), EDFoodMerchantItemActivity::class.java)
                intent.putExtra("data", data.toString())
                intent.putExtra("booked_location", findViewById<EditText>(R.id.edfood_merchants_edittext_dropoff).text.toString())
                intent.putExtra("country_code", country_code)
                intent.putExtra("country", country_name)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
             }

          } else {
             // On a non-success status, the server's message field is shown in the error dialog.
             val message = jo["message"].asString
             val code = jo["title"].asString
             showDialogError("request_error_dialog", message)
          }

       }, {
          println("Throwable:$it")
          showDialogError("request_error_dialog", it!!.localizedMessage)
       })
    }


     /**
      * Removes the given booked order and, on success, repeats the pending-order check with the
      * stored user_id, so the flow ends only when no booked record is reported.
      */
     private fun initDeleteCartOrder(data: Any, booked_id: String) {
        val params = "booked_id:$booked_id"
        Timber.d("params: %s", params)
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/booked/remove/order",
             params, { str ->
           val reader = JsonReader(StringReader(str))
           reader.isLenient = true
           val je = JsonParser()
           val jo: JsonObject = je.parse(reader).asJsonObject
           val status: JsonElement = jo["status"]
           if (status.asString == "success") {
              initUnplacedOrderChecker(data, preference.getString("user_id"))
           } else {
              val message = jo["message"].asString
              val code = jo["title"].asString
              showDialogError("request_error_dialog", message)
           }

        }, {
           println("Throwable:$it")
           showDialogError("request_error_dialog", it!!.localizedMessage)
        })
     }

     /**
      * Subscribes to EventMainActivity events on RxBus and hands each tag and value to
      * intentActivity. It assigns disposable, which onDestroy reads.
      */
     private fun initListener() {
          // Recieve Data from Other Fragments or Activity.
          disposable = RxBus.listen(RxEvent.EventMainActivity::class.java)
               .subscribe(Consumer {
                    Timber.d("RxBus Listener %s", it)
                    intentActivity(it.tag, it.value)
               })
     }

     /**
      * Only tag 1015 has an effect: it closes this screen. Every other tag is ignored.
      */
     private fun intentActivity(tag: Int, value: Any?) {
          val je = JsonParser()
          when (tag) {

               1015 -> {
                    finish()
               }

               else -> {

               }
          }
     }

     /**
      * The press feedback is done by hand. ACTION_DOWN returns true so that this view also
      * receives the matching ACTION_UP, which restores the background and closes the screen.
      */
     private fun initToolBar() {
          findViewById<LinearLayout>(R.id.edfood_merchants_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
               override fun onTouch(v: View?, event: MotionEvent): Boolean {

                    // if you touch the image, show that its life toutch response
                    when (event.action) {
                         MotionEvent.ACTION_DOWN -> {
                              findViewById<LinearLayout>(R.id.edfood_merchants_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                              return true
                         }
                         MotionEvent.ACTION_UP -> {
                              findViewById<LinearLayout>(R.id.edfood_merchants_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                              initPreviousActivity()
                              return true
                         }
                    }
                    return false
               }
          })
     }

     /**
      * Shared by the toolbar button and the back key, so both leave the same way.
      */
     private fun initPreviousActivity() {
          finish()
     }

     /**
      * Cancels job and disposes the RxBus subscription, so bus events no longer reach this
      * finished activity.
      */
     public override fun onDestroy() {
          super.onDestroy()
          job.cancel()
          if(!disposable.isDisposed) {
               disposable.dispose()
          }
     }

     /**
      * Only logs the dismissed dialog's input.
      */
     override fun onDialogDismiss(requestTag: String?, input_data: String?) {
          Timber.d("scanQR success %s", input_data)
     }

     /**
      * Stores the new coordinates and starts the geocode and merchant chain. A null argument
      * becomes the text "null", because toString on a null value returns that.
      */
     override fun onUpdateLocation(latitude: String?, longitude: String?) {
          Timber.d("onUpdateLocation %s, %s", latitude, longitude)
          finalLong = longitude.toString()
          finalLat = latitude.toString()
          getLocationAddress(finalLong, finalLat)
     }

     /**
      * The back key is consumed here and closes the screen; other keys get the default handling.
      */
     public override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
          when (keyCode) {
               KeyEvent.KEYCODE_BACK -> {
                    initPreviousActivity()
                    return true
               }
               else -> {
               }
          }
          return super.onKeyUp(keyCode, event)
     }

     /**
      * Created in onCreate and cancelled in onDestroy; it is the parent job in coroutineContext.
      */
     private lateinit var job: Job

     override val coroutineContext: CoroutineContext
          get() = job + Dispatchers.Main

     private var disposables: CompositeDisposable? = null
     val TAG: String = MapDirectionsActivity::class.java.simpleName

     /**
      * Holds the RxBus subscription made in initListener.
      */
     private lateinit var disposable: Disposable

     private lateinit var recyclerView: RecyclerView
     private lateinit var recyclerAdapter: SearchLocationAdapter
     private var modelList: List<SearchLocation>? = null

     /**
      * Merchants in the order the server returned them.
      */
     private var arraylist = ArrayList<Any>()
     /**
      * The sorted copy of the merchants that the merchant adapter displays.
      */
     private var arraylistSearch = ArrayList<Any>()

     lateinit var adapter: BaseRecyclerViewAdapter<Any>
     private lateinit var preference: AppPreference
     /**
      * Place suggestions shown in the popup; each item must carry description and place_id.
      */
     var resultList = ArrayList<Any>()

     internal var apiInterface = ApiInterface()

     // google api url, default
     internal var PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place"
     private var GEO_API_BASE = "https://maps.googleapis.com/maps/api/geocode"
     internal var TYPE_AUTOCOMPLETE = "/autocomplete"
     private var DETAILS = "/details"
     internal var OUT_JSON = "/json"
     /**
      * Filled from resources in initGUI and sent as the key parameter on each Google request.
      */
     internal var apiKey = ""
     /**
      * Set by getLocationAddress from the first geocode result and forwarded as extras when a
      * merchant screen opens.
      */
     internal var country_code = ""
     internal var country_name = ""
     /**
      * The last picked suggestion, stored as text.
      */
     private var clickedData = ""
     /**
      * The last known coordinates as strings, set by onUpdateLocation or by a Place Details
      * response. The search-field watcher and getLocationAddress reuse them.
      */
     private var finalLong = ""
     private var finalLat = ""
}
