/*
 * Handles the server's reply to a two-way QR generation request, passed in as the raw response
 * body and processed in a coroutine launched on the activity with the main dispatcher. The body is
 * parsed leniently as JSON. On a "success" status it closes the PIN dialog, switches the activity
 * to the QR page, starts a 60-count timer and draws the returned qr_code string as a bitmap in the
 * fragment's image view. Any other status hides progress and shows an error dialog built from the
 * reply's message and title.
 */
package com.ixbedex.ed2eapp.view

import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.widget.ImageView
import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.view.fragment.main.home.edpay.ShowQRFragment
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

@Suppress("BlockingMethodInNonBlockingContext", "DEPRECATION")
class InitAPI2WayGenerateQRResponseHandler(
    val activity: EDPayActivity,
    val params: String,
    val pin: String,
    val value: Any,
    val fragment: ShowQRFragment
) : Function1<String, Unit> {
    override fun invoke(it: String) {

        activity.launch(Dispatchers.Main) {
            Timber.d("URL: /api/edpay/two-way/generate-qr")
            Timber.d("PARAMS: $params")
            Timber.d("RESPONSE: $it")

            val streamReader = JsonReader(StringReader(it))
            // Lenient mode lets Gson accept loosely formatted JSON, such as unquoted names,
            // instead of throwing.
            streamReader.isLenient = true
            val fileObject = JsonParser().parse(streamReader)

            val jsonObject = fileObject.asJsonObject
            // The reply must carry a string status field; if it is missing, get returns null and
            // the asString call below throws.
            val statusElement = jsonObject.get("status")

            if (statusElement.asString == "success") {
                activity.hideDialog_2WayMobilePIN()
                activity.runOnUiThread {
                    EDPayActivity.setPin(pin)
                    activity.setShowQRPageLayout(value, 1)
                    // The count is reset to 60 before StartGenerateQRTimerRunnable is posted, so
                    // the runnable starts from that fresh value.
                    activity.timerCountGenerateQR = 60

                    activity.runOnUiThread(StartGenerateQRTimerRunnable(activity, value))
                }

                val dataElement = jsonObject.get("data")

                val data = dataElement.asJsonObject
                val qrElement = data.get("qr_code")
                val qr = qrElement.asString

                fragment.displayQRCode(qr)

                val displayMetrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

                // The screen width in pixels becomes both sides of the square QR bitmap below.
                val width = displayMetrics.widthPixels
                val height = displayMetrics.heightPixels / 2

                val writer = MultiFormatWriter()
                try {
                    // Encodes into a fixed 1024 by 1024 pixel matrix. A WriterException is only
                    // printed, which leaves the image view without a new bitmap.
                    val matrix = writer.encode(
                        qr,
                        BarcodeFormat.QR_CODE,
                        1024,
                        1024
                    )
                    val encoder = BarcodeEncoder()
                    val bitmap = encoder.createBitmap(matrix)
                    // Filtering is off so the QR modules keep hard edges when scaled; on a
                    // 1080-pixel-wide screen the bitmap becomes 1080 by 1080.
                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, width, false)
                    fragment.requireView().findViewById<ImageView>(R.id.fragment_show_qr_imageview_qr).setImageBitmap(scaledBitmap)
                    val qrImage = fragment.requireView().findViewById<ImageView>(R.id.fragment_show_qr_imageview_qr)
                    val layoutParams = qrImage.layoutParams
                    // 112dp converted to pixels
                    val dp = (112 * (activity.context.resources.displayMetrics.densityDpi / 160f))
                    val pixel = Math.round(dp)
                    // The image view gets half of the height left after that margin: a
                    // 2340-pixel-tall screen at 480 dpi gives (2340 - 336) / 2 = 1002 pixels.
                    val finalHeight = (displayMetrics.heightPixels - pixel) / 2
                    layoutParams.height = finalHeight
                    fragment.requireView().findViewById<ImageView>(R.id.fragment_show_qr_imageview_qr).layoutParams = layoutParams
                }
                catch (e: WriterException) {
                    e.printStackTrace()
                }

                // Progress is hidden after the rendering attempt, whether or not encoding
                // succeeded.
                activity.hideProgress()
            }
            else {
                activity.hideProgress()

                val messageElement = jsonObject.get("message")
                val message = messageElement.asString

                val titleElement = jsonObject.get("title")
                val title = titleElement.asString

                // Only message and title come from the reply; the other arguments are fixed empty
                // strings, true and "OK".
                activity.showDialog_APIError("", "", true, message, title, "", "OK")
            }
        }
    }
}
