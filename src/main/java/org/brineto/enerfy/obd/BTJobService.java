/*
 * Job that starts OBDService from a worker thread. onStartJob returns true to keep the job open
 * and hands off to a new thread. That thread reads the send interval and package id from the user
 * profile, starts the service with them as extras, and then calls jobFinished without a
 * reschedule.
 */
package org.brineto.enerfy.obd;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.EnerfyUserProfile;
import org.brineto.enerfy.OBDService;

public class BTJobService extends JobService {
    private static final String TAG = "BTJobService";
    private boolean jobCancelled = false;
    private boolean isWorking = false;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Starting OBDService");
        startWorkOnNewThread(jobParameters);
        // Returning true tells the scheduler the work goes on after return. The job stays open
        // until jobFinished is called in doWork.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "Job stopped");
        // Returning false asks the scheduler not to reschedule the job after it is stopped.
        return false;
    }

    private void startWorkOnNewThread(final JobParameters jobParams) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doWork(jobParams);
            }
        }).start();
    }

    private void doWork(JobParameters jobParameters) {
        Intent service = new Intent(getApplicationContext(), OBDService.class);

        EnerfyUserProfile up = EnerfyApp.getSingleton(getApplicationContext()).getUserProfile();
        int interval = up.getSendDriveDataInterval();
        // A zero or negative profile interval falls back to 300, e.g. -5 is sent as 300.
        if (interval <= 0)
            interval = 300;

        service.putExtra("ddInterval", interval);
        service.putExtra("packageId", up.getPackageId());
        getApplicationContext().startService(service);

        jobFinished(jobParameters, false);
    }

}
