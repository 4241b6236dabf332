/*
 * Shows a list of transfer log entries, with two buttons holding a from/to date range. When the
 * fragment has a view and the user can see it, initGUI binds the views and fills the buttons with
 * a range ending today. It also publishes RxBus events that carry this fragment, and tapping
 * either button publishes another. Entries come back through displayList, which sorts them by
 * their "created_date" field, fills the RecyclerView and switches between the list and the no-data
 * layout. displayList reads the lateinit view fields, so initGUI must have run first.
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

class TransferActivityFragment : Fragment(R.layout.fragment_activity_logs) {

    lateinit var button_date_from: Button
    lateinit var button_date_to: Button

    lateinit var recyclerView: RecyclerView
    lateinit var layoutRecyclerView: LinearLayout
    lateinit var layoutNoData: LinearLayout

    /**
     * Holds the last value passed to setMenuVisibility; initGUI publishes event 2032 only while it
     * is true.
     */
    var isFragmentVisible = false

    fun getActionbar(): ActionBar? {
        return (activity as AppCompatActivity).supportActionBar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binds only if the fragment is already visible to the user; otherwise setUserVisibleHint
        // or onResume binds it later.
        if (userVisibleHint) {
            initGUI(view)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        if (view != null && isVisibleToUser) {
            initGUI(view)
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("setUserVisibleHint(): %s", view)
        if (view != null && userVisibleHint) {
            initGUI(view)
        }
    }

    /**
     * Can run many times: on view creation, on a visibility change and on every resume. Each run
     * finds the views again, resets both button labels and replaces the click listeners, so a date
     * shown on a button before the run is overwritten.
     */
    private fun initGUI(view: View?) {
        if (null != view) {

            button_date_from =
                view.findViewById(R.id.fragment_activity_logs_button_date_from) as Button
            button_date_to =
                view.findViewById(R.id.fragment_activity_logs_button_date_to) as Button
            recyclerView =
                view.findViewById(R.id.fragment_activity_logs_recyclerview) as RecyclerView
            layoutRecyclerView =
                view.findViewById(R.id.fragment_activity_logs_layout_recyclerView) as LinearLayout
            layoutNoData =
                view.findViewById(R.id.fragment_activity_logs_layout_no_data) as LinearLayout

            val local = Calendar.getInstance().time

            // Zero-padded day and month, then a four-digit year, formatted with the US locale.
            val current_date = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(local)

            button_date_from.text = get30DaysBeforeDate().asString()
            button_date_to.text = current_date

            if (isFragmentVisible) {
                RxBus.publish(RxEvent.EventMainActivity(2032, this))
            }

            button_date_from.setOnClickListener {
                // Each button sends its own code, 2033 here and 2034 for the end button, so a
                // receiver can tell which one was tapped.
                RxBus.publish(RxEvent.EventMainActivity(2033, this))
            }

            button_date_to.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(2034, this))
            }
        }
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    fun displayList(list: ArrayList<Any>) {
        // A list that arrives after the fragment is detached is dropped. runOnUiThread lets
        // callers pass results from a background thread.
        if (activity != null) {
            activity!!.runOnUiThread {

                // Each element's toString must parse as a JSON object with a string
                // "created_date", or the sort throws. The sort also reorders the caller's list in
                // place.
                val jsonParser = JsonParser()

                // Newest entries first, ordered by "created_date"
                Collections.sort(list, Comparator<Any> { o1, o2 ->
                    val issueA: String =
                        jsonParser.parse(o2.toString()).asJsonObject["created_date"].asString
                    val issueB: String =
                        jsonParser.parse(o1.toString()).asJsonObject["created_date"].asString
                    // This is a plain string comparison with the operands swapped, which gives
                    // descending order. For example, if o1 holds "a" and o2 holds "b",
                    // "b".compareTo("a") is positive, so o1 goes after o2.
                    issueA.compareTo(issueB)
                })

                // A new adapter is built on every call. Item clicks do nothing, and every row uses
                // the child_log_transfer layout.
                val adapter: BaseRecyclerViewAdapter<*> = object : BaseRecyclerViewAdapter<Any>(
                    list, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                        override fun onItemClick(v: View, item: Any, position: Int) {}
                    }) {
                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                        return ViewHolderFactory.create(view, viewType)
                    }

                    override fun getLayoutId(position: Int, obj: Any): Int {
                        return R.layout.child_log_transfer
                    }
                }
                recyclerView!!.layoutManager = LinearLayoutManager(context)
                recyclerView!!.setHasFixedSize(true)
                recyclerView!!.adapter = adapter

                // For an empty list, both list containers are hidden and layoutNoData is shown;
                // for a non-empty list, the reverse.
                if (list.size != 0) {
                    recyclerView!!.visibility = View.VISIBLE
                    layoutRecyclerView!!.visibility = View.VISIBLE
                    layoutNoData!!.visibility = View.GONE
                } else {
                    recyclerView!!.visibility = View.GONE
                    layoutRecyclerView!!.visibility = View.GONE
                    layoutNoData!!.visibility = View.VISIBLE
                }
            }
        }
    }

}
