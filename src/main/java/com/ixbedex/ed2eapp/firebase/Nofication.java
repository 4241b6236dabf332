/*
 * Static helpers that post local notifications with the default notification sound, the launcher
 * icon and high priority, and no tap action. showNotification shows the message as expandable big
 * text, and showBigNotification shows a supplied bitmap as an expandable picture. Both take the
 * notification id from the current time, so successive notifications stack rather than replace
 * each other.
 */
package com.ixbedex.ed2eapp.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.ixbedex.ed2eapp.R;

public class Nofication {
    private static final String TAG = Nofication.class.getSimpleName();

    /**
     * From API 21 the given title is used and DEFAULT_ALL applies the default sound, vibration and
     * lights. Below API 21 the title is replaced by the app name and no defaults are set.
     */
    public static void showNotification(Context context, String custId, String timeStamp, String image, final Bitmap bitmap, String title, String message) {


        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Decoded from resources on every call and used as the large icon in both branches.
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
                    .setSound(alarmSound);
        } else {
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setLargeIcon(icon)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(alarmSound);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The cast keeps only the low 32 bits of the millisecond clock, so ids can be negative.
        // Two calls within the same millisecond get the same id, and the later notification
        // replaces the earlier one.
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

    /**
     * bitmap becomes the expanded picture; the launcher icon is decoded separately for the large
     * icon. The title is set both as the ticker and as the expanded title.
     */
    public static void showBigNotification(Context context, String custId, String timeStamp, String image, Bitmap bitmap, final Bitmap icon, String title, String message) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap bigIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // Only the summary is converted from HTML to plain text, so "<b>Hi</b>" shows as "Hi"
        // there, while setContentText below receives the raw string with its tags.
        bigPictureStyle.setSummaryText(Html.fromHtml(message).toString());
        bigPictureStyle.bigPicture(bitmap);
        Notification notification = mBuilder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSound(alarmSound)
                .setStyle(bigPictureStyle)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bigIcon)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        // Same time-based id as showNotification: truncated to int, and shared by calls in the
        // same millisecond.
        int id = (int) System.currentTimeMillis();
        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyManager != null) {
            mNotifyManager.notify(id, notification);
        }
    }

}
