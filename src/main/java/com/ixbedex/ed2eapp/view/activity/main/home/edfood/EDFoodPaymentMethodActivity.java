/*
 * Lets the user pick how to pay for an already booked food order, confirms the choice, and tells
 * the server the order is placed. initData copies the booking id, total, notes and country from
 * the intent extras. The place-order button opens a confirmation dialog whose tag depends on the
 * checked radio button. onDialogDismiss maps that tag to a payment type and calls
 * initUpdateOrderStatus. On a "success" reply, that method logs an event, puts the booking id at
 * the front of a JSON list kept in preferences, and opens the success screen in place of this one.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edfood;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;

import timber.log.Timber;

public class EDFoodPaymentMethodActivity extends BaseActivity {

  public static final String TAG = EDFoodPaymentMethodActivity.class.getSimpleName();

  /**
   * Filled by initData; a key missing from a present bundle leaves null here, and "" is used only
   * when the intent has no extras at all.
   */
  private String bookedID, total, specialNotes, country;

  ApiInterface apiInterface;
  AppPreference preference;

  @BindView(R.id.edfood_payment_method_toolbar_LinearLayout_left)
  LinearLayout LinearLayout_left;

  @BindView(R.id.edfood_payment_method_toolbar_LinearLayout_left_container)
  LinearLayout LinearLayout_left_container;

  @BindView(R.id.edfood_payment_method_radioButton_creditCard)
  RadioButton radioButton_creditCard;

  @BindView(R.id.edfood_payment_method_radioButton_COD)
  RadioButton radioButton_COD;

  @BindView(R.id.edfood_payment_method_radioButton_edcredits)
  RadioButton radioButton_edcredits;

  @BindView(R.id.edfood_payment_method_button_place_order)
  Button button_place_order;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edfood_payment_method);

    // Binding must come before initToolBar and initGUI, which attach listeners to the bound view
    // fields.
    ButterKnife.bind(this);
    apiInterface = new ApiInterface();
    preference = AppPreference.getInstance(this);

    initToolBar();
    initData();
    initGUI();
  }

  private void initData() {
    Bundle extras = getIntent().getExtras();

    if (extras == null) {
      bookedID = "";
      total = "";
      specialNotes = "";
      country = "";
    } else {
      bookedID = extras.getString("booked_id");
      total = extras.getString("total");
      specialNotes = extras.getString("special_notes");
      country = extras.getString("country");
    }
  }

  private void initGUI() {
    // Which radio button is checked, and the value of total, are read when the button is clicked,
    // not when the listener is set.
    button_place_order.setOnClickListener(
        view -> {
          if (radioButton_COD.isChecked()) {
            // The dialog tags here must match the cases in onDialogDismiss, which turn them into
            // payment type "1", "2" or "3". Any state other than COD or card checked gets the
            // EDPAY dialog.
            // String.replace is used rather than String.format, so a '%' inside total is not read
            // as a format spec.
            showDialog_main(
                "",
                "tag_place_order_yes_cod",
                true,
                "Cash on Delivery / POS Payment",
                "Are you sure you want to pay %s with your Cash on Delivery / POS?".replace("%s", total),
                "No",
                "Yes");
          } else if (radioButton_creditCard.isChecked()) {
            showDialog_main(
                "",
                "tag_place_order_yes_card",
                true,
                "Credit Card / Debit Card Payment",
                "Are you sure you want to pay %s with your Credit Card / Debit Card?".replace("%s", total),
                "No",
                "Yes");
          } else {
            showDialog_main(
                "",
                "tag_place_order_yes_edcredits",
                true,
                "EDPAY Payment",
                "Are you sure you want to pay %s with your EDPAY?".replace("%s", total),
                "No",
                "Yes");
          }
        });
  }

  /**
   * Sends every field as one "key:value||key:value" string; bookedId "42", countryName "X",
   * approverId "7", paymentType "1" gives
   * "booked_id:42||country_name:X||booked_status:1||approver_id:7||payment_type:1".
   */
  private void initUpdateOrderStatus(
      String bookedId, String countryName, String approverId, String paymentType) {
    // Each of the two callbacks below calls hideProgress before anything else, so the spinner
    // closes on both success and failure.
    showProgress();

    apiInterface.parseAPI(
        preference.getString("access_code"),
        preference.getString("key_base_url") + "/api/booked/customer/order/status/update",
        "booked_id:" + bookedId
            + "||country_name:" + countryName
            + "||booked_status:1||approver_id:" + approverId
            + "||payment_type:" + paymentType,
        response -> {
          hideProgress();

          JsonReader reader = new JsonReader(new StringReader(response));
          // Lenient mode lets the parser accept loosely formed JSON, but the reply must still be
          // an object for getAsJsonObject to succeed.
          reader.setLenient(true);

          JsonElement element = new JsonParser().parse(reader);
          JsonObject object = element.getAsJsonObject();

          // Any status other than "success" leads to the server's message and title dialog in the
          // else branch.
          if (object.get("status").getAsString().equals("success")) {
            // The stored user_data must be a JSON object with string first_name and last_name,
            // which go only into the logged event.
            JsonElement userDataElement =
                new JsonParser().parse(preference.getString("user_data"));

            JsonObject userObject = userDataElement.getAsJsonObject();

            Bundle bundle = new Bundle();
            bundle.putString("customer_id", preference.getString("user_id"));
            bundle.putString("booked_id", bookedId);
            bundle.putString("first_name", userObject.get("first_name").getAsString());
            bundle.putString("last_name", userObject.get("last_name").getAsString());
            // total comes from the intent extra read in initData, not from the server reply.
            bundle.putString("total", total);

            logFBEvent("EDFood Place Order", bundle);

            // Turns the type back into a label: "1" gives Cash on Delivery / POS, "2" gives EDPAY,
            // and any other value (here only "3") gives the card label.
            String paymentName =
                paymentType.equals("1")
                    ? "Cash on Delivery / POS"
                    : paymentType.equals("2") ? "EDPAY" : "Credit Card / Debit Card";

            // The new booking goes first, followed by the previously stored ones
            if (!preference.getString("pref_jinxnotif_bookedid", "").isEmpty()) {
              // The stored value must be a JSON array of objects, and each one is copied after the
              // new entry; stored [{"booked_id":"5"}] with new id "9" becomes [{"booked_id":"9"},
              // {"booked_id":"5"}]. Ids are not compared, so one id can be stored twice.
              JsonArray array =
                  new JsonParser()
                      .parse(preference.getString("pref_jinxnotif_bookedid"))
                      .getAsJsonArray();

              ArrayList<JsonObject> objList = new ArrayList<>();

              JsonObject bookedObj = new JsonObject();
              bookedObj.addProperty("booked_id", bookedId);

              objList.add(bookedObj);

              for (int i = 0; i < array.size(); i++) {
                objList.add(array.get(i).getAsJsonObject());
              }

              // ArrayList.toString joins the objects with ", ", which is still a valid JSON array
              // when this key is parsed on the next order.
              preference.putString("pref_jinxnotif_bookedid", objList.toString());
            } else {
              ArrayList<JsonObject> objList = new ArrayList<>();

              JsonObject bookedObj = new JsonObject();
              bookedObj.addProperty("booked_id", bookedId);

              objList.add(bookedObj);

              preference.putString("pref_jinxnotif_bookedid", objList.toString());
            }

            Intent mIntent = new Intent(this, EDFoodOrderSuccessActivity.class);
            // finish() right after startActivity removes this screen, so Back from the success
            // screen does not return to payment selection.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mIntent.putExtra("booked_id", bookedId);
            mIntent.putExtra("total", total);
            mIntent.putExtra("payment_method", paymentName);
            mIntent.putExtra("special_notes", specialNotes);
            startActivity(mIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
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
          // The callback signature needs a return value, so null is returned on both paths.
          return null;
        },
        error -> {
          hideProgress();
          // A failed request shows the fixed code "ED118" instead of text from the server.
          showDialog_APIError("", "", true, "ED118", "", "OK");
          return null;
        });
  }

  /**
   * Shared by the toolbar touch handler and the Back key, so both leave with the same reverse
   * slide animation.
   */
  private void initPreviousActivity() {
    finish();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  protected void onUpdateLocation(String latitude, String longtitude) {}

  @Override
  protected void onDialogDismiss(String tag, String input) {
    // Only the three confirmation tags send the request; any other tag does nothing.
    switch (tag) {
      case "tag_place_order_yes_cod":
        // The logged-in user's id from preferences is sent as approver_id for all three payment
        // types.
        initUpdateOrderStatus(bookedID, country, preference.getString("user_id"), "1");
        break;
      case "tag_place_order_yes_edcredits":
        initUpdateOrderStatus(bookedID, country, preference.getString("user_id"), "2");
        break;
      case "tag_place_order_yes_card":
        initUpdateOrderStatus(bookedID, country, preference.getString("user_id"), "3");
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Timber.i("onActivityResult %s", resultCode);
    // Only RESULT_OK closes this screen; other result codes are only logged.
    if (resultCode == RESULT_OK) {
      Timber.i(data.getStringExtra("result"));
      finish();
    }
  }

  private void initToolBar() {
    LinearLayout_left.setOnTouchListener(
        (view, event) -> {
          // ACTION_DOWN must return true or the view gets no ACTION_UP; UP restores the normal
          // background and leaves, and other actions return false.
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
        // Returning true keeps the default Back handling from also running.
        initPreviousActivity();
        return true;
    }
    return super.onKeyUp(keyCode, event);
  }
}
