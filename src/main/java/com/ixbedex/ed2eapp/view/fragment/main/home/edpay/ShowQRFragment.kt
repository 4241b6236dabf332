/*
 * Shows a QR code's text on a page whose setup depends on two visibility signals.
 * setMenuVisibility records in isFragmentVisible whether the page is current. initGUI runs from
 * onViewCreated or setUserVisibleHint once a view exists. It binds the QR image and text views
 * and, if that flag is set, publishes a main-activity event on RxBus that carries a code and this
 * fragment. displayQRCode writes into the bound text view, so initGUI must run first or reading
 * the lateinit property throws. onDestroyView clears and disposes any held subscriptions.
 */
package com.ixbedex.ed2eapp.view.fragment.main.home.edpay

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

import java.util.ArrayList

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 */
class ShowQRFragment : Fragment(R.layout.fragment_show_qr) {

    lateinit var recyclerView: RecyclerView
    lateinit var editext_search: EditText
    lateinit var adapter: BaseRecyclerViewAdapter<Any>
    lateinit var imageview_qrcode: ImageView
    lateinit var textview_qrcode: TextView
    private var arraylist = ArrayList<Any>()
    private var arraylistSearch = ArrayList<Any>()
    private var disposables: CompositeDisposable? = null
    var isFragmentVisible = false


    /**
     * The host must be an AppCompatActivity for the cast to succeed; the result is null when that
     * activity has no support action bar.
     */
    fun getActionbar(): ActionBar? {
        return (activity as AppCompatActivity).supportActionBar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisibleHint)
            initGUI(view)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        if (view != null && isVisibleToUser) {
            initGUI(view)
        }
    }

    private fun initGUI(view: View?) {
        if (view != null) {
            imageview_qrcode = view.findViewById(R.id.fragment_show_qr_imageview_qr)
            textview_qrcode = view.findViewById(R.id.fragment_show_qr_textview_qr)

            // The event goes out only after setMenuVisibility has marked this page as current, so
            // a page that is bound but not current stays silent.
            if (isFragmentVisible) {
                RxBus.publish(RxEvent.EventMainActivity(2026, this@ShowQRFragment))
            }
        }
    }

    private fun updateList() {

    }

    override fun setMenuVisibility(visible: Boolean) {
        super.setMenuVisibility(visible)
        isFragmentVisible = visible
    }

    fun displayQRCode(qrCode: String) {
        // The text is posted to the UI thread so callers on other threads can use this; nothing
        // happens if the fragment has no activity.
        activity?.runOnUiThread({ textview_qrcode.text = qrCode })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Timber.d("onDestroyView")
        if (disposables != null) {
            // clear drops the current subscriptions, and dispose also makes the container dispose
            // any subscription added to it later.
            disposables!!.clear()
            disposables!!.dispose()
        }
    }

}
