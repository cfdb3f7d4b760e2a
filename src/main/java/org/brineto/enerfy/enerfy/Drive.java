/*
 * Bridges the web layer to a background OBD drive-tracking service as a Cordova plugin. execute
 * maps each action string to a handler that reads or changes state on the OBDService and answers
 * through the caller's CallbackContext. startMonitor registers the inner InfoReceiver, which turns
 * service broadcasts into JSON events with an "eventType" code and pushes them on the kept monitor
 * callback. Along the way it caches the latest step, break, drive and upload-done data, which
 * getStatus returns. mObdService is set only by servicesReady, which runs from waitReady when the
 * app is already bound or from the services-bound broadcast, so most actions need that to have
 * happened first. Pairing stores its arguments and callback so it can resume after a location
 * permission prompt.
 */
package org.brineto.enerfy.enerfy;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.OBDPid;
import org.brineto.enerfy.obd.ProtocolOBD2;

/**
 * Cordova creates one instance, calls initialize, then routes JavaScript calls through execute and
 * activity lifecycle events through the on* overrides; broadcasts arrive separately through
 * InfoReceiver.
 */
public class Drive extends CordovaPlugin {

    /**
     * Codes written into the "eventType" field of every object pushed on the monitor callback, so
     * the web side can tell event kinds apart; the values must match what the web side switches
     * on.
     */
    public static final int DE_START_CHANGE = 100;
    public static final int DE_STEP2 = 1;
    public static final int DE_BREAK = 2;
    public static final int DE_VIN = 3;
    public static final int DE_SAMPLE = 4;
    public static final int DE_UPLOAD_START = 5;
    public static final int DE_UPLOAD_PROGRESS = 6;
    public static final int DE_UPLOAD_DONE = 7;
    public static final int BT_DEVICE_STATE_CHANGED = 102;
    public static final int DE_BT_STATUS_UPDATE = 104;
    public static final int DE_INVALID_DRIVE = 103;

    private static final int MY_PERMISSIONS_SCAN_BLE = 1;
    /**
     * Request code passed to PermissionHelper.requestPermissions by pairDevice and matched in
     * onRequestPermissionResult to resume pairing.
     */
    private static final int MY_PERMISSIONS_PAIR_DEVICE = 2;

    public static final String TAG = "Drive";
    /**
     * Set by onPause and cleared by onResume; handlers that test it skip sending while the app is
     * in the background, but they still update the cached state that getStatus reports.
     */
    private boolean mPauseEvents;
    /**
     * Callback from the latest startMonitor call; each event is sent with keepCallback so this one
     * callback can carry many results, and most handlers check it for null first.
     */
    private CallbackContext mCallbackContext;
    /**
     * Callback kept by discoverDevices; scan results reach it from handleScan and from onResume,
     * never as a direct reply.
     */
    private CallbackContext mDiscoverContext;
    /**
     * Pair callback and its arguments, stored together by pairDevice so continuePairDevice can run
     * later from the permission result, and so handlePair can answer once the service reports the
     * outcome.
     */
    private CallbackContext mPairContext;

    private JSONArray mPairArgs;
    /**
     * Null until servicesReady copies it from the app singleton; handlers that use it without a
     * check need waitReady to have completed first.
     */
    private OBDService mObdService;
    private EnerfyApp mApp;
    /**
     * Id of a waitReady call made before the service was bound; servicesReady rebuilds a
     * CallbackContext from it to answer that call, then clears it.
     */
    private String mReadyCallbackId;
    private EnerfyDelegate mDelegate;

    /**
     * Completion flag taken from the most recent step broadcast and echoed back in the step event.
     */
    private boolean mIsCompleted;
    /**
     * Drive start time of the drive the latest sample belonged to; 0 means no drive, getStatus
     * reports "indrive" when it is above 0, and handleStartChange resets it on stop.
     */
    private long mLastDriveTime;
    /**
     * Drive info built by getDriveDictionary from the first sample of the current drive, attached
     * to each sample event and to getStatus.
     */
    private JSONObject mLastDriveDic;
    /**
     * Samples not yet delivered; handleSample replaces it with a new array after each send and
     * when a new drive begins.
     */
    private JSONArray mSamples;
    /**
     * Latest step, break and upload-done events, kept so getStatus can report them to a page that
     * missed the live events.
     */
    private JSONObject mStepEvent;
    private JSONObject mBreakEvent;
    private JSONObject mUploadDoneEvent;
    /**
     * Currently registered receiver, or null; it is nulled after unregistering so a second
     * unregister never happens.
     */
    private InfoReceiver mInfoReceiver;
    private MyBTDevices mBTDevices;

    private double mTestLongitude = 18.0576016666667;
    private double mTestLatitude = 59.4376516666667;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Takes the shared app object; the service itself is fetched later, in servicesReady, once
        // binding is done.
        this.mApp = EnerfyApp.getSingleton(cordova.getActivity());
        this.mPauseEvents = false;
        this.mReadyCallbackId = null;
        // The hosting activity must implement the delegate interface, otherwise this cast throws
        // ClassCastException and the plugin fails to initialize.
        this.mDelegate = ((EnerfyDelegate) cordova.getActivity());

        OBDLogService logService = OBDLogService.getSingleton(cordova.getActivity());
        this.mIsCompleted = false;
        this.mLastDriveTime = 0;
        this.mLastDriveDic = null;
        this.mSamples = new JSONArray();
        this.mStepEvent = null;
        this.mBreakEvent = null;
        this.mUploadDoneEvent = null;

        mBTDevices = MyBTDevices.getInstance(cordova.getActivity());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInfoReceiver != null) {
            cordova.getActivity().unregisterReceiver(mInfoReceiver);
            mInfoReceiver = null;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // While this flag is set, gated handlers keep caching state but stop sending events, so
        // samples pile up in mSamples until the first sample after resume.
        this.mPauseEvents = true;
    }


    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        this.mPauseEvents = false;

        //при возвращении в приложение посылаем информацию об устройствах, полученную с последнего сканирования
        if(mObdService != null) {
            // Clears the service's ignore list, then resends the last discovery info with
            // keepCallback so later scan results can still arrive on the same discover callback.
            mObdService.clearIgnoreDiscoveredDevices();
            JSONObject info = mObdService.getDiscoveryInfo();
            if (info != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, info);
                result.setKeepCallback(true);
                if (mDiscoverContext != null) {
                    mDiscoverContext.sendPluginResult(result);
                }
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onStart() {
        // Only clears the ignore list when the service is already known; before servicesReady this
        // does nothing.
        if (mObdService!= null) {
            mObdService.clearIgnoreDiscoveredDevices();
        }
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        // Only the pair request code is handled; on denial, or when the result arrays are empty,
        // nothing further happens here.
        switch (requestCode) {
            case MY_PERMISSIONS_PAIR_DEVICE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Reruns pairDevice rather than continuePairDevice so every permission is
                        // checked again; for example on API 30 with nothing granted the first
                        // prompt asks only for fine location, and this rerun then asks for
                        // background location.
                        pairDevice(mPairArgs, mPairContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }


    /**
     * Walks all default preferences and applies those under the settings prefix; only a key whose
     * remainder is exactly driveAudioActive is applied, and its value is cast to Boolean, so any
     * other stored type throws ClassCastException.
     */
    private void reloadDynamicSettings() {
        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        Map<String, ?> values = preferences.getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getKey().startsWith("enerfySettings_")) {
                String setting = entry.getKey().substring("enerfySettings_".length());
                if (setting.equals("driveAudioActive")) {
                    mObdService.setDriveAudioActive((Boolean) entry.getValue());
                }
            }
        }
    }


    /**
     * Linear search of the service's device list by computer id; returns the first match, or null
     * when no item has that id.
     */
    private DeviceItem getDeviceItem(Integer deviceId) {
        DeviceItem result = null;
        for (DeviceItem item : mObdService.getDeviceItems()) {
            if (item.getComputerId() == deviceId) {
                result = item;
                break;
            }
        }
        return result;
    }


    /**
     * Copies the bound service from the app, then answers a pending waitReady through a
     * CallbackContext rebuilt from the stored id, since the original object may belong to a call
     * that already returned.
     */
    private void servicesReady() {
        mObdService = mApp.getObdService();
        if (mReadyCallbackId != null) {
            CallbackContext c = new CallbackContext(mReadyCallbackId, webView);
            c.success();
            mReadyCallbackId = null;
        }
    }


    /**
     * Returns false for unknown actions, which makes Cordova report an invalid action; every other
     * branch returns true even when the handler sends no reply, as startObd, stopObd,
     * startMonitor, discoverDevices and addSecondsBeforeBreak do.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Logs every action name at error level.
        Log.e("Drive", "!!!" + action);
        if (action.equals("waitReady")) {
            this.waitReady(args, callbackContext);
        } else if (action.equals("startObd")) {
            this.startObd(args, callbackContext);
        } else if (action.equals("stopObd")) {
            this.stopObd(args, callbackContext);
        } else if (action.equals("startMonitor")) {
            this.startMonitor(args, callbackContext);
        } else if (action.equals("stopMonitor")) {
            this.stopMonitor(args, callbackContext);
        } else if (action.equals("getObdInfo")) {
            this.getObdInfo(args, callbackContext);
        } else if (action.equals("getConfig")) {
            this.getConfig(args, callbackContext);
        } else if (action.equals("setConfig")) {
            this.setConfig(args, callbackContext);
        } else if (action.equals("addSecondsBeforeBreak")) {
            this.addSecondsBeforeBreak(args, callbackContext);
        } else if (action.equals("isDeviceConnected")) {
            this.isDeviceConnected(args, callbackContext);
        } else if (action.equals("discoverDevices")) {
            this.discoverDevices(args, callbackContext);
        } else if (action.equals("getDiscoveredDevices")) {
            this.getDiscoveredDevices(args, callbackContext);
        } else if (action.equals("ignoreDiscoveredDevices")) {
            this.ignoreDiscoveredDevices(args, callbackContext);
        } else if (action.equals("clearIgnoreDiscoveredDevices")) {
            this.clearIgnoreDiscoveredDevices(args, callbackContext);
        } else if (action.equals("getBoundDevices")) {
            this.getBoundDevices(args, callbackContext);
        } else if (action.equals("setBoundDevices")) {
            this.setBoundDevices(args, callbackContext);
        } else if (action.equals("pairDevice")) {
            this.pairDevice(args, callbackContext);
        } else if (action.equals("getStatus")) {
            this.getStatus(args, callbackContext);
        } else if (action.equals("setBTCarStatus")) {
            this.setBTCarStatus(args, callbackContext);
        } else if (action.equals("getBTDevices")) {
            this.getBTDevices(args, callbackContext);
        } else if (action.equals("getConnectedDevices")){
            this.getConnectedDevices(args, callbackContext);
        }
        else if(action.equals("getPairedDevices")) {
            // Only getPairedDevices runs on Cordova's thread pool; getBTDevices is the same work
            // done on the calling thread.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getBTDevices(args, callbackContext);
                }
            });
        } else if (action.equals("setActivityRecognitionConfidence")) {
            this.setActivityRecognitionConfidence(args, callbackContext);
        } else if (action.equals("getBTStatusUpdate")) {
            this.getBTStatusUpdate(args, callbackContext);
        }
        else {
            return false;
        }
        return true;
    }


    private void waitReady(JSONArray args, CallbackContext callbackContext) {
        // The id is stored before the bound check so a later services-bound broadcast, received
        // through the monitor receiver, can still answer this call via servicesReady.
        mReadyCallbackId = callbackContext.getCallbackId();
        // When already bound, servicesReady runs at once and clears the id; otherwise the call
        // stays open until the broadcast arrives.
        if (mApp.isBound()) {
            this.servicesReady();
            callbackContext.success();
            mReadyCallbackId = null;
        }
    }


    private void startObd(JSONArray args, CallbackContext callbackContext) throws JSONException {
        OBDService.StartObdMode mode = OBDService.StartObdMode.Default;
        // The optional first argument is an integer mode converted by StartObdMode.fromInteger; a
        // missing or null argument keeps Default.
        if ((args.length() > 0) && !args.isNull(0)) {
            mode = OBDService.StartObdMode.fromInteger(args.getInt(0));
        }
        mObdService.startObd(mode);
    }


    private void stopObd() {
        mObdService.stopObd();
    }


    private void stopObd(JSONArray args, CallbackContext callbackContext) throws JSONException {
        stopObd();
    }


    private void startMonitor(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Later events all go to this callback, replacing the one kept by any earlier startMonitor
        // call.
        this.mCallbackContext = callbackContext;
        //регистрация получателя информации о статусе
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("eu.brineto.intent.OBD_STEP");
        intentFilter.addAction("eu.brineto.intent.OBD_BREAK");
        intentFilter.addAction("eu.brineto.intent.OBD_VIN");
        intentFilter.addAction("eu.brineto.intent.OBD_SAMPLE");
        intentFilter.addAction("eu.brineto.intent.OBD_UPLOAD_PROGRESS");
        intentFilter.addAction("eu.brineto.intent.OBD_UPLOAD_DONE");
        intentFilter.addAction("eu.brineto.intent.OBD_START_CHANGE");
        intentFilter.addAction("eu.brineto.intent.OBD_SCAN");
        intentFilter.addAction("eu.brineto.intent.OBD_PAIR");
        intentFilter.addAction("eu.brineto.intent.BT_CONNECT");
        intentFilter.addAction("eu.brineto.intent.OBD_INVALID_DRIVE");
        intentFilter.addAction("eu.brineto.intent.BT_STATUS_UPDATE");

        // The previous receiver is unregistered first, so at most one receiver delivers each
        // broadcast.
        if (mInfoReceiver != null) {
            cordova.getActivity().unregisterReceiver(mInfoReceiver);
        }
        mInfoReceiver = new InfoReceiver();
        //регистрация получателя информации о том, что сервис готов к работе
        intentFilter.addAction("eu.brineto.enerfy.servicesbound");
        //регистрируем получатель
        if (Build.VERSION.SDK_INT >= 33) {
            cordova.getActivity().registerReceiver(mInfoReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(mInfoReceiver, intentFilter);
        }
    }


    private void stopMonitor(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stops event delivery; mCallbackContext is left set, so handlers that do not check
        // registration can still use it if called again.
        if (mInfoReceiver != null) {
            cordova.getActivity().unregisterReceiver(mInfoReceiver);
            mInfoReceiver = null;
        }
    }


    /**
     * Reads the stream as UTF-8 line by line and adds "\n" after each line, so "a\r\nb" becomes
     * "a\nb\n" and an empty stream gives ""; the stream is closed in every case and a failure on
     * close is ignored.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line + "\n");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }


    /**
     * Deserializes a HashMap of PidEntry written with Java serialization to pidDic2.plist in the
     * app's files directory.
     */
    private HashMap<String, ProtocolOBD2.PidEntry> readPidObjects() {
        String objectsPath = String.format("%s/pidDic2.plist",
                cordova.getActivity().getFilesDir().getAbsolutePath());
        HashMap<String, ProtocolOBD2.PidEntry> pids = new HashMap<String, ProtocolOBD2.PidEntry>();
        try {
            FileInputStream fin = new FileInputStream (objectsPath);
            try {
                ObjectInputStream objectIn = new ObjectInputStream(fin);
                // Unchecked cast; a stored object of another type fails here with
                // ClassCastException, which is not caught.
                pids = (HashMap<String, ProtocolOBD2.PidEntry>) objectIn.readObject();
            } catch (ClassNotFoundException e) {
            } finally {
                fin.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing file or IO error is logged and a ClassNotFoundException is ignored; both
        // return the empty map created above.
        return pids;
    }


    /**
     * Answers with the VIN, serial number and box-removed flag from the service plus the last
     * pre-init PIDs recorded by the app.
     */
    private void getObdInfo(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String vin = mObdService.getVin();
        String serialNo = mObdService.getSerialNo();
        boolean boxRemoved = mObdService.getBoxRemoved();

        JSONObject info = new JSONObject();
        info.put("vin", vin);
        info.put("serialNo", serialNo);
        info.put("boxRemoved", boxRemoved);

        JSONArray pidsArray = new JSONArray();
        if (mApp.getLastPreInits() != null) {
            for (int i = 0; i < mApp.getLastPreInits().size(); ++i) {
                OBDPid pid = mApp.getLastPreInits().get(i);
                // Mode and PID are written as two-digit uppercase hex, so mode 1 and PID 12 give
                // "01 0C".
                String pidStr = String.format("%02X %02X", pid.getMode(), pid.getPid());
                JSONObject pidDic = new JSONObject();
                pidDic.put("pid", pidStr);
                pidDic.put("value", pid.getResponse());
                // Indexed put keeps the array in the same order as the app's list; when there is
                // no list, initPids is an empty array.
                pidsArray.put(i, pidDic);
            }
        }
        info.put("initPids", pidsArray);

        callbackContext.success(info);
    }


    private void checkScanMode() {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        if (mObdService == null) {
            return;
        }
    }


    /**
     * Builds one object from the service's live settings plus every stored preference under the
     * settings prefix, so preference values can replace service values with the same key.
     */
    private void getConfig(JSONArray args, CallbackContext callbackContext) throws JSONException {
        Integer deviceId = mObdService.getLastDeviceId();
        int userId = this.mApp.getUserId();
        int driveDataInterval = mObdService.getDriveDataInterval();
        boolean autoConnectDevice = mObdService.getAutoConnectDevice();
        boolean alarmBreakTimeEnabled = mObdService.getAlarmBreakTimeEnabled();
        int alarmBreakTimeValue = mObdService.getAlarmBreakTimeValue();
        boolean alarmMaxSpeedEnabled = mObdService.getAlarmMaxSpeedEnabled();
        int alarmMaxSpeedValue = mObdService.getAlarmMaxSpeedValue();
        boolean alarmAvoidCalls = mObdService.getAlarmAvoidCalls();
        boolean isDriver = mObdService.getDriverMode();
        JSONObject config = new JSONObject();
        // A missing last device id is reported as -1.
        config.put("deviceId", deviceId != null ? deviceId : -1);
        config.put("driveDataInterval", driveDataInterval);
        config.put("autoConnectDevice", autoConnectDevice);
        config.put("alarmBreakTimeEnabled", alarmBreakTimeEnabled);
        config.put("alarmBreakTimeValue", alarmBreakTimeValue);
        config.put("alarmMaxSpeedEnabled", alarmMaxSpeedEnabled);
        config.put("alarmMaxSpeedValue", alarmMaxSpeedValue);
        config.put("alarmAvoidCalls", alarmAvoidCalls);
        config.put("isDriver", isDriver);

        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        Map<String, ?> values = preferences.getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!entry.getKey().startsWith("enerfySettings_")) {
                continue;
            }
            String setting = entry.getKey().substring("enerfySettings_".length());

            // The text after the last underscore decides handling: no underscore stores the name
            // as is, a numeric suffix is kept only for the current user, and a non-numeric suffix
            // keeps the whole name.
            int find_result = setting.lastIndexOf('_');
            if (find_result == -1) {
                config.put(setting, entry.getValue());
            }
            else {
                String endKey = setting.substring(find_result + 1);
                try {
                    int key = Integer.parseInt(endKey);
                    // With userId 7, a stored driveAudioActive_7 appears both as driveAudioActive
                    // and driveAudioActive_7, while alarmMaxSpeedValue_3 is left out because it
                    // belongs to another user.
                    if (userId == key) {
                        String cleanSetting = setting.substring(0, find_result);
                        config.put(cleanSetting, entry.getValue());
                        config.put(String.format("%s_%d", cleanSetting, userId), entry.getValue());
                    }
                }
                catch (NumberFormatException e) {
                    // A name like drive_mode has a non-numeric suffix and is copied unchanged.
                    config.put(setting, entry.getValue());
                }
            }
        }
        callbackContext.success(config);
    }


    /**
     * Applies each recognised key of the first argument to the service, then stores the keys as
     * per-user preferences that getConfig reads back.
     */
    private void setConfig(JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject config = args.getJSONObject(0);
        int userId = mApp.getUserId();
        if (config.has("deviceId")) {
            // getInt and getBoolean throw JSONException on a value of the wrong type, which leaves
            // execute before any preference is written and without a reply.
            int deviceId = config.getInt("deviceId");
            mObdService.setDevice(deviceId);
        }
        if (config.has("driveDataInterval")) {
            int interval = config.getInt("driveDataInterval");
            mObdService.setDriveDataInterval(interval);
        }
        if (config.has("autoConnectDevice")) {
            boolean autoConnect = config.getBoolean("autoConnectDevice");
            mObdService.setAutoConnectDevice(autoConnect);
        }
        if (config.has("driveAudioActive")) {
            boolean driveAudioActive = config.getBoolean("driveAudioActive");
            mObdService.setDriveAudioActive(driveAudioActive);
        }
        if (config.has("alarmBreakTimeEnabled")) {
            boolean alarmBreakTimeEnabled = config.getBoolean("alarmBreakTimeEnabled");
            mObdService.setAlarmBreakTimeEnabled(alarmBreakTimeEnabled);
        }
        if (config.has("alarmBreakTimeValue")) {
            int alarmBreakTimeValue = config.getInt("alarmBreakTimeValue");
            mObdService.setAlarmBreakTimeValue(alarmBreakTimeValue);
        }
        if (config.has("alarmMaxSpeedEnabled")) {
            boolean alarmMaxSpeedEnabled = config.getBoolean("alarmMaxSpeedEnabled");
            mObdService.setAlarmMaxSpeedEnabled(alarmMaxSpeedEnabled);
        }
        if (config.has("alarmMaxSpeedValue")) {
            int alarmMaxSpeedValue = config.getInt("alarmMaxSpeedValue");
            mObdService.setAlarmMaxSpeedValue(alarmMaxSpeedValue);
        }
        if (config.has("alarmAvoidCalls")) {
            boolean alarmAvoidCalls = config.getBoolean("alarmAvoidCalls");
            mObdService.setAlarmAvoidCalls(alarmAvoidCalls);
        }
        if (config.has("isDriver")) {
            boolean isDriver = config.getBoolean("isDriver");
            // Passenger seconds are optional and default to 0 when absent or not a number.
            int passengerActiveSeconds = config.optInt("passengerActiveSeconds", 0);
            mObdService.setDriverMode(isDriver,passengerActiveSeconds);
        }

        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // deviceId, driveDataInterval and autoConnectDevice are kept only by the service
                // and never written to preferences; getConfig reads those three from the service.
                if (!key.equals("deviceId") && !key.equals("driveDataInterval")
                        && !key.equals("autoConnectDevice")) {
                    int find_result = key.lastIndexOf('_');
                    if (find_result != -1) {
                        String endKey = key.substring(find_result + 1);
                        try {
                            int key_prefix = Integer.parseInt(endKey);
                            String cleanKey = key.substring(0, find_result);
                        }
                        catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Keys are stored per user as prefix, key and user id; with userId 7,
                    // alarmMaxSpeedValue becomes the _alarmMaxSpeedValue_7 entry, and a key
                    // already ending in _7 gets a second _7, which getConfig reads back under the
                    // key with one _7.
                    String prefsKey = String.format("%s_%s_%d", "enerfySettings", key, userId);
                    Object value = config.get(key);
                    if (value instanceof String) {
                        editor.putString(prefsKey, (String) value);
                    }
                    // Only these JSON value types are stored; doubles are narrowed to float, and
                    // Long values, nested objects and arrays are left unstored.
                    if (value instanceof Float) {
                        editor.putFloat(prefsKey, (Float) value);
                    }
                    if (value instanceof Double) {
                        editor.putFloat(prefsKey, ((Double) value).floatValue());
                    }
                    if (value instanceof Integer) {
                        editor.putInt(prefsKey, (Integer) value);
                    }
                    if (value instanceof Boolean) {
                        editor.putBoolean(prefsKey, (Boolean) value);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // commit writes synchronously, so the values are saved before the caller is told success.
        editor.commit();
        callbackContext.success();
    }


    private void addSecondsBeforeBreak(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Forwards the integer first argument to the service without replying to the caller.
        int seconds = args.getInt(0);
        mObdService.addSecondsBeforeBreak(seconds);
    }


    private void isDeviceConnected(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        JSONObject result = new JSONObject();
        // Answers with isConnected set to true without consulting the service or any device.
        result.put("isConnected", true);
        callbackContext.success(result);
    }


    private void discoverDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Only keeps the callback; results are pushed later by handleScan and onResume, and a
        // second call replaces the first callback.
        mDiscoverContext = callbackContext;

    }


    private void getDiscoveredDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Sends the discovery info when the service has it, otherwise a plain success with no
        // payload.
        JSONObject info = mObdService.getDiscoveryInfo();
        if (info != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, info);
            callbackContext.sendPluginResult(result);
        } else {
            callbackContext.success();
        }
    }


    private void ignoreDiscoveredDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Reply is sent right after the service call; the ignore list is cleared again by
        // clearIgnoreDiscoveredDevices, onResume and onStart.
        mObdService.ignoreDiscoveredDevices();
        callbackContext.success();
    }


    private void getBoundDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        JSONArray devices = mObdService.getBoundDevices();
        callbackContext.success(devices);
    }


    private void setBoundDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // The first argument must be an array, otherwise getJSONArray throws and no reply is sent.
        JSONArray devices = args.getJSONArray(0);
        mObdService.setBoundDevices(devices);
        callbackContext.success();
    }


    private void clearIgnoreDiscoveredDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        mObdService.clearIgnoreDiscoveredDevices();
        callbackContext.success();
    }


    /**
     * Does the pairing once permissions are held, using the arguments stored by pairDevice: device
     * id, an optional uuid and an optional access flag; with nothing stored it returns without
     * action.
     */
    private void continuePairDevice() throws JSONException {
        JSONArray args = mPairArgs;
        CallbackContext callbackContext = mPairContext;
        if (args == null || callbackContext == null) {
            return;
        }
        int deviceId = args.getInt(0);
        String uuid = null;
        if ((args.length() > 1) && !args.isNull(1)) {
            uuid = args.getString(1);
        }
        boolean hasAccess = false;
        if ((args.length() > 2) && !args.isNull(2)) {
            hasAccess = args.getBoolean(2);
        }
        DeviceItem selectedDevice = null;
        for (DeviceItem item : mObdService.getDeviceItems()) {
            if (item.getComputerId() == deviceId) {
                selectedDevice = item;
                break;
            }
        }
        // An id absent from the service's device list is answered with an error object carrying a
        // message.
        if (selectedDevice == null) {
            Log.e(TAG, "The device is unknown");
            JSONObject error = new JSONObject();
            error.put("message", "The device is unknown");
            callbackContext.error(error);
            return;
        }
        // With a uuid the call succeeds right away; without one the pair callback stays open until
        // handlePair answers it from the pair broadcast.
        if (uuid != null) {
            mObdService.pairDevice(selectedDevice, uuid, hasAccess);
            callbackContext.success();
        } else {
            mObdService.pairDevice(selectedDevice, null, hasAccess);
        }
    }


    private void pairDevice(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before the permission check so onRequestPermissionResult can resume with the same
        // arguments and callback.
        mPairArgs = args;
        mPairContext = callbackContext;
        // Pairing needs fine location on every version and, from API 29, background location as
        // well.
        if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && ((Build.VERSION.SDK_INT < 29)
                    || PermissionHelper.hasPermission(
                            this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
        {
            continuePairDevice();
        } else {
            ArrayList<String> permissions = new ArrayList<String>();
            if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // from Android 11 background location is asked for alone, once fine location is granted
            if (Build.VERSION.SDK_INT == 29 || (Build.VERSION.SDK_INT > 29 && permissions.isEmpty())) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            String[] permissionsArray = new String[permissions.size()];
            permissions.toArray(permissionsArray);
            // No location permission yet; request the permission
            PermissionHelper.requestPermissions(this, MY_PERMISSIONS_PAIR_DEVICE, permissionsArray);
        }
    }


    /**
     * Combines live service flags with state cached by the receiver; optional keys are left out
     * when their cached event is null.
     */
    private void getStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean started = mObdService.isObdStarted();
        boolean completed = mObdService.isObdCompleted();
        boolean nonObdMode =  mObdService.getNonObdMode();

        JSONObject status = new JSONObject();
        status.put("completed", completed);
        status.put("started", started);
        // True only after a sample with a nonzero drive start time, and false again after a stop
        // broadcast resets the time.
        status.put("indrive", mLastDriveTime > 0);
        status.put("nonObdMode", nonObdMode);
        if (mLastDriveDic != null) {
            status.put("drive", mLastDriveDic);
        }
        if (mStepEvent != null) {
            status.put("lastStep", mStepEvent);
        }
        if (mBreakEvent != null) {
            status.put("lastBreak", mBreakEvent);
        }
        if (mUploadDoneEvent != null) {
            status.put("lastUploadDone", mUploadDoneEvent);
        }
        callbackContext.success(status);
    }


    /**
     * Records a Bluetooth car status and, for a tracked device with a peripheral that is not yet
     * marked connected, first pairs it with the OBD device named in the supplied peripheral;
     * arguments are uuid, connected, type, model, name, vehicleDetected and an optional peripheral
     * object.
     */
    private void setBTCarStatus(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        try {
            String uuid = args.getString(0);
            boolean connected = args.getBoolean(1);

            String type = args.getString(2);
            String model = args.getString(3);
            String name = args.getString(4);
            boolean vehicleDetected = args.getBoolean(5);
            JSONObject peripheral;
            if ((args.length() > 6) && !args.isNull(6)) {
                peripheral = args.getJSONObject(6);
            } else {
                peripheral = null;
            }
            // An unknown uuid is only added when a peripheral is supplied; without one the device
            // stays untracked and the lookup below returns whatever the store holds.
            if(!mBTDevices.exists(uuid) && peripheral != null) {
                JSONObject btDevice = MyBTDevices.createBTDevice(uuid, name);
                btDevice.put("peripheral", peripheral);
                mBTDevices.addWithObject(btDevice);
            }
            JSONObject object = mBTDevices.getDeviceWithAddress(uuid);

            // The connected flag tested here is the stored one, read before setStatus below writes
            // the new value.
            if (object != null && !object.isNull("peripheral")
                    && !object.getBoolean("connected")) {
                // The OBD device id must come inside the supplied peripheral under "deviceId";
                // without it the call ends with an error and the status is not recorded.
                if(peripheral == null || peripheral.isNull("deviceId")){
                    JSONObject error = new JSONObject();
                    error.put("message", "No deviceID supplied");
                    callbackContext.error(error);
                    return;
                }
                //parameter deviceId in object peripheral
                int deviceId = peripheral.getInt("deviceId");

                DeviceItem selectedDevice = null;
                for (DeviceItem item : mObdService.getDeviceItems()) {
                    if (item.getComputerId() == deviceId) {
                        selectedDevice = item;
                        break;
                    }
                }

                if (selectedDevice == null) {
                    JSONObject error = new JSONObject();
                    error.put("message", "The device is unknown");
                    callbackContext.error(error);
                    return;
                }
                // hasAccess is always false on this path, unlike pairDevice where the caller can
                // set it.
                boolean hasAccess = false;
                if(uuid != null) {
                    mObdService.pairDevice(selectedDevice, uuid, hasAccess);

                }
                else{
                    mObdService.pairDevice(selectedDevice, null, hasAccess);
                }
                mBTDevices.setStatus(uuid, connected, type, model, name, vehicleDetected, true);
            }
            else{
                // When no pairing is needed the status is stored directly, and the service is
                // asked to recheck Bluetooth changes only when no vehicle was detected.
                mBTDevices.setStatus(uuid, connected, type, model, name, vehicleDetected, true);
                if (mObdService != null && !vehicleDetected) {
                    mObdService.handleBTChanges();
                }
            }
            callbackContext.success();
        } catch (JSONException e) {
            // A missing or mistyped argument, or a stored record without a boolean connected
            // field, throws here; the error is only logged.
            Log.d(TAG, e.getMessage());
        }
    }


    private void getMyDevices(JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Answers with the device list held by the Bluetooth device store.
        callbackContext.success(mBTDevices.getMyDevices());
    }


    /**
     * First copies the connected flag of each bound device into its tracked record, saving the
     * record only when the flag changed, then answers with all tracked devices plus the discovered
     * ones.
     */
    private void getBTDevices(JSONArray args, CallbackContext callbackContext) {
        JSONObject info = mObdService.getDiscoveryInfo();
        if (info != null && !info.isNull("boundedDevices")) {
            try {
                JSONArray array = info.getJSONArray("boundedDevices");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject d = array.getJSONObject(i);
                    if (mBTDevices.exists(d.getString("uuid"))) {
                        JSONObject trackedDevice = mBTDevices.getDeviceWithAddress(d.getString("uuid"));
                        // getBoolean throws when either record lacks a boolean connected field;
                        // the catch stops the loop there, so later devices are not synced.
                        if (trackedDevice.getBoolean("connected") != d.getBoolean("connected")) {
                            trackedDevice.put("connected", d.getBoolean("connected"));
                            mBTDevices.addWithObject(trackedDevice);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray devices = mBTDevices.allDevices();

        if (info != null && !info.isNull("discoveredDevices")) {
            try {
                JSONArray array = info.getJSONArray("discoveredDevices");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Every discovered entry is appended, even one already tracked and without a
                    // peripheral, unlike btDeviceStateChanged, which skips tracked ones and
                    // attaches the raw entry.
                    JSONObject btDevice = MyBTDevices.createBTDevice(obj.getString("uuid"), obj.getString("name"));
                    devices.put(btDevice);
                }
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
        callbackContext.success(devices);
    }


    private void getConnectedDevices(JSONArray args, CallbackContext callbackContext) {
        Log.d(TAG, "getConnectedDevices");
        try {
             // An integer first argument is required, otherwise the call ends with an error; the
             // adapter query below always uses the A2DP profile and answers through the callback
             // itself.
             int profile = args.getInt(0);
            mBTDevices.connectedDevicesFromAdapter(callbackContext, BluetoothProfile.A2DP, null);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
            callbackContext.error(e.getMessage());
        }
    }


    private void setActivityRecognitionConfidence(JSONArray args, CallbackContext callbackContext) {
        Log.d(TAG, "setActivityRecognitionConfidence");
        // The manager is fetched with a new Handler bound to the calling thread's looper.
        ActivityRecognitionManager m = ActivityRecognitionManager.getInstance(
                new Handler(), cordova.getActivity());
        try {
            // Only a failure is answered; a valid confidence value gets no reply.
            m.setConfidence(args.getInt(0));
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
            callbackContext.error(e.getMessage());
        }
    }

    private void getBTStatusUpdate(JSONArray args, CallbackContext callbackContext) {
        // Returns the service's object as it is; the service must be bound.
        JSONObject result = this.mObdService.getBTStatusUpdate();
        callbackContext.success(result);
    }

    /**
     * Registered by startMonitor; each handler reads intent extras, defaults missing values,
     * updates the plugin's cached state and pushes a kept result on the monitor callback.
     */
    private class InfoReceiver extends BroadcastReceiver {

        public InfoReceiver() {
        }

        private void handleServicesBound(Intent intent) throws JSONException {
            servicesReady();
        }

        /**
         * Returns an empty object when the drive start time extra is missing or 0; otherwise it
         * adds start time and final-chunk flag, each defaulting to 0 or false.
         */
        private JSONObject getDriveDictionary(Intent intent) throws JSONException {
            JSONObject driveDic = new JSONObject();
            long driveStartTime = intent.getLongExtra("Drive.DriveStartTime", 0);
            if (driveStartTime != 0) {
                driveDic.put("driveStartTime", driveStartTime);
                long startTime = intent.getLongExtra("Drive.StartTime", 0);
                driveDic.put("startTime", startTime);
                boolean finalChunk = intent.getBooleanExtra("Drive.FinalChunk", false);
                driveDic.put("finalChunk", finalChunk);
            }
            return driveDic;
        }

        private void handleStep(Intent intent) throws JSONException {
            // The completed flag is kept in a field so it outlives this event; the whole event is
            // also cached below for getStatus.
            mIsCompleted = intent.getBooleanExtra("Completed", false);
            JSONObject stepEvent = new JSONObject();
            stepEvent.put("eventType", DE_STEP2);
            stepEvent.put("listLoaded", intent.getBooleanExtra("DeviceListLoaded", false));
            stepEvent.put("deviceId", intent.getIntExtra("LastDeviceId", 0));
            stepEvent.put("tryCount", intent.getIntExtra("TryCount", 0));
            stepEvent.put("netStep", intent.getShortExtra("LastNetStep", (short)0));
            stepEvent.put("netMaxStep", intent.getShortExtra("LastMaxNetStep", (short)0));
            stepEvent.put("pclStep", intent.getShortExtra("LastPclStep", (short)0));
            stepEvent.put("pclMaxStep", intent.getShortExtra("LastMaxPclStep", (short)0));
            stepEvent.put("completed", mIsCompleted);
            stepEvent.put("deviceMode",  intent.getIntExtra("DeviceMode", 0));
            // Cached before the pause check, so a page that was paused can still read the last
            // step through getStatus.
            mStepEvent = stepEvent;
            if (!mPauseEvents && (mCallbackContext != null)) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, stepEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleBreak(Intent intent) throws JSONException {
            int breakRule = intent.getIntExtra("BreakRule", 0);
            int secondsLeft = intent.getIntExtra("SecondsLeft", 0);
            JSONObject breakEvent = new JSONObject();
            breakEvent.put("eventType", DE_BREAK);
            breakEvent.put("breakRule", breakRule);
            breakEvent.put("secondsLeft", secondsLeft);
            // The break is cached only while its countdown runs; a secondsLeft of 0 or a missing
            // value clears it, so getStatus shows no break once it ends.
            if (secondsLeft > 0) {
                mBreakEvent = breakEvent;
            } else {
                mBreakEvent = null;
            }
            if (!mPauseEvents && (mCallbackContext != null)) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, breakEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleVin(Intent intent) throws JSONException {
            // Nothing is cached here, so a VIN broadcast received while paused is lost.
            if (!mPauseEvents && (mCallbackContext != null)) {
                JSONObject vinEvent = new JSONObject();
                vinEvent.put("eventType", DE_VIN);
                vinEvent.put("vin", intent.getStringExtra("Vin"));
                vinEvent.put("serialNo", intent.getStringExtra("SerialNo"));
                vinEvent.put("uuid", intent.getStringExtra("uuid"));
                PluginResult result = new PluginResult(PluginResult.Status.OK, vinEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleSample(Intent intent) throws JSONException {
            long driveStartTime = intent.getLongExtra("Drive.DriveStartTime", 0);
            // новая поездка: сбрасываем накопленные сэмплы
            if ((mLastDriveDic == null) || (mLastDriveTime != driveStartTime)) {
                mLastDriveTime = driveStartTime;
                mLastDriveDic = getDriveDictionary(intent);
                mSamples = new JSONArray();
            }
            JSONObject sample = new JSONObject();
            // Missing extras get sentinel defaults, -1 for rpm and OBD speed and -1000 for GPS
            // speed and coordinates, which are then turned into JSON null.
            int rpm = intent.getIntExtra("Rpm", -1);
            int speed = intent.getIntExtra("Speed", -1);
            int gpsSpeed = intent.getIntExtra("GpsSpeed", -1000);
            double gpsLatitude = intent.getDoubleExtra("GpsLatitude", -1000);
            double gpsLongitude = intent.getDoubleExtra("GpsLongitude", -1000);
            if (rpm != -1) {
                sample.put("rpm", rpm);
            } else {
                sample.put("rpm", JSONObject.NULL);
            }
            // OBD speed wins and GPS speed is the fallback; with no Speed extra and GpsSpeed 42
            // the sample gets speed 42, and with neither it gets null.
            if (speed != -1) {
                sample.put("speed", speed);
            } else if (gpsSpeed != -1000) {
                sample.put("speed", gpsSpeed);
            } else {
                sample.put("speed", JSONObject.NULL);
            }
            if (gpsLatitude != -1000) {
                sample.put("gpsLatitude", gpsLatitude);
            } else {
                sample.put("gpsLatitude", JSONObject.NULL);
            }
            if (gpsLongitude != -1000) {
                sample.put("gpsLongitude", gpsLongitude);
            } else {
                sample.put("gpsLongitude", JSONObject.NULL);
            }
            // Samples accumulate even while events are paused or no callback exists; three samples
            // received while paused go out together with the fourth, in one event of four.
            mSamples.put(sample);

            if (!mPauseEvents && (mCallbackContext != null)) {
                JSONObject event = new JSONObject();
                event.put("eventType", DE_SAMPLE);
                event.put("drive", mLastDriveDic);
                event.put("samples", mSamples);
                PluginResult result = new PluginResult(PluginResult.Status.OK, event);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
                // A new array is made after each send, so each sample is delivered once; the sent
                // array stays owned by the result.
                mSamples = new JSONArray();
            }
        }

        private void handleUploadStart(Intent intent) throws JSONException {
            // Upload start and progress events are not cached and are lost while paused or before
            // startMonitor.
            if (!mPauseEvents && (mCallbackContext != null)) {
                JSONObject driveDic = getDriveDictionary(intent);
                JSONObject beginEvent = new JSONObject();
                beginEvent.put("eventType", DE_UPLOAD_START);
                beginEvent.put("drive", driveDic);
                PluginResult result = new PluginResult(PluginResult.Status.OK, beginEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleUploadProgress(Intent intent) throws JSONException {
            int progress = intent.getIntExtra("Progress", 0);
            if (!mPauseEvents && (mCallbackContext != null)) {
                JSONObject progressEvent = new JSONObject();
                progressEvent.put("eventType", DE_UPLOAD_PROGRESS);
                progressEvent.put("percent", progress);
                PluginResult result = new PluginResult(PluginResult.Status.OK, progressEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleUploadDone(Intent intent) throws JSONException {
            JSONObject endEvent = new JSONObject();
            JSONObject driveDic = getDriveDictionary(intent);
            // isError depends only on whether an ErrorMessage extra is present; its text is not
            // copied into the event.
            boolean isError = intent.getStringExtra("ErrorMessage") != null;
            String resultData = intent.getStringExtra("Result");
            endEvent.put("eventType", DE_UPLOAD_DONE);
            endEvent.put("drive", driveDic);
            endEvent.put("isError", isError);
            endEvent.put("filesLeft", intent.getIntExtra("FilesLeft", 0));
            endEvent.put("noResult", resultData == null);
            if (resultData != null) {
                JSONObject resultObject;
                if (resultData != null) {
                    resultObject = new JSONObject(resultData);
                } else {
                    resultObject = new JSONObject();
                }
                // A result must carry both score fields as numbers; if either is missing the whole
                // handler aborts with JSONException, and the event is neither cached nor sent.
                endEvent.put("score", resultObject.getDouble("enerfys"));
                endEvent.put("sportScore", resultObject.getDouble("enerfyTech"));
                // Every key of the result is copied in as well, so a result key with the same name
                // as an event field replaces that field.
                Iterator<String> keys = resultObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    endEvent.put(key, resultObject.get(key));
                }
            }
            // Cached whether or not it can be sent, so getStatus returns it as lastUploadDone.
            mUploadDoneEvent = endEvent;
            if (!mPauseEvents && (mCallbackContext != null)) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, endEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        private void handleStartChange(Intent intent) throws JSONException {
            boolean started = intent.getBooleanExtra("started", false);
            boolean nonObdMode = intent.getBooleanExtra("nonObdMode", false);
            boolean completed = intent.getBooleanExtra("completed", false);
            Log.e(TAG, String.format("handleStartChange, started: %b", started));
            JSONObject startChangeEvent = new JSONObject();
            // On stop the drive time and cached step and break are cleared, but the last drive
            // info and upload-done event are kept for getStatus.
            if (!started) {
                mLastDriveTime = 0;
                mBreakEvent = null;
                mStepEvent = null;
            }
            if (!mPauseEvents && (mCallbackContext != null)) {
                startChangeEvent.put("eventType", DE_START_CHANGE);
                startChangeEvent.put("completed", completed);
                startChangeEvent.put("started", started);
                startChangeEvent.put("nonObdMode", nonObdMode);
                Log.e(TAG, "handleStartChange: " + started);
                Log.e(TAG, "completed: " + completed);
                Log.e(TAG, "started: " + started);
                Log.e(TAG, "nonObdMode: " + nonObdMode);
                PluginResult result = new PluginResult(PluginResult.Status.OK, startChangeEvent);
                result.setKeepCallback(true);
                mCallbackContext.sendPluginResult(result);
            }
        }

        /**
         * The scan result goes to the discover callback, but only when the monitor callback also
         * exists and events are not paused.
         */
        private void handleScan(Intent intent) throws JSONException {
            if (!mPauseEvents && (mCallbackContext != null)) {
                String json = intent.getStringExtra("json");
                JSONObject result = new JSONObject(json);
                Log.e(TAG, "handleScan");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                pluginResult.setKeepCallback(true);
                if (mDiscoverContext != null) {
                    mDiscoverContext.sendPluginResult(pluginResult);
                }
            }
        }

        private void handlePair(Intent intent) throws JSONException {
            // The pair callback is answered only while the monitor is active and not paused;
            // otherwise this pair result is lost and the callback stays open.
            if (!mPauseEvents && (mCallbackContext != null)) {
                boolean success = intent.getBooleanExtra("success", false);
                Log.e(TAG, "handlePair");
                if (success) {
                    if (mPairContext != null) {
                        mPairContext.success();
                    }
                } else {
                    String message = intent.getStringExtra("message");
                    JSONObject error = new JSONObject();
                    error.put("message", message);
                    if (mPairContext != null) {
                        mPairContext.error(error);
                    }
                }
            }
        }

        /**
         * Builds the full device list for the monitor callback: discovery info comes from the
         * intent's json extra when present, otherwise from the service.
         */
        private void btDeviceStateChanged(Intent intent) throws JSONException {
            JSONObject object = null;
            JSONObject info = null;
            if (intent.hasExtra("json")) {
                info = new JSONObject(intent.getStringExtra("json"));
            }
            else if (mObdService != null) {
                info = mObdService.getDiscoveryInfo();
            }
            if (info != null && info.has("boundedDevices")) {
                JSONArray array = info.getJSONArray("boundedDevices");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject d = array.getJSONObject(i);
                    // Same connected-flag sync as getBTDevices: a tracked record is saved again
                    // only when its stored flag differs from the bound-device entry.
                    if (mBTDevices.exists(d.getString("uuid"))) {
                        JSONObject trackedDevice = mBTDevices.getDeviceWithAddress(d.getString("uuid"));
                        if (trackedDevice.getBoolean("connected") != d.getBoolean("connected")) {
                            trackedDevice.put("connected", d.getBoolean("connected"));
                            mBTDevices.addWithObject(trackedDevice);
                        }
                    }
                }
            }

            JSONArray devicesList = mBTDevices.allDevices();

            if (info != null && info.has("discoveredDevices")) {
                JSONArray array = info.getJSONArray("discoveredDevices");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Only untracked discovered devices are appended, each carrying its raw
                    // discovery entry as peripheral, which setBTCarStatus later looks for before
                    // pairing.
                    if (!mBTDevices.exists(obj.getString("uuid"))) {
                        JSONObject btDevice = MyBTDevices.createBTDevice(obj.getString("uuid"), obj.getString("name"));
                        btDevice.put("peripheral", obj);
                        devicesList.put(btDevice);
                    }
                    }
            }

            object = new JSONObject();
            object.put("eventType", BT_DEVICE_STATE_CHANGED);
            object.put("devices", devicesList);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, object);
            pluginResult.setKeepCallback(true);
            // Sent without checking mPauseEvents, so device changes are pushed even while the app
            // is paused.
            mCallbackContext.sendPluginResult(pluginResult);
        }

        /**
         * Pushes a bare invalid-drive event with no extra data and no pause check.
         */
        private void broadcastInvalidDrive(Intent intent) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("eventType", DE_INVALID_DRIVE);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, object);
            pluginResult.setKeepCallback( true );
            mCallbackContext.sendPluginResult(pluginResult);
        }

        /**
         * Missing extras default to false, -1 or 0; the connected device is parsed from its JSON
         * string only when present.
         */
        private void broadcastBTStatusUpdate(Intent intent) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("eventType", DE_BT_STATUS_UPDATE);
            object.put("inVehicle", intent.getBooleanExtra("inVehicle", false));
            object.put("currentActivity", intent.getIntExtra("currentActivity", -1));
            if(intent.getStringExtra("connectedDevice")!=null) {
                object.put("connectedDevice", new JSONObject(intent.getStringExtra("connectedDevice")));
            }
            object.put("validDrive", intent.getBooleanExtra("validDrive", false));
            object.put("progressValidDrive", intent.getLongExtra("progressValidDrive", 0));
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, object);
            pluginResult.setKeepCallback( true );
            mCallbackContext.sendPluginResult(pluginResult);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("eu.brineto.enerfy.servicesbound")) {
                    handleServicesBound(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_STEP")) {
                    handleStep(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_BREAK")) {
                    handleBreak(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_VIN")) {
                    handleVin(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_SAMPLE")) {
                    handleSample(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_UPLOAD_PROGRESS")) {
                    // One action carries both upload start and progress, told apart by its Status
                    // extra.
                    int status = intent.getIntExtra("Status", 0);
                    if (status == 0) { //start
                        handleUploadStart(intent);
                    } else {
                        handleUploadProgress(intent);
                    }
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_UPLOAD_DONE")) {
                    handleUploadDone(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_START_CHANGE")) {
                    handleStartChange(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_SCAN")) {
                    // The same scan intent feeds both the discover callback and a full device-list
                    // event on the monitor callback, in that order.
                    handleScan(intent);
                    btDeviceStateChanged(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_PAIR")) {
                    handlePair(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.BT_CONNECT")) {
                    btDeviceStateChanged(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.OBD_INVALID_DRIVE")) {
                    broadcastInvalidDrive(intent);
                } else if (intent.getAction().equals("eu.brineto.intent.BT_STATUS_UPDATE")) {
                    broadcastBTStatusUpdate(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
