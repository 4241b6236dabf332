/*
 * Shows the billers of one bill category and lets the user search them and pick one. The category
 * arrives as JSON text in the launching intent. initGUI sets the title from it and requests that
 * category's billers from the server. The server result is kept in original_arraylist_billers. A
 * search runs on a Timer thread and fills searched_arraylist_billers. displayBillers copies
 * whichever list it is given into arraylist_billers, the list the adapter was built on. Tapping a
 * biller opens EDBillPayBillActivity. The toolbar's left area and the back key both go to
 * EDBillMainActivity.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edbill

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import timber.log.Timber

class EDBillBillerListActivity : BaseActivity(), CoroutineScope {


    /**
     * Built in initGUI around arraylist_billers, so it must be told with notifyDataSetChanged
     * whenever that list's contents change.
     */
    lateinit var adapter_billers: BaseRecyclerViewAdapter<Any>
    /**
     * Holds the pending search. afterTextChanged replaces it, and onTextChanged and onDestroy
     * cancel it.
     */
    var timerSearch: Timer? = null

    /**
     * This instance is handed to the adapter and is never reassigned, only cleared and refilled,
     * so the adapter always reads the current contents.
     */
    private var arraylist_billers = ArrayList<Any>()
    /**
     * Holds the JsonElement items of the server's data array. The search loop and the response
     * handler both lock on this list while reading or refilling it.
     */
    var original_arraylist_billers = ArrayList<Any>()
    /**
     * Holds the JSON text of matching billers as strings, not JsonElements. onItemClick calls
     * item.toString(), so both kinds of item give the same JSON text.
     */
    var searched_arraylist_billers = ArrayList<Any>()


    /**
     * Created in onCreate and cancelled in onDestroy. coroutineContext joins it with the main
     * dispatcher.
     */
    private lateinit var job : Job
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main


    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference

    /**
     * Raw JSON of the selected category, or "" when the intent has no extras.
     */
    var categoryData: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edbill_biller_list)

        this.job = Job()
        this.apiInterface = ApiInterface()
        this.preference = AppPreference.getInstance(this)

        
        // Order matters: initData must fill categoryData before initGUI parses it.
        initData()
        initToolBar()
        initGUI()
    }


    private fun initData() {
        val extras = intent.extras

        if (extras == null) {
            categoryData = ""
        } else {
            // If the key is absent, getString returns null and Kotlin's toString turns it into the
            // text "null".
            categoryData = extras.getString("key_category_data").toString()
        }
    }

    
    private fun initGUI() {
        val json_parser = JsonParser()
        // The category JSON must be an object with string fields name and service_type.
        val data_json_object = json_parser.parse(this.categoryData).asJsonObject

        val category_name = data_json_object.get("name").asString
        val category_service_type = data_json_object.get("service_type").asString

        val textview_category_name = findViewById<TextView>(R.id.edbill_biller_list_textview_titlebar)
        textview_category_name.setText(category_name)



        //region --- INITIALIZE ADAPTER FOR BILLERS ---
        adapter_billers = object : BaseRecyclerViewAdapter<Any>(arraylist_billers, object : BaseRecyclerViewAdapter.ItemClickListener<Any>{
            override fun onItemClick(v: View, item: Any, position: Int) {
                Timber.d("ITEM CLICK: " + item.toString())


                // The pay screen receives the biller's JSON as "data" along with the category
                // JSON. finish() drops this screen from the back stack.
                val intent = Intent(getContext(), EDBillPayBillActivity::class.java)
                intent.putExtra("data", item.toString())
                intent.putExtra("key_category_data", categoryData)
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
        }){
            override fun getLayoutId(position: Int, obj: Any): Int {
                return R.layout.child_edbill_biller_list
            }

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolderFactory.create(view, viewType)
            }

        }

        // The same RecyclerView is looked up three times, once for each setting.
        findViewById<RecyclerView>(R.id.edbill_biller_list_recyclerview).layoutManager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.edbill_biller_list_recyclerview).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.edbill_biller_list_recyclerview).adapter = adapter_billers
        //endregion



        findViewById<EditText>(R.id.edbill_biller_list_edittext_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(edittext_string: Editable) {
                // Filter 400 ms after the last keystroke
                timerSearch = Timer()
                timerSearch!!.schedule(object : TimerTask() {
                    override fun run() {
                        // This runs on the Timer's background thread. It reads the EditText again
                        // instead of using the Editable, so it sees the text as it is when the
                        // timer fires.
                        val constraint = findViewById<EditText>(R.id.edbill_biller_list_edittext_search).text.toString()
                        // An empty or whitespace-only query shows the full server list again.
                        if (constraint.trim().toString() == "") {
                            searched_arraylist_billers.clear()
                            runOnUiThread { displayBillers(original_arraylist_billers) }
                        }
                        else {
                            searched_arraylist_billers.clear()


                            // Locking the same list as the response handler keeps the loop from
                            // reading it while it is being cleared and refilled.
                            synchronized(original_arraylist_billers) {
                            val original_arraylist_size = original_arraylist_billers.size
                            for (x in 0 until original_arraylist_size) {
                                Timber.d("DATA: " + original_arraylist_billers.get(x).toString())

                                val jsonParser = JsonParser()
                                // Each stored element is re-parsed from its JSON text and must
                                // have a string service_name.
                                val data_json_object = jsonParser.parse(original_arraylist_billers.get(x).toString()).asJsonObject


                                val biller_service_name = data_json_object.get("service_name").asString.toLowerCase()


                                // This is a case-insensitive substring match on the trimmed query.
                                // For example, " Wat " matches the service_name "Water District".
                                if (biller_service_name.contains(findViewById<EditText>(R.id.edbill_biller_list_edittext_search).text.toString().trim().toString().toLowerCase()))
                                    searched_arraylist_billers.add(original_arraylist_billers.get(x).toString())



                            }
                            }


                            // displayBillers also posts to the UI thread itself, so this post is
                            // nested.
                            runOnUiThread {
                                displayBillers(searched_arraylist_billers)
                            }
                        }
                    }
                }, 400)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (timerSearch != null) {
                    timerSearch!!.cancel()
                }
            }
        })


        // The request is started last, after the adapter exists, because its success and error
        // callbacks call displayBillers, which uses adapter_billers.
        initAPIGetFilteredBillerCategories(category_service_type)
    }


    private fun initAPIGetFilteredBillerCategories(service_type: String) {
        showProgress()
        // Params are a single "name:value" string, for example "service_type:utilities".
        val params = "service_type:" + service_type


        // parseAPI is given the stored access code, a URL built from the stored base URL, the
        // params, and callbacks for success and failure.
        apiInterface.parseAPI(preference.getString("access_code"), preference.getString("key_base_url") + "/api/edbill/billers/filtered-category", params, { response ->
            hideProgress()
            Timber.d("URL: /api/edbill/billers/filtered-category")
            Timber.d("PARAMS: " + params)
            Timber.d("RESPONSE: " + response)


            val reader = JsonReader(StringReader(response))
            // Parse the response in lenient mode
            reader.setLenient(true);

            val json_parser = JsonParser()
            val jsonObject = json_parser.parse(reader).asJsonObject

            val status = jsonObject.get("status").asString

            // Any status other than "success" goes to the message and title handling below.
            if (status == "success") {
                hideProgress()
                val data_json_array = jsonObject.get("data").asJsonArray

                synchronized(original_arraylist_billers) {
                original_arraylist_billers.clear()

                for (transaction in data_json_array) {
                    original_arraylist_billers.add(transaction)
                }
                }

                runOnUiThread {
                    displayBillers(original_arraylist_billers)
                }
            }
            else {
                hideProgress()

                val message = jsonObject.get("message").asString
                val title = jsonObject.get("title").asString

                // Only this exact message is treated as an empty result, which shows the no-data
                // layout. Any other message opens an error dialog.
                if (message == "No data available.") {
                    runOnUiThread {
                        displayBillers(ArrayList<Any>())
                    }
                }
                else {
                    showDialog_APIError("", "", true, message, title, "", "OK")
                }
            }



            hideProgress()
        }, { error ->
            hideProgress()
            Timber.d("RESPONSE (ERROR): " + error)
            // On request failure the user sees an error dialog, and the list is emptied so the
            // no-data layout appears.
            showDialog_APIError("", "", true, "ED118", "", "OK")

            runOnUiThread {
                displayBillers(ArrayList<Any>())
            }
        })
    }


    /**
     * This can be called from any thread, because all its work is posted to the UI thread. The
     * given list's contents are copied when the posted block runs.
     */
    fun displayBillers(billers: ArrayList<Any>) {
        runOnUiThread {
            arraylist_billers.clear()
            arraylist_billers.addAll(billers)
            adapter_billers.notifyDataSetChanged()

            // With zero billers the RecyclerView is hidden and the no-data layout is shown.
            // Otherwise it is the reverse.
            if (billers.size == 0) {
                findViewById<RecyclerView>(R.id.edbill_biller_list_recyclerview).visibility = View.GONE
                findViewById<LinearLayout>(R.id.edbill_biller_list_layout_no_data).visibility = View.VISIBLE
            }
            else {
                findViewById<RecyclerView>(R.id.edbill_biller_list_recyclerview).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.edbill_biller_list_layout_no_data).visibility = View.GONE
            }
        }
    }

    //region --- TOOL BARS ---
    private fun initToolBar() {
        // A press shows the pressed background. On release the normal background is restored and
        // the previous screen opens.
        findViewById<LinearLayout>(R.id.edbill_biller_list_toolbar_LinearLayout_left).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.getAction()) {
                    MotionEvent.ACTION_DOWN -> {
                        findViewById<LinearLayout>(R.id.edbill_biller_list_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        findViewById<LinearLayout>(R.id.edbill_biller_list_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }

                // Other touch actions are not consumed.
                return false
            }
        })
    }
    //endregion


    //region --- NAVIGATION ---
    private fun initPreviousActivity() {
        // A new EDBillMainActivity is started rather than returning to an earlier one, and this
        // screen is finished.
        startActivity(Intent(getContext(), EDBillMainActivity::class.java))
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
    //endregion


    //region --- HANDLE ERROR ---
    private fun handleError(ex: Throwable) {
        // handle the error
        Timber.e(ex)
    }
    //endregion


    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the job and the pending search timer stops a scheduled search from running
        // after the activity is gone.
        job.cancel()
        if (timerSearch != null) {
            timerSearch!!.cancel()
        }
    }


    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }






    /**
     * No request tag is handled, so every dialog dismissal is ignored.
     */
    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when(requestTag) {
            "" -> {
            }
        }
    }


    /**
     * Back is handled on key release and goes to the same place as the toolbar. Returning true
     * consumes the key.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()

                true
            }
            else -> {
                super.onKeyUp(keyCode, event)
            }
        }
    }
}
