/*
 * Scans QR codes through a nested barcode-reader fragment and forwards the text of each single
 * scan to the app-wide RxBus as a scan event. initGUI finds the reader in the inflated layout and
 * registers this fragment as its listener. It runs either while the view is being created, if the
 * page is already visible, or later, when setUserVisibleHint reports visibility and a view exists.
 * onScanned publishes only while the view exists and the page is flagged visible, so a hidden page
 * sends nothing. Scan errors are logged, and a denied camera permission is shown as a toast.
 */
package com.ixbedex.ed2eapp.view.fragment.main.home.edpay

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixbedex.ed2eapp.R
import com.google.android.gms.vision.barcode.Barcode
import com.notbytes.barcode_reader.BarcodeReaderFragment

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 * Use the [ScanMerchantFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ScanMerchantFragment : Fragment(), BarcodeReaderFragment.BarcodeReaderListener {

    private var mBarcodeReader: BarcodeReaderFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_scan_merchant, container, false)
        // Wire the reader now only if the page is already visible; otherwise setUserVisibleHint
        // does it once the hint turns true.
        if (userVisibleHint)
            initGUI()
        return view
    }

    override fun onScanned(barcode: Barcode) {
        Timber.d("onScanned: %s", barcode.displayValue)
        // Scans that arrive after the view is destroyed, or while the page is hidden, are dropped
        // instead of reaching subscribers.
        if (view != null && userVisibleHint) {
            RxBus.publish(RxEvent.EventScanQR(barcode.displayValue))
        }
    }

    override fun onScannedMultiple(barcodes: List<Barcode>) {
        Timber.tag(TAG).e("onScannedMultiple: %s", barcodes.size)
        val codes = StringBuilder()

        for (barcode in barcodes) {
            codes.append(barcode.displayValue).append(", ")
        }
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>) {

    }

    override fun onScanError(errorMessage: String) {
        Timber.tag(TAG).e("onScanError: $errorMessage")
    }

    override fun onCameraPermissionDenied() {
        Toast.makeText(activity, "Camera permission denied!", Toast.LENGTH_LONG).show()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        Timber.d("setUserVisibleHint(): %s %s", isVisibleToUser, view)
        // Both checks are needed because the hint can arrive before onCreateView, while view is
        // still null and the nested reader cannot be looked up; the check in onCreateView covers
        // that case.
        if (view != null && isVisibleToUser) {
            initGUI()
        }
    }

    private fun initGUI() {
        // The reader is nested in this fragment's layout, so it is looked up through the child
        // manager. Running this again on each visibility change re-registers the same listener.
        mBarcodeReader = childFragmentManager.findFragmentById(R.id.barcode_fragment) as BarcodeReaderFragment?
        mBarcodeReader!!.setListener(this)
    }

    companion object {
        private val TAG = ScanMerchantFragment::class.java.simpleName

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ScanMerchantFragment.
         */
        fun newInstance(): ScanMerchantFragment {
            val fragment = ScanMerchantFragment()
            // The bundle is empty, so arguments is non-null but carries nothing.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
