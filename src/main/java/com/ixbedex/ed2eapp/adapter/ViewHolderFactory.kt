/*
 * Turns a RecyclerView view type, which is a layout resource id, into the matching ViewHolder, and
 * defines those holders for Profile rows and for payment, food, express, top-up, transfer, bill
 * and reward lists. Each holder looks up its child views once in its initializer and then fills
 * them in bind, declared by BaseRecyclerViewAdapter.Binder. Apart from ProfileViewHolder, every
 * bind turns data.toString() into a Gson JsonObject and reads fields by key, so data must print as
 * JSON object text, and a read key that is missing or JSON null throws. Because holders are reused
 * for other rows, many binds set visibility, colors, images, listeners and added views in both
 * branches. The food category holders build nested adapters, and the bill input holder publishes
 * the user's entries on RxBus.
 */
package com.ixbedex.ed2eapp.adapter

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.model.Profile
import com.ixbedex.ed2eapp.util.commaSeparated
import com.ixbedex.ed2eapp.util.getCurrentDay
import com.ixbedex.ed2eapp.util.getLocalTimeStamp
import com.ixbedex.ed2eapp.util.getOrderStatus
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Stateless holder factory and namespace; the holder classes below are nested, so callers refer to
 * them as ViewHolderFactory.X.
 */
object ViewHolderFactory {

    /**
     * The adapter is expected to pass a layout id as viewType and a view inflated from that same
     * layout, because each holder's initializer calls findViewById with ids from its own layout.
     * Any viewType not listed falls through to ProfileViewHolder, so that view must contain the
     * profile title and logo ids, or the non-null field assignments fail when the holder is built.
     */
    fun create(view: View, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.child_edpay_merchant -> EDPayMerchantViewHolder(view)
            R.layout.child_offline_merchant_categories -> EDPayMerchantCategoryViewHolder(view)
            R.layout.child_log_pay -> PayLogViewHolder(view)
            R.layout.child_log_food -> FoodLogViewHolder(view)
            R.layout.child_log_express_2 -> ExpressLogViewHolder(view)
            R.layout.child_log_topup -> TopUpLogViewHolder(view)
            R.layout.child_log_transfer -> TransferLogViewHolder(view)
            R.layout.child_log_bill -> BillLogViewHolder(view)
            R.layout.child_rewards_logs -> RewardsLogViewHolder(view)
            R.layout.child_edbill_main_categories -> EDBillMainCategoryViewHolder(view)
            R.layout.child_edbill_biller_list -> EDBillBillerListViewHolder(view)
            R.layout.child_edbill_pay_bill -> EDBillPayBillViewHolder(view)
            R.layout.child_edbill_input_data -> EDBillInputDataViewHolder(view)

            R.layout.child_edfood_merchant -> EDFoodMerchantViewHolder(view)
            R.layout.child_edfood_menu_category -> EDFoodMenuCategoryViewHolder(view)
            R.layout.child_edfood_menu_item -> EDFoodMenuViewHolder(view)
            R.layout.child_edfood_addon_category -> EDFoodAddonCategoryViewHolder(view)
            R.layout.child_edfood_addon_item -> EDFoodAddonItemViewHolder(view)
            R.layout.child_edfood_cart_item -> EDFoodCartItemViewHolder(view)

            R.layout.child_edfood_log_details_item -> EDFoodLogItemViewHolder(view)

            else -> ProfileViewHolder(view)
        }
    }

    /**
     * Row for a Profile model; unlike the JSON-backed holders it reads typed properties directly.
     */
    class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Profile> {
        var textView: TextView = itemView.findViewById(R.id.child_profile_textview_title)
        var imageview: ImageView = itemView.findViewById(R.id.child_profile_imageview_logo)

        /**
         * data.image is passed to setImageResource, so it must be a drawable resource id, not a
         * URL.
         */
        override fun bind(data: Profile) {

            this.textView.text = data.title
            this.imageview.setImageResource(data.image)
        }
    }

    /**
     * Row for an EDPay payment log entry, with an optional promo-code line shown only when the
     * entry carries a promo code.
     */
    class PayLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView = itemView.findViewById(R.id.child_log_pay_textview_name)
        var textView_transaction_no: TextView =
            itemView.findViewById(R.id.child_log_pay_textview_transaction_no)
        var textView_date: TextView = itemView.findViewById(R.id.child_log_pay_textview_date)
        var textView_amount: TextView = itemView.findViewById(R.id.child_log_pay_textview_amount)
        var buttonView: Button = itemView.findViewById(R.id.child_log_pay_button_view)

        var linearlayout_promo_code: LinearLayout = itemView.findViewById(R.id.child_log_pay_linearlayout_promo_code)
        var textview_discounted: TextView = itemView.findViewById(R.id.child_log_pay_textview_discounted)
        var textview_promo_code: TextView = itemView.findViewById(R.id.child_log_pay_textview_promo_code)

        /**
         * data is printed and parsed back rather than cast, so both a Gson element and a raw JSON
         * string are accepted as long as the text is a JSON object.
         */
        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val transaction_no = jsonObject["transaction_no"].asString
            val paid_amount = jsonObject["paid_amount"].asString
            val created_date = jsonObject["created_date"].asString
            // offline_merchant must be a nested object holding trade_name; if it is missing or
            // null the bind throws before any view is filled.
            val merchant_name = jsonObject["offline_merchant"].asJsonObject["trade_name"].asString
            val transaction_no_copy = "Transaction Number - $transaction_no"

            // discount is read for every entry, even ones with no promo code, so the key must be
            // present and non-null in all pay log items.
            val discount = jsonObject["discount"].asString
            var promo_code = ""

            // Skips promo_code when the key is absent, JSON null or an empty object, since
            // asString on those would throw; only then is the value read.
            if(jsonObject["promo_code"]!=null && jsonObject["promo_code"].toString()!="" && jsonObject["promo_code"].toString()!="{}" && jsonObject["promo_code"].toString()!="null"){
                promo_code = jsonObject["promo_code"].asString
            }

            // Both views are hidden first so a recycled row that last showed a promo code starts
            // hidden before the branch below decides.
            linearlayout_promo_code.visibility = View.GONE
            textview_promo_code.visibility = View.GONE
            // Hidden branch also clears the texts, so stale discount and code strings from an
            // earlier row cannot reappear if the layout is later made visible.
            if(promo_code=="" || promo_code==null || promo_code=="null"){
                linearlayout_promo_code.visibility = View.GONE
                textview_promo_code.visibility = View.GONE

                textview_discounted.text = ""
                textview_promo_code.text = ""
            }else{
                linearlayout_promo_code.visibility = View.VISIBLE
                textview_promo_code.visibility = View.VISIBLE

                // The discount is shown as given with a leading minus, so a discount of "150.00"
                // is shown as "-150.00".
                textview_discounted.text = "-$discount"
                textview_promo_code.text = "Promo Code - $promo_code"
            }

            this.textView_name.text = merchant_name
            this.textView_amount.text = paid_amount
            // The raw created_date is passed to getLocalTimeStamp and the text of its result is
            // shown.
            this.textView_date.text = getLocalTimeStamp(created_date).asString()
            this.textView_transaction_no.text = transaction_no_copy

            // A new listener holding this row's data replaces the one from any earlier bind of the
            // recycled holder.
            buttonView.setOnClickListener(PayLogClickListener(data))
        }
    }

    /**
     * Row for an EDFOOD order log entry; the name line combines a status label with a color taken
     * from the raw status code.
     */
    class FoodLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {

        var textView_name: TextView = itemView.findViewById(R.id.child_log_food_textview_name)
        var textView_transaction_no: TextView =
            itemView.findViewById(R.id.child_log_food_textview_transaction_no)
        var textView_date: TextView = itemView.findViewById(R.id.child_log_food_textview_date)
        var textView_amount: TextView = itemView.findViewById(R.id.child_log_food_textview_amount)
        var button: Button = itemView.findViewById(R.id.child_log_food_button_view)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val booked_id = jsonObject["booked_id"].asString
            val total = jsonObject["total"].asString
            val booked_date = jsonObject["booked_date"].asString
            val booked_status = jsonObject["booked_status"].asString

            val order_id = "Order ID - $booked_id"
            // The label comes from getOrderStatus, while the color below is chosen from the raw
            // booked_status string itself.
            val status = getOrderStatus(booked_status).asString()

            // Matching is on the string form; Gson's asString turns a JSON number 6 into "6", so
            // numeric and quoted codes both match. "6" is green, "10" is red, any other code is
            // yellow.
            when (booked_status) {
                "6" -> {
                    this.textView_name.setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.greenColor
                        )
                    )
                }
                "10" -> {
                    this.textView_name.setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.redColor
                        )
                    )
                }
                else -> {
                    this.textView_name.setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.yellowColor
                        )
                    )
                }
            }

            // The name view shows the status label followed by " - EDFOOD", and the amount line
            // prefixes the raw total text.
            this.textView_name.text = "$status - EDFOOD"
            this.textView_amount.text = "Total Order Amount - $total"
            this.textView_date.text = getLocalTimeStamp(booked_date).asString()
            this.textView_transaction_no.text = order_id

            // The listener receives both the raw status code and the whole entry.
            button.setOnClickListener(FoodLogClickListener(booked_status, data))
        }
    }

    /**
     * Row for an express booking log, showing route, time and a delivery status derived from a
     * nested status object.
     */
    class ExpressLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_booking_id: TextView =
            itemView.findViewById(R.id.child_log_express_textview_booking_id)
        var textview_status: TextView = itemView.findViewById(R.id.child_log_express_textview_status)
        var textview_pickup: TextView = itemView.findViewById(R.id.child_log_express_textview_pickup)
        var textview_dropoff: TextView =
            itemView.findViewById(R.id.child_log_express_textview_dropoff)
        var textview_date_time: TextView =
            itemView.findViewById(R.id.child_log_express_textview_date_time)
        var button_view: Button = itemView.findViewById(R.id.child_log_express_button_view)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            // asInt accepts a JSON number or a numeric string such as "42"; any other text throws
            // NumberFormatException.
            val booking_id = jsonObject["id"].asInt
            val pickup = jsonObject["pick_up_location"].asString
            val dropoff = jsonObject["drop_off_location"].asString
            val date_time = jsonObject["created_date"].asString

            this.textView_booking_id.text = "Booking ID - $booking_id"
            this.textview_pickup.text = pickup
            this.textview_dropoff.text = dropoff
            this.textview_date_time.text = getLocalTimeStamp(date_time).asString()

            // status must be an object containing delivery_status; a flat status value would make
            // asJsonObject throw.
            val status = jsonObject["status"].asJsonObject["delivery_status"].asInt

            // Code 3 shows red "Cancelled", 9 shows green "Delivered", and every other code,
            // including unknown ones, shows yellow "Pending".
            when (status) {
                3 -> {
                    this.textview_status.text = "Cancelled"
                    this.textview_status.setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.redColor
                        )
                    )
                }
                9 -> {
                    this.textview_status.text = "Delivered"
                    this.textview_status.setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.greenColor
                        )
                    )
                }
                else -> {
                    this.textview_status.text = "Pending"
                    this.textview_status.setTextColor(
                        ContextCompat.getColor(
                            this.itemView.context,
                            R.color.yellowColor
                        )
                    )
                }
            }

            this.button_view.setOnClickListener(ExpressLogClickListener(data))
        }
    }

    /**
     * Row for a wallet top-up log; the amount is shown as sent and colored by its sign.
     */
    class TopUpLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_payment_method: TextView =
            itemView.findViewById(R.id.child_log_topup_textview_payment_method)
        var textView_topup_id: TextView = itemView.findViewById(R.id.child_log_topup_textview_topup_id)
        var textView_amount: TextView = itemView.findViewById(R.id.child_log_topup_textview_amount)
        var textView_date: TextView = itemView.findViewById(R.id.child_log_topup_textview_date)
        var buttonView: Button = itemView.findViewById(R.id.child_log_topup_button_view)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val payment_method = jsonObject["payment_method"].asString
            val topup_id = jsonObject["topup_id"].asString
            val topup_amount = jsonObject["topup_amount"].asString
            val created_date = jsonObject["created_date"].asString

            this.textView_payment_method.text = payment_method
            this.textView_topup_id.text = topup_id
            this.textView_amount.text = topup_amount
            this.textView_date.text = getLocalTimeStamp(created_date).asString()

            val topup_amount_value = topup_amount.replace(",", "").replace("+", "").toDouble()
            if (topup_amount_value < 0) {
                this.textView_amount.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.redColor
                    )
                )
            } else {
                this.textView_amount.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.ed2e_green
                    )
                )
            }
        }
    }

    /**
     * Row for an EDPay offline merchant, with a facade image loaded by Glide or a default
     * drawable.
     */
    class EDPayMerchantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView = itemView.findViewById(R.id.child_edpay_merchant_textview_name)
        var textView_desc: TextView =
            itemView.findViewById(R.id.child_edpay_merchant_textview_description)
        var textView_status: TextView =
            itemView.findViewById(R.id.child_edpay_merchant_textview_status)
        var imageview: ImageView = itemView.findViewById(R.id.child_edpay_merchant_imageview_logo)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            // product_services is put in textView_desc and business_address in textView_status,
            // whatever the local variable names say.
            val name = jsonObject["trade_name"].asString
            val email = jsonObject["product_services"].asString
            val phone = jsonObject["business_address"].asString

            var shop_facade = ""
            // Glide is called in both branches; loading into the same ImageView replaces any
            // request from the row's earlier bind, so a recycled row never keeps the previous
            // merchant's image.
            if(jsonObject["shop_facade"]!=null && jsonObject["shop_facade"].toString()!="" && jsonObject["shop_facade"].toString()!="{}" && jsonObject["shop_facade"].toString()!="null"){
                shop_facade = jsonObject["shop_facade"].asString

                Glide.with(this.itemView)
                    .load(shop_facade)
                    .into(imageview)
            }else{
                Glide.with(this.itemView)
                    .load(R.drawable.ic_default_merchant)
                    .into(imageview)
            }


            this.textView_name.text = name
            this.textView_status.text = phone
            this.textView_desc.text = email
        }
    }

    /**
     * Row for an EDFOOD restaurant: name, address, distance, photo, and an open or closed label
     * computed from today's entry in operating_info against the current time in Lagos.
     */
    class EDFoodMerchantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView =
            itemView.findViewById(R.id.child_edfood_merchant_textview_name)
        var textView_desc: TextView =
            itemView.findViewById(R.id.child_edfood_merchant_textview_description)
        var textView_address: TextView =
            itemView.findViewById(R.id.child_edfood_merchant_textview_address)
        var textView_status: TextView =
            itemView.findViewById(R.id.child_edfood_merchant_textview_status)
        var imageview: ImageView = itemView.findViewById(R.id.child_edfood_merchant_imageview_logo)
        var layout_main: ConstraintLayout =
            itemView.findViewById(R.id.child_edfood_merchant_layout_main)
        var layout_merchant: LinearLayout =
            itemView.findViewById(R.id.child_edfood_merchant_layout_merchant)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val name = jsonObject["restaurant_name"].asString

            // Distance is rounded to at most two decimals with HALF_UP and English digits, then
            // turned back into a Double: "3.14159" gives 3.14, and "4" gives 4.0, which the Double
            // prints as "4.0". A non-numeric distance throws.
            val df = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ENGLISH))
            df.roundingMode = RoundingMode.HALF_UP
            val distance: String = jsonObject["distance_from_customer"].asString
            val distanceString: Double = df.format(distance.toDouble()).toDouble()
            val address = jsonObject["address"].asString

            // operating_info must be a JSON array; each element is expected to be an object naming
            // a day with opening and closing times.
            val operatingInfoArr = jsonObject["operating_info"].asJsonArray

            var restaurant_photo = ""
            if (jsonObject["restaurant_photo"] != null && jsonObject["restaurant_photo"].toString() != "" && jsonObject["restaurant_photo"].toString() != "{}" && jsonObject["restaurant_photo"].toString() != "null") {
                restaurant_photo = jsonObject["restaurant_photo"].asString

                Glide.with(this.itemView)
                    .load(restaurant_photo)
                    .into(imageview)
            } else {
                Glide.with(this.itemView)
                    .load(R.drawable.ic_default_merchant)
                    .into(imageview)
            }

            // Defaults are red and "Close Today"; they stay if the array is empty or no entry
            // matches today.
            this.textView_status.setTextColor(
                ContextCompat.getColor(
                    this.itemView.context,
                    R.color.redColor
                )
            )
            var isOpenString: String = "Close Today"
            // Every matching entry overwrites the color and label, so when several entries match
            // today the last one in the array decides.
            for (i in 0 until operatingInfoArr.size()) {
                val dayVal = operatingInfoArr[i].asJsonObject.toString()

                // The day text from getCurrentDay is searched for anywhere in the entry's JSON
                // text, not in one particular field, so a match in any key or value counts.
                if (dayVal.contains(getCurrentDay().asString())) {

                    val operatingInfo = parser.parse(operatingInfoArr[i].toString()).asJsonObject
                    val opening = operatingInfo["opening"].asString
                    val closing = operatingInfo["closing"].asString

                    // The current instant is formatted and parsed back in the device's default
                    // zone, which gives the same instant to the second; only the formatting below
                    // changes the zone.
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                    val currentTimeDate: String = simpleDateFormat.format(Calendar.getInstance().time)

                    val simpleDateFormatTimeZone =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                    simpleDateFormatTimeZone.timeZone = TimeZone.getDefault()
                    val currentTimeDateLagos = simpleDateFormatTimeZone.parse(currentTimeDate)

                    // opening hours are compared in Lagos time
                    val simpleDateFormatTimezone2 = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                    simpleDateFormatTimezone2.timeZone = TimeZone.getTimeZone("Africa/Lagos")


                    // The instant is printed as a Lagos wall-clock time, so a device in UTC at
                    // 07:30:00 yields 08:30:00, since Lagos is one hour ahead of UTC.
                    val currentTimeLagos = simpleDateFormatTimezone2.format(currentTimeDateLagos)

                    Timber.d(
                        "CURRENT TIME - " + currentTimeDate + "/" + currentTimeLagos + " - (" + opening + " - " + closing + ")"
                    )


                    // All three times are parsed with the same zone-less format, so they share one
                    // date and one zone and compare as times of day. opening and closing must be
                    // in HH:mm:ss form; a value such as "08:00" makes parse throw ParseException.
                    val sdf = SimpleDateFormat("HH:mm:ss")
                    val timeNow = sdf.parse(currentTimeLagos)
                    val timeIn = sdf.parse(opening)
                    val timeOut = sdf.parse(closing)

                    // Open means opening <= now < closing. With opening 08:00:00 and closing
                    // 22:00:00, 21:59:59 shows open and 22:00:00 shows closed. When closing is
                    // earlier than opening, the hours run past midnight.
                    val isOpen = if (timeOut.compareTo(timeIn) < 0)
                        // With opening 22:00:00 and closing 02:00:00, 23:15:00 and 01:30:00 are
                        // open while 03:00:00 is closed. If opening equals closing, the second
                        // branch can never hold, so the restaurant shows closed all day.
                        timeNow.compareTo(timeIn) >= 0 || timeNow.compareTo(timeOut) < 0
                    else
                        timeNow.compareTo(timeIn) >= 0 && timeNow.compareTo(timeOut) < 0
                    // The green or red color is set together with the label so both always agree
                    // for the chosen entry.
                    if (isOpen) {
                        this.textView_status.setTextColor(
                            ContextCompat.getColor(
                                this.itemView.context,
                                R.color.ed2e_green
                            )
                        )
                        isOpenString = "Open Today"
                    } else {
                        this.textView_status.setTextColor(
                            ContextCompat.getColor(
                                this.itemView.context,
                                R.color.redColor
                            )
                        )
                        isOpenString = "Close Today"
                    }

                    // Logs the merchant name and the matched entry, once per matching entry.
                    Timber.d("MERCHANT LIST - " + name + " - " + operatingInfoArr[i])
                }
            }

            this.textView_name.text = name
            this.textView_address.text = address
            this.textView_status.text = isOpenString
            // The rounded distance is shown with a "mi" suffix, for example "3.14 mi".
            this.textView_desc.text = "$distanceString mi"
            // The click target is layout_merchant rather than the whole item, and the listener
            // also receives the restaurant name.
            this.layout_merchant.setOnClickListener(EDFoodMerchantClickListener(data, name))
        }
    }

    /**
     * Row for a reward earned on a transaction: it shows either a button, when no cashback is
     * recorded yet, or the cashback amount and a redeemed icon.
     */
    class RewardsLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView = itemView.findViewById(R.id.child_rewards_log_textview_name)
        var textView_transaction: TextView =
            itemView.findViewById(R.id.child_rewards_log_textview_transaction)
        var textView_date: TextView =
            itemView.findViewById(R.id.child_rewards_log_textview_date)
        var textView_amount: TextView =
            itemView.findViewById(R.id.child_rewards_log_textview_amount)
        var imageview: ImageView = itemView.findViewById(R.id.child_rewards_log_imageview_logo)
        var button: Button = itemView.findViewById(R.id.child_rewards_log_button_shake)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val title = "Reward for using EDPAY"
            val transaction_num = jsonObject["transaction_no"].asString
            val created_date = jsonObject["created_date"].asString

            // Title defaults to the EDPAY text and only switches to the EDFOOD text when
            // payment_type is "1".
            var title_copy = "$title".trim()

            // A missing or null payment_type throws inside the try, and the catch keeps the EDPAY
            // title instead of failing the bind.
            try {
                val payment_type = jsonObject["payment_type"].asString
                if (payment_type.equals("1")) {
                    title_copy = "Reward for using EDFOOD".trim()
                } else {
                    title_copy = "$title".trim()
                }
            } catch (e: Exception) {
                title_copy = "$title".trim()
            }

            // If country or its currency_code is missing, this outer catch swallows the error and
            // the button, amount and icon keep whatever state the recycled row last had.
            try {
                val countryObj = jsonObject.asJsonObject["country"].asJsonObject
                val currency_code = countryObj["currency_code"].asString
                try {
                    // cashback counts as absent when the key is missing or holds JSON null; any
                    // other non-object value makes asJsonObject throw, which the inner catch
                    // swallows.
                    val cashbackObj = jsonObject["cashback"]?.takeIf { !it.isJsonNull }?.asJsonObject

                    // The unredeemed icon is loaded first, then loaded again or replaced below, so
                    // the final image depends only on the branch taken.
                    Glide.with(itemView)
                        .load(R.drawable.ic_reward_redeem)
                        .into(imageview)

                    // No cashback shows the button and hides the amount; a cashback object does
                    // the reverse and shows the redeemed icon.
                    if (cashbackObj == null) {
                        this.button.visibility = View.VISIBLE
                        this.textView_amount.visibility = View.GONE
                        Glide.with(itemView)
                            .load(R.drawable.ic_reward_redeem)
                            .into(imageview)
                    } else {
                        this.button.visibility = View.GONE
                        this.textView_amount.visibility = View.VISIBLE
                        Glide.with(itemView)
                            .load(R.drawable.ic_reward_redeemed)
                            .into(imageview)

                        // The nested cashback value is read as a Float and printed, so 1500
                        // becomes "1500.0" before commas are stripped and the text goes to
                        // commaSeparated with the currency code in front.
                        val amount = cashbackObj["cashback"].asFloat.toString()
                        val amountCopy = amount.replace(",", "")

                        val amountStr = "$currency_code ${commaSeparated(amountCopy).asString()}"

                        this.textView_amount.text = amountStr
                    }
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }

            // These three views are set after both try blocks, so they are filled even when the
            // cashback part failed.
            this.textView_name.text = title_copy
            this.textView_transaction.text = transaction_num
            this.textView_date.text = getLocalTimeStamp(created_date).asString()
        }
    }

    /**
     * Row for an EDFOOD menu item with its name, price, photo and an add button.
     */
    class EDFoodMenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView =
            itemView.findViewById(R.id.child_edfood_menu_item_textview_name)
        var textView_amount: TextView =
            itemView.findViewById(R.id.child_edfood_menu_item_textview_amount)
        var imageview: ImageView = itemView.findViewById(R.id.child_edfood_menu_item_imageview_logo)
        var button: Button = itemView.findViewById(R.id.child_edfood_menu_item_button_add)

        override fun bind(data: Any) {
            val parser = JsonParser()
            var jsonObject = JsonObject()
            // A plain JSON object parses on the first try; anything else, such as a JSON string,
            // throws on asJsonObject and goes to the fallback.
            try {
                jsonObject = parser.parse(data.toString()).asJsonObject
            } catch (e: Exception) {
                // the item may come as a JSON string that holds the object
                jsonObject = parser.parse(parser.parse(data.toString()).asString).asJsonObject
            }

            val food_name = jsonObject["food_name"].asString
            val food_price = jsonObject["food_price"].asString

            // Photo is used only when food_photo is present and not JSON null or an empty object,
            // since asString on those would throw.
            if (jsonObject["food_photo"] != null && jsonObject["food_photo"].toString() != "" && jsonObject["food_photo"].toString() != "{}" && jsonObject["food_photo"].toString() != "null") {
                val food_photo = jsonObject["food_photo"].asString

                // Images are requested at 256 by 256 and center-cropped, with ic_default_food
                // shown until the load finishes.
                Glide.with(itemView)
                    .load(food_photo)
                    .apply(
                        RequestOptions().override(256, 256).centerCrop()
                            .placeholder(R.drawable.ic_default_food)
                    )
                    .into(imageview)
            } else {
                // Glide is still called with the same options, which replaces any request left on
                // the recycled ImageView from an earlier item.
                Glide.with(itemView)
                    .load("")
                    .apply(
                        RequestOptions().override(256, 256).centerCrop()
                            .placeholder(R.drawable.ic_default_food)
                    )
                    .into(imageview)
            }

            this.textView_name.text = food_name
            this.textView_amount.text = food_price

            // The listener receives the original data as passed, not the re-parsed object, so a
            // string-wrapped item reaches it still wrapped.
            this.button.setOnClickListener(EDFoodMenuClickListener(data))
        }
    }

    /**
     * Category header with a nested list: data holds the category's items, either as a JSON array
     * or as a string holding one JSON object.
     */
    class EDFoodMenuCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView =
            itemView.findViewById(R.id.child_edfood_menu_category_textview)
        var recyclerView: RecyclerView =
            itemView.findViewById(R.id.child_edfood_menu_category_recyclerview)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val title = jsonObject["category"].asString
            this.textView_name.text = title

            // Each array element is added as a Gson element; the child adapter's holders print and
            // re-parse them.
            val adapterList = ArrayList<Any>()
            try {
                val dataJsonArray = parser.parse(jsonObject["data"].toString()).asJsonArray
                for (i in 0 until dataJsonArray.size()) {
                    adapterList.add(dataJsonArray[i])
                }
            } catch (e: Exception) {
                Timber.w("Exception " + e)

                // Reached when data is not an array, for example a string; its text is parsed as a
                // single object and the list gets exactly one item. If that also fails, the
                // exception escapes bind.
                val dataJsonArray =
                    parser.parse(jsonObject["data"].asString).asJsonObject
                adapterList.add(dataJsonArray)
            }


            // A new click binder, adapter and layout manager are made on every bind, so nothing
            // from the previous category leaks into a recycled row. The same list is passed for
            // both list arguments of the adapter.
            val binder = EDFoodMenuItemClickListener()
            val adapter = EDFoodMenuCategoryAdapter(adapterList, adapterList, binder)

            // setHasFixedSize tells RecyclerView that item changes do not alter its own size,
            // which skips relayout of the nested list when its contents change.
            this.recyclerView.layoutManager = LinearLayoutManager(this.itemView.context)
            this.recyclerView.setHasFixedSize(true)
            this.recyclerView.adapter = adapter
        }
    }

    /**
     * Add-on group header with its own nested list of add-on choices and the group's min and max
     * in the title.
     */
    class EDFoodAddonCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_name: TextView =
            itemView.findViewById(R.id.child_edfood_addon_category_textview)
        var recyclerView: RecyclerView =
            itemView.findViewById(R.id.child_edfood_addon_category_recyclerview)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val addon_category_name = jsonObject["addon_category_name"].asString
            val max = jsonObject["max"].asString
            val min = jsonObject["min"].asString

            // min and max are shown as given, for example "Drinks (min 0 max 2)"; they are not
            // enforced here.
            val titleStr = "$addon_category_name (min $min max $max)"

            this.textView_name.text = titleStr


            val adapterList = ArrayList<Any>()
            // addons must be a JSON array; unlike the menu category, there is no fallback for
            // other shapes.
            val dataJsonArray = jsonObject["addons"].asJsonArray
            for (i in 0 until dataJsonArray.size()) {
                adapterList.add(dataJsonArray[i])
            }

            // As in the menu category, a fresh binder and adapter are built on every bind.
            val binder = EDFoodAddonItemClickListener()
            val adapter = EDFoodAddonCategoryAdapter(adapterList, adapterList, binder)

            this.recyclerView.layoutManager = LinearLayoutManager(this.itemView.context)
            this.recyclerView.setHasFixedSize(true)
            this.recyclerView.adapter = adapter
        }
    }

    /**
     * One add-on choice: the name is the checkbox label and the price sits beside it.
     */
    class EDFoodAddonItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView: TextView =
            itemView.findViewById(R.id.child_edfood_addon_item_textview_amount)
        var checkBox: CheckBox = itemView.findViewById(R.id.child_edfood_addon_item_checkbox)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val addon_name = jsonObject["addon_name"].asString
            val price = jsonObject["addon_price"].asString

            this.textView.text = price
            this.checkBox.text = addon_name

            // The new listener replaces the one set by any earlier bind; the checked state itself
            // is not changed here.
            this.checkBox.setOnCheckedChangeListener(EDFoodAddonCheckedChangeListener(data))
        }
    }

    /**
     * Row for a cart line: name, line total, quantity, photo, a list of chosen add-ons, and
     * controls to add, decrease, edit and remove.
     */
    class EDFoodCartItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textViewName: TextView = itemView.findViewById(R.id.child_edfood_cart_item_textview_name)
        var textViewPrice: TextView = itemView.findViewById(R.id.child_edfood_cart_item_textview_price)
        var textViewQuantity: TextView = itemView.findViewById(R.id.child_edfood_cart_item_textview_quantity)
        var textViewEdit: TextView = itemView.findViewById(R.id.child_edfood_cart_item_button_edit)
        var textViewRemove: TextView = itemView.findViewById(R.id.child_edfood_cart_item_button_remove)
        var buttonMinus: Button = itemView.findViewById(R.id.child_edfood_cart_item_button_minus)
        var buttonAdd: Button = itemView.findViewById(R.id.child_edfood_cart_item_button_add)
        var imageView: ImageView = itemView.findViewById(R.id.child_edfood_cart_item_imageview)

        var layout: LinearLayout = itemView.findViewById(R.id.child_edfood_cart_item_layout_addon)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val food_name = jsonObject["food_name"].asString
            var food_photo = ""
            // A JSON null photo leaves food_photo at its initial value, and the load below still
            // runs with the placeholder option.
            if (jsonObject["food_photo"].toString() != "null") {
                food_photo = jsonObject["food_photo"].asString
            }
            val food_price = jsonObject["food_price"].asString
            val food_quantity = jsonObject["food_quantity"].asString
            val food_total_quantity_price = jsonObject["food_total_quantity_price"].asString

            this.textViewName.text = food_name
            // The price view shows the line total for the whole quantity, not the unit price, with
            // commas added by commaSeparated.
            this.textViewPrice.text = commaSeparated(food_total_quantity_price).asString()
            this.textViewQuantity.text = food_quantity

            // Loaded even when there is no photo, so the recycled ImageView's previous request is
            // replaced.
            Glide.with(this.itemView)
                .load(food_photo)
                .apply(
                    RequestOptions().override(256, 256).centerCrop()
                        .placeholder(R.drawable.ic_default_food)
                )
                .into(imageView)

            // Rows added by an earlier bind of this recycled holder are removed first; without
            // this, add-on lines from other cart items would pile up.
            this.layout.removeAllViews()
            // food_addons must be an array of objects with food_addon and addon_price; an empty
            // array leaves the add-on area empty.
            for (addon in jsonObject["food_addons"].asJsonArray) {
                Timber.d("addon $addon")

                val jsonObjectTemp = addon.asJsonObject

                val food_addon = jsonObjectTemp["food_addon"].asString
                val addon_price = jsonObjectTemp["addon_price"].asString

                // Each add-on becomes one full-width horizontal row built in code: a grey name on
                // the left and a black price on the right.
                val linearlayout = LinearLayout(this.itemView.context)
                val linearlayoutlayoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                linearlayout.layoutParams = linearlayoutlayoutParams
                linearlayout.orientation = LinearLayout.HORIZONTAL


                val addon_textview = TextView(this.itemView.context)
                addon_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                addon_textview.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.fontGreyColor
                    )
                )
                addon_textview.text = "w/ $food_addon"

                val addon_textviewlayoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                // Both text views have weight 1 with wrap-content width, so the leftover width is
                // split evenly and the END gravity pushes the price to the right edge of its half.
                addon_textviewlayoutParams.weight = 1f
                addon_textview.layoutParams = addon_textviewlayoutParams


                val price_textview = TextView(this.itemView.context)
                price_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                price_textview.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.fontBlackColor
                    )
                )
                // Commas are stripped before formatting, so "1,200" becomes "1200" and is then
                // passed to commaSeparated.
                val price_integer = addon_price.replace(",","")
                price_textview.text = commaSeparated(price_integer).asString()
                price_textview.gravity = Gravity.END

                val price_textviewlayoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                price_textviewlayoutParams.weight = 1f
                price_textview.layoutParams = price_textviewlayoutParams


                linearlayout.addView(addon_textview)
                linearlayout.addView(price_textview)

                this.layout.addView(linearlayout)
            }

            // The minus listener also receives the quantity as shown at bind time; all four
            // listeners are replaced on each bind.
            this.buttonAdd.setOnClickListener(EDFoodCartItemAddClickListener(data))
            this.buttonMinus.setOnClickListener(EDFoodCartItemQuantityClickListener(food_quantity, data))
            this.textViewEdit.setOnClickListener(EDFoodCartItemEditClickListener(data))
            this.textViewRemove.setOnClickListener(EDFoodCartItemRemoveClickListener(data))
        }
    }

    /**
     * Read-only line of an EDFOOD order's detail: name, price, quantity, an optional note and the
     * add-ons.
     */
    class EDFoodLogItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textViewName: TextView = itemView.findViewById(R.id.child_edfood_log_details_item_textview_name)
        var textViewPrice: TextView = itemView.findViewById(R.id.child_edfood_log_details_item_textview_amount)
        var textViewQuantity: TextView = itemView.findViewById(R.id.child_edfood_log_details_item_textview_quantity)

        var textViewFoodNote: TextView = itemView.findViewById(R.id.child_edfood_log_details_item_textview_food_note)
        var layoutFoodNote: LinearLayout = itemView.findViewById(R.id.child_edfood_log_details_item_layout_food_note)

        var layout: LinearLayout = itemView.findViewById(R.id.child_edfood_log_details_item_layout_addon)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val food_name = jsonObject["food_name"].asString
            // The price comes from order_price, not food_price as in the cart row.
            var food_price = jsonObject["order_price"].asString
            // Quantity is prefixed with "x", so 3 is shown as "x3".
            val food_quantity = "x" + jsonObject["food_quantity"].asString

            var specialNotes = ""
            // The note row is shown only for a present, non-null, non-empty-object note, and is
            // hidden and cleared otherwise so a recycled row loses its old note.
            if(jsonObject["special_notes"]!=null && jsonObject["special_notes"].toString()!="" && jsonObject["special_notes"].toString()!="{}" && jsonObject["special_notes"].toString()!="null"){
                specialNotes = jsonObject["special_notes"].asString

                this.layoutFoodNote.visibility = View.VISIBLE
                this.textViewFoodNote.text = "Note: $specialNotes"
            }else{
                this.layoutFoodNote.visibility = View.GONE
                this.textViewFoodNote.text = ""
            }


            this.textViewName.text = food_name
            // Commas are removed before commaSeparated, so "2,500" is reformatted from "2500".
            this.textViewPrice.text = commaSeparated(food_price.replace(",","")).asString()
            this.textViewQuantity.text = food_quantity

            // Clears add-on rows left from a previous bind, as in the cart row.
            this.layout.removeAllViews()
            // Keys differ from the cart row: the array is addons and each price is under price
            // rather than addon_price.
            for (addon in jsonObject["addons"].asJsonArray) {
                Timber.d("addon $addon")

                val jsonObjectTemp = addon.asJsonObject

                val food_addon = jsonObjectTemp["food_addon"].asString
                val addon_price = jsonObjectTemp["price"].asString

                val linearlayout = LinearLayout(this.itemView.context)
                val linearlayoutlayoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                linearlayout.layoutParams = linearlayoutlayoutParams
                linearlayout.orientation = LinearLayout.HORIZONTAL


                val addon_textview = TextView(this.itemView.context)
                addon_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                addon_textview.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.fontGreyColor
                    )
                )
                addon_textview.text = "w/ $food_addon"

                val addon_textviewlayoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                addon_textviewlayoutParams.weight = 1f
                addon_textview.layoutParams = addon_textviewlayoutParams


                val price_textview = TextView(this.itemView.context)
                price_textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                price_textview.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.fontBlackColor
                    )
                )
                val price_integer = addon_price.replace(",","")
                price_textview.text = commaSeparated(price_integer).asString()
                price_textview.gravity = Gravity.END

                val price_textviewlayoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                price_textviewlayoutParams.weight = 1f
                price_textview.layoutParams = price_textviewlayoutParams


                linearlayout.addView(addon_textview)
                linearlayout.addView(price_textview)

                this.layout.addView(linearlayout)
            }
        }
    }

    /**
     * Tile for an EDPay merchant category, with its photo or a default merchant drawable.
     */
    class EDPayMerchantCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textview_category_name: TextView =
            itemView.findViewById(R.id.child_offline_merchant_categories_textview_category)
        var imageview_icon: ImageView =
            itemView.findViewById(R.id.child_offline_merchant_categories_imageview_icon)
        var linearlayout_main: LinearLayout =
            itemView.findViewById(R.id.child_offline_merchant_categories_layout_main)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject


            val category = jsonObject["category"].asString

            var category_photo = ""
            // Same guard as the other image fields: absent, JSON null and empty-object values fall
            // back to the default drawable.
            if(jsonObject["category_photo"]!=null && jsonObject["category_photo"].toString()!="" && jsonObject["category_photo"].toString()!="{}" && jsonObject["category_photo"].toString()!="null"){
                category_photo = jsonObject["category_photo"].asString

                Glide.with(itemView)
                    .load(category_photo)
                    .into(imageview_icon)
            }else{
                Glide.with(itemView)
                    .load(R.drawable.ic_default_merchant)
                    .into(imageview_icon)
            }

            this.textview_category_name.text = category
        }
    }

    /**
     * Row for a wallet transfer log; the amount text is shown as given and colored by whether it
     * holds a minus sign.
     */
    class TransferLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_transfer_details: TextView =
            itemView.findViewById(R.id.child_log_transfer_textview_title)
        var textview_amount: TextView = itemView.findViewById(R.id.child_log_transfer_textview_amount)
        var textview_transaction_num: TextView =
            itemView.findViewById(R.id.child_log_transfer_textview_transaction_no)
        var textview_date_time: TextView =
            itemView.findViewById(R.id.child_log_transfer_textview_date_time)
        var button_view: Button = itemView.findViewById(R.id.child_log_transfer_button_view)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val description = jsonObject["description"].asString
            val amount = jsonObject["amount"].asString
            val transaction_no = jsonObject["transaction_no"].asString
            val date_time = jsonObject["created_date"].asString

            this.textView_transfer_details.text = description
            this.textview_amount.text = amount
            this.textview_transaction_num.text = "Transaction Number - $transaction_no"
            this.textview_date_time.text = getLocalTimeStamp(date_time).asString()

            // Any minus sign anywhere counts as outgoing: "-1,000" is red, "1,000" is green.
            if (amount.contains("-")) {
                this.textview_amount.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.redColor
                    )
                )
            } else {
                this.textview_amount.setTextColor(
                    ContextCompat.getColor(
                        this.itemView.context,
                        R.color.greenColor
                    )
                )
            }



            // Unlike the other log rows, this listener gets no row data.
            this.button_view.setOnClickListener(TransferLogClickListener())
        }
    }

    /**
     * Tile for a bill main category; only the name is shown.
     */
    class EDBillMainCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textview_category_name: TextView =
            itemView.findViewById(R.id.child_edbill_main_categories_textview_category)
        var imageview_icon: ImageView = itemView.findViewById(R.id.child_edbill_main_categories_imageview_icon)
        var linearlayout_main: LinearLayout =
            itemView.findViewById(R.id.child_edbill_main_categories_layout_main)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject


            // service_type is read, so the key must exist and be non-null even though only name is
            // displayed.
            val name = jsonObject["name"].asString
            val service_type = jsonObject["service_type"].asString

            this.textview_category_name.text = name
        }
    }


    /**
     * Row in the biller list showing the service name and the biller's image or a default
     * drawable.
     */
    class EDBillBillerListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textview_biller_name: TextView =
            itemView.findViewById(R.id.child_edbill_biller_list_textview_biller_name)
        var imageview_biller_logo: ImageView =
            itemView.findViewById(R.id.child_edbill_biller_list_imageview_logo)
        var linearlayout_main: LinearLayout =
            itemView.findViewById(R.id.child_edbill_biller_list_layout_main)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val biller_name = jsonObject["biller_name"].asString
            val service_name = jsonObject["service_name"].asString

            // The row's text is service_name; biller_name is read but only its presence is
            // required.
            this.textview_biller_name.text = service_name

            // Same guard as the other images; Glide runs in both branches so a recycled row's logo
            // is always replaced.
            if(jsonObject["biller_image"]!=null && jsonObject["biller_image"].toString()!="" && jsonObject["biller_image"].toString()!="{}" && jsonObject["biller_image"].toString()!="null"){
                val biller_image = jsonObject["biller_image"].asString
                Glide.with(itemView)
                    .load(biller_image)
                    .into(imageview_biller_logo)
            }else{
                Glide.with(itemView)
                    .load(R.drawable.ic_default_merchant)
                    .into(imageview_biller_logo)
            }
        }
    }

    /**
     * One field of a bill payment form: a spinner for selection inputs, a read-only text for
     * static inputs, or an editable text otherwise. User choices and typing are published on RxBus
     * as JSON with key_name, input and input_data.
     */
    class EDBillPayBillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var linearlayout_edittext: LinearLayout =
            itemView.findViewById(R.id.child_edbill_pay_bill_layout_edittext)
        var textview_label: TextView =
            itemView.findViewById(R.id.child_edbill_pay_bill_textview_label)
        var edittext_input: EditText =
            itemView.findViewById(R.id.child_edbill_pay_bill_edittext_input)
        var linearlayout_spinner: LinearLayout =
            itemView.findViewById(R.id.child_edbill_pay_bill_layout_spinner)
        var textview_label_spinner: TextView =
            itemView.findViewById(R.id.child_edbill_pay_bill_textview_static_label_spinner)
        var spinner: Spinner = itemView.findViewById(R.id.child_edbill_pay_bill_spinner)
        var linearlayout_main: LinearLayout =
            itemView.findViewById(R.id.child_edbill_pay_bill_layout_main)
        /**
         * Holds the watcher added by the last bind so the next bind can detach it; a recycled
         * holder would otherwise keep publishing under the previous field's key_name.
         */
        private var textWatcher: TextWatcher? = null

        /**
         * The input string picks the mode: any value containing "selection", in any case, uses the
         * spinner; otherwise one containing "static" is read-only; everything else is editable.
         */
        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val key_name = jsonObject["key_name"].asString
            val input = jsonObject["input"].asString

            // The old watcher is detached before any setText below, so resetting the text for the
            // new field does not publish a change for either field.
            textWatcher?.let { this.edittext_input.removeTextChangedListener(it) }
            textWatcher = null

            if (input.toLowerCase().contains("selection")) {
                this.linearlayout_edittext.visibility = View.GONE
                this.linearlayout_spinner.visibility = View.VISIBLE

                val selectionTitle = jsonObject["title"].asString
                val selectionPlaceholder = jsonObject["placeholder"].asString
                // The spinner label joins title and placeholder, for example "Package - Select a
                // package".
                this.textview_label_spinner.text = "$selectionTitle - $selectionPlaceholder"

                // Each selection_data element must be an object with a title, and with a code when
                // the input is selection_child.
                val selectionDataArr = jsonObject["selection_data"].asJsonArray
                var dataArray = ArrayList<String>()
                val dataTitleArray = ArrayList<String>()
                for(i in 0 until selectionDataArr.size()){
                    val selectionDataObj = parser.parse(selectionDataArr[i].toString()).asJsonObject
                    Timber.d("selectionDataObj "+selectionDataObj)
                    Timber.d("selectionDataObj "+selectionDataObj["title"])
                    val dataTitle = selectionDataObj["title"].asString
                    // Only an exact, case-sensitive "selection_child" filters by code: just
                    // entries whose code equals selected_code are kept, so with selected_code "A1"
                    // and entries A1 and B2 only A1 is offered. Other selection inputs keep every
                    // entry.
                    if(input=="selection_child"){
                        if(jsonObject["selected_code"].asString==selectionDataObj["code"].asString){
                            dataArray.add(selectionDataObj.toString())
                            dataTitleArray.add(dataTitle)
                        }
                    }else{
                        dataArray.add(selectionDataObj.toString())
                        dataTitleArray.add(dataTitle)
                    }

                }

                Timber.d("dataArray: " + dataArray)
                Timber.d("dataTitleArray: " + dataTitleArray)

                // dataArray and dataTitleArray are filled in step, so a spinner position indexes
                // both; the adapter shows titles while the full entry JSON is kept for the
                // callback.
                val dataAdapter =
                    SpinnerAdapter(this.itemView.context, R.layout.child_edbill_pay_bill_spinner, dataTitleArray)
                this.spinner.adapter = dataAdapter


                // One JSON object per bind is shared by the callbacks; each selection overwrites
                // input_data, while key_name and input stay fixed.
                val inputDataObj = JSONObject("{}")
                inputDataObj.put("key_name", key_name)
                inputDataObj.put("input", input)

                // Assigning a new listener replaces the one from any earlier bind of this holder.
                this.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        arg0: AdapterView<*>?, v: View?, position: Int,
                        id: Long
                    ) {

                        // The full entry at the selected position, not just its title, is stored
                        // as input_data.
                        val item = parser.parse(dataArray.get(position)).asJsonObject
                        inputDataObj.put("input_data",item)

                        // Publishes event code 2035 with the field's key_name, input and chosen
                        // entry as a JSON string.
                        RxBus.publish(RxEvent.EventMainActivity(2035, inputDataObj.toString()))

                        Timber.d("SPINNER: item " + spinner.selectedItem)
                        Timber.d("SPINNER: item " + item.toString())
                        Timber.d("SPINNER: position " + position)

                    }

                    // Only logs; input_data keeps the last selection.
                    override fun onNothingSelected(arg0: AdapterView<*>?) {
                        Timber.d("" + spinner.selectedItem)
                    }


                }

            } else if (input.toLowerCase().contains("static")) {
                // A static field shows its fixed value, with editing and focus turned off.
                val title = jsonObject["title"].asString
                val value = jsonObject["value"].asString

                this.linearlayout_edittext.visibility = View.VISIBLE
                this.linearlayout_spinner.visibility = View.GONE

                this.textview_label.text = title
                this.edittext_input.hint = ""
                // Safe from publishing because no watcher is attached at this point.
                this.edittext_input.setText(value)
                this.edittext_input.isEnabled = false
                this.edittext_input.isFocusable = false
            } else {
                // An editable field starts empty with its placeholder as the hint.
                val title = jsonObject["title"].asString
                val placeholder = jsonObject["placeholder"].asString

                this.linearlayout_edittext.visibility = View.VISIBLE
                this.linearlayout_spinner.visibility = View.GONE

                this.textview_label.text = title
                this.edittext_input.hint = placeholder
                this.edittext_input.setText("")
                this.edittext_input.isEnabled = true
                // setFocusableInTouchMode(true) also makes the view focusable, so a recycled row
                // that was static becomes usable again.
                this.edittext_input.isFocusableInTouchMode = true

                // Keyboard type for a "number" input is picked from the title: one containing
                // "amount" allows decimals, one containing "mobile number" gets the phone pad, and
                // any other, such as "Meter Number", gets plain digits.
                if (input == "number") {
                    if (title.toLowerCase().contains("amount")) {
                        this.edittext_input.inputType =
                            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    } else if (title.toLowerCase().contains("mobile number")) {
                        this.edittext_input.inputType =
                            InputType.TYPE_CLASS_PHONE
                    } else {
                        this.edittext_input.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                } else {
                    // Every non-number input gets a text keyboard that capitalizes each word.
                    this.edittext_input.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                }

                // Built once per bind and updated by the watcher, like the spinner's object.
                val inputDataObj = JSONObject("{}")
                inputDataObj.put("key_name", key_name)
                inputDataObj.put("input", input)

                val watcher = object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                        // The trimmed text is stored, so "  1234 " is published as "1234".
                        inputDataObj.put(
                            "input_data", this@EDBillPayBillViewHolder.edittext_input.text.toString().trim()
                        )

                        // Publishes event code 2035 after every edit, so listeners receive the
                        // field's latest value on each keystroke.
                        RxBus.publish(RxEvent.EventMainActivity(2035, inputDataObj.toString()))

                    }

                    override fun beforeTextChanged(
                        p0: CharSequence?,
                        p1: Int,
                        p2: Int,
                        p3: Int
                    ) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                }
                // Stored so the next bind can detach it before touching the text.
                textWatcher = watcher
                this.edittext_input.addTextChangedListener(watcher)

            }
        }
    }

    /**
     * Read-only line of a bill summary showing a field's title and value; key_name is read but not
     * shown.
     */
    class EDBillInputDataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textview_label: TextView =
            itemView.findViewById(R.id.child_edbill_input_data_textview_label)
        var textview_input: TextView =
            itemView.findViewById(R.id.child_edbill_input_data_textview_input)
        var linearlayout_main: LinearLayout =
            itemView.findViewById(R.id.child_edbill_input_data_layout_main)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val keyName = jsonObject["key_name"].asString
            val title = jsonObject["title"].asString
            val value = jsonObject["value"].asString

            this.textview_label.text = title
            this.textview_input.text = value
        }
    }

    /**
     * Row for a bill payment log; title and amount colors follow the status.
     */
    class BillLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        BaseRecyclerViewAdapter.Binder<Any> {
        var textView_title: TextView = itemView.findViewById(R.id.child_log_bill_textview_title)
        var textview_transaction_num: TextView =
            itemView.findViewById(R.id.child_log_bill_textview_transaction_num)
        var textview_date_time: TextView =
            itemView.findViewById(R.id.child_log_bill_textview_date_time)
        var textview_amount: TextView = itemView.findViewById(R.id.child_log_bill_textview_amount)
        var button_view: Button = itemView.findViewById(R.id.child_log_bill_button_view)

        override fun bind(data: Any) {
            val parser = JsonParser()
            val jsonObject = parser.parse(data.toString()).asJsonObject

            val status = jsonObject["status"].asString
            val service_name = jsonObject["service_name"].asString
            val amount = jsonObject["amount"].asString
            val transaction_no = jsonObject["transaction_no"].asString
            val created_date = jsonObject["created_date"].asString

            // Status is compared in lower case, so "SUCCESS" matches "success": green title and
            // red amount. "failed" and "error" give a red title; those and any other status give a
            // grey amount, and any other status gives a yellow title.
            when(status.toLowerCase()) {
                "success"->  {
                    this.textView_title.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.greenColor))

                    this.textview_amount.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.redColor))
                }"failed"->  {
                    this.textView_title.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.redColor))

                    this.textview_amount.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.fontGreyColor))
                }"error"->  {
                    this.textView_title.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.redColor))

                    this.textview_amount.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.fontGreyColor))
                }
                else->  {
                    this.textView_title.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.yellowColor))

                    this.textview_amount.setTextColor(ContextCompat.getColor(this.itemView.context, R.color.fontGreyColor))
                }
            }

            // The title shows the status as sent, before lower-casing, followed by the service
            // name.
            this.textView_title.text = "$status - $service_name"
            this.textview_amount.text = amount
            this.textview_transaction_num.text = "Transaction Number - $transaction_no"
            this.textview_date_time.text = getLocalTimeStamp(created_date).asString()

            // The listener holding this row's data replaces any from an earlier bind.
            button_view.setOnClickListener(BillLogClickListener(data))

        }
    }


}
