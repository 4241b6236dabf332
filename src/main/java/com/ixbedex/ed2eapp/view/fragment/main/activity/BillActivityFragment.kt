/*
 * Shows a date range and a list of JSON-backed entries, and switches between the list and a
 * no-data layout. initGUI binds the views, fills the range buttons with a default span ending
 * today, and publishes numbered RxBus events that carry this fragment, one on display and one per
 * button tap. isFragmentVisible, written by setMenuVisibility, decides whether the display event
 * goes out. displayList sorts the items by created_date, builds a fresh adapter and posts all view
 * work to the UI thread.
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

class BillActivityFragment : Fragment(R.layout.fragment_activity_logs) {

    /**
     * The cast throws if the fragment is detached or its host is not an AppCompatActivity.
     */
    val actionbar: ActionBar?
        get() = (activity as AppCompatActivity).supportActionBar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initGUI can run from onViewCreated, setUserVisibleHint and onResume, so it may run
        // several times; each run rebinds the views, resets both button texts and replaces the
        // click listeners.
        if (userVisibleHint) initGUI(view)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // The visibility hint can change before a view exists, so the call waits for a non-null
        // view.
        if (view != null && isVisibleToUser) initGUI(view)
    }

    override fun onResume() {
        super.onResume()
        Timber.d("setUserVisibleHint(): %s", view)
        if (view != null && userVisibleHint) initGUI(view)
    }

    private fun initGUI(view: View?) {
        if (view != null) {
            button_date_from = view.findViewById(R.id.fragment_activity_logs_button_date_from)
            button_date_to = view.findViewById(R.id.fragment_activity_logs_button_date_to)
            recyclerView = view.findViewById(R.id.fragment_activity_logs_recyclerview)
            layoutRecyclerView = view.findViewById(R.id.fragment_activity_logs_layout_recyclerView)
            layoutNoData = view.findViewById(R.id.fragment_activity_logs_layout_no_data)


            val calendarToday = Calendar.getInstance()
            val date = calendarToday.time
            // Locale.US keeps the digits and separators the same whatever the device locale is.
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val today = simpleDateFormat.format(date)

            button_date_from.text = get30DaysBeforeDate().asString()
            button_date_to.text = today


            // This event is published only when the last setMenuVisibility call passed true.
            if (isFragmentVisible) {
                RxBus.publish(RxEvent.EventMainActivity(2036, this))
            }

            button_date_from.setOnClickListener { RxBus.publish(RxEvent.EventMainActivity(2037, this@BillActivityFragment)) }
            button_date_to.setOnClickListener { RxBus.publish(RxEvent.EventMainActivity(2038, this@BillActivityFragment)) }
        }
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    /**
     * Stays false until setMenuVisibility is first called.
     */
    var isFragmentVisible: Boolean = false

    /**
     * These views are bound only in initGUI, so reading them earlier, for example in displayList,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var button_date_from: Button
    lateinit var button_date_to: Button
    lateinit var recyclerView: RecyclerView
    lateinit var layoutRecyclerView: LinearLayout
    lateinit var layoutNoData: LinearLayout


    fun displayList(list: ArrayList<Any>) {
        // When the fragment has no activity, nothing runs and the list is not shown.
        activity?.runOnUiThread {

            val parser = JsonParser()

            // Newest first: compares the second item's created_date with the first's
            Collections.sort(list, object : Comparator<Any> {
                override fun compare(s1: Any, s2: Any): Int {
                    // Each comparison re-parses both items' toString text as JSON. A missing
                    // created_date field throws, and string comparison gives date order only when
                    // the date text sorts that way.
                    val o2StartTime = parser.parse(s2.toString()).asJsonObject.get("created_date").asString
                    val o1StartTime = parser.parse(s1.toString()).asJsonObject.get("created_date").asString
                    return o2StartTime.compareTo(o1StartTime)
                }
            })


            // A new adapter is built on every call, and its item click handler does nothing.
            val recyclerViewAdapter = object : BaseRecyclerViewAdapter<Any>(list, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {
                }
            }) {

                // Every row uses the same layout whatever the item or position.
                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_log_bill
                }

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = recyclerViewAdapter

            // An empty list hides the list and its container and shows the no-data layout; any
            // other size does the reverse.
            if (list.size != 0) {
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
