/*
 * Stand-in for the Azure notifications handler library (not served here).
 * handleNotifications keeps the app's handler class; NotificationsBroadcastReceiver hands each
 * push message to a new instance of it.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationsManager {

    private static final String PREFERENCES = "com.microsoft.windowsazure.notifications.stub";
    private static final String HANDLER_CLASS = "handlerClass";
    private static final String SENDER_ID = "senderId";

    public static <T extends NotificationsHandler> void handleNotifications(Context context, String senderId, Class<T> notificationsHandlerClass) {
        preferences(context).edit()
                .putString(SENDER_ID, senderId)
                .putString(HANDLER_CLASS, notificationsHandlerClass.getName())
                .commit();
    }

    static NotificationsHandler getHandler(Context context) {
        String className = preferences(context).getString(HANDLER_CLASS, null);
        if (className == null) {
            return null;
        }
        try {
            return (NotificationsHandler) Class.forName(className).newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
