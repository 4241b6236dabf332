/*
 * Shows top-up log entries for a date range in a RecyclerView, or a no-data panel when there are
 * none. Once the fragment's view exists and it is visible to the user, initGUI binds the views,
 * fills the two date buttons and publishes a bus event carrying this fragment. Clicks on either
 * date button publish further events the same way. displayList sorts the given entries by
 * created_date, newest first, then builds an adapter and toggles the list and empty panels on the
 * UI thread. It relies on initGUI having bound the views first.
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

class TopUpActivityFragment : Fragment(R.layout.fragment_activity_logs) {

    lateinit var button_date_from: Button
    lateinit var button_date_to: Button
    lateinit var recyclerView: RecyclerView
    lateinit var layoutRecyclerView: LinearLayout
    lateinit var layoutNoData: LinearLayout
    /**
     * Mirrors the last value passed to setMenuVisibility.
     */
    var isFragmentVisible = false

    /**
     * The cast requires the fragment to be attached to an AppCompatActivity; the result is null
     * only when that activity has no support action bar.
     */
    val actionbar: ActionBar?
        get() = (activity as AppCompatActivity).supportActionBar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a fragment already marked visible builds its UI here; otherwise setUserVisibleHint
        // does it later, once the view exists.
        if (userVisibleHint) {
            initGUI(view)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // Each visible transition with a live view reruns initGUI, so the views are rebound and
        // the request event is published again.
        if (view != null && isVisibleToUser) {
            initGUI(view)
        }
    }

    /**
     * The view is nullable because setUserVisibleHint passes the fragment's view, which is null
     * before onViewCreated or after the view is destroyed.
     */
    private fun initGUI(view: View?) {
        if(view != null) {
            button_date_from = view.findViewById(R.id.fragment_activity_logs_button_date_from)
            button_date_to = view.findViewById(R.id.fragment_activity_logs_button_date_to)
            recyclerView = view.findViewById(R.id.fragment_activity_logs_recyclerview)
            layoutRecyclerView = view.findViewById(R.id.fragment_activity_logs_layout_recyclerView)
            layoutNoData = view.findViewById(R.id.fragment_activity_logs_layout_no_data)

            val c = Calendar.getInstance()
            val time = c.time
            // Locale.US keeps the digits and pattern fixed regardless of the device locale, so
            // today is shown as day/month/year.
            val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val strDateNow = sdf.format(time)

            button_date_from.text = get30DaysBeforeDate().asString()
            button_date_to.text = strDateNow

            // Request the top-up logs for the default date range
            RxBus.publish(RxEvent.EventMainActivity(2006, this))

            button_date_from.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Both date buttons hand this fragment to the bus subscriber and differ only
                    // in the event code.
                    RxBus.publish(RxEvent.EventMainActivity(2007, this@TopUpActivityFragment))
                }
            })

            button_date_to.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    RxBus.publish(RxEvent.EventMainActivity(2008, this@TopUpActivityFragment))
                }
            })
        }
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    fun displayList(list: ArrayList<Any>) {
        // All view updates are posted to the UI thread, so the list can be delivered from any
        // thread. Nothing runs if the fragment is detached.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                val p = JsonParser()
                // Newest entries first, by created_date
                Collections.sort(list, object : Comparator<Any> {
                    // The arguments are swapped so the order is descending. With o1 at "a" and o2
                    // at "b", "b".compareTo("a") is positive, so o1 goes after o2. Each entry's
                    // toString must parse as a JSON object with a string created_date, and the
                    // dates are compared as text.
                    override fun compare(o1: Any, o2: Any): Int {
                        val aDate = p.parse(o2.toString()).asJsonObject.get("created_date").asString
                        val bDate = p.parse(o1.toString()).asJsonObject.get("created_date").asString
                        return aDate.compareTo(bDate)
                    }
                })
                // A new adapter is built on each call; item clicks are ignored and every row uses
                // the top-up layout.
                var arrayAdapter = object : BaseRecyclerViewAdapter<Any>(
                        list, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                    override fun onItemClick(v: View, item: Any, position: Int) {
                    }
                }) {
                    override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                        return ViewHolderFactory.create(view, viewType)
                    }

                    override fun getLayoutId(position: Int, obj: Any): Int {
                        return R.layout.child_log_topup
                    }
                }
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.setHasFixedSize(true)
                recyclerView.adapter = arrayAdapter

                // An empty list still gets an adapter, but only the no-data panel is shown.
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
        })
    }
}
