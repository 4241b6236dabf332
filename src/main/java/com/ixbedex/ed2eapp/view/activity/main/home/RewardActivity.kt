/*
 * Shows the user's reward transaction logs for a date range and the cashback total over that
 * range. onCreate binds a recycler adapter to the shared arraylist and sets the two date buttons
 * to a default range. It then requests the logs. Each response refills arraylist, sums the
 * cashback into a label and sorts the rows newest first on the UI thread. A per-request counter
 * drops replies to older range choices. An RxBus subscription, disposed in onDestroy, opens
 * EDPayShakeReward when an event with tag 1006 arrives.
 */
package com.ixbedex.ed2eapp.view.activity.main.home

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.RewardsLogAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.Cashback
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.commaSeparated
import com.ixbedex.ed2eapp.util.dateFormat
import com.ixbedex.ed2eapp.util.get30DaysBeforeDate
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import io.reactivex.disposables.Disposable

import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class RewardActivity : BaseActivity(), CoroutineScope{

    /**
     * Parent job for the coroutine scope; cancelling it in onDestroy ends every coroutine started
     * from this activity.
     */
    private lateinit var job : Job
    /**
     * Coroutines launched here run on the main thread under job.
     */
    override val coroutineContext: CoroutineContext
        get() = job.plus(Dispatchers.Main)
    private var isEnabled: Boolean = false
    private var modelList: List<Cashback>? = null
    private lateinit var apiInterface: ApiInterface
    var recyclerView: RecyclerView? = null
    /**
     * Every row uses the child_rewards_logs layout and holds the same arraylist instance, so any
     * change to that list needs a notifyDataSetChanged call.
     */
    lateinit var adapter: BaseRecyclerViewAdapter<Any>
    var recyclerAdapter: RewardsLogAdapter? = null
    private lateinit var disposable: Disposable
    private lateinit var preference: AppPreference

    /**
     * Raw JSON elements from the logs response; updateList re-parses each one for created_date, so
     * every entry must be a JSON object with that field.
     */
    private var arraylist = ArrayList<Any>()
    /**
     * Grows by one for each initRewardsLogs call, so a response can tell whether a newer request
     * has replaced it.
     */
    private var rewardsLogsRequest = 0

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edpay_shake_reward_logs)
        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)
        this.initToolBar()
        initGUI()
        initListener()
    }

    /**
     * Sets up the list and the two date buttons, then starts loading logs for the default range.
     */
    private fun initGUI() {

        adapter = object : BaseRecyclerViewAdapter<Any>(arraylist, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
            override fun onItemClick(v: View, item: Any, position: Int) {
            }
        }) {
            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_rewards_logs
            }
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }
        }
        findViewById<RecyclerView>(R.id.activity_edpay_shake_reward_logs_recyclerview).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.activity_edpay_shake_reward_logs_recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.activity_edpay_shake_reward_logs_recyclerview).adapter = adapter

        val cal = Calendar.getInstance()
        val currentTime = cal.time
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val formattedDate = dateFormat.format(currentTime)
        // The default range runs from the date that get30DaysBeforeDate gives to today, both shown
        // as dd/MM/yyyy; the later parsing and the API formatting rely on that pattern.
        findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).text=
            get30DaysBeforeDate().asString()
        findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).text = formattedDate
        findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).setOnClickListener {

            // Opens the picker on the current "from" date; picking a date writes it to the button
            // and reloads the logs with the unchanged "to" date.
            val cal = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val myDate = dateFormat.parse(findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).text.toString())
            cal.time = myDate

            val dateStartOfMonthSetListener = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                initRewardsLogs(preference.getString("user_id"), "NG", setDateToButton(cal, year, monthOfYear, dayOfMonth,findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from)), findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).text.toString())
            },
                cal[Calendar.YEAR],
                cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH])
            // cal is moved to the "to" date after the dialog has taken its starting date, so the
            // picker cannot choose a "from" later than "to".
            val myDateEnd = dateFormat.parse(findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).text.toString())
            cal.time = myDateEnd
            // setDateToButton later overwrites only year, month and day on this same cal, so
            // moving it here does not affect the picked date.
            dateStartOfMonthSetListener.datePicker.maxDate = cal.timeInMillis
            dateStartOfMonthSetListener.show()

        }
        findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).setOnClickListener {

            // Mirror of the "from" picker: it starts on the current "to" date and reloads with the
            // unchanged "from" date.
            val cal = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val myDate = dateFormat.parse(findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).text.toString())
            cal.time = myDate

            val dateStartOfMonthSetListener = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                initRewardsLogs(preference.getString("user_id"), "NG", findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth,findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to)))
            },
                cal[Calendar.YEAR],
                cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH])
            val myDateEnd = dateFormat.parse(findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).text.toString())
            cal.time = myDateEnd
            // minDate is the "from" date, so "to" cannot move before it.
            dateStartOfMonthSetListener.datePicker.minDate = cal.timeInMillis
            dateStartOfMonthSetListener.show()

        }
        // Both requests use the default button dates; only initRewardsLogs fills the list and the
        // total.
        initRewardsLogs( preference.getString("user_id"), "NG" , findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).text.toString(), findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).text.toString() )
        initAPIGetRewardsHistory(preference.getString("user_id"), "NG", findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_from).text.toString(), findViewById<Button>(R.id.activity_edpay_shake_reward_logs_button_date_to).text.toString())
    }

    @SuppressLint("SimpleDateFormat", "LogNotTimber")
    private fun initAPIGetRewardsHistory(customer_id: String, country_code:String, date_from:String, date_to:String) {

        // Params are key:value pairs joined by "||"; the dates are converted from the button
        // pattern dd/MM/yyyy to yyyy-MM-dd.
        var params = "customer_id:" + customer_id
        params += "||date_from:" + dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()
        params = "$params||date_to:" + dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()

        Timber.d("PARAMS: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/edpay/cashback/transaction/logs", params,
            {
                val mainSplitResponse = it
                val jsonReader = JsonReader(StringReader(mainSplitResponse))
                jsonReader.isLenient = true
                val jsonParser = JsonParser()
                val mainJsonObject = jsonParser.parse(jsonReader).asJsonObject
                val statusApi = mainJsonObject["status"]
                if (statusApi.asString=="success") {
                    Timber.d("SUCCESS CASHBACK 2: %s", mainSplitResponse)
                    val data = mainJsonObject["data"].asJsonArray
                } else {
                    val title = mainJsonObject["title"].asString
                    val message = mainJsonObject["message"].asString
                    this.showDialogError("request_error_dialog", message)
                }
            },
            {
                System.out.println("Throwable:" + it)
                this.showDialogError("request_error_dialog", it!!.localizedMessage)
            }
        )
    }

    @SuppressLint("SimpleDateFormat", "LogNotTimber", "Recycle")
    internal fun initRewardsLogs(customer_id: String, country_code:String, date_from:String, date_to:String) {

        // Clearing before the call makes old rows vanish while the new range loads.
        arraylist.clear()
        adapter.notifyDataSetChanged()
        // Captured per call; for example, if the user picks two dates quickly, request 1's reply
        // arrives when the counter is 2 and is ignored.
        val request = ++rewardsLogsRequest

        var params = "customer_id:" + customer_id
        params += "||date_from:" + dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()
        params = "$params||date_to:" + dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()

        Timber.d("PARAMS: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/edpay/qr-transaction-logs", params,
            {
                val mainSplitResponse = it
                val jsonReader = JsonReader(StringReader(mainSplitResponse))
                jsonReader.isLenient = true
                val jsonParser = JsonParser()
                val mainJsonObject = jsonParser.parse(jsonReader).asJsonObject
                val statusApi = mainJsonObject["status"]
                if (statusApi.asString=="success") {
                    Timber.d("SUCCESS CASHBACK: %s", mainSplitResponse)
                    val data = mainJsonObject["data"].asJsonArray
                    // Only the success path checks for staleness; error paths still show their
                    // dialog and re-sort whatever the list holds.
                    if (request != rewardsLogsRequest) return@parseAPI
                    for(data_single in data){
                        arraylist.add(data_single)
                    }

                    var cashbackTemp = 0.0
                    var currency = ""
                    for (i in 0 until data.size()) {

                        // An entry counts only if both cashback.cashback and country.currency_code
                        // can be read; otherwise continue skips it before anything is added.
                        var cashbackAmount = 0f
                        try {
                            val data_This = data.get(i).asJsonObject
                            cashbackAmount = data_This.get("cashback").asJsonObject.get("cashback").asFloat
                            currency = data_This.get("country").asJsonObject.get("currency_code").asString
                        } catch (e: Exception) {
                            Timber.e("cashback Exception $e ")
                            continue
                        }

                        // Example: readable cashbacks 1.5 and 2.0 give cashbackTemp 3.5, and
                        // currency is the code from the last readable entry, or empty if none was
                        // readable.
                        cashbackTemp = cashbackTemp.plus(cashbackAmount)

                    }

                    // Any commas are removed from the Double text before commaSeparated formats
                    // it; the label reads "<currency> <amount>".
                    findViewById<TextView>(R.id.activity_edpay_shake_reward_logs_textview_reward_amount).text = "$currency "+commaSeparated(cashbackTemp.toString().replace(",","")).asString()
                    updateList()
                } else {
                    val title = mainJsonObject["title"].asString
                    val message = mainJsonObject["message"].asString
                    this.showDialogError("request_error_dialog", message)
                    updateList()
                }
            },
            {
                System.out.println("Throwable:" + it)
                this.showDialogError("request_error_dialog", it!!.localizedMessage)
                updateList()
            }
        )
    }

    @SuppressLint("CheckResult")
    private fun initListener() {
        disposable =
                RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {

                    Timber.d("RxBus Listener %s", it)
                    intentActivity(it.tag, it.value)
                }
    }
    @SuppressLint("SimpleDateFormat", "LogNotTimber")
    private fun intentActivity(tag: Int, value: Any?) {
        when (tag) {
            1006->{
                val mainJsonObject = JsonParser().parse(value.toString()).asJsonObject
                val transaction_no = mainJsonObject["transaction_no"].asString
                val intent = Intent(context, EDPayShakeReward::class.java)
                intent.putExtra("amount", transaction_no)
                intent.putExtra("payment_method", try {
                    mainJsonObject["payment_type"].asString
                } catch (e: Exception) {
                    "1"
                })
                startActivity(intent)
            }
        }
    }

    @SuppressLint("SimpleDateFormat")
    internal fun setDateToButton(cal: Calendar, year:Int, monthOfYear:Int, dayOfMonth:Int, button:Button): String {
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        cal[Calendar.YEAR] = year
        cal[Calendar.MONTH] = monthOfYear
        cal[Calendar.DAY_OF_MONTH] = dayOfMonth
        button.text = dateFormat.format(cal.time)
        return button.text.toString()
    }

    private fun updateList(){
        // The sort and the adapter refresh run on the UI thread because the response callbacks
        // call this method.
        runOnUiThread {
            val parser = JsonParser()
            // newest created_date first
            Collections.sort(arraylist, object : Comparator<Any> {
                // b is compared to a, which gives descending order by plain string comparison;
                // this follows time order only when created_date strings share a fixed-width,
                // year-first layout.
                override fun compare(a: Any, b: Any): Int {
                    val valA = parser.parse(b.toString()).asJsonObject["created_date"].asString
                    val valB = parser.parse(a.toString()).asJsonObject["created_date"].asString
                    return valA.compareTo(valB)
                }
            })
            adapter.notifyDataSetChanged()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initToolBar() {

        // Returning true on ACTION_DOWN claims the touch, so ACTION_UP is delivered here; it
        // restores the normal background and closes the screen.
        findViewById<LinearLayout>(R.id.edpay_shake_reward_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edpay_shake_reward_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edpay_shake_reward_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun initPreviousActivity() {
        finish()
    }

    private fun handleError(ex: Throwable) {

        Timber.e(ex)
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Cancels the coroutine job and ends the RxBus subscription, so events stop reaching this
     * finished activity.
     */
    public override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        if (disposable.isDisposed.not()) {
            disposable.dispose()
        }
    }

    /**
     * The back key closes the screen when it is released; other keys use the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            initPreviousActivity()
            true
        } else super.onKeyUp(keyCode, event)
    }

    /**
     * Only logs the input passed back when a dialog is dismissed.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        Timber.d("scanQR success %s",input_data)
    }
}
