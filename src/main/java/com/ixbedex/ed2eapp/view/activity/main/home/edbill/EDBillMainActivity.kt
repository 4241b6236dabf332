/*
 * Shows the bill-payment home screen, which lists bill categories fetched from a remote API and
 * shows a two-page onboarding dialog to users arriving from the main screen. onCreate reads the
 * caller's page name first, and later steps depend on it: it decides whether the onboarding dialog
 * appears and whether the loading spinner is shown. The API callback parses the JSON reply into a
 * list of category elements and hands it to displayCategories. displayCategories refills the list
 * that the RecyclerView adapter was built on, in place. Tapping a category or the pay-bill button
 * opens the next screen and finishes this one, and every exit path goes through
 * initPreviousActivity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edbill

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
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

import java.io.StringReader
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edbill_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * Implements CoroutineScope over a Job that onCreate creates and onDestroy cancels, so coroutines
 * launched in this scope end with the activity.
 */
class EDBillMainActivity : BaseActivity(), CoroutineScope {
    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var job: Job
    /**
     * The getter combines job with the main dispatcher on each read, so job must be assigned in
     * onCreate before anything launches in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Holds only the latest debounce timer; afterTextChanged replaces it, and onTextChanged and
     * onDestroy cancel it.
     */
    var timerSearch: Timer? = null

    /**
     * Name of the screen that opened this one; only the value "Main" enables the onboarding dialog
     * and changes how the spinner is handled.
     */
    private var prevPage = ""

    /**
     * The adapter is built on this exact list object, so displayCategories clears and refills it
     * instead of assigning a new list.
     */
    private var arraylist_categories = ArrayList<Any>()
    lateinit var adapter_categories: BaseRecyclerViewAdapter<Any>

    /**
     * Onboarding dialog state: the current dialog, the "don't show again" checkbox state and the
     * page index, shared between the button listeners and updateOnboardingData.
     */
    var dialogOnboarding: Dialog? = null
    var isDontShowAgainChecked = false
    var mSelectedPage = 0
    /**
     * The title, image and description arrays hold one entry per page, two in all; the indicator
     * array has three, and the page bound is taken from the title array.
     */
    private val onboardingTitleList = arrayOf("Introducing ED-BILLS", "Features")
    private val onboardingImageList = arrayOf(R.drawable.ic_rider_edexpress, R.drawable.ic_rider_edexpress)
    private val onboardingDescList = arrayOf(
        "Never miss a bill payment again. ED-BILLS offers easy, convenient and stress-free online payment for your bills at the comfort of your home.",
        "Renew cable tv subscriptions, buy airtime and data bundles, pay for utility bills and more with ED-Bills. Enjoy up to 3% instant cash back for every transactions with EDPAY!"
    )
    private val onboardingPageIndicatorList =
        arrayOf(R.drawable.ic_page_dot_1, R.drawable.ic_page_dot_2, R.drawable.ic_page_dot_3)

    /**
     * Job, API client and preferences are set up before initGUI, because initGUI immediately
     * starts the category request through them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edbill_main)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initData()
        initToolBar()
        initGUI()
    }

    /**
     * Must run before initGUI and the API call, since both branch on prevPage.
     */
    private fun initData() {
        val extras = intent.extras
        if (extras == null) {
            prevPage = ""
        } else {
            prevPage = extras.getString("key_prev_page").toString()
        }
    }

    /**
     * Builds the screen and starts the category load; the onboarding dialog can appear over the
     * list while the request is still running.
     */
    private fun initGUI() {
        if (prevPage == "Main") {
            // The default of true means the flag counts as a first launch until the user ticks
            // "don't show again" and presses OK.
            if (preference!!.getBoolean("key_first_time_edbill_launch", true)) {
                showDialog_onboarding()
            }
        }

        // The right toolbar button opens the pay-bill screen with an empty biller name and
        // finishes this activity, so this screen leaves the back stack.
        edbill_main_toolbar_LinearLayout_right.setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                val intent = Intent(context, EDBillPayBillActivity::class.java)
                intent.putExtra("key_biller_name", "")
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        })

        // Every row uses the same layout; the item passed to the click listener is one JSON
        // element from the API's data array.
        adapter_categories = object :
            BaseRecyclerViewAdapter<Any>(arraylist_categories, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {
                    Timber.d("ITEM CLICK: " + item.toString())
                    val intent = Intent(context, EDBillBillerListActivity::class.java)
                    // Calling toString on the JSON element gives its JSON text, so the next screen
                    // receives the whole category object as a string extra.
                    intent.putExtra("key_category_data", item.toString())
                    startActivity(intent)
                    finish()
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(
                    view, viewType
                )
            }

            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edbill_main_categories
            }
        }
        edbill_main_recyclerview.layoutManager = (LinearLayoutManager(context))
        edbill_main_recyclerview.setHasFixedSize(true)
        edbill_main_recyclerview.adapter = (adapter_categories)

        // Debounce: the search text is handled 400 ms after the last change
        edbill_main_edittext_search.addTextChangedListener(object : TextWatcher {
            // A new Timer is created per edit, and its task runs on that timer's background thread
            // 400 ms later, using whatever text the field holds at that moment.
            override fun afterTextChanged(editable: Editable) {
                timerSearch = Timer()
                timerSearch!!.schedule(object : TimerTask() {
                    override fun run() {
                        showToast_short(edbill_main_edittext_search!!.text.toString().trim())
                    }
                }, 400)
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            // Cancelling here, before afterTextChanged schedules again, means only the last edit's
            // task survives. For example, typing "a" then "b" within 400 ms schedules T1, cancels
            // T1 on "b" and schedules T2, which fires 400 ms after "b".
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (timerSearch != null) {
                    timerSearch!!.cancel()
                }
            }
        })

        initAPIGetAllBillerCategories("Test")
    }

    /**
     * When coming from Main while the first-launch flag is still true, the onboarding dialog is
     * up, so no spinner is shown over it; in every other case the spinner is shown.
     */
    private fun initAPIGetAllBillerCategories(value: String) {
        if (prevPage == "Main") {
            if (!preference!!.getBoolean("key_first_time_edbill_launch", true)) {
                showProgress()
            }
        } else {
            showProgress()
        }

        // Sends the stored access code and the base URL joined with the categories path, with an
        // empty body; the first lambda handles a reply and the second a thrown error.
        apiInterface!!.parseAPI(preference.getString(
            "access_code"), (preference!!.getString("key_base_url")) + "/api/edbill/billers/all-categories", ""
        ,
            { response ->
                hideProgress()

                Timber.d("URL: " + "/api/edbill/billers/all-categories")
                Timber.d("PARAMS: " + "")
                Timber.d("RESPONSE: " + response)

                // A lenient reader lets Gson accept JSON that is not strictly well formed; the
                // reply is expected to be an object holding a string "status".
                val reader = JsonReader(StringReader(response))
                reader.isLenient = true
                val jsonElement = JsonParser().parse(reader)
                val jsonObject = jsonElement.asJsonObject
                val element_status = jsonObject["status"]
                val status = element_status.asString

                // On success, "data" must be an array, and each element is kept as an unconverted
                // JsonElement for the adapter and the click handler.
                if (status == "success") {
                    val element_data = jsonObject["data"]
                    val jsonArray_categories = element_data.asJsonArray
                    val categories_list = java.util.ArrayList<Any>()
                    for (jsonElement_categoryData in jsonArray_categories) {
                        categories_list.add(jsonElement_categoryData)
                    }
                    runOnUiThread { displayCategories(categories_list) }
                } else {
                    val element_message = jsonObject["message"]
                    val message = element_message.asString
                    val element_title = jsonObject["title"]
                    val title = element_title.asString
                    // This exact message counts as an empty result, so the no-data view appears
                    // without an error dialog; any other failure shows the server's title and
                    // message.
                    if (message == "No data available.") {
                        runOnUiThread { displayCategories(ArrayList()) }
                    } else {
                        // The tag "tag_init_prev_activity" makes onDialogDismiss close this screen
                        // when the user dismisses the error dialog.
                        showDialog_APIError(
                            "", "tag_init_prev_activity", false, message, title, "", "OK"
                        )
                        runOnUiThread { displayCategories(ArrayList()) }
                    }
                }

                hideProgress()
            },
            { throwable ->
                hideProgress()

                Timber.d("RESPONSE (ERROR): " + throwable)

                // On a transport or parse error, a fixed error code is shown and the list is
                // emptied, so the no-data layout becomes visible.
                showDialog_APIError("", "", true, "ED118", "", "OK")
                runOnUiThread { displayCategories(ArrayList()) }
            })
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. An empty list
     * hides the RecyclerView and shows the no-data layout, and any other list does the reverse.
     */
    fun displayCategories(categories_list: ArrayList<Any>) {
        runOnUiThread {
            arraylist_categories!!.clear()
            arraylist_categories!!.addAll(categories_list)
            adapter_categories!!.notifyDataSetChanged()
            if (categories_list.size == 0) {
                edbill_main_recyclerview!!.visibility = View.GONE
                edbill_main_layout_no_data!!.visibility = View.VISIBLE
            } else {
                edbill_main_recyclerview!!.visibility = View.VISIBLE
                edbill_main_layout_no_data!!.visibility = View.GONE
            }
        }
    }

    /**
     * Dismisses any earlier dialog, then builds a new one with state reset to page 0 and the
     * checkbox unchecked. The button listeners capture the looked-up views and pass them back into
     * updateOnboardingData on every page change.
     */
    private fun showDialog_onboarding() {
        runOnUiThread {
            if (dialogOnboarding != null) {
                hideDialog_onboarding()
            }
            dialogOnboarding = Dialog(this, R.style.DialogTheme)
            dialogOnboarding!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            if (dialogOnboarding!!.window != null) {
                dialogOnboarding!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }

            dialogOnboarding!!.setContentView(R.layout.dialog_edexpress_onboarding)
            val textview_title_View =
                dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_title)
            val imageview_header_View =
                dialogOnboarding!!.findViewById<ImageView>(R.id.dialog_edexpress_onboarding_imageview_header)
            val textview_desc_View =
                dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_desc)
            val layout_checkbox_dont_show_View =
                dialogOnboarding!!.findViewById<LinearLayout>(R.id.dialog_edexpress_onboarding_layout_checkbox_dont_show)
            val imageview_checkbox_dont_show_View =
                dialogOnboarding!!.findViewById<ImageView>(R.id.dialog_edexpress_onboarding_imageview_checkbox_dont_show)
            val imageview_page_indicator_View =
                dialogOnboarding!!.findViewById<ImageView>(R.id.dialog_edexpress_onboarding_imageview_page_indicator)
            val textview_button_1_View =
                dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_button_1)
            val textview_button_2_View =
                dialogOnboarding!!.findViewById<TextView>(R.id.dialog_edexpress_onboarding_textview_button_2)

            mSelectedPage = 0
            updateOnboardingData(
                mSelectedPage,
                textview_title_View,
                textview_desc_View,
                imageview_header_View,
                imageview_page_indicator_View,
                layout_checkbox_dont_show_View,
                textview_button_1_View,
                textview_button_2_View
            )

            isDontShowAgainChecked = false
            imageview_checkbox_dont_show_View.setImageResource(R.drawable.ic_checkbox_yellow_off)
            // Toggles only the in-memory flag and its icon; nothing is saved until OK is pressed.
            layout_checkbox_dont_show_View.setOnClickListener {
                isDontShowAgainChecked = !isDontShowAgainChecked
                if (isDontShowAgainChecked) {
                    imageview_checkbox_dont_show_View.setImageResource(R.drawable.ic_checkbox_green_on)
                } else {
                    imageview_checkbox_dont_show_View.setImageResource(R.drawable.ic_checkbox_yellow_off)
                }
            }
            // On page 0 the left button leaves the whole screen as well as the dialog; on later
            // pages it steps back one page.
            textview_button_1_View.setOnClickListener {
                if (mSelectedPage == 0) {
                    initPreviousActivity()
                    hideDialog_onboarding()
                } else {
                    mSelectedPage -= 1
                    updateOnboardingData(
                        mSelectedPage,
                        textview_title_View,
                        textview_desc_View,
                        imageview_header_View,
                        imageview_page_indicator_View,
                        layout_checkbox_dont_show_View,
                        textview_button_1_View,
                        textview_button_2_View
                    )
                }
            }
            // The branch depends on the button's label: "OK" is set only on page 1, the last page,
            // and ends onboarding. The flag is saved only if the checkbox is ticked, so pressing
            // OK without ticking it brings the dialog back on the next launch from Main.
            textview_button_2_View.setOnClickListener {
                if (textview_button_2_View.text.toString().trim() == "OK") {
                    if (isDontShowAgainChecked) {
                        preference!!.putBoolean("key_first_time_edbill_launch", false)
                    }
                    hideDialog_onboarding()
                } else {
                    mSelectedPage += 1
                    updateOnboardingData(
                        mSelectedPage,
                        textview_title_View,
                        textview_desc_View,
                        imageview_header_View,
                        imageview_page_indicator_View,
                        layout_checkbox_dont_show_View,
                        textview_button_1_View,
                        textview_button_2_View
                    )
                }
            }

            // With both cancel paths off, only the two buttons can close the dialog.
            dialogOnboarding!!.setCancelable(false)
            dialogOnboarding!!.setCanceledOnTouchOutside(false)
            // An exception from show, for example when the activity window is no longer valid, is
            // printed rather than crashing the screen.
            try {
                dialogOnboarding!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fills the passed views for selectedPage and skips any view that is null. An index at or
     * beyond the title count resets the shared mSelectedPage to 0 and shows page 0; for example,
     * selectedPage 2 fails the 2 < 2 test and falls into the reset branch.
     */
    fun updateOnboardingData(
        selectedPage: Int,
        textview_title_View: TextView?,
        textview_desc_View: TextView?,
        imageview_header_View: ImageView?,
        imageview_page_indicator_View: ImageView?,
        layout_checkbox_dont_show_View: LinearLayout?,
        textview_button_1_View: TextView?,
        textview_button_2_View: TextView?
    ) {
        if (selectedPage < onboardingTitleList.size) {
            if (textview_title_View != null) {
                textview_title_View.text = onboardingTitleList[selectedPage]
            }
            if (imageview_header_View != null) {
                imageview_header_View.setImageResource(onboardingImageList[selectedPage])
            }
            if (textview_desc_View != null) {
                textview_desc_View.text = onboardingDescList[selectedPage]
            }
            if (imageview_page_indicator_View != null) {
                imageview_page_indicator_View.setImageResource(onboardingPageIndicatorList[selectedPage])
            }
            // Page 0 shows Back/Next with the checkbox hidden, and page 1 shows Back/OK with the
            // checkbox visible. Any other index reuses page 0's button setup.
            when (selectedPage) {
                0 -> {
                    if (imageview_header_View != null) {
                        imageview_header_View.visibility = View.VISIBLE
                    }
                    if (layout_checkbox_dont_show_View != null) {
                        layout_checkbox_dont_show_View.visibility = View.GONE
                    }
                    if (textview_button_1_View != null) {
                        textview_button_1_View.text = "Back"
                    }
                    if (textview_button_2_View != null) {
                        textview_button_2_View.text = "Next"
                    }
                }
                1 -> {
                    if (imageview_header_View != null) {
                        imageview_header_View.visibility = View.VISIBLE
                    }
                    if (layout_checkbox_dont_show_View != null) {
                        layout_checkbox_dont_show_View.visibility = View.VISIBLE
                    }
                    if (textview_button_1_View != null) {
                        textview_button_1_View.text = "Back"
                    }
                    if (textview_button_2_View != null) {
                        textview_button_2_View.text = "OK"
                    }
                }
                else -> {
                    if (imageview_header_View != null) {
                        imageview_header_View.visibility = View.VISIBLE
                    }
                    if (layout_checkbox_dont_show_View != null) {
                        layout_checkbox_dont_show_View.visibility = View.GONE
                    }
                    if (textview_button_1_View != null) {
                        textview_button_1_View.text = "Back"
                    }
                    if (textview_button_2_View != null) {
                        textview_button_2_View.text = "Next"
                    }
                }
            }
            if (imageview_header_View != null) {
                imageview_header_View.visibility = View.GONE
            }
        } else {
            // This writes the activity field and not just the parameter, so the listeners' page
            // counter starts again at 0.
            mSelectedPage = 0
            if (textview_title_View != null) {
                textview_title_View.text = onboardingTitleList[0]
            }
            if (imageview_header_View != null) {
                imageview_header_View.setImageResource(onboardingImageList[mSelectedPage])
            }
            if (textview_desc_View != null) {
                textview_desc_View.text = onboardingDescList[mSelectedPage]
            }
            if (imageview_page_indicator_View != null) {
                imageview_page_indicator_View.setImageResource(onboardingPageIndicatorList[mSelectedPage])
            }
            if (imageview_header_View != null) {
                imageview_header_View.visibility = View.GONE
            }
            if (layout_checkbox_dont_show_View != null) {
                layout_checkbox_dont_show_View.visibility = View.GONE
            }
            if (textview_button_1_View != null) {
                textview_button_1_View.text = "Back"
            }
            if (textview_button_2_View != null) {
                textview_button_2_View.text = "Next"
            }
        }
    }

    /**
     * The dismiss call is wrapped in try, so calling this before any dialog exists ends in a
     * caught NullPointerException and does nothing else.
     */
    fun hideDialog_onboarding() {
        try {
            dialogOnboarding!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pressing swaps in the pressed background, and releasing restores it and leaves the screen.
     * Returning true for these two events consumes them, so no separate click is delivered.
     */
    private fun initToolBar() {
        edbill_main_toolbar_LinearLayout_left.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    edbill_main_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    edbill_main_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                    initPreviousActivity()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * This is the single exit path, shared by the toolbar, the back key, page 0's Back button and
     * the error dialog's dismissal.
     */
    fun initPreviousActivity() {
        finish()
    }

    private fun handleError(ex: Throwable?) {
        Timber.e(ex)
    }

    /**
     * Cancels the scope's job and any pending search timer, so no debounced task fires after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        if (timerSearch != null) {
            timerSearch!!.cancel()
        }
    }

    /**
     * Routes dismissals by tag; only "tag_init_prev_activity" has an effect, and it closes the
     * screen.
     */
    override fun onDialogDismiss(request_tag: String?, input_data: String?) {
        if (request_tag != null) {
            when (request_tag) {
                "tag_init_prev_activity" -> initPreviousActivity()
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    /**
     * Back is handled on key release and returns true, so the default back handling is skipped and
     * initPreviousActivity closes the screen instead.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
    }
}
