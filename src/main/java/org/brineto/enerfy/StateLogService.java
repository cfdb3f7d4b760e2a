/*
 * A lazily created singleton that posts one state-log record per call to the v2/stateLog feed
 * through EnerfyWebService. logWithAction gathers the Bluetooth on/off state, a location
 * permission code, the device's ANDROID_ID, and the user id and getMalk value from EnerfyApp. It
 * nests the device fields as a JSON string inside the outer record and sends it as
 * application/json; the outcome is only logged.
 */
package org.brineto.enerfy;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class StateLogService {

    private static StateLogService _instance = null;
    private Context ctx = null;
    private EnerfyWebService mWebService;
    private EnerfyApp mApp;
    private static final String TAG = "StateLogService";

    /**
     * Only the ordinal is sent, so each action reaches the server as its position in this list;
     * for example, ACTION_APP_STARTED is 6, and inserting or reordering constants changes the
     * numbers.
     */
    public enum LogAction
    {
        ACTION_UNKNOWN,
        ACTION_APP_WILL_TERMINATE,
        ACTION_APP_SUSPENDED,
        ACTION_BT_STATE_CHANGED,
        ACTION_APP_ENTER_BACKGROUND,
        ACTION_APP_ENTER_FOREGROUND,

        ACTION_APP_STARTED,
        ACTION_VIEW_DESTROY,
        ACTION_SERVICE_FOREGROUND,
        ACTION_SERVICE_BACKGROUND
    }

    private String mFeedName = "v2/stateLog";

    /**
     * Not synchronized; the context from the first call is kept for the life of the instance.
     */
    public static StateLogService getInstance(Context ctx) {
        if (_instance == null)
            _instance = new StateLogService(ctx);


        return _instance;
    }

    private StateLogService(Context ctx) {
        this.ctx = ctx;
        mApp = EnerfyApp.getSingleton(ctx);
        mWebService = EnerfyWebService.getSingleton(ctx);
    }

    // 2 when fine location is not granted (API 23+), otherwise 3
    private int locationAuthStatus() {

        int locationAuthStatus = 3;
        // Below API 23, permissions are granted at install, so 3 is returned without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            int locationPermission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED)
                return 2;
        }

        return locationAuthStatus;
    }

    public void logWithAction (LogAction action) {

        // A device with no Bluetooth adapter reports false.
        boolean btStatus = BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().isEnabled() : false;
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject jsonDump = new JSONObject();
        JSONObject logInfo = new JSONObject();

        final int userId = mApp.getUserId();
        final String licenseKey = mApp.getMalk();
        final int locationAuthStatus = locationAuthStatus();

        // A JSONException stops filling at that key and is only logged, so a partial record is
        // still posted.
        try {
            jsonDump.put("bt", btStatus);
            jsonDump.put("locationAuthStatus", locationAuthStatus);
            jsonDump.put("device", deviceId);
            jsonDump.put("action", action.ordinal());

            logInfo.put ("userId", userId);
            logInfo.put ("licenseKey", licenseKey);
            logInfo.put ("action", action.ordinal());
            // jsonDump goes in as a string rather than a nested object, so a reader must parse it
            // a second time.
            logInfo.put ("jsonDump", jsonDump.toString());
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        final String data = logInfo.toString();

        final String contentType = "application/json";

        mWebService.postJsonFeed(mFeedName, true, true, contentType, data, new EnerfyWebService.JsonRequestListener() {

            @Override
            public void onSuccess(Object result, String JsonResult) throws JSONException {
                Log.d(TAG, "Post log success!");
            }

            @Override
            public void onError(int statusCode, String responseBody) throws JSONException {
                Log.d(TAG, "Post log error !");
            }
        });
    }
}
