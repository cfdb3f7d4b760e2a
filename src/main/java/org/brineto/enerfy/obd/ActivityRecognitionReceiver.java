/*
 * Receives activity-recognition broadcasts and turns them into an in-vehicle state and in-app
 * notices. For the ACTIVITY_EVENT_CHANGE action, onReceive extracts the recognition result and
 * passes the most probable activity to ActivityRecognitionManager. It then checks the probable
 * activities against a confidence threshold to pick in-vehicle, other-movement or no change, and
 * updates the manager's in-vehicle flag. The same action is re-sent inside the app package when a
 * qualifying activity is found, or when the vehicle state has just switched on. The notify helpers
 * build high-priority notifications on one channel with notification id 0, so each one replaces
 * the one before it.
 */
package org.brineto.enerfy.obd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.R;
import org.brineto.enerfy.WebViewActivity;

public class ActivityRecognitionReceiver extends BroadcastReceiver {
    private static final String TAG = "ActivityReceiver";

    /**
     * This action is both the only one onReceive acts on and the one that broadcast() re-sends to
     * the app's own receivers.
     */
    public static final String ACTIVITY_EVENT_CHANGE = "eu.brineto.intent.ACTIVITY_EVENT_CHANGE";
    public static final String ACTIVITY_DRIVE_ENTER = "eu.brineto.intent.ACTIVITY_DRIVE_ENTER";
    public static final String ACTIVITY_DRIVE_EXIT = "eu.brineto.intent.ACTIVITY_DRIVE_EXIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new Handler is made on every receive and passed to getInstance; Handler() binds to the
        // looper of the thread running onReceive.
        ActivityRecognitionManager activityRecognitionManager = ActivityRecognitionManager.getInstance(new Handler(), context);
        OBDLogService log = OBDLogService.getSingleton(context);

        log.logFile("Received transition event: : " + intent.getAction(), true);

        // Any other action is logged above and then ignored.
        if (intent.getAction().equals(ACTIVITY_EVENT_CHANGE)) {
            // extractResult returns null when the intent carries no recognition result, and then
            // nothing below runs.
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {

                // The threshold defaults to 35 when the extra is absent. Confidences are compared
                // with a strict '>', so an activity at exactly 35 does not qualify.
                int confidenceThreshold = intent.getIntExtra("confidenceThreshold", 35);
                // Stays null when no activity qualifies. It becomes 0 for a confident IN_VEHICLE
                // and 1 for another confident activity that is not STILL.
                Integer vehicleState = null;
                // Log the most probable detected activity.
                DetectedActivity mostProbableActivity = result.getMostProbableActivity();
                log.logFile("DetectedActivity: " + mostProbableActivity.getType() + ", Confidence: " + mostProbableActivity.getConfidence(), true);
                // The most probable activity is handed over whatever its confidence, before the
                // threshold filtering below.
                activityRecognitionManager.setCurrentActivity(mostProbableActivity, 2000);

                DetectedActivity weakSignal = null;

                // A confident IN_VEHICLE ends the scan at once with state 0. Other confident
                // activities set state 1 but the scan goes on, so a later IN_VEHICLE still wins.
                // Example, threshold 35: [WALKING 60, IN_VEHICLE 40] first sets 1, then 0 and
                // stops. [STILL 90, ON_FOOT 20] sets nothing.
                for (DetectedActivity detectedActivity : result.getProbableActivities()) {
                    if (detectedActivity.getType() == DetectedActivity.IN_VEHICLE && detectedActivity.getConfidence() > confidenceThreshold) {
                        vehicleState = 0;
                        weakSignal = detectedActivity;
                        break;
                    }

                    // STILL is excluded, so even a very confident STILL leaves the state null and
                    // changes nothing.
                    if (detectedActivity.getConfidence() > confidenceThreshold && detectedActivity.getType() != DetectedActivity.STILL) {
                        vehicleState = 1;
                        weakSignal = detectedActivity;
                    }
                }
                // Every qualifying result sends one broadcast. A vehicle entry can add a second
                // one at the line further down, so listeners may get the same action twice for one
                // event.
                if (weakSignal != null)
                    broadcast(context, ActivityRecognitionReceiver.ACTIVITY_EVENT_CHANGE);

                // The null check must come first, because comparing a null Integer with 0 would
                // unbox it and throw.
                if (vehicleState != null && vehicleState == 0) {
                    Log.d(TAG, "Setting in vehicle to true");
                    // The old value is read before setInVehicle so that only a change from
                    // not-in-vehicle triggers the extra broadcast.
                    boolean wasInVehicle = activityRecognitionManager.isInVehicle();
                    // also cancels a pending exit from the vehicle
                    activityRecognitionManager.setInVehicle(0);
                    if (!wasInVehicle) {
                        broadcast(context, ActivityRecognitionReceiver.ACTIVITY_EVENT_CHANGE);
                    }
                } else if (vehicleState != null) {
                    if (activityRecognitionManager.isInVehicle()) {

                    }

                    // Leaving the vehicle sends no extra broadcast here. State 1 means a
                    // qualifying activity was found, so the broadcast above has already gone out.
                    Log.d(TAG, "Setting in vehicle to false");
                    activityRecognitionManager.setInVehicle(1);
                }
            }
        }
    }

    /**
     * setPackage limits delivery to receivers inside this app's own package.
     */
    private void broadcast(Context context, String actionName) {
        String PACKAGE_INTENT_RECEIVER = context.getPackageName();

        Intent intent = new Intent(actionName);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        context.sendBroadcast(intent);

    }

    /**
     * Maps the activity type to a label with its percentage, e.g. (80, WALKING) gives "!!DETECTED
     * - Walking: 80%". Types not listed in the switch leave the text empty.
     */
    public void notifyActivity(Context context, int confidence, int type) {
        String notifTxt = "";
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                notifTxt = "!!DETECTED - Vehicle: "+confidence+"%";
                break;
            case DetectedActivity.ON_FOOT:
                notifTxt = "!!DETECTED - On foot: "+confidence+"%";
                break;
            case DetectedActivity.STILL:
                notifTxt = "!!DETECTED - Still: "+confidence+"%";
                break;
            case DetectedActivity.UNKNOWN:
                notifTxt = "!!DETECTED - Unknown: "+confidence+"%";
                break;
            case DetectedActivity.TILTING:
                notifTxt = "!!DETECTED - Tilting: "+confidence+"%";
                break;
            case DetectedActivity.WALKING:
                notifTxt = "!!DETECTED - Walking: "+confidence+"%";
                break;
            case DetectedActivity.RUNNING:
                notifTxt = "!!DETECTED - Running: "+confidence+"%";
                break;
        }

        // On Android O and later the channel is created first. Earlier versions ignore the channel
        // id given to the builder.
        String androidChannel = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            androidChannel = createNotificationChannel(context);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // build notification
        Intent intentMain = new Intent(context, WebViewActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
        // makes a new one that opens WebViewActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, androidChannel)
                .setSmallIcon(R.drawable.icon_note)
                .setContentTitle("Debug")
                .setContentText(""+notifTxt)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[] { 500, 500, 500, 500, 500 })
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // All three notify methods use id 0, so a new notification replaces whichever one is
        // showing.
        notificationManager.notify(0 /*ID of notification*/, mBuilder.build());
    }

    /**
     * The title joins an action word and a type word with a space, e.g. (0, IN_VEHICLE) gives
     * "Entered vehicle". Values outside the switches leave their part empty, e.g. (1, RUNNING)
     * gives "Exited ".
     */
    public void notifyTest(Context context, int actionType, int type) {
        String titleString = "";
        String typeString = "";

        EnerfyApp enerfyApp = EnerfyApp.getSingleton(context);
        // 0 = entered, 1 = exited
        switch (actionType) {
            case 0:
                titleString = "Entered";
                break;
            case 1:
                titleString = "Exited";
                break;
        }

        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                typeString = "vehicle";
                break;
            case DetectedActivity.WALKING:
                typeString = "walking";
                break;
        }

        String androidChannel = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            androidChannel = createNotificationChannel(context);
        }

        // define notification manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // build notification
        Intent intentMain = new Intent(context, WebViewActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, androidChannel)
                .setSmallIcon(R.drawable.icon_note)
                .setContentTitle(String.format("%s %s",titleString, typeString))
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setVibrate(new long[] { 500, 500, 500, 500, 500 })
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        notificationManager.notify(0 /*ID of notification*/, mBuilder.build());
    }

    /**
     * There are three outcomes. Not in vehicle always notifies "Not in vehicle". In vehicle with
     * the OBD service not started notifies "In vehicle 2". In vehicle with the service started but
     * no active drive notifies "In vehicle". A started service with an active drive posts nothing.
     */
    private void notifyDrive(Context context, boolean inVehicle) {
        EnerfyApp app = EnerfyApp.getSingleton(context);
        int notify = 0;
        String titleString = "";
        String notificationText = "";
        // inVehicle == false is tested in the same condition, so it wins over the service state.
        if (!app.isObdServiceStarted() ||  !inVehicle) {
            notify = 1;
            if (inVehicle) {
                titleString = "In vehicle 2";
                notificationText = "Service is not online, need interaction";
            } else {
                titleString = "Not in vehicle";
                notificationText = "System says you are not driving";
            }
        } else {
            // getObdService() is only reached after isObdServiceStarted() returned true.
            if (!app.getObdService().isDriveActive()) {
                notify = 1;
                titleString = "In vehicle";
                notificationText = "Service is online";
            }
        }

        if (notify == 1) {
            String androidChannel = "";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                androidChannel = createNotificationChannel(context);
            }

            // define notification manager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // build notification
            Intent intentMain = new Intent(context, WebViewActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentMain, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, androidChannel)
                    .setSmallIcon(R.drawable.icon_note)
                    .setContentTitle(titleString)
                    .setContentText(notificationText)
                    .setContentIntent(pendingIntent)
                    .setVibrate(new long[]{500, 500, 500, 500, 500})
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            notificationManager.notify(0 /*ID of notification*/, mBuilder.build());
        }
    }

    /**
     * Called before every notification on Android O and later. Creating a channel whose id already
     * exists does not reset it, so repeated calls keep the user's settings for "channel3".
     */
    private String createNotificationChannel(Context context) {
        String channelId = "channel3";
        String channelName = "Activity Transition";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channelId;
    }
}
