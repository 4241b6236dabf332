/*
 * Lets the user edit the recipient part of a delivery record stored as a JSON string in
 * AppPreference under "key_edexpress_delivery_data". On create it loads that string, fills the
 * recipient name, number and landmark fields from it, and offers a "same as sender" toggle that
 * copies the sender's name and number into the fields. On submit it checks the fields, writes the
 * three recipient keys back into the same stored JSON, and returns to EDExpressMainActivity.
 * deliveryData and isSameAsSenderChecked are shared across the handlers, and initData must run
 * before initGUI because initGUI parses deliveryData.
 */
package com.ixbedex.ed2eapp.view.activity.main.home.edexpress

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.ixbedex.ed2eapp.ApiInterface
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.base.BaseActivity
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener
import com.ixbedex.ed2eapp.util.AppPreference
import com.google.gson.JsonParser

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.json.JSONObject

import timber.log.Timber

class EDExpressRecipientDetailsActivity: BaseActivity(), CoroutineScope {
	/**
	 * Created in onCreate and cancelled in onDestroy, so any coroutine started in this scope ends
	 * with the activity.
	 */
	private lateinit var job: Job
	private lateinit var apiInterface: ApiInterface
	private lateinit var preference: AppPreference
	/**
	 * Raw JSON loaded once by initData; both the initial fill and the submit handler start from
	 * this same string, so keys other than the recipient ones are carried through unchanged.
	 */
	private var deliveryData:String = ""
	/**
	 * Tracks whether the checkbox image shows ticked; setSameAsSenderChecked only draws it, so
	 * this flag must be updated alongside every call.
	 */
	private var isSameAsSenderChecked:Boolean = false
	
	override val coroutineContext: CoroutineContext
		get() = job + Dispatchers.Main
	
	@SuppressLint("ClickableViewAccessibility")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_edexpress_recipient_details)
		
		// Must be set before anything reads coroutineContext, which combines it with the main
		// dispatcher.
		job = Job()
		apiInterface = ApiInterface()
		preference = AppPreference.getInstance(this)
		
		// Order matters: initData fills deliveryData, which initGUI then parses.
		initToolBar()
		initData()
		initGUI()
	}
	
	private fun initData() {
		deliveryData = preference.getString("key_edexpress_delivery_data", "").toString()
	}									
	
	@SuppressLint("SetTextI18n", "ClickableViewAccessibility")
	private fun initGUI() {
		// The stored string must hold a JSON object with all six keys read below; a missing key
		// gives null and the asString call on it fails.
		val jsonArray = JsonParser().parse(deliveryData)
		val jsonObject = jsonArray.asJsonObject
		
		val senderName = jsonObject["sender_name"].asString
		val senderMobileNumber = jsonObject["sender_mobile_number"].asString
		val senderLandmark = jsonObject["sender_landmark"].asString
		val recipientName = jsonObject["recipient_name"].asString
		val recipientMobileNumber = jsonObject["recipient_mobile_number"].asString
		// Removes every "+234" occurrence, so "+2348012345678" becomes "8012345678"; the prefix is
		// shown in a separate view instead.
		val newRecipientMobileNumber = recipientMobileNumber.replace("+234", "")
		val recipientLandmark = jsonObject["recipient_landmark"].asString
		
		this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).setText(recipientName)
		this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).setText(newRecipientMobileNumber)
		this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_landmark).setText(recipientLandmark)
		
		// The box starts ticked only when both recipient fields are non-empty and equal the
		// sender's name and stripped number, e.g. both names "Ada" and both numbers "8012345678".
		if(recipientName == "" || newRecipientMobileNumber == "") {
			isSameAsSenderChecked = false
			setSameAsSenderChecked(false)
		} else {
			if(senderName == recipientName && senderMobileNumber.replace("+234", "") == newRecipientMobileNumber) {
				isSameAsSenderChecked = true
				setSameAsSenderChecked(true)
			} else {
				isSameAsSenderChecked = false
				setSameAsSenderChecked(false)
			}
		}
		
		// Keeps inserted text only when the whole chunk is letters and spaces, otherwise returns
		// "" to drop it; a pasted "Ada1" is rejected entirely, not trimmed, and empty sources such
		// as deletions pass.
		val filter = InputFilter{ source, _, _, _, _, _ ->
			if(source == "") {
				return@InputFilter source
			}
			if(source.toString().matches(Regex("[a-zA-Z ]+"))) {
				return@InputFilter source
			}
			""
		}
		
		findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).filters = arrayOf(filter)
		
		val recipientPhoneNumberEditText = this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number)
		// Hides the prefix view while the number is blank; the watcher below keeps applying the
		// same rule on every change.
		if(recipientPhoneNumberEditText.text.toString().trim() == "") {
			this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number_prefix).visibility = View.GONE
		} else {
			this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number_prefix).visibility = View.VISIBLE
		}
		// Also fires on the setText and clear calls made by the toggle, so the prefix view follows
		// those changes too.
		this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
			
			override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
				val recipientPhoneNumberEditText2 = this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number)
				if(recipientPhoneNumberEditText2.text.toString().trim() == "") {
					this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number_prefix).visibility = View.GONE
				} else {
					this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number_prefix).visibility = View.VISIBLE
				}
			}
			
			override fun afterTextChanged(p0: Editable?) {}
		})
		
		// Ticking overwrites name and number with the sender's values and puts the cursor at the
		// end; unticking clears both even if the user edited them, while the landmark is never
		// touched.
		this.findViewById<LinearLayout>(R.id.edexpress_recipient_details_layout_checkbox_same_as_sender).setOnClickListener {
			isSameAsSenderChecked = !isSameAsSenderChecked
			
			if(isSameAsSenderChecked) {
				this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).setText(senderName)
				this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).setText(senderMobileNumber.replace("+234", ""))
				this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).setSelection(this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).text.length)
			} else {
				this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).text.clear()
				this.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).text.clear()
			}
			setSameAsSenderChecked(isSameAsSenderChecked)
		}
		
		this.findViewById<Button>(R.id.edexpress_recipient_details_button_submit).setOnClickListener(object: OnSingleClickListener() {
			override fun onSingleClick(v: View) {
				// The name is checked first, so when both are blank only the name gets the error
				// and focus.
				if(this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).text.toString().trim() == "" ||
				   this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).text.toString().trim() == "") {
					if(this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).text.toString().trim() == "") {
						this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).error =
							resources.getString(R.string.error_no_full_name)
						this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).requestFocus()
					} else {
						this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).error =
							resources.getString(R.string.error_no_mobile_num)
						this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).requestFocus()
					}
					return
				}
				
				// Only a lower bound is checked after trimming: "801234567" (9 digits) shows the
				// dialog, while 10 or more characters pass.
				if(this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).text.toString().trim().length < 10) {
					this@EDExpressRecipientDetailsActivity.showDialog_APIError("", "", true, "ED72", "", "OK")
					
					this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).requestFocus()
					return
				}
				
				// Rebuilt from the string loaded at start, then the three recipient keys are
				// overwritten; the number gets "+234" back, so "8012345678" is stored as
				// "+2348012345678".
				val jsonArray = JSONObject(deliveryData)
				
				jsonArray.put("recipient_name", this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_name).text.toString().trim())
				jsonArray.put("recipient_mobile_number", "+234" + this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_mobile_number).text.toString().trim())
				jsonArray.put("recipient_landmark", this@EDExpressRecipientDetailsActivity.findViewById<EditText>(R.id.edexpress_recipient_details_edittext_recipient_landmark).text.toString().trim())
				
				preference.putString("key_edexpress_delivery_data", jsonArray.toString())
				
				// Runs only after the save above, so the next screen reads the updated record.
				initPreviousActivity()
			}
		})
	}
	
	/**
	 * Changes only the drawable; the caller owns the flag.
	 */
	private fun setSameAsSenderChecked(isChecked: Boolean) {
		if(isChecked) {
			this.findViewById<ImageView>(R.id.edexpress_recipient_details_imageview_checkbox_same_as_sender).setImageResource(R.drawable.ic_checkbox_yellow_on)
		} else {
			this.findViewById<ImageView>(R.id.edexpress_recipient_details_imageview_checkbox_same_as_sender).setImageResource(R.drawable.ic_checkbox_yellow_off)
		}
	}
	
	private fun initToolBar() {
		// Shows the pressed background on touch down and restores it before navigating on touch
		// up; returning true on down is what makes the up event arrive here.
		this.findViewById<LinearLayout>(R.id.edexpress_recipient_details_toolbar_LinearLayout_left).setOnTouchListener { _, event ->
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					this@EDExpressRecipientDetailsActivity.findViewById<LinearLayout>(R.id.edexpress_recipient_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape_pressed)
					true
				}
				MotionEvent.ACTION_UP -> {
					this@EDExpressRecipientDetailsActivity.findViewById<LinearLayout>(R.id.edexpress_recipient_details_toolbar_LinearLayout_left_container).setBackgroundResource(R.drawable.rounded_shape)
					initPreviousActivity()
					true
				}
				else -> false
			}
		}
	}
	
	/**
	 * Starts the main screen as a new activity instead of relying on the back stack, finishes this
	 * one, then applies the slide animation to that transition.
	 */
	private fun initPreviousActivity() {
		startActivity(Intent(this.getContext(), EDExpressMainActivity::class.java))
		finish()
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
	}
	
	override fun onDestroy() {
		super.onDestroy()
		// Cancels the scope's job so no coroutine outlives the activity.
		job.cancel()
	}
	
	override fun onDialogDismiss(requestTag: String?, inputData: String?) {
		// Only logs the dialog's input data; nothing else happens on dismiss.
		Timber.d("scanQR success %s", inputData)
	}
	
	override fun onUpdateLocation(latitude: String?, longitude: String?) {
		TODO("not implemented")
	}
	
	override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
		// The back key takes the same path as the toolbar button, leaving without writing the
		// edits to the preference.
		return if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.initPreviousActivity()
			true
		} else
			super.onKeyUp(keyCode, event)
	}
}
