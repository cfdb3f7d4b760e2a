/*
 * Keeps process-wide app state in one lazily created instance: flags derived from the app id, the
 * user profile, and credentials and settings held in the "auth" shared preferences. Construction
 * loads the profile from a private file, falling back to legacy preferences, and decides the
 * permission mode from a bundled deploy.json asset. startupServices starts and binds the OBD
 * service and, on request, the template and notification services. Each binding callback stores
 * its service, and once all three are bound a broadcast limited to the app's package announces
 * readiness. Login and logout change the stored token and then call the OBD service, so it must
 * already be bound.
 */
package org.brineto.enerfy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.OBDPid;

public class EnerfyApp {
    public static final String TAG = EnerfyApp.class.getSimpleName();
    /**
     * Created by the first getSingleton call and kept for the life of the process.
     */
    private static EnerfyApp singleton = null;
    public static final String SERVICES_BOUND_INTENT = "eu.brineto.enerfy.servicesbound";
    public static final String DOWNLOAD_ACTION_INTENT = "eu.brineto.enerfy.download";
    public static final String AUTH_TOKEN = "authToken2";
    private static final String AUTH_PREFERENCES = "auth";
    public static final String KEY_MALK = "masterAgentLicenseKey";
    public static final String KEY_SALK = "subAgentLicenseKey";
    public static final String KEY_PACKAGE_ID = "PackageId";
    public static final String KEY_LOG_SERVICE = "LogService";
    public static final String KEY_DRIVE_SERVICE = "DriveService";
    public static final String KEY_DEVICE_USED = "DeviceUsed";
    public static final String KEY_DEVICE_USED_ADDRESS = "DeviceUsedAddress";
    public static final String KEY_ELECTRIC_CAR = "ElectricCarDevice";
    public static final String KEY_BOUND_DEVICES = "BoundDevices";
    public static final String KEY_AUTO_CONNECT_DEVICE = "AutoConnectDevice";
    public static final String KEY_DEVICE_ALLOWED_ADDRESSES = "DeviceAllowedAddresses";
    public static final String KEY_RESET_DRIVER_MODE_TIME = "ResetDriverModeTime";
    public static final String KEY_DRIVER_MODE = "DriverMode";
    public static final String KEY_DRIVE_MODE = "DriveMode";
    public static final String KEY_DRIVE_AUDIO_ENABLED = "DriveAudioEnabled";
    public static final String KEY_DD_INTERVAL = "DDInterval";
    public static final String KEY_LAST_DRIVE_STOP_TIME = "LastDriveStopTime";
    public static final String KEY_ALARM_DRIVE_NOT_STARTED_TIME = "AlarmDriveNotStartedTime";
    public static final String KEY_ALARM_BREAK_TIME_ENABLED = "AlarmBreakTimeEnabled";
    public static final String KEY_ALARM_BREAK_TIME_VALUE = "AlarmBreakTimeValue";
    public static final String KEY_ALARM_MAX_SPEED_ENABLED = "AlarmMaxSpeedEnabled";
    public static final String KEY_ALARM_MAX_SPEED_VALUE = "AlarmMaxSpeedValue";
    public static final String KEY_ALARM_ALLOW_CALLS = "AlarmAllowCalls";
    public static final String KEY_PERMISSIONS_DONE = "PermissionsDone";
    public static final String KEY_PCL22_UUID_TO_CPU = "Pcl22UuidToCpu";
    public static final String KEY_AUTO_STOP_LS = "AutoStopLS";
    public static final String USER_SOUND_ACTIVE = "soundActive";
    private int mAppId;
    private Context mContext;
    /**
     * Replaced in init by the real package name; every broadcast sent here is limited to this
     * package.
     */
    private String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";
    /**
     * Replaced as a whole object by readUserObject, saveUserObject or the init fallback; volatile
     * so other threads see the new instance.
     */
    private volatile EnerfyUserProfile mUserProfile;
    private SharedPreferences mPrefs;
    private OBDService mObdService;
    private volatile boolean mObdBound;
    /**
     * Set only by startupServices, so that each start request is sent just once.
     */
    private boolean mObdServiceStarted;
    private boolean mRestServicesStarted;
    private NotificationService mNoteService;
    /**
     * Written by the connection callbacks and read from callers of isBound, hence volatile.
     */
    private volatile boolean mNoteBound;
    private TemplateService mTemplateService;
    private volatile boolean mTemplateBound;
    private boolean mTestVersion;
    private boolean mNewPermissionMode;
    /**
     * Maps an agent license key to the minimum template version at which an old-permission-mode
     * app switches to the new mode; filled in init.
     */
    private HashMap<String, Integer> mTemplateNewPermMin;
    private boolean mNewApp;
    private boolean mExternalApp;
    private boolean mLogDevices;
    private volatile List<OBDPid> mLastPreInits;
    /**
     * App ids that start in old permission mode; any id not listed gets new mode in
     * initNewPermissionMode.
     */
    private static int[] OldPermissionModeAppIds = new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 13};

    /**
     * Set in init to true only when the package name matches the given string.
     */
    public static boolean ECO = false;
    public static boolean WALL = true;
    private JSONObject mLanguageTexts;
    private boolean mIFrameNotification;

    private EnerfyApp(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // an activity.
        mContext = context.getApplicationContext();
        init();
    }

    public JSONObject getLanguageTexts() {
        return mLanguageTexts;
    }

    /**
     * The texts are stored before the OBD service is called, so anything that service reads
     * through getLanguageTexts sees the new object.
     */
    public void setLanguageTexts(JSONObject mLanguageTexts) {
        this.mLanguageTexts = mLanguageTexts;
        if (mObdService != null)
            mObdService.setForegroundService(0, 0);
    }

    public EnerfyUserProfile getUserProfile() {
        return mUserProfile;
    }

    public List<OBDPid> getLastPreInits() {
        return mLastPreInits;
    }

    /**
     * Only the first caller's context is used; later calls ignore their argument.
     */
    public static EnerfyApp getSingleton(Context context) {
        if (singleton == null) {
            singleton = new EnerfyApp(context);
        }
        return singleton;
    }

    public int getAppId() {
        return mAppId;
    }

    public boolean isNewApp() {
        return mNewApp;
    }

    public boolean isExternalApp() {
        return mExternalApp;
    }

    public boolean getLogDevices() {
        return mLogDevices;
    }

    public void setLogDevices(boolean logDevices) {
        mLogDevices = logDevices;
    }

    public void setExternalApp(boolean externalApp) {
        mExternalApp = externalApp;
    }

    public void setLastPreInits(List<OBDPid> preInits) {
        mLastPreInits = preInits;
    }

    /**
     * Returns null when no token is stored, i.e. before the first login or after logout.
     */
    public String getAuthToken() {
        return mPrefs.getString(AUTH_TOKEN, null);
    }

    public void setAuthToken(String authToken) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(AUTH_TOKEN, authToken);
        ed.commit();
    }

    /**
     * Relies on mUserProfile being non-null, which init guarantees through the file or the legacy
     * preferences.
     */
    public int getUserId() {
        return mUserProfile.getUserId();
    }

    public boolean hasInsurance() {
        return mUserProfile.hasInsurance();
    }

    public String getMalk() {
        // The resource key is the default, used only until setMalk stores a value.
        String defaultAlk = mContext.getString(R.string.agent_license_key);
        return mPrefs.getString(KEY_MALK, defaultAlk);
    }

    public void setMalk(String malk) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(KEY_MALK, malk);
        ed.commit();
    }

    public String getSalk() {
        return mPrefs.getString(KEY_SALK, "");
    }

    public void setSalk(String salk) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(KEY_SALK, salk);
        ed.commit();
    }

    public int getNonObdTimeout() {
        return mUserProfile.getNonObdTimeout();
    }

    public boolean getSoundActive() {
        return mPrefs.getBoolean(USER_SOUND_ACTIVE, false);
    }

    public void setSoundActive(boolean active) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(USER_SOUND_ACTIVE, active);
        ed.commit();
    }

    /**
     * Both conditions are needed: after logout the profile remains with its user id, but the
     * missing token makes this false.
     */
    public boolean isLoggedIn() {
        return (getAuthToken() != null && mUserProfile.getUserId() != 0);
    }

    public void login(String authToken, JSONObject jsonUserObject) {
        loginUser(authToken, jsonUserObject);
    }

    /**
     * Order matters: saveUserObject replaces mUserProfile first, so the interval passed to the OBD
     * service comes from the new user, not the previous one.
     */
    private void loginUser(String authToken, JSONObject jsonUserObject) {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(AUTH_TOKEN, authToken);
        ed.commit();
        saveUserObject(jsonUserObject);
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.setAction(DOWNLOAD_ACTION_INTENT);
        mContext.sendBroadcast(intent);
        mObdService.setDriveDataInterval(mUserProfile.getSendDriveDataInterval());
        mObdService.loggedIn();
    }

    private void startObdService() {
        Intent intent = new Intent(mContext, OBDService.class);
        int ddInterval = mUserProfile.getSendDriveDataInterval();
        // A missing or non-positive interval becomes 300; e.g. a profile value of 0 sends 300 as
        // the "ddInterval" extra.
        if (ddInterval <= 0)
            ddInterval = 300;
        intent.putExtra("ddInterval", ddInterval);
        intent.putExtra("packageId", mUserProfile.getPackageId());
        // From API 26 background apps cannot start services normally, so startForegroundService is
        // used there.
        if (Build.VERSION.SDK_INT >= 26)
            mContext.startForegroundService(intent);
        else
            mContext.startService(intent);
    }

    /**
     * The start request is always sent; the service method runs only if it is already bound,
     * otherwise the push has no further effect here.
     */
    public void wakeupFromPush() {
        startObdService();
        if (mObdBound) {
            mObdService.wakeupFromPush();
        }
    }

    public void logout() {
        logoutUser();
    }

    /**
     * Only the token is removed; the saved user file stays, so isLoggedIn turns false while the
     * profile data remains readable.
     */
    private void logoutUser() {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.remove(AUTH_TOKEN);
        ed.commit();
        EnerfyWebService.getSingleton(mContext).deleteCache();
        mObdService.loggedOut();
    }

    public boolean isTestVersion() {
        return mTestVersion;
    }

    public boolean isIFrameNotification() {
        return mIFrameNotification;
    }

    public void setIFrameNotification(boolean value) {
        mIFrameNotification = value;
    }

    public void saveUserProfile(JSONObject user) {
        saveUserObject(user);
    }

    /**
     * Reads the stream as UTF-8 lines and appends a newline after each, so the text always ends
     * with "\n" unless the stream is empty, which gives "". The stream is closed even when reading
     * fails; errors on close are ignored.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine())
                    != null) {
                sb.append(line + "\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) { /* ignore it */ }
        }
        return sb.toString();
    }

    /**
     * Returns the parsed JSON, or an empty object when the "user2" file is missing or unreadable.
     * On failure mUserProfile is left as it was, which at startup means null and triggers the
     * legacy fallback in init.
     */
    private JSONObject readUserObject() {
        JSONObject obj = new JSONObject();

        try {
            FileInputStream is = mContext.openFileInput("user2");
            try {
                String jsonCode = convertStreamToString(is);
                obj = new JSONObject(jsonCode);
            } finally {
                is.close();
            }
            mUserProfile = new EnerfyUserProfile(obj);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Reads the template version and agent license key from "www<appId>/deploy.json", e.g. app id
     * 3 reads "www3/deploy.json". If the asset is missing or malformed, the version stays 0 and
     * the key stays empty.
     */
    private void initNewPermissionMode() {
        boolean appIdFound = false;
        String agentLicenseKey = "";
        int templateVersion = 0;
        String path = String.format("www%d", mAppId);
        try {
            String deployText = readAssetsFileText(path + "/deploy.json");
            JSONObject deployJson = new JSONObject(deployText);
            JSONObject templateVersions = deployJson.getJSONObject("templateVersions");
            templateVersion = templateVersions.getInt("App");
            agentLicenseKey = deployJson.optString("AgentLicenseKey");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Linear search of the old-mode id list; a match means the app starts in old permission
        // mode.
        for (int i = 0; i < OldPermissionModeAppIds.length; i++) {
            if (mAppId == OldPermissionModeAppIds[i]) {
                appIdFound = true;
                break;
            }
        }
        mNewPermissionMode = !appIdFound;
        // Old permission mode apps switch to the new mode from a minimum template version
        if (!mNewPermissionMode && agentLicenseKey != null) {
            // E.g. a listed app whose key maps to 300 gets new mode with template version 310 but
            // old mode with 290; keys missing from the map keep old mode.
            Integer minVersion = mTemplateNewPermMin.get(agentLicenseKey);
            if (minVersion != null)
                mNewPermissionMode = (templateVersion >= minVersion.intValue());
        }
    }

    /**
     * Opens a file bundled in the APK assets and returns its whole text, closing the stream on
     * every path.
     */
    private String readAssetsFileText(String assetFname) throws IOException {
        InputStream is = mContext.getAssets().open(assetFname);
        try {
            String jsonCode = convertStreamToString(is);
            return jsonCode;
        } finally {
            is.close();
        }
    }

    /**
     * Overwrites the private "user2" file with the object's JSON text. The in-memory profile is
     * rebuilt from the same object even if writing failed, so this session still uses the new
     * data.
     */
    private void saveUserObject(JSONObject obj) {
        try {
            FileOutputStream fos = mContext.openFileOutput("user2", Context.MODE_PRIVATE);

            BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            try {
                bos.write(obj.toString());
            } finally {
                bos.close();
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mUserProfile = new EnerfyUserProfile(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: mAppId and mTemplateNewPermMin must be set before initNewPermissionMode, and
     * readUserObject must run before the null check that chooses the legacy fallback.
     */
    private void init() {
        PACKAGE_INTENT_RECEIVER = mContext.getPackageName();
        mObdServiceStarted = false;
        mRestServicesStarted = false;

        try {
            Class.forName("android.os.AsyncTask");
        } catch(ClassNotFoundException e) {
        }

        // Retrieve the app id from resources
        mAppId = mContext.getResources().getInteger(R.integer.app_id);
        // E.g. ids 0, 5, 7 and 12 give true, while 3 and 6 give false.
        mNewApp = (mAppId >= 10 || mAppId == 5 || mAppId == 7 || mAppId == 0);
        // True only for app ids 10 and 13.
        mExternalApp = (mAppId == 10 || mAppId == 13);
        mNewPermissionMode = false;
        mTemplateNewPermMin = new HashMap<>();
        mTemplateNewPermMin.put("39e3fdc8-63c3-4cc6-b4d6-7fc379393793", 245);
        mTemplateNewPermMin.put("13b7a7ba-7b88-42bc-a080-bff314c489b3", 369);
        mTemplateNewPermMin.put("c196ddbe-ba8f-46cc-a547-d376250e65ef", 481);
        ECO = this.mContext.getPackageName().equals("eu.brineto.enerfy");
        mLanguageTexts = new JSONObject();

        Log.i(TAG, "App starting");
        mPrefs = mContext.getSharedPreferences(AUTH_PREFERENCES, 0);
        mIFrameNotification = false;
        // The test flag is set if the API host string contains the marker substring; failing that,
        // the resource flag decides.
        mTestVersion = (mContext.getString(R.string.app_api_host).contains("gtappttest"));
        if (!mTestVersion)
            mTestVersion = mContext.getResources().getBoolean(R.bool.test_version);

        readUserObject();
        initNewPermissionMode();
        if (mUserProfile == null) {
            // Convert user preferences to new user object
            SharedPreferences prefs = mContext.getSharedPreferences("user", 0);
            mUserProfile = new EnerfyUserProfile(prefs);
        }

        // setWebContentsDebuggingEnabled exists only from API 19, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // Enable remote debug in Chrome - see chrome://inspect
            if (mTestVersion) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    public void appDestroyed() {
    }

    public void appStopped() {
    }

    public boolean isObdServiceStarted() {
        return mObdServiceStarted;
    }

    /**
     * Safe to call repeatedly: each service is started at most once, while binding is retried
     * whenever the matching bound flag is still false.
     */
    public void startupServices(boolean startRestServices) {
        Intent intent;
        if (!mObdServiceStarted) {
            startObdService();
            mObdServiceStarted = true;
        }
        // The template and notification services are started only on a call that asks for them;
        // until then isBound stays false and no ready broadcast is sent.
        if (startRestServices && !mRestServicesStarted) {
            intent = new Intent(mContext, TemplateService.class);
            mContext.startService(intent);
            intent = new Intent(mContext, NotificationService.class);
            mContext.startService(intent);
            mRestServicesStarted = true;
        }
        if (mObdServiceStarted && !mObdBound) {
            intent = new Intent(mContext, OBDService.class);
            // BIND_AUTO_CREATE creates the service if needed; the result arrives later through
            // mObdServiceCon.
            mContext.bindService(intent, mObdServiceCon, Context.BIND_AUTO_CREATE);
        }
        if (mRestServicesStarted && !mTemplateBound) {
            intent = new Intent(mContext, TemplateService.class);
            mContext.bindService(intent, mTemplateServiceCon, Context.BIND_AUTO_CREATE);
        }
        if (mRestServicesStarted && !mNoteBound) {
            intent = new Intent(mContext, NotificationService.class);
            mContext.bindService(intent, mNoteServiceCon, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinding comes before stopService because a started service is destroyed only after it is
     * both stopped and fully unbound. The flags are cleared by hand because onServiceDisconnected
     * does not fire on a deliberate unbind.
     */
    public void shutdownServices() {
        if (mObdBound) {
            mContext.unbindService(mObdServiceCon);
            mObdBound = false;
        }
        if (mTemplateBound) {
            mContext.unbindService(mTemplateServiceCon);
            mTemplateBound = false;
        }
        if (mNoteBound) {
            mContext.unbindService(mNoteServiceCon);
            mNoteBound = false;
        }
        Intent intent = new Intent(mContext, OBDService.class);
        mContext.stopService(intent);
        intent = new Intent(mContext, TemplateService.class);
        mContext.stopService(intent);
        intent = new Intent(mContext, NotificationService.class);
        mContext.stopService(intent);
    }

    /**
     * Forwards the pause to each service that is currently connected; null references are skipped.
     */
    public void pauseApp() {
        if (mObdService != null)
            mObdService.pauseService();
        if (mNoteService != null)
            mNoteService.pauseService();
        if (mTemplateService != null)
            mTemplateService.pauseService();
    }

    /**
     * Mirrors pauseApp, resuming each connected service.
     */
    public void resumeApp() {
        if (mObdService != null)
            mObdService.resumeService();
        if (mNoteService != null)
            mNoteService.resumeService();
        if (mTemplateService != null)
            mTemplateService.resumeService();
    }
    private ServiceConnection mObdServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder works because the service runs in the same process and
            // returns its own binder.
            mObdService = ((OBDService.LocalBinder) binder).getService();
            mObdBound = true;
            onObdBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost unexpectedly; clearing the reference makes
            // pauseApp, resumeApp and setLanguageTexts skip this service.
            mObdService = null;
            mObdBound = false;
        }
    };
    private ServiceConnection mTemplateServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mTemplateService = ((TemplateService.LocalBinder) binder).getService();
            mTemplateBound = true;
            onTemplateBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTemplateService = null;
            mTemplateBound = false;
        }
    };
    private ServiceConnection mNoteServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mNoteService = ((NotificationService.LocalBinder) binder).getService();
            mNoteBound = true;
            onNoteBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mNoteService = null;
            mNoteBound = false;
        }
    };

    /**
     * True only when all three connections are live, so it needs startupServices(true) to have
     * run.
     */
    public boolean isBound() {
        return mObdBound && mTemplateBound && mNoteBound;
    }

    public OBDService getObdService() {
        return mObdService;
    }

    public TemplateService getTemplateService() { return mTemplateService; }

    public NotificationService getNoteService() {
        return mNoteService;
    }

    public boolean getNewPermissionMode() { return mNewPermissionMode; }

    /**
     * Tells receivers in this package that all services can now be used through the getters.
     */
    private void notifyServicesReady() {
        Log.i(TAG,"notifyServicesReady");
        Intent intent = new Intent();
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.setAction(SERVICES_BOUND_INTENT);
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs after each binding; whichever of the three binds last triggers the broadcast, and a
     * later reconnect sends it again.
     */
    private void checkBound() {
        Log.i(TAG,"checkBound");
        if (isBound()) {
            notifyServicesReady();
        }
    }

    private void onObdBound() {
        Log.i(TAG,"onObdBound");
        checkBound();
    }

    private void onTemplateBound() {
        Log.i(TAG,"onTemplateBound");
        checkBound();
    }

    private void onNoteBound() {
        Log.i(TAG,"onNoteBound");
        checkBound();
    }
}
