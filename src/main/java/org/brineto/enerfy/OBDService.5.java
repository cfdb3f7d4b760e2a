package org.brineto.enerfy;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.NetworkManager;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolELM;
import org.brineto.enerfy.obd.ProtocolGoPoint;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.ProtocolOBD2;
import org.brineto.enerfy.obd.ProtocolOBD22;
import org.brineto.enerfy.obd.VehicleDbAdapter;

public class OBDService extends Service {

    public class OBDParamValue {
        int cumCount;
        int cumValue;
        boolean resetNextTime;
    }

    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted
    };

    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;

        public static StartObdMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return Default;
                case 1:
                    return Force;
                case 2:
                    return Pairing;
                case 3:
                    return Restart;
                case 4:
                    return Startup;
                default:
                    return Default;
            }
        };
    }

    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        public static DeviceMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return Obd;
                case 1:
                    return NonObd;
                case 2:
                    return Electric;
                case 3:
                    return BTDeviceNonObd;
                default:
                    return Obd;
            }
        };
    };

    // constants
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    private boolean mIsStarted;

    private boolean mIsObdConnected;
    private boolean mObdManualStopped;
    private String mObdExecFileName;
    private String mObd2BinFileName;

    private ArrayList<ProtocolManager> mProtocolMgrs;
    private ArrayList<NetworkManager> mNetworkMgrs;

    private OBDExecution mObdExec;
    private boolean mObdExecDownloaded;
    private boolean mObd2BinDownloaded;
    private boolean mDeviceUploaded;

    private boolean mPermissionsDone;
    private OBDExecution mActiveExec;
    private PidHead mActiveHead;
    private DeviceMode mDeviceMode;
    private boolean mDeviceListLoaded;
    private ProtocolManager mLastConnectedManager;

    private DeviceMode mPrelDeviceMode;
    private BreakRuleType mLastBreakRule;
    private Location mLastStartLocation;
    private double mLastBreakTime;

    private VehicleDbAdapter mVehicleDb;
    private MyBTDevices mBTDevices;
    private OBDLogService mLogService;

    private Context mContext;
    private SimpleDateFormat mTimeFormat;

    private NotificationManager mNoteMgr;

    // power manager
    private PowerManager.WakeLock mWakeLock;

    // inter process communication
    private InfoReceiver mInfoReceiver;

    // worker looper
    private Object mWorkerLoopSync;
    private Thread mWorkerLooperThread;
    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;
    private WorkerLooper mWorker;

    private double mTravelDistance;

    private JSONObject mLastKnownSamples;

    private boolean mServicePaused;

    private ActivityRecognitionManager mActReMa;
    private AccelerometerManager mAccMgr;

    // Settings
    private boolean mLogEnabled;
    private int mDriveMode;
    private boolean mAutoStopLS;
    private int mDriveDataInterval;
    private boolean mAutoConnectDevice;

    private int mBreakWithinSeconds;

    // drive currently running
    private volatile DriveItem mCurrentDrive;
    private int mNumFinishedDrives;
    private int mNumUploadedDrives;

    // network manager
    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;

    // custom app
    private EnerfyApp mApp;
    private boolean mElectricCar;
    private boolean mDriveAudioActive;
    private boolean mAlarmBreakTimeEnabled;
    private int mAlarmBreakTimeValue;
    private boolean mAlarmMaxSpeedEnabled;
    private int mAlarmMaxSpeedValue;
    private boolean mAlarmAvoidCalls;
    private boolean mDriverMode;

    private Date mLastDriveStopTime;
    private Date mAlarmDriveNotStartedTime;

    private OBDParamValue[] mValuePids;

    private void startManagers(DeviceItem item, ObdServiceMode mode) {
        mLogService.logFile(String.format("startManagers - %s (1)", mTimeFormat.format(new Date())), true);
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }
        boolean fastConnect = mode == ObdServiceMode.ObdStarted;
        startNetworks();
        mObdExec = loadObdExecution();
        // a null item means all networks and protocols
        if (item == null || (item.getNetworkType() == DeviceItem.NetworkType.Bluetooth && mNetworkBT != null)) {
            mNetworkMgrs.add(mNetworkBT);
            if (item == null || item.getProtocolType() == DeviceItem.ProtocolType.ELM) {
                ProtocolELM elm = new ProtocolELM(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec,
                        mBgMsgHandler);
                mProtocolMgrs.add(elm);
            }
            if (item == null || item.getProtocolType() == DeviceItem.ProtocolType.GoPoint) {
                ProtocolGoPoint goPoint = new ProtocolGoPoint(mContext, mNetworkBT, mLogService, mDriveMode,
                        mObdExec, mBgMsgHandler);
                mProtocolMgrs.add(goPoint);
            }
            if (item == null || item.getProtocolType() == DeviceItem.ProtocolType.OBD2) {
                ProtocolOBD2 obd2 = new ProtocolOBD2(mContext, mNetworkBT, mLogService, mDriveMode, mObdExec,
                        mBgMsgHandler);
                mProtocolMgrs.add(obd2);
            }
        }
        if (item == null || (item.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth && mNetworkBLE != null)) {
            mNetworkMgrs.add(mNetworkBLE);
            if (item == null || item.getProtocolType() == DeviceItem.ProtocolType.OBD22) {
                ProtocolOBD22 obd22 = new ProtocolOBD22(mContext, mNetworkBLE, mLogService, mDriveMode, mObdExec,
                        mBgMsgHandler);
                mProtocolMgrs.add(obd22);
            }
        }
        if (item == null || item.getProtocolType() == DeviceItem.ProtocolType.External) {
            mWorker.updateLocationService();
        }
        for (ProtocolManager manager : mProtocolMgrs) {
            manager.setExec(mObdExec);
        }
        for (NetworkManager manager : mNetworkMgrs) {
            manager.setDeviceList(filterDeviceItems(manager.getNetworkType()));
            manager.setFastConnect(fastConnect);
        }
        for (ProtocolManager manager : mProtocolMgrs) {
            manager.setProtocolListener(mProtocolListener);
            manager.start();
        }
        resetRealtimeValues();
        broadcastStartChanged();
    }

    private void updateNetManagers(DeviceItem item, ObdServiceMode mode) {
        boolean fastConnect = mode == ObdServiceMode.ObdStarted;
        for (NetworkManager manager : mNetworkMgrs) {
            manager.setFastConnect(fastConnect);
        }
    }

    private void stopManagers(boolean endDrive) {
        Log.e("OBDService", String.format("stopManagers - %s (1)", mTimeFormat.format(new Date())));
        if (endDrive) {
            endCurrentDrive(true, "stopManagers");
        }
        mActiveHead = null;
        mActiveExec = null;
        mIsObdConnected = false;
        mLastStartLocation = null;
        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = 0.0;
        for (ProtocolManager manager : mProtocolMgrs) {
            manager.stop(true);
        }
        mProtocolMgrs.clear();
        mNetworkMgrs.clear();
    }

    private void initFileNames() {
        String filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
        File jsonDir = new File(String.format("%s/%s/", filesDir, "json"));
        if (!jsonDir.exists()) {
            jsonDir.mkdirs();
        }
        mObdExecFileName = jsonDir.getAbsolutePath() + "/obd.json";
        File binDir = new File(String.format("%s/%s/", filesDir, "bin"));
        if (!binDir.exists()) {
            binDir.mkdirs();
        }
        mObd2BinFileName = binDir.getAbsolutePath() + "/iOBD2.bin";
        File drivesDir = new File(String.format("%s/%s/", filesDir, "drives"));
        if (!drivesDir.exists()) {
            drivesDir.mkdirs();
        }
    }

    private void createRealtimeValues() {
        mValuePids = new OBDParamValue[10];
        for (int i = 0; i < mValuePids.length; i++) {
            mValuePids[i] = new OBDParamValue();
        }
    }

    private void resetObdValue(OBDParamValue pv) {
        pv.cumValue = 0;
        pv.cumCount = 0;
        pv.resetNextTime = false;
    }

    private void checkResetObdValue(OBDParamValue pv) {
        if (pv.resetNextTime) {
            resetObdValue(pv);
        }
    }

    private void resetRealtimeValues() {
        for (int i = 0; i < mValuePids.length; i++) {
            resetObdValue(mValuePids[i]);
        }
    }

    private void prepareRealtimeValuesForReset() {
        for (int i = 0; i < mValuePids.length; i++) {
            mValuePids[i].resetNextTime = true;
        }
    }

    private Integer getAvgObdValue(OBDParamValue pv) {
        if (pv.cumCount > 0) {
            return Math.round((float) pv.cumValue / (float) pv.cumCount);
        } else {
            return null;
        }
    }

    private int getAvgObdValue(OBDParamValue pv, int defaultValue) {
        if (pv.cumCount > 0) {
            return Math.round((float) pv.cumValue / (float) pv.cumCount);
        } else {
            return defaultValue;
        }
    }

    private void addObdValue(OBDParamValue pv, int value) {
        pv.cumCount++;
        pv.cumValue += value;
    }

    private void addObdValue(OBDParamValue pv, Integer value) {
        if (value != null) {
            addObdValue(pv, value.intValue());
        }
    }

    private void reloadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mLogEnabled = pref.getBoolean("LogService", false);
        mDriveMode = pref.getInt("DriveMode", 0);
        mAutoStopLS = pref.getBoolean("AutoStopLS", false);
        mDriveDataInterval = pref.getInt("DDInterval", 300);
        mAutoConnectDevice = pref.getBoolean("AutoConnectDevice", false);
        mElectricCar = pref.getBoolean("ElectricCarDevice", false);
        mDriveAudioActive = pref.getBoolean("DriveAudioEnabled", true);
        mAlarmBreakTimeEnabled = pref.getBoolean("AlarmBreakTimeEnabled", false);
        mAlarmBreakTimeValue = pref.getInt("AlarmBreakTimeValue", 4 * 3600);
        mAlarmMaxSpeedEnabled = pref.getBoolean("AlarmMaxSpeedEnabled", false);
        mAlarmMaxSpeedValue = pref.getInt("AlarmMaxSpeedValue", 120);
        mAlarmAvoidCalls = pref.getBoolean("AlarmAllowCalls", false);
        mDriverMode = pref.getBoolean("DriverMode", true);
        pref.getLong("ResetDriverModeTime", 0);
        mPermissionsDone = pref.getBoolean("PermissionsDone", false);
        long lastDriveStopTime = pref.getLong("LastDriveStopTime", 0);
        if (lastDriveStopTime > 0) {
            mLastDriveStopTime = new Date(lastDriveStopTime);
        } else {
            mLastDriveStopTime = null;
        }
        long alarmDNS = pref.getLong("AlarmDriveNotStartedTime", 0);
        if (alarmDNS > 0) {
            mAlarmDriveNotStartedTime = new Date(alarmDNS);
        } else {
            mAlarmDriveNotStartedTime = null;

        }
        logSettings("reloadSettings");
    }

    private void logSettings(String message) {
        String amsg = String.format("Settings: %s, %s", message,
                String.format("logEnabled: %b, driveMode: %d, autoStopLS: %b, driveDataInterval: %d, autoConnectDevice: %b",
                        mLogEnabled, mDriveMode, mAutoStopLS,
                        mDriveDataInterval, mAutoConnectDevice));
        if (mLogService != null) {
            mLogService.logFile(amsg, true);
        }
    }

    private void obdThreadStartup() {
        addNotifications();
        mNoteMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mVehicleDb = new VehicleDbAdapter(this);
        mVehicleDb.open();
        mBTDevices = MyBTDevices.getInstance(this.getApplicationContext());
        mLogService.logFile(String.format("BT Devices from startup: %s", mBTDevices.allDevices().toString()), true);
        mActReMa = ActivityRecognitionManager.getInstance(new Handler(), this.getApplicationContext());
        mAccMgr = AccelerometerManager.getInstance(this.getApplicationContext());
        mLastKnownSamples = new JSONObject();
        mTravelDistance = 0;
        mPrelDeviceMode = DeviceMode.Obd;
        mDeviceMode = DeviceMode.BTDeviceNonObd;
        mLastConnectedManager = null;
        mDeviceListLoaded = false;
        mObdExecDownloaded = false;
        mObd2BinDownloaded = false;
        mDeviceUploaded = false;

        // device list already available
        if (mObdExec.getComputers().size() > 0) {
            mDeviceListLoaded = true;
            notifyObdStep();
        }

        // create the looper worker
        mWorkerLoopSync = new Object();
        // handler to send messages
        mFgMsgHandler = new ForegroundMsgHandler();
        mWorker = new WorkerLooper();
        // start the thread
        mWorkerLooperThread = new Thread(mWorker);
        mWorkerLooperThread.start();

        // take the device mode of the running drive, otherwise look for a paired device
        if (mCurrentDrive != null) {
            mDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
        } else {
            try {
                JSONArray dl = mBTDevices.getMyDevices();
                for (int i = 0; i < dl.length(); i++) {
                    if (!dl.getJSONObject(i).isNull("peripheral")) {
                        mDeviceMode = DeviceMode.Obd;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // wait for the thread launched
        synchronized (mWorkerLoopSync) {
            try {
                mWorkerLoopSync.wait();
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        }

        // start timers
        mWorker.startObdTimers();

        mApp.isLoggedIn();

        notifyObdStep();
        handleBTChanges();
    }

    private void obdThreadStop() {
        unregisterReceiver(mInfoReceiver);
        stopManagers(true);
        mBgMsgHandler.getLooper().quit();
        // wait for worker thread to stop
        try {
            mWorkerLooperThread.join();
        } catch (InterruptedException iex) {
            iex.printStackTrace();
        }
        mVehicleDb.close();
    }

    public void pauseService() {
        if (!mIsStarted) return;
        mBgMsgHandler.sendEmptyMessage(7);
        mServicePaused = true;
        mObdManualStopped = false;
        updateServiceMode(StartObdMode.Default);
    }

    public void resumeService() {
        if (!mIsStarted) return;
        mBgMsgHandler.sendEmptyMessage(6);
        mServicePaused = false;
        updateServiceMode(StartObdMode.Default);
        broadcastBTStatusUpdates();
    }

    public void wakeupFromPush() {
        if (!mIsStarted) return;
        mLogService.initNewLog();
        mBgMsgHandler.sendEmptyMessage(8);
    }

    public void logUserId() {
        if (mApp.getUserId() == 0) {
            mLogService.logFile("active userId: nil", true);
        } else {
            mLogService.logFile(String.format("active userId: %d", mApp.getUserId()), true);
        }
    }

    private void doWakeLock() {
        if (mWakeLock == null) {
            PowerManager pman = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Enerfy:OBDService");
        }
        mWakeLock.acquire();
    }

    private void undoWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private String createNotificationChannel() {
        String channelId = "channel1";
        String channelName = "OBDService";
        NotificationChannel chan = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public void setForegroundService(int status, int barta) {
        mLogService.logFile("setForegroundService", true);
        mApp.getAppId();
        String appName = mContext.getResources().getString(R.string.app_name);

        JSONObject texts = mApp.getLanguageTexts();
        String msg = "Drive Service";
        try {
            msg = texts.getString("Alert_DriveServiceTitle");
        } catch (JSONException jex) {

        }
        long when = System.currentTimeMillis();

        Intent startMain = new Intent(this, WebViewActivity.class);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, startMain, PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }
        Intent openIntent = new Intent("eu.brineto.intent.OBD_CONTROL");
        openIntent.putExtra("foreground", false);
        openIntent.setPackage(PACKAGE_INTENT_RECEIVER);

        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, openIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(appName)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .addAction(R.drawable.ic_action_remove, "Close Service", pIntent)
                .setTicker(appName)
                .setWhen(when).build();

        startForeground(1, notification);
    }

    private void undoForegroundService() {
        mLogService.logFile("undoForegroundService", true);
        stopForeground(true);
    }

    private ArrayList<DeviceItem> filterDeviceItems(DeviceItem.NetworkType nt) {
        ArrayList<DeviceItem> groupItems = new ArrayList<>();
        if (mObdExec == null) return groupItems;
        for (DeviceItem item : mObdExec.getComputers()) {
            if (item.getNetworkType() == nt) {
                groupItems.add(item);
            }
        }
        return groupItems;
    }

    public List<DeviceItem> getDeviceItems() {
        return mObdExec.getComputers();
    }

    public int getFilesLeft() {
        return mNumFinishedDrives;
    }

    public int getFilesUploaded() {
        return mNumUploadedDrives;
    }

    public void addSecondsBeforeBreak(int seconds) {
        mBreakWithinSeconds += seconds;
    }

    public enum BreakRuleType {
        NoBreak(0),
        LostConnection(1),
        IdleExceeded(2),
        ZeroExceeded(3),
        SameRpmExceeded(4),
        SameSpot(5),
        Startup(100);
        private int numVal;

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }

        public static BreakRuleType valueOf(int i) {
            BreakRuleType[] allTypes = BreakRuleType.values();
            if (i >= 0 && i < allTypes.length) {
                return allTypes[i];
            } else {
                return BreakRuleType.NoBreak;
            }
        }
    }

    public boolean isDriveActive() {
        return mCurrentDrive != null;
    }

    public double getPartialDrivePercent() {
        double res = 0.0;
        if (mCurrentDrive != null) {
            long timediff = new Date().getTime() - mCurrentDrive.getStartTime().getTime();
            res = (double) timediff / (mDriveDataInterval * 1000);
            if (res > 1) res = 1;
        }
        return res;
    }
}
