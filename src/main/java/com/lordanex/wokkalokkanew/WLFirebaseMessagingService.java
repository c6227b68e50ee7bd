/*
 * Builds notifications on the channel named by R.string.channel_id, and posts or cancels them
 * under two fixed ids. getNotification is shared: notifyMessage asks it for a notification with
 * sound that clears when tapped, notifyGeoMessage asks for a silent, persistent one, and
 * BLEService uses it for its foreground notification. Because each kind reuses its id, a new post
 * replaces the earlier one of that kind instead of stacking.
 */
package com.lordanex.wokkalokkanew;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Notification helpers, on the channel MainActivity creates.
 */
public class WLFirebaseMessagingService {
    /**
     * With one fixed id, each message notification replaces the one before it.
     */
    private static final int MESSAGE_NOTIFY_ID = 1;
    /**
     * The same id as the location service's foreground notification, which shows the same text.
     */
    private static final int GEO_NOTIFY_ID = 2;

    public static Notification getNotification(String title, String text, PendingIntent pendingIntent,
                                               Context context, boolean autoCancel, boolean withSound) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(autoCancel);
        // When withSound is false, no default sound is requested.
        if (withSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        return builder.build();
    }

    public static void notifyMessage(String title, String text, PendingIntent pendingIntent, Context context) {
        manager(context).notify(MESSAGE_NOTIFY_ID, getNotification(title, text, pendingIntent, context, true, true));
    }

    public static void notifyGeoMessage(String title, String text, PendingIntent pendingIntent, Context context) {
        Notification notification = getNotification(title, text, pendingIntent, context, false, false);
        // The ongoing flag keeps the notification from being swiped away, so it stays until
        // cancelGeoMessage removes it by the same id.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        manager(context).notify(GEO_NOTIFY_ID, notification);
    }

    public static void cancelGeoMessage(Context context) {
        manager(context).cancel(GEO_NOTIFY_ID);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
