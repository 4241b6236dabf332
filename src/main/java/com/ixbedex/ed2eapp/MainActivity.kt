/*
 * Hosts the three-page main screen (home, activity, profile) in a ViewPager kept in step with a
 * bottom navigation bar, and routes every integer-tagged EventMainActivity published on RxBus.
 * Each event passes through intentActivity, which does one of three things: opens another
 * activity, shows a date picker, or starts a server call through apiInterface.parseAPI. The
 * callbacks of those calls parse the JSON reply and then update a fragment or show a dialog.
 * Requests read the access code, base URL and user identifiers from AppPreference and send
 * parameters as a "key:value||key:value" string. Shared state includes the balance-visibility
 * flag, the tracked delivery id that resume re-queries, and the announcement auto-scroll Timer,
 * which pause and destroy cancel.
 */
package com.ixbedex.ed2eapp

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.ixbedex.ed2eapp.adapter.AnnouncementListHomeAdapter
import com.ixbedex.ed2eapp.adapter.MainPagerAdapter
import com.ixbedex.ed2eapp.adapter.ViewPagerAdapter
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.model.Announcement
import com.ixbedex.ed2eapp.model.MainScreen
import com.ixbedex.ed2eapp.model.getMainScreenForMenuItem
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.dateFormat
import com.ixbedex.ed2eapp.view.EDPayActivity
import com.ixbedex.ed2eapp.view.activity.announcements.AnnouncementsActivity
import com.ixbedex.ed2eapp.view.activity.help.HelpActivity
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity
import com.ixbedex.ed2eapp.view.activity.main.MapActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillLogDetailsActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edbill.EDBillMainActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressDeliveryHistoryActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressMainActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edexpress.EDExpressTrackDeliveryActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodLogDetailsAcivity
import com.ixbedex.ed2eapp.view.activity.main.home.edfood.EDFoodMerchantsActivity
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayLogDetailsActivity
import com.ixbedex.ed2eapp.view.activity.main.home.transfer.TransferMainActivity
import com.ixbedex.ed2eapp.view.activity.main.profile.MyAccountActivity
import com.ixbedex.ed2eapp.view.activity.main.profile.kyc.KYCMainActivity
import com.ixbedex.ed2eapp.view.activity.referrals.ReferralsActivity
import com.ixbedex.ed2eapp.view.activity.shakerewards.ShakeRewardsLogsActivity
import com.ixbedex.ed2eapp.view.activity.topup.TopUpActivity
import com.ixbedex.ed2eapp.view.fragment.main.ActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.HomeFragment
import com.ixbedex.ed2eapp.view.fragment.main.ProfileFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.BillActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.ExpressActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.FoodActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.PayActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.TopUpActivityFragment
import com.ixbedex.ed2eapp.view.fragment.main.activity.TransferActivityFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import io.reactivex.disposables.Disposable
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

/**
 * MainActivity class: hosts the home, activity and profile pages and routes RxBus events to screens and API calls
 */
@Suppress("DEPRECATION")
class MainActivity : BaseActivity(),
    CoroutineScope,
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Parent job of this activity's coroutine scope. It is created in onCreate and cancelled in
     * onDestroy, so coroutines launched from this scope end with the activity.
     */
    private lateinit var job: Job

    /**
     * Coroutines launched here run on the main thread under job. Reading this before onCreate
     * assigns job throws, because job is lateinit.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Holds the three main pages. Its currentItem index follows the order given to
     * mainPagerAdapter (0 home, 1 activity, 2 profile), and several event handlers check it before
     * acting.
     */
    internal lateinit var viewPager: ViewPager
    private lateinit var bottomNavigationView: BottomNavigationView

    /**
     * Carries every server request in this class. Each call passes the stored access code, a full
     * URL built from key_base_url, a params string, a success callback and an error callback.
     */
    internal lateinit var apiInterface: ApiInterface
    /**
     * Source of the access code, base URL, user_id, user_data JSON and api_token that the requests
     * read, and the store that events 1007 and 1016 write draft data into.
     */
    private lateinit var preference: AppPreference

    /**
     * Subscription created in initListener and disposed in onDestroy. While it is live, every
     * EventMainActivity reaches intentActivity.
     */
    private lateinit var disposable: Disposable

    var recyclerView: RecyclerView? = null
    /**
     * Adapter of the home announcement carousel. initAPIGetAnnouncementsList replaces it on every
     * call, and its itemCount decides whether the auto-scroll timer keeps going.
     */
    var recyclerAdapter: AnnouncementListHomeAdapter? = null
    /**
     * List handed to each new AnnouncementListHomeAdapter when the carousel is set up.
     */
    var modelList: List<Announcement>? = null

    private lateinit var mainPagerAdapter: MainPagerAdapter

    /**
     * Filled from the api_key string resource in onCreate.
     */
    internal var apiKey: String = ""

    /**
     * Timer behind the announcement auto-scroll. Each startTimerAnnouncementPlayback call replaces
     * it. stopTimerAnnouncementPlayback cancels it but does not clear the field.
     */
    private var timerAnnouncements: Timer? = null
    var timer: Timer? = null

    /**
     * Copy of the launching intent's "data" extra, set by initData and only logged here.
     */
    private var mData: String = ""

    /**
     * Delivery id whose details are fetched again on resume and on event 2019. Event 1017 sets it,
     * and it is emptied for deliveries that open the history or tracking screens instead. An empty
     * string means no delivery is tracked.
     */
    internal var mDeliveryID: String = ""

    /**
     * Whether the home balance is visible. The eye icon toggles it, and every event 2016
     * re-applies it to the rebuilt home page, so the choice survives page changes. onCreate resets
     * it to true.
     */
    private var showBalance = true

    /**
     * Dialogs of the delivery rider flow. The matching hide methods below dismiss whatever these
     * fields hold.
     */
    var dialogRiderSearch: Dialog? = null
    var dialogRiderFound: Dialog? = null
    var dialogBookingCancelled: Dialog? = null

    /**
     * Verify-account dialog that hideDialog_getVerified dismisses.
     */
    var dialogKYCGetVerified: Dialog? = null

    /**
     * The order here matters. job must exist before the coroutine scope is used. apiInterface and
     * preference must exist before initListener, because any event it receives may start a request
     * through them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        job = Job()

        apiKey = getString(R.string.api_key)

        showBalance = true

        apiInterface = ApiInterface()

        preference = AppPreference.getInstance(this)

        // initListener runs last, so no event is handled before the pager, its adapter and the
        // bottom bar are ready.
        initData()

        initGUI()

        initListener()

    }

    /**
     * Reads the "data" extra. If extras exist but lack that key, getString returns null and
     * toString turns it into the text "null". mData is therefore empty only when the intent has no
     * extras at all.
     */
    private fun initData() {
        val extras = intent.extras
        if (extras == null) {
            mData = ""
        } else {
            mData = extras.getString("data").toString()
        }

        Timber.d("mData: $mData")
    }

    private fun initGUI() {

        viewPager = findViewById(R.id.main_view_pager)
        bottomNavigationView = findViewById(R.id.main_bottom_navigation_view)

        // The order HOME, ACTIVITY, PROFILE fixes the page indices 0, 1 and 2 that initProfilePage
        // and event 2019 compare against.
        mainPagerAdapter = MainPagerAdapter(supportFragmentManager)
        mainPagerAdapter.setItems(arrayListOf(MainScreen.HOME, MainScreen.ACTIVITY, MainScreen.PROFILE))

        // HOME is first in the list, so indexOf gives 0, which matches the pager's starting item,
        // and the page does not change. This runs before the adapter is attached.
        scrollToScreen(MainScreen.HOME)
        selectBottomNavigationViewMenuItem(MainScreen.HOME.menuItemId)
        supportActionBar?.setTitle(MainScreen.HOME.titleStringId)

        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        viewPager.adapter = mainPagerAdapter
        // Swiping changes pages without going through the bottom bar. This listener copies the new
        // page into the selected menu item and the action bar title.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The adapter's items are MainScreen values, so the cast matches the list passed
                // to setItems.
                val screen = mainPagerAdapter.getItems()[position] as MainScreen
                selectBottomNavigationViewMenuItem(screen.menuItemId)
                supportActionBar?.setTitle(screen.titleStringId)
            }
        })

    }

    /**
     * Rebuilds the home page each time event 2016 delivers the HomeFragment. It re-applies balance
     * visibility, logs an analytics event, loads announcements, restarts the carousel at index 0,
     * wires the eye icon and fetches the wallet. value must be a HomeFragment, or the cast throws.
     */
    private fun initHomePage(value: Any?) { //DASHBOARD

        Timber.d("initHomePage()")

        val mFragment = value as HomeFragment

        mFragment.hideOrShowCredit(showBalance = showBalance)

        // The analytics step is wrapped in a try. Missing or malformed user_data, or a missing
        // first_name or last_name, only logs an error and does not stop the rest of the home
        // setup.
        try {

            val userdata = preference.getString("user_data")
            val jsonObject =  (JsonParser().parse(userdata)).asJsonObject

            val params = Bundle()
            params.putString("customer_id", preference.getString("user_id"))
            params.putString("first_name", jsonObject.get("first_name").asString)
            params.putString("last_name", jsonObject.get("last_name").asString)

            logFBEvent("Initiate Home", params)

        } catch (ex: Exception) {
            Timber.e(ex.localizedMessage)
        }

        // The carousel timer starts right after the list request is sent. Its first tick fires
        // 5000 ms later and reads recyclerAdapter, which the line above has already replaced.
        initAPIGetAnnouncementsList(mFragment)
        startTimerAnnouncementPlayback(mFragment, 0)

        initGUIEDCreditsVisibility(mFragment)

        // The wallet call uses the stored user_id preference as the customer id. The KYC and
        // account calls instead take id from the user_data JSON.
        initAPIGetWallet(mFragment, preference.getString("user_id"))

    }

    /**
     * Attaches the eye-icon toggle. requireView throws if the fragment has no view yet.
     */
    private fun initGUIEDCreditsVisibility(value: Any?) {

        val mFragment = value as HomeFragment

        // Each tap flips the shared flag and re-applies it to the fragment, so two taps return to
        // the starting state.
        mFragment.requireView().findViewById<ImageView>(R.id.fragment_home_imageview_eye).setOnClickListener {
            showBalance = !showBalance
            mFragment.hideOrShowCredit(showBalance = showBalance)
        }

    }

    /**
     * Checks the user's KYC level before opening a gated feature. tagIntent is the tag that asked:
     * 1002 for top-up, 1010 for transfer. Level 0 shows a get-verified dialog, and any other level
     * continues to the feature. Example: event 1002 with level 2 calls
     * initAPIGetTopUpAvailability, and TopUpActivity opens only if that second reply reports
     * availability.
     */
    private fun initAPIGetKYCStatusHome(tagIntent: Int) {

        showProgress()

        val userdata = preference.getString("user_data")
        val jsonObject =  (JsonParser().parse(userdata)).asJsonObject
        // The customer id comes from the id field of the stored user_data JSON. If user_data is
        // missing or lacks id, this throws before any request is sent.
        val customer_id = jsonObject.get("id").asString

        val params = "customer_id:$customer_id"

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/kyc", params,
            { response ->

                Timber.d("URL: /api/customer/kyc")
                Timber.d("PARAMS: $params")
                Timber.d("RESPONSE: $response")

                // Lenient mode lets Gson accept loosely formed JSON in the reply. Every response
                // parser in this class uses the same three steps.
                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject1 = (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject1.get("status").asString

                if (status == "success") {

                    val data = jsonObject1.get("data").asJsonObject
                    val kyc_level = data.get("level").asInt

                    // Level 0 is treated as unverified. Only tags 1002 and 1010 have a dialog; for
                    // any other tag at level 0, the progress is cleared and nothing else happens.
                    if (kyc_level == 0) {

                        hideProgress()

                        when (tagIntent) {
                            1002 -> {
                                showDialog_getVerified("TOP-UP", "Top-up feature is now only available for users with verified account.")
                            }
                            1010 -> {
                                showDialog_getVerified("TRANSFER", "Transfer feature is now only available for users with verified account.")
                            }
                        }

                    } else {

                        when (tagIntent) {

                            // Progress is not hidden here. initAPIGetTopUpAvailability shows
                            // progress again and hides it when its own reply arrives.
                            1002 -> {
                                initAPIGetTopUpAvailability()
                            }
                            1010 -> {
                                hideProgress()

                                startActivity(Intent(getContext(), TransferMainActivity::class.java))
                            }
                            else -> {
                                hideProgress()
                            }

                        }

                    }

                } else {

                    hideProgress()

                    // On a non-success status, the server's own message and title fill the error
                    // dialog. If either field is missing, asString throws inside this callback.
                    val message = jsonObject1.get("message").asString
                    val title = jsonObject1.get("title").asString

                    showDialog_APIError("", "", true, message, title, "", "OK")

                }


            },
            { throwable ->

                hideProgress()

                Timber.d("RESPONSE (ERROR): $throwable")

                // Every transport failure in this class shows the same dialog, passing the fixed
                // value ED118 to the six-argument showDialog_APIError.
                showDialog_APIError("", "", true, "ED118", "", "OK")

            }
        )

    }

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it otherwise, so
     * this can be called from any thread. The same pattern is used for the rider dialogs below.
     */
    private fun showDialog_getVerified(title: String, desc: String) {
        runOnUiThread(GetVerifiedDialogRunnable(this, title, desc))
    }

    /**
     * If no dialog was stored, the !! throws and the catch prints the stack trace. A hide call
     * with nothing shown therefore has no other effect. The other hide methods work the same way.
     */
    fun hideDialog_getVerified() {
        try {
            dialogKYCGetVerified!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Loads account details only when the pager is on the profile page (index 2). A profile event
     * that arrives while another page is showing sends no request.
     */
    private fun initProfilePage(value: Any?) { //MY PROFILE

        Timber.d("initProfilePage()")

        val mFragment = value as ProfileFragment

        if (viewPager.currentItem == 2) {
            initAPIGetAccountDetails(mFragment)
        }

    }

    /**
     * Sends the account request with the id from user_data. The success reply goes to
     * AccountDetailsResponseHandler, which receives this activity, the id and the fragment. Only
     * the error path hides progress in this method.
     */
    private fun initAPIGetAccountDetails(value: Any?) {

        val mFragment = value as ProfileFragment

        showProgress()

        val userdata = preference.getString("user_data")
        val jsonObject =  (JsonParser().parse(userdata)).asJsonObject
        val customer_id = jsonObject.get("id").asString

        val params = "customer_id:$customer_id"

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/account", params,
            AccountDetailsResponseHandler(this, customer_id, mFragment, value),
            { throwable ->

                hideProgress()

                Timber.d("RESPONSE (ERROR): $throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            }
        )

    }

    /**
     * Public, so code holding this activity can refresh the profile's KYC status.
     * MainActivityKycStatusCallback handles the success reply, using the same customer id taken
     * from user_data.
     */
    fun initAPIGetKYCStatusProfile(value: Any?) {

        val mFragment = value as ProfileFragment

        showProgress()

        val userdata = preference.getString("user_data")
        val jsonObject =  (JsonParser().parse(userdata)).asJsonObject
        val customer_id = jsonObject.get("id").asString

        val params = "customer_id:$customer_id"

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/kyc", params,
            MainActivityKycStatusCallback(this, customer_id, mFragment),
            { throwable ->

                hideProgress()

                Timber.d("RESPONSE (ERROR): $throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            }
        )

    }

    private fun initListener() {
        // Every EventMainActivity published on RxBus, whether from fragments or from this class,
        // arrives here and is routed by tag. Events published after onDestroy disposes the
        // subscription are not received.
        disposable = RxBus.listen(RxEvent.EventMainActivity::class.java).subscribe {
            Timber.d("RxBus Listener %s", it)

            val tag: Int = it.tag
            val value: Any? = it.value

            intentActivity(tag, value)
        }
    }

    /**
     * Central switch from event tag to action. Tags in the 1000s mostly open feature screens or
     * start gated checks. Tags in the 2000s reload or filter the activity-page logs, and their
     * value carries the fragment that asked. Tags with no branch are ignored. value is cast
     * without checks, so a publisher must send the type each branch expects.
     */
    private fun intentActivity(tag: Int, value: Any?) {

        when(tag) {

            // Opens EDPay directly. Here only 1002 and 1010 pass through the KYC check.
            1000 -> startActivity(Intent(getContext(), EDPayActivity::class.java))
            1001 -> startActivity(Intent(getContext(), ShakeRewardsLogsActivity::class.java))
            // Top-up first passes the KYC check, then the availability check, before any screen
            // opens.
            1002 -> initAPIGetKYCStatusHome(tagIntent = 1002)
            // Asks for confirmation only. The logout request is sent from onDialogDismiss when
            // this dialog returns tag_log_out_button_ok.
            1003 -> showDialog_main("", "tag_log_out_button_ok", true, "Log Out", "Are you sure you want to logout?", "Cancel", "Log Out")
            1004 -> startActivity(Intent(getContext(), MyAccountActivity::class.java))
            1005 -> startActivity(Intent(getContext(), ReferralsActivity::class.java))
            1007 -> {

                // Writes an all-empty drop-off record under key_location_data before opening the
                // merchant list, replacing any location stored there earlier.
                try {
                    val obj = JSONObject("{}")
                    obj.put("drop_off_location", "")
                    obj.put("drop_off_area", "")
                    obj.put("drop_off_lat", "")
                    obj.put("drop_off_lng", "")

                    Timber.d("OBJECT: $obj")

                    preference.putString("key_location_data", obj.toString())
                } catch (ex: Exception) {
                    Timber.d("OBJECT: ERROR - $ex")
                }

                startActivity(Intent(getContext(), EDFoodMerchantsActivity::class.java))

            }
            1009 -> startActivity(Intent(getContext(), HelpActivity::class.java))
            1010 -> initAPIGetKYCStatusHome(tagIntent = 1010)
            1011 -> startActivity(Intent(getContext(), AnnouncementsActivity::class.java))
            1012 -> {

                // The value is sent to the detail screen as text through toString. A null value
                // becomes the text "null". Events 1013, 1014 and 1023 pass their value the same
                // way.
                val intent = Intent(getContext(), EDFoodLogDetailsAcivity::class.java)
                intent.putExtra("data", value.toString())
                startActivity(intent)

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

            }
            1013 -> {

                val intent = Intent(getContext(), EDPayLogDetailsActivity::class.java)
                intent.putExtra("data", value.toString())
                startActivity(intent)

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

            }
            1014 -> {

                // The map screen gets the value as text, without the slide animation that the
                // log-detail screens use.
                val intent = Intent(getContext(), MapActivity::class.java)
                intent.putExtra("data", value.toString())
                startActivity(intent)

            }
            1016 -> {

                // Writes every EDExpress booking field as an empty string under
                // key_edexpress_delivery_data, replacing whatever was stored under that key, then
                // opens the booking screen.
                try {
                    val obj = JSONObject("{}")
                    obj.put("pick_up_location", "")
                    obj.put("pick_up_area", "")
                    obj.put("pick_up_lat", "")
                    obj.put("pick_up_lng", "")
                    obj.put("sender_name", "")
                    obj.put("sender_mobile_number", "")
                    obj.put("sender_landmark", "")
                    obj.put("drop_off_location", "")
                    obj.put("drop_off_area", "")
                    obj.put("drop_off_lat", "")
                    obj.put("drop_off_lng", "")
                    obj.put("recipient_name", "")
                    obj.put("recipient_mobile_number", "")
                    obj.put("recipient_landmark", "")
                    obj.put("parcel_details_id", "")
                    obj.put("parcel_value", "")
                    obj.put("payment_method", "")
                    obj.put("promo_code", "")
                    obj.put("parcel_delivery_fee", "")
                    obj.put("travel_fee", "")
                    obj.put("sub_total", "")
                    obj.put("minimum_charge", "")
                    obj.put("discount_amount", "")
                    obj.put("total", "")
                    obj.put("note_to_rider", "")

                    Timber.d("OBJECT: $obj")

                    preference.putString("key_edexpress_delivery_data", obj.toString())
                } catch (ex: Exception) {
                    Timber.d("OBJECT: ERROR - $ex")
                }

                val intent = Intent(getContext(), EDExpressMainActivity::class.java)
                intent.putExtra("key_prev_page", "Main")
                startActivity(intent)

            }
            1017 -> {

                // value must be JSON text with a numeric id and a status object holding a numeric
                // delivery_status. Anything else throws here.
                val mData1 = JsonParser().parse(value.toString()).asJsonObject
                val mDeliveryId = mData1.get("id").asInt
                val status = mData1.get("status").asJsonObject.get("delivery_status").asInt

                // Set before the branch so statuses 1 and 2 keep the delivery tracked. The other
                // branches clear it again.
                mDeliveryID = mDeliveryId.toString()

                when(status) {

                    // Statuses 1 and 2 fetch details now and stay tracked, so onResume and event
                    // 2019 fetch them again. Example: id 57 with status 2 leaves mDeliveryID as
                    // "57" and calls initAPIGetDeliveryDetails("57").
                    1 -> {
                        initAPIGetDeliveryDetails(mDeliveryId.toString())
                    }
                    2 -> {
                        initAPIGetDeliveryDetails(mDeliveryId.toString())
                    }
                    // Statuses 3 and 9 open the history screen, and any other status opens live
                    // tracking. Both paths stop tracking and pass the id as booked_id.
                    3 -> {

                        mDeliveryID = ""

                        val intent = Intent(this, EDExpressDeliveryHistoryActivity::class.java)
                        intent.putExtra("booked_id", mDeliveryId.toString())

                        startActivity(intent)

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                    }
                    9 -> {

                        mDeliveryID = ""

                        val intent = Intent(this, EDExpressDeliveryHistoryActivity::class.java)
                        intent.putExtra("booked_id", mDeliveryId.toString())

                        startActivity(intent)

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }
                    else -> {

                        mDeliveryID = ""

                        val intent = Intent(this, EDExpressTrackDeliveryActivity::class.java)
                        intent.putExtra("booked_id", mDeliveryId.toString())

                        startActivity(intent)

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    }

                }

            }
            // Both 1019 and 2024 close this activity.
            1019 -> finish()
            1020 -> {

                val intent = Intent(getContext(), EDBillMainActivity::class.java)
                intent.putExtra("key_prev_page", "Main")
                startActivity(intent)

            }
            1023 -> {

                val intent = Intent(getContext(), EDBillLogDetailsActivity::class.java)
                intent.putExtra("data", value.toString())
                startActivity(intent)

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

            }
            1024 -> {

                startActivity(Intent(getContext(), KYCMainActivity::class.java))

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

            }
            // value is a service name such as EDPAY or TOPUP. The availability reply publishes the
            // matching feature tag back onto RxBus, so the feature opens only if the server
            // reports it enabled.
            1025 -> initAPIServiceAvailability(value as String)
            // Tags 2000, 2003, 2006, 2021, 2032 and 2036 reload one log list using the dates
            // already shown on that fragment's two buttons.
            2000 -> {
                val mFragment = value as PayActivityFragment

                getPayLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), mFragment.button_date_to.text.toString())
            }
            2001 -> {
                // From-date picker for the pay log. It opens on the current from-date and caps the
                // choice at the to-date, so the range cannot end before it starts. Both button
                // texts must parse as dd/MM/yyyy, or parse throws.
                val mFragment = value as PayActivityFragment

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val dateFrom: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                // The dialog reads year, month and day from cal when it is constructed, so the
                // initial date is fixed before cal is reused for the limit below.
                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getPayLogs(mFragment, preference.getString("user_id"), "NG", setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_from), mFragment.button_date_to.text.toString())
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                // cal moves to the to-date only to compute maxDate. The listener later overwrites
                // its year, month and day through setDateToButton, so this leftover value does not
                // leak into the result.
                val dateTo1: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo1

                // maxDate becomes the to-date's midnight in milliseconds, so days after the
                // to-date cannot be picked.
                datePickerDialog.datePicker.maxDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2002 -> {
                // To-date picker for the pay log, the mirror of 2001. It opens on the to-date and
                // sets minDate from the from-date.
                val mFragment = value as PayActivityFragment

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val dateTo: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getPayLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_to))
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateFrom1: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom1

                // minDate from the from-date keeps the chosen end on or after the start.
                datePickerDialog.datePicker.minDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2003 -> {
                val mFragment = value as FoodActivityFragment

                getFoodLogs(mFragment, preference.getString("user_id"), mFragment.button_date_from.text.toString(), mFragment.button_date_to.text.toString())
            }
            2004 -> {
                // Food-log from-date picker, same pattern as 2001.
                val mFragment = value as FoodActivityFragment

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val dateFrom: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getFoodLogs(mFragment, preference.getString("user_id"), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_from), mFragment.button_date_to.text.toString())
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.maxDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2005 -> {
                // Food-log to-date picker, same pattern as 2002.
                val mFragment = value as FoodActivityFragment

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val dateTo: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getFoodLogs(mFragment, preference.getString("user_id"), mFragment.button_date_from.text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_to))
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateFrom1: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom1

                datePickerDialog.datePicker.minDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2006 -> {
                val mFragment = value as TopUpActivityFragment

                getTopUpLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), mFragment.button_date_to.text.toString())
            }
            2007 -> {
                // Top-up log from-date picker, same pattern as 2001.
                val mFragment = value as TopUpActivityFragment

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val dateFrom: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getTopUpLogs(mFragment, preference.getString("user_id"), "NG", setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_from), mFragment.button_date_to.text.toString())
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.maxDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2008 -> {
                // Top-up log to-date picker, same pattern as 2002.
                val mFragment = value as TopUpActivityFragment

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                val dateTo: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getTopUpLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_to))
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateFrom1: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom1

                datePickerDialog.datePicker.minDate = cal.timeInMillis
                datePickerDialog.show()

            }
            // 2016 carries the HomeFragment and rebuilds the home page, which restarts the
            // announcement carousel.
            2016 -> initHomePage(value)
            // 2017 and 2018 stop the carousel when leaving home. 2018 also loads the profile when
            // the profile page is the current one.
            2017 -> stopTimerAnnouncementPlayback()
            2018 -> {
                initProfilePage(value)
                stopTimerAnnouncementPlayback()
            }
            2019 -> {

                // Refresh event. It fetches the tracked delivery again, then reloads the list on
                // the visible activity tab.
                if (mDeliveryID != "") {
                    initAPIGetDeliveryDetails(mDeliveryID)
                }

                // Runs only when the activity page (index 1) is current. Within it, tab 1 reloads
                // food logs and tab 2 reloads express logs; other tabs do nothing.
                if (viewPager.currentItem == 1) {

                    val mFragment: ActivityFragment = mainPagerAdapter.getItem(viewPager.currentItem) as ActivityFragment

                    try {

                        if (mFragment.requireView().findViewById<TabLayout>(R.id.fragment_activity_tablayout_view).selectedTabPosition == 1) {

                            val mPager = mFragment.requireView().findViewById<ViewPager>(R.id.fragment_activity_view_pager)
                            val mViewPagerAdapter = mPager.adapter as ViewPagerAdapter
                            // The fragment is taken from the inner ViewPagerAdapter at the same
                            // index as the tab. The cast requires adapter item 1 to be the
                            // FoodActivityFragment and item 2 the ExpressActivityFragment.
                            val mFragment1 = mViewPagerAdapter.getItem(1) as FoodActivityFragment

                            getFoodLogs(
                                mFragment1,
                                preference.getString("user_id"),
                                mFragment1.button_date_from.text.toString(),
                                mFragment1.button_date_to.text.toString()
                            )

                        } else if (mFragment.requireView().findViewById<TabLayout>(R.id.fragment_activity_tablayout_view).selectedTabPosition == 2) {

                            val mPager = mFragment.requireView().findViewById<ViewPager>(R.id.fragment_activity_view_pager)
                            val mViewPagerAdapter = mPager.adapter as ViewPagerAdapter
                            val mFragment1 = mViewPagerAdapter.getItem(2) as ExpressActivityFragment

                            getExpressLogs(
                                mFragment1,
                                preference.getString("user_id"),
                                "NG",
                                mFragment1.button_date_from.text.toString(),
                                mFragment1.button_date_to.text.toString())

                        }

                    } catch (ex: Exception) {
                        // Failures inside this block, such as a fragment without a view or a
                        // failed cast, are only logged.
                        Timber.d("ERROR: ${ex.message}")
                    }

                }
            }
            2021 -> {
                // Reloads the express log for the dates on the fragment's buttons.
                val mFragment = value as ExpressActivityFragment

                getExpressLogs(
                    mFragment,
                    preference.getString("user_id"),
                    "NG",
                    mFragment.button_date_from.text.toString(),
                    mFragment.button_date_to.text.toString())

            }
            2022 -> {

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                // Express-log from-date picker, same pattern as 2001.
                val mFragment : ExpressActivityFragment = value as ExpressActivityFragment

                val dateFrom: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getExpressLogs(mFragment, preference.getString("user_id"), "NG", setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_from), mFragment.button_date_to.text.toString())
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.maxDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2023 -> {
                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                // Express-log to-date picker, same pattern as 2002.
                val mFragment : ExpressActivityFragment = value as ExpressActivityFragment

                val dateTo: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getExpressLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_to))
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateFrom1: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom1

                datePickerDialog.datePicker.minDate = cal.timeInMillis
                datePickerDialog.show()
            }
            2024 -> finish()
            2032 -> {

                val mFragment = value as TransferActivityFragment

                getTransferLogs(
                    mFragment,
                    preference.getString("user_id"),
                    "NG",
                    mFragment.button_date_from.text.toString(),
                    mFragment.button_date_to.text.toString())

            }
            2033 -> {

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                // Transfer-log from-date picker, same pattern as 2001.
                val mFragment : TransferActivityFragment = value as TransferActivityFragment

                val dateFrom: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getTransferLogs(mFragment, preference.getString("user_id"), "NG", setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_from), mFragment.button_date_to.text.toString())
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.maxDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2034 -> {

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                // Transfer-log to-date picker.
                val mFragment : TransferActivityFragment = value as TransferActivityFragment

                // Here dateFrom holds the to-date text, and dateTo1 below holds the from-date. The
                // picker therefore opens on the end date with minDate at the start date, as in
                // 2002.
                val dateFrom: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getTransferLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_to))
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.minDate = cal.timeInMillis
                datePickerDialog.show()
            }
            2036 -> {

                val mFragment = value as BillActivityFragment

                getBillLogs(
                    mFragment,
                    preference.getString("user_id"),
                    "NG",
                    mFragment.button_date_from.text.toString(),
                    mFragment.button_date_to.text.toString())

            }
            2037 -> {

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                // Bill-log from-date picker, same pattern as 2001.
                val mFragment : BillActivityFragment = value as BillActivityFragment

                val dateFrom: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getBillLogs(mFragment, preference.getString("user_id"), "NG", setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_from), mFragment.button_date_to.text.toString())
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.maxDate = cal.timeInMillis
                datePickerDialog.show()

            }
            2038 -> {

                val cal = Calendar.getInstance()

                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

                // Bill-log to-date picker.
                val mFragment : BillActivityFragment = value as BillActivityFragment

                // As in 2034, dateFrom holds the to-date text and dateTo1 holds the from-date, so
                // this opens on the end date with minDate at the start.
                val dateFrom: Date? = sdf.parse(mFragment.button_date_to.text.toString())

                cal.time = dateFrom

                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        getBillLogs(mFragment, preference.getString("user_id"), "NG", mFragment.button_date_from.text.toString(), setDateToButton(cal, year, monthOfYear, dayOfMonth, mFragment.button_date_to))
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))

                val dateTo1: Date? = sdf.parse(mFragment.button_date_from.text.toString())

                cal.time = dateTo1

                datePickerDialog.datePicker.minDate = cal.timeInMillis
                datePickerDialog.show()

            }

        }

    }

    /**
     * Writes the picked date into cal and the button, then returns the button's new text, so the
     * caller's request uses exactly the date the user now sees. DatePickerDialog gives a
     * zero-based monthOfYear, matching Calendar.MONTH. Example: month index 0 and day 7 produce
     * text starting 07/01/.
     */
    private fun setDateToButton(cal: Calendar, year: Int, monthOfYear: Int, dayOfMonth: Int, button: Button): String {

        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)

        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        button.text = sdf.format(cal.time)

        return button.text.toString()
    }

    /**
     * Fetches the balance for the home fragment. MainActivityWalletCallback receives this activity
     * and the fragment for the success reply. Failures hide progress and show the common failure
     * dialog.
     */
    private fun initAPIGetWallet(value: Any?, customer_id: String) {

        val mFragment = value as HomeFragment

        showProgress()

        val params = "customer_id:$customer_id"

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/wallet", params,
            MainActivityWalletCallback(this, mFragment),
            { throwable ->
                println("Throwable:$throwable")

                hideProgress()

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Loads the pay history between the two button dates and hands each returned element to the
     * fragment. A failed status clears the list and may show the server's message.
     */
    private fun getPayLogs(mFragment1: PayActivityFragment, customer_id: String, country_code: String, date_from: String, date_to: String) {

        showProgress()

        // Both dates are converted from the buttons' dd/MM/yyyy pattern to yyyy-MM-dd. The result
        // has the form customer_id:<id>||date_from:<yyyy-MM-dd>||date_to:<yyyy-MM-dd>.
        val params = "customer_id:$customer_id||date_from:${dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()}||date_to:${dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()}"

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/edpay/qr-transaction-logs", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                    // Each element of data goes to the fragment unchanged as a JsonElement. An
                    // empty array shows an empty list.
                    val data = jsonObject.get("data").asJsonArray

                    var fullNames: ArrayList<Any> = ArrayList()

                    for (item in data) {

                        fullNames.add(item)
                    }

                    mFragment1.displayList(fullNames)

                } else {

                    // The list is cleared before any dialog, so an earlier result does not stay on
                    // screen after a failed query.
                    mFragment1.displayList(ArrayList())

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    // Only the exact text "No data available." counts as an empty result and shows
                    // no dialog. Any other message shows one, even if it differs by a single
                    // character.
                    if (message == "No data available.") {

                    } else {
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Same flow as getPayLogs against the customer history endpoint, but the dates are sent as
     * start_date and end_date. Unlike the other log loaders, every non-success reply here shows
     * its dialog, including no-data messages.
     */
    private fun getFoodLogs(mFragment1: FoodActivityFragment, customer_id: String, date_from: String, date_to: String) {

        showProgress()

        val params = "customer_id:$customer_id||start_date:${dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()}||end_date:${dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()}"

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/history", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                    // Food entries come from "booked", not "data". A missing "booked" key shows an
                    // empty list. An empty array "[]" also shows an empty list.
                    if (jsonObject["booked"] != null && jsonObject["booked"].toString() != "") {

                        val bookedContent = jsonObject["booked"].toString()

                        if (bookedContent != "" && bookedContent != "[]") {

                            val data = jsonObject.get("booked").asJsonArray

                            val fullNames: ArrayList<Any> = ArrayList()

                            for (item in data) {
                                fullNames.add(item)
                            }

                            mFragment1.displayList(fullNames)

                        } else {
                            mFragment1.displayList(ArrayList())
                        }

                    } else {

                        mFragment1.displayList(ArrayList())

                    }

                } else {

                    mFragment1.displayList(ArrayList())

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    showDialog_APIError("", "", true, message, title, "", "OK")

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Same flow as getPayLogs against the EDExpress delivery endpoint. The raw reply is also
     * logged before branching.
     */
    private fun getExpressLogs(mFragment1: ExpressActivityFragment, customer_id: String, country_code: String, date_from: String, date_to: String) {

        showProgress()

        val params = "customer_id:$customer_id||date_from:${dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()}||date_to:${dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()}"

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/edexpress/delivery", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                Timber.d("RESPONSE EXPRESS: $response")

                if (status == "success") {

                    val data = jsonObject.get("data").asJsonArray

                    var fullNames: ArrayList<Any> = ArrayList()

                    for (item in data) {

                        fullNames.add(item)
                    }

                    mFragment1.displayList(fullNames)

                } else {

                    mFragment1.displayList(ArrayList())

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    if (message == "No data available.") {

                    } else {
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Same flow as getPayLogs for wallet top-up logs.
     */
    private fun getTopUpLogs(mFragment1: TopUpActivityFragment, customer_id: String, country_code: String, date_from: String, date_to: String) {

        showProgress()

        val params = "customer_id:$customer_id||date_from:${dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()}||date_to:${dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()}"

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/wallet/topup/logs", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                    val data = jsonObject.get("data").asJsonArray

                    var fullNames: ArrayList<Any> = ArrayList()

                    for (item in data) {
                        fullNames.add(item)
                    }

                    mFragment1.displayList(fullNames)

                } else {

                    mFragment1.displayList(ArrayList())

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    // This check has no trailing period, so only "No data available" exactly is
                    // silenced. A reply reading "No data available." still shows a dialog here.
                    if (message == "No data available") {

                    } else {
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Same flow as getPayLogs for EDCredit transfer logs.
     */
    private fun getTransferLogs(mFragment1: TransferActivityFragment, customer_id: String, country_code: String, date_from: String, date_to: String) {

        showProgress()

        val params = "customer_id:$customer_id||date_from:${dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()}||date_to:${dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()}"

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/edcredit/transfer/logs", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                    val data = jsonObject.get("data").asJsonArray

                    var fullNames: ArrayList<Any> = ArrayList()

                    for (item in data) {
                        fullNames.add(item)
                    }

                    mFragment1.displayList(fullNames)

                } else {

                    mFragment1.displayList(ArrayList())

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    if (message == "No data available.") {

                    } else {
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Same flow as getPayLogs for EDBill payment logs.
     */
    private fun getBillLogs(mFragment1: BillActivityFragment, customer_id: String, country_code: String, date_from: String, date_to: String) {

        showProgress()

        val params = "customer_id:$customer_id||date_from:${dateFormat(date_from, "dd/MM/yyyy", "yyyy-MM-dd").asString()}||date_to:${dateFormat(date_to, "dd/MM/yyyy", "yyyy-MM-dd").asString()}"

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/edbill/payment/transaction/logs", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                Timber.d("RESPONSE: $response")

                if (status == "success") {

                    val data = jsonObject.get("data").asJsonArray

                    val fullNames: ArrayList<Any> = ArrayList()

                    for (item in data) {
                        fullNames.add(item)
                    }

                    mFragment1.displayList(fullNames)

                } else {

                    mFragment1.displayList(ArrayList())

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    if (message == "No data available.") {

                    } else {
                        showDialog_APIError("", "", true, message, title, "", "OK")
                    }

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Looks up one service in the server's service list. If its status is 1, it publishes the tag
     * that opens the service: EDPAY 1000, TOPUP 1002, EDEXPRESS 1016, EDBILL 1020, EDFOOD 1007,
     * TRANSFER 1010. Otherwise the entry's reason and title fill an error dialog. The request is
     * sent with empty params.
     */
    private fun initAPIServiceAvailability(service: String) {

        showProgress()

        val params = ""

        Timber.d("params: %s", params)

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/services", params,
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                Timber.d("RESPONSE: $response")

                if (status == "success") {

                    val data = jsonObject.get("data").asJsonArray

                    var service_json = JsonObject()

                    // Scans every entry without stopping early, so if several share the name, the
                    // last one wins.
                    for (item in data) {

                        val jsonObject =  item.asJsonObject

                        if (service == jsonObject.get("service_name").asString) {
                            service_json = jsonObject
                        }

                    }

                    Timber.d("service: %s", service_json)

                    // toString gives the JSON text of the value, so only a numeric 1 matches "1".
                    // A string value "1" prints with quotes and takes the else branch.
                    when (service_json.get("status").toString()) {
                        "1" -> {

                            // A status-1 entry whose name is not in this list does nothing.
                            when (service_json.get("service_name").asString) {

                                "EDPAY" -> {
                                    RxBus.publish(RxEvent.EventMainActivity(1000))
                                }
                                "TOPUP" -> {
                                    RxBus.publish(RxEvent.EventMainActivity(1002))
                                }
                                "EDEXPRESS" -> {
                                    RxBus.publish(RxEvent.EventMainActivity(1016))
                                }
                                "EDBILL" -> {
                                    RxBus.publish(RxEvent.EventMainActivity(1020))
                                }
                                "EDFOOD" -> {
                                    RxBus.publish(RxEvent.EventMainActivity(1007))
                                }
                                "TRANSFER" -> {
                                    RxBus.publish(RxEvent.EventMainActivity(1010))
                                }

                            }

                        }
                        else -> {

                            val message = service_json.get("reason").asString
                            val title = service_json.get("title").asString

                            showDialog_APIError("", "", true, message, title, "", "OK")
                        }
                    }

                } else {

                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString

                    showDialog_APIError("", "", true, message, title, "", "OK")

                }

            },
            { throwable ->

                hideProgress()

                println("Throwable:$throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Sets up the carousel as a horizontal list with a fresh adapter over modelList, then requests
     * the announcement records. AnnouncementsListResponseHandler receives this activity and the
     * fragment for the reply. On failure the carousel timer is stopped as well.
     */
    private fun initAPIGetAnnouncementsList(jinx: Any?) {

        val mFragment = jinx as HomeFragment

        showProgress()

        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        mFragment.requireView().findViewById<RecyclerView>(R.id.fragment_home_recyclerView_announcements).layoutManager = layoutManager
        mFragment.requireView().findViewById<RecyclerView>(R.id.fragment_home_recyclerView_announcements).setHasFixedSize(true)

        // A new adapter on every call means the timer reads the itemCount of the latest setup.
        recyclerAdapter = AnnouncementListHomeAdapter(this, modelList)
        mFragment.requireView().findViewById<RecyclerView>(R.id.fragment_home_recyclerView_announcements).adapter = recyclerAdapter

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/announcement/records", "",
            AnnouncementsListResponseHandler(this, mFragment),
            { throwable ->

                hideProgress()

                showDialog_APIError("", "", true, "ED118", "", "OK")

                stopTimerAnnouncementPlayback()

            })

    }

    /**
     * Advances the announcement carousel every 5000 ms. Each tick calls this method again, which
     * cancels the old Timer and schedules a fresh one-shot task, so only one task is ever pending.
     * Scrolling continues only while there are more than 3 items. Example with 5 items starting at
     * 0: ticks scroll to 1, 2, 3 and 4. The next tick reaches 5, scrolls back to 0 and reschedules
     * from 2, so the following tick goes to 3.
     */
    private fun startTimerAnnouncementPlayback(value: Any?, announcementIndex: Int) {

        Timber.d("startTimerAnnouncementPlayback()")

        val mFragment = value as HomeFragment

        var currentIndex = announcementIndex

        // Cancelling first keeps repeated home events from stacking timers.
        stopTimerAnnouncementPlayback()

        timerAnnouncements = Timer()
        // update list after 5 second
        timerAnnouncements?.schedule(object : TimerTask() {
            override fun run() {
                // A TimerTask runs on the Timer's own thread, so the view work is posted to the UI
                // thread.
                runOnUiThread {

                // Each scheduled task has its own copy of the index passed to its schedule call
                // and continues from there.
                currentIndex = currentIndex.inc()

                Timber.d("RUN: $currentIndex < ${recyclerAdapter?.itemCount}")

                if (currentIndex < recyclerAdapter?.itemCount!!) {

                    try {
                        // With 3 or fewer items, nothing scrolls and no next tick is scheduled,
                        // which ends the playback.
                        if (recyclerAdapter?.itemCount!! > 3) {
                            mFragment.requireView().findViewById<RecyclerView>(R.id.fragment_home_recyclerView_announcements).smoothScrollToPosition(currentIndex)

                            startTimerAnnouncementPlayback(value, currentIndex)
                            Timber.d("currentIndex: $currentIndex")
                        }
                    } catch (ex: Exception) {
                        // Errors such as a fragment without a view stop the playback instead of
                        // retrying.
                        Timber.e("ANNOUNCEMENT ERROR: $ex")
                        stopTimerAnnouncementPlayback()
                    }
                } else {

                    try {
                        currentIndex = 0
                        mFragment.requireView().findViewById<RecyclerView>(R.id.fragment_home_recyclerView_announcements).smoothScrollToPosition(currentIndex)

                        if (recyclerAdapter?.itemCount!! > 3) {
                            // Rescheduling from 2 instead of 0 makes the tick after the wrap
                            // scroll to index 3.
                            currentIndex = 2
                            startTimerAnnouncementPlayback(value, currentIndex)
                            Timber.d("currentIndex: $currentIndex")
                        }
                    } catch (ex: Exception) {
                        Timber.e("ANNOUNCEMENT ERROR: $ex")
                        stopTimerAnnouncementPlayback()
                    }

                }

                }
            }
        }, 5000)
    }

    /**
     * Cancels any pending task. The field keeps the cancelled Timer until the next start replaces
     * it.
     */
    fun stopTimerAnnouncementPlayback() {
        if (timerAnnouncements != null) {
            Timber.d("stopTimerAnnouncementPlayback()")
            timerAnnouncements!!.cancel()
        }
    }

    /**
     * Second step of top-up, after the KYC check. A status_code of 1, compared ignoring case,
     * opens TopUpActivity. Any other code shows an unavailable notice tagged tag_topup_button_ok,
     * which onDialogDismiss does not act on.
     */
    private fun initAPIGetTopUpAvailability() {

        showProgress()

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/topup/creditcard/availability", "",
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                    val status_code = jsonObject.get("status_code").asString

                    if (status_code.equals("1", true)) {
                        startActivity(Intent(getContext(), TopUpActivity::class.java))
                    } else {
                        showDialog_main("", "tag_topup_button_ok", true, "Temporarily Unavailable", "Don't worry. Top Up is coming soon to your country", "", "OK")
                    }

                } else {
                    val message = jsonObject.get("message").asString
                    showDialog_main("", "", true, "Top Up", message, "", "OK")
                }

            },
            { throwable ->

                hideProgress()

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Sends the customer id and the stored api_token to the logout endpoint.
     */
    private fun initAPILogOut() {

        showProgress()

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/customer/logout", "customer_id:${preference.getString("user_id")}||api_token:${preference.getString("api_token")}",
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                    // logoutUserSession runs before the login screen opens and this activity
                    // finishes.
                    logoutUserSession()

                    startActivity(Intent(getContext(), Login1Activity::class.java))
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                } else {
                    val message = jsonObject.get("message").asString
                    val title = jsonObject.get("title").asString
                    showDialog_APIError("", "", true, message, title, "", "OK")
                }

            },
            { throwable ->

                hideProgress()

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    /**
     * Fetches one delivery's details. MainActivityDeliveryDetailsCallback receives this activity,
     * the params string and the id for the success reply.
     */
    private fun initAPIGetDeliveryDetails(deliveryID: String) {

        showProgress()

        val params = "delivery_id:$deliveryID"

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/edexpress/delivery/details", params,
            MainActivityDeliveryDetailsCallback(this, params, deliveryID),
            { throwable ->

                hideProgress()

                Timber.d("RESPONSE (ERROR): $throwable")

                showDialog_APIError("", "", true, "ED118", "", "OK")

            }
        )
    }

    /**
     * Hands the rider and pickup coordinates, rating, name, vehicle details and delivery id to
     * RiderLocationEtaTask on the UI thread.
     */
    fun getRiderLocationETA(riderPhoto: String, riderRating: String, riderName: String, vehicleDetails: String, riderLat: String, riderLng: String, pickupLat: String, pickupLng: String, deliveryID: String) {

        runOnUiThread(RiderLocationEtaTask(this, riderLat, riderLng, riderRating, riderName, vehicleDetails, deliveryID, pickupLat, pickupLng))

    }

    /**
     * Shows the rider-search dialog for a delivery on the UI thread.
     */
    fun showDialog_riderSearch(deliveryID: String) {

        runOnUiThread(RiderSearchDialogRunnable(this, deliveryID))
    }

    /**
     * Dismisses the rider-search dialog, if one is stored.
     */
    fun hideDialog_riderSearch() {
        try {
            dialogRiderSearch!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the rider's rating, name, plate number, ETA and delivery id to
     * RiderFoundDialogRunnable on the UI thread.
     */
    fun showDialog_riderFound(riderPhoto: String, riderRating: String, riderName: String, riderPlateNumber: String, eta: String, deliveryID: String) {

        runOnUiThread(RiderFoundDialogRunnable(this, riderRating, riderName, riderPlateNumber, eta, deliveryID))

    }

    fun hideDialog_riderFound() {
        try {
            dialogRiderFound!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the booking-cancelled dialog with the given reason on the UI thread.
     */
    fun showDialog_bookingCancelled(reason: String) {

        runOnUiThread(MainActivityBookingCancelledDialog(this, reason))

    }

    fun hideDialog_bookingCancelled() {
        try {
            dialogBookingCancelled!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleError(ex: Throwable?) {
        ex?.printStackTrace()
    }

    /**
     * Cancels the coroutine job, stops RxBus events from reaching the destroyed activity, and
     * cancels the carousel timer so its UI posts stop.
     */
    override fun onDestroy() {

        job.cancel()

        // Checked so a subscription that is already disposed is not disposed twice.
        if(!disposable.isDisposed) disposable.dispose()

        stopTimerAnnouncementPlayback()

        super.onDestroy()
    }

    /**
     * The carousel stops on pause and restarts only when event 2016 rebuilds the home page. Any
     * progress indicator is also cleared.
     */
    override fun onPause() {

        stopTimerAnnouncementPlayback()

        hideProgress()

        super.onPause()

    }

    /**
     * On return to this screen, a delivery still tracked (status 1 or 2 from event 1017) is
     * fetched again.
     */
    override fun onResume() {
        if (disposable != null && mDeliveryID != "") {
            initAPIGetDeliveryDetails(mDeliveryID)
        }

        super.onResume()
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {}

    /**
     * Changes the page only when needed. Setting currentItem fires onPageSelected, which updates
     * the bar and the title.
     */
    private fun scrollToScreen(mainScreen: MainScreen) {
        val screenIndex = mainPagerAdapter.getItems().indexOf(mainScreen)
        if (screenIndex != viewPager.currentItem) {
            viewPager.currentItem = screenIndex
        }
    }

    /**
     * The listener is removed while selectedItemId is set, so this programmatic selection does not
     * call onNavigationItemSelected and scroll the pager again. It is then restored.
     */
    private fun selectBottomNavigationViewMenuItem(@IdRes menuItemId: Int) {
        bottomNavigationView.setOnNavigationItemSelectedListener(null)
        bottomNavigationView.selectedItemId = menuItemId
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
    }

    /**
     * Returning true lets the bar show the item as selected. An id with no MainScreen returns
     * false and leaves the selection unchanged.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        val mainScreen = getMainScreenForMenuItem(menuItem.itemId)
        if (mainScreen != null) {
            scrollToScreen(mainScreen)
            supportActionBar?.setTitle(mainScreen.titleStringId)
            return true
        }
        return false
    }

    /**
     * Handles dialog results by the tag given to showDialog_main. The exit confirmation closes
     * every activity in the task through finishAffinity. The logout confirmation starts the logout
     * request. Other tags, including tag_topup_button_ok, do nothing.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when (requestTag) {
            "tag_button_exit_app" -> {
                finishAffinity()
            }
            "tag_log_out_button_ok" -> {
                initAPILogOut()
            }
        }
    }

    /**
     * super is not called, so Back never leaves directly. It asks for confirmation, and only a
     * dismissal tagged tag_button_exit_app closes the app.
     */
    override fun onBackPressed() {
        this.runOnUiThread {
            showDialog_main("", "tag_button_exit_app", true,
                resources.getString(R.string.dialog_exit_app_title),
                resources.getString(R.string.dialog_exit_app_message),
                "No", "Yes"
            )
        }
    }

    /**
     * Consumes the back key on release and shows the same exit dialog as onBackPressed. Other keys
     * get the default handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {

        return when(keyCode) {
            KeyEvent.KEYCODE_BACK -> {

                this.runOnUiThread {
                    showDialog_main("", "tag_button_exit_app", true,
                        resources.getString(R.string.dialog_exit_app_title),
                        resources.getString(R.string.dialog_exit_app_message),
                        "No", "Yes"
                    )
                }

                true
            }
            else -> super.onKeyUp(keyCode, event)
        }

    }

    private fun initTokenCheckerAPI() {

        showProgress()

        apiInterface.parseAPI(preference.getString("access_code"), "${preference.getString("key_base_url")}/api/testing/customer-token", "",
            { response ->

                hideProgress()

                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonObject =  (JsonParser().parse(reader)).asJsonObject

                val status = jsonObject.get("status").asString

                if (status == "success") {

                } else {

                    val message = jsonObject.get("message").asString

                    showDialog_main("", "", true, "Top Up", message, "", "OK")

                }

            },
            { throwable ->

                hideProgress()

                showDialog_APIError("", "", true, "ED118", "", "OK")

            })

    }

    private fun initAcivityPage(value: Any?) {}

}
