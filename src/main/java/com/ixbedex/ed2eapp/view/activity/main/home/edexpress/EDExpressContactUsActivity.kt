/*
 * Shows a remote contact page inside a WebView, with a toolbar button and the hardware back key
 * that both step back through the page history before closing the screen. onCreate sets the
 * layout, then initToolBar and initGUI look up their views in it. Link clicks are loaded in the
 * same WebView, so browsing history builds up there, and initPreviousActivity uses that history to
 * decide between going back one page and finishing. A Job created in onCreate and cancelled in
 * onDestroy backs the coroutine context, which runs on the main dispatcher.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.util.AppPreference

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

class EDExpressContactUsActivity: BaseActivity(), CoroutineScope {
    private lateinit var job: Job
    private var apiInterface: ApiInterface? = null
    private lateinit var preference: AppPreference

    private var contactUsURL = "https://company.example/contact-us"

    /**
     * setContentView has to run before initToolBar and initGUI, because both find their views by
     * id in this layout. job is lateinit, so it must be set here before anything reads
     * coroutineContext.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edexpress_contact_us)

        job = Job()
        apiInterface = ApiInterface()
        preference = AppPreference.getInstance(this)

        initToolBar()
        initGUI()
    }

    private fun initGUI() {
        val webView = findViewById<WebView>(R.id.edexpress_contact_us_webview)

        // Set webview configuration
        val webSettings = webView.settings
        // JavaScript is on so the page's scripts run, and overview mode with a wide viewport
        // scales the page to fit the screen width.
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        webView.webViewClient = object: WebViewClient() {
            // This runs on every page start, including links loaded through
            // shouldOverrideUrlLoading, so the progress indicator comes back for each navigation.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Timber.d("onPageStarted %s", url)

                showProgress()

                findViewById<WebView>(R.id.edexpress_contact_us_webview).visibility = View.VISIBLE
            }

            // Loading the URL in this same view and returning true keeps every link inside the
            // WebView, which adds history entries that the back handling walks through.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Timber.d("shouldOverrideUrlLoading")

                view.loadUrl(url)

                return true
            }

            // Hides the progress indicator that onPageStarted showed.
            override fun onPageFinished(view: WebView, url: String) {
                Timber.d("onPageFinished")

                hideProgress()
            }

            // The WebResourceRequest form of this callback can fire for any failed resource, not
            // only the main page, so one load may raise several toasts.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                this@EDExpressContactUsActivity.showToast_short(error.toString())
            }
        }

        // The page is loaded only after the client above is set, so its callbacks also cover the
        // first page.
        runOnUiThread(object: Runnable {
            override fun run() {
                // Load the contact us page
                findViewById<WebView>(R.id.edexpress_contact_us_webview).loadUrl(contactUsURL)
            }
        })
    }

    private fun initToolBar() {
        val left = findViewById<LinearLayout>(R.id.edexpress_contact_us_toolbar_LinearLayout_left)
        // ACTION_DOWN has to return true, or the view would not get the matching ACTION_UP that
        // triggers the navigation. The pressed background is set on the container, not on the
        // touched layout.
        left.setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                return when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val left_container = findViewById<LinearLayout>(R.id.edexpress_contact_us_toolbar_LinearLayout_left_container)
                        left_container.setBackgroundResource(R.drawable.rounded_shape_pressed)

                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        val left_container = findViewById<LinearLayout>(R.id.edexpress_contact_us_toolbar_LinearLayout_left_container)
                        left_container.setBackgroundResource(R.drawable.rounded_shape)

                        initPreviousActivity()

                        true
                    }
                    else -> false
                }
            }
        })
    }

    /**
     * Called by both the toolbar and the back key. With history, it goes back one page. With none,
     * it finishes the activity and plays a left-to-right slide.
     */
    private fun initPreviousActivity() {
        if (findViewById<WebView>(R.id.edexpress_contact_us_webview).canGoBack()) {
            findViewById<WebView>(R.id.edexpress_contact_us_webview).goBack()
        } else {
            finish()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
    }

    /**
     * The back key is handled on key up and consumed there, so the default activity back behaviour
     * never runs. Other keys go to the superclass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                initPreviousActivity()

                true
            }

            else -> super.onKeyUp(keyCode, event)
        }
    }

    private fun handleError(ex: Throwable) {
        Timber.e(ex)
    }

    /**
     * Coroutines launched in this scope run on the main thread and end when job is cancelled in
     * onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onDialogDismiss(requestTag: String?, input_data: String?) {
        when (requestTag) {
            "" -> {
            }
        }
    }

    override fun onUpdateLocation(latitude: String?, longitude: String?) {
        TODO("not implemented")
    }
}
