/*
 * Builds one status bar notification from an icon, ticker, title, text and tap intent, stamped
 * with the current time and given no channel.
 */
package com.dalnorio.qydoctor.IMPlugin.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds the status bar notifications. The app targets SDK 25, so no channel is set.
 */
public class NotificationUtil {

    public static Notification buildNotification(Context context, int icon, String tickerText,
                                                 String title, String contentText,
                                                 PendingIntent intent) {
        // The Context-only Builder constructor carries no channel id.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(icon)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis());
        // The time shown is when this method ran, not when the message was sent.
        return builder.build();
    }
}
