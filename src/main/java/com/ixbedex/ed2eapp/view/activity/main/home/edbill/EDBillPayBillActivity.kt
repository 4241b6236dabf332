/*
 * Drives one bill-payment form: it reads the chosen biller and category from the launching intent,
 * asks the server to prepare a transaction, and shows the returned form fields as rows in a list.
 * Row edits arrive over RxBus as JSON strings and are kept in filledUpInputData keyed by each
 * row's key_name; picking a "selection_parent" row inserts or refreshes the stored
 * "selection_child" row with the parent's code. Tapping Book flattens the filled rows into a
 * "key:value" parameter string for the confirm call. For cable TV, a confirm reply announcing
 * add-ons re-renders the form, keeps the first page's answers in tempFilledUpInputData, and the
 * next Book sends both pages; any other success opens the confirmation screen.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edbill

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * Screen state lives in plain fields shared by the network callbacks, the RxBus listener and the
 * list adapter, so each step below reads what an earlier step left in them.
 */
class EDBillPayBillActivity: BaseActivity(), CoroutineScope {

    private var disposable: Disposable? = null //TODO Disposing Rx Listener
    private lateinit var preference: AppPreference
    private lateinit var apiInterface: ApiInterface
    private lateinit var job: Job //TODO Kotlin Coroutines
    private var billerData: String = "" //TODO Used to Store Biller Data
    private var categoryData: String = "" //TODO Used to Store Category Data
    private var isAddOnPageEnabled: Boolean = false //TODO Used to Determine Which Confirm Transaction API to Call (Default = FALSE) (For Cable TV)
    /**
     * Backing list of the adapter; each element is a form field serialized as a JSON string with
     * an added "key_name", not a parsed object.
     */
    private var arraylist_responseInputData: ArrayList<Any> = ArrayList()
    private var filledUpInputData: JSONObject = JSONObject("{}") //TODO Used to Store Filled Input Data
    private var tempFilledUpInputData: JSONObject = JSONObject("{}") //TODO Used to Store Filled Input Data (Temporary)
    /**
     * Biller object taken from the last prepare or add-on response; it is sent as the "biller"
     * parameter on confirm, replacing the intent's biller data there.
     */
    private var billerParamObj: String = ""
    /**
     * Serialized form of the last handled selection_parent row, used to skip rebuilding the child
     * when the same parent is saved again.
     */
    private var globalSelectionParent: String = ""
    /**
     * The form's selection_child field as a JSON string; it is held back from the list until a
     * parent is chosen.
     */
    private var globalSelectionChild: String = ""

    //TODO Adapter for Utility (Response Input Data)
    lateinit var adapter_responseInputData: BaseRecyclerViewAdapter<Any>

    /**
     * Coroutines launched in this scope run on the main thread and are cancelled together when
     * onDestroy cancels job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edbill_pay_bill)

        // job, apiInterface and preference must exist before the init calls, because initGUI
        // starts the prepare request straight away and it reads all three.
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
        initToolBar()
        // The RxBus listener is registered before initGUI so no row event sent once the form is
        // shown is missed.
        initListener()
        initGUI()
    }

    //TODO Get Data from Intent
    private fun initData() {
        val intent = intent
        val bundle = intent.extras
        if (bundle == null) {
            billerData = ""
            categoryData = ""
        } else {
            // getString returns null for a missing key, and toString on null gives the text
            // "null", so these fields are never Kotlin null.
            billerData = bundle.getString("data").toString()
            categoryData = bundle.getString("key_category_data").toString()
        }
    }

    private fun initListener(){
        Timber.d("initListener")
        // The subscription is kept so onDestroy can dispose it; without that, events would keep
        // reaching this finished activity.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {
            Timber.d("RxBus Listener %s", it)
            intentActivity(it.tag, it.value)
        }
        Timber.d("DISPOSABLE: %s", disposable.toString())
    }

    private fun intentActivity(tag: Int, value: Any?) {
        Timber.d("intentActivity $value")
        when(tag) {
            // Events with tag 2035 carry one filled row as a JSON string; other tags are ignored
            // by this screen.
            2035 -> saveFilledUpInputData(value.toString()) //TODO Used to Store Filled Input Data
        }
    }

    private fun initGUI() {

        //TODO • "Book" Button
        val bookButton = findViewById<Button>(R.id.edbill_pay_bill_button_book)
        bookButton.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                // The confirm request carries the stored user id and the biller object from the
                // prepare response, along with every saved row.
                val customerID_1: String = preference.getString("user_id")
                //TODO (API) Confirm Transaction
                initAPIBillerConfirmTransaction(customerID_1, billerParamObj, filledUpInputData)
            }
        })

        //TODO Response Input Data
        adapter_responseInputData = object : BaseRecyclerViewAdapter<Any>(arraylist_responseInputData, object : BaseRecyclerViewAdapter.ItemClickListener<Any>{
            // Row taps are only logged; entered values come back through the RxBus event handled
            // in intentActivity.
            override fun onItemClick(v: View, item: Any, position: Int) {
                Timber.d("ITEM CLICK: ${item.toString()}")
            }
        }){
            // Every row uses the same layout, and the holder is built by ViewHolderFactory from
            // that view type.
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }
            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edbill_pay_bill
            }
        }
        // A LinearLayoutManager built this way stacks the form rows vertically in their list
        // order.
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.edbill_pay_bill_recyclerview).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.edbill_pay_bill_recyclerview).setHasFixedSize(true)
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.edbill_pay_bill_recyclerview).adapter = adapter_responseInputData
        // The form is fetched as the last step of setup, after the adapter is attached, so the
        // reply can fill it in place.
        initAPIBillerPrepareTransaction(billerData)
    }

    //TODO (API) Prepare Transaction
    private fun initAPIBillerPrepareTransaction(billerData: String) {
        showProgress()

        // The Book button area stays hidden until displayResponseInputData shows a form, so
        // confirm cannot be tapped before a biller object exists.
        findViewById<LinearLayout>(R.id.edbill_pay_bill_layout_button).visibility = View.GONE

        var finalURL = ""
        var params = ""
        // Example: biller data {"service_category":"epin",...} is sent as the single parameter
        // "biller:{...}" and picks the epin/prepare path below.
        params = "biller:${billerData}"

        //TODO Different API_URL Based on Service Category (e.g. Airtime, Epin)
        val jP = JsonParser()
        val jO = jP.parse(billerData).asJsonObject
        val subCategory = jO.get("service_category").asString
        // A service_category matching none of these branches leaves finalURL as an empty string,
        // and that is what gets passed to parseAPI.
        when (subCategory) {
            //TODO (API) airtime/prepare
            "airtime" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/airtime/prepare"
            }
            //TODO (API) epin/prepare
            "epin" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/epin/prepare"
            }
            //TODO (API) cabletv/prepare
            "cabletv" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/cabletv/prepare"
            }
            //TODO (API) electricity/prepare
            "electricity" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/electricity/prepare"
            }
            //TODO (API) databundle/prepare
            "databundle" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/databundle/prepare"
            }
        }
        val accessCode: String = preference.getString("access_code")
        apiInterface.parseAPI(
            accessCode,
            finalURL,
            params,
            {apiResponse ->
                Timber.d("URL: $finalURL")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $apiResponse")
                val reader = JsonReader(StringReader(apiResponse))
                // Lenient mode lets Gson accept a reply that is not strict JSON instead of
                // throwing on it.
                reader.isLenient = true
                val jsonObject = jP.parse(reader).asJsonObject
                //TODO • If Status Equal to Success
                if (jsonObject.get("status").asString == "success") {
                    handleResponseData(apiResponse)
                //TODO • If Status Equal to Error
                } else {
                    val errorMessage = jsonObject.get("message").asString
                    val errorTitle = jsonObject.get("title").asString
                    // Only "No data available." shows an empty form; each other message opens an
                    // error dialog tagged to go back to the biller list on dismiss.
                    when (errorMessage) {
                        "No data available." -> {
                            runOnUiThread {
                                // Passing an empty list still runs displayResponseInputData, which
                                // clears old rows and shows the Book area.
                                displayResponseInputData(ArrayList())
                            }
                        }
                        "Select another EPIN provider." -> {
                            showDialog_APIError("", "tag_init_prev_activity", false, errorMessage, errorTitle, "", "OK")
                        }
                        "Biller server failed to process user requests." -> {
                            showDialog_APIError("", "tag_init_prev_activity", false, errorMessage, errorTitle, "", "OK")
                        }
                        else -> {
                            showDialog_APIError("", "tag_init_prev_activity", false, errorMessage, errorTitle, "", "OK")
                        }
                    }
                    hideProgress()
                }
            },
            {error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
                // Transport failures use the ED118 code dialog with no tag, so dismissing it keeps
                // this screen open.
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    /**
     * Called both for a prepare reply and for a cable TV confirm reply that offers add-ons, so it
     * replaces the whole form each time.
     */
    internal fun handleResponseData(response: String) {

        val parser = JsonParser()
        val responseObj = JSONObject(response).getJSONObject("data")
        val obtID_infoObj = responseObj.getJSONObject("info")
        val obtID_name = obtID_infoObj.getString("name")
        val obtID_type = obtID_infoObj.getString("type")
        val obtID_service_name = obtID_infoObj.getString("service_name")
        val obtID_billerObj = obtID_infoObj.getJSONObject("biller").toString()
        billerParamObj = obtID_billerObj

        runOnUiThread {
            findViewById<TextView>(R.id.edbill_pay_bill_textview_biller_name).text = obtID_service_name.toString()
        }

        //TODO Build Response Input Data from Form
        val obtID_formObj = responseObj.getJSONObject("form")
        //TODO New Array (Response Input Data)
        val newArrayList = ArrayList<Any>()
        // Example: form
        // {"phone":{"input":"text","order_id":1},"plan":{"input":"selection_child","order_id":2}}
        // gives one list row for "phone" with key_name "phone", while "plan" goes only into
        // globalSelectionChild. Entries lacking an "input" field are skipped.
        for(i in 0 until obtID_formObj.names().length()) {
            // Two parses of the same entry: the org.json copy gets key_name added and is stored,
            // while the Gson copy is only read to inspect "input".
            val jsonObject = JSONObject(obtID_formObj.get(obtID_formObj.names().getString(i)).toString())
            val jsonObjectPasser = parser.parse(obtID_formObj.get(obtID_formObj.names().getString(i)).toString()).asJsonObject
            if (jsonObjectPasser.get("input") != null) {
                val obtID_inputObj = jsonObjectPasser.get("input").asString
                // Only the exact value "selection_child" is held back; "selection_parent" and any
                // other input type become visible rows.
                if (obtID_inputObj.toLowerCase().contains("selection")) {
                    when (obtID_inputObj) {
                        "selection_child" -> {
                            jsonObject.put("key_name", obtID_formObj.names().getString(i).toString())
                            //TODO Store Selection Child
                            val data = jsonObject.toString()
                            globalSelectionChild = data
                        }
                        else -> {
                            jsonObject.put("key_name", obtID_formObj.names().getString(i).toString())
                            //TODO Add JSON Object (Utilities)
                            //TODO Array
                            val data = jsonObject.toString()
                            newArrayList.add(data)
                        }
                    }
                } else {
                    jsonObject.put("key_name", obtID_formObj.names().getString(i).toString())
                    //TODO Add JSON Object (Utilities)
                    //TODO Array
                    val data = jsonObject.toString()
                    newArrayList.add(data)
                }
            }
            Timber.d("finalDataObj: $jsonObject")
        }
        runOnUiThread {
            displayResponseInputData(newArrayList)
        }
    }

    /**
     * Rebuilds the list from the given rows and clears all saved input; a form shown after an
     * add-on reply therefore starts empty.
     */
    internal fun displayResponseInputData(newArrayList: ArrayList<Any>) {
        Timber.d("displayResponseInputData() $newArrayList")

        runOnUiThread {
            if (isAddOnPageEnabled == true) {
                // The current answers are moved aside before filledUpInputData is replaced below
                // with a new object, so tempFilledUpInputData keeps the first page's values for
                // confirm.
                tempFilledUpInputData = filledUpInputData
            }

            //TODO Remove Old Data [Temporary]
            filledUpInputData = JSONObject("{}")
            //TODO Remove Old Array [Temporary]
            arraylist_responseInputData.clear()
            //TODO Add New Array
            arraylist_responseInputData.addAll(newArrayList)
            adapter_responseInputData.notifyDataSetChanged()
        }

        //TODO Show Booking Button
        findViewById<LinearLayout>(R.id.edbill_pay_bill_layout_button).visibility = View.VISIBLE
        // The progress indicator stays up for 400 ms more, giving the list time to draw the new
        // rows.
        Handler().postDelayed({
            hideProgress()
        },400)
    }


    //TODO Save Filled Input Data [Response Input Data]
    private fun saveFilledUpInputData(data: String) {
        val jP = JsonParser()

        val jo = jP.parse(data).asJsonObject
        val key_name = jo.get("key_name").asString
        // Keyed by key_name, so saving the same field twice replaces the earlier answer rather
        // than adding a second entry.
        filledUpInputData.put(key_name, data)
        Timber.d("saveFilledUpInputData() $filledUpInputData")

        //TODO Iterator (All Filled Input Data)
        for(i in 0 until filledUpInputData.names().length()) {
            val jos = jP.parse(filledUpInputData.get(filledUpInputData.names().getString(i)).toString()).asJsonObject
            // Every saved row must hold an "input" field; rows built in handleResponseData carry
            // one because entries without it were skipped.
            val selectionCheck = jos.get("input").asString
            if (selectionCheck.toLowerCase().contains("selection")) {
                when (selectionCheck) {
                    "selection_parent" -> {
                        if (jos.toString() != globalSelectionParent) {
                            val selectionParentObj = jos.toString()
                            globalSelectionParent = selectionParentObj
                            displaySelectionChild(selectionParentObj)
                        }
                    }
                }
            }

        }


    }

    //TODO Display Selection Child Based on Selected Parent Code
    private fun displaySelectionChild(selectionParent: String) {
        //TODO New Array (Response Input Data)
        val selectionParentArray = ArrayList<Any>()

        val parentObj = JSONObject(selectionParent)
        // The parent's input_data is itself a JSON string; for example input_data
        // "{\"code\":\"A1\"}" yields code "A1", and the child row is given selected_code "A1".
        val parentInputData = parentObj.getString("input_data")
        val obtID_code = JSONObject(parentInputData).getString("code")

        val newSelection = JSONObject(globalSelectionChild)
        // order_id is read from the stored child, not from the list, so the target index stays the
        // same across repeated parent changes.
        val oldPosition = JSONObject(globalSelectionChild).getInt("order_id")
        newSelection.put("selected_code", obtID_code)
        Timber.d("displaySelectionChild() $newSelection")
        selectionParentArray.add(newSelection.toString())

        // order_id is treated as 1-based, so order_id 3 maps to list index 2. A child row already
        // in the list is replaced where it stands; otherwise the child is inserted at that index if
        // it exists, or appended.
        val childKey = newSelection.getString("key_name")
        val existingIndex = arraylist_responseInputData.indexOfFirst { JSONObject(it.toString()).optString("key_name") == childKey }
        // Example: child key_name "plan" with order_id 3 and four rows without "plan" inserts at
        // index 2; on a later parent change the "plan" row is found and replaced in place.
        if (existingIndex >= 0) {
            arraylist_responseInputData[existingIndex] = newSelection.toString()
            adapter_responseInputData.notifyItemChanged(existingIndex)
        } else if ((oldPosition - 1) < arraylist_responseInputData.size) {
            arraylist_responseInputData.addAll(oldPosition - 1, selectionParentArray)
            adapter_responseInputData.notifyItemInserted(oldPosition - 1)
        } else {
            arraylist_responseInputData.addAll(selectionParentArray)
            adapter_responseInputData.notifyDataSetChanged()
        }


    }


    //TODO (API) Confirm Transaction
    private fun initAPIBillerConfirmTransaction(userID: String, billerData: String, filledUpInputData: JSONObject) {
        showProgress()

        var finalURL = ""
        var params = ""
        // Example: user id 42 with one saved row {"key_name":"phone","input_data":"0801",...} ends
        // up as "customer_id:42||biller:{...}||phone:0801".
        params = "customer_id:${userID}||biller:${billerData}"

        val builder = StringBuilder()

        //TODO Deep Copy JSONObject
        val deepCopyJSONObject = JSONObject(filledUpInputData.toString())
        //TODO Iterator
        //TODO For Response Input Data (Utility)
        if (deepCopyJSONObject.names() != null) {
            for (i in 0 until deepCopyJSONObject.names().length()) {
                Timber.d("Key Name: ${deepCopyJSONObject.names().getString(i).toString()} | Key Values: ${deepCopyJSONObject.get(deepCopyJSONObject.names().getString(i))}")
                val jP = JsonParser()
                val jo = jP.parse(deepCopyJSONObject.get(deepCopyJSONObject.names().getString(i)).toString()).asJsonObject
                //TODO "key_name": Used as API Request "Key" Parameter Value
                val key_name = jo.get("key_name").asString
                //TODO "input_data": Used as API Request "Value" Parameter Value
                val input_data = jo.get("input_data")
                //TODO Building String Value
                builder.append("||" + "${key_name}:${input_data.asString}")
            }
        }

        //TODO For Response Input Data (Add-On Page)
        if (isAddOnPageEnabled == true) {
            //TODO Deep Copy JSONObject
            val deepCopyJSONObjectForAddOnPage = JSONObject(tempFilledUpInputData.toString())
            //TODO Iterator
            if (deepCopyJSONObjectForAddOnPage.names() != null) {
                for (i in 0 until deepCopyJSONObjectForAddOnPage.names().length()) {
                    Timber.d("Key Name: ${deepCopyJSONObjectForAddOnPage.names().getString(i).toString()} | Key Values: ${deepCopyJSONObjectForAddOnPage.get(deepCopyJSONObjectForAddOnPage.names().getString(i))}")
                    val jP = JsonParser()
                    val jo = jP.parse(deepCopyJSONObjectForAddOnPage.get(deepCopyJSONObjectForAddOnPage.names().getString(i)).toString()).asJsonObject
                    //TODO "key_name": Used as API Request "Key" Parameter Value
                    val key_name = jo.get("key_name").asString
                    //TODO "input_data": Used as API Request "Value" Parameter Value
                    val input_data = jo.get("input_data")
                    //TODO Building String Value
                    builder.append("||" + "${key_name}:${input_data.asString}")
                }
            }
        }

        //TODO Append objectBuilder to params
        params += builder
        Timber.d("params: $params")

        //TODO Different API_URL Based on Service Category (e.g. Airtime, Epin)
        val jP = JsonParser()
        // The URL is chosen from the billerData argument, which here is the biller object from the
        // prepare reply rather than the intent data.
        val jO = jP.parse(billerData).asJsonObject
        val subCategory = jO.get("service_category").asString
        when (subCategory) {
            //TODO (API) airtime/confirm
            "airtime" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/airtime/confirm"
            }
            //TODO (API) epin/confirm
            "epin" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/epin/confirm"
            }
            //TODO (API) cabletv/confirm
            "cabletv" -> {
                //TODO Depending On the Value : isAddOnPageEnabled [Default=FALSE]
                finalURL = when (isAddOnPageEnabled) {
                    false -> {
                        "${preference.getString("key_base_url")}/api/edbill/transaction/cabletv/prepare/addon-confirm"
                    } else -> {
                        "${preference.getString("key_base_url")}/api/edbill/transaction/cabletv/confirm"
                    }
                }
            }
            //TODO (API) electricity/confirm
            "electricity" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/electricity/confirm"
            }
            //TODO (API) databundle/confirm
            "databundle" -> {
                finalURL = "${preference.getString("key_base_url")}/api/edbill/transaction/databundle/confirm"
            }
        }
        val accessCode: String = preference.getString("access_code")
        apiInterface.parseAPI(
            accessCode,
            finalURL,
            params,
            {apiResponse ->
                hideProgress()
                Timber.d("URL: $finalURL")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $apiResponse")
                val reader = JsonReader(StringReader(apiResponse))
                reader.isLenient = true
                val jsonObject = jP.parse(reader).asJsonObject
                //TODO • If Status Equal to Success
                if (jsonObject.get("status").asString == "success") {

                    //TODO (IF Condition) for Cable TV Add-On Page
                    val passerRCafe = jsonObject.get("message").asString
                    // A success whose message contains "addons available" in any letter case is
                    // treated as an add-on form, not as a finished confirm.
                    if (passerRCafe.toLowerCase().contains("addons available")) {
                        isAddOnPageEnabled = true
                        // The flag is set before the form is rebuilt, so displayResponseInputData
                        // moves the current answers into tempFilledUpInputData.
                        handleResponseData(apiResponse)
                    } else {
                        val data = jsonObject.get("data").asJsonObject

                        // The confirm reply's "data" object is passed on with the original biller
                        // and category, and this screen is finished so Back does not return to a
                        // used form.
                        val intent = Intent(context, EDBillConfirmationActivity::class.java)
                        intent.putExtra("data", billerData)
                        intent.putExtra("key_category_data", categoryData)
                        intent.putExtra("key_response_data", data.toString())
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                //TODO • If Status Equal to Error
                } else {
                    val errorMessage = jsonObject.get("message").asString
                    val errorTitle = jsonObject.get("title").asString
                    // Confirm errors use a dialog with no tag, so the form and its answers stay in
                    // place for another try.
                    showDialog_APIError("", "", true, errorMessage, errorTitle, "", "OK")
                }
                hideProgress()
            },
            {error ->
                hideProgress()
                Timber.d("RESPONSE (ERROR): $error")
                showDialog_APIError("", "", true, "ED118", "", "OK")
            }
        )
    }

    private fun initToolBar() {
        // The left toolbar area acts as a back button: pressing shows the pressed background, and
        // releasing restores it and leaves the screen.
        findViewById<LinearLayout>(R.id.edbill_pay_bill_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edbill_pay_bill_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edbill_pay_bill_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                // Returning false for other actions leaves those events unconsumed.
                return false
            }
        })
    }

    /**
     * Instead of popping the stack, a fresh biller list is started with the category so it can
     * reload that category's billers; the slide animations run the reverse way.
     */
    private fun initPreviousActivity() {
        val intent = Intent(context, EDBillBillerListActivity::class.java)
        intent.putExtra("key_category_data", categoryData)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job stops any coroutine in this scope, and disposing the subscription stops
        // RxBus events from calling into the destroyed activity.
        job.cancel()
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        // Only the tag set by the prepare error dialogs navigates away; dismissals with other tags
        // leave the screen open.
        when(requestTag) {
            "tag_init_prev_activity" -> initPreviousActivity()
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled on key up and consumed, so it goes through the same route as the toolbar
        // back area instead of the default finish.
        when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

}
