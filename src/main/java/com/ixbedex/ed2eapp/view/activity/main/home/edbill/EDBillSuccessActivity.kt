/*
 * Shows the outcome of a bill payment from a JSON string passed in the launching intent, lists the
 * form entries that carry an "input" field, and then offers a shake-to-reward step. onCreate reads
 * the extra before initGUI parses it: "info" supplies the timestamp, and "form" supplies the list
 * rows and the transaction number. Pressing done opens the shake popup and starts the
 * ShakeDetector. onStart restarts listening while that popup is visible, and onStop halts it. A
 * detected shake stops listening and opens EDPayShakeReward with the saved transaction number,
 * then closes this screen.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edbill

import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.getLocalTimeStamp
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayShakeReward
import com.goodcodeforfun.seismik.ShakeDetector
import com.google.gson.JsonParser

import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_edbill_success.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import timber.log.Timber

class EDBillSuccessActivity : BaseActivity(),CoroutineScope,
    ShakeDetector.Listener {

    /**
     * Same list instance the adapter was built with; each entry is a form field's JSON text with
     * "key_name" added.
     */
    private var arraylist_inputData =  ArrayList<Any>()
    lateinit var adapter_inputData: BaseRecyclerViewAdapter<Any>
    /**
     * Must hold a JSON object with "info" and "form" objects, since initGUI parses it without
     * checks.
     */
    private var responseData = ""
    /**
     * Taken from the last form key whose lowercase name contains "transaction_no"; stays empty
     * when no key matches.
     */
    private var globalTransactionNo = ""

    private lateinit var job: Job

    /**
     * Runs on the main thread and ends when job is cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private lateinit var apiInterface: ApiInterface
    private lateinit var preference: AppPreference
    private lateinit var shakeDetector: ShakeDetector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edbill_success)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        // initData has to run before initGUI, which parses responseData.
        initData()
        initToolBar()
        initGUI()

    }

    private fun initData() {
        val extras = intent.extras

        if (extras == null) {
            responseData = ""
        } else {
            // A missing key gives null from getString, and toString() turns that into the text
            // "null".
            responseData = extras.getString("key_response_data").toString()
        }
    }

    private fun initGUI() {
        // Every row uses child_edbill_input_data, ViewHolderFactory builds the holder from
        // viewType, and clicks are only logged.
        adapter_inputData =
            object : BaseRecyclerViewAdapter<Any>(
                arraylist_inputData,
                object :
                    BaseRecyclerViewAdapter.ItemClickListener<Any> {
                    override fun onItemClick(v: View, item: Any, position: Int) {
                        Timber.d("ITEM CLICK: " + item.toString())
                    }
                }
            ) {

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }

                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_edbill_input_data
                }
            }

        edbill_success_recyclerview.layoutManager = LinearLayoutManager(getContext())
        edbill_success_recyclerview.setHasFixedSize(true)
        edbill_success_recyclerview.adapter = adapter_inputData

        // Throws JSONException if responseData is not an object or lacks "info" or "form".
        var jsonObj = JSONObject(responseData)
        var jsonObject = jsonObj.getJSONObject("info")
        var jsonObject_form = jsonObj.getJSONObject("form")

        // Required fields of "info"; a missing one throws
        jsonObject.getString("name")
        jsonObject.getString("type")
        jsonObject.getString("service_name")
        jsonObject.getString("edbill_id")
        val createdDate =  jsonObject.getString("created_date")

        // onCreate is already on the UI thread, so this block runs at once.
        runOnUiThread {
            edbill_success_textview_date_time.text = getLocalTimeStamp(createdDate).asString()
        }

        val parser = JsonParser()

        val tmpInputData = ArrayList<Any>()
        // Each form value must itself be a JSON object. For example,
        // {"transaction_no":{"value":"T1"},"amount":{"input":"50","title":"Amount"}} sets
        // globalTransactionNo to "T1" and yields one row, for "amount".
        for (i in 0 until jsonObject_form.names().length()) {
            Timber.d("Key Name: " + jsonObject_form.names().getString(i)
                .toString() + " | Key Values: " + jsonObject_form.get(jsonObject_form.names().getString(i))
            )

            // The org.json copy is changed and stored, while the Gson copy is only read.
            var finalDataObj = JSONObject(jsonObject_form.get(jsonObject_form.names().getString(i)).toString())
            val finalDataObj_2 = parser.parse( jsonObject_form.get(jsonObject_form.names().getString(i)).toString()).asJsonObject
            Timber.d("tmpInput: " + finalDataObj_2.get("input"))

            // A matching key with no "value" makes get return null, so asString fails.
            if (jsonObject_form.names().getString(i).toString().toLowerCase().contains("transaction_no")) {
                globalTransactionNo = finalDataObj_2.get("value").asString
            }
            // Entries without "input" are skipped; those kept must also have a "title" or the next
            // lines fail.
            if (finalDataObj_2.get("input") != null) {
                finalDataObj_2.get("input").asString  // USER INPUT
                finalDataObj_2.get("title").asString

                finalDataObj.put("key_name", jsonObject_form.names().getString(i).toString())    // USER INPUT

                // Rows are stored as JSON text, not as objects.
                tmpInputData.add(finalDataObj.toString())
            }
            Timber.d("finalDataObj: " + finalDataObj)
        }

        runOnUiThread {
            displayUserInputData(tmpInputData)
        }


        Glide.with(this).load(R.drawable.ic_gif_1).into(shake_popup_imageview_gif);
        // Opens the popup and starts listening for a shake; onStart checks this popup's visibility
        // to resume listening.
        edbill_success_button_done.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View) {
                edbill_success_layout_shake_popup.visibility = View.VISIBLE

                val sensorManager =
                    getSystemService(Context.SENSOR_SERVICE) as SensorManager
                shakeDetector.start(sensorManager)
            }
        })

        // Closes the screen without the reward step.
        shake_popup_shake_later.setOnClickListener {
            finish()
        }

        // Built in onCreate, before done can be pressed or onStart runs, so start and stop always
        // have a detector; shakes arrive in hearShake.
        shakeDetector = ShakeDetector(this@EDBillSuccessActivity)
        shakeDetector.setSensitivity(ShakeDetector.Sensitivity.SENSITIVITY_LIGHT)

    }

    /**
     * Refills the adapter's own list in place and refreshes all rows.
     */
    private fun displayUserInputData(list:ArrayList<Any>) {
        runOnUiThread {
            arraylist_inputData.clear()
            arraylist_inputData.addAll(list)

            adapter_inputData.notifyDataSetChanged()
        }
    }

    private fun initToolBar() {
        edbill_success_toolbar_LinearLayout_left.setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // DOWN shows the pressed background; UP restores it and goes back. Other actions
                // are not consumed.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        edbill_success_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        edbill_success_toolbar_LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape)
                        initPreviousActivity()
                        return true
                    }
                }
                return false
            }
        })
    }

    /**
     * Opens EDBillMainActivity and closes this screen, sliding in from the left.
     */
    private fun initPreviousActivity() {
        val mpositiveaction = Intent(getContext(), EDBillMainActivity::class.java)
        startActivity(mpositiveaction)
        finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private fun handleError(ex: Throwable?) {
        Timber.e(ex)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when (requestTag) {
            "" -> {
            }
        }
    }

    /**
     * Default back handling runs in super.onKeyUp, so returning true keeps the hardware back key
     * from leaving; the toolbar, shake and "shake later" are the exits.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> true
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun hearShake() {

        Timber.d("hearShake")

        // Stopping first means a further shake during the switch can't open a second reward
        // screen.
        shakeDetector.stop()

        val intent: Intent =
            Intent(
                this@EDBillSuccessActivity,
                EDPayShakeReward::class.java
            )
        intent.putExtra("transaction_no", globalTransactionNo)
        intent.putExtra("key_app_type", "3")
        startActivity(intent)
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Listening resumes only if the popup was open when the screen was hidden.
        if (edbill_success_layout_shake_popup.visibility == View.VISIBLE) {
            shakeDetector.start(getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        }
    }

    override fun onStop() {

        // Sensor listening ends whenever the screen is hidden, and starts again when it shows
        // with the shake popup open.
        shakeDetector.stop()

        super.onStop()
    }
}
