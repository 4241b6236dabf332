package com.ixbedex.ed2eapp.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import java.util.Locale

/**
 * Groups the whole part of the amount typed in editText by thousands, e.g. "1250000.5" shows as
 * "1,250,000.5". Readers strip the commas before parsing.
 */
class ThousandTextWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val plain = s.toString().replace(",", "")
        val whole = plain.substringBefore(".")
        if (whole.isEmpty() || !whole.all { it.isDigit() }) return

        val formatted = String.format(Locale.US, "%,d", whole.toBigInteger()) + plain.substring(whole.length)
        // Setting the text calls this again, which then finds nothing to change.
        if (formatted != s.toString()) {
            editText.setText(formatted)
            editText.setSelection(editText.text.length)
        }
    }
}
