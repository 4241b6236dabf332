/*
 * Shows pay log entries for a range whose two ends appear on date buttons, asking for data through
 * an event bus rather than loading it itself. Views are bound in initGUI once the fragment has a
 * view and is user-visible, which fills the buttons and publishes bus events carrying this
 * fragment. displayList takes the entries to show, sorts them newest first by created_date, builds
 * a new adapter and switches between the list and a no-data layout. isFragmentVisible, fed by
 * setMenuVisibility, decides whether the first load request is sent.
 */
package com.ixbedex.ed2eapp.view.fragment.main.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.util.get30DaysBeforeDate
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent
import timber.log.Timber

class PayActivityFragment : Fragment(R.layout.fragment_activity_logs) {


    /**
     * Only set from setMenuVisibility, and read once per initGUI call to decide whether the
     * preload event goes out.
     */
    var isFragmentVisible: Boolean = false
    lateinit var button_date_from: Button
    lateinit var button_date_to: Button
    lateinit var recyclerView: RecyclerView
    lateinit var layoutRecyclerView: LinearLayout
    lateinit var layoutNoData: LinearLayout

    /**
     * The cast is unchecked, so reading this throws when the fragment is detached or hosted by
     * anything other than an AppCompatActivity.
     */
    val actionbar: ActionBar?
        get() = (activity as AppCompatActivity).supportActionBar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setUserVisibleHint may fire before the view exists; this covers a hint that was already
        // true when the view was created.
        if (userVisibleHint) {
            initGUI(view)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)

        // With no view yet, binding waits for onViewCreated. Every true hint binds again, resets
        // both dates and may publish the preload event again.
        if (view != null) {
            if (isVisibleToUser) {
                initGUI(view)
            }
        }
    }

    private fun initGUI(view: View?) {
        //Khởi tạo kiểu to time và from date
        view?.let {

            button_date_from = view.findViewById(R.id.fragment_activity_logs_button_date_from)
            button_date_to = view.findViewById(R.id.fragment_activity_logs_button_date_to)

            recyclerView = view.findViewById(R.id.fragment_activity_logs_recyclerview)
            layoutRecyclerView = view.findViewById(R.id.fragment_activity_logs_layout_recyclerView)
            layoutNoData = view.findViewById(R.id.fragment_activity_logs_layout_no_data)

            val c = Calendar.getInstance()
            val date = c.time
            // Today in day/month/year with two-digit day and month; Locale.US keeps the digits
            // Western whatever the device locale.
            val date_string = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date)
            button_date_from.text = get30DaysBeforeDate().asString()
            button_date_to.text = date_string

            //Tải trước danh sách
            if (isFragmentVisible)
                RxBus.publish(RxEvent.EventMainActivity(2000, this))

            // Taps are not handled here; each button only publishes its own code along with this
            // fragment.
            button_date_from.setOnClickListener { RxBus.publish(RxEvent.EventMainActivity(2001, this@PayActivityFragment)) }
            button_date_to.setOnClickListener { RxBus.publish(RxEvent.EventMainActivity(2002, this@PayActivityFragment)) }
        }
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    //Hiển thị danh sách
    fun displayList(list: ArrayList<Any>) {
        // Posting to the UI thread lets callers on other threads use this; nothing happens if the
        // fragment is detached. initGUI must have run first, or the lateinit views throw.
        activity?.runOnUiThread {
            val parser = JsonParser()
            //Sắp xếp danh sách theo ngày tạo giảm dần
            Collections.sort(list) { o1, o2 ->
                val aCreatedDate = parser.parse(o2.toString()).asJsonObject["created_date"].asString
                // Comparing o2 with o1 reverses the order. Each item's toString must parse as a
                // JSON object with a string created_date, else the sort throws. The comparison is
                // textual: "9" sorts ahead of "10", so the order is chronological only for
                // fixed-width formats with the largest unit first.
                val bCreatedDate = parser.parse(o1.toString()).asJsonObject["created_date"].asString
                aCreatedDate.compareTo(bCreatedDate)
            }
            // A new adapter over the sorted list replaces the old one on every call.
            val baseRecyclerViewAdapter: BaseRecyclerViewAdapter<Any> = object : BaseRecyclerViewAdapter<Any>(list, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {
                }

            }) {
                // Every row uses the same layout whatever its position or item.
                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_log_pay
                }

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }
            }
            //Hiển thị nội dung
            recyclerView.layoutManager = LinearLayoutManager(
                    context)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = baseRecyclerViewAdapter
            //Hiển thị nội dung nếu danh sách có dữ liệu
            if (list.size != 0) {
                // An empty list hides both list containers and shows only the no-data layout.
                recyclerView.visibility = View.VISIBLE
                layoutRecyclerView.visibility = View.VISIBLE
                layoutNoData.visibility = View.GONE
            } else {
                recyclerView.visibility = View.GONE
                layoutRecyclerView.visibility = View.GONE
                layoutNoData.visibility = View.VISIBLE
            }
        }
    }

}
