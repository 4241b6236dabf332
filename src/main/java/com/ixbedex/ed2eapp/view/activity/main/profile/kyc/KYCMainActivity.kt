/*
 * Shows the user's KYC level, current daily spending and balance against their limits, and the
 * limits for each level, all taken from the /api/customer/kyc response. From the screen the user
 * can also move on to the level-up screen once /api/services reports the KYC service as available.
 * onCreate sets up the job, API client and preferences, reads the intent extra, wires the toolbar,
 * then calls initGUI, which attaches the upgrade buttons and starts the status request. Each
 * response is parsed leniently and branches on its "status" field; failures open
 * showDialog_APIError. Dialogs tagged "tag_load_previous_page" close the screen through
 * onDialogDismiss.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import timber.log.Timber
import java.io.StringReader
import kotlin.coroutines.CoroutineContext

class KYCMainActivity: BaseActivity(),
    CoroutineScope {

    /**
     * Holds the intent extra "data", or an empty string when the intent carries no extras at all.
     */
    private var data = ""
    /**
     * Parent job for coroutineContext. It is created in onCreate and cancelled in onDestroy, so it
     * must exist before coroutineContext is read.
     */
    private lateinit var job: Job

    private lateinit var apiInterface: ApiInterface
    internal lateinit var preference: AppPreference
    /**
     * Only one maintenance dialog is kept at a time; showDialog_maintenance dismisses any existing
     * one before replacing it.
     */
    internal var dialogMaintenance: Dialog? = null

    /**
     * Cleared at the start of initAPIGetKYCStatus, before any response arrives. From then on,
     * every onResume issues a new status request.
     */
    private var isFirstLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_main)

        // These three must be set before initGUI, because initGUI starts a request that uses both
        // apiInterface and preference.
        job   = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
        initToolBar()
        initGUI()
    }

    private fun initData() {
        val extras = intent.extras
        data = if (extras == null) {
            ""
        }
        else {
            extras.getString("data").toString()
        }
    }

    /**
     * Setting isSelected lets a TextView that the layout marks for marquee ellipsizing scroll its
     * long text.
     */
    private fun initGUI() {
        val textview_balance_amount = findViewById<TextView>(R.id.kyc_main_textview_balance_amount)
        textview_balance_amount.isSelected = true

        val textview_daily_spending = findViewById<TextView>(R.id.kyc_main_textview_daily_spending)
        textview_daily_spending.isSelected = true

        // Both upgrade buttons run the same availability check for the "KYC" service.
        val button_upgrade_1 = findViewById<Button>(R.id.kyc_main_button_upgrade_1)
        button_upgrade_1.setOnClickListener(object:
            OnSingleClickListener() {
            override fun onSingleClick(
                v: View) {
                initAPIServiceAvailability("KYC")
            }
        })

        // Despite the variable name, this view is the second upgrade Button.
        val textview_fully_verified = findViewById<Button>(R.id.kyc_main_button_upgrade_2)
        textview_fully_verified.setOnClickListener(object:
            OnSingleClickListener() {
            override fun onSingleClick(
                v: View) {
                initAPIServiceAvailability("KYC")
            }
        })

        // The status request uses the user_id stored in preferences and fills the views when the
        // response arrives.
        initAPIGetKYCStatus(preference.getString("user_id"))
    }

    /**
     * Posts empty params to /api/services and looks up the entry whose service_name equals
     * service. If it is available and named "KYC", the level-up screen opens; otherwise the
     * maintenance dialog appears. A non-success status shows the server's own message and title,
     * and a transport failure shows the "ED118" error.
     */
    private fun initAPIServiceAvailability(service:String){
        showProgress()

        val params = ""

        Timber.d("params: %s", params)

        apiInterface?.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/services",
            params, success = {
                val jsonReader = JsonReader(StringReader(it))
                jsonReader.isLenient = true
                val jsonParser = JsonParser()
                val jsonTree = jsonParser.parse(jsonReader)
                val jsonObject = jsonTree.asJsonObject
                val status = jsonObject.get("status").asString

                Timber.d("RESPONSE: $it")

                if(status == "success") {
                    // The progress indicator is hidden separately in each branch, so no path
                    // leaves it spinning after a parsed response.
                    hideProgress()
                    val data = jsonObject.get("data").asJsonArray
                    var serviceStatus = JsonObject()

                    // The whole array is scanned with no early exit, so if several entries share
                    // the name, the last one wins.
                    data.forEach {
                        if (service == it.asJsonObject.get("service_name").asString) {
                            serviceStatus = it.asJsonObject
                        }
                    }

                    Timber.d("service: %s", serviceStatus)

                    // raw JSON text of the status element; "1" means the service is available
                    when (serviceStatus.get("status").toString()) {
                        "1" -> {
                            // A matching entry with a name other than "KYC" and status "1" falls
                            // through without doing anything.
                            when (serviceStatus.get("service_name").asString) {
                                "KYC" -> {
                                    val intent = Intent(getContext(), KYCLevelUpActivity::class.java)
                                    startActivity(intent)
                                    // finish() right after startActivity drops this screen from
                                    // the back stack. The level-up screen takes its place and
                                    // slides in from the right.
                                    finish()
                                    overridePendingTransition(
                                        R.anim.slide_in_right,
                                        R.anim.slide_out_left
                                    )
                                }
                            }
                        }
                        else -> {
                            // Any status text other than exactly 1 lands here. For example, 0, or
                            // the JSON string "1", which toString renders with its quotes.
                            showDialog_maintenance()
                        }
                    }
                }else{
                    hideProgress()

                    val msg = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    // Error dialog with no request tag, so dismissing it leaves the user on this
                    // screen.
                    showDialog_APIError("", "", true, msg, title, "", "OK")
                }
            }, failure = {
                println("Throwable:$it")

                hideProgress()
                showDialog_APIError("", "", true, "ED118", "", "OK")
            })
    }

    /**
     * Sends "customer_id:<id>" as plain params to /api/customer/kyc. On success it reads the
     * level, the daily and balance limit objects, and the four per-level account limits, then
     * fills the screen. A missing field makes the Gson get or as* call throw inside the success
     * callback.
     */
    private fun initAPIGetKYCStatus(userID:String){
        isFirstLoad = false
        showProgress()

        apiInterface?.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + "/api/customer/kyc",
            "customer_id:$userID",
            success = {
                hideProgress()

                Timber.d("URL: /api/customer/kyc")
                Timber.d("PARAMS: customer_id:$userID")
                Timber.d("RESPONSE: $it")

                val jsonReader = JsonReader(StringReader(it))
                jsonReader.isLenient = true
                val jsonParser = JsonParser()
                val jsonTree = jsonParser.parse(jsonReader)
                val jsonObject = jsonTree.asJsonObject
                val status = jsonObject.get("status").asString

                if(status == "success") {
                    // data is expected to hold "level", "limit" (with daily_limit and
                    // balance_limit) and "account_limit" (with level_0 to level_3).
                    val data = jsonObject.get("data").asJsonObject

                    val kyc_level = data.get("level").asInt

                    val limitObject = data.get("limit").asJsonObject
                    val dailyLimitObject = limitObject.get("daily_limit").asJsonObject
                    val balanceLimitObject = limitObject.get("balance_limit").asJsonObject

                    val daily_limit = dailyLimitObject.get("limit").asString
                    val daily_spending = dailyLimitObject.get("spending").asString
                    // The percentages are read as ints because ProgressBar.progress takes an Int.
                    // For example, 45 fills 45 of the default max of 100.
                    val daily_percentage = dailyLimitObject.get("percentage").asInt

                    val balance_limit = balanceLimitObject.get("limit").asString
                    val balance_amount = balanceLimitObject.get("amount").asString
                    val balance_percentage = balanceLimitObject.get("percentage").asInt


                    val accountLimitObject = data.get("account_limit").asJsonObject

                    // The raw account_limit JSON is saved before its levels are parsed, so it is
                    // stored even if a later level lookup throws.
                    preference.putString("key_account_limit_obj", accountLimitObject.toString())

                    val accountLimitObject_lvl0 = accountLimitObject.get("level_0").asJsonObject
                    val accountLimitObject_lvl1 = accountLimitObject.get("level_1").asJsonObject
                    val accountLimitObject_lvl2 = accountLimitObject.get("level_2").asJsonObject
                    val accountLimitObject_lvl3 = accountLimitObject.get("level_3").asJsonObject

                    val acc_lvl0_daily_limit = accountLimitObject_lvl0.get("daily_limit").asString
                    val acc_lvl0_balance_limit = accountLimitObject_lvl0.get("balance_limit").asString

                    val acc_lvl1_daily_limit = accountLimitObject_lvl1.get("daily_limit").asString
                    val acc_lvl1_balance_limit = accountLimitObject_lvl1.get("balance_limit").asString

                    val acc_lvl2_daily_limit = accountLimitObject_lvl2.get("daily_limit").asString
                    val acc_lvl2_balance_limit = accountLimitObject_lvl2.get("balance_limit").asString

                    val acc_lvl3_daily_limit = accountLimitObject_lvl3.get("daily_limit").asString
                    val acc_lvl3_balance_limit = accountLimitObject_lvl3.get("balance_limit").asString

                    // Converts the numeric level to Roman numerals; for example, 2 becomes "II". A
                    // level outside 0..3 becomes "", so the label ends with "Level ".
                    val str_kyc_level = when(kyc_level){
                        0 -> "0"
                        1 -> "I"
                        2 -> "II"
                        3 -> "III"
                        else -> ""
                    }


                    // View updates are posted with runOnUiThread, so they run on the main thread
                    // whichever thread the callback uses.
                    runOnUiThread(){

                        val TV_CurrentLevel = findViewById<TextView>(R.id.kyc_main_textview_kyc_level)
                        TV_CurrentLevel.text = "Current Level: Level $str_kyc_level"

                        val button_Upgrade = findViewById<Button>(R.id.kyc_main_button_upgrade_1)
                        // The upgrade button shows only below level 3. At level 3 it is GONE, the
                        // fully-verified layout is shown, and the how-to-upgrade layout is hidden.
                        button_Upgrade.visibility = if(kyc_level < 3){View.VISIBLE} else { View.GONE}

                        val TV_DailyLimit = findViewById<TextView>(R.id.kyc_main_textview_daily_limit)
                        // Limits get a leading slash; for example, a daily_limit of "1000"
                        // displays as "/1000".
                        TV_DailyLimit.text = "/" + daily_limit

                        val TV_SpendingLimit = findViewById<TextView>(R.id.kyc_main_textview_daily_spending)
                        TV_SpendingLimit.text = daily_spending

                        val PB_DailyPercentage = findViewById<ProgressBar>(R.id.kyc_main_progressbar_daily_percentage)
                        PB_DailyPercentage.progress = daily_percentage

                        val TV_BalanceLimit = findViewById<TextView>(R.id.kyc_main_textview_balance_limit)
                        TV_BalanceLimit.text = "/" + balance_limit

                        val TV_BalanceAmount = findViewById<TextView>(R.id.kyc_main_textview_balance_amount)
                        TV_BalanceAmount.text = balance_amount

                        val PB_BalancePercentage = findViewById<ProgressBar>(R.id.kyc_main_progressbar_balance_percentage)
                        PB_BalancePercentage.progress = balance_percentage

                        val TV_lvl_0_daily_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_0_daily_limit)
                        val TV_lvl_0_account_balance_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_0_account_balance_limit)
                        TV_lvl_0_daily_limit.text = acc_lvl0_daily_limit
                        TV_lvl_0_account_balance_limit.text = acc_lvl0_balance_limit

                        val TV_lvl_1_daily_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_1_daily_limit)
                        val TV_lvl_1_account_balance_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_1_account_balance_limit)
                        TV_lvl_1_daily_limit.text = acc_lvl1_daily_limit
                        TV_lvl_1_account_balance_limit.text = acc_lvl1_balance_limit

                        val TV_lvl_2_daily_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_2_daily_limit)
                        val TV_lvl_2_account_balance_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_2_account_balance_limit)
                        TV_lvl_2_daily_limit.text = acc_lvl2_daily_limit
                        TV_lvl_2_account_balance_limit.text = acc_lvl2_balance_limit

                        val TV_lvl_3_daily_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_3_daily_limit)
                        val TV_lvl_3_account_balance_limit = findViewById<TextView>(R.id.kyc_main_textview_lvl_3_account_balance_limit)
                        TV_lvl_3_daily_limit.text = acc_lvl3_daily_limit
                        TV_lvl_3_account_balance_limit.text = acc_lvl3_balance_limit

                        val layoutFullyViewed = findViewById<LinearLayout>(R.id.kyc_main_button_layout_fully_verified)
                        // These two layouts use opposite conditions on the same level, so exactly
                        // one of them is visible.
                        layoutFullyViewed.visibility = if(kyc_level >= 3){View.VISIBLE}else{View.GONE}

                        val layoutHowToUpgrade = findViewById<LinearLayout>(R.id.kyc_main_button_layout_how_to_upgrade)
                        layoutHowToUpgrade.visibility = if(kyc_level >= 3){View.GONE}else{View.VISIBLE}
                    }

                }else{
                    val msg = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    // The "tag_load_previous_page" tag makes dismissing this error close the
                    // screen through onDialogDismiss.
                    showDialog_APIError("", "tag_load_previous_page", true, msg, title, "", "OK")
                }

            }, failure = {
                hideProgress()

                Timber.d("RESPONSE (ERROR): $it")

                showDialog_APIError("", "tag_load_previous_page", true, "ED118", "", "OK")

            })
    }

    /**
     * Builds a transparent, untitled maintenance dialog on the UI thread, replacing any earlier
     * one. Its primary button dismisses it. Back cancels it, but a touch outside does not. Any
     * exception from show() is caught and printed.
     */
    private fun showDialog_maintenance() {
        runOnUiThread {
            if (dialogMaintenance != null)
                hideDialog_maintenance()

            dialogMaintenance = Dialog(this, R.style.DialogTheme)
            dialogMaintenance!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            if (dialogMaintenance!!.window != null)
                dialogMaintenance!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogMaintenance!!.setContentView(R.layout.dialog_maintenance)

            // custom dialog
            val layoutPrimary = dialogMaintenance!!.findViewById<Button>(R.id.dialog_maintenance_button_primary)

            // The listener calls hideDialog_maintenance, which dismisses whatever dialog the field
            // holds at the time of the click.
            layoutPrimary.setOnClickListener {
                hideDialog_maintenance()
            }

            dialogMaintenance!!.setCancelable(true)
            dialogMaintenance!!.setCanceledOnTouchOutside(false)

            try {
                dialogMaintenance!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * If no dialog has been created, the !! throws, and the catch prints the trace instead of
     * crashing.
     */
    internal fun hideDialog_maintenance() {
        try {
            dialogMaintenance!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /* TOOLBAR */
    private fun initToolBar () {
        // On press, the container gets the pressed background. On release, the normal background
        // returns and the screen closes. Returning true for ACTION_DOWN is what lets the view
        // receive the ACTION_UP that follows.
        val linearlayout_left = findViewById<LinearLayout>(R.id.kyc_main_toolbar_LinearLayout_left)
        linearlayout_left.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val linearlayout_left_container = findViewById<LinearLayout>(R.id.kyc_main_toolbar_LinearLayout_left_container)
                    linearlayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)

                    true
                }
                MotionEvent.ACTION_UP -> {
                    val linearlayout_left_container = findViewById<LinearLayout>(R.id.kyc_main_toolbar_LinearLayout_left_container)
                    linearlayout_left_container.setBackgroundResource(R.drawable.rounded_shape)

                    initPreviousActivity()
                    true
                }
                else -> {
                    // Do nothing
                    false
                }
            }
        }

    }
    /* END TOOLBAR */

    private fun initPreviousActivity () {
        // Closes the screen with the reverse slide, the opposite of the forward transition to the
        // level-up screen.
        this.finish()
        overridePendingTransition(
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
    }

    /**
     * Back is handled on key release and always closes through initPreviousActivity with its
     * animation. Other keys go to the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }

    /**
     * Sends the throwable to Timber at error level.
     */
    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Reloads the KYC status with the current user_id once isFirstLoad has been cleared, so the
     * figures are refreshed after returning from another screen.
     */
    override fun onResume() {
        super.onResume()

        if(!isFirstLoad) {
            val userID = preference.getString("user_id")

            initAPIGetKYCStatus(userID)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the job also cancels any coroutine started in this activity's scope.
        job.cancel()
    }

    /**
     * Coroutines in this scope run on the main thread and are children of job.
     */
    override val coroutineContext: CoroutineContext

        get() = job + Dispatchers.Main

    /**
     * Only the "tag_load_previous_page" tag has an effect. A null tag or any other tag is ignored.
     */
    override fun onDialogDismiss(request_tag: String?, input_data: String?) {
        when (request_tag) {
            "tag_load_previous_page" -> {
                initPreviousActivity()
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }
}
