/*
 * Handles a push message: every push wakes the drive service, and a push that carries a pushId
 * also posts a notification. Tapping it opens WebViewActivity with fromNotification and the pushId
 * as extras.
 */
package org.brineto.enerfy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

/**
 * Push messages: each wakes the drive service; one with a pushId is shown as a notification
 * that opens the app, which then posts the push receipt.
 */
public class AzureNotificationsHandler extends NotificationsHandler {

    private static final String TAG = "AzureNotifications";
    private static final String CHANNEL_ID = "enerfy_push";
    private static final int NOTIFICATION_ID = 7;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        Log.d(TAG, "Push received");
        // The wakeup comes before the pushId check, so a push without a pushId still wakes the
        // service.
        EnerfyApp.getSingleton(context).wakeupFromPush();

        String pushId = bundle.getString("pushId");
        if (pushId == null) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        // NEW_TASK is needed to start an activity from outside an activity; SINGLE_TOP reuses a
        // WebViewActivity already on top instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromNotification", true);
        intent.putExtra("pushId", pushId);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the notification opens with the newest pushId.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager noteMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; creating a channel whose id already exists
        // keeps that channel, so calling this on each push does no harm.
        if (Build.VERSION.SDK_INT >= 26) {
            noteMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Enerfy", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String message = bundle.getString("message", "");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_note)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // The fixed id means each new push notification replaces the one shown before.
        noteMgr.notify(NOTIFICATION_ID, builder.build());
    }
}
