/*
 * Shows one food item from a JSON payload passed in the intent, lets the user pick a quantity and
 * add-ons, and posts the chosen item to the cart. Item fields fill the views in initGUI, and each
 * add-on category becomes a row of the list adapter. Add-on picks arrive as RxBus events and
 * update selectedAddons and addon_amount, then computeTotal redraws the quantity and total. The
 * cart button checks each category's selected count against its min and max, then builds a
 * "||"-joined request for /api/order/create and closes the screen on success. initGUI must run
 * before any event reaches computeTotal, because the total reads the base price back from the
 * amount view.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader
import java.text.DecimalFormat
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edfood_item_details.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class EDFoodItemDetailsActivity : BaseActivity(), CoroutineScope {

    /**
     * Combined with Dispatchers.Main in coroutineContext and cancelled in onDestroy.
     */
    private lateinit var job: Job
    /**
     * Assigned only in initListener; onDestroy reads it, so initListener must have run before the
     * activity is destroyed.
     */
    private lateinit var disposable: Disposable

    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    private var jsonObj = JsonObject()
    private var sortedArraylist = arrayListOf<Any>()
    /**
     * Add-on category objects from add_ons_category; the same list instance backs the adapter and
     * drives the cart validation loop.
     */
    private var addons = arrayListOf<Any>()
    /**
     * Add-on values received from the bus with tag 2010, removed with tag 2011 by equality; cart
     * validation and the request's addons field both read it.
     */
    private var selectedAddons = arrayListOf<Any>()
    /**
     * The minus button never takes this below 1.
     */
    private var quantity = 1
    /**
     * Summed prices of the selected add-ons for one unit; computeTotal multiplies it by quantity
     * together with the base price.
     */
    private var addon_amount = 0.0
    /**
     * Stays empty when the booked_id extra is absent, and is sent as booked_id in the cart
     * request.
     */
    private var bookedId = ""
    private var country_name: String? = ""
    private var booked_location: String? = ""
    private var restaurant_id: String? = ""

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    lateinit var adapter: BaseRecyclerViewAdapter<Any>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_item_details)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initGUI()
        initListener()
    }

    private fun initGUI() {
        val intent = intent
        val bundle = intent.extras
        // bundle!! throws when the intent has no extras; the data extra holds the item JSON
        // encoded inside a JSON string.
        val data = bundle!!.getString("data")
        booked_location = bundle.getString("booked_location")
        restaurant_id = bundle.getString("restaurant_id")

        val parser = JsonParser()
        // The inner parse reads the extra as a JSON string primitive; the outer parse then reads
        // that string's content as the item object.
        jsonObj = parser.parse(parser.parse(data).asString).asJsonObject
        Timber.d("jsonObj: %s", jsonObj)

        country_name = bundle.getString("country")

        val id = bundle.getString("booked_id")
        if (id != null) {
            bookedId = id
        }

        Timber.d("bookedId: %s", bookedId)

        // Loads the photo only when the key exists and is not JSON null or an empty object;
        // otherwise the view is still bound with the same size and placeholder options.
        if (jsonObj["food_photo"] != null
            && jsonObj["food_photo"].toString() != ""
            && jsonObj["food_photo"].toString() != "{}"
            && jsonObj["food_photo"].toString() != "null"
        ) {
            val imageurl = jsonObj["food_photo"].asString
            Glide.with(this).load(imageurl)
                .apply(RequestOptions().override(256, 256)
                    .centerCrop().placeholder(R.drawable.ic_default_food))
                .into(edfood_item_details_imageview_display)
        } else {
            Glide.with(this).load("")
                .apply(RequestOptions().override(256, 256)
                    .centerCrop().placeholder(R.drawable.ic_default_food))
                .into(edfood_item_details_imageview_display)
        }

        // Item clicks are ignored here, and every row asks for the same category layout, whatever
        // its position.
        adapter = object : BaseRecyclerViewAdapter<Any>(addons, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
            override fun onItemClick(v: View, item: Any, position: Int) {}
        }) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edfood_addon_category
            }
        }

        edfood_item_details_recyclerview_addons.layoutManager = LinearLayoutManager(context)
        edfood_item_details_recyclerview_addons.setHasFixedSize(true)
        edfood_item_details_recyclerview_addons.adapter = adapter

        // The price text set here is the base unit price that computeTotal reads back after
        // removing commas.
        var name = jsonObj["food_name"].asString
        var desc = jsonObj["food_description"].asString
        var price = jsonObj["food_price"].asString
        edfood_item_details_textview_name.text = name
        edfood_item_details_textview_desc.text = desc
        edfood_item_details_textview_amount.text = price

        // asJsonArray throws if the key is missing or not an array; an empty array hides the
        // add-ons divider.
        val add_ons_category = jsonObj["add_ons_category"].asJsonArray

        if (add_ons_category.size() == 0) {
            edfood_item_details_view_addons_divider.visibility = View.GONE
        } else {
            edfood_item_details_view_addons_divider.visibility = View.VISIBLE
            for (item in add_ons_category) {
                addons.add(item)
            }
        }

        Timber.d("add_ons_category: %s", addons)

        // Shows the starting total, which is one unit at the base price with no add-ons.
        computeTotal()

        edfood_item_details_button_add.setOnClickListener {
            quantity++
            computeTotal()
        }

        // At quantity 1 a press leaves it at 1 but still redraws the total.
        edfood_item_details_button_minus.setOnClickListener {
            if (quantity >= 2) {
                quantity--
            }
            computeTotal()
        }

        // The progress shown here is hidden by each failing check below, or by the callbacks after
        // initCreateItemCart shows it again.
        edfood_item_details_button_cart.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                showProgress()

                // Check the number of selected add-ons in each category against its min/max
                var isValid = true
                Timber.d("MAIN ADD ONS: %s", addons)
                Timber.d("SELECTED ADD ONS:  %s", selectedAddons)
                // For each category, counts the selected add-ons equal to an entry of that
                // category's addons array. Example: mandatory "1", min 1, max 2 and three matching
                // picks gives a count of 3 > 2, so the exceeded dialog shows. A max of 0 means no
                // upper limit, and non-mandatory categories check only the max.
                for ( i in addons ) {
                    // Each category is re-parsed from its string form, so the fields are read from
                    // a fresh JsonObject.
                    val jsonObj_addons = parser.parse(i.toString()).asJsonObject
                    val addon_mandatory = jsonObj_addons["mandatory"].asString
                    val addon_category_addons = jsonObj_addons["addons"].asJsonArray
                    val min = jsonObj_addons["min"].asInt
                    val max = jsonObj_addons["max"].asInt
                    val min_value = min
                    val max_value = max
                    var addon_count = 0
                    // mandatory is compared as the string "1", so any other value takes the
                    // optional branch.
                    if ( addon_mandatory == "1" ) {
                        for ( j in addon_category_addons ) {
                            for ( x in selectedAddons ) {
                                if ( x == j ) {
                                    ++addon_count
                                    Timber.d( "ADDON RESULT: (addon_count) $addon_count" )
                                }
                            }
                        }
                        if ( addon_count < min_value ) {
                            hideProgress()
                            showDialog_addOnRequired()
                            isValid = false
                            // The loop stops at the first failing category, so only one dialog
                            // shows and no request is sent.
                            break
                        } else if ( max_value != 0 && addon_count > max_value ) {
                            hideProgress()
                            showDialog_addOnExceeded()
                            isValid = false
                            break
                        }
                    } else {
                        val max_value2 = max_value+0
                        for ( j in addon_category_addons ) {
                            for ( x in selectedAddons ) {
                                if ( x == j ) {
                                    ++addon_count
                                    Timber.d( "ADDON RESULT: (addon_count) $addon_count" )
                                }
                            }
                        }
                        if ( max_value2 != 0 && addon_count > max_value2 ) {
                            hideProgress()
                            showDialog_addOnExceeded()
                            isValid = false
                            break
                        }
                    }
                }

                // Each selected add-on becomes a JSON object string. The list's toString joins
                // them as "[a, b]", which reads as a JSON array of those objects.
                if ( isValid ) {
                    val list = mutableListOf<String>()
                    for (i in selectedAddons) {
                        val jsonObj_addons = parser.parse(i.toString()).asJsonObject
                        val food_addon = jsonObj_addons["addon_name"].asString
                        val addon_price = jsonObj_addons["addon_price"].asString
                        val addon_id = jsonObj_addons["id"].asString

                        val json = JSONObject()
                        json.put("food_addon", food_addon)
                        json.put("addon_price", addon_price)
                        // addon_type carries the food's own category, not a field of the add-on.
                        json.put("addon_type", jsonObj["category"].asString)
                        json.put("food_id", jsonObj["food_id"].asString)
                        json.put("id", addon_id)

                        list.add(json.toString())
                    }

                    // Quantity is taken from the quantity view, which computeTotal keeps in step
                    // with quantity, and the prices have their grouping commas removed.
                    initCreateItemCart(
                        booked_location = booked_location.toString(),
                        customer_id = preference.getString("user_id"),
                        restaurant_id = restaurant_id.toString(),
                        food_id = jsonObj["food_id"].asString,
                        food_quantity = edfood_item_details_textview_quantity.text.toString(),
                        food_price = jsonObj["food_price"].asString.replace(",", ""),
                        booked_id = bookedId,
                        category_name = jsonObj["category"].asString,
                        container_price = jsonObj["container_price"].asString.replace(",", ""),
                        special_notes = edfood_item_details_edittext_special_notes.text.toString(),
                        addons = list.toString()
                    )
                }

            }
        })

        initToolBar()
    }

    /**
     * Shows the error dialog with a code string in the fourth argument and an OK button;
     * showDialog_addOnExceeded differs only in its code.
     */
    private fun showDialog_addOnRequired() {
        this.showDialog_APIError("",
            "",
            true,
            "ED149",
            "",
            "OK")
    }

    private fun showDialog_addOnExceeded() {
        this.showDialog_APIError("",
            "",
            true,
            "ED150",
            "",
            "OK")
    }

    private fun initListener() {
        // Every EventMainActivity on the bus is routed to intentActivity with its tag and value
        // until onDestroy disposes the subscription.
        val disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {
            Timber.d("RxBus Listener %s", it)
            intentActivity(it.tag, it.value)
        }
        this.disposable = disposable
    }

    /**
     * Tag 2010 adds an add-on and 2011 removes one; other tags are ignored. Example: an
     * addon_price of "1,250.00" becomes 1250.0 and is added to or subtracted from addon_amount.
     */
    private fun intentActivity(tag: Int, value: Any?) {
        val parser = JsonParser()
        when ( tag ) {
            2010 -> {
                Timber.d("Added Add On: " + value.toString())

                val jsonObject = parser.parse(value.toString()).asJsonObject
                // The price is parsed from value's string form before the null check below, so the
                // value must print as a JSON object.
                var amount = jsonObject["addon_price"].asString.replace(",", "").toDouble()

                value?.let {
                    selectedAddons.add(value)
                    addon_amount += amount
                    computeTotal()
                }
            }
            2011 -> {
                Timber.d("Removed Add On: " + value.toString())

                val jsonObject = parser.parse(value.toString()).asJsonObject
                var amount = jsonObject["addon_price"].asString.replace(",", "").toDouble()

                value?.let {
                    // remove drops the first element equal to value.
                    selectedAddons.remove(value)
                    addon_amount -=  amount
                    computeTotal()
                }
            }
        }
    }

    /**
     * total = quantity × (base price + addon_amount). Example: a price of "1,200.00", add-ons of
     * 50.50 and quantity 2 give 2 × 1250.5 = 2501.0, shown as "2,501.00". Locale.US fixes the
     * comma for grouping and the dot for decimals.
     */
    private fun computeTotal() {
        val formatter = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
        formatter.applyPattern("###,##0.00")

        edfood_item_details_textview_quantity.text = quantity.toString()

        // Throws if the amount text is not a number once commas are removed.
        var mPrice = edfood_item_details_textview_amount.text.toString().replace(",", "").toDouble()
        mPrice += addon_amount
        val result = quantity * mPrice
        edfood_item_details_textview_total_amount.text = formatter.format(result)
    }

    private fun initCreateItemCart(
        booked_location: String,
        customer_id: String,
        restaurant_id: String,
        food_id: String,
        food_quantity: String,
        food_price: String,
        booked_id: String,
        category_name: String,
        container_price: String,
        special_notes: String,
        addons: String
    ) {
        // The progress is hidden in both the success and error callbacks.
        showProgress()

        // The request body is a flat string of "key:value" fields joined by "||". Values are
        // inserted as they are, but the typed notes go through fieldValue, so they can't end
        // their field or start another.
        val data = "booked_location:" + booked_location + "||customer_id:" + customer_id +
                "||restaurant_id:" + restaurant_id + "||food_id:" + food_id +
                "||food_quantity:" + food_quantity + "||food_price:" + food_price +
                "||booked_id:" + booked_id + "||category_name:" + category_name +
                "||container_price:" + container_price + "||special_notes:" + apiInterface.fieldValue(special_notes) +
                "||addons:" + addons

        Timber.d("params: %s", data)
        // The access code comes from preferences, and the base URL from key_base_url with the
        // endpoint path appended.
        apiInterface.parseAPI(preference.getString("access_code"),(preference.getString(
            "key_base_url")  + "/api/order/create"),
            data,
            { response ->
                hideProgress()
                // A lenient reader lets the parser accept responses that are not strict JSON.
                val jsonReader = JsonReader(StringReader(response))
                jsonReader.isLenient = true
                val parser = JsonParser()
                val jsonObject = parser.parse(jsonReader).asJsonObject

                // On success the screen closes with the same slide animation as the back button;
                // otherwise the response's message and title are shown.
                if (jsonObject["status"].asString == "success") {
                    finish()
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                } else {

                    this.showDialog_APIError("",
                        "",
                        true,
                        jsonObject["message"].asString,
                        jsonObject["title"].asString,
                        "",
                        "OK")

                }
            },
            { error ->
                hideProgress()
                println("Throwable:$error")
                this.showDialog_APIError("",
                    "",
                    true,
                    "ED118",
                    "",
                    "OK")
            })
    }

    /**
     * Sends the customer and restaurant ids to /api/order/cart/remove; only a failed request shows
     * a dialog.
     */
    private fun initCartDelete(customer_id: String, restaurant_id: String) {

        val data = "customer_id:" + customer_id + "||restaurant_id:" + restaurant_id

        Timber.d("params: %s", data)
        apiInterface.parseAPI(preference.getString("access_code"),
            (preference.getString("key_base_url") +
                    "/api/order/cart/remove"), data, { response ->

            val jsonReader = JsonReader(StringReader(response))
            jsonReader.isLenient = true
            val parser = JsonParser()
            val jsonObject = parser.parse(jsonReader).asJsonObject

            if (jsonObject["status"].asString == "success") {

                jsonObject["data"].asJsonObject

            }

        }, { error ->
            println("Throwable:$error")
            this.showDialog_APIError("",
                "",
                true,
                "ED118",
                "",
                "OK")
        })
    }

    /**
     * Requests the cart for a customer, booking and country, with distance_km fixed at 1 in the
     * request string.
     */
    private fun initGetCartOrderList(customer_id: String, booked_id: String, country_name: String) {

        val data = "customer_id:" + customer_id + "||country_name:" + country_name +
                "||distance_km:1||booked_id:" + booked_id

        Timber.d("params: %s", data)
        apiInterface.parseAPI(preference.getString("access_code"),
            (preference.getString("key_base_url") + "/api/order/cart"),
            data,
            { response ->
                val jsonReader = JsonReader(StringReader(response))
                jsonReader.isLenient = true
                val parser = JsonParser()
                val jsonObject = parser.parse(jsonReader).asJsonObject

                if (jsonObject["status"].asString == "success") {
                }
            },
            { error ->
                println("Throwable:$error")
                this.showDialog_APIError("",
                    "",
                    true,
                    "ED118",
                    "",
                    "OK")
            })
    }


    /**
     * Posts the refresh to the UI thread, so it can be called from a background callback.
     */
    private fun updateList() {
        runOnUiThread { adapter.notifyDataSetChanged() }
    }


    private fun initToolBar() {
        // Returning true consumes the touch. Press shows the pressed background, and release
        // restores it and goes back.
        edfood_item_details_toolbar_LinearLayout_left.setOnTouchListener { _, event ->
            return@setOnTouchListener when (event.action) {
                MotionEvent.ACTION_UP -> {
                    edfood_item_details_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    true
                }
                MotionEvent.ACTION_DOWN -> {
                    edfood_item_details_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }
                else -> false
            }
        }
    }

    private fun initPreviousActivity() {
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Cancels coroutines and stops bus events from reaching this finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        if (!disposable.isDisposed) disposable.dispose()

    }

    /**
     * Only logs the dismissed dialog's input.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)
    }

    /**
     * Back is handled on key-up with the same finish and animation as the toolbar button, so the
     * default back handling does not run.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                this.initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {

    }
}
