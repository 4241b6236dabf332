/*
 * Shows a big-picture notification when an incoming push message's data names a booked id that
 * matches one stored in the app preferences. onMessageReceived parses the stored list, a JSON
 * array under "pref_jinxnotif_bookedid", and calls getImage once for each entry whose booked_id
 * equals the message's. getImage copies the message's title, body and booked_id into the static
 * fields of NotificationData. It then posts to the main looper, where the bundled logo is decoded
 * and passed to sendNotification, which reads those static fields back. The token, sent and error
 * callbacks only log.
 */
package com.ixbedex.ed2eapp.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.model.NotificationData;
import com.ixbedex.ed2eapp.util.AppPreference;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class MyFirebaseMessagingService2 extends FirebaseMessagingService {
    /**
     * Reassigned on every onMessageReceived call and null before the first one.
     */
    AppPreference preference;

    @Override
    public void onNewToken(@NotNull String s) {
        super.onNewToken(s);
        Timber.d("onNewToken: %s", s);
    }

    @Override
    public void onMessageSent(@NotNull String msgId) {
        Timber.d("onMessageSent: %s", msgId);
    }

    @Override
    public void onSendError(@NotNull String msgId, @NotNull Exception e) {
        Timber.e("onSendError: %s", msgId);
        Timber.e(e, "Exception");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.w("From: %s", remoteMessage.getFrom());
        preference = AppPreference.getInstance(this);

        JsonParser parser = new JsonParser();
        if (remoteMessage.getData().size() > 0) {
            remoteMessage.getData();
            Timber.w("Message data payload: %s", remoteMessage.getData());
            // Both conditions must hold before parsing: the message carries a booked_id, and the
            // stored string is non-empty. An empty stored string therefore skips the loop instead
            // of being handed to the parser.
            if (remoteMessage.getData().get("booked_id") != null && !preference.getString("pref_jinxnotif_bookedid","").isEmpty()) {
                // Each element must be an object with a string booked_id member. For example,
                // stored [{"booked_id":"42"},{"booked_id":"42"}] with a message booked_id of "42"
                // calls getImage twice, because duplicates are not collapsed.
                JsonArray objectArray = parser.parse(preference.getString("pref_jinxnotif_bookedid")).getAsJsonArray();
                for (int i =0; i < objectArray.size(); i++) {
                    JsonObject object = objectArray.get(i).getAsJsonObject();
                    String bookedId = object.get("booked_id").getAsString();
                    // Exact, case-sensitive string equality; "42" does not match " 42".
                    if (bookedId.equals(remoteMessage.getData().get("booked_id"))) {
                        //send notification
                        getImage(remoteMessage);
                    }
                }
            }
        }

        // The notification part of the message is only logged; nothing is displayed from it.
        if (remoteMessage.getNotification() != null) {
            Timber.w("Message Notification Body: %s", remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Takes its title and text from NotificationData rather than from parameters, so it must run
     * after getImage has filled those fields. The bitmap serves as both the expanded picture and
     * the large icon.
     */
    private void sendNotification(Bitmap image) {
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.bigPicture(image);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(getApplicationContext(), LoginOrRegAcivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                0 /* Request code */, intent, 0);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel;

        // Channels exist only from API 26; on older versions the "101" channel id passed to the
        // builder below is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("101", "Notification", NotificationManager.IMPORTANCE_MAX);
            mChannel.setDescription("Game Notifications");
            mChannel.enableLights(true);
            // Vibrates with no initial delay for 1000 ms, pauses 500 ms, then vibrates 1000 ms
            // again.
            long[] pattern = {0, 1000, 500, 1000};
            mChannel.setVibrationPattern(pattern);
            mChannel.enableVibration(true);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "101")
                .setSmallIcon(R.mipmap.ic_launcher_round) //Small Icon
                .setContentTitle(NotificationData.title)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentText(NotificationData.content)
                .setContentIntent(pendingIntent)
                .setStyle(bigPictureStyle)
                .setLargeIcon(image)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // The fixed id 1 makes each new notification replace the one already shown instead of
        // stacking.
        if (notificationManager != null)
            notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Loads no image from the message; it stores the message text for sendNotification and
     * schedules the display.
     */
    private void getImage(RemoteMessage message){

        Map<String, String> notificationData = message.getData();
        NotificationData.title = notificationData.get("title");
        NotificationData.content = notificationData.get("body");
        NotificationData.booked_id = notificationData.get("booked_id");

        message.getData();

        // The posted task reads NotificationData when it runs, not when it is posted. A second
        // matching message handled before the task runs can therefore overwrite the title and text
        // the first task shows.
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ed2e_logo);
            sendNotification(bitmap);
        });

    }

}
