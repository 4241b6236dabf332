/*
 * Runs the one-time-code step of resetting a PIN. On creation it reads the mobile number, customer
 * id and previous-page tag from the intent extras, then requests a code by SMS straight away. Six
 * entered characters, whether typed or submitted, are posted to the checkOtp endpoint; success
 * opens ResetMPinActivity with the number and code, and failure shows the server's message. A
 * successful send by SMS or call starts a 60-second countdown that relabels its button and
 * re-enables it at the end, while a failed send re-enables it at once. The back key and the
 * toolbar's left area both leave through initPreviousActivity.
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
import com.ixbedex.ed2eapp.view.activity.login.Login1Activity;
import com.ixbedex.ed2eapp.view.activity.mpin.CreateMPinActivity;
import com.ixbedex.ed2eapp.view.activity.mpin.ResetMPinActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

public class ResetPINOTPActivity extends BaseActivity {
	public static final String TAG = ResetPINOTPActivity.class.getSimpleName();

	/**
	 * Countdown length in milliseconds: 60000 ms with 1000 ms ticks gives about sixty one-second
	 * updates.
	 */
	public static final int OTP_TIME = 60000;

	@BindView(R.id.LinearLayout_left)
	LinearLayout LinearLayout_left;
	@BindView(R.id.LinearLayout_left_container)
	LinearLayout LinearLayout_left_container;
	@BindView(R.id.otp_layout_submit_otp)
	LinearLayout layout_submit_otp;
	@BindView(R.id.otp_layout_resend_otp)
	LinearLayout layout_resend_otp;
	@BindView(R.id.otp_pinview)
	PinView pinview;
	@BindView(R.id.otp_textView_timer)
	TextView textView_timer;
	@BindView(R.id.otp_button_submit)
	Button button_submit;
	@BindView(R.id.otp_button_request_via_call)
	Button button_request_call;
	@BindView(R.id.otp_button_resend_via_sms)
	Button button_resend_sms;

	/**
	 * Static, so the values are shared by every instance of this screen. Each is set to 60 before
	 * a resend, overwritten on every tick with the whole seconds left, and set to 0 when a send
	 * fails.
	 */
	public static long timerCountSMS = 60;
	public static long timerCountCall = 60;

	/**
	 * Filled by initData; Bundle.getString returns null for an absent key, so these can be null
	 * even though they start empty.
	 */
	private String
		mobileNumber = "",
		customerID = "",
		prevPage = "";

	ApiInterface apiInterface;
	AppPreference preference;
	private CountDownTimer timerSMS, timerCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otp);
		// Views must be bound before initGUI touches them, and apiInterface and preference must
		// exist before initGUI, because it may send the first code.
		ButterKnife.bind(this);

		apiInterface = new ApiInterface();
		preference = AppPreference.getInstance(this);

		initData();
		initToolBar();
		initGUI();
	}

	private void initData() {
		Bundle extras = this.getIntent().getExtras();
		// With no extras at all, all three fields become empty strings, which makes initGUI show
		// an error instead of sending a code.
		if (extras == null) {
			mobileNumber = "";
			customerID = "";
			prevPage = "";
		} else {
			mobileNumber = extras.getString("mobile_number");
			customerID = extras.getString("key_cust_id");
			prevPage = extras.getString("key_prev_page");
		}
	}

	private void initGUI() {
		// The screen starts with the resend controls shown. The call button is enabled, while SMS
		// stays disabled until the first SMS send finishes or fails.
		layout_submit_otp.setVisibility(View.GONE);
		layout_resend_otp.setVisibility(View.VISIBLE);

		button_request_call.setEnabled(true);
		button_resend_sms.setEnabled(false);

		textView_timer.setOnClickListener(v -> { });

		button_request_call.setOnClickListener(v -> {
			// updateButtonCall(false) disables the button and sends a call code, type "1".
			timerCountCall = 60;
			updateButtonCall(false);
		});

		button_resend_sms.setOnClickListener(v -> {
			timerCountSMS = 60;
			updateButtonSMS(false);
		});

		button_submit.setOnClickListener(v -> {
			// Requires at least six characters after trimming; shorter input only shows the
			// missing-field dialog.
			if (pinview.getText().toString().trim().length() < 6) {
				showDialog_main("", "", true, getResources().getString(R.string.dialog_missing_field_title), getResources().getString(R.string.dialog_missing_field_message), "", "OK");
			} else {
				initAPIResetPINCheckOTP(mobileNumber, pinview.getText().toString().trim());
			}
		});

		// Without a number, an error dialog appears and no code is sent. Otherwise an SMS code,
		// type "0", is requested immediately.
		if (mobileNumber == null || mobileNumber.equalsIgnoreCase("")) {
			this.showDialog_APIError("", "tag_button_ok", true, "ED72", "", "OK");
		} else {
			initAPIResetPINSendOTP(mobileNumber, "0");
		}

		pinview.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Submits on its own once the trimmed text reaches six characters, so typing the
				// last digit needs no button press. Any later edit while six or more characters
				// remain submits again.
				if (pinview.getText().toString().trim().length() >= 6) {
					if (pinview.getText().toString().trim().length() < 6) {
						showDialog_main("", "", true, getResources().getString(R.string.dialog_missing_field_title), getResources().getString(R.string.dialog_missing_field_message), "", "OK");
					} else {
						initAPIResetPINCheckOTP(mobileNumber, pinview.getText().toString().trim());
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Sends pipe-separated key:value pairs, for example "mobile_number:<MOBILE>||otp_code:123456".
	 * The response is parsed leniently and must carry a "status" field.
	 */
	private void initAPIResetPINCheckOTP(String MOBILE, String OTP_CODE) {
		showProgress();
		apiInterface.parseAPI(
			/*access_code*/preference.getString("access_code"),
			/*url*/ preference.getString("key_base_url") + "/api/customer/revise/reset-pin/checkOtp",
			/*data*/ "mobile_number:" + MOBILE +
				     "||otp_code:" + OTP_CODE,
			response -> {
				hideProgress();
				JsonReader reader = new JsonReader(new StringReader(response));
				reader.setLenient(true);
				JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();

				if(jsonObject.get("status").getAsString().equals("success")) {
					// Passes both the number and the accepted code on, and finishes this screen so
					// back does not return here.
					Intent intent = new Intent(this, ResetMPinActivity.class);
					intent.putExtra("mobile_number", MOBILE);
					intent.putExtra("key_otp_code", OTP_CODE);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					showDialog_APIError("", "", true,
						jsonObject.get("message").getAsString(),
						jsonObject.get("title").getAsString(), "", "OK");
				}

				return null;
			}, error -> {
				// Any request failure shows the fixed code "ED118" instead of a server message.
				hideProgress();
				showDialog_APIError("", "", true, "ED118", "", "OK");

				return null;
			});
	}

	/**
	 * TYPE "0" selects SMS; any other value takes the call branches for timers and buttons.
	 */
	private void initAPIResetPINSendOTP(String MOBILE, String TYPE) {
		showProgress();

		apiInterface.parseAPI(
			/*access_code*/ preference.getString("access_code"),
			/*url*/ preference.getString("key_base_url") + "/api/customer/revise/reset-pin/sendOtp",
			/*data*/ "mobile_number:" + MOBILE +
				     "||otp_type:" + TYPE,
			response -> {
				hideProgress();
				JsonReader reader = new JsonReader(new StringReader(response));
				reader.setLenient(true);
				JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();

				if(jsonObject.get("status").getAsString().equals("success")) {
					if(TYPE.equalsIgnoreCase("0"))
						startTimerSMS();
					else
						startTimerCall();
				} else {
					// On a non-success status, the matching button is re-enabled right away with
					// its counter at 0, so the user can retry without waiting.
					if (TYPE.equalsIgnoreCase("0")) {
						timerCountSMS = 0;
						updateButtonSMS(true);
					} else {
						timerCountCall = 0;
						updateButtonCall(true);
					}

					showDialog_APIError("", "", true,
						jsonObject.get("message").getAsString(),
						jsonObject.get("title").getAsString(), "", "OK");
				}

				return null;
			}, error -> {
				hideProgress();
				if(TYPE.equalsIgnoreCase("0")) {
					timerCountSMS = 0;
					updateButtonSMS(true);
				} else {
					timerCountCall = 0;
					updateButtonCall(true);
				}
				showDialog_APIError("", "", true, "ED118", "", "OK");

				return null;
			});
	}

	private void updateButtonSMS(boolean status) {
		// Posted to the UI thread because it is called from API callbacks and timer callbacks.
		// true restores the plain label and enables the button; false disables it and requests a
		// new SMS code.
		runOnUiThread(() -> {
			if (status) {
				button_resend_sms.setText(getResources().getString(R.string.button_resend_via_sms));
				button_resend_sms.setEnabled(true);
			} else {
				button_resend_sms.setEnabled(false);
				initAPIResetPINSendOTP(mobileNumber, "0");
			}
		});
	}

	private void startTimerSMS() {
		// The timer is kept in a field so onDestroy can cancel it.
		runOnUiThread(() -> timerSMS = new CountDownTimer(OTP_TIME, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				timerCountSMS = millisUntilFinished / 1000L;
				String timerText;
				// Pads single digits: 8500 ms left gives 8 seconds, then "08", so the label ends
				// "(00:08)".
				if (String.valueOf(timerCountSMS).length() == 1)
					timerText = "0" + timerCountSMS;
				else
					timerText = "" + timerCountSMS;
				// Load display value
				button_resend_sms.setText(getResources().getString(R.string.button_resend_via_sms) + " (00:" + timerText + ")");
			}

			@Override
			public void onFinish() {
				// Re-enables the button with its plain label once the countdown ends.
				updateButtonSMS(true);
			}
		}.start());
	}

	private void updateButtonCall(boolean status) {
		// Mirrors updateButtonSMS for the call button; false requests a call code with type "1".
		runOnUiThread(() -> {
			if (status) {
				button_request_call.setText(getResources().getString(R.string.button_request_via_call));
				button_request_call.setEnabled(true);
			} else {
				button_request_call.setEnabled(false);
				initAPIResetPINSendOTP(mobileNumber, "1");
			}
		});
	}

	private void startTimerCall() {
		// Same countdown as startTimerSMS, applied to the call button and timerCountCall.
		runOnUiThread(() -> timerCall = new CountDownTimer(OTP_TIME, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				timerCountCall = millisUntilFinished / 1000;
				String timerText;
				if (String.valueOf(timerCountCall).length() == 1)
					timerText = "0" + timerCountCall;
				else
					timerText = "" + timerCountCall;
				// Load display value
				button_request_call.setText(getResources().getString(R.string.button_request_via_call) + " (00:" + timerText + ")");
			}

			@Override
			public void onFinish() {
				updateButtonCall(true);
			}
		}.start());
	}

	private void initPreviousActivity() {
		// A null tag is treated as empty. "login" and any unknown tag both open Login1Activity
		// with every "+" removed from the number, so "+15551234" becomes "15551234". "change_pin"
		// only closes this screen.
		switch (prevPage == null ? "" : prevPage) {
			case "login":
				Intent intentLogin0 = new Intent(getContext(), Login1Activity.class);
				intentLogin0.putExtra("mobile_number", mobileNumber.replaceAll("\\+", ""));
				startActivity(intentLogin0);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			case "change_pin":
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			default:
				Intent intent = new Intent(getContext(), Login1Activity.class);
				intent.putExtra("mobile_number", mobileNumber.replaceAll("\\+", ""));
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling before super stops any further tick from touching views or relabelling
		// buttons after destruction.
		if (timerSMS != null) timerSMS.cancel();
		if (timerCall != null) timerCall.cancel();
		super.onDestroy();
	}

	@Override
	protected void onUpdateLocation(String latitude, String longitude) {

	}

	@Override
	protected void onDialogDismiss(String TAG_DIALOG, String MESSAGE) {
		// Routes by the tag of the dismissed dialog; tags not listed here do nothing.
		switch (TAG_DIALOG) {
			case "tag_otp_incomplete_button_ok":
				Intent intentOTPIncompleteBTNOK = new Intent(getContext(), Login1Activity.class);
				startActivity(intentOTPIncompleteBTNOK);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			case "button_ok":
				Intent intentBTNOK = new Intent(getContext(), CreateMPinActivity.class);
				startActivity(intentBTNOK);
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case "tag_register_success_button_ok":
				Intent intentRERGSTR = new Intent(this, Login1Activity.class);
				intentRERGSTR.putExtra("mobile_number", mobileNumber.replaceAll("\\+", ""));
				startActivity(intentRERGSTR);
				finish();
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
		}
	}

	private void initToolBar() {
		// Returning true on ACTION_DOWN keeps the touch stream, so ACTION_UP arrives to restore
		// the background and navigate. Other actions return false.
		LinearLayout_left.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Set to pressed
					LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape_pressed);
					return true;
				case MotionEvent.ACTION_UP:
					// Set to normal
					LinearLayout_left_container.setBackgroundResource(R.drawable.rounded_shape);
					initPreviousActivity();
					return true;
			}
			return false;
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consumed here so the default back handling does not also run; navigation instead follows
		// prevPage.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			initPreviousActivity();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
}
