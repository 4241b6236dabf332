/*
 * Shows a wallet top-up screen where the user picks a preset amount or types one, then submits it
 * to a payment API and, on success, loads the returned payment link into an embedded WebView. The
 * amount form and the WebView take turns on screen: page navigation hides the form. The back key
 * or toolbar arrow steps back through web history, then to the form, then out of the activity.
 * Preset buttons, the text field and its watcher all go through setSelectedButtonAmount, which
 * keeps the amount field and the displayed total in step. The WebView closes the activity when a
 * page URL contains "exitme" or a page raises one particular alert message.
 */
package com.ixbedex.ed2eapp.view.activity.topup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import kotlin.Unit;

import timber.log.Timber;

public class TopUpActivity extends BaseActivity {

    public static final String TAG = TopUpActivity.class.getSimpleName();

    @BindView(R.id.top_up_toolbar_LinearLayout_left_container)
    LinearLayout LinearLayout_left_container;
    @BindView(R.id.top_up_toolbar_LinearLayout_left)
    LinearLayout LinearLayout_left;
    @BindView(R.id.top_up_webView)
    WebView webView;
    @BindView(R.id.top_up_layout_input)
    ConstraintLayout layout_input;
    @BindView(R.id.top_up_button_500)
    Button button_500;
    @BindView(R.id.top_up_button_1000)
    Button button_1000;
    @BindView(R.id.top_up_button_2000)
    Button button_2000;
    @BindView(R.id.top_up_button_submit)
    Button button_submit;
    @BindView(R.id.top_up_textview_amount)
    TextView textView_amount;
    @BindView(R.id.top_up_edittext_amount)
    EditText editText_amount;

    /**
     * Comma-free amount string sent to the top-up API; setSelectedButtonAmount rewrites it on
     * every preset tap or text edit, and it holds "0.00" until then.
     */
    private String amount = "0.00";
    private String mobileNumber = "";
    private String customerID = "";
    private String prevPage = "";

    ApiInterface apiInterface;
    AppPreference preference;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);

        // Binding must run before initToolBar and initGUI, because both dereference the @BindView
        // fields this call fills in.
        ButterKnife.bind(this);

        apiInterface = new ApiInterface();
        preference = AppPreference.getInstance(this);

        initData();
        initToolBar();
        initGUI();
    }

    private void initData () {
        Timber.d("initData() triggered");
    }

    private void initGUI () {
        // Enable Javascript
        WebSettings webSettings = webView.getSettings();

        // JavaScript is needed both by the loaded pages and by the script injected in
        // onPageFinished that calls the HtmlViewer bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Registers the bridge under the global script name HtmlViewer; only its
        // @JavascriptInterface methods are reachable from page scripts.
        webView.addJavascriptInterface(new MyJavaScriptInterface(this), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Timber.d("onPageStarted %s", url);

                // The spinner shown at each page start is hidden again in onPageFinished, or right
                // away on the exit path below.
                showProgress();

                // A URL containing "exitme" ends the flow, so the screen closes instead of showing
                // that page; any other page makes the WebView the visible surface and keeps the
                // form hidden.
                if (url.contains("exitme")) {
                    webView.setVisibility(View.GONE);
                    layout_input.setVisibility(View.GONE);
                    hideProgress();
                    finish();
                }
                else {
                    webView.setVisibility(View.VISIBLE);
                    layout_input.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                Timber.d("shouldOverrideUrlLoading");

                //load the url as normal
                view.loadUrl(url);
                // Returning true after loading the URL in this same view keeps every link inside
                // the WebView rather than handing it to an external app.
                return true;
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                Timber.d("onPageFinished: " + url + " | " + view);

                hideProgress();

                // Once a page loads, injects a script that passes the page's full markup, wrapped
                // in html tags, to the bridge's showHTML method.
                webView.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });


        // Android 5.0 and later set third-party cookie acceptance per WebView; older versions only
        // have the process-wide switch, so each branch lets the loaded pages keep their cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        // The screen opens on the amount form; the WebView appears only once a page starts
        // loading.
        layout_input.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.applyPattern("###,##0.00");

        // Each preset button goes through setSelectedButtonAmount, which also highlights the
        // tapped button.
        button_500.setOnClickListener(view -> {
            setSelectedButtonAmount(500);
        });

        button_1000.setOnClickListener(view -> {
            setSelectedButtonAmount(1000);
        });

        button_2000.setOnClickListener(view -> {
            setSelectedButtonAmount(2000);
        });

        editText_amount.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) {
                // Any edit, including the one setSelectedButtonAmount makes itself, re-reads the
                // amount from the field's text and clears the preset highlight.
                setSelectedButtonAmount(0);
            }

            @Override
            public void afterTextChanged (Editable editable) {

            }
        });

        button_submit.setOnClickListener(view -> {
            // An empty field gets the same error dialog as a zero total.
            if  (editText_amount.getText().toString().equalsIgnoreCase("")) {
                showDialog_APIError("",
                                    "",
                                    true,
                                    "ED88",
                                    "",
                                    "OK");
            }
            else {
                // The total is read from the formatted display, so commas are stripped before
                // parsing: "2,000.00" parses to 2000.0 and goes on to the request with the stored
                // user id, while "0.00", also shown for a lone ".", is rejected.
                if  (
                        (Double.parseDouble(textView_amount.getText().toString().replaceAll(",","")) == 0)
                        ||
                        (Double.parseDouble(textView_amount.getText().toString().replaceAll(",","")) == 0.0)
                    ) {
                    showDialog_APIError("",
                                        "",
                                        true,
                                        "ED88",
                                        "",
                                        "OK");
                }
                else {
                    // Call API and pass
                    // amount
                    initAPITopUpFlutterWave(preference.getString("user_id"), amount.replaceAll(",", ""));
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert (WebView view, String url, String message, final JsResult result) {
                Timber.d("onJsAlert (view): " + view);
                Timber.d("onJsAlert (url): " + url);
                Timber.d("onJsAlert (message): " + message);
                Timber.d("onJsAlert (result): " + result);

                // A page alert with exactly this text, in any letter case, closes the activity
                // instead of opening a dialog.
                if (message.equalsIgnoreCase("I COMMAND THIS PAGE TO BE CLOSE AT ONCE")) {
                    finish();
                }
                else {
                    // Other alerts become a non-cancelable dialog whose OK and Cancel buttons
                    // resolve the JsResult, so the page script resumes only after a tap; returning
                    // true tells the WebView the app handles the alert.
                    new AlertDialog.Builder(TopUpActivity.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                            .setCancelable(false)
                            .create()
                            .show();
                }
                return true;
            }

            @Override
            public boolean onJsConfirm (WebView view, String url, String message, final JsResult result) {
                Timber.d("onJsConfirm");

                // Confirms use the same two-button dialog, and the page gets true or false
                // depending on which button resolves the result.
                new AlertDialog.Builder(TopUpActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Timber.d("onJsPrompt");

                // Prompts are shown as a plain message dialog with no input field, resolved
                // through the same OK and Cancel buttons.
                new AlertDialog.Builder(TopUpActivity.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });
    }

    /**
     * Sets amount, display and highlight for a preset of 500, 1000 or 2000, or with 0 re-reads the
     * typed text; other values do nothing. Presets call editText_amount.setText, which fires the
     * TextWatcher and re-enters with 0 before the highlight lines run, so the highlight must come
     * after setText or case 0 would clear it. For 2000: amount becomes "2000", the field shows
     * "2,000.00", the nested case 0 turns amount into "2000.00", then button_2000 turns solid with
     * white text.
     */
    private void setSelectedButtonAmount (int selectedButton) {
        // Locale.US fixes the separators, so 1234.5 always formats as "1,234.50" whatever the
        // device locale.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.applyPattern("###,##0.00");

        switch (selectedButton) {
            case 500:
                amount = "500";
                textView_amount.setText(formatter.format(Double.parseDouble(amount.replaceAll(",",""))));
                editText_amount.setText(formatter.format(Double.parseDouble(amount.replaceAll(",",""))));

                button_500.setBackgroundResource(R.drawable.bg_button_blue_solid_sharp);
                button_1000.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);
                button_2000.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);

                button_500.setTextColor(getResources().getColor(R.color.fontWhiteColor));
                button_1000.setTextColor(getResources().getColor(R.color.fontBlackColor));
                button_2000.setTextColor(getResources().getColor(R.color.fontBlackColor));
                break;

            case 1000:
                amount = "1000";
                textView_amount.setText(formatter.format(Double.parseDouble(amount.replaceAll(",",""))));
                editText_amount.setText(formatter.format(Double.parseDouble(amount.replaceAll(",",""))));

                button_500.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);
                button_1000.setBackgroundResource(R.drawable.bg_button_blue_solid_sharp);
                button_2000.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);

                button_500.setTextColor(getResources().getColor(R.color.fontBlackColor));
                button_1000.setTextColor(getResources().getColor(R.color.fontWhiteColor));
                button_2000.setTextColor(getResources().getColor(R.color.fontBlackColor));
                break;

            case 2000:
                amount = "2000";
                textView_amount.setText(formatter.format(Double.parseDouble(amount.replaceAll(",",""))));
                editText_amount.setText(formatter.format(Double.parseDouble(amount.replaceAll(",",""))));

                button_500.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);
                button_1000.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);
                button_2000.setBackgroundResource(R.drawable.bg_button_blue_solid_sharp);

                button_500.setTextColor(getResources().getColor(R.color.fontBlackColor));
                button_1000.setTextColor(getResources().getColor(R.color.fontBlackColor));
                button_2000.setTextColor(getResources().getColor(R.color.fontWhiteColor));
                break;

            case 0:
                // A blank field resets both the amount and the total display to zero.
                if (editText_amount.getText().toString().trim().equalsIgnoreCase("")) {
                    amount = "0.00";
                    textView_amount.setText(formatter.format(0.00));
                }
                else {
                    // A lone "." is kept as the amount but shown as 0.00, since Double.parseDouble
                    // rejects it; any other text is parsed after removing commas, so it must form
                    // a number.
                    amount = String.valueOf(editText_amount.getText().toString().replaceAll(",",""));
                    if (amount.equalsIgnoreCase(".")) {
                        textView_amount.setText(formatter.format(Double.parseDouble("0".replaceAll(",",""))));
                    }
                    else {
                        textView_amount.setText(formatter.format(Double.parseDouble(editText_amount.getText().toString().replaceAll(",",""))));
                    }
                }

                // Typed input clears every preset highlight: all three buttons return to outline
                // with black text.
                button_500.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);
                button_1000.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);
                button_2000.setBackgroundResource(R.drawable.bg_button_blue_outline_sharp);

                button_500.setTextColor(getResources().getColor(R.color.fontBlackColor));
                button_1000.setTextColor(getResources().getColor(R.color.fontBlackColor));
                button_2000.setTextColor(getResources().getColor(R.color.fontBlackColor));
                break;
        }
    }

    /**
     * Requests a payment link for the given customer and amount. On a success status the link in
     * data.link is loaded into the WebView, whose page events then drive the spinner and hide the
     * form; an error status shows the response's message and title in a dialog, and a transport
     * failure shows a fixed error code.
     */
    private void initAPITopUpFlutterWave (String internalCustomerID, String amount) {
        showProgress();

        String url = "/api/flutterwave-topup/topup";
        // Parameters are packed as key:value pairs joined by "||", for example
        // customer_id:42||topup_amount:500.00.
        String params = "customer_id:" + internalCustomerID + "||topup_amount:" + amount;

        // Launch API Call
        apiInterface.parseAPI(
                preference.getString("access_code"),
                preference.getString("key_base_url") + url,
                params,
                responce -> {
                    Timber.d("URL: " + url);
                    Timber.d("PARAMS: " + params);
                    Timber.d("RESPONSE: " + responce);
                    JsonReader jsreader = new JsonReader(new StringReader(responce));
                    // Lenient mode lets the reader accept JSON that is not strictly well formed;
                    // the result is read as an object with status, data, message and title
                    // members.
                    jsreader.setLenient(true);
                    JsonObject json = new JsonParser().parse(jsreader).getAsJsonObject();
                    String status = json.get("status").getAsString();
                    if (status.equals("success")) {
                        JsonObject data = json.get("data").getAsJsonObject();
                        String flutterURLLink = data.get("link").getAsString();
                        // WebView calls must run on the UI thread, so the load is posted there;
                        // the spinner stays up until onPageFinished hides it.
                        runOnUiThread(() -> webView.loadUrl(flutterURLLink));
                    }
                    else {
                        hideProgress();
                        showDialog_APIError("",
                                            "",
                                            true,
                                            json.get("message").getAsString(),
                                            json.get("title").getAsString(),
                                            "",
                                            "OK");
                    }
                    // Returning null completes the callback; no result is passed back to the
                    // caller.
                    return null;
                },
                failResponse -> {
                    hideProgress();
                    showDialog_APIError("",
                            "",
                            true,
                            "ED118",
                            "",
                            "OK");
                    return null;
                });
    }

    /**
     * Creates a wallet top-up record for the stored user with the current amount, then loads the
     * gateway page built from the returned customer and top-up ids. An error status brings back
     * the amount form and shows the server's message; a failure shows a fixed error code.
     */
    private void initAPITopUpWallet () {
        showProgress();

        String url = "/api/customer/wallet/topup/create";
        // The amount field is used as is, since setSelectedButtonAmount keeps it comma-free; the
        // description is sent empty.
        String params = "customer_id:" + preference.getString("user_id") + "||topup_status:1" + "||topup_amount:" + amount + "||description:";
        
        // Launch API Call
        apiInterface.parseAPI(
            preference.getString("access_code"),
            preference.getString("key_base_url") + url,
            params,
            responce -> {
                hideProgress();

                JsonReader jsreader = new JsonReader(new StringReader(responce));
                jsreader.setLenient(true);
                JsonObject json = new JsonParser().parse(jsreader).getAsJsonObject();
                String status = json.get("status").getAsString();
                if (status.equals("success")) {
                    JsonObject data = json.get("data").getAsJsonObject();
                    String customerID = data.get("customer_id").getAsString();
                    String topUpID = data.get("topup_id").getAsString();

                    // For example, customer 42 and top-up 7 give key_base_url +
                    // "/api/payment/gateway/interSwitch/topup?customer_id=42&topup_id=7".
                    String interswitchURL = preference.getString("key_base_url") + "/api/payment/gateway/interSwitch/topup?customer_id=" + customerID + "&topup_id=" + topUpID;
                    Timber.d("Interswitch URL: %s", interswitchURL);
                    runOnUiThread(() -> webView.loadUrl(interswitchURL));
                }
                else {
                    // The view changes for a rejected request are posted to the UI thread, putting
                    // the form back in place of the WebView.
                    runOnUiThread(() -> {
                        layout_input.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        showDialog_APIError("",
                                "",
                                true,
                                json.get("message").getAsString(),
                                json.get("title").getAsString(),
                                "",
                                "OK");
                    });
                }

                return null;
            },
            failResponce -> {
                runOnUiThread(() -> {
                    hideProgress();
                    Timber.d("RESPONSE (ERROR): %s", failResponce);
                    showDialog_APIError("",
                            "",
                            true,
                            "ED118",
                            "",
                            "OK");
                });
                return null;
            });
    }

    /**
     * Steps back one level per call: first through WebView history, then from a visible WebView
     * back to the amount form, and only when the form is already showing does it close the
     * activity.
     */
    private void initPreviousActivity () {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else if (webView.isShown()) {
            webView.setVisibility(View.GONE);
            layout_input.setVisibility(View.VISIBLE);
        }
        else {
            finish();
        }
    }

    @Override
    protected void onUpdateLocation (String latitude, String longitude) {

    }

    @Override
    protected void onDialogDismiss (String tag, String withCode) {
        // No dialog tag has a case, so dismissing any dialog does nothing here.
        switch (tag) {

        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initToolBar () {
        // Returning true on ACTION_DOWN is what lets the view receive the matching ACTION_UP,
        // where the pressed background is reset and the back step runs.
        LinearLayout_left.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
                    return true;

                case MotionEvent.ACTION_UP:
                    LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);

                    initPreviousActivity();

                    return true;
            }
            return false;
        });
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled on key release and consumed, so it follows the same stepwise path as
            // the toolbar arrow instead of closing the activity at once.
            case KeyEvent.KEYCODE_BACK:
                initPreviousActivity();
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Bridge exposed to page scripts as HtmlViewer; WebView calls its annotated methods on a
     * background thread, not the UI thread.
     */
    public class  MyJavaScriptInterface{

        private Context ctx;

        public MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }


        @JavascriptInterface
        public void showHTML(String html) {
        }

        public String stripHtml(String html) {
            // Converts html to plain text, dropping tags and markup.

            String returnedString = "";

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                returnedString = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
            }else{
                returnedString = Html.fromHtml(html).toString();
            }

            return returnedString;
        }
    }
}
