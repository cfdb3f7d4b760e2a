/*
 * Stand-in for the Azure notifications handler library (not served here).
 * The app's handler is told of each push message.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

    public void onReceive(Context context, Bundle bundle) {
    }
}
