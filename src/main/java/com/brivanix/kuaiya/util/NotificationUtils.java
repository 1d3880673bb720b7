/*
 * Builds an auto-cancelling notification with NotificationCompat and posts it under id. The short
 * overload uses text as both content and ticker and passes its intent as currentIntent. Posting
 * again with the same id replaces the notification, and cancelNotification removes it by that id.
 */
package com.brivanix.kuaiya.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

/**
 * Status-bar notifications that open an activity. flag: bit 1 sound, bit 2 vibration.
 */
public class NotificationUtils {

    public static void showNotification(Context context, int smallIcon, int largeIcon, String title,
                                        String text, Intent intent, int id, int flag) {
        showNotification(context, smallIcon, largeIcon, title, text, text, intent, null, id, flag);
    }

    /**
     * sticky is the content text, prompt the ticker; the tap opens currentIntent, or intent when
     * currentIntent is null.
     */
    public static void showNotification(Context context, int smallIcon, int largeIcon, String title,
                                        String sticky, String prompt, Intent currentIntent, Intent intent,
                                        int id, int flag) {
        Intent target = currentIntent != null ? currentIntent : intent;
        // Example: flag 3 gives sound and vibration, flag 2 gives vibration only, and flag 0 gives
        // neither; other bits are ignored.
        int defaults = ((flag & 1) != 0 ? Notification.DEFAULT_SOUND : 0)
                | ((flag & 2) != 0 ? Notification.DEFAULT_VIBRATE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(sticky)
                .setTicker(prompt)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(defaults);
        // With no intent the notification is still shown, but tapping it opens no activity.
        if (target != null) {
            // id is also the request code, so notifications with different ids keep separate
            // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the
            // same id and intent.
            builder.setContentIntent(PendingIntent.getActivity(context, id, target,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, builder.build());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
