/*
 * Shows a date range on two buttons and a list of log records, and talks to the hosting activity
 * by publishing RxBus events that carry this fragment. initGUI finds the views and sets the button
 * texts from get30DaysBeforeDate and today's date. It runs from onViewCreated, setUserVisibleHint
 * or onResume, whenever a view exists and the user-visible hint is set. Clicking either button
 * publishes an event. displayList takes records whose toString is JSON, sorts them, and switches
 * between the list and the no-data layout on the UI thread.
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

class FoodActivityFragment : Fragment(R.layout.fragment_activity_logs) {
    /**
     * Holds the last value passed to setMenuVisibility; initGUI publishes event 2003 only while it
     * is true.
     */
    var isFragmentVisible: Boolean = false
    lateinit var button_date_from: Button
    lateinit var button_date_to: Button
    lateinit var recyclerView: RecyclerView
    lateinit var layoutRecyclerView: LinearLayout
    lateinit var layoutNoData: LinearLayout

    val actionbar: ActionBar?
        get() {
            // The cast throws if the fragment has no host activity or the host is not an
            // AppCompatActivity.
            return (activity as AppCompatActivity).supportActionBar
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The GUI is built now only if the hint is already set; otherwise setUserVisibleHint or
        // onResume builds it later.
        if (userVisibleHint) {
            initGUI(view)
        }
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // The hint can arrive before the view exists, and then binding waits for onViewCreated or
        // onResume.
        if (view != null && isVisibleToUser) {
            initGUI(view)
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("setUserVisibleHint(): %s", view)
        // initGUI can run several times. Each run finds the views again, resets both button texts
        // and replaces the click listeners.
        if (view != null && userVisibleHint) {
            initGUI(view)
        }
    }


    private fun initGUI(containerView: View?) {
        if (containerView != null) {
            button_date_from = containerView.findViewById(R.id.fragment_activity_logs_button_date_from)
            button_date_to = containerView.findViewById(R.id.fragment_activity_logs_button_date_to)
            recyclerView = containerView.findViewById(R.id.fragment_activity_logs_recyclerview)
            layoutRecyclerView =
                containerView.findViewById(R.id.fragment_activity_logs_layout_recyclerView)
            layoutNoData = containerView.findViewById(R.id.fragment_activity_logs_layout_no_data)

            val c = Calendar.getInstance()
            // Locale.US keeps the digits and the day/month/year order fixed whatever the device
            // locale is.
            val df = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val formattedDate = df.format(c.time)
            button_date_from.text = get30DaysBeforeDate().asString()
            button_date_to.text = formattedDate
            if (isFragmentVisible) {
                // This is published again on every initGUI run while the menu is visible.
                RxBus.publish(RxEvent.EventMainActivity(2003, this))
            }
            button_date_from.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(2004, this))
            }
            button_date_to.setOnClickListener {
                RxBus.publish(RxEvent.EventMainActivity(2005, this))
            }
        }
    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    /**
     * initGUI must have run first, or the lateinit views throw when used. Every element's toString
     * must parse as a JSON object with a string booked_date. The list is sorted in place.
     */
    fun displayList(list: ArrayList<Any>){
        activity?.runOnUiThread {
            // The comparator compares rhs to lhs as plain strings, which gives descending text
            // order. For example, "b" comes before "a". Each comparison parses both items again.
            val parser = JsonParser()
            // Sort by booked_date, descending
            Collections.sort(list, Comparator<Any> { lhs, rhs ->
                (parser.parse(
                    rhs.toString()
                ).asJsonObject["booked_date"].asString).compareTo(
                    parser.parse(
                        lhs.toString()
                    ).asJsonObject["booked_date"].asString)
            })
            // Every row uses child_log_food, and ViewHolderFactory builds the holder from the view
            // type.
            val adapter = object : BaseRecyclerViewAdapter<Any>(list, object :
                BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {

                }
            }) {
                override fun getViewHolder(
                    view: View,
                    viewType: Int
                ): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }

                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_log_food
                }
            }

            // Each call replaces the layout manager and the adapter, so the new list fully
            // replaces the old one.
            recyclerView.layoutManager =
                LinearLayoutManager(context)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = adapter
            // An empty list hides the list and its container and shows the no-data layout instead.
            if(list.size != 0){
                recyclerView.visibility = View.VISIBLE
                layoutRecyclerView.visibility = View.VISIBLE
                layoutNoData.visibility = View.GONE
            }
            else{
                recyclerView.visibility = View.GONE
                layoutRecyclerView.visibility = View.GONE
                layoutNoData.visibility = View.VISIBLE
            }
        }
    }
}
