/*
 * Restores the editable state of the KYC level 2 form when run. It hides the review-details text,
 * shows the front and back ID upload layouts, and sets the submit button label back to the submit
 * string. It re-enables the address, bank verification number, ID type and ID number inputs and
 * re-attaches the date picker listeners. It also resets the two upload labels to fixed text and
 * shows the required-field asterisks. Each view is looked up on the activity by id at run time, so
 * the activity's layout must already be set.
 */
package com.ixbedex.ed2eapp.view.activity.main.profile.kyc

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.ui.listener.OnSingleClickListener

/**
 * Unlocks the upload page so the details can be edited again
 */
class EnableUploadPageRunnable(private val activity: KYCLevel2Activity) : Runnable {

    /**
     * The address, bank verification number and ID number fields get both isEnabled and
     * isFocusable set to true, while the ID type spinner gets only isEnabled.
     */
    override fun run() {

        (activity.findViewById<TextView>(R.id.kyc_level_2_textview_review_details)).visibility = View.GONE
        (activity.findViewById<LinearLayout>(R.id.kyc_level_2_layout_id_front)).visibility = View.VISIBLE
        (activity.findViewById<LinearLayout>(R.id.kyc_level_2_layout_id_back)).visibility = View.VISIBLE
        (activity.findViewById<Button>(R.id.kyc_level_2_button_submit)).text =
                activity.resources.getString(R.string.button_submit)

        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_full_address)).isEnabled = true
        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_full_address)).isFocusable = true
        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_bank_verification_number)).isEnabled =
                true
        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_bank_verification_number)).isFocusable =
                true
        (activity.findViewById<Spinner>(R.id.kyc_level_2_spinner_id_type)).isEnabled = true
        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_id_number)).isEnabled = true
        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_id_number)).isFocusable = true

        (activity.findViewById<LinearLayout>(R.id.kyc_level_2_layout_date_issued)).setOnClickListener(object :
                OnSingleClickListener() {
            // The date-issued layout and its text field both open the same picker, so a tap on
            // either one works.
            override fun onSingleClick(v: View) {
                activity.showDateIssuedPicker()
            }
        })

        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_date_issued)).setOnClickListener(object :
                OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                activity.showDateIssuedPicker()
            }
        })

        (activity.findViewById<LinearLayout>(R.id.kyc_level_2_layout_date_expire)).setOnClickListener(object :
                OnSingleClickListener() {
            // The expiry layout and its field both call showDateExpirePicker. Each run sets these
            // listeners anew, replacing any listener those views already held.
            override fun onSingleClick(v: View) {
                activity.showDateExpirePicker()
            }
        })

        (activity.findViewById<EditText>(R.id.kyc_level_2_edittext_date_expire)).setOnClickListener(object :
                OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                activity.showDateExpirePicker()
            }
        })

        (activity.findViewById<TextView>(R.id.kyc_level_2_textview_upload_id_front)).text =
                "Upload ID (Front)"
        (activity.findViewById<TextView>(R.id.kyc_level_2_textview_upload_id_back)).text =
                "Upload ID (Back)"

        (activity.findViewById<TextView>(R.id.kyc_level_2_textview_full_address_asterisk)).visibility =
                View.VISIBLE
        (activity.findViewById<TextView>(R.id.kyc_level_2_textview_front_id_asterisk)).visibility =
                View.VISIBLE
        (activity.findViewById<TextView>(R.id.kyc_level_2_textview_back_id_asterisk)).visibility =
                View.VISIBLE
    }
}
