/*
 * Receives Firebase Cloud Messaging callbacks. New registration tokens are saved to AppPreference.
 * Each message with a data payload is copied into the shared NotificationData fields and becomes a
 * system notification. processDataPayload reads title, body, notif_data and one chosen id on the
 * thread FCM calls it on, then posts the rest to the main thread. There the fields are restored,
 * setPendingIntentFromData and sendNotif show a notification that opens NotificationActivity, and
 * RxBus events are published.
 */
package com.ixbedex.ed2eapp.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.ixbedex.ed2eapp.R
import com.ixbedex.ed2eapp.model.NotificationData
import com.ixbedex.ed2eapp.util.AppPreference
import com.ixbedex.ed2eapp.util.tag_load_notif_data
import com.ixbedex.ed2eapp.util.tag_reload_tracking_data
import com.ixbedex.ed2eapp.view.activity.notification.NotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

import therajanmaurya.rxbus.kotlin.RxBus
import therajanmaurya.rxbus.kotlin.RxEvent

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * FCM calls this when it issues or rotates the token, and each call overwrites the
     * device_token entry, so the stored value is the latest one.
     */
    override fun onNewToken(s: String) {
        super.onNewToken(s)
        Timber.d("onNewToken: %s", s)
        AppPreference.getInstance(this).putString("device_token", s)
    }

    override fun onMessageSent(msgId: String) {
        Timber.d("onMessageSent: %s", msgId)
    }

    override fun onSendError(msgId: String, e: Exception) {
        Timber.e("onSendError: %s", msgId)
        Timber.e(e, "Exception")
    }

    /**
     * A message with only a notification payload is logged and nothing more; a notification is
     * built and RxBus events are published only when the data map is non-empty.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.i("onMessageReceived() triggered: "+remoteMessage)
        Timber.i("From: %s", remoteMessage.from)

        // Check if the message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.i("onMessageReceived(): (data payload) %s", remoteMessage.data)
            processDataPayload(remoteMessage)
        }

        // Check if the message contains a notification payload.
        remoteMessage.notification?.let {
            Timber.i("onMessageReceived(): (notification payload) " + remoteMessage.notification!!.body)
        }
    }

    private fun processDataPayload(remoteMessage: RemoteMessage) {
        Timber.d( "processDataPayload() triggered: "+remoteMessage)

        val data = remoteMessage.data

        Timber.d( "Firebase Notif Data: (remoteMessage.data) " + data.toString())

        // A missing title or body key leaves the field null, and the notification is then built
        // without that text.
        NotificationData.title = data["title"]
        NotificationData.content = data["body"]

        if(data["notif_data"] != null){
            NotificationData.notifData = data["notif_data"]
            Timber.d("Firebase Notif Data: (notifData) " + NotificationData.notifData)
        }else {
            NotificationData.notifData = ""
        }

        // Picks one id by priority: two_way_transaction_id, then booked_id, delivery_id and
        // edbill_id, skipping any that is missing, "0" or empty. For example, {booked_id: "0",
        // delivery_id: "57"} gives "57"; if none qualifies, booked_id becomes "0".
        if(data["two_way_transaction_id"] != null && data["two_way_transaction_id"] != "0" && data["two_way_transaction_id"] != ""){
            NotificationData.booked_id = data["two_way_transaction_id"]
        }else if(data["booked_id"] != null && data["booked_id"] != "0" && data["booked_id"] != ""){
            NotificationData.booked_id = data["booked_id"]
        }else if(data["delivery_id"] != null && data["delivery_id"] != "0" && data["delivery_id"] != ""){
            NotificationData.booked_id = data["delivery_id"]
        }else if(data["edbill_id"] != null && data["edbill_id"] != "0" && data["edbill_id"] != ""){
            NotificationData.booked_id = data["edbill_id"]
        }else {
            NotificationData.booked_id = "0"
        }

        if(NotificationData.booked_id != null) {
            Timber.d( "Firebase Notif Data: (booked_id) " + NotificationData.booked_id.toString())
        }

        // The block below runs later on the main thread. It first puts this message's values back
        // into NotificationData, so it reads what this message received.
        val title = NotificationData.title
        val content = NotificationData.content
        val notifData = NotificationData.notifData
        val bookedId = NotificationData.booked_id
        Handler(Looper.getMainLooper()).post {
            NotificationData.title = title
            NotificationData.content = content
            NotificationData.notifData = notifData
            NotificationData.booked_id = bookedId
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_ed2e_logo)

            // Must come after the restore above, because sendNotif reads its title and text
            // straight from NotificationData.
            setPendingIntentFromData(bitmap, remoteMessage)
            // Published for every data message with tag 2019, whichever id was chosen above.
            RxBus.publish(RxEvent.EventMainActivity(tag_reload_tracking_data, this))

            // Only a usable two_way_transaction_id leads here, and by the precedence above
            // booked_id then equals it. The payload is JSON such as
            // {"two_way_transaction_id":"88","message":"..."}. A null content is written as the
            // text null by toString.
            if (NotificationData.booked_id != null && data["two_way_transaction_id"] != null && data["two_way_transaction_id"] != "0" && data["two_way_transaction_id"] != "") {
                try {
                    val defaultValues = "{}"
                    val mainObject = JSONObject(defaultValues)

                    mainObject.put("two_way_transaction_id", NotificationData.booked_id.toString())
                    mainObject.put("message", NotificationData.content.toString())

                    RxBus.publish(RxEvent.EventNotifActivity(tag_load_notif_data, this, mainObject.toString()))
                } catch (e: Exception) {
                    Timber.d("OBJECT: ERROR - " + e)
                }
            }
        }
    }

    private fun setPendingIntentFromData(bitmap: Bitmap, remoteMessage: RemoteMessage) {
        Timber.d("setPendingIntent() triggered")

        val resultIntent = Intent(applicationContext, NotificationActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP delivers the intent to a NotificationActivity already in the
        // task and finishes any activities above it, instead of stacking a new copy.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val resultPendingIntent = PendingIntent.getActivity(applicationContext, 0, resultIntent, 0)

        sendNotif(bitmap, resultPendingIntent)
    }

    private fun sendNotif(bitmap: Bitmap, resultPendingIntent: PendingIntent) {
        Timber.d("sendNotif() triggered")

        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.bigPicture(bitmap)

        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android 8.0. Older versions ignore the channel id and use the
        // builder's priority and sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //String
            val CHANNEL_ID = "101"
            //String
            val CHANNEL_NAME = "Notification"
            //String
            val CHANNEL_DESCRIPTION = "Game Notifications"
            //int
            val importance = NotificationManager.IMPORTANCE_MAX

            var notificationChannel: NotificationChannel?
            notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            notificationChannel.description = CHANNEL_DESCRIPTION
            notificationChannel.enableLights(true)
            // Timings in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            notificationChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The id must match CHANNEL_ID above, or on Android 8.0 and later the notification has no
        // channel and is not shown.
        val notificationBuilder = NotificationCompat.Builder(this, "101")
            .setSmallIcon(R.drawable.ic_ed2e_logo)
            .setContentTitle(NotificationData.title)
            .setContentText(NotificationData.content)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .setSound(notificationSound)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_MAX)

        // The fixed id 1 makes each new message replace the notification still on screen rather
        // than add another.
        notificationManager.notify(1, notificationBuilder.build())
    }
}
