/*
 * Posts a single app notification whose tap opens a given activity. Every call reuses one fixed
 * id, so a new notification replaces the previous one and cancel removes it. Sound and vibration
 * follow the user's settings at the time of each call.
 */
package com.renribex.chat.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationHandler {
    public static final int REQ_SHOW_CHAT_DATA = 1;

    public static int SERVICE_NOTIFICATION = 36911072;

    private Context context;
    private NotificationManager notificationManager;

    public NotificationHandler(Context context) {
        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancel(int requestCode) {
        notificationManager.cancel(SERVICE_NOTIFICATION);
    }

    public void cancelAll() {
        notificationManager.cancelAll();
    }

    public void showNotification(int iconResource, Class<?> activityClass, CharSequence contentTitle, CharSequence contentText) {
        // A null text becomes empty so the ticker and body are never null.
        if(contentText == null)
            contentText = "";

        Intent resultIntent = new Intent(context, activityClass);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // it instead of creating a new one per notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, REQ_SHOW_CHAT_DATA, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(resultPendingIntent).setTicker(contentText).setWhen(System.currentTimeMillis()).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(resultPendingIntent);


        builder.setSmallIcon(iconResource);

        // Sound plays only when new-message notifications are on and a ringtone URI is stored; an
        // empty string means no ringtone was chosen.
        if(Settings.get(context, Settings.NEW_MESSAGE_NOTIFICATIONS, false) && !Settings.get(context, Settings.NOTIFICATION_SOUND, "").isEmpty()) {
            builder.setSound(Uri.parse(Settings.get(context, Settings.NOTIFICATION_SOUND, "")));
        }

        if(Settings.get(context, Settings.VIBRATE_ON_NOTIFICATION, false))
            builder.setVibrate(new long[]{0, 500});

        notificationManager.notify(SERVICE_NOTIFICATION, builder.build());
    }
}
