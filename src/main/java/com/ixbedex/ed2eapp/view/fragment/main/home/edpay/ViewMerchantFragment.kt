/*
 * Shows a searchable merchant list and a three-column category grid, and passes user actions to
 * the host through RxBus events instead of loading data itself. initGUI wires the views either
 * when the view is created or later, when the fragment becomes visible to the user. Both adapters
 * are bound to this fragment's own lists, so displayList and displayCategories refill those lists
 * in place and then notify the adapters. Search text, category taps and the startup event are
 * published only while setMenuVisibility has marked the fragment visible. Tapping a merchant row
 * opens the details screen with that merchant's id.
 */
package com.ixbedex.ed2eapp.view.fragment.main.home.edpay

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter
import com.ixbedex.ed2eapp.adapter.ViewHolderFactory
import com.ixbedex.ed2eapp.view.activity.main.home.edpay.EDPayMerchantDetails2Activity
import com.google.gson.JsonParser

import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

class ViewMerchantFragment : Fragment(R.layout.fragment_view_merchant) {

    /**
     * arraylist keeps the last list given to displayList, and arraylistSearch is a copy of it that
     * the merchant adapter actually reads.
     */
    private val arraylist = arrayListOf<Any>()
    private val arraylistSearch = arrayListOf<Any>()
    private val arraylist_categories = arrayListOf<Any>()

    /**
     * These are set only in initGUI, so calling displayList or displayCategories before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: BaseRecyclerViewAdapter<Any>
    lateinit var adapter_categories: BaseRecyclerViewAdapter<Any>

    private var disposables: CompositeDisposable? = null

    lateinit var recyclerView_categories: RecyclerView
    lateinit var recyclerView: RecyclerView

    lateinit var layout_no_data: LinearLayout
    lateinit var editext_search: EditText

    /**
     * Holds the timer for the latest keystroke so that onTextChanged can cancel it before a new
     * one is scheduled.
     */
    var timerSearch: Timer? = null

    /**
     * Holds the listener added by the last initGUI call, so a repeated call can remove it first
     * and the field keeps only one watcher on the search box.
     */
    private var searchWatcher: TextWatcher? = null

    /**
     * Written only by setMenuVisibility, and checked before every RxBus publish in this fragment.
     */
    var isFragmentVisible: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment is not yet visible here, initialization waits until setUserVisibleHint
        // reports true while the view exists.
        if(userVisibleHint) {
            initGUI(view)
        }
    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // This can run initGUI again on a view that is already wired, which is why the search
        // watcher is swapped and both adapters are rebuilt.
        if(view != null && isVisibleToUser) {
            initGUI(view)
        }
    }

    fun getActionbar(): ActionBar? {
        return (activity as AppCompatActivity).supportActionBar
    }


    private fun initGUI(view: View?) {

        if(view != null) {


            recyclerView_categories = view.findViewById(R.id.fragment_view_merchant_recyclerview_categories)

            layout_no_data = view.findViewById(R.id.fragment_view_merchant_layout_no_data)

            recyclerView = view.findViewById(R.id.fragment_view_merchant_recyclerview)

            editext_search = view.findViewById(R.id.fragment_view_merchant_edittext_search)
            searchWatcher?.let { editext_search.removeTextChangedListener(it) }
            editext_search.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {

                    // Debounce: publish the search only after 400 ms without further typing
                    timerSearch = Timer()
                    timerSearch!!.schedule(object : TimerTask() {
                        override fun run() {

                            if(isFragmentVisible) {
                                // Runs on the Timer thread and reads the text as it is when the
                                // timer fires, so "  cafe " is published as "cafe".
                                val search_text = editext_search.text.toString()

                                RxBus.publish(RxEvent.EventNotifActivity(2029, this, search_text.trim()))
                            }

                        }
                    }, 400)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                // Cancelling here, before afterTextChanged schedules a new timer, means quick
                // typing of "cafe" leaves only the timer from the last letter.
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    if(timerSearch != null) {
                        timerSearch!!.cancel()
                    }

                }

            }.also { searchWatcher = it })


            // Merchant rows are drawn from arraylistSearch, not arraylist.
            adapter = object : BaseRecyclerViewAdapter<Any>(arraylistSearch, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {


                    // Each item's toString must be a JSON object with an "id" member. With Gson,
                    // text that is not JSON throws JsonSyntaxException, and a missing "id" gives
                    // null, so asString fails.
                    val data = JsonParser().parse(item.toString()).asJsonObject
                    val merchant_id = data.get("id").asString

                    var intent = Intent(context, EDPayMerchantDetails2Activity::class.java)
                    intent.putExtra("id", merchant_id)
                    startActivity(intent)

                }
            }) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }

                @LayoutRes
                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_edpay_merchant
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = adapter


            adapter_categories = object : BaseRecyclerViewAdapter<Any>(arraylist_categories, object : BaseRecyclerViewAdapter.ItemClickListener<Any> {
                override fun onItemClick(v: View, item: Any, position: Int) {

                    Timber.d("ITEM CLICK: "+item.toString())

                    if(isFragmentVisible) {
                        // The event carries the tapped category's toString value.
                        RxBus.publish(RxEvent.EventNotifActivity(2028, this, item.toString()))
                    }

                }
            }) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return ViewHolderFactory.create(view, viewType)
                }

                @LayoutRes
                override fun getLayoutId(position: Int, obj: Any): Int {
                    return R.layout.child_offline_merchant_categories
                }
            }

            // Categories are laid out in three columns, so seven items fill three rows.
            recyclerView_categories.layoutManager = GridLayoutManager(context, 3)
            recyclerView_categories.setHasFixedSize(true)
            recyclerView_categories.adapter = adapter_categories


            if(isFragmentVisible) {
                // After wiring, the fragment announces itself only if it is currently visible.
                RxBus.publish(RxEvent.EventMainActivity(2009, this))
            }

        }
    }

    /**
     * Keeps isFragmentVisible in step with the menu visibility that the host reports.
     */
    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)

        isFragmentVisible = visible
    }

    fun displayCategories(list: ArrayList<Any>) {

        // The update is posted to the UI thread, and it is skipped entirely when the fragment has
        // no activity.
        activity?.runOnUiThread(Runnable {

            arraylist_categories.clear()
            arraylist_categories.addAll(list)

            updateCategories()
        })

    }

    private fun updateCategories() {

        adapter_categories.notifyDataSetChanged()
    }

    /**
     * Unlike displayCategories, this touches views directly, so it must be called on the main
     * thread. An empty list hides the recycler and shows the no-data layout.
     */
    fun displayList(list: ArrayList<Any>) {

        if(list.size > 0) {
            recyclerView.visibility = View.VISIBLE
            layout_no_data.visibility = View.GONE
        }
        else {
            recyclerView.visibility = View.GONE
            layout_no_data.visibility = View.VISIBLE
        }

        Timber.d("Updating List... 5")

        Timber.d("Updating List... 6")


        arraylist.clear()
        arraylist.addAll(list)

        // The search copy is refilled from arraylist, so both lists end up holding the same items.
        arraylistSearch.clear()
        arraylistSearch.addAll(arraylist)

        Timber.d("Updating List... 7")

        updateList()

        Timber.d("Updating List... 8")
    }

    private fun updateList() {

        Timber.d("Updating List... 9")

        adapter.notifyDataSetChanged()

        Timber.d("Updating List... 10")
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Timber.d("onDestroyView")

        // Disposables are released only if a CompositeDisposable has been set.
        if (disposables != null) {
            disposables!!.clear()
            disposables!!.dispose()
        }
    }


}
