/*
 * Shows a list of log entries for a date range: `initGUI` binds the views, fills the two date
 * buttons with `get30DaysBeforeDate()` and today's date, and publishes RxBus events that carry
 * this fragment. `displayList` later receives the entries from outside, sorts them and renders
 * them. `initGUI` can run from `onViewCreated`, `setUserVisibleHint` or `onResume` whenever a view
 * exists and the hint is true, so it may run several times, rebinding the views and replacing the
 * click listeners each time. `isFragmentVisible`, set from `setMenuVisibility`, decides whether
 * the 2021 event is sent.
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

class ExpressActivityFragment : Fragment(R.layout.fragment_activity_logs) {

	var isFragmentVisible = false

	lateinit var button_date_from: Button
	lateinit var button_date_to: Button
	lateinit var recyclerView: RecyclerView
	lateinit var layoutRecyclerView: LinearLayout
	lateinit var layoutNoData: LinearLayout

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		if (userVisibleHint) {
			this.initGUI(view)
		}
	}

	/**
	 * Covers the case where the fragment becomes visible after its view already exists, which
	 * `onViewCreated` alone would miss.
	 */
	override fun setUserVisibleHint(isVisibleToUser: Boolean) {
		super.setUserVisibleHint(isVisibleToUser)
		Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
		if (view != null && isVisibleToUser) {
			this.initGUI(view)
		}
	}


	override fun onResume() {
		super.onResume()
		Timber.d("setUserVisibleHint(): %s", view)
		if (view != null && userVisibleHint) {
			this.initGUI(view)
		}
	}

	/**
	 * The null check matters because `view` is null before `onCreateView` and after
	 * `onDestroyView`; in those cases nothing is bound.
	 */
	private fun initGUI(view: View?) {
		if(view != null) {
			button_date_from = view.findViewById(R.id.fragment_activity_logs_button_date_from)
			button_date_to = view.findViewById(R.id.fragment_activity_logs_button_date_to)
			recyclerView = view.findViewById(R.id.fragment_activity_logs_recyclerview)
			layoutRecyclerView = view.findViewById(R.id.fragment_activity_logs_layout_recyclerView)
			layoutNoData = view.findViewById(R.id.fragment_activity_logs_layout_no_data)

			val cal = Calendar.getInstance()
			val date = cal.time
			val dateView = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date)

			button_date_from.text = get30DaysBeforeDate().asString()
			button_date_to.text = dateView


			// Request the express logs
			if(isFragmentVisible) {
				// Passing `this` lets the receiver call back into `displayList` on this instance.
				RxBus.publish(RxEvent.EventMainActivity(2021, this))
			}

			// Request the "date from" picker
			button_date_from.setOnClickListener {
				RxBus.publish(RxEvent.EventMainActivity(2022, this))
			}

			// Request the "date to" picker
			button_date_to.setOnClickListener {
				RxBus.publish(RxEvent.EventMainActivity(2023, this))
			}
		}
	}

	override fun setMenuVisibility(visible: Boolean) {
		super.setMenuVisibility(visible)
		isFragmentVisible = visible
	}

	/**
	 * Throws if the fragment is detached or the host is not an `AppCompatActivity`, because the
	 * cast is unchecked.
	 */
	val actionbar: ActionBar?
		get() = (activity as AppCompatActivity).supportActionBar


	/**
	 * Needs `initGUI` to have run first, since it uses the `lateinit` views; with no attached
	 * activity, `activity?.` skips the whole update.
	 */
	fun displayList(list: ArrayList<Any>) {
		activity?.runOnUiThread{

			val parser = JsonParser()
			// Sort by created_date, latest first
			Collections.sort(list, object : Comparator<Any> {
				override fun compare(o1: Any, o2: Any): Int {
					// Reading `o2` first gives descending order. With `o1 = "a"` and `o2 = "b"`,
					// the result is "b".compareTo("a") > 0, so "b" comes first. Dates compare as
					// plain strings, and any element whose `toString()` is not a JSON object with
					// `created_date` makes the parse throw.
					val dateText1 = parser.parse(o2.toString()).asJsonObject["created_date"].asString
					val dateText2 = parser.parse(o1.toString()).asJsonObject["created_date"].asString
					return dateText1.compareTo(dateText2)
				}
			})

			val adapter = object : BaseRecyclerViewAdapter<Any>(list, object :
				BaseRecyclerViewAdapter.ItemClickListener<Any> {
				override fun onItemClick(v: View, item: Any, position: Int) {
				}

			}) {
				override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
					return ViewHolderFactory.create(view, viewType)
				}

				override fun getLayoutId(position: Int, obj: Any): Int {
					return R.layout.child_log_express_2
				}
			}

			recyclerView.layoutManager = LinearLayoutManager(context)
			recyclerView.setHasFixedSize(true)
			recyclerView.adapter = adapter

			// An empty list hides the list container and shows the no-data layout.
			if(list.size != 0) {
				recyclerView.visibility = View.VISIBLE
				layoutRecyclerView.visibility = View.VISIBLE
				layoutNoData.visibility = View.GONE
			}else {
				recyclerView.visibility = View.GONE
				layoutRecyclerView.visibility = View.GONE
				layoutNoData.visibility = View.VISIBLE
			}
		}
	}
}
