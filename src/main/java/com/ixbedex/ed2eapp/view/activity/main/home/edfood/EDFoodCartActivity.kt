/*
 * Shows the food cart for one booking, lets the user change item quantities, remove items, apply
 * or reset a voucher, and place the order. onCreate builds the coroutine job, API client and
 * preferences, then wires the toolbar, the views and the event listener. initGUI reads the intent
 * extras and requests the cart list; row actions arrive over RxBus in intentActivity, which calls
 * the update or remove endpoints. Results go to separate handler objects that fill cart and
 * arraylist and call updateList. The discount fields and the shown total are reset to the
 * undiscounted amount whenever the cart changes or the voucher is reset.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edfood_cart.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Coroutines started with launch run on the main dispatcher under job, so cancelling job in
 * onDestroy cancels them with the screen.
 */
class EDFoodCartActivity : BaseActivity(), CoroutineScope {
    /**
     * Backing list for the RecyclerView adapter; every row uses the same layout whatever the
     * object type, and handlers change this list and then call updateList.
     */
    internal var arraylist: ArrayList<Any> = ArrayList()

    lateinit var adapter: BaseRecyclerViewAdapter<Any>

    /**
     * Starts as an empty object whose toString is "{}", and both buttons use that string to mean
     * "no cart loaded yet"; place order reads sub_total, service_fee_percentage, service_fee, vat,
     * vat_amount, original_sub_total, country_id and resto_info from it.
     */
    internal var cart: JsonObject = JsonObject()
    /**
     * When this stays empty after reading the extras, initGUI never requests the cart list.
     */
    internal var bookedId: String = ""
    internal var countryName: String? = ""
    private var bookedLocation: String? = ""

    private var restaurantId: String = ""

    private lateinit var disposable: Disposable

    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var apiInterface: ApiInterface


    internal lateinit var preference: AppPreference

    /**
     * Set false on every edit of the voucher box; place order is refused while the box has text
     * and this is false.
     */
    internal var isVoucherCodeValid = true
    /**
     * Discount values sent with checkout; each is reset to "0" or empty on Reset, on any cart
     * change and when voucher validation fails.
     */
    internal var mDiscount: String = "0"
    internal var mDiscountName: String = ""
    internal var mPromoId: String = ""

    private var isEnableReset: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edfood_cart)
        // job, apiInterface and preference must exist before initGUI, because initGUI may call
        // initGetCartOrderList, which uses both.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        initToolBar()
        initGUI()
        initListener()
    }

    @SuppressLint("SetTextI18n")
    private fun initGUI() {
        setHideKeyboardOnTouch(this, activity_food_cart_main_layout)
        val intent = getIntent()
        val extras = intent.getExtras()
        extras.getString("data")
        bookedLocation = extras.getString("booked_location")
        JsonParser()
        Timber.d("booked_location: %s",bookedLocation)

        countryName = extras.getString("country")
        // Only a non-null extra overwrites bookedId, so a missing key leaves it empty.
        extras.getString("booked_id")?.let {
            bookedId = it
        }

        activity_food_cart_textview_delivery_address.text = bookedLocation
        // Anonymous adapter built on arraylist; EDFoodCartItemClickListener receives row clicks
        // and view holders come from ViewHolderFactory by view type.
        adapter = object : BaseRecyclerViewAdapter<Any>(arraylist, EDFoodCartItemClickListener()) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view,viewType)
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edfood_cart_item
            }
        }

        activity_food_cart_recyclerview_orders.layoutManager = LinearLayoutManager(getContext())
        activity_food_cart_recyclerview_orders.setHasFixedSize(true)
        activity_food_cart_recyclerview_orders.adapter = adapter

        activity_food_cart_button_place_order.setOnClickListener {
            // A typed but unvalidated voucher shows the invalid-voucher dialog; an empty box skips
            // the voucher check.
            if(!activity_food_cart_edittext_voucher.text.toString().equals("") && !isVoucherCodeValid){
                showDialog_main("", "", true, resources.getString(R.string.dialog_invalid_voucher_title), resources.getString(R.string.dialog_invalid_voucher_message), "", "OK")
            } else {
                // Nothing happens until a cart has been loaded into cart.
                if(cart.toString() != "{}"){
                    var data = cart
                    val sub_total = data.get("sub_total").asString
                    // Fees and total are taken from the shown text with commas removed, so
                    // "1,250.00" is sent as "1250.00".
                    val delivery_fee = actvity_edfood_cart_delivery_fee.text.toString().trim().replace(",","")
                    val container_fee = actvity_edfood_cart_container_fee.text.toString().trim().replace(",","")
                    val service_fee_percentage = data.get("service_fee_percentage").asString
                    val service_fee = data.get("service_fee").asString
                    val vat = data.get("vat").asString
                    val vat_amount = data.get("vat_amount").asString
                    val booked_id = bookedId

                    val restaurantInfo = data.get("resto_info").asJsonObject
                    val booked_location = restaurantInfo.get("restaurant_address").asString
                    val booked_store_name = restaurantInfo.get("restaurant_name").asString

                    val total = activity_food_cart_textview_total_amount.text.toString().trim().replace(",","")
                    val discount = mDiscount
                    val discount_name = mDiscountName
                    val promo_id = mPromoId
                    val original_sub_total = data.get("original_sub_total").asString
                    val country_id = data.get("country_id").asString

                    val customer_id = preference.getString("user_id")
                    // The cart's sub_total is passed in the food_total_with_discount slot and
                    // original_sub_total in the sub_total slot; the raw total text, commas kept,
                    // is passed as food_total.
                    initCheckOut(customer_id, booked_id, vat, vat_amount, discount, discount_name, sub_total, original_sub_total, total, country_id, service_fee, service_fee_percentage, delivery_fee, container_fee, activity_food_cart_textview_total_amount.text.toString(), promo_id, edfood_item_details_edittext_special_notes.text.toString())
                }
            }
        }

        // Any edit puts the Apply button back to its red "Apply" state and restores the hint, so a
        // previously validated code must be checked again.
        activity_food_cart_edittext_voucher.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isVoucherCodeValid = false
                findViewById<Button>(R.id.child_edfood_menu_item_button_apply).text = "Apply"
                findViewById<Button>(R.id.child_edfood_menu_item_button_apply).setBackgroundResource(R.drawable.bg_button_red_solid_sharp_selector)
                try {
                    // Colour lookup is wrapped so a failure here does not stop the hint text from
                    // being restored.
                    findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).setTextColor(resources.getColor(R.color.fontGreyColor))
                } catch(e: Exception){

                }
                findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).text = resources.getString(R.string.label_voucher_hint)
            }

            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })

        findViewById<Button>(R.id.child_edfood_menu_item_button_apply).setOnClickListener {
            // The button's own label decides the mode: "Reset" removes the discount, anything else
            // validates the typed code.
            if(findViewById<Button>(R.id.child_edfood_menu_item_button_apply).text == "Reset"){
                enableReset(false)
                val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                decimalFormat.applyPattern("###,##0.00")

                // Rebuilds the undiscounted total from the five shown amounts; e.g. subtotal
                // "1,250.00", container 20.00, delivery 50.00, VAT 150.00 and service 62.50 give
                // 1532.5, shown as "1,532.50".
                var total: Double = (actvity_edfood_cart_subtotal.text.toString().replace(",","").toDouble() + actvity_edfood_cart_container_fee.text.toString().replace(",","").toDouble()) + actvity_edfood_cart_delivery_fee.text.toString().replace(",","").toDouble() + actvity_edfood_cart_vat.text.toString().replace(",","").toDouble() + actvity_edfood_cart_service_fee.text.toString().replace(",","").toDouble()

                activity_food_cart_textview_total_amount.text = decimalFormat.format(total)
                mDiscount = "0"
                mDiscountName = ""
                mPromoId = ""
            } else {
                var activeMerchantId = ""
                // resto_info is read only when present and its text is not empty, "{}" or "null"
                // (the text of a JSON null), otherwise the merchant id is sent empty.
                if(cart.get("resto_info") != null && cart.get("resto_info").toString() != "" && cart.get("resto_info").toString() != "{}" && cart.get("resto_info").toString() != "null"){
                    val restaurantInfo = cart.get("resto_info").asJsonObject
                    activeMerchantId = restaurantInfo.get("restaurant_id").asString
                }

                // With no cart loaded there is no subtotal to check the voucher against, so the
                // click is ignored.
                if(cart.toString() == "{}") return@setOnClickListener
                var data = cart
                var total = data.get("total").asString
                val sub_total = data.get("sub_total").asString
                var customer_id = preference.getString("user_id")
                var voucher_code = activity_food_cart_edittext_voucher.text.toString()
                // The subtotal goes to the server without commas as the purchase amount the code
                // is checked against.
                val price = sub_total.replace(",","")
                initValidateVoucher(customer_id, activeMerchantId, voucher_code, price)
            }
        }

        // The cart is fetched only with both a booking id and a country name from the extras.
        if(bookedId != ""){
            countryName?.let {countryName ->
                initGetCartOrderList(preference.getString("user_id"), bookedId, countryName)
            }
        }

    }

    private fun initListener() {
        // Every EventMainActivity posted on the bus is routed to intentActivity by its tag and
        // value; the subscription is kept so onDestroy can dispose it.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe({ event: RxEvent.EventMainActivity ->
            Timber.d("RxBus Listener %s", event)
            intentActivity(event.tag, event.value)
        })
    }

    /**
     * value is turned into text and parsed as a JSON object for the item tags, so it must
     * serialise to an object with order_id and the other keys read below.
     */
    private fun intentActivity(tag: Int, value: Any?) {
        val parser = JsonParser()
        when (tag) {
            // Tag 1015 simply closes this screen.
            1015 -> {
                this@EDFoodCartActivity.finish()
            }

            // Increase the item's quantity by one
            2012 ->{
                // Any change to the cart drops the applied voucher first: the button returns to
                // Apply, the total is recomputed without discount and the discount fields are
                // cleared.
                enableReset(false)
                val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                decimalFormat.applyPattern("###,##0.00")

                var total: Double = (actvity_edfood_cart_subtotal.text.toString().replace(",","").toDouble() + actvity_edfood_cart_container_fee.text.toString().replace(",","").toDouble()) + actvity_edfood_cart_delivery_fee.text.toString().replace(",","").toDouble() + actvity_edfood_cart_vat.text.toString().replace(",","").toDouble() + actvity_edfood_cart_service_fee.text.toString().replace(",","").toDouble()

                activity_food_cart_textview_total_amount.text = decimalFormat.format(total)
                mDiscount = "0"
                mDiscountName = ""
                mPromoId = ""

                val data = parser.parse(value.toString()).asJsonObject
                val order_id = data.get("order_id").asString
                val food_size = order_id
                // The new quantity is the current one plus one, e.g. food_quantity 3 is sent as
                // "4".
                val food_quantity = (data.get("food_quantity").asInt + 1).toString()
                val food_price = data.get("food_price").asString
                val addons = data.get("food_addons").asJsonArray.toString()

                updateCart(order_id, food_size, food_quantity, food_price, addons)
            }

            // Decrease the item's quantity by one
            2013 ->{
                enableReset(false)
                val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                decimalFormat.applyPattern("###,##0.00")

                var total: Double = (actvity_edfood_cart_subtotal.text.toString().replace(",","").toDouble() + actvity_edfood_cart_container_fee.text.toString().replace(",","").toDouble()) + actvity_edfood_cart_delivery_fee.text.toString().replace(",","").toDouble() + actvity_edfood_cart_vat.text.toString().replace(",","").toDouble() + actvity_edfood_cart_service_fee.text.toString().replace(",","").toDouble()

                activity_food_cart_textview_total_amount.text = decimalFormat.format(total)
                mDiscount = "0"
                mDiscountName = ""
                mPromoId = ""

                val data = parser.parse(value.toString()).asJsonObject
                val order_id = data.get("order_id").asString
                val food_size = order_id
                // The new quantity is the current one minus one, so 1 is sent as "0"; no lower
                // bound is checked here.
                val food_quantity = (data.get("food_quantity").asInt - 1).toString()
                val food_price = data.get("food_price").asString
                val addons = data.get("food_addons").asJsonArray.toString()

                updateCart(order_id, food_size, food_quantity, food_price, addons)
            }

            // Remove the item from the cart
            2015 ->{
                enableReset(false)
                val decimalFormat = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
                decimalFormat.applyPattern("###,##0.00")

                var total: Double = (actvity_edfood_cart_subtotal.text.toString().replace(",","").toDouble() + actvity_edfood_cart_container_fee.text.toString().replace(",","").toDouble()) + actvity_edfood_cart_delivery_fee.text.toString().replace(",","").toDouble() + actvity_edfood_cart_vat.text.toString().replace(",","").toDouble() + actvity_edfood_cart_service_fee.text.toString().replace(",","").toDouble()

                activity_food_cart_textview_total_amount.text = decimalFormat.format(total)
                mDiscount = "0"
                mDiscountName = ""
                mPromoId = ""

                val data = parser.parse(value.toString()).asJsonObject
                val order_id = data.get("order_id").asString
                // Removal is keyed by the item's order_id and this screen's bookedId.
                initDeleteItem(order_id, bookedId)
            }

            2014 ->{
                // Requests the menu for restaurantId.
                initGetMerchantMenu(restaurantId)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun initGetCartOrderList(customer_id: String, booked_id: String, country_name: String) {
        // Parameters are one string of key:value pairs joined by "||", with distance_km fixed at
        // "1"; e.g. "customer_id:7||country_name:X||distance_km:1||booked_id:9".
        val params = "customer_id:" + customer_id + "||country_name:" + country_name + "||distance_km:" + "1" + "||booked_id:" + booked_id
        Timber.d("params: %s", params)
        showProgress()
        // Success goes to EDFoodCartOrderListCallback; the error lambda hides the progress
        // indicator and shows the API error dialog.
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/order/cart", params, EDFoodCartOrderListCallback(this@EDFoodCartActivity), { throwable ->
            hideProgress()
            System.out.println("Throwable:" + throwable)
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun initCheckOut(customer_id: String, booked_id: String, vat: String, vat_amount: String, discount: String, discount_name: String, food_total_with_discount: String, sub_total: String, total: String, country_id: String, service_fee: String, service_fee_percentage: String, delivery_fee: String, container_fee: String, food_total: String, promo_id: String, special_notes: String) {
        // Only special_notes is passed through apiInterface.fieldValue; every other value is
        // joined into the string as it is.
        val params = "customer_id:" + customer_id + "||booked_id:" + booked_id + "||vat:" + vat + "||vat_amount:" + vat_amount + "||discount:" + discount + "||discount_name:" + discount_name + "||food_total_with_discount:" + food_total_with_discount + "||sub_total:" + sub_total + "||total:" + total + "||country_id:" + country_id + "||service_fee:" + service_fee + "||service_fee_percentage:" + service_fee_percentage + "||delivery_fee:" + delivery_fee + "||container_fee:" + container_fee + "||food_total:" + food_total + "||promo_id:" + promo_id + "||special_notes:" + apiInterface.fieldValue(special_notes)
        Timber.d("params: %s", params)

        showProgress()
        // The callback receives booked_id and total together with the activity.
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/order/cart/checkout", params, EDFoodCartCheckOutCallback(this@EDFoodCartActivity, booked_id, total), { throwable ->
            System.out.println("Throwable:" + throwable)
            hideProgress()
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun initGetMerchantMenu(restaurant_id: String) {
        val params = "restaurant_id:" + restaurant_id
        Timber.d("params: %s", params)
        showProgress()

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/restaurant/food", params, { response: String ->
            val reader = JsonReader(StringReader(response))
            // Lenient mode lets JsonReader accept a response that is not strictly valid JSON.
            reader.setLenient(true)
            val data: JsonObject = JsonParser().parse(reader).asJsonObject
            // The follow-up work runs on the main thread inside this activity's scope, so it is
            // cancelled if the activity is destroyed first.
            launch(Dispatchers.Main) {
                MerchantMenuSuspendLambda()
            }
        }, { throwable ->
            hideProgress()
            System.out.println("Throwable:" + throwable)
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    /**
     * Checks promo_code for the merchant and purchase amount; success is handled by
     * ValidateVoucherResponseHandler.
     */
    private fun initValidateVoucher(customer_id: String, restaurant_id: String, promo_code: String, total_purchased: String) {
        val params = "customer_id:" + customer_id + "||restaurant_id:" + restaurant_id + "||promo_code:" + promo_code + "||total_purchased:" + total_purchased
        Timber.d("params: %s", params)
        showProgress()
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/customer/promo-code/check", params, ValidateVoucherResponseHandler(this@EDFoodCartActivity), { throwable ->
            hideProgress()
            System.out.println("Throwable:" + throwable)
            showDialog_APIError("", "", true, "ED118", "", "OK")
            // A failed request clears any discount so checkout cannot send a stale one.
            mDiscount = "0"
            mDiscountName = ""
            mPromoId = ""
        })
    }

    /**
     * true locks the voucher box and turns the button into a blue "Reset"; false unlocks it,
     * clears the code and restores the red "Apply" button and the hint.
     */
    internal fun enableReset(boolean: Boolean){
        if(boolean){
            activity_food_cart_edittext_voucher.isEnabled = false
            findViewById<Button>(R.id.child_edfood_menu_item_button_apply).text = "Reset"
            findViewById<Button>(R.id.child_edfood_menu_item_button_apply).setBackgroundResource(R.drawable.bg_button_light_blue_solid_sharp_selector)
        } else {
            activity_food_cart_edittext_voucher.isEnabled = true
            // Clearing the text fires the watcher, which sets isVoucherCodeValid to false;
            // checkout still passes because the box is then empty.
            activity_food_cart_edittext_voucher.text.clear()
            findViewById<Button>(R.id.child_edfood_menu_item_button_apply).text = "Apply"
            findViewById<Button>(R.id.child_edfood_menu_item_button_apply).setBackgroundResource(R.drawable.bg_button_red_solid_sharp_selector)
            try {
                findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).setTextColor(resources.getColor(R.color.fontGreyColor))
            } catch(e: Exception){

            }
            findViewById<TextView>(R.id.activity_food_cart_textview_voucher_status).text = resources.getString(R.string.label_voucher_hint)
        }

        // Holds the inverse of the argument.
        isEnableReset = !boolean
    }

    private fun initDeleteItem(order_id: String, booked_id: String) {
        val params = "order_id:" + order_id + "||booked_id:" + booked_id
        Timber.d("params: %s", params)
        // No progress indicator is shown for removal, so the error path only shows the dialog.
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/order/cart/remove", params, EDFoodCartDeleteItemCallback(this@EDFoodCartActivity), { throwable ->
            System.out.println("Throwable:" + throwable)
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    private fun updateCart(order_id: String, food_size: String, food_quantity: String, food_price: String, addons: String) {
        // food_price has its commas removed; addons is the item's JSON array text placed as is.
        val params = "order_id:" + order_id + "||food_size:" + food_size + "||food_quantity:" + food_quantity + "||food_price:" + food_price.replace(",","") + "||addons:" + addons
        Timber.d("params: %s", params)
        showProgress()
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/order/cart/update", params, UpdateCartResponseHandler(this@EDFoodCartActivity), { throwable ->
            System.out.println("Throwable:" + throwable)
            hideProgress()
            showDialog_APIError("", "", true, "ED118", "", "OK")
        })
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {

    }

    internal fun updateList() {
        // Posts to the UI thread so the adapter can be refreshed from any thread after arraylist
        // has been changed.
        runOnUiThread {
            Timber.d("updateList %s", arraylist)
            adapter.notifyDataSetChanged()
        }
    }

    private fun initToolBar() {
        // The touch listener returns true on ACTION_DOWN so the same gesture's ACTION_UP also
        // reaches it.
        edfood_mycart_toolbar_LinearLayout_left.setOnTouchListener { view, motionEvent ->
            when(motionEvent.action){
                // Shows the pressed background while the finger is down.
                MotionEvent.ACTION_DOWN -> {
                    edfood_mycart_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }

                MotionEvent.ACTION_UP -> {
                    edfood_mycart_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)

                    // Leaving happens on release, after the normal background is restored.
                    initPreviousActivity()
                    true
                }

                else -> false
            }
        }
    }

    private fun initPreviousActivity() {
        finish()
        // Applies the slide-right animation to the finish just requested.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job stops pending coroutines, and disposing the subscription stops bus events
        // reaching a destroyed activity.
        job.cancel()
        if (!disposable.isDisposed) disposable.dispose()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s", input_data)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // The back key leaves through the same path as the toolbar button, so the slide
            // animation is applied.
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
}
