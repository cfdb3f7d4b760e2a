/*
 * Application subclass that, after the Branch base setup in super.onCreate, logs an app-started
 * action through the StateLogService singleton whenever a context and a service are available.
 */
package org.brineto.enerfy;

import io.branch.referral.BranchApp;

public class LaunchLogger extends BranchApp {

    private static final String TAG = "LaunchLogger";

    private StateLogService mStateLogService;

    @Override
    public void onCreate() {
        super.onCreate();
        if (getApplicationContext() != null) {
            mStateLogService = StateLogService.getInstance(getApplicationContext());
        }
        if (mStateLogService != null) {
            mStateLogService.logWithAction(StateLogService.LogAction.ACTION_APP_STARTED);
        }
    }
}
