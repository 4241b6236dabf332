/*
 * Shows one restaurant's menu screen, built from the JSON object passed in the "data" extra: a
 * header (photo, name, distance, description, today's closing time), a rating line, a tab bar of
 * menu categories kept in step with a list of category rows, and a cart summary bar. onCreate
 * calls initGUI, which fills the header and starts two requests: the order check and the rating
 * lookup. The order check's response loads the menu, and the menu response requests the cart when
 * an open order exists. bookedId, cart_total and the three lists are shared by these callbacks, UI
 * work runs in coroutines on job plus the main dispatcher, and onResume repeats the order check.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.getCurrentDay
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edfood_merchant_items.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class EDFoodMerchantItemActivity: BaseActivity(), CoroutineScope {

    /**
     * Parent of every coroutine launched from API callbacks; it is cancelled in onDestroy, which
     * also cancels blocks that have not yet run.
     */
    private lateinit var job: Job
    private lateinit var apiInterface: ApiInterface
    lateinit var preference : AppPreference

    lateinit var adapter: BaseRecyclerViewAdapter<Any>
    /**
     * RxBus subscription set in initListener, which onCreate calls after initGUI; onDestroy
     * disposes it.
     */
    private lateinit var disposable: Disposable

    /**
     * Raw menu item objects from the latest menu response, kept in server order.
     */
    var arraylist = ArrayList<Any>()
    /**
     * Distinct category names in first-seen order, with one tab per entry, so tab index i and list
     * row i name the same category.
     */
    var categories = ArrayList<Any>()
    /**
     * Backing list of the adapter, holding one category group per row; it is cleared and refilled
     * in place so the adapter keeps the same list.
     */
    var sortedArraylist = ArrayList<Any>()
    /**
     * Booked order id from the order check; an empty value means no open order for this
     * restaurant, and the cart request and the abandon event are then skipped.
     */
    var bookedId : String = ""
    private var restaurant_data = ""
    var country_name : String? = ""
    private var booked_location : String? = ""
    private var restaurantId : String = ""
    /**
     * Cart total from the cart response; together with bookedId it decides whether leaving the
     * screen logs the abandon event.
     */
    var cart_total : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_merchant_items)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initGUI()
        initListener()
    }

    @SuppressLint("SetTextI18n")
    private fun initGUI(){
        val getIntent = intent
        // The extras and the "data" JSON object string are required; without extras the non-null
        // assertion throws.
        val bundle = getIntent.extras!!

        // Kept as the raw string so the more-info screen gets the same JSON; a missing key would
        // become the text "null".
        restaurant_data = bundle.getString("data").toString()
        booked_location = bundle.getString("booked_location")
        val jsonObj = JsonParser().parse(bundle.getString("data")).asJsonObject

        Timber.d("jsonObj: %s",jsonObj)
        Timber.d("booked_location: %s",booked_location)

        country_name = bundle.getString("country")

        // Falls back to the default merchant image when the key is missing, holds JSON null or
        // holds an empty object.
        if (jsonObj.get("restaurant_photo") != null
            && jsonObj.get("restaurant_photo").toString() != ""
            && jsonObj.get("restaurant_photo").toString() != "{}"
            && jsonObj.get("restaurant_photo").toString() != "null") {

            val url = jsonObj["restaurant_photo"].asString
            Glide.with(this)
                .load(url)
                .into(edfood_merchant_item_imageview_display)
        }
        else {
            Glide.with(this).load(R.drawable.ic_default_merchant).into(edfood_merchant_item_imageview_display)
        }

        // Every row uses the category layout and binds one entry of sortedArraylist; row clicks do
        // nothing here, and item selection arrives through RxBus instead.
        adapter = object : BaseRecyclerViewAdapter<Any>(sortedArraylist, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
            override fun onItemClick(view: View, item: Any, pos: Int) {
            }
        }) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edfood_menu_category
            }
        }

        edfood_merchant_item_recyclerview.layoutManager = LinearLayoutManager(getContext())
        edfood_merchant_item_recyclerview.setHasFixedSize(true)
        edfood_merchant_item_recyclerview.adapter = adapter

        // Keeps the tab indicator on the category of the first visible row; this works because row
        // i and tab i share the same index.
        edfood_merchant_item_recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = edfood_merchant_item_recyclerview.layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount

                Timber.d("totalItemCount $totalItemCount")

                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                Timber.d("firstVisibleItemPosition $firstVisibleItemPosition")

                val lastItem = firstVisibleItemPosition + visibleItemCount

                Timber.d("lastItem $lastItem")

                // setScrollPosition moves the indicator without selecting the tab, so
                // onTabSelected is not fired and the list is not scrolled back.
                edfood_merchant_item_tablayout_view.setScrollPosition(firstVisibleItemPosition, 0f, true)
            }
        })

        val name = jsonObj["restaurant_name"].asString
        val distance = jsonObj["distance_from_customer"].asString
        val description = jsonObj["short_description"].asString
        val decimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
        decimalFormat.roundingMode = RoundingMode.HALF_UP
        val new_distance: String = decimalFormat.format(distance.toDouble())
        val _new_distance = new_distance.toDouble()

        edfood_merchant_item_textview_name.text = name
        edfood_merchant_item_textview_distance.text = "${_new_distance.toString()} mi"
        edfood_merchant_item_textview_description.text = description

        val operating_info = jsonObj["operating_info"].asJsonArray
        var closing_time = ""
        var date = ""

        // Each entry whose JSON text contains today's value from getCurrentDay overwrites
        // closing_time, so the last match wins. With no match, closing_time stays empty.
        for (i in 0 until operating_info.size()) {
            if(operating_info[i].asJsonObject.toString().contains(getCurrentDay().asString())) {
                closing_time = operating_info[i].asJsonObject["closing"].asString
            }
        }

        // Converts 24-hour text to 12-hour text, for example "21:30:00" becomes "9:30 PM". An
        // unparsable or empty closing_time throws ParseException, which is caught here, and the
        // label then reads "Closing at " with no time.
        val df = SimpleDateFormat("HH:mm:ss", Locale.US)
        try {
            val closeTime = df.parse(closing_time)
            val newformat = SimpleDateFormat("h:mm a", Locale.US)
            date = newformat.format(closeTime).uppercase(Locale.ROOT)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        edfood_merchant_item_textview_closing_time.text = "Closing at $date"

        restaurantId = jsonObj["restaurant_id"].asString
        // restaurantId must be set before these calls and before onResume reuses it. The order
        // check and the rating request run independently, and the menu is loaded only from the
        // order check's callback.
        initGetOrderID(preference.getString("user_id"),restaurantId)
        initAPIGetRatingReviews(restaurantId)

        // bookedId is read at click time, so the cart screen gets the value from the latest order
        // check.
        edfood_merchant_item_layout_cart_items.setOnClickListener {
            val intent = Intent(getContext(), EDFoodCartActivity::class.java)
            intent.putExtra("booked_location", booked_location)
            intent.putExtra("country", country_name)
            intent.putExtra("booked_id", bookedId)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        edfood_merchant_item_textview_more_info.setOnClickListener{
            val intent = Intent(getContext(), EDFoodMoreInfoActivity::class.java)
            intent.putExtra("data", restaurant_data)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    private fun initListener(){
        // Reacts to EventMainActivity events posted on the bus by other screens, passing each
        // event's tag and value to intentActivity.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {
            Timber.d("RxBus Listener %s",it)
            intentActivity(it.tag, it.value)
        }
    }

    /**
     * Tag 1008 opens the item details screen, passing the event value's text as the item data
     * along with the location, restaurant and booked order. Tag 1015 closes this screen, and any
     * other tag is ignored.
     */
    private fun intentActivity(tag: Int, value: Any){
        when (tag) {
            1008 -> {
                val intent = Intent(getContext(), EDFoodItemDetailsActivity::class.java)
                intent.putExtra("booked_location", booked_location)
                intent.putExtra("restaurant_id", restaurantId)
                intent.putExtra("data", value.toString())
                intent.putExtra("booked_id", bookedId)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            1015 -> {
                finish()
            }
        }
    }

    /**
     * Rebuilds the tab bar from scratch on each menu load, with each tab labelled by the text of
     * its category entry.
     */
    fun initTabs(data: ArrayList<Any>) {
        Timber.d("initTabs %s",data.size)
        this@EDFoodMerchantItemActivity.runOnUiThread {
            edfood_merchant_item_tablayout_view.removeAllTabs()

            for(i in data) {
                edfood_merchant_item_tablayout_view.addTab(edfood_merchant_item_tablayout_view.newTab().setText(i.toString()))
            }

            // Clearing first leaves exactly one selection listener even though the menu reloads on
            // every onResume. The listener is attached only after the tabs are added, so the
            // automatic selection of the first added tab does not scroll the list.
            edfood_merchant_item_tablayout_view.clearOnTabSelectedListeners()
            edfood_merchant_item_tablayout_view.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Jumps the list to the row whose index equals the tab's index, which is that
                    // tab's category group.
                    edfood_merchant_item_recyclerview.layoutManager?.scrollToPosition(tab.position)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })

            // The TabLayout's first child is the strip holding one view per tab; each tab view
            // gets one pixel of padding on the left and right.
            val vg = edfood_merchant_item_tablayout_view.getChildAt(0) as ViewGroup
            val tabsCount = vg.childCount
            for (j in 0 until tabsCount) {
                val vgTab = vg.getChildAt(j)
                vgTab.setPadding(1, 0, 1, 0)
            }
        }
    }

    private fun initAPIGetRatingReviews(restaurant_id: String) {
        Timber.d("initAPIGetRatingReviews() triggered")

        // Parameters are passed to parseAPI as key:value pairs joined by "||".
        val params = "review_type:RESTAURANT||reviewee_id:$restaurant_id"
        val apiName = "/api/review"

        Timber.d("params: %s",params)

        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + apiName,
            params,
            { response: String ->
                launch(Dispatchers.Main) {
                    val reader = JsonReader(StringReader(response))
                    reader.isLenient = true

                    val parser = JsonParser()
                    val jsonObject = parser.parse(reader).asJsonObject

                    val status = jsonObject.get("status").asString

                    if(status == "success") {
                        val data = jsonObject.get("data").asJsonObject

                        // If reading the average as a string throws, it is read as a number
                        // instead, for example 4.5 gives "4.5 rating". The second read is not
                        // guarded.
                        val rating = (try {
                            data["average_rating"].asString + " rating"
                        }
                        catch(e:Exception) {
                            data["average_rating"].asDouble.toString() + " rating"
                        })

                        val review = (try {
                            data["review_count"].asString + " review(s)"
                        }
                        catch(e:Exception) {
                            data["review_count"].asDouble.toString() + " review(s)"
                        })

                        edfood_merchant_item_textview_rating.text = rating
                        edfood_merchant_item_textview_review.text = review
                    }
                    else {
                        // For any status other than success, the server's own message and title
                        // are shown in the error dialog.
                        val message = jsonObject.get("message").asString
                        val title = jsonObject.get("title").asString

                        this@EDFoodMerchantItemActivity.showDialog_APIError("", "",
                            true, message, title, "", "OK")
                    }
                }
            },
            { error: Throwable? ->
                println("Throwable:$error")
                // Transport failures show the error dialog with the fixed code ED118 as its
                // message.
                this@EDFoodMerchantItemActivity.showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    fun initMerchantMenu(restaurant_id: String) {
        Timber.d("initMerchantMenu() triggered")

        val params = "restaurant_id:$restaurant_id"
        val apiName = "/api/restaurant/food"

        Timber.d("params: %s",params)

        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + apiName,
            params,
            { response: String ->
                launch(Dispatchers.Main) {
                    val reader = JsonReader(StringReader(response))
                    reader.isLenient = true

                    val parser = JsonParser()
                    try {
                        val jsonRootObject = parser.parse(reader).asJsonObject
                        val status = jsonRootObject.get("status").asString

                        if (status == "success") {
                            // All three lists are cleared only after a success status, so a failed
                            // reload leaves the previous menu on screen.
                            categories.clear()
                            arraylist.clear()
                            sortedArraylist.clear()

                            val jsonArray: JsonArray = jsonRootObject.get("data").asJsonArray
                            val cat_arraylist = ArrayList<String>()
                            cat_arraylist.clear()

                            for (i in 0 until jsonArray.size()) {
                                // An element that is not an object or has no category is logged
                                // and skipped, so a bad item does not stop the others from
                                // loading.
                                try {
                                    val jsonObject: JsonObject = jsonArray.get(i).asJsonObject

                                    val category = jsonObject.get("category").asString

                                    cat_arraylist.add(category)
                                    arraylist.add(jsonObject)
                                } catch (e: Exception) {
                                    Timber.e("cashback Exception $e ")
                                }
                            }

                            // distinct keeps the first occurrence of each category, so tab order
                            // follows the first appearance of each category in the response.
                            categories.addAll(cat_arraylist.distinct())

                            // Tabs are built before the groups exist, but both follow the same
                            // categories order, so their indexes line up.
                            initTabs(categories)

                            // group the menu items under their category
                            for (c in categories) {
                                // Builds one group per category with every item whose category
                                // matches, each stored as its JSON text. For example, items in
                                // Drinks, Mains and Drinks give two rows: Drinks with items 1 and
                                // 3, and Mains with item 2. Every item is parsed again once per
                                // category.
                                val cat_obj = JSONObject()
                                val cat_arr = JSONArray()
                                cat_obj.put("category", c)

                                for (a in arraylist) {
                                    val categor = parser.parse(a.toString()).asJsonObject.get("category") as JsonElement

                                    val category = categor.asString

                                    if (category == c) {
                                        cat_arr.put(a.toString())
                                    }
                                }

                                cat_obj.put("data",cat_arr)
                                sortedArraylist.add(cat_obj)
                            }

                            updateList()

                            // The cart is requested only after the menu is shown and only when the
                            // order check found a booked order and a country name was passed in.
                            if (bookedId != "" && country_name != null) {
                                initGetCartOrderList(preference.getString("user_id"), bookedId, country_name!!)
                            }
                        } else {
                            val message = jsonRootObject.get("message").asString
                            val title = jsonRootObject.get("title").asString

                            this@EDFoodMerchantItemActivity.showDialog_APIError("","",
                                true, message, title, "", "OK")
                        }
                    } catch (exception: RuntimeException) {
                        this@EDFoodMerchantItemActivity.showDialog_APIError("", "", true,
                            "The server response could not be read. Please try again.", "Something went wrong!", "","OK")
                        FirebaseCrashlytics.getInstance().setCustomKey("parse_error", response)
                    }
                }
            },
            { error: Throwable? ->
                println("Throwable:$error")
                this@EDFoodMerchantItemActivity.showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun initGetOrderID(customer_id: String,restaurant_id: String){
        Timber.d("initGetOrderID() triggered")

        val params = "customer_id:$customer_id||restaurant_id:$restaurant_id"
        val apiName = "/api/order/check"

        Timber.d("params: %s",params)

        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + apiName,
            params,
            { response: String ->
                launch(Dispatchers.Main) {
                    val reader = JsonReader(StringReader(response))
                    reader.isLenient = true

                    val parser = JsonParser()
                    try {
                        val jsonObject = parser.parse(reader).asJsonObject

                        val status = jsonObject.get("status").asString

                        // The menu is requested on every readable response, whatever its status,
                        // before bookedId is updated in this block. The menu callback reads
                        // bookedId later, when its own response is handled.
                        initMerchantMenu(restaurant_id)

                        if (status == "success") {
                            // A success status means an open order exists, so the cart bar is
                            // shown and the booked order id is stored. Any other status clears
                            // bookedId and hides the bar.
                            edfood_merchant_item_layout_cart_items.visibility = View.VISIBLE
                            val data = jsonObject.get("data").asJsonObject as JsonObject
                            bookedId = data["booked_order_id"].asString
                        } else {
                            bookedId = ""
                            edfood_merchant_item_layout_cart_items.visibility = View.GONE
                        }
                    }
                    catch(exception: RuntimeException){
                        this@EDFoodMerchantItemActivity.showDialog_APIError("","",
                            true, "The server response could not be read. Please try again.", "Something went wrong!", "","OK")
                        FirebaseCrashlytics.getInstance().setCustomKey("parse_error", response)
                    }
                }
            },
            { error: Throwable? ->
                println("Throwable:$error")
                this@EDFoodMerchantItemActivity.showDialog_APIError("","", true, "ED118", "", "OK")
            })
    }

    fun initGetCartOrderList(customer_id: String, booked_id: String, country_name: String) {
        // distance_km is always sent as 1 and the country comes from the caller.
        val params = "customer_id:$customer_id||country_name:$country_name||distance_km:1||booked_id:$booked_id"
        val apiName = "/api/order/cart"

        Timber.d("params: %s",params)

        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + apiName,
            params,
            { response: String ->
                val reader = JsonReader(StringReader(response))
                reader.isLenient = true

                val parser = JsonParser()
                try {
                    // Parsing and the status check run on the callback's thread, and only the view
                    // updates below are moved to the main dispatcher.
                    val jsonObject = parser.parse(reader).asJsonObject

                    // A missing status becomes empty text, which is not "fail", so the cart is
                    // still shown.
                    val status = if (jsonObject.get("status") == null) {
                        ""
                    } else {
                        jsonObject.get("status").asString as String
                    }

                    launch(Dispatchers.Main) {
                        if (status != "fail") {
                            val original_sub_total = if (jsonObject.get("original_sub_total").asString == null) {
                                ""
                            } else {
                                jsonObject.get("original_sub_total").asString
                            }
                            val total = jsonObject.get("total").asString as String

                            cart_total = "$total"

                            edfood_merchant_item_textview_cart_amount.text = "$original_sub_total"

                            val orders = jsonObject.get("order").asJsonArray

                            // The item badge shows the sum of food_quantity across orders, not the
                            // number of order lines; quantities 2 and 3 show "5".
                            var cart_items = 0

                            for (order in orders) {
                                cart_items += order.asJsonObject.get("food_quantity").asInt
                            }

                            edfood_merchant_item_textview_cart_items.text = "$cart_items"
                        }
                    }
                }
                catch(exception: RuntimeException){
                    this@EDFoodMerchantItemActivity.showDialog_APIError("","",
                        true, "The server response could not be read. Please try again.", "Something went wrong!", "","OK")
                    FirebaseCrashlytics.getInstance().setCustomKey("parse_error", response)
                }
            },
            { error: Throwable? ->
                println("Throwable:$error")
                this@EDFoodMerchantItemActivity.showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    /**
     * Has to run after sortedArraylist changes because the adapter reads that same list; notifying
     * on the UI thread is required for RecyclerView.
     */
    fun updateList(){
        this@EDFoodMerchantItemActivity.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initToolBar(){
        // Swaps in the pressed background on touch down, then restores it on release and leaves
        // the screen. Returning true consumes both events, so no separate click listener runs.
        edfood_merchants_items_toolbar_LinearLayout_left.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    edfood_merchants_items_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    edfood_merchants_items_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Shared by the toolbar back control and the hardware back key, so both paths log the abandon
     * event the same way.
     */
    private fun initPreviousActivity(){
        //send analytics for abandoned order
        if (bookedId != "" && cart_total != ""){
            val jsonObj = JsonParser().parse(preference.getString("user_data")).asJsonObject
            val params = Bundle()
            params.putString("customer_id", preference.getString("user_id"))
            params.putString("booked_id", bookedId)
            params.putString("first_name", jsonObj["first_name"].asString)
            params.putString("last_name", jsonObj["last_name"].asString)
            params.putString("total", cart_total)
            logFBEvent("EDFood Abandon Order", params)
        }

        finish()
        // Reverse slide animation, mirroring the slide-in used when opening screens from here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Runs after onCreate and on every return to this screen, refreshing bookedId, the cart bar,
     * the menu and the cart totals after changes made in the cart or item screens.
     */
    override fun onResume() {
        super.onResume()

        initGetOrderID(preference.getString("user_id"),restaurantId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job drops pending UI updates from API callbacks that finish after the
        // views are gone.
        job.cancel()

        if (!disposable.isDisposed) disposable.dispose()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s",input_data)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
    }

    /*on back button press*/
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed on release so that leaving always goes through
        // initPreviousActivity.
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Launched blocks run on the main thread and are children of job, so they stop together when
     * the job is cancelled.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
