/*
 * Tracks the user's detected activity and whether they are in a vehicle, using the Play Services
 * activity recognition client and a Handler to delay state changes. Polling and transition updates
 * are requested with PendingIntents aimed at ActivityRecognitionReceiver. setCurrentActivity and
 * setInVehicle stage new values and post Runnables that commit them later, and each commit sends a
 * package-local broadcast. Entering a vehicle takes effect at once. Leaving it takes effect only
 * after 30 seconds with no renewed in-vehicle status. mStarted guards activityPollingStart and
 * activityPollingEnd, so repeated calls do nothing.
 */
package org.brineto.enerfy.obd;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionManager {
    private final static String TAG = "ActRecMgr";

    private static ActivityRecognitionManager _instance;

    private Handler mMsgHandler;
    /**
     * 0 means in a vehicle and 1 means not; it starts at 1. inVehicleDelay is the 30000 ms wait
     * before a change to 1 is committed.
     */
    private int inVehicle = 1;
    private final long inVehicleDelay = 30000L;
    /**
     * Not applied in this class; it is only sent as an extra on the polling PendingIntent.
     */
    private int confidenceThreshold = 35;

    public boolean mStarted;
    private DetectedActivity tempActivity;
    /**
     * Staged vehicle status. -1 means nothing is pending and 1 means an exit is scheduled. Its
     * initial 0 lets the first in-vehicle report pass the cancel step in setInVehicle.
     */
    private int tempStatus;
    private long detectionInterval = 1000L; // pause between activity polling

    /**
     * Commits the last staged activity once its delay has passed, then notifies.
     */
    private final Runnable activityRunnable = new Runnable() {
        @Override
        public void run() {
            currentActivity = tempActivity;
            broadcastActivity(ctx);
        }
    };

    private final Runnable inVehicleRunnable = new Runnable() {
        @Override
        public void run() {
            inVehicle = tempStatus;
            broadcastActivity(ctx);
        }
    };

    private DetectedActivity currentActivity;
    private Context ctx;
    private PendingIntent activityIntent;
    private OBDLogService mLogService;

    private ActivityRecognitionManager(Handler msgHandler, Context ctx) {
        mMsgHandler = msgHandler;
        this.mStarted = false;
        this.ctx = ctx;
        this.mLogService = OBDLogService.getSingleton(ctx);

        this.activityIntent = newActivityIntent();
    }

    // the threshold travels with the PendingIntent; updating it reaches the registered one too
    private PendingIntent newActivityIntent() {
        Intent intent = new Intent( ctx, ActivityRecognitionReceiver.class );
        intent.setAction("eu.brineto.intent.ACTIVITY_EVENT_CHANGE");
        intent.putExtra("confidenceThreshold", confidenceThreshold);

        return PendingIntent.getBroadcast( ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static ActivityRecognitionManager getInstance(Handler msgHandler, Context ctx) {
        if (_instance == null) {
            _instance = new ActivityRecognitionManager(msgHandler, ctx);
        }
        return _instance;
    }

    public void setConfidence(int confidence){
        this.confidenceThreshold = confidence;
        this.activityIntent = newActivityIntent();
    }

    /**
     * Ten times the 1000 ms default. Like setDetectionInterval, it only takes effect at the next
     * activityPollingStart, the one place the interval is read.
     */
    public void resetDetectionInterval(){
        detectionInterval = 10000; // 10 second interval
    }

    public void setDetectionInterval(long interval){
        detectionInterval = interval;
    }

    public void activityPollingStart() {
        if(mStarted) return;
        // Set before the asynchronous request so overlapping calls do not send a second one. The
        // failure listener clears it so a later call can retry.
        mStarted = true;

        Task<Void> task = ActivityRecognition.getClient(ctx)
                .requestActivityUpdates(
                        detectionInterval,
                        this.activityIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "It was a success");
                mLogService.logFile("Activitypolling Started!", true);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                mStarted = false;
                mLogService.logFile("Activitypolling failed to start!", true);
            }
        });

    }

    public void activityPollingEnd() {
        if(!mStarted) return;
        mStarted = false;
        // If inVehicle is 0 and no exit is pending, this schedules the delayed switch to 1 instead
        // of applying it at once.
        setInVehicle(1);
        ActivityRecognition.getClient(ctx).removeActivityUpdates(activityIntent );
        mLogService.logFile("Activitypolling stopped!", true);
    }

    public void init() {
        Log.d(TAG, "Initializing manager");

        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.WALKING)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.STILL)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        Intent intent = new Intent( ctx, ActivityRecognitionReceiver.class );
        intent.setAction("eu.brineto.intent.ACTIVITY_EVENT_CHANGE");
        // Same component, action and request code as newActivityIntent, so Android treats both as
        // one PendingIntent. FLAG_UPDATE_CURRENT then replaces its extras with this intent's,
        // which carry no threshold.
        PendingIntent mActivityTransitionsPendingIntent = PendingIntent.getBroadcast( ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        Task<Void> task = ActivityRecognition.getClient(ctx)
                .requestActivityTransitionUpdates(
                        request,
                        mActivityTransitionsPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "It was a success");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "There was an error", e);
            }
        });

        Log.d(TAG, "Complete");


    }

    /**
     *
     * @param status 0 => in vehicle
     *               1 => not in vehicle
     */
    public void setInVehicle(int status) {
        // Trace starting from inVehicle 1: status 0 cancels any pending exit, sets tempStatus to
        // -1 and sets inVehicle to 0 at once. A later status 1 stages tempStatus 1 and posts
        // inVehicleRunnable for 30 s. Further 1s post nothing, since tempStatus is no longer -1. A
        // status 0 within those 30 s cancels the Runnable and resets tempStatus to -1, so
        // inVehicle stays 0.
        if (status == 0 && tempStatus != -1) {
            mMsgHandler.removeCallbacks(inVehicleRunnable);
            tempStatus = -1;
        }

        if (inVehicle == 0 && status == 1 && tempStatus == -1) {
            tempStatus = status;
            mMsgHandler.postDelayed(inVehicleRunnable, inVehicleDelay);
        } else if (inVehicle == 1 && status == 0) {
            inVehicle = status;
        }

    }

    /**
     * Each call cancels the pending commit. In a burst of calls, only the last activity becomes
     * current, delay milliseconds after that call.
     */
    public void setCurrentActivity(DetectedActivity activity, long delay) {
        mMsgHandler.removeCallbacks(activityRunnable);

        tempActivity = activity;
        mMsgHandler.postDelayed(activityRunnable, delay);
    }

    public int getInVehicle() {
        return inVehicle;
    }

    public DetectedActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Maps the detected activity to a generalized code:
     * still => 0, walking => 1, running => 2, in vehicle => 3, anything else => 4.
     */
    public int getCurrentActivityGeneralized() {
        if (currentActivity == null) return 4;
        switch (currentActivity.getType()) {
            case DetectedActivity.IN_VEHICLE:
                return 3;
            case DetectedActivity.STILL:
                return 0;
            case DetectedActivity.WALKING:
                return 1;
            case DetectedActivity.RUNNING:
                return 2;

        }
        return 4;
    }

    public boolean isInVehicle() {
        return inVehicle == 0;
    }

    private void broadcastActivity(Context ctx) {
        String packageName = ctx.getPackageName();
        // Carries no extras, so it only signals that state changed and the values stay behind this
        // manager's getters. setPackage limits delivery to this app.
        Intent intent = new Intent("eu.brineto.intent.ACTIVITY_EVENT_CHANGE");
        intent.setPackage(packageName);
        ctx.sendBroadcast(intent);
    }

}
