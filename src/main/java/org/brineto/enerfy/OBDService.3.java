package org.brineto.enerfy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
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
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;

    public class OBDService extends Service {
        private BackgroundMsgHandler mBgMsgHandler;
        public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";
        private int mAppVersion = 0;

        private boolean mIsStarted;
        private boolean mIsObdStarted;
        private boolean mIsObdCompleted;

        private EnerfyApp mApp;
        private Context mContext;
        private MyBTDevices mBTDevices;
        private OBDLogService mLogService;
        private WorkerLooper mWorker;
        private NetworkBLE mNetworkBLE;
        private NetworkBT mNetworkBT;
        private volatile DriveItem mCurrentDrive;
        private boolean mAutoConnectDevice;
        private boolean mAutoStopLS;
        private boolean mElectricCar;
        private boolean mBoxRemoved;
        private boolean mExternalDrive;
        private boolean mExternalTryLogin;
        private double mConnectionLostTime;
        private double mGpsLastDistanceCheck;
        private double mLastAliveCheck;
        private double mLastBreakTime;
        private double mLastExternalDeviceUpdateTime;
        private double mLastUploadTime;
        private double mStartupStartTime;
        private double mUploadInterval;
        private int mDriveDataInterval;
        private int mLocationServiceMode;
        private int mNumFinishedDrives;
        private int mNumUploadedDrives;
        private int mUsedDeviceId;
        private int[] mGpsDistances;
        private short mLastNetStep;
        private short mLastPclStep;
        private String mSerialNo;
        private String mVin;
        private JSONObject mLastKnownSamples;
        private Location mLastLocation;
        private Location mLastStartLocation;
        private BreakRuleType mLastBreakRule;
        private DeviceItem mLastEventDevice;
        private DeviceItem.NetworkType mLastNetworkType;
        private DeviceItem.ProtocolType mLastObdPclType;
        private SampleItem mFirstZeroRuleSample;
        private SampleItem mLastOkSample;
        private SampleItem mLastRpmRuleSample;
        private SampleItem mLastSample;
        private SampleItem mLastSpeedRuleSample;
        private OBDExecution mObdExec;
        private SimpleDateFormat mTimeFormat;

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
        public static BreakRuleType valueOf(int value) {
            BreakRuleType[] arr = BreakRuleType.values();
            if (value < 0 || value >= arr.length) {
                return BreakRuleType.NoBreak;
            }
            return arr[value];
        }
    }

    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        public static DeviceMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return DeviceMode.Obd;
                case 1:
                    return DeviceMode.NonObd;
                case 2:
                    return DeviceMode.Electric;
                case 3:
                    return DeviceMode.BTDeviceNonObd;
            }
            return Obd;
        }
    }

    public enum StartObdMode {
        Default,
        Force,
        Pairing,
        Restart,
        Startup;

        public static StartObdMode fromInteger(int x) {
            switch (x) {
                case 0:
                    return StartObdMode.Default;
                case 1:
                    return StartObdMode.Force;
                case 2:
                    return StartObdMode.Pairing;
                case 3:
                    return StartObdMode.Restart;
                case 4:
                    return StartObdMode.Startup;
            }
            return Default;
        }
    }

        private StateLogService mStateLogService;
        private String mLastNStateDesc;
        private String mLastPStateDesc;
        private ArrayList<NetworkManager> mNetworkMgrs;
        private ArrayList<ProtocolManager> mProtocolMgrs;
        private final Runnable mBTDisconnectRunnable = new Runnable() {
            public void run() {
                JSONObject device = mBTDevices.deviceConnected();
                if (device == null && mCurrentDrive != null && mCurrentDrive.getUserId() == null)
                    forceStopDrive();
            }
        };

        private AccelerometerManager mAccMgr;
        private ActivityRecognitionManager mActReMa;

        private OBDService.ObdServiceMode mServiceMode;

        private InfoReceiver mInfoReceiver;

        private DeviceMode mDeviceMode;
        private DeviceMode mPrelDeviceMode;

        private boolean mApp2CarManagerStopped;

        private DeviceItem mTryDevice;
        private DeviceItem mFixedDevice;

        private int mTryCount;
        private boolean mDeviceListLoaded;
        private boolean mObdExecDownloaded;
        private boolean mObd2BinDownloaded;
        private boolean mDeviceUploaded;

        private boolean mAlarmMaxSpeedAlerted;
        private boolean mAlarmBreakTimeAlerted;
        private boolean mAlarmHighDivisionAlerted;
        private boolean mAlarmHighUsageAlerted;

        @Override
        public void onCreate() {
            super.onCreate();
            Log.e("OBDService", "OBDService - onCreate");

            // whole seconds since boot
            double curTime = SystemClock.elapsedRealtime() / 1000L;
            PACKAGE_INTENT_RECEIVER = getApplicationContext().getPackageName();
            mLocationServiceMode = 0;
            mLastLocation = null;
            mGpsDistances = new int[310];
            mConnectionLostTime = 0;
            mLastAliveCheck = curTime;
            mLastUploadTime = curTime;
            mLastExternalDeviceUpdateTime = curTime;
            mUploadInterval = 1.0;
            mVin = "";
            mSerialNo = "";
            mBoxRemoved = false;
            mExternalTryLogin = true;
            mExternalDrive = false;
            mCurrentDrive = null;
            mLastSample = null;
            mLastOkSample = null;
            mLastRpmRuleSample = null;
            mLastSpeedRuleSample = null;
            mFirstZeroRuleSample = null;
            mNumFinishedDrives = 0;
            mNumUploadedDrives = 0;
            initFileNames();

            createRealtimeValues();
            resetRealtimeValues();
            mLastNetworkType = DeviceItem.NetworkType.Bluetooth;
            mLastEventDevice = null;
            mLastNetStep = 0;
            mLastObdPclType = DeviceItem.ProtocolType.ELM;
            mLastPclStep = 0;
            mLastBreakRule = OBDService.BreakRuleType.NoBreak;
            mLastBreakTime = 0;
            mStartupStartTime = 0;
            mLastNStateDesc = "";
            mLastPStateDesc = "";

            mNetworkMgrs = new ArrayList<>();
            mProtocolMgrs = new ArrayList<>();

            mApp2CarManagerStopped = false;

            mDeviceMode = DeviceMode.Obd;
            mTryDevice = null;
            mFixedDevice = null;
            mUsedDeviceId = 0;
            mTryCount = 0;
            mDeviceListLoaded = false;
            mObdExecDownloaded = false;
            mObd2BinDownloaded = false;
            mDeviceUploaded = false;

            mObdExec = loadObdExecution();
            reloadSettings();

            mAlarmMaxSpeedAlerted = false;
            mAlarmBreakTimeAlerted = false;
            mAlarmHighDivisionAlerted = false;
            mAlarmHighUsageAlerted = false;
        }


        private JSONArray actuallyGetPairedDevices(BluetoothAdapter ba) {
            JSONArray associationList = new JSONArray();
            try {

                for (BluetoothDevice device : ba.getBondedDevices()) {

                    JSONArray uuidArray = new JSONArray();
                    ParcelUuid[] uuids = device.getUuids();
                    // getUuids() returns null when no UUIDs are cached for the device
                    if (uuids != null) {
                        for (ParcelUuid uuid : uuids) {
                            uuidArray.put(uuid.getUuid().toString());
                        }
                    }

                    JSONObject assoc = new JSONObject();

                    assoc.put("macAddress", device.getAddress());
                    assoc.put("deviceName", device.getName());
                    assoc.put("car", false);
                    assoc.put("disabled", false);
                    assoc.put("insNo", "");
                    assoc.put("regNo", "");
                    assoc.put("connected", false);
                    assoc.put("deviceClass", device.getBluetoothClass().getDeviceClass());
                    assoc.put("deviceClassMajor", device.getBluetoothClass().getMajorDeviceClass());
                    assoc.put("uuids", uuidArray);
                    assoc.put("peripheral", false);

                    associationList.put(assoc);
                }
            } catch (JSONException e) {
                Log.d("OBDService", "JSONException", e);
            }
            return associationList;
        }

        public void getPairedDevices(final CallbackContext context) {
            final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (!ba.isEnabled()) {
                setBluetooth(true);
                BroadcastReceiver btReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context1, Intent intent) {
                        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) &&
                        intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                            unregisterReceiver(this);
                            context.success(actuallyGetPairedDevices(ba));
                        }
                    }
                };
                registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            else {
                context.success(actuallyGetPairedDevices(ba));
            }
        }

        private static boolean setBluetooth(boolean enable) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(enable && !bluetoothAdapter.isEnabled()) {
                return bluetoothAdapter.enable();
            }
            else if(!enable && bluetoothAdapter.isEnabled()) {
                return bluetoothAdapter.disable();
            }
            // No need to change bluetooth state
            return true;
        }

        private void setLastKnownLocationSampleId(String netDevID, long sampleID) {
            if (mCurrentDrive != null && mLastBreakRule != OBDService.BreakRuleType.NoBreak)
                return;

            try {
                mLastKnownSamples.put(netDevID, sampleID);
                mLogService.logFile(String.format("setLastKnownLocationId: %d with key: %s", sampleID, netDevID), true);
            } catch (JSONException e) {
                Log.d("OBDService", "JSONException", e);
            }
        }

        public DeviceMode getDeviceMode() {
            return mDeviceMode;
        }

        public void handleBTChanges() {
            if (mApp2CarManagerStopped)
                return;
            boolean btDeviceConnected = false;
            boolean peripheralMissing = false;
            JSONObject deviceItem = mBTDevices.deviceConnected();
            if (deviceItem != null) {
                btDeviceConnected = true;
                peripheralMissing = deviceItem.isNull("peripheral");
            }
            if(btDeviceConnected && peripheralMissing)
            {
                mAccMgr.registerListeners();
                mActReMa.activityPollingStart();
                mPrelDeviceMode = DeviceMode.BTDeviceNonObd;
                mBgMsgHandler.removeCallbacks(mBTDisconnectRunnable);
                stopStartupCountdown();
                if(mCurrentDrive == null) {
                    try {
                        mSerialNo = mBTDevices.deviceConnected().getString("macAddress");
                        startDrive(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if(!mSerialNo.isEmpty()) {
                    String deviceMac = null;
                    try {
                        deviceMac = mBTDevices.deviceConnected().getString("macAddress");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(deviceMac != null && !deviceMac.equals(mSerialNo))
                    {
                        mSerialNo = deviceMac;
                        mBgMsgHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startDrive(false);
                            }
                        });
                    }
                }
            }
            else if(!btDeviceConnected && mDeviceMode == DeviceMode.BTDeviceNonObd) {
                if (mCurrentDrive == null) {
                    mActReMa.activityPollingEnd();
                }
                else if (mCurrentDrive.getUserId() == null)
                    mBgMsgHandler.postDelayed(mBTDisconnectRunnable, 10 * 1000);
            }
            notifyObdStep();
            broadcastBTStatusUpdates();
        }

        private void forceStopDrive() {
            mLogService.logFile(String.format("Lost contact with device"), true);
            resetRealtimeValues();
            mLastPclStep = 0;
            mLastStartLocation = null;
            endCurrentDrive(true, "forceStopDrive");
        }

        private void notifyDrive(Context context) {
            EnerfyApp app = EnerfyApp.getSingleton(context);
            boolean appNotify = false;
            String title = "";
            String content = "";
            if (app.isObdServiceStarted()) {
                if (isDriveActive() && mBTDevices.getMyDevices().length() > 0) {
                    mBTDevices.deviceConnected();
                }
                if (app.getObdService().isDriveActive() || mBTDevices.getMyDevices().length() <= 0 || mBTDevices.deviceConnected() == null){

                }
                else {
                    appNotify = true;
                    title = "We just started a drive for you!";
                    content = "Drive safe to get a score!";
                }
            }
            else if (mBTDevices.deviceConnected() == null || mBTDevices.getMyDevices().length() <= 0) {

            }
            else {
                appNotify = true;
                title = "Are you driving?";
                content = "Click to start recording your trip!";
            }

            if(appNotify) {
                long[] pattern = {500, 500, 500, 500, 500};
                NotificationManager notificationManager = null;
                String notificationChannel = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     notificationChannel = createNotificationChannel(context);
                }
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent i = new Intent(context, WebViewActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationManager.notify(0, new NotificationCompat.Builder(context, notificationChannel)
                        .setSmallIcon(R.drawable.icon_note)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(intent)
                        .setVibrate(pattern)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX).build());
            }
        }

        private String createNotificationChannel(Context context) {
            String channelID = "channel2";
            CharSequence channelName = "Bluetooth Connect";
            int channelColor = Color.BLUE;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(channelColor);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            return  channelID;
        }

        public boolean isObdStarted() {
            return mIsObdStarted || mCurrentDrive != null;
        }
        public boolean isObdCompleted() {
            if (mDeviceMode == DeviceMode.BTDeviceNonObd)
                return mBTDevices.deviceConnected() != null;
            else
                return mIsObdCompleted;
        }

        @Override
        public int onStartCommand(Intent intent, int flag, int startId) {
            Log.e("OBDService", "onStartCommand");

            double curTime = SystemClock.elapsedRealtime() / 1000L;
            mContext = getApplicationContext();
            mApp = EnerfyApp.getSingleton(mContext);
            mGpsLastDistanceCheck = curTime;
            mAppVersion = 0;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                mAppVersion = pi.versionCode;
            } catch (PackageManager.NameNotFoundException packageEx) {
            }

            if (!mIsStarted) {
                mIsStarted = true;

                // OBDService의 멤버변수 초기화
                mLogService = OBDLogService.getSingleton(this);
                mStateLogService = StateLogService.getInstance(this);
                mNetworkBT = null;
                mNetworkBLE = null;
                mLogService.setLogEnabled(true);
                mLogService.logFile(String.format("OBDService for Android started (app version %d).", mAppVersion), true);

                mInfoReceiver = new InfoReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("eu.brineto.intent.OBD_CONTROL");
                filter.addAction("eu.brineto.intent.BT_HANDLE_DRIVE");
                filter.addAction("eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE");
                filter.addAction("eu.brineto.intent.ACTIVITY_EVENT_CHANGE");

                registerReceiver(mInfoReceiver, filter);

                mServiceMode = ObdServiceMode.BackgroundStarted;
                mIsStarted = true;
                mTimeFormat = new SimpleDateFormat("hh:mm:ss.SSS");
                mNumUploadedDrives = 0;
                mLastPclStep = 0;
                mLastNetStep = 0;
                mUsedDeviceId = 0;

                reloadSettings();

                if (intent != null && intent.getExtras() != null)
                    if (intent.getExtras().containsKey("ddInterval")) {
                        int ddInterval = intent.getIntExtra("ddInterval", 300);
                        setDriveDataInterval(ddInterval);
                    }

                mUsedDeviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("DeviceUsed", 0);
                mTryDevice = lookupDevice(mUsedDeviceId);

                obdThreadStartup();

                updateServiceMode(StartObdMode.Startup);

                setForegroundService(0, 0);
            }

            return START_STICKY;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            if (!mIsStarted)
                return;

            mIsStarted = false;
            obdThreadStop();
            updateServiceMode();
            mLogService.logFile("OBDService for Android stopped (stop).", true);
        }

        public boolean getAutoStopLocationServices() {
            return mAutoStopLS;
        }
        public void setAutoStopLocationServices(boolean autoStopLS) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putBoolean("AutoStopLS", autoStopLS);
            spe.commit();
            mAutoStopLS = autoStopLS;
        }

        public int getDriveDataInterval() {
            return mDriveDataInterval;
        }

        public String getVin() {
            return mVin;
        }
        public String getSerialNo() {
            return mSerialNo;
        }
        public boolean getBoxRemoved() {
            return mBoxRemoved;
        }
        public OBDExecution getObdExecution() {
            return mObdExec;
        }

        public boolean getNonObdMode() {
            return mDeviceMode == DeviceMode.NonObd;
        }

        public void setDriveDataInterval(int interval) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putInt("DDInterval", interval);
            spe.commit();
            mDriveDataInterval = interval;
        }

        public boolean getAutoConnectDevice() {
            return mAutoConnectDevice;
        }

        public void setAutoConnectDevice(boolean autoConnect) {
            logSettings("setAutoConnectDevice");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putBoolean("AutoConnectDevice", autoConnect);
            spe.commit();
            mAutoConnectDevice = autoConnect;
            mWorker.updateLocationService();
            updateServiceMode();
        }

        public boolean getElectricCar() {
            return mElectricCar;
        }

        public void setElectricCar(boolean electricCar) {
            logSettings("setElectricCar");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putBoolean("ElectricCarDevice", electricCar);
            spe.commit();
            mElectricCar = electricCar;
        }

        public boolean getDriveAudioActive() {
            return mDriveAudioActive;
        }
        public void setDriveAudioActive(boolean active) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putBoolean("DriveAudioEnabled", active);
            spe.commit();
            mDriveAudioActive = active;
        }

        public boolean getAlarmBreakTimeEnabled() {
            return mAlarmBreakTimeEnabled;
        }
        public void setAlarmBreakTimeEnabled(boolean enabled) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putBoolean("AlarmBreakTimeEnabled", enabled);
            spe.commit();
            mAlarmBreakTimeEnabled = enabled;
        }
        public int getAlarmBreakTimeValue() {
            return mAlarmBreakTimeValue;
        }
        public void setAlarmBreakTimeValue(int value) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor spe = sharedPref.edit();
            spe.putInt("AlarmBreakTimeValue", value);
            spe.commit();
            mAlarmBreakTimeValue = value;
        }
}
