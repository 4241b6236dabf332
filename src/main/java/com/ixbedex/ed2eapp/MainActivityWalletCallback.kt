/*
 * Formats the wallet balance from a points response and shows it in the home fragment, or
 * otherwise shows the server's error dialog. After hiding the progress indicator it parses the
 * body leniently with Gson. The fragment update is posted with runOnUiThread. One specific server
 * message is logged instead of shown.
 */
package com.ixbedex.ed2eapp

import com.ixbedex.ed2eapp.view.fragment.main.HomeFragment
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader

import java.io.StringReader
import java.text.DecimalFormat
import java.util.Locale

import timber.log.Timber

internal class MainActivityWalletCallback(
    private val activity: MainActivity,
    private val fragment: HomeFragment,
) : (String?) -> Unit {
    override fun invoke(response: String?) {
        activity.hideProgress()
        val responseReader = JsonReader(StringReader(response))
        responseReader.isLenient = true
        val responseParser = JsonParser()
        val state = responseParser.parse(responseReader).asJsonObject
        val status = state.get("status").asString
        when (status) {
            "success" -> {
                val amount = state.get("edpoints").asString
                val currencyCode = state.get("currency_code").asString
                // Commas are stripped before parsing, so edpoints "1,234.5" becomes 1234.5.
                val amountDecimal = amount.replace(",", "").toDouble()
                val decimalFormat = DecimalFormat.getNumberInstance(Locale.US) as DecimalFormat
                // US symbols with this pattern give comma grouping and two decimals. For example,
                // 1234.5 with currency_code "ABC" becomes "ABC 1,234.50", and 0.5 becomes "ABC
                // 0.50".
                decimalFormat.applyPattern("###,##0.00")
                val amountFormatted = "$currencyCode ${decimalFormat.format(amountDecimal)}"

                Timber.d("WALLET AMOUNT: $amount | $amountDecimal | $amountFormatted")

                activity.runOnUiThread {
                    fragment.displayEDPayBalance(amountFormatted)
                }
            }
            else -> {
                val message = state.get("message").asString
                val title = state.get("title").asString

                // Only this exact message is logged without a dialog. Every other error message
                // reaches showDialog_APIError.
                if (message == "Country is not registered in the database") {
                    Timber.d("ED30")
                }
                else {
                    activity.showDialog_APIError("", "", true, message, title, "", "OK")
                }
            }
        }
    }
}
