/*
 * Shows one offline merchant's details and leads on to the amount entry screen. onCreate reads the
 * merchant id from the intent, and initGUI requests the details and wires the pay button. A
 * "success" reply stores the merchant's data object as JSON text in mData and fills the views on
 * the UI thread. Pressing pay passes that JSON text on and closes this screen; if pressed before
 * the reply arrives, it passes "".
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import timber.log.Timber;

public class EDPayMerchantDetailsActivity extends BaseActivity {

  public static final String TAG = EDPayMerchantDetailsActivity.class.getSimpleName();

  @BindView(R.id.edpay_merchant_details_toolbar_LinearLayout_left)
  LinearLayout LinearLayout_left;

  @BindView(R.id.edpay_merchant_details_toolbar_LinearLayout_left_container)
  LinearLayout LinearLayout_left_container;

  @BindView(R.id.edpay_merchant_details_imageView_merchant_logo)
  ImageView imageview_merchant_logo;

  @BindView(R.id.edpay_merchant_details_textView_name)
  TextView textview_name;

  @BindView(R.id.edpay_merchant_details_textView_products)
  TextView textview_products;

  @BindView(R.id.edpay_merchant_details_textView_description)
  TextView textview_desc;

  @BindView(R.id.edpay_merchant_details_textView_business_address)
  TextView textview_business_address;

  @BindView(R.id.edpay_merchant_details_btn_pay)
  Button button_pay;

  ApiInterface apiInterface;
  AppPreference preference;

  /**
   * merchantID becomes null if the intent has extras but no "id"; mData stays "" until a
   * successful reply is stored.
   */
  private String merchantID = "";
  private String mData = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edpay_merchant_details);

    ButterKnife.bind(this);
    apiInterface = new ApiInterface();
    preference = AppPreference.getInstance(this);

    // initData must run before initGUI, because initGUI starts the request that sends merchantID.
    initData();
    initToolBar();
    initGUI();
  }

  private void initData() {
    Bundle extras = getIntent().getExtras();

    if (extras == null) {
      merchantID = "";
    } else {
      merchantID = extras.getString("id");
    }
  }

  private void initGUI() {
    initAPIGetMerchantDetails();

    button_pay.setOnClickListener(
        new OnSingleClickListener() {
          @Override
          public void onSingleClick(View v) {
            Intent intent = new Intent(EDPayMerchantDetailsActivity.this, EDPayInputAmountActivity.class);
            intent.putExtra("data", mData);
            startActivity(intent);
            // This screen closes as the amount screen opens, so Back from there does not return
            // here.
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
          }
        });
  }

  private void initAPIGetMerchantDetails() {
    showProgress();

    apiInterface.parseAPI(
        preference.getString("access_code"),
        preference.getString("key_base_url") + "/api/edpay/offline-merchant/merchant",
        "offline_merchant_id:" + merchantID,
        response -> {
          hideProgress();

          Timber.d("URL: " + "/api/edpay/offline-merchant/merchant");
          Timber.d("PARAMS: " + "offline_merchant_id: " + merchantID);
          Timber.d("RESPONSE: " + response);

          JsonReader reader = new JsonReader(new StringReader(response));
          reader.setLenient(true);
          JsonParser parser = new JsonParser();

          JsonObject object = parser.parse(reader).getAsJsonObject();

          if (object.get("status").getAsString().equals("success")) {
            JsonObject dataObj = object.get("data").getAsJsonObject();

            // The whole data object is kept as JSON text so the next screen gets every merchant
            // field, not just those shown here.
            mData = dataObj.toString();
            // trade_name and business_address are read without a guard, unlike the two optional
            // fields below.
            String merchantName = dataObj.get("trade_name").getAsString();
            String merchantProductServices = "";
            String merchantDescription = "";
            String merchantAddress = dataObj.get("business_address").getAsString();

            // Product services and description are optional
            try {
              // A missing key makes get return null and a JSON null makes getAsString throw; both
              // end in the catch, so the value stays "".
              merchantProductServices += dataObj.get("product_services").getAsString();
            } catch (Exception e) {
            }

            try {
              merchantDescription += dataObj.get("description").getAsString();
            } catch (Exception e) {
            }

            // Copied into locals that never change so the lambda can capture them; the originals
            // are reassigned by += and cannot be.
            String productServices = merchantProductServices;
            String description = merchantDescription;

            // runOnUiThread runs the block at once when already on the main thread and otherwise
            // posts it there.
            runOnUiThread(
                () -> {
                  // toString on a JSON element keeps the quotes of a string and prints "null" or
                  // "{}" for null or empty values, so only a real value reaches the image load.
                  if (dataObj.get("shop_facade") != null
                      && !dataObj.get("shop_facade").toString().equalsIgnoreCase("")
                      && !dataObj.get("shop_facade").toString().equalsIgnoreCase("{}")
                      && !dataObj.get("shop_facade").toString().equalsIgnoreCase("null")) {

                    // Removes the quotes kept by toString, so "\"a.png\"" becomes a.png before it
                    // is loaded.
                    String mImage = dataObj.get("shop_facade").toString().replaceAll("\"", "");

                    Glide.with(this).load(mImage).into(imageview_merchant_logo);
                  } else {
                    Glide.with(this)
                        .load(R.drawable.ic_default_merchant)
                        .into(imageview_merchant_logo);
                  }

                  textview_name.setText("" + merchantName);
                  textview_products.setText("" + productServices);
                  textview_desc.setText("" + description);
                  // The label text is joined directly to the address, with no separator added.
                  textview_business_address.setText(
                      getResources().getString(R.string.label_address) + merchantAddress);
                });
          } else {
            showDialog_APIError(
                "",
                "",
                true,
                object.get("message").getAsString(),
                object.get("title").getAsString(),
                "",
                "OK");
          }
          return null;
        },
        error -> {
          hideProgress();
          // Any failed request shows the fixed code "ED118".
          showDialog_APIError("", "", true, "ED118", "", "OK");
          return null;
        });
  }

  private void initPreviousActivity() {
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  protected void onUpdateLocation(String latitude, String longtitude) {}

  @Override
  protected void onDialogDismiss(String tag, String input) {}

  private void initToolBar() {
    // Shows the pressed background on ACTION_DOWN and goes back on ACTION_UP; returning true for
    // DOWN is what lets UP arrive.
    LinearLayout_left.setOnTouchListener(
        (view, event) -> {
          switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
              LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
              initPreviousActivity();

              return true;
            case MotionEvent.ACTION_DOWN:
              LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
              return true;
          }
          return false;
        });
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back leaves with the same reverse slide as the toolbar, and returning true skips the
        // default handling.
        initPreviousActivity();
        return true;
    }
    return super.onKeyUp(keyCode, event);
  }
}
