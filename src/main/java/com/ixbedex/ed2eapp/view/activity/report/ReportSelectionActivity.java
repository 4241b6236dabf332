/*
 * Shows one order's summary and its rider and merchant, parsed from JSON strings passed in as
 * intent extras, and opens ReportActivity to report either party. onCreate must run initData
 * before initGUI, because initGUI parses the strings initData stores and fills in the ids and
 * names the two report buttons later send. initGUI ends by asking the server for the order
 * details, and the reply's reported_dispute flags decide whether each report button or its
 * submitted label is shown. onResume repeats that request whenever orderID is non-empty, so the
 * flags refresh when the user comes back from a report. The toolbar's left area and the back key
 * both close the screen with a slide animation.
 */
package com.ixbedex.ed2eapp.view.activity.report;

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

import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.util.getLocalTimeStamp;
import com.ixbedex.ed2eapp.util.getOrderStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReportSelectionActivity extends BaseActivity {

	/**
	 * Created in onCreate; its parseAPI runs the order-details request and calls back with either
	 * the raw response or an error.
	 */
	ApiInterface apiInterface;
	/**
	 * Supplies the access code and the base URL that the order-details request is built from.
	 */
	AppPreference preference;

	@BindView(R.id.edfood_report_selection_toolbar_LinearLayout_left) LinearLayout LinearLayout_left;
	@BindView(R.id.edfood_report_selection_toolbar_LinearLayout_left_container) LinearLayout LinearLayout_left_container;

	@BindView(R.id.edfood_report_selection_textview_transaction_id) TextView textview_transaction_id;
	@BindView(R.id.edfood_report_selection_textview_status_date) TextView textview_status_date;
	@BindView(R.id.edfood_report_selection_textview_amount) TextView textview_amount;
	@BindView(R.id.edfood_report_selection_textview_payment_type) TextView textview_payment_type;

	@BindView(R.id.edfood_report_selection_layout_rider_info) LinearLayout layout_rider_info;
	@BindView(R.id.edfood_report_selection_layout_merchant_info) LinearLayout layout_merchant_info;

	@BindView(R.id.edfood_report_selection_textview_rider_name) TextView textview_rider_name;
	@BindView(R.id.edfood_report_selection_textview_rider_plate_no) TextView textview_rider_plate_no;
	@BindView(R.id.edfood_report_selection_button_report_rider) Button button_report_rider;

	@BindView(R.id.edfood_report_selection_imageview_merchant_picture) ImageView imageview_merchant_picture;
	@BindView(R.id.edfood_report_selection_textview_merchant_name) TextView textview_merchant_name;
	@BindView(R.id.edfood_report_selection_textview_merchant_address) TextView textview_merchant_address;
	@BindView(R.id.edfood_report_selection_button_report_merchant) Button button_report_merchant;

	@BindView(R.id.edfood_report_selection_textview_report_submitted_rider) TextView textview_report_submitted_rider;
	@BindView(R.id.edfood_report_selection_textview_report_submitted_merchant) TextView textview_report_submitted_merchant;

	/**
	 * Raw JSON strings taken from the intent; Bundle.getString gives null for a missing key, so
	 * every later check tests null as well as "" and "{}".
	 */
	private String orderData = "";
	private String riderData = "";
	private String merchantData = "";
	/**
	 * Ids filled in by initGUI and read when a report button is clicked and in onResume; each
	 * stays "" when its JSON is empty or fails to parse, and an empty orderID makes onResume skip
	 * the request.
	 */
	private String orderID = "";
	private String riderID = "";
	private String merchantID = "";
	/**
	 * Name and description lines shown for each party, kept so the click listeners can pass the
	 * same text to ReportActivity.
	 */
	private String riderName = "";
	private String riderDesc = "";
	private String merchantName = "";
	private String merchantDesc = "";
	private String disputeData = "";

	public static final String TAG = ReportSelectionActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edfood_report_selection);
		ButterKnife.bind(this);

		apiInterface = new ApiInterface();
		preference = AppPreference.getInstance(this);

		initData();
		initToolBar();
		initGUI();

	}

	/**
	 * With no extras at all, the four strings are forced to "" so initGUI takes its empty branches
	 * instead of parsing.
	 */
	private void initData() {
		Bundle data = getIntent().getExtras();
		if(data == null) {
			orderData = "";
			riderData = "";
			merchantData = "";
			disputeData = "";
		}else {
			orderData = data.getString("key_order_data");
			riderData = data.getString("key_rider_data");
			merchantData = data.getString("key_merchant_data");
			disputeData = data.getString("key_dispute_data");
		}

		Timber.d("orderData: " + orderData);
		Timber.d("riderData: " + riderData);
		Timber.d("merchantData: " + merchantData);
		Timber.d("disputeData: " + disputeData);

	}

	private void initGUI() {
		String orderId = "";
		String status = "";
		String statics = "";
		String booking_date = "";
		String payment_type = "";

		// Empty, null or "{}" order data leaves all five display strings as "", so the header
		// shows "ORDER # " with no number.
		if(orderData == null || orderData.equalsIgnoreCase("") || orderData.equalsIgnoreCase("{}")) {

		}else {
			try {
				JSONObject response = new JSONObject(orderData);
				JSONArray booked = response.getJSONArray("booked");
				// Only the first entry of booked is read; an empty array makes getJSONObject(0)
				// throw JSONException, which the outer catch swallows, leaving the defaults.
				for(int x = 0; x<1; x++) {
					JSONObject item = booked.getJSONObject(x);

					// ids and statuses may arrive either as strings or as numbers
					try {
						// A numeric id makes the String cast throw ClassCastException, so the
						// fallback reads it with getInt; for example, booked_id 1234 gives "1234"
						// either way. If getInt also fails, its JSONException reaches the outer
						// catch.
						orderId = "" + (String) item.get("booked_id");
						orderID = orderId;
					}catch(Exception e) {
						orderId = "" + item.getInt("booked_id");
						orderID = orderId;
					}

					try {
						status = "" + (String) item.get("booked_status");
					}catch(Exception e) {
						status = "" + item.getInt("booked_status");
					}

					// These fields must be strings; a missing key or another type throws and skips
					// every later assignment in this block, so the payment type and total then
					// stay "".
					booking_date = (String) item.get("booked_date");
					payment_type = (String) item.get("payment_type");

					JSONObject total = item.getJSONObject("food_total");
					statics = (String) total.get("total");
				}

			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
			}
		}

		textview_transaction_id.setText("ORDER # " + orderId);
		// getOrderStatus and getLocalTimeStamp receive these strings even when they are still "".
		textview_status_date.setText(new getOrderStatus(status).asString() + " - " + new getLocalTimeStamp(booking_date).asString());
		textview_amount.setText("" + statics);
		textview_payment_type.setText("" + payment_type);

		String first_name = "";
		String last_name = "";
		String plate_no = "";

		// Without rider data the panel is hidden, but the name line is still set, to a single
		// space joining the two empty parts.
		if(riderData == null || riderData.equalsIgnoreCase("") || riderData.equalsIgnoreCase("{}")) {
			layout_rider_info.setVisibility(View.GONE);
		}else {
			layout_rider_info.setVisibility(View.VISIBLE);

			try {
				JSONObject response = new JSONObject(riderData);
				JSONObject rider_info = response.getJSONObject("rider_info");

				try {
					riderID = "" + (String) rider_info.get("id");
				}catch(Exception e) {
					riderID = "" + rider_info.getInt("id");
				}

				first_name = (String) rider_info.get("first_name");
				last_name = (String) rider_info.get("last_name");
				plate_no = (String) rider_info.get("plate_no");

			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
			}
		}

		// For example, first_name "Ana" and last_name "Cruz" give "Ana Cruz"; the plate number
		// becomes the description.
		this.riderName = first_name + " " + last_name;
		this.riderDesc = "" + plate_no;

		textview_rider_name.setText(this.riderName);
		textview_rider_plate_no.setText(this.riderDesc);

		// These locals shadow the fields of the same name, so the fields are written through this
		// below.
		String merchantName = "";
		String merchantAddress = "";

		// Merchant data is a flat object, with id, restaurant_name and address at its top level,
		// unlike the rider's nested rider_info.
		if(merchantData == null || merchantData.equalsIgnoreCase("") || merchantData.equalsIgnoreCase("{}")) {
			layout_merchant_info.setVisibility(View.GONE);
		}else {
			layout_merchant_info.setVisibility(View.VISIBLE);

			try {
				JSONObject merchant_data = new JSONObject(merchantData);

				try {
					merchantID = "" + (String) merchant_data.get("id");
				}catch(Exception e) {
					merchantID = "" + merchant_data.getInt("id");
				}

				merchantName = (String) merchant_data.get("restaurant_name");
				merchantAddress = (String) merchant_data.get("address");

			} catch (JSONException | ClassCastException e) {
				e.printStackTrace();
			}
		}

		merchantName = "" + merchantName;
		merchantAddress = "" + merchantAddress;

		this.merchantName = merchantName;
		this.merchantDesc = merchantAddress;

		textview_merchant_name.setText(merchantName);
		textview_merchant_address.setText(merchantAddress);

		// The listener reads orderID, riderID and the name fields when it is clicked, not when it
		// is registered, so it sends whatever initGUI last stored.
		button_report_rider.setOnClickListener((view) -> {
			Intent intent = new Intent(getContext(), ReportActivity.class);
			intent.putExtra("order_id", orderID);
			// The dispute type tells ReportActivity which party the id belongs to: RIDER here,
			// RESTAURANT for the merchant button.
			intent.putExtra("key_dispute_type", "RIDER");
			intent.putExtra("id", riderID);
			intent.putExtra("key_reported_name", this.riderName);
			intent.putExtra("key_reported_desc", this.riderDesc);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		});

		button_report_merchant.setOnClickListener((view) -> {
			Intent intent = new Intent(getContext(), ReportActivity.class);
			intent.putExtra("order_id", orderID);
			intent.putExtra("key_dispute_type", "RESTAURANT");
			intent.putExtra("id", merchantID);
			intent.putExtra("key_reported_name", this.merchantName);
			intent.putExtra("key_reported_desc", this.merchantDesc);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		});

		// Runs with whatever orderID parsing produced, including "" when the order data was empty
		// or failed; on first launch onResume then sends the same request again.
		initAPIGetOrderDetails(orderID);

	}

	/**
	 * Shows progress, posts booked_id to the history details endpoint, and sets each party's
	 * report button or submitted label from the reply's reported_dispute flags.
	 */
	private void initAPIGetOrderDetails(String order_id) {
		showProgress();
		String api = "";
		String info = "";
		String params = "";

		api = preference.getString("access_code");
		info = preference.getString("key_base_url") + "/api/customer/history/details";
		// The parameter is passed as a single "key:value" string, for example "booked_id:1234".
		params = "booked_id" + ":" + order_id;

		apiInterface.parseAPI(api, info, params, (response) -> {
			hideProgress();
			JsonReader jsonReader = new JsonReader(new StringReader(response));
			// Lenient Gson parsing is used only to read status; the full body is parsed again with
			// org.json to reach the booked array.
			jsonReader.setLenient(true);
			JsonElement jsonElement = new JsonParser().parse(jsonReader);
			JsonObject json = jsonElement.getAsJsonObject();
			String order_status = json.get("status").getAsString();

			if(order_status.equals("success")) {

				try {
					JSONObject response_data = new JSONObject(response);
					JSONArray booked = response_data.getJSONArray("booked");
					for(int x = 0; x<1; x++) {
						JSONObject item = booked.getJSONObject(x);

						JSONObject reported_dispute = item.getJSONObject("reported_dispute");
						// A flag of 1 means a report already exists, so the label replaces the
						// button; any other value, 0 included, shows the button. Visibility
						// changes go through runOnUiThread, so they apply on the UI thread
						// whichever thread delivers the callback.
						int rider = reported_dispute.getInt("rider");
						int resto = reported_dispute.getInt("restaurant");

						if(rider == 1) {
							runOnUiThread(() -> {
								textview_report_submitted_rider.setVisibility(View.VISIBLE);
								button_report_rider.setVisibility(View.GONE);
							});
						}else {
							runOnUiThread(() -> {
								textview_report_submitted_rider.setVisibility(View.GONE);
								button_report_rider.setVisibility(View.VISIBLE);
							});
						}

						if(resto == 1) {
							runOnUiThread(() -> {
								textview_report_submitted_merchant.setVisibility(View.VISIBLE);
								button_report_merchant.setVisibility(View.GONE);
							});
						}else {
							runOnUiThread(() -> {
								textview_report_submitted_merchant.setVisibility(View.GONE);
								button_report_merchant.setVisibility(View.VISIBLE);
							});
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
					textview_report_submitted_rider.setVisibility(View.GONE);
					button_report_rider.setVisibility(View.VISIBLE);
					textview_report_submitted_merchant.setVisibility(View.GONE);
					button_report_merchant.setVisibility(View.VISIBLE);
				}

			}else {
				String message = json.get("message").getAsString();

				String title = json.get("title").getAsString();
				// Any status other than "success" resets both parties to their report buttons.
				runOnUiThread(() -> {
					textview_report_submitted_rider.setVisibility(View.GONE);
					button_report_rider.setVisibility(View.VISIBLE);
					textview_report_submitted_merchant.setVisibility(View.GONE);
					button_report_merchant.setVisibility(View.VISIBLE);
				});
			}

			return null;
		}, (responseError) -> {
			// On a request error both buttons are shown, so reporting is still possible when the
			// lookup fails.
			hideProgress();
			Timber.d("RESPONSE (ERROR):" + responseError);
			runOnUiThread(() -> {
				textview_report_submitted_rider.setVisibility(View.GONE);
				button_report_rider.setVisibility(View.VISIBLE);
				textview_report_submitted_merchant.setVisibility(View.GONE);
				button_report_merchant.setVisibility(View.VISIBLE);
			});
			return null;
		});

	}

	private void initDisputeChecker() {

		if(disputeData == null || disputeData.equalsIgnoreCase("") || disputeData.equalsIgnoreCase("{}")) {
			textview_report_submitted_rider.setVisibility(View.GONE);
			button_report_rider.setVisibility(View.VISIBLE);

			textview_report_submitted_merchant.setVisibility(View.GONE);
			button_report_merchant.setVisibility(View.VISIBLE);

		}else {
			try {

				JSONObject response = new JSONObject(disputeData);

				int rider = response.getInt("rider");
				int resto = response.getInt("restaurant");

				if(rider == 1) {
					textview_report_submitted_rider.setVisibility(View.VISIBLE);
					button_report_rider.setVisibility(View.GONE);
				}else {
					textview_report_submitted_rider.setVisibility(View.GONE);
					button_report_rider.setVisibility(View.VISIBLE);
				}

				if(resto == 1) {
					textview_report_submitted_merchant.setVisibility(View.VISIBLE);
					button_report_merchant.setVisibility(View.GONE);
				}else {
					textview_report_submitted_merchant.setVisibility(View.GONE);
					button_report_merchant.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();

				textview_report_submitted_rider.setVisibility(View.GONE);
				button_report_rider.setVisibility(View.VISIBLE);

				textview_report_submitted_merchant.setVisibility(View.GONE);
				button_report_merchant.setVisibility(View.VISIBLE);

			}
		}

	}

	/**
	 * Closes this screen with the reverse of the slide used when ReportActivity is opened.
	 */
	private void initPreviousActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onUpdateLocation(String latitude, String longitude) {

	}

	@Override
	protected void onDialogDismiss(String tag, String callback_id) {
		switch(tag) {
			case "button_ok":
				break;
		}
	}

	@Override
	protected void onResume() {

		// orderID is "" until initGUI has parsed an order, so no request is made without one.
		String orderId = orderID;

		if(orderId == null || orderId.equalsIgnoreCase("") || orderId.equalsIgnoreCase("{}")) {

		}else {
			initAPIGetOrderDetails(orderId);
		}

		super.onResume();
	}

	private void initToolBar() {

		// Returning true for ACTION_DOWN is what lets the view receive the later ACTION_UP; other
		// actions return false and are left to the view.
		LinearLayout_left.setOnTouchListener((view, motionEvent) -> {

			switch (motionEvent.getAction()) {

				case MotionEvent.ACTION_DOWN:
					LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
					break;

				// The screen closes on release, not on press, after the normal background is
				// restored.
				case MotionEvent.ACTION_UP:
					LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
					initPreviousActivity();
					break;

				default:
					return false;
			}
			return true;

		});

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
			// Handling back on key-up and returning true stops the default back handling from also
			// running, so the custom exit animation is used.
			case KeyEvent.KEYCODE_BACK:
				initPreviousActivity();
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
