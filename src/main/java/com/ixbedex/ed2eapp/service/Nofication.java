/*
 * Static helpers that post local notifications which open LoginOrRegAcivity when tapped.
 * showNotification shows expandable big text, and showBigNotification shows an expandable picture
 * from a supplied bitmap. Both use the default notification sound, the launcher icon and high
 * priority, and both take their id from the current time so notifications stack. Both obtain their
 * tap action from getPendingIntent, which builds the same activity intent on every call.
 */
package com.ixbedex.ed2eapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.ixbedex.ed2eapp.R;
import com.ixbedex.ed2eapp.view.LoginOrRegAcivity;

public class Nofication {
    private static final String TAG = Nofication.class.getSimpleName();

    /**
     * From API 21 the given title is shown and DEFAULT_ALL applies the default sound, vibration
     * and lights; below API 21 the app name replaces the title. Both branches attach the same tap
     * intent.
     */
    public static void showNotification(Context context, final String custId, final String timeStamp, final String image, final Bitmap bitmap, String title, String message) {

        // Built before the branch so both builder variants share one content intent.
        PendingIntent resultPendingIntent = getPendingIntent(context, custId, timeStamp, image);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Decoded from resources on each call and used as the large icon.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setLargeIcon(icon)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(resultPendingIntent);
        } else {
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setLargeIcon(icon)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(resultPendingIntent);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The cast truncates the millisecond clock to its low 32 bits, so ids may be negative.
        // Calls within the same millisecond reuse an id, and the later notification replaces the
        // earlier one.
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * bitmap is the expanded picture and the launcher icon is the large icon; tapping opens the
     * same activity as showNotification.
     */
    public static void showBigNotification(Context context, String custId, String timeStamp, String image, Bitmap bitmap, final Bitmap icon, String title, String message) {
        PendingIntent resultPendingIntent = getPendingIntent(context, custId, timeStamp, image);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // HTML is converted to plain text only for the expanded summary; the collapsed content
        // text keeps the raw string, tags included.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);
         Notification notification = mBuilder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentTitle(title)
                 .setContentIntent(resultPendingIntent)
                 .setSound(alarmSound)
                .setStyle(bigPictureStyle)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bigIcon)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

         // Time-based id, truncated to int as in showNotification.
         int id = (int) System.currentTimeMillis();
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyManager != null) {
            mNotifyManager.notify(id, notification);
        }
    }

    /**
     * Every call builds an intent with the same target and request code 0, so all notifications
     * share one PendingIntent. FLAG_UPDATE_CURRENT refreshes that shared PendingIntent with the
     * latest intent's extras instead of creating a new one.
     */
    private static PendingIntent getPendingIntent(Context context, String custId, String timeStamp, String image) {
        Intent notificationIntent = new Intent(context, LoginOrRegAcivity.class);
        // If LoginOrRegAcivity is already in the task, the activities above it are finished and it
        // is brought to the front rather than stacked again.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

}
