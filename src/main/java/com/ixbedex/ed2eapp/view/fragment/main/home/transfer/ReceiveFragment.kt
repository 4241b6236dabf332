/*
 * Tells the hosting activity over RxBus that the transfer screen is active, once its view exists
 * and it is visible to the user. setMenuVisibility stores the flag that initGUI checks.
 * onViewCreated and setUserVisibleHint are the two paths into initGUI. Between them, the event
 * goes out whichever of view creation and visibility happens last.
 */
package com.ixbedex.ed2eapp.view.fragment.main.home.transfer

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.adapter.BaseRecyclerViewAdapter

import io.reactivex.disposables.CompositeDisposable

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class ReceiveFragment : Fragment(R.layout.fragment_transfer_receive) {

    private var arraylist = arrayListOf<Any>()
    private var arraylistSearch = arrayListOf<Any>()
    lateinit var recyclerView: RecyclerView
    lateinit var editext_search: EditText
    lateinit var imageview_qrcode: ImageView
    lateinit var textview_qrcode: TextView
    private var disposables: CompositeDisposable? = null
    lateinit var adapter: BaseRecyclerViewAdapter<Any>
    /**
     * Only setMenuVisibility sets this. While it is false, initGUI returns early, so no event is
     * sent unless menu visibility was turned on first.
     */
    var isFragmentVisible: Boolean = false

    /**
     * The cast throws if the fragment is detached (activity is null) or if the host is not an
     * AppCompatActivity. Otherwise it returns that activity's support action bar, which can itself
     * be null.
     */
    fun getActionbar(): ActionBar? {
        return (activity as AppCompatActivity).supportActionBar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This handles the case where the fragment became visible before its view existed, when
        // setUserVisibleHint could not yet reach initGUI.
        if (userVisibleHint)
            initGUI(view)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // This handles the opposite order, where the view already exists and visibility comes
        // later. Both paths can run, so the event may be published more than once.
        if (view != null && isVisibleToUser)
            initGUI(view)
    }

    private fun initGUI(view: View?) {
        if (view == null || !isFragmentVisible)
            return

        // The event carries the code 1022 together with this fragment instance.
        RxBus.publish(RxEvent.EventMainActivity(1022, this@ReceiveFragment))

    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    fun displayQRCode(qrCode: String) {
        activity?.runOnUiThread {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("onDestroyView")

        // clear disposes every subscription held. dispose then makes the container dispose
        // anything added to it later.
        if (disposables != null) {
            disposables!!.clear()
            disposables!!.dispose()
        }

    }

    private fun updateList() {

    }
}
