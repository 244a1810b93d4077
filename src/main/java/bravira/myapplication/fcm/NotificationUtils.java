/*
 * Posts one chat notification per call. On Android 8.0 and later it first makes sure the chat
 * channel exists. It then builds an intent that carries the dialog id, wraps it in a PendingIntent
 * keyed by the notification id, and posts an auto-cancelling notification under that same id.
 */
package bravira.myapplication.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import bravira.myapplication.R;

/**
 * Posts the chat notifications.
 */
public class NotificationUtils {

    /**
     * Every chat notification goes to this one channel, whose user-visible name comes from the
     * notification_channel_chat string.
     */
    private static final String CHANNEL_ID = "chat_messages";
    /**
     * SplashActivity opens the messenger tab when its intent has this extra.
     */
    private static final String EXTRA_DIALOG_ID = "com.bravira.chat.dialog_id";

    /**
     * Posts a notification under notificationId (a later one with the same id replaces it).
     * Tapping it starts targetActivity with the chat dialog id in the extra
     * "com.bravira.chat.dialog_id".
     */
    public static void showNotification(Context context, Class<?> targetActivity, String title,
                                        String body, String dialogId, int notificationId) {
        // The system service, the intent, the PendingIntent and the builder all use the
        // application context, so none of them hold on to the context the caller passed.
        Context appContext = context.getApplicationContext();
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.notification_channel_chat), NotificationManager.IMPORTANCE_DEFAULT);
            // This runs on every call. If a channel with this id already exists, the system keeps
            // it, including any importance the user has changed, and only refreshes its name.
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(appContext, targetActivity);
        intent.putExtra(EXTRA_DIALOG_ID, dialogId);
        // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP reuses a running
        // instance of targetActivity and finishes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, and apps targeting API 31 or later must
            // state mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The notification id is also the request code, so each id gets its own PendingIntent. For
        // example, notifications 5 and 7 keep separate dialog extras, while a second post under id
        // 5 overwrites the extra of the first through FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(notificationId, builder.build());
    }
}
