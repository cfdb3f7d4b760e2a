/*
 * Stand-in for the Azure notifications handler library (not served here).
 * Declared in the manifest for push messages ("com.google.android.c2dm.intent.RECEIVE"):
 * hands the message's extras to the handler the app registered with NotificationsManager.
 */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsHandler handler = NotificationsManager.getHandler(context);
        if (handler != null && intent.getExtras() != null) {
            handler.onReceive(context, intent.getExtras());
        }
    }
}
