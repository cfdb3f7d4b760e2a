/*
 * Stand-in for Google Play services' activity recognition, which is not on a Robolectric phone.
 * ActivityRecognition hands the app this client (see ShadowActivityRecognition); it keeps the
 * PendingIntent the app registers, and report() delivers a detected activity through it, with
 * the result in the extra where Play services puts it.
 */
package org.brineto.enerfy.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

public class PhoneActivity {

    private static volatile PendingIntent sUpdates;

    public static ActivityRecognitionClient client() {
        return (ActivityRecognitionClient) Proxy.newProxyInstance(PhoneActivity.class.getClassLoader(),
                new Class<?>[] {ActivityRecognitionClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestActivityUpdates":
                            sUpdates = (PendingIntent) args[1];
                            return Tasks.forResult(null);
                        case "removeActivityUpdates":
                            if (args[0] == sUpdates) sUpdates = null;
                            return Tasks.forResult(null);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "PhoneActivity";
                        // Any other call, such as a request for activity transition updates, is
                        // accepted and dropped here, unlike Play services, which would register it
                        // and deliver its events.
                        default:
                            return Tasks.forResult(null);
                    }
                });
    }

    /** the app is polling for activities */
    public static boolean isPolling() {
        return sUpdates != null;
    }

    /** what the phone detects, delivered to the app when it polls */
    public static void report(int activityType, int confidence) throws PendingIntent.CanceledException {
        if (sUpdates == null) return;
        Intent result = new Intent();
        result.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(activityType, confidence),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        sUpdates.send(RuntimeEnvironment.getApplication(), 0, result);
    }

    public static void reset() {
        sUpdates = null;
    }
}
