/*
 * An IntentService that, for each intent it handles on its worker thread, fetches a push token
 * from Google Play services InstanceID for the sender id in the app resources. It stores the token
 * under "pushDeviceToken" in the default shared preferences and then broadcasts it to this package
 * as PUSH_TOKEN_INTENT.
 */
package org.brineto.enerfy;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public static final String PUSH_TOKEN_INTENT = "eu.brineto.intent.PUSH_TOKEN";

    public RegistrationIntentService() {
        // The name is used for the worker thread.
        super(TAG);
    }

    private void broadcastPushToken (String pushToken) {
        String packageName = getApplicationContext().getPackageName();
        Intent intent = new Intent (PUSH_TOKEN_INTENT);
        // Limiting the broadcast to this package keeps the token away from other apps' receivers.
        intent.setPackage(packageName);
        intent.putExtra("pushToken", pushToken);

        sendBroadcast(intent);
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Any exception is caught and logged; a failure in getToken leaves the stored token as it
        // was.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = getResources().getString(R.string.gcm_sender_id);

            String token = instanceID.getToken(senderId, "GCM");
            Log.i(TAG, "Got GCM Registration Token");

            // apply writes to disk in the background, while the in-memory value is visible at
            // once.
            sharedPreferences.edit().putString("pushDeviceToken", token).apply();

            broadcastPushToken(token);

            String registrationID = sharedPreferences.getString("registrationID", null);

            if (registrationID != null) {
                String message = "Previously Registered Successfully - RegId : " + registrationID;
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
        }
    }
}
