/*
 * Runs the phone-number OTP step. On start it reads the number, customer id and previous-page flag
 * from the intent, sends an SMS code at once, and then verifies the six-digit PIN the user types
 * or submits. Sending and verifying go through ApiInterface.parseAPI, which takes "key:value"
 * pairs joined by "||". Each successful send starts a 60-second countdown on the SMS or call
 * button, and a failed send re-enables that button. The previous-page flag ("registration",
 * "login" or other) decides which dialog appears after verification and where back navigation
 * leads, and onDialogDismiss finishes those routes.
 */
package com.ixbedex.ed2eapp.view.activity.otp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.chaos.view.PinView;
import com.ixbedex.ed2eapp.ApiInterface;
import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.base.BaseActivity;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

import kotlin.Unit;

public class OTPActivity extends BaseActivity {
	public static final String TAG = OTPActivity.class.getSimpleName();
	/**
	 * Countdown length in milliseconds (60 s) for each resend timer; ticks fire every 1000 ms.
	 */
	public static final int OTP_TIME = 60000;
	/**
	 * Seconds left on each countdown. They are static, so they are shared by all instances. They
	 * are reset to 60 when a resend is requested and to 0 when a send fails.
	 */
	public static long timerCountSMS = 60, timerCountCall = 60;


	AppPreference preference;
	ApiInterface apiInterface;

	@BindView(R.id.otp_account_LinearLayout_left)
	LinearLayout LinearLayout_left;
	@BindView(R.id.otp_account_LinearLayout_left_container)
	LinearLayout LinearLayout_left_container;
	@BindView(R.id.otp_layout_submit_otp)
	LinearLayout layout_submit_otp;
	@BindView(R.id.otp_layout_request_otp)
	LinearLayout layout_resend_otp;
	@BindView(R.id.otp_pinview)
	PinView pinview;
	@BindView(R.id.otp_textView_timer)
	TextView textView_timer;
	@BindView(R.id.otp_button_submit_otp)
	Button button_submit;
	@BindView(R.id.otp_button_requestviacall)
	Button button_request_call;
	@BindView(R.id.otp_button_resendviasms)
	Button button_resend_sms;

	/**
	 * Filled by initData from the intent extras. mobileNumber can become null if the extras lack
	 * it, and initGUI checks for that.
	 */
	private String mobileNumber = "", customerID = "", prevPage = "";
	/**
	 * Kept so onDestroy can cancel running countdowns; each is replaced whenever a new send
	 * succeeds.
	 */
	private CountDownTimer timerSMS, timerCall;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otp);
		// Views must be bound before initToolBar and initGUI, which set listeners on them.
		ButterKnife.bind(OTPActivity.this);
		apiInterface = new ApiInterface();
		// Supplies the base URL and access code for every API call in this screen.
		preference = AppPreference.getInstance(OTPActivity.this);

		initData();
		initToolBar();
		initGUI();


	}

	private void initData() {
		Bundle b = getIntent().getExtras();
		if (b == null) {
			mobileNumber = "";
			customerID = "";
			prevPage = "";
		} else {
			mobileNumber = b.getString("mobile_number");
			customerID = b.getString("key_cust_id");
			// prevPage defaults to "" so the equalsIgnoreCase checks later never run on a missing
			// key.
			prevPage = b.getString("key_prev_page", "");
		}
	}

	private void initGUI() {

		// The submit layout starts hidden and the resend layout visible.
		layout_submit_otp.setVisibility(View.GONE);
		layout_resend_otp.setVisibility(View.VISIBLE);

		button_request_call.setEnabled(true);
		// SMS resend starts disabled because an SMS is sent immediately below, and its countdown
		// or failure re-enables the button.
		button_resend_sms.setEnabled(false);

		textView_timer.setOnClickListener(v -> {
		});

		button_request_call.setOnClickListener(v -> {
			// Resetting the count and passing false disables the button and triggers a send with
			// otp_type "1" through updateButtonCall.
			timerCountCall = 60;
			updateButtonCall(false);
		});

		button_resend_sms.setOnClickListener(v -> {
			timerCountSMS = 60;
			updateButtonSMS(false);
		});


		button_submit.setOnClickListener(v -> {

			// The PIN is trimmed before its length is checked, so fewer than 6 real characters
			// shows the missing-field dialog instead of calling the server.
			if (pinview.getText().toString().trim().length() < 6) {
				showDialog_main("", "", true,
						getResources().getString(R.string.dialog_missing_field_title),
						getResources().getString(R.string.dialog_missing_field_message),
						"",
						"OK");
			} else {
				initAPICheckOTP(mobileNumber, pinview.getText().toString().trim());
			}

		});

		// With no number there is nothing to send, so only an error dialog is shown and no
		// countdown starts.
		if (mobileNumber != null && !mobileNumber.equalsIgnoreCase("")) {
			initAPISendOTP(mobileNumber, "0");
		} else {
			showDialog_APIError("", "tag_button_ok", true,
					"ED72",
					"",
					"OK");
		}

		pinview.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Auto-submits as soon as the trimmed PIN reaches 6 characters, so the user need
				// not press submit.
				if (pinview.getText().toString().trim().length() >= 6) {
					if (pinview.getText().toString().trim().length() < 6) {
						showDialog_main("", "", true,
								getResources().getString(R.string.dialog_missing_field_title),
								getResources().getString(R.string.dialog_missing_field_message),
								"",
								"OK");
					} else {
						initAPICheckOTP(mobileNumber, pinview.getText().toString().trim());
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}


	private void initAPICheckOTP(String mobileNumber, String otpCode) {
		showProgress();
		String url = preference.getString("key_base_url") + "/api/customer/otp/register/verify";
		// For example, number 12345 and PIN 654321 give "mobile_number:12345||otp_code:654321".
		String jsonParam = "mobile_number:" + mobileNumber +
				"||otp_code:" + otpCode;

		apiInterface.parseAPI(preference.getString("access_code"),
				url, jsonParam,
				(responseJson) -> {
					hideProgress();
					JsonReader reader = new JsonReader(new StringReader(responseJson));
					// Lenient parsing accepts responses that are not strictly valid JSON.
					reader.setLenient(true);
					JsonParser parser = new JsonParser();
					JsonObject JsonResult = parser.parse(reader).getAsJsonObject();

					if (JsonResult.get("status").getAsString().equals("success")) {

						// Registration shows a success dialog whose dismissal, handled in
						// onDialogDismiss, opens CreateMPinActivity with the customer id.
						if (prevPage.equalsIgnoreCase("registration")) {
							showDialog_main("", "tag_register_success_button_ok", false,
									getResources().getString(R.string.dialog_registration_success_title),
									getResources().getString(R.string.dialog_registration_success_message),
									"",
									"OK");
						} else if (prevPage.equalsIgnoreCase("login")) {
							// Login shows the server's message, and its dismissal opens
							// Login1Activity with the number.
							showDialog_main("", "tag_register_success_button_ok", false,
									"OTP Verified",
									JsonResult.get("message").getAsString(),
									"",
									"OK");
						} else {
							// Any other origin goes straight to Login1Activity with every '+'
							// removed from the number, so "+12345" becomes "12345".
							Intent intent = new Intent(OTPActivity.this, Login1Activity.class);
							intent.putExtra("mobile_number", mobileNumber.replaceAll("\\+",""));
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.slide_in_right,
									R.anim.slide_out_left);
						}

					} else {
						// On a non-success status, the server's own message and title are shown.
						showDialog_APIError("", "", true,
								JsonResult.get("message").getAsString(),
								JsonResult.get("title").getAsString(),
								"",
								"OK");
					}

					// Returns null as the callback's result; nothing here reads it.
					return null;
				},
				err -> {
					hideProgress();
					showDialog_APIError("", "", true,
							"ED118",
							"",
							"OK");
					return null;
				}
		);
	}

	/**
	 * otpType "0" requests an SMS and any other value a call. The same value picks which timer
	 * starts or which button is re-enabled afterwards.
	 */
	private void initAPISendOTP(String mobileNumber, String otpType) {
		showProgress();
		String url = preference.getString("key_base_url") + "/api/customer/revise/otp/register/resend";
		String jsonParam = "mobile_number:" + mobileNumber +
				"||otp_type:" + otpType;

		apiInterface.parseAPI(preference.getString("access_code"),
				url,
				jsonParam,
				(responsJson)->{
					hideProgress();
					JsonReader reader = new JsonReader(new StringReader(responsJson));
					reader.setLenient(true);
					JsonParser parser = new JsonParser();
					JsonObject JsonResult = parser.parse(reader).getAsJsonObject();

					if (JsonResult.get("status").getAsString().equals("success")) {
						// A successful send starts the countdown that keeps the matching button
						// disabled until it finishes.
						if (otpType.equalsIgnoreCase("0")) {
							startTimerSMS();
						} else {
							startTimerCall();
						}
					} else {
						if (otpType.equalsIgnoreCase("0")) {
							// On a failed send the count is zeroed and the button re-enabled so
							// the user can retry right away.
							timerCountSMS = 0;
							updateButtonSMS(true);
						}else{
							timerCountCall = 0;
							updateButtonCall(true);
						}

						showDialog_APIError("", "", true,
								JsonResult.get("message").getAsString(),
								JsonResult.get("title").getAsString(),
								"",
								"OK");
					}

					return null;
				},
				error -> {
					hideProgress();
					// A transport error is handled like a failed status, plus a generic error
					// dialog.
					if (otpType.equalsIgnoreCase("0")) {
						timerCountSMS = 0;
						updateButtonSMS(true);
					}else{
						timerCountCall = 0;
						updateButtonCall(true);
					}

					showDialog_APIError("", "", true,
							"ED118",
							"",
							"OK");

					return null;
				});
	}

	/**
	 * Passing true restores the plain label and enables the button. Passing false disables it and
	 * sends a new SMS code, so the countdown only starts once that send succeeds.
	 */
	private void updateButtonSMS(boolean isReady){
		// Runs on the UI thread because API callbacks and timers both call into here and the code
		// touches views.
		runOnUiThread(()->{
			if (isReady){
				button_resend_sms.setText(getResources().getString(R.string.button_resend_via_sms));
				button_resend_sms.setEnabled(true);
			}else{
				button_resend_sms.setEnabled(false);
				initAPISendOTP(mobileNumber, "0");
			}
		});

	}

	private void startTimerSMS() {
		runOnUiThread(() -> {
			// Created inside runOnUiThread, so its ticks run on the UI thread and may update the
			// button text.
			timerSMS = new CountDownTimer(OTP_TIME, 1000) {
				@Override
				public void onTick(long l) {
					// Converts remaining milliseconds to whole seconds and pads one digit with a
					// zero. For example, 8500 ms gives 8, shown as "(00:08)".
					timerCountSMS = l / 1000;
					String txt;
					if (String.valueOf(timerCountSMS).length() == 1) {
						txt = "0" + timerCountSMS;
					} else {
						txt = timerCountSMS + "";
					}
					button_resend_sms.setText(getResources().getString(R.string.button_resend_via_sms) + " (00:" + txt + ")");
				}

				@Override
				public void onFinish() {
					// When the countdown ends, the SMS button is re-enabled with its plain label.
					updateButtonSMS(true);
				}
			}.start();
		});

	}

	/**
	 * Same as updateButtonSMS but for the call button: false disables it and requests a call code
	 * with otp_type "1".
	 */
	private void updateButtonCall(boolean isReady){
		runOnUiThread(()->{
			if (isReady){
				button_request_call.setText(getResources().getString(R.string.button_request_via_call));
				button_request_call.setEnabled(true);
			}else{
				button_request_call.setEnabled(false);
				initAPISendOTP(mobileNumber, "1");
			}
		});

	}

	private void startTimerCall() {
		runOnUiThread(() -> {
			// Mirrors startTimerSMS for the call button, with the same 60 s length and one-second
			// ticks.
			timerCall = new CountDownTimer(OTP_TIME, 1000) {
				@Override
				public void onTick(long l) {
					timerCountCall = l / 1000;
					String txt;
					if (String.valueOf(timerCountCall).length() == 1) {
						txt = "0" + timerCountCall;
					} else {
						txt = timerCountCall + "";
					}
					button_request_call.setText(getResources().getString(R.string.button_request_via_call) + " (00:" + txt + ")");
				}

				@Override
				public void onFinish() {
					updateButtonCall(true);
				}
			}.start();
		});
	}

	/**
	 * Shared by the toolbar back control and the hardware back key. Registration asks for
	 * confirmation first, while the other flows return directly to Login1Activity with a reverse
	 * slide.
	 */
	private void initPreviousActivity() {
		if (prevPage.equalsIgnoreCase("registration")) {
			showDialog_main("", "tag_otp_incomplete_button_ok", true,
					getResources().getString(R.string.dialog_register_incomplete_title),
					getResources().getString(R.string.dialog_register_incomplete_message),
					"CANCEL",
					"OK");
		} else if (prevPage.equalsIgnoreCase("login")) {
			startActivity(new Intent(getContext(), Login1Activity.class));
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {
			startActivity(new Intent(getContext(), Login1Activity.class));
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}

	}

	@Override
	public void onDestroy() {
		// Cancelling the countdowns stops later ticks and onFinish from updating views of a
		// destroyed activity.
		if (timerSMS != null) {
			timerSMS.cancel();
		}
		if (timerCall != null) {
			timerCall.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onUpdateLocation(String newLatitude, String newLongitude) {

	}

	@Override
	protected void onDialogDismiss(String dialogTag, String buttonTag) {
		// Switches on the tag strings passed when the dialogs above were shown, and finishes the
		// navigation each one started.
		switch (dialogTag) {
			case "tag_register_success_button_ok":
				if (prevPage.equalsIgnoreCase("registration")) {
					// After registration is verified, the customer id is passed on so the MPIN can
					// be created for that customer.
					Intent intent = new Intent(OTPActivity.this, CreateMPinActivity.class);
					intent.putExtra("key_cust_id", customerID);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} else if (prevPage.equalsIgnoreCase("login")) {
					Intent intent = new Intent(OTPActivity.this, Login1Activity.class);
					intent.putExtra("mobile_number", mobileNumber.replaceAll("\\+",""));
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}else{
					Intent intent = new Intent(OTPActivity.this, Login1Activity.class);
					intent.putExtra("mobile_number", mobileNumber.replaceAll("\\+",""));
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
				break;
			case "tag_otp_incomplete_button_ok":
				// The user confirmed leaving an unfinished registration, so the app returns to the
				// login-or-register screen.
				if (prevPage.equalsIgnoreCase("registration")) {
					startActivity(new Intent(getContext(), LoginOrRegAcivity.class));
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else if (prevPage.equalsIgnoreCase("login")) {
					startActivity(new Intent(getContext(), Login1Activity.class));
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					startActivity(new Intent(getContext(), Login1Activity.class));
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				break;
			case "button_ok":
				startActivity(new Intent(getContext(), CreateMPinActivity.class));
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
		}
	}

	private void initToolBar() {
		LinearLayout_left.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN returns true so the same gesture's ACTION_UP is still delivered
				// here. That event then restores the normal background and navigates back.
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
						return true;
					case MotionEvent.ACTION_UP:
						LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);

						initPreviousActivity();

						return true;
				}
				return false;
			}
		});
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Consumes the back key release so navigation goes through initPreviousActivity
			// instead of the default finish.
			case KeyEvent.KEYCODE_BACK:
				initPreviousActivity();
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
