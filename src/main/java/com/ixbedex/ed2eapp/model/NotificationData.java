/*
 * Process-wide static fields carrying notification text from the message handler to the
 * notification builder.
 */
package com.ixbedex.ed2eapp.model;

public class NotificationData {
    public static String title = "";
    public static String content = "";
    public static String imageUrl = "";
    public static String notifData = "";
    public static String booked_id = "";
}
