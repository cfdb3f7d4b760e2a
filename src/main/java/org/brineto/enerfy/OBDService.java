/*
 * Records drives as an Android service. It runs Bluetooth and BLE protocol managers for vehicle
 * devices, or uses GPS-only and plain Bluetooth-device modes, keeps samples and drive chunks in a
 * local database, ends drives through break rules and uploads finished chunks. onStartCommand
 * calls obdThreadStartup, which starts the WorkerLooper thread, waits until its
 * BackgroundMsgHandler exists, then arms self-rescheduling timers. Protocol callbacks feed
 * processNewSample, which builds per-PID averages; storeSample saves one averaged sample per
 * second and calls maybeEndCurrentDrive. mCurrentDrive and the mode and timing fields are shared
 * by the main, worker and network threads, and state changes go out as broadcasts to the app's own
 * package.
 */
package org.brineto.enerfy;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.OBDPid;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.ProtocolELM;
import org.brineto.enerfy.obd.ProtocolGoPoint;
import org.brineto.enerfy.obd.ProtocolOBD22;
import org.brineto.enerfy.obd.ProtocolOBD2;
import org.brineto.enerfy.obd.WebServiceException;
import org.json.JSONArray;
import org.json.JSONException;

public class OBDService extends Service {

    /**
     * Chosen by updateServiceMode: Stopped before onStartCommand or after onDestroy, ObdStarted
     * after startObd, and otherwise a Background or Foreground variant depending on
     * mServicePaused, with the AutoConnect60 variants when auto-connect is enabled. setServiceMode
     * treats ObdStarted and both AutoConnect60 values as connecting modes, which are only stored
     * while a user is logged in.
     */
    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted
    }

    /* Flags */
    private static final boolean DEBUG_MODE = true;
    private static final boolean MANUAL_MODE = true;

    /* Message code constants */
    private static final int MSG_CHECK_UPLOAD = 2;
    /**
     * Message codes handled by BackgroundMsgHandler on the worker thread. The periodic ones
     * (upload check, download, purge, store sample, last partial) re-send themselves from their
     * handler, so one initial message starts a repeating loop.
     */
    private static final int MSG_DOWNLOAD_FILES = 3;
    private static final int MSG_PURGE_FILES = 4;
    private static final int MSG_STORE_SAMPLE = 5;
    private static final int MSG_START_SCAN = 6;
    private static final int MSG_STOP_SCAN = 7;
    private static final int MSG_WAKEUP_PUSH = 8;

    /**
     * MSG_BROADCAST_BREAK and MSG_BROADCAST_STARTUP_COUNTDOWN are sent to mFgMsgHandler, which
     * broadcasts the remaining break or startup seconds once per second.
     */
    private static final int MSG_BROADCAST_BREAK = 10;
    private static final int MSG_LAST_PARTIAL = 11;
    private static final int MSG_STOP_LOG = 12;
    private static final int MSG_STOP_EXTERNAL_LOCATION = 13;
    private static final int MSG_BROADCAST_STARTUP_COUNTDOWN = 14;

    /* Notification code constants */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Notification ids: NOTIFICATION_ID belongs to the foreground-service notification, and each
     * alert has its own id so that its cancel method removes only that notification.
     */
    private static final int NOTIFICATION_BREAK_TIME = 2;
    private static final int NOTIFICATION_MAX_SPEED = 3;
    private static final int NOTIFICATION_HIGH_USAGE = 4;
    private static final int NOTIFICATION_HIGH_DIVISION = 5;
    private static final int NOTIFICATION_DRIVE_NOT_STARTED = 6;

    /* Timing constants */
    private static final int UPLOAD_INTERVAL_MS = 1000;
    /**
     * MAX_UPLOAD_INTERVAL is in seconds and caps the upload back-off: after repeated failures
     * mUploadInterval goes 1, 2, 4, 8, 16, 32, 64 and then stays at 80.
     */
    private static final int MAX_UPLOAD_INTERVAL = 80;
    private static final int STORE_SAMPLE_INTERVAL_MS = 1000;
    private static final int PURGE_INTERVAL_MS = 120000;
    private static final int DOWNLOAD_RESOURCES_INTERVAL_MS = 60000;
    private static final int MAX_SAMPLE_ZERO_TIME_MS = 3000;
    private static final int MAX_SAMPLE_SPEED_RULE_TIME_MS = 60000;
    private static final int MAX_SAMPLE_RPM_RULE_TIME_MS = 20000;
    private static final int MAX_SAMPLE_IDLE_TIME_MS = 10000;
    /**
     * Period in milliseconds of the last-partial poll, which is only scheduled when the app is an
     * external app.
     */
    private static final int LAST_PARTIAL_INTERVAL_MS = 10000;
    private static final int STOP_LOG_MS = 60000;
    private static final int STOP_EXTERNAL_LOCATION_MS = 15 * 60000;  // 15 mins
    private static final int GPS_UPDATE_INTERVAL1_MS = 1000;
    private static final int GPS_UPDATE_INTERVAL2_MS = 10000;
    /**
     * Seconds a valid drive may stay in a break before stopObd(false) ends recording;
     * mBreakWithinSeconds is reset to this value by endCurrentDrive and setServiceMode and can be
     * raised by addSecondsBeforeBreak.
     */
    private static final int DEFAULT_BREAK_TIME = 300;

    /**
     * Meters that the summed per-second distances of the last window must reach in
     * checkEndDuringGps; a smaller sum marks a SameSpot break.
     */
    private static final int GPS_MIN_DISTANCE = 200;
    /**
     * Meters a drive must cover before storeSample or checkGpsStart marks it valid; it also scales
     * progressValidDrive, so 100 m of travel reports 50.
     */
    private static final int MIN_TRAVEL_DISTANCE = 200;
    /**
     * checkEndDuringGps recomputes the distance sum at most every 10 seconds, and only once the
     * ring buffer holds 300 per-second values, about five minutes of samples.
     */
    private static final int GPS_CHECK_EVERY_SECONDS = 10;
    private static final int GPS_CHECK_LAST_SECONDS = 300;
    /**
     * Seconds the startup countdown runs before updateStartupCountdown restarts the connection
     * with StartObdMode.Restart.
     */
    private static final int STARTUP_MAX_TIME_SECONDS = 90;
    private static final int EARTH_RADIUS = 6371000;    // meters

    /* Directories and filenames */
    public static final String BIN_DIRECTORY = "bin";
    public static final String JSON_DIRECTORY = "json";
    public static final String DRIVE_DIRECTORY = "drives";

    /* Vehicle events */
    private static final String EXIT_VEHICLE = "exitVehicle";
    /**
     * Keys of mLastKnownSamples; each holds the row id of the sample at which that event was last
     * seen, and endCurrentDrive takes the largest of them.
     */
    private static final String DEVICE_DISCONNECT = "deviceDisconnect";
    private static final String SPEED_STOP = "speedStop";

    /* Constants */
    private static final String WAKELOCK_KEY = "Enerfy:OBDService";

    /* Intent strings */
    public static final String OBD_START_CHANGE_INTENT = "eu.brineto.intent.OBD_START_CHANGE";
    /**
     * Broadcast action names; the broadcast methods below use the same literal strings and
     * restrict each intent to PACKAGE_INTENT_RECEIVER, so only this app's package receives them.
     */
    public static final String OBD_STATE_INTENT = "eu.brineto.intent.OBD_STATE";
    public static final String OBD_DEVICE_INTENT = "eu.brineto.intent.OBD_DEVICE";
    public static final String OBD_BREAK_INTENT = "eu.brineto.intent.OBD_BREAK";
    public static final String OBD_VIN_INTENT = "eu.brineto.intent.OBD_VIN";
    public static final String OBD_PAIR_INTENT = "eu.brineto.intent.OBD_PAIR";
    public static final String OBD_STEP_INTENT = "eu.brineto.intent.OBD_STEP";
    public static final String OBD_SAMPLE_INTENT = "eu.brineto.intent.OBD_SAMPLE";
    public static final String OBD_SCAN_INTENT = "eu.brineto.intent.OBD_SCAN";
    public static final String OBD_CONTROL = "eu.brineto.intent.OBD_CONTROL";
    public static final String OBD_SEND_COMMAND = "eu.brineto.intent.OBD_SEND_COMMAND";
    public static final String OBD_INVALID_DRIVE = "eu.brineto.intent.OBD_INVALID_DRIVE";
    public static final String ALERT_INFO_INTENT = "eu.brineto.intent.OBD_alert_info";
    public static final String OBD_BACKGROUND_WORK = "eu.brineto.intent.OBD_BACKGROUND_WORK";

    public static final String OBD_UPLOAD_PROGRESS_INTENT = "eu.brineto.intent.OBD_UPLOAD_PROGRESS";
    public static final String OBD_UPLOAD_DONE_INTENT = "eu.brineto.intent.OBD_UPLOAD_DONE";
    public static final String BIND_INSURANCE_INTENT = "eu.brineto.intent.OBD_bind_insurance";
    public static final String BT_STATUS_UPDATE = "eu.brineto.intent.BT_STATUS_UPDATE";

    /**
     * Returned by onBind; a client bound in the same process casts the IBinder to this class and
     * calls getService to reach this instance directly.
     */
    public class LocalBinder extends Binder{
        public OBDService getService() {
            return OBDService.this;
        }
    }

    /**
     * Reason a drive is in a break; getNumVal is sent as the BreakRule extra of OBD_BREAK. NoBreak
     * means no break is running, and Startup is only used for the connection countdown.
     */
    public enum BreakRuleType {
        NoBreak (0),
        LostConnection (1),
        IdleExceeded(2),
        ZeroExceeded (3),
        SameRpmExceeded (4),
        SameSpot (5),
        Startup (100);

        private int numVal;

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }

        // looks the value up by its position in the enum
        public static BreakRuleType valueOf (int numVal) {
            // For example valueOf(3) returns ZeroExceeded and valueOf(6) returns Startup, while
            // valueOf(100) falls outside the seven positions and returns NoBreak.
            BreakRuleType[] arr = BreakRuleType.values();
            if (numVal < 0  ||  numVal >= arr.length) {
                return NoBreak;
            }
            return arr[numVal];
        }
    }

    /**
     * Kind of recording: Obd reads a vehicle adapter, NonObd records GPS only, Electric counts as
     * complete once the network step alone is reached, and BTDeviceNonObd records GPS while a
     * paired device without a peripheral entry is connected. The ordinal is stored in each
     * DriveItem and sent in broadcasts.
     */
    public enum DeviceMode{
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

        /**
         * Maps a stored ordinal back to a mode; 2 gives Electric, and any value outside 0 to 3
         * gives Obd.
         */
        public static DeviceMode fromInteger(int value) {
            switch(value){
                case 0:
                    return Obd;
                case 1:
                    return NonObd;
                case 2:
                    return Electric;
                case 3:
                    return BTDeviceNonObd;
            }
            return Obd;
        }
    }

    /**
     * Running sum and count of one PID slot between two stored samples. resetNextTime is set after
     * each stored sample, and the slot is cleared only when the next value arrives, so a slot with
     * no new value keeps its previous average for the next stored sample.
     */
    public class OBDParamValue {
        int cumValue;
        int cumCount;
        boolean resetNextTime;
    }

    private EnerfyApp mApp;
    private MyBTDevices mBTDevices;

    /**
     * Open drive, or null when none. It is read and written from the main thread, the worker
     * thread and upload threads. A drive whose user id is null is not yet valid: it ends sooner
     * and its end is announced with OBD_INVALID_DRIVE.
     */
    private volatile DriveItem mCurrentDrive;
    private boolean mDriveAudioActive;
    /**
     * Read from preferences and passed to every protocol manager built in startManagers.
     */
    private int mDriveMode;
    /**
     * Chunk length in seconds: while no finished chunk waits for upload, maybeEndCurrentDrive
     * starts a new chunk once the current one is older than this.
     */
    private int mDriveDataInterval;

    private Date mAlarmDriveNotStartedTime;

    /**
     * Last sample stored by storeSample; compared with the next one to detect the GPS speed
     * dropping to zero, and cleared on a final chunk.
     */
    private SampleItem mLatestSample;
    /**
     * Samples kept by processNewSample for checkEndDuringObd: the last sample of any kind, the
     * last one with nonzero rpm or speed, the ones where rpm and speed last changed, and the first
     * of a run of zero-rpm, zero-speed samples.
     */
    private SampleItem mLastSample;
    private SampleItem mLastOkSample;
    private SampleItem mLastRpmRuleSample;
    private SampleItem mLastSpeedRuleSample;
    private SampleItem mFirstZeroRuleSample;

    /**
     * Rebuilt by startManagers for the selected device and emptied by stopManagers after every
     * protocol manager is stopped.
     */
    private ArrayList<NetworkManager> mNetworkMgrs;
    private NetworkBLE mNetworkBLE;
    private NetworkBT mNetworkBT;

    private ArrayList<ProtocolManager> mProtocolMgrs;
    /**
     * Manager that reported onConnect; stopManagersExcept keeps it running when an OBD drive
     * starts.
     */
    private ProtocolManager mLastConnectedManager;

    private String mLastNStateDesc;
    private String mLastPStateDesc;

    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActReMa;

    private boolean mIsStarted;
    private boolean mIsObdStarted;
    private boolean mIsObdConnected;
    private boolean mIsObdCompleted;
    private boolean mIsGpsCompleted;
    /**
     * Set by setDevice(-1); the next setServiceMode on a connecting path starts a GPS-only drive
     * and clears it.
     */
    private boolean mTemporaryDeviceMinusOne;

    private boolean mDeviceUploaded;
    private DeviceItem mFixedDevice;    // selected device
    /**
     * Mode of the running drive. Connection events mostly write the chosen mode to
     * mPrelDeviceMode, and startDrive copies it here when a drive begins; onVin can switch a
     * running drive to Electric directly.
     */
    private DeviceMode mDeviceMode;
    private DeviceItem.NetworkType mLastNetworkType;
    private DeviceItem.ProtocolType mLastObdPclType;
    private DeviceMode mPrelDeviceMode;

    private boolean mDriverMode;
    private boolean mObd2BinDownloaded;
    private boolean mObdExecDownloaded;
    private String mSerialNo;
    private String mVin;

    private SimpleDateFormat mTimeFormat;

    /**
     * Latest location from the location callback, or null after a result without one.
     */
    private Location mLastLocation;
    private Location mLastGpsLocation1;   // first and second GPS location
    private Location mLastGpsLocation2;

    /**
     * Location at connection or start time; taken from mLastLocation, or from the next location
     * update when it is null.
     */
    private Location mLastStartLocation;
    /**
     * Location waiting to be used by the next sample. onSample reads it, and storeSample takes it
     * and sets it to null, so each location is stored at most once and a second without a new one
     * stores no position.
     */
    private Location mLastSampleLocation;

    /**
     * Meters travelled in the current drive, summed from per-second speeds in m/s; storeSample
     * stops adding once it passes 200, and a final chunk resets it to 0.
     */
    private double mTravelDistance;
    /**
     * Ring buffer of per-second distances with 310 slots; values live from mGpsDistanceStartIx up
     * to, not including, mGpsDistanceEndIx, and updateGpsDistances keeps at most 300 of them.
     */
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;

    private double mLastUploadTime;     // various support timing values
    /**
     * Row id of the last sample inserted by storeSample, used as the marker for speedStop and
     * exitVehicle; -1 after a final chunk.
     */
    private long mLatestRowId;
    private double mLastAliveCheck;
    private double mGpsLastDistanceCheck;
    /**
     * These timing fields hold whole seconds since boot (elapsedRealtime / 1000).
     * mConnectionLostTime is set when notifyObdStep sees completion lost and is 0 while connected.
     */
    private double mConnectionLostTime;
    /**
     * Start of the current break in seconds since boot, 0 when no break is running;
     * doBroadcastBreak only broadcasts while it is nonzero.
     */
    private double mLastBreakTime;
    /**
     * Start of the startup countdown, 0 when it is stopped.
     */
    private double mStartupStartTime;
    /**
     * Seconds since boot after which checkLastPartial switches driver mode back on; 0 means no
     * automatic reset.
     */
    private double mResetDriverModeTime;
    private double mGpsDriveStopTime;
    private BreakRuleType mLastBreakRule;
    private Date mLastDriveStopTime;
    private double mLastExternalDeviceUpdateTime;

    /**
     * Seconds allowed in a break for a valid drive: DEFAULT_BREAK_TIME plus any seconds from
     * addSecondsBeforeBreak.
     */
    private int mBreakWithinSeconds;

    private boolean mServicePaused;

    private int mNumFinishedDrives;
    private int mNumUploadedDrives;
    /**
     * Upload back-off in seconds; checkUploadFiles waits until mLastUploadTime plus this value has
     * passed.
     */
    private double mUploadInterval;

    /**
     * Set by setDevice when a different device id is chosen; forces setServiceMode to restart
     * managers once, after which it is cleared.
     */
    private boolean mIsDeviceChanged;

    private String mUploadDir;
    private Context mContext;
    private int mAppVersion = 0;
    /**
     * Mode last applied by setServiceMode; compared with the requested mode to skip repeated
     * Default updates.
     */
    private ObdServiceMode mServiceMode;

    /**
     * Set by stopObd(true); while set, updateServiceMode picks ForegroundStarted instead of
     * ForegroundAutoConnect60. Cleared by startObd, pauseService and loggedIn.
     */
    private boolean mObdManualStopped;
    private boolean mLogEnabled;
    private OBDLogService mLogService;
    private StateLogService mStateLogService;
    /**
     * 0 when location updates are stopped, 1 when only significant changes (500 m) are requested,
     * 2 when updates come every second.
     */
    private int mLocationServiceMode;
    /**
     * External-app state: mExternalDrive follows the last-partial poll result, and
     * mExternalTryLogin allows one-second location updates while no external drive is known; it
     * turns off after STOP_EXTERNAL_LOCATION_MS.
     */
    private boolean mExternalDrive;
    private boolean mExternalTryLogin;

    private boolean mDeviceListLoaded;
    private boolean mPermissionsDone;

    private boolean mElectricCar;

    /**
     * Paths of the downloaded device-list JSON and the firmware file, built in initFileNames.
     */
    private String mObdExecFileName;
    private String mObd2BinFileName;
    private OBDExecution mObdExec;

    /**
     * Step values from the last onStateChange; notifyObdStep compares them with their maximums to
     * decide completion.
     */
    private short mLastNetStep;
    private short mLastPclStep;
    private short mLastMaxPclStep;
    private short mLastMaxNetStep;
    private short mLastEcuPclType;

    /**
     * Head and execution of the protocol that delivered the last sample; used to name PIDs in new
     * drive chunks and to find the speed PID in storeSample.
     */
    private PidHead mActiveHead;
    private OBDExecution mActiveExec;

    /**
     * Preference AutoConnectDevice; selects the AutoConnect60 service modes.
     */
    private boolean mAutoConnectDevice;

    private NotificationManager mNoteMgr;
    private MediaPlayer mMediaPlayer;

    // for alarms
    private boolean mAlarmBreakTimeEnabled;
    private boolean mAlarmMaxSpeedEnabled;
    /**
     * Each Alerted flag makes its alert show once; the matching cancel method clears it, and
     * startDrive clears all four.
     */
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmHighUsageAlerted;
    private boolean mAlarmHighDivisionAlerted;

    /**
     * Break-time alert threshold in seconds from drive start, and the speed above which the
     * max-speed alert fires.
     */
    private int mAlarmBreakTimeValue;
    private int mAlarmMaxSpeedValue;
    private boolean mAlarmAvoidCalls;

    private InfoReceiver mInfoReceiver;
    private boolean mAutoStopLS;
    /**
     * Set by stopManagersExcept when an OBD drive starts; while set, handleBTChanges returns at
     * once. startManagersAll and stopManagersExceptApp2Car clear it.
     */
    private boolean mApp2CarManagerStopped;
    /**
     * Device looked up from mUsedDeviceId; startManagers builds managers for it only, or for all
     * networks and protocols when it is null.
     */
    private DeviceItem mTryDevice;
    private DeviceItem mLastEventDevice;
    private int mTryCount;
    private boolean mNonObdDefault;

    /**
     * Computer id of the selected device, persisted as DeviceUsed; 0 when none is stored.
     */
    private int mUsedDeviceId;
    private boolean mBoxRemoved;
    /**
     * Ten averaging slots, indexed by the position of a PID in the active PidHead; storeSample
     * writes each average to the same index of the sample.
     */
    private OBDParamValue[] mValuePids;
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
    /**
     * Maps each vehicle event key to a sample row id.
     */
    private JSONObject mLastKnownSamples;

    private BluetoothProfile p;

    private VehicleDbAdapter mVehicleDb;
    private PowerManager.WakeLock mWakeLock;

    /**
     * mFgMsgHandler runs on the thread that called obdThreadStartup; mBgMsgHandler is created
     * inside the worker thread and runs there.
     */
    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;
    private WorkerLooper mWorker;
    /**
     * Monitor and flag used by obdThreadStartup to wait until WorkerLooper.run has created
     * mBgMsgHandler and set mWorkerReady.
     */
    private Object mWorkerLoopSync;
    private boolean mWorkerReady;
    private Thread mWorkerLooperThread;

    /**
     * Package the broadcasts are restricted to; onCreate replaces this default with the running
     * package name.
     */
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    // stops the current drive when no BT device is connected and the drive has no user
    private final Runnable mBTDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted ten seconds after a plain Bluetooth device disconnects during an unvalidated
            // drive and removed when one reconnects, so the drive only ends if the device is still
            // gone and the drive still has no user when this runs.
            if (mBTDevices.deviceConnected() == null && mCurrentDrive != null
                    && mCurrentDrive.getUserId() == null) {
                forceStopDrive();
            }
        }
    };

    /**
     * Consecutive storeSample ticks without a new location; logged and reset at 20.
     */
    private int mNoLocationSampleCounter = 0;

    private final IBinder mBinder = new LocalBinder();

    private static final String TAG = "OBDService";


    /**
     * Attaches a base context when the service object is created by hand instead of by the system;
     * ContextWrapper accepts this only once and throws on a second call.
     */
    public void setContext(Context context)

    {
        attachBaseContext(context);
    }

    /**
     * Upload phase sent as its ordinal in the Status extra; valueOf maps out-of-range numbers to
     * Start.
     */
    public enum UploadStatus {
        Start, Stop, Progress;

        public static UploadStatus valueOf(int val) {
            UploadStatus[] values = UploadStatus.values();
            if (val < 0 || val >= values.length)
                return Start;

            return values[val];
        }
    }


    /**
     * Times are sent as Unix seconds; a null drive adds no extras, as for the last-partial results
     * from checkLastPartial.
     */
    private void putDriveData(Intent intent, DriveItem drive) {
        if (drive == null)
            return;
        intent.putExtra("Drive.DriveStartTime", drive.getDriveStartTime().getTime() / 1000);
        intent.putExtra("Drive.StartTime", drive.getStartTime().getTime() / 1000);
        intent.putExtra("Drive.FinalChunk", drive.getFinalChunk());
    }

    /**
     * Reports the connection progress to the app. devId is -1 while no device has reported a
     * state.
     */
    private void broadcastStep(boolean listLoaded, DeviceItem deviceUsed,
                               int tryCount, short netStep, short maxNetStep, short pclStep,
                               short maxPclStep, boolean isOBDCompleted) {

        int devId = -1;
        if (deviceUsed != null)
            devId = deviceUsed.getComputerId();

        Intent intent = new Intent("eu.brineto.intent.OBD_STEP");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("DeviceListLoaded", listLoaded);
        intent.putExtra("LastDeviceId", devId);
        intent.putExtra("TryCount", tryCount);
        intent.putExtra("LastNetStep", netStep);
        intent.putExtra("LastMaxNetStep", maxNetStep);
        intent.putExtra("LastPclStep", pclStep);
        intent.putExtra("LastMaxPclStep", maxPclStep);
        // This Completed extra is replaced below by the value chosen for the device mode, since
        // putExtra with the same key overwrites it.
        intent.putExtra("Completed", isOBDCompleted);
        intent.putExtra("Started", mIsObdStarted);
        intent.putExtra("DeviceMode", mDeviceMode.ordinal());

        // In plain-Bluetooth mode completion means a paired device is connected or activity
        // recognition says the user is in a vehicle.
        if (mDeviceMode == DeviceMode.BTDeviceNonObd)
            intent.putExtra("Completed", mBTDevices.deviceConnected() != null || mActReMa.isInVehicle());
        else
            intent.putExtra("Completed", mIsObdCompleted);


        sendBroadcast(intent);
    }

    /**
     * secondsLeft is what remains of the allowed break, or of the startup countdown for
     * BreakRuleType.Startup.
     */
    private void broadcastBreak(BreakRuleType breakRule, int secondsLeft) {
        Intent intent = new Intent("eu.brineto.intent.OBD_BREAK");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("BreakRule", breakRule.getNumVal());
        intent.putExtra("SecondsLeft", secondsLeft);
        sendBroadcast(intent);
    }

    /**
     * Sent whenever a protocol manager reports a VIN, before any electric or travel-data handling.
     */
    private void broadcastVin(String vin, String scanSerialNo, String uuid) {
        Intent intent = new Intent("eu.brineto.intent.OBD_VIN");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("Vin", vin);
        intent.putExtra("SerialNo", scanSerialNo);
        intent.putExtra("uuid", uuid);
        sendBroadcast(intent);
    }

    /**
     * Only values present on the sample are added; the other extras are then missing from the
     * intent. intValue truncates, so a GPS speed of 49.9 is sent as 49.
     */
    private void broadcastSample(DriveItem drive, SampleItem sample) {
        Intent intent = new Intent("eu.brineto.intent.OBD_SAMPLE");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        if (sample.getRpm() != null)
            intent.putExtra("Rpm", sample.getRpm().intValue());
        if (sample.getSpeed() != null)
            intent.putExtra("Speed", sample.getSpeed().intValue());

        if (sample.getGpsSpeed() != null)
            intent.putExtra("GpsSpeed", sample.getGpsSpeed().intValue());

        if (sample.getGpsLatitude() != null)
            intent.putExtra("GpsLatitude", sample.getGpsLatitude().doubleValue());
        if (sample.getGpsLongitude() != null)
            intent.putExtra("GpsLongitude", sample.getGpsLongitude().doubleValue());

        sendBroadcast(intent);
    }

    /**
     * Progress is the value reported by the upload callback; Start is sent with 0.
     */
    private void broadcastUploadProgress(DriveItem drive, UploadStatus status, int chunksDone) {
        Intent intent = new Intent("eu.brineto.intent.OBD_UPLOAD_PROGRESS");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra("Status", status.ordinal());
        intent.putExtra("Progress", chunksDone);
        sendBroadcast(intent);
    }

    /**
     * DriveEndTime is in milliseconds, unlike the drive times from putDriveData, and is 0 when
     * unknown. FilesLeft and FilesUploaded count drive chunks.
     */
    private void broadcastUploadDone(DriveItem drive, String errMsg, int statusCode, JSONObject data, Date driveEndTime,
                                     int recordsToUpload, int uploadedRecords) {
        Intent intent = new Intent("eu.brineto.intent.OBD_UPLOAD_DONE");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra("ErrorMessage", errMsg);
        intent.putExtra("StatusCode", statusCode);
        if (data != null)
            intent.putExtra("Result", data.toString());
        intent.putExtra("DriveEndTime", driveEndTime != null ? driveEndTime.getTime() : 0L);
        intent.putExtra("FilesLeft", recordsToUpload);
        intent.putExtra("FilesUploaded", uploadedRecords);
        sendBroadcast(intent);
    }

    /**
     * Reports the selected device and whether the device list was downloaded and the device
     * selection uploaded.
     */
    private void broadcastDeviceUpdate(int computerIdUsed, boolean obdDownloaded, boolean deviceUploaded) {
        Intent intent = new Intent("eu.brineto.intent.OBD_DEVICE");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("ComputerIdUsed", computerIdUsed);
        intent.putExtra("DevicesDownloaded", obdDownloaded);
        intent.putExtra("DeviceUploaded", deviceUploaded);
        sendBroadcast(intent);
    }

    private void broadcastDeviceUpdate() {
        broadcastDeviceUpdate(mUsedDeviceId, mObdExecDownloaded, mDeviceUploaded);

    }


    /**
     * nonObdMode is true only in GPS-only mode; completed follows the same rule as isObdCompleted.
     */
    private void broadcastStartChanged(boolean started) {
        Log.e("OBDService", String.format("broadcastStartChanged(1), started: %b", started));
        Log.d("OBDService", "Completed: "+mIsObdCompleted+", mode: "+mDeviceMode);

        Intent intent = new Intent("eu.brineto.intent.OBD_START_CHANGE");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("started", started);
        intent.putExtra("nonObdMode", mDeviceMode==DeviceMode.NonObd);
        if (mDeviceMode == DeviceMode.BTDeviceNonObd)
            intent.putExtra("completed", mBTDevices.deviceConnected() != null);
        else
        intent.putExtra("completed", mIsObdCompleted);
        sendBroadcast(intent);
    }

    /**
     * Started counts an open drive as started even after stopObd, see isObdStarted.
     */
    private void broadcastStartChanged() {

        boolean started = isObdStarted();
        Log.e("OBDService", String.format("broadcastStartChanged(2), started: %b", started));
        broadcastStartChanged(started); }

    private void broadcastScanInfo(JSONObject object) {
        Log.e("OBDService", "broadcastScanInfo");


        Intent intent = new Intent("eu.brineto.intent.OBD_SCAN");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);

        intent.putExtra("json", object.toString());

        sendBroadcast(intent);

    }

    /**
     * Offers the user's insurances for the scanned serial number. The array comes from the
     * profile's plugin data; when it is missing, optJSONArray gives null and putting null drops
     * the key, so the JSON holds only serialNo.
     */
    private void broadcastBindInsurance(String scanSerialNo) throws JSONException {
        Log.e("OBDService", "broadcastBindInsurance");
        JSONArray insurances = mApp.getUserProfile().getPluginData().optJSONArray("insurances");
        JSONObject jo = new JSONObject();
        jo.put("serialNo", scanSerialNo);
        jo.put("insurances", insurances);

        Intent intent = new Intent("eu.brineto.intent.OBD_bind_insurance");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);

        intent.putExtra("json", jo.toString());

        sendBroadcast(intent);

    }

    /**
     * message is null on success and describes the failure otherwise.
     */
    private void broadcastPairInfo(boolean success, String message) {
        Log.e("OBDService", "broadcastPairInfo");
        Intent intent = new Intent("eu.brineto.intent.OBD_PAIR");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }


    /**
     * Sleeps the calling thread; an interrupt ends the sleep early and is discarded.
     */
    private void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    private ProtocolManager.ProtocolListener mProtocolListener = new ProtocolManager.ProtocolListener() {

        // Stamps the sample with the pending location, converting m/s to km/h (25 m/s becomes 90),
        // then records it only when a user is logged in; when logged out, the running averages are
        // cleared instead. In GPS-only mode the first sample starts a drive.
        @Override
        public void onSample(ProtocolManager prMa, SampleItem sample) {
            Location loc = mLastSampleLocation;
            Double lat = null;
            Double lng = null;
            Double speed = null;
            if (loc != null) {
                lat = loc.getLatitude();
                lng = loc.getLongitude();
                speed = loc.getSpeed() * 3.6;
            }

            sample.setGpsLatitude(lat);
            sample.setGpsLongitude(lng);
            sample.setGpsSpeed(speed);


            // processNewSample needs an open drive, so in OBD modes samples arriving before
            // onConnect opened one are only broadcast.
            if (!mApp.isLoggedIn()) {
                resetRealtimeValues();
            } else {
                if (mDeviceMode == DeviceMode.NonObd)
                    startDrive(false);

                broadcastSample(mCurrentDrive, sample);
                processNewSample(sample, prMa);

            }

        }

        // Stores VIN, serial number and box-removed state for later drive updates and broadcasts
        // them. For OBD22 managers the step selects the follow-up: 2 checks for an electric setup
        // and fetches the last uploaded travel id, 3 forces Electric mode, and 4 posts the
        // manager's stored travels. Network calls run on their own threads and only log their
        // failures.
        @Override
        public void onVin(final ProtocolManager manager, final String vin, final String scanSerialNo, final String uuid, boolean boxRemoved, final JSONArray travels, final int step) {

            mLogService.logFile(String.format("vin %s, serialNo: %s, boxRemoved: %b", vin, scanSerialNo, boxRemoved), true);
            final String token = mApp.getAuthToken();
            mVin = vin;
            mSerialNo = scanSerialNo;
            mBoxRemoved = boxRemoved;
            // manager22 is only used inside the OBD22 branch, where the cast is valid.
            final ProtocolOBD22 manager22 = (ProtocolOBD22) (manager.getObdProtocolType() == DeviceItem.ProtocolType.OBD22 ? manager : null);

            broadcastVin(vin, scanSerialNo, uuid);



            // got vin, now call get-travel-data
            if (manager.getObdProtocolType() == DeviceItem.ProtocolType.OBD22) {
                if (step == 2) {

                    // 1 means electric: a running Obd drive switches to Electric and is updated as
                    // valid; 0 offers insurance binding for this serial number.
                    int elCheck = isElectricCheck(manager, scanSerialNo, uuid);
                    if (elCheck ==1) {
                        // The mode only switches while a drive runs in Obd mode; notifyObdStep
                        // and, with a drive open, the drive update run in either case.
                        if (mCurrentDrive!= null &&
                                mDeviceMode == DeviceMode.Obd) {
                            mDeviceMode = mPrelDeviceMode = DeviceMode.Electric;
                        }
                        notifyObdStep();

                        if (mCurrentDrive != null)
                            updateDrive(mCurrentDrive, true, null, null);
                    } else if (elCheck == 0) {
                        try {
                            broadcastBindInsurance(scanSerialNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // The returned travel id is stored on the manager; a failure is only logged
                    // and leaves it unchanged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DriveService driveService = new DriveService(OBDService.this, token);

                            try {
                                mLogService.logFile("driveService.getTravelData", true);
                                int travelId = driveService.getTravelData(scanSerialNo);
                                manager22.setUploadedTravelId(travelId);

                                mLogService.logFile(String.format("driveService.getTravelData result %d", travelId), true);
                            } catch (Exception e) {
                                mLogService.logFile("driveService.getTravelData failed", true);
                            }
                        }
                    }).start();
                } else if (step == 3) {
                    // Step 3 switches to Electric regardless of the current mode or drive.
                    mDeviceMode = mPrelDeviceMode = DeviceMode.Electric;
                    notifyObdStep();
                    if (mCurrentDrive != null)
                        updateDrive(mCurrentDrive, true, null, null);
                } else if (step == 4) {
                    // post travels data
                    if (travels.length() > 0) {
                        try {
                            // tid is the travelId of the last entry; after a successful post the
                            // manager drops travels up to and including it, so a failed post keeps
                            // them for a later step 4.
                            final int tid = travels.getJSONObject(travels.length() - 1).getInt("travelId");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DriveService driveService = new DriveService(OBDService.this, token);

                                    try {
                                        mLogService.logFile("driveService.postTravelData", true);
                                        driveService.postTravelData(scanSerialNo, travels);
                                        mLogService.logFile("driveService.postTravelData success", true);
                                        manager22.clearTravelsIncluding(tid);
                                    } catch (Exception e) {
                                        mLogService.logFile("driveService.postTravelData failed", true);
                                    }
                                }
                            }).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        }

        // Returns 1 when an insurance of the user has this serial number and connection type 2, or
        // when a bound BLE device with this uuid is flagged isElectric; otherwise 0. A JSON error
        // in the bound list stops the search and gives 0.
        @Override
        public int isElectricCheck(ProtocolManager manager, String scanSerialNo, String uuid) {
            // an insurance bound to this serial number with connection type 2 marks the device as electric
            for (EnerfyUserProfile.Insurance insurance : mApp.getUserProfile().getInsurances()) {
                if (insurance.getSerialNo() != null && insurance.getSerialNo().equals(scanSerialNo))
                    if (insurance.getConnectionType() == 2)
                    return 1;//electric check passed
            }
            //if has bound devices, check their addresses against the vin's uuid
            if (mNetworkBLE != null) {
                try {
                    // getBoundDevices comes from NetworkBLE, which exists only after startNetworks
                    // created it.
                    JSONArray devices = mNetworkBLE.getBoundDevices();
                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject item = devices.getJSONObject(i);
                        if (item.getString("uuid").equals(uuid)) {
                            if (item.getBoolean("isElectric")) return 1;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return 0;
        }

        // Marks the device connected, records the connecting manager and sets the preliminary mode
        // to Obd. It then persists the device selection, refreshes location updates and, if no
        // drive is running, starts one that is not yet valid and registers the accelerometer
        // listeners.
        @Override
        public void onConnect(ProtocolManager prMa, DeviceItem.NetworkType nType, DeviceItem device) {
            mLogService.logFile("Got contact with device", true);



            mPrelDeviceMode = DeviceMode.Obd;

            mLastConnectedManager = prMa;
            notifyObdStep();
            broadcastDeviceUpdate();

            mIsObdConnected = true;
            // The start location is taken from the latest location; the location callback fills it
            // later if none is known yet.
            mLastStartLocation = mLastLocation;
            // The device is looked up by its uuid string in the paired-device list and stored back
            // with connected set, which handleBTChanges then reads.
            JSONObject dev = mBTDevices.getDeviceWithAddress(device.getUuidString());
            if (dev!=null)
                try {
                    dev.put("connected", true);
                    mBTDevices.addWithObject(dev);
                    Log.d("OBDService", "!!!!! OnConnect with device: "+dev.get("deviceName"));
                } catch (JSONException e) {
                    Log.d("OBDService", "onConnect", e);
                }

            // Runs before the drive starts, so a connected plain Bluetooth device can still select
            // its own mode and start its drive.
            handleBTChanges();

            final int devId = device.getComputerId();
            // Persists the device as DeviceUsed and uploads the choice on a background thread;
            // without an auth token nothing happens.
            setFixedDevice(devId);
            mWorker.updateLocationService();
            if (mCurrentDrive == null) {
                startDrive(false);
                mAccMgr.registerListeners();
            }
        }

        @Override
        public void onConnectFailed(ProtocolManager prMa, DeviceItem.NetworkType nType, Exception e) {
            if (mTryDevice != null &&
                    mTryDevice.getProtocolType() == prMa.getObdProtocolType()) {
                mTryDevice.getNetworkType();
            }
        }

        // Marks the connected device disconnected and clears the averaging slots and the protocol
        // step. A drive that never became valid ends with a final chunk; a valid drive stays open
        // and is left to the break rules in maybeEndCurrentDrive.
        @Override
        public void onLostContact(ProtocolManager prMa, DeviceItem.NetworkType nType) {
            mLogService.logFile("Lost contact with device", true);
            try {
                JSONObject dev = mBTDevices.deviceConnected();
                if (dev !=null) {
                    dev.put("connected", false);
                    mBTDevices.addWithObject(dev);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            handleBTChanges();


            mIsObdConnected = false;

            // reset realtime items
            resetRealtimeValues();

            mLastPclStep = 0;

            mLastStartLocation = null;
            if (mCurrentDrive != null) {
                if (mCurrentDrive.getUserId() == null) {
                endCurrentDrive(true, "lost contact in non-valid drive");
                }
            }
        }

        @Override
        public void onTemporaryDown(ProtocolManager prMa, DeviceItem.NetworkType nType) {

        }

        // Copies the reported network and protocol progress into the mLast* fields and reports it
        // through notifyObdStep. Example: a network step of 1 after a previous 3 raises mTryCount
        // by one.
        @Override
        public void onStateChange(ProtocolManager prMa, DeviceItem.NetworkType nType,
                                  DeviceItem deviceItem,
                                  String nStateDesc, short netStep, short maxNetStep,
                                  DeviceItem.ProtocolType pclType,
                                  short ecuPclType,
                                  String pStateDesc, short pclStep,
                                  short maxPclStep) {
            // a step going backwards counts as a new attempt
            if (netStep < mLastNetStep || pclStep < mLastPclStep) ++mTryCount;
            mLastNetworkType = nType;

            mLastEventDevice = deviceItem;

            mLastNStateDesc = nStateDesc;
            // In plain-Bluetooth mode the network step is pinned to 2 regardless of what the
            // manager reports.
            mLastNetStep = mDeviceMode == DeviceMode.BTDeviceNonObd ? 2 : netStep;
            mLastMaxNetStep = maxNetStep;

            mLastObdPclType = pclType;
            mLastEcuPclType= ecuPclType;
            mLastPStateDesc = pStateDesc;
            mLastPclStep = pclStep;
            mLastMaxPclStep = maxPclStep;

            if (mLastPStateDesc != null)
            mLogService.logFile(mLastPStateDesc, false);

                notifyObdStep();


        }

    };

    /**
     * Sets every field to its starting state before onStartCommand runs; mLogService is still null
     * here, so logSettings in reloadSettings writes nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("OBDService", "OBDService - onCreate");

        // whole seconds since boot
        double curTime = SystemClock.elapsedRealtime() / 1000L;
        // Broadcasts are limited to the running package instead of the default string.
        PACKAGE_INTENT_RECEIVER = getApplicationContext().getPackageName();
        mLocationServiceMode = 0;
        mLastLocation = null;
        // 310 slots for a window of at most 300 values, so the end index never runs into the start
        // index.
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
        // Creates the json, bin and drives directories and sets the device-list and firmware paths
        // used by loadObdExecution below.
        initFileNames();

        // The slots must exist before resetRealtimeValues runs and before any sample arrives.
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

        // mUsedDeviceId is still 0 here, so the reordering in loadObdExecFromStream only moves a
        // device whose id is 0 to the front.
        mObdExec = loadObdExecution();
        reloadSettings();

        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;
    }


    /**
     * Lists the bonded Bluetooth devices as JSON objects with default flags (not a car, not
     * disabled, not connected, peripheral false) plus device class and cached UUIDs. A JSON error
     * stops the list at the devices already added.
     */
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
                // getBluetoothClass gives the full device class and the major class as integers.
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

    /**
     * Answers the callback with the bonded devices. When Bluetooth is off it asks the adapter to
     * enable itself and answers only after the adapter reports STATE_ON; the receiver unregisters
     * itself at that point.
     */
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

    /**
     * Returns the adapter's answer to the enable or disable request, which reports that the change
     * was started; true when the adapter is already in the wanted state.
     */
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

    /**
     * Records the sample id for an event key. While a drive is running and a break rule is active
     * the marker is left unchanged. Passing -1 clears it in effect, since endCurrentDrive only
     * uses values of 0 or more.
     */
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

    /**
     * Re-evaluates the connected paired device. A connected entry without a peripheral value
     * selects plain-Bluetooth mode, starts sensors and activity polling, cancels a pending
     * disconnect stop and the startup countdown, and starts a drive with the device MAC as serial
     * number. When no device is connected in that mode, polling ends without a drive, or an
     * unvalidated drive gets a delayed stop check. Unless mApp2CarManagerStopped skips it, the
     * method ends by reporting the step and the Bluetooth status.
     */
    public void handleBTChanges() {
        if (mApp2CarManagerStopped)
            return;
        boolean btDeviceConnected = false;
        boolean peripheralMissing = false;
        JSONObject deviceItem = mBTDevices.deviceConnected();
        if (deviceItem != null) {
            btDeviceConnected = true;
            // isNull is true when the key is absent or JSON null; an entry holding peripheral
            // false, as built by actuallyGetPairedDevices, does not select plain-Bluetooth mode.
            peripheralMissing = deviceItem.isNull("peripheral");
        }
        if(btDeviceConnected && peripheralMissing)
        {
            mAccMgr.registerListeners();
            mActReMa.activityPollingStart();
            mPrelDeviceMode = DeviceMode.BTDeviceNonObd;
            mBgMsgHandler.removeCallbacks(mBTDisconnectRunnable);
            stopStartupCountdown();
            // With no drive open, the MAC becomes the serial number of the new drive; a JSON error
            // leaves the drive unstarted.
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

                // A different device while a drive runs replaces the serial number and posts
                // startDrive to the worker, which acts only if no drive is open by then.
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
            // Disconnects are handled here only in plain-Bluetooth mode: without a drive activity
            // polling stops, and an unvalidated drive gets the delayed mBTDisconnectRunnable
            // check; a valid drive is left to the break rules.
            if (mCurrentDrive == null) {
                mActReMa.activityPollingEnd();
            }
            else if (mCurrentDrive.getUserId() == null)
                mBgMsgHandler.postDelayed(mBTDisconnectRunnable, 10 * 1000);
        }
        notifyObdStep();
        broadcastBTStatusUpdates();
    }

    /**
     * Ends the drive with a final chunk after clearing the averaging slots, protocol step and
     * start location, as onLostContact does.
     */
    private void forceStopDrive() {
        mLogService.logFile(String.format("Lost contact with device"), true);
        resetRealtimeValues();
        mLastPclStep = 0;
        mLastStartLocation = null;
        endCurrentDrive(true, "forceStopDrive");
    }

    /**
     * Posts notification id 0 opening WebViewActivity. When the service is started, the text says
     * a drive was started if a paired device is connected and no drive is active; when it is not
     * started, it asks whether the user is driving if a paired device is connected. Other cases
     * post nothing.
     */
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
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // activity.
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

    /**
     * High-importance channel for these drive prompts; creating a channel with an existing id only
     * updates it, so repeated calls are harmless. Only called on Android O or later.
     */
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

    /**
     * True after startObd, and also while any drive is open even if startObd was not called.
     */
    public boolean isObdStarted() {
        return mIsObdStarted || mCurrentDrive != null;
    }
    /**
     * Plain-Bluetooth mode counts as complete while a paired device is connected; other modes use
     * the value kept by notifyObdStep.
     */
    public boolean isObdCompleted() {
        if (mDeviceMode == DeviceMode.BTDeviceNonObd)
            return mBTDevices.deviceConnected() != null;
        else
            return mIsObdCompleted;
    }

    /**
     * Builds the service on the first start command and returns START_STICKY, so the system
     * recreates the service after it is killed and may then deliver a null intent. Later start
     * commands only refresh the context, app object, version and GPS check time.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Log.e("OBDService", "onStartCommand");

        // Whole seconds since boot.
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

            // Control, Bluetooth and activity events arrive through InfoReceiver on the main
            // thread.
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

            // An optional ddInterval extra overrides the chunk length and is persisted; without a
            // value the getIntExtra default is 300 seconds.
            if (intent != null && intent.getExtras() != null)
                if (intent.getExtras().containsKey("ddInterval")) {
                    int ddInterval = intent.getIntExtra("ddInterval", 300);
                    setDriveDataInterval(ddInterval);
                }

            // mTryDevice stays null when the stored id is 0 or unknown, which later means all
            // networks and protocols.
            mUsedDeviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("DeviceUsed", 0);
            mTryDevice = lookupDevice(mUsedDeviceId);

            // Must come before updateServiceMode, which posts to the handlers created there.
            obdThreadStartup();

            // Startup passes the skip checks in setServiceMode and stops managers without ending
            // an open drive, such as one reopened by endOrOpenCurrentDrive.
            updateServiceMode(StartObdMode.Startup);

            // Starts foreground mode with the persistent notification; InfoReceiver can later
            // leave it through the notification's Close Service action.
            setForegroundService(0, 0);
        }

        return START_STICKY;
    }

    /**
     * Only tears down a service that was started. mIsStarted is cleared first so updateServiceMode
     * resolves to Stopped, and obdThreadStop runs before that, ending the drive and stopping the
     * worker.
     */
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
    /**
     * These setters write the preference with commit, which is synchronous, and then set the
     * field. The registered preference listener also reloads all settings on the change, reading
     * the same value back.
     */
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

    /**
     * After the change, location updates and the service mode are recomputed, so enabling
     * auto-connect can start connecting right away.
     */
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

    /**
     * How setServiceMode is asked to act. Any value but Default passes its skip checks and
     * restarts managers on a connecting path; Pairing and Restart connect while logged in even in
     * modes that would otherwise stop, Startup keeps an open drive when managers stop, and Pairing
     * ends the open drive before restarting. fromInteger maps unknown numbers to Default.
     */
    public enum StartObdMode {
        Default,                            // only connect when no drive is running
        Force,
        Pairing,
        Restart,
        Startup;
        public static StartObdMode fromInteger(int x) {
            switch(x) {
                case 0: return Default;
                case 1: return Force;
                case 2: return Pairing;
                case 3: return Restart;
                case 4: return Startup;
            }
            return Default;
        }
    }

    public boolean getPermissionsDone() {
        return this.mPermissionsDone;
    }

    /**
     * Persisted so that startNetworks and startManagers stop returning early in the new permission
     * mode, also after a restart.
     */
    private void setPermissionsDone(boolean permissionsDone) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("PermissionsDone", permissionsDone);
        prefsEditor.commit();

        this.mPermissionsDone = permissionsDone;
    }

    public boolean getAlarmMaxSpeedEnabled() {
        return this.mAlarmMaxSpeedEnabled;
    }

    public void setAlarmMaxSpeedEnabled(boolean maxSpeedEnabled) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("AlarmMaxSpeedEnabled", maxSpeedEnabled);
        prefsEditor.commit();

        this.mAlarmMaxSpeedEnabled = maxSpeedEnabled;
    }

    public int getAlarmMaxSpeedValue() {
        return this.mAlarmMaxSpeedValue;
    }

    public void setAlarmMaxSpeedValue(int maxSpeedValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putInt("AlarmMaxSpeedValue", maxSpeedValue);
        prefsEditor.commit();

        this.mAlarmMaxSpeedValue = maxSpeedValue;
    }

    public boolean getAlarmAvoidCalls() {
        return this.mAlarmAvoidCalls;
    }

    /**
     * Stored under the key AlarmAllowCalls, the same key reloadSettings reads.
     */
    public void setAlarmAvoidCalls(boolean alarmAvoidCalls) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("AlarmAllowCalls", alarmAvoidCalls);
        prefsEditor.commit();

        this.mAlarmAvoidCalls = alarmAvoidCalls;
    }

    public boolean getDriverMode() {
        return this.mDriverMode;
    }

    /**
     * With seconds above 0 the mode reverts to on when checkLastPartial runs after the deadline:
     * setDriverMode(false, 600) at 1000 seconds since boot reverts after 1600. Only the mode is
     * persisted, not the deadline.
     */
    public void setDriverMode(boolean driverMode, int seconds) {
        // reset automatically when later than this elapsed time
        double currentTime = SystemClock.elapsedRealtime() / 1000;

        this.mDriverMode = driverMode;
        if (seconds > 0) {
            this.mResetDriverModeTime = currentTime + seconds;
        } else {
            this.mResetDriverModeTime = 0;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("DriverMode", driverMode);
        prefsEditor.commit();
    }

    public Date getLastDriveStopTime() {
        return this.mLastDriveStopTime;
    }

    /**
     * Stored as epoch milliseconds; reloadSettings treats 0 as no stop time. The argument must not
     * be null.
     */
    public void setLastDriveStopTime(Date lastDriveStopTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong("LastDriveStopTime", lastDriveStopTime.getTime());
        prefsEditor.commit();

        this.mLastDriveStopTime = lastDriveStopTime;
    }

    public Date getAlarmDriveNotStartedTime() {
        return this.mAlarmDriveNotStartedTime;
    }

    /**
     * Persisted so alertDriveNotStarted fires at most once per calendar day, also across restarts.
     */
    public void setAlarmDriveNotStartedTime(Date alarmDriveNotStartedTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong("AlarmDriveNotStartedTime", alarmDriveNotStartedTime.getTime());
        prefsEditor.commit();

        this.mAlarmDriveNotStartedTime = alarmDriveNotStartedTime;
    }

    /**
     * With a network string a BLE device is only added to the bound list under that name. Without
     * it, a Bluetooth or BLE pairing runs and its outcome is broadcast through broadcastPairInfo.
     * Both paths end with updateServiceMode(Pairing), which normally ends an open drive and, while
     * logged in, restarts the managers.
     */
    public void pairDevice(DeviceItem deviceItem, String network, boolean autoPairing) {
        this.mWorker.updateLocationService();

        if (network != null) {
            if (deviceItem.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth) {
                if (this.mNetworkBLE != null) {
                    this.mNetworkBLE.addDevice(network, deviceItem.getDeviceName());
                }
            }
        } else {
            if (deviceItem.getNetworkType() == DeviceItem.NetworkType.Bluetooth) {
                this.mNetworkBT.pairDevice(deviceItem, new NetworkBT.PairDeviceListener() {
                    @Override
                    public void onAlreadyBonded() {
                        broadcastPairInfo(true, null);
                    }

                    @Override
                    public void onSuccess() {
                        broadcastPairInfo(true, null);
                    }

                    @Override
                    public void onError() {
                        broadcastPairInfo(false, "Device did not pair");
                    }

                    @Override
                    public void onStop() {
                        broadcastPairInfo(false, "Device not found");
                    }
                });
            } else if (deviceItem.getNetworkType() == DeviceItem.NetworkType.CoreBluetooth) {
                this.mNetworkBLE.pairDevice(deviceItem, new NetworkBLE.PairDeviceListener() {
                    @Override
                    public void onDone(boolean success) {
                        if (success) {
                            broadcastPairInfo(true, null);
                        } else {
                            broadcastPairInfo(false, "Device not found");
                        }
                    }
                });
            }
        }

        // Same as mWorker.updateLocationService, run again after the pairing request started.
        this.updateLocationService();
        this.updateServiceMode(StartObdMode.Pairing);
    }

    /**
     * These BLE helpers do nothing, or return null or an empty array, until startNetworks has
     * created mNetworkBLE.
     */
    public void ignoreDiscoveredDevices() {
        if (this.mNetworkBLE != null) {
            this.mNetworkBLE.ignoreDiscoveredDevices();
        }
    }

    public void clearIgnoreDiscoveredDevices() {
        if (this.mNetworkBLE != null) {
            this.mNetworkBLE.clearIgnoreDiscoveredDevices();
        }
    }

    public JSONObject getDiscoveryInfo() {
        if (this.mNetworkBLE != null) {
            return this.mNetworkBLE.getDiscoveryInfo();
        } else {
            return null;
        }
    }

    public JSONArray getBoundDevices() {
        if (this.mNetworkBLE != null) {
            return this.mNetworkBLE.getBoundDevices();
        } else {
            return new JSONArray();
        }
    }

    public void setBoundDevices(JSONArray devices) {
        if (this.mNetworkBLE != null) {
            this.mNetworkBLE.setBoundDevices(devices);
        }
    }

    // setDevice(null) reloads the stored device
    // mIsDeviceChanged is build on a condition: mUsedDeviceId != deviceId
    public void setDevice(Integer deviceId) {
        // Passing -1 neither persists nor changes mUsedDeviceId; it only raises
        // mTemporaryDeviceMinusOne. No service-mode update runs here, so the choice applies on the
        // next updateServiceMode call.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (deviceId == null) {
            mUsedDeviceId = 0;
            int deviceUsed = settings.getInt("DeviceUsed", -1);
            if (deviceUsed != -1) {
                mUsedDeviceId = deviceUsed;
            }
        } else {
            if (mUsedDeviceId != deviceId) mIsDeviceChanged = true;
            if (deviceId == -1) mTemporaryDeviceMinusOne = true;
            else {
                mUsedDeviceId = deviceId;
                SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.putInt("DeviceUsed", deviceId);
                prefsEditor.commit();
            }
        }
    }

    /**
     * First device in the execution list with this computer id, or null.
     */
    private DeviceItem lookupDevice(int deviceId) {
        DeviceItem result = null;
        for (DeviceItem device : mObdExec.getComputers()) {
            if (device.getComputerId() == deviceId) {
                result = device;
                break;
            }
        }
        return result;
    }

    /**
     * Default makes setServiceMode skip the update when nothing changed or when a drive is open.
     */
    private void updateServiceMode() {
        updateServiceMode(StartObdMode.Default);
    }

    private void updateServiceMode(StartObdMode startMode) {
        updateServiceMode(mServicePaused, startMode);
    }

    /**
     * Picks the mode from flags: not started gives Stopped, started with startObd gives
     * ObdStarted, otherwise paused gives a Background mode and resumed a Foreground one, with the
     * AutoConnect60 variant when auto-connect is on and, in the foreground, no manual stop is set.
     * Example: paused with auto-connect gives BackgroundAutoConnect60.
     */
    private void updateServiceMode(boolean servicePaused, StartObdMode startMode) {
        if (!mIsStarted) {
            mLogService.logFile("updateServiceMode (1)", true);
            setServiceMode(ObdServiceMode.Stopped, startMode);
        } else if (mIsObdStarted) {
            mLogService.logFile(String.format("updateServiceMode (2), isObdStarted: %b, isObdCompleted: %b",
                    mIsObdStarted, mIsObdCompleted), true);
            setServiceMode(ObdServiceMode.ObdStarted, startMode);
        } else {
            if (servicePaused) {
                // service is paused: background modes
                if (mAutoConnectDevice) {
                    mLogService.logFile("updateServiceMode (3)", true);
                    setServiceMode(ObdServiceMode.BackgroundAutoConnect60, startMode);
                } else {
                    mLogService.logFile("updateServiceMode (4)", true);
                    setServiceMode(ObdServiceMode.BackgroundStarted, startMode);
                }
            } else {
                if (mAutoConnectDevice && !mObdManualStopped) {
                    mLogService.logFile("updateServiceMode (5)", true);
                    setServiceMode(ObdServiceMode.ForegroundAutoConnect60, startMode);
                } else {
                    mLogService.logFile("updateServiceMode (6)", true);
                    setServiceMode(ObdServiceMode.ForegroundStarted, startMode);
                }
            }
        }
    }

    /**
     * Applies a service mode: it either stops all managers or (re)starts them for mTryDevice, then
     * resets the GPS distance window and refreshes location and step state. A Default request
     * returns early when nothing would change or while a drive is open.
     */
    private void setServiceMode(ObdServiceMode serviceMode, StartObdMode startMode) {
        // A start mode other than Default forces a service update, and so does a changed
        // device: selection of a new device must trigger a connect.
        if (((serviceMode == mServiceMode && startMode == StartObdMode.Default && !mIsDeviceChanged) || (startMode == StartObdMode.Default && mCurrentDrive != null)))
            return;

        double currentTime = SystemClock.elapsedRealtime() / 1000;
        ObdServiceMode prevServiceMode = mServiceMode;
        // Logged-out users never get a connecting mode stored, but the rest of the method still
        // runs.
        final boolean isLoggedIn = mApp.isLoggedIn();

        // connecting modes are only taken over when logged in
        if (isLoggedIn || (serviceMode != ObdServiceMode.ObdStarted && serviceMode != ObdServiceMode.BackgroundAutoConnect60 && serviceMode != ObdServiceMode.ForegroundAutoConnect60)) {
            mServiceMode = serviceMode;
        }

        // Recomputed on each call so a device chosen through setDevice takes effect.
        mTryDevice = lookupDevice(mUsedDeviceId);

        mLogService.logFile(String.format("setServiceMode: %d, %d, %d, %d",
                                serviceMode.ordinal(), startMode.ordinal(), mUsedDeviceId, mDeviceMode.ordinal()), true);

        // GPS-only mode does not connect in the AutoConnect60 modes; it needs ObdStarted, Pairing
        // or Restart.
        boolean isObdMode = mDeviceMode != DeviceMode.NonObd;

        // breakMode decides whether the protocol managers are (re)started or stopped
        boolean breakMode =
                startMode == StartObdMode.Pairing ||
                startMode == StartObdMode.Restart ||
                serviceMode == ObdServiceMode.ObdStarted ||
                (isObdMode && (
                serviceMode == ObdServiceMode.BackgroundAutoConnect60 ||
                        serviceMode == ObdServiceMode.ForegroundAutoConnect60
                ));

        // Stop path: logged out, or not a connecting mode. The work is posted to the worker
        // thread, where managers stop and an open drive ends unless the start mode is Startup.
        if ((!isLoggedIn || !breakMode)) {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopManagers(startMode != StartObdMode.Startup);
                    mWorker.updateLocationService();
                    // Posted a second time so completion is cleared after everything already
                    // queued on the worker.
                    mBgMsgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsObdCompleted = false;
                        }
                    });
                }
            });
            // Do not connect to next calls in the queue.
            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
        } else {
            // True when the previous mode was a connecting one; a Default request for the same
            // device then only updates the fast-connect flag.
            boolean wasConnecting = prevServiceMode == ObdServiceMode.ObdStarted || prevServiceMode == ObdServiceMode.BackgroundAutoConnect60 || prevServiceMode == ObdServiceMode.ForegroundAutoConnect60;

            if (mTemporaryDeviceMinusOne) {
                // device -1: drive without OBD
                mDeviceMode = mPrelDeviceMode = DeviceMode.NonObd;
                // GPS-only drives have nothing to connect, so they count as complete at once;
                // startDrive runs on the worker.
                mIsObdCompleted = true;
                mWorker.updateLocationService();
                mBgMsgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDrive(false);
                    }
                });
            } else if (mCurrentDrive == null || startMode != StartObdMode.Default) {
                // Default request, already connecting, same device: the running managers are kept.
                if (wasConnecting && !mIsDeviceChanged && startMode == StartObdMode.Default) {
                    updateNetManagers(mTryDevice, serviceMode);
                } else {
                    // forced start or a new device: reset connection state and restart the managers
                    mPrelDeviceMode = DeviceMode.Obd;
                    mIsObdCompleted = false;
                    mTryCount = 0;
                    mBreakWithinSeconds = DEFAULT_BREAK_TIME;
                    mConnectionLostTime = 0;
                    mLastMaxNetStep = 0;
                    mLastMaxPclStep = 0;
                    mLastBreakRule = BreakRuleType.NoBreak;
                    mLastBreakTime = 0;
                    mSerialNo = "";
                    mVin = "";

                    // The countdown broadcasts the remaining seconds each second and restarts the
                    // connection with Restart after 90 seconds, until completion or another stop
                    // ends it.
                    startStartupCountdown();

                    Runnable startManagers = new Runnable() {
                        @Override
                        public void run() {
                            // Pairing ends the open drive before managers restart; the other start
                            // modes keep it.
                            stopManagers(startMode == StartObdMode.Pairing);
                            Log.e("OBDService", "startOBD - OBD mode");

                            startManagers(mTryDevice, serviceMode);
                        }
                    };

                    mBgMsgHandler.removeCallbacks(startManagers);
                    mBgMsgHandler.post(startManagers);
                }
            }
        }

        // initialize all traveling vars again
        for (int ix=0; ix < mGpsDistances.length; ix++) {
            mGpsDistances[ix] = 0;
        }
        mGpsDistanceEndIx = 0;
        mGpsDistanceStartIx = 0;
        // The ten-second distance check waits a full interval after each applied mode change.
        mGpsLastDistanceCheck = currentTime;
        mLastGpsLocation1 = null;
        mLastGpsLocation2 = null;
        mIsDeviceChanged = false;       // restart only needs to happen once
        mTemporaryDeviceMinusOne = false;  // this service mode handled it

        // Location and step state are refreshed on every applied change, including the stop path.
        mWorker.updateLocationService();
        notifyObdStep();
    }

    /**
     * Opens a new drive chunk, not yet valid unless deviceIsEnabled, taking mPrelDeviceMode as the
     * drive's mode. Does nothing while a drive is open or when the app is an external app.
     */
    private void startDrive(boolean deviceIsEnabled) {
        if (mCurrentDrive != null) return;

        if (this.mApp != null && this.mApp.isExternalApp()) return;

        // The preliminary mode becomes final here and is stored in the new drive.
        mDeviceMode = mPrelDeviceMode;

        mLogService.logFile(String.format("New drive is started with deviceMode %d, driveOk %b",
                                    mDeviceMode.ordinal(), deviceIsEnabled), true);

        mLastBreakRule = BreakRuleType.NoBreak;
        mLastBreakTime = 0;
        Date currentTime = new Date();

        mAlarmMaxSpeedAlerted = false;
        mAlarmBreakTimeAlerted = false;
        mAlarmHighDivisionAlerted = false;
        mAlarmHighUsageAlerted = false;

        // Closes any chunk rows still open in the database without a final chunk; mCurrentDrive is
        // already null at this point.
        endCurrentDrive(false, "startDrive");
        mCurrentDrive = newDrive(mActiveHead, mActiveExec, deviceIsEnabled, currentTime, currentTime);

        // Once a drive runs, competing managers stop: all protocol managers in plain-Bluetooth
        // mode, all but the connected one in Obd and Electric modes; GPS-only mode has none to
        // stop.
        if (mDeviceMode != DeviceMode.NonObd) {
            if (mDeviceMode == DeviceMode.BTDeviceNonObd) {
                stopManagersExceptApp2Car();
            } else {
                stopManagersExcept(mLastConnectedManager);
            }
        }

        mWorker.updateLocationService();
        broadcastStartChanged();
    }

    /**
     * Marks OBD as started, clears the manual-stop flag and re-evaluates the service mode with the
     * given start mode, then reports the change and re-checks Bluetooth devices.
     */
    public void startObd(StartObdMode startMode) {
        mLogService.logFile(String.format("OBDService for Android started (startObd with mode %d).", startMode.ordinal()), true);
        mIsObdStarted = true;
        mObdManualStopped = false;
        // The start location comes from the latest location and may be null.
        mLastStartLocation = mLastLocation;

        updateServiceMode(startMode);
        broadcastStartChanged();

        handleBTChanges();
    }

    /**
     * Stops recording. In the new app, with a non-GPS drive open, the drive is force-stopped on
     * the worker and, while logged in with a device connected, a new one starts at once (valid for
     * Electric, not yet valid for Obd); for a logged-in user the method stops there. Otherwise the
     * manual stop is recorded, the drive ends and managers are re-evaluated with Force.
     */
    public void stopObd(boolean manualStop) {
        mLogService.logFile(String.format("OBDService for Android stopped (stopObd, manualStopped:%b).", manualStop), true);
        mIsObdStarted = false;

        stopStartupCountdown();

        if (mApp.isNewApp() && mDeviceMode != DeviceMode.NonObd && mCurrentDrive != null) {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    forceStopDrive();

                    // Plain-Bluetooth drives are not restarted here.
                    if (mApp.isLoggedIn() && mBTDevices.deviceConnected() != null) {
                        if (mDeviceMode == DeviceMode.Obd) {
                            startDrive(false);
                        } else if (mDeviceMode == DeviceMode.Electric) {
                            startDrive(true);
                        }
                    }
                }
            });

            // restart whenever possible (ignore the manualStop signal)
            if (mApp.isLoggedIn()) return;
        }

        mObdManualStopped = manualStop;
        // Set directly so the following Force update starts from a non-connecting previous mode.
        mServiceMode = ObdServiceMode.ForegroundStarted;

        endCurrentDrive(true, "stopObd called");

        // Force passes the skip checks; depending on login and mode it then restarts or stops the
        // managers.
        updateServiceMode(StartObdMode.Force);

        // broadcast the stopped state
        broadcastStartChanged(false);
    }

    public void stopObd() {
        this.stopObd(true);
    }


    /**
     * Unlike setDevice(null), which falls back to 0, a missing preference gives null here.
     */
    public Integer getLastDeviceId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Integer deviceId = settings.getInt("DeviceUsed", -1);
        if (deviceId == -1) {
            return null;
        } else {
            return deviceId;
        }
    }

    /**
     * Searches the current execution list, so null also results when the stored id is not in the
     * list.
     */
    public DeviceItem getLastDevice() {
        Integer deviceId = getLastDeviceId();
        if (deviceId != null) {
            for (DeviceItem computer : mObdExec.getComputers()) {
                if (computer.getComputerId() == deviceId) {
                    return computer;
                }
            }
        }
        return null;
    }

    /**
     * Builds and starts network and protocol managers for item, or for every network and protocol
     * when item is null. Returns without building anything while new-mode permissions are missing.
     * The execution is reloaded first, so a freshly downloaded device list is used.
     */
    private void startManagers(DeviceItem item, ObdServiceMode mode) {
        mLogService.logFile(String.format("startManagers - %s (1)", mTimeFormat.format(new Date())), true);
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }
        // Fast connect is requested only after an explicit startObd.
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
        // External devices get no manager here; only location updates are refreshed.
        if (item == null || item.getProtocolType() == DeviceItem.ProtocolType.External) {
            mWorker.updateLocationService();
        }
        // Execution and device lists are set before the listener is attached and start is called,
        // so the first callbacks come from a configured manager and reach mProtocolListener.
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
        // Old averages are cleared so the first stored sample only holds values from the new
        // managers.
        resetRealtimeValues();
        broadcastStartChanged();
    }

    /**
     * Changes only the fast-connect flag of the running network managers; their device lists and
     * the protocol managers stay as they are.
     */
    private void updateNetManagers(DeviceItem item, ObdServiceMode mode) {
        boolean fastConnect = mode == ObdServiceMode.ObdStarted;
        for (NetworkManager manager : mNetworkMgrs) {
            manager.setFastConnect(fastConnect);
        }
    }

    /**
     * Stops every protocol manager and empties both lists, optionally ending the drive first.
     * startManagersAll afterwards finds empty lists until startManagers runs again.
     */
    private void stopManagers(boolean endDrive) {
        Log.e("OBDService", String.format("stopManagers - %s (1)", mTimeFormat.format(new Date())));
        // The drive is ended before the connection state below is cleared.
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

    /**
     * Creates the json, bin and drives directories under the app files directory when missing and
     * builds the device-list and firmware paths.
     */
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

    /**
     * Ten slots, matching the ten PID columns that drives and samples hold.
     */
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

    /**
     * Clears a slot only after a stored sample marked it, so values arriving within the same
     * second are averaged together.
     */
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

    /**
     * Called after each stored sample; the slots keep their values until the next reading arrives.
     */
    private void prepareRealtimeValuesForReset() {
        for (int i = 0; i < mValuePids.length; i++) {
            mValuePids[i].resetNextTime = true;
        }
    }

    /**
     * Rounded mean of the slot: values 2510, 2530 and 2545 give 7585 / 3 = 2528.33, returned as
     * 2528. null when the slot is empty.
     */
    private Integer getAvgObdValue(OBDParamValue pv) {
        if (pv.cumCount > 0) {
            return Math.round((float) pv.cumValue / (float) pv.cumCount);
        } else {
            return null;
        }
    }

    /**
     * Same mean, with defaultValue for an empty slot.
     */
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

    /**
     * A null value leaves the slot untouched, so the count only covers real readings.
     */
    private void addObdValue(OBDParamValue pv, Integer value) {
        if (value != null) {
            addObdValue(pv, value.intValue());
        }
    }

    /**
     * Loads every preference-backed setting; the preference listener also calls this on any
     * change. Missing keys give defaults: 300-second chunks, a break-time alarm at 4 * 3600 =
     * 14400 seconds, max speed 120, drive audio and driver mode on.
     */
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
        mPermissionsDone = pref.getBoolean("PermissionsDone", false);
        // A stored 0 or a missing key means no stop time.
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

    /**
     * Writes the main settings to the drive log with a caller tag.
     */
    private void logSettings(String message) {
        String amsg = String.format("Settings: %s, %s", message,
                String.format("logEnabled: %b, driveMode: %d, autoStopLS: %b, driveDataInterval: %d, autoConnectDevice: %b",
                        mLogEnabled, mDriveMode, mAutoStopLS,
                        mDriveDataInterval, mAutoConnectDevice));
        // reloadSettings also runs from onCreate, before mLogService exists.
        if (mLogService != null) {
            mLogService.logFile(amsg, true);
        }
    }

    /**
     * Builds everything needed at startup and starts the worker thread. The order matters: the
     * foreground handler is created on this thread, the worker creates the background handler
     * inside its run method, and this thread waits on mWorkerLoopSync until that is done, because
     * startObdTimers and handleBTChanges both post to mBgMsgHandler.
     */
    private void obdThreadStartup() {
        addNotifications();
        mNoteMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mVehicleDb = new VehicleDbAdapter(this);
        mVehicleDb.open();
        mBTDevices = MyBTDevices.getInstance(this.getApplicationContext());
        mLogService.logFile(String.format("BT Devices from startup: %s", mBTDevices.allDevices().toString()), true);
        // Activity recognition gets a Handler bound to this thread.
        mActReMa = ActivityRecognitionManager.getInstance(new Handler(), this.getApplicationContext());
        mAccMgr = AccelerometerManager.getInstance(this.getApplicationContext());
        mLastKnownSamples = new JSONObject();
        mTravelDistance = 0;
        mPrelDeviceMode = DeviceMode.Obd;
        // Plain-Bluetooth mode is the starting value; below it is taken from an open drive or
        // switched to Obd when a paired device has a peripheral value.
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
        // WorkerLooper.run prepares the Looper and creates mBgMsgHandler, so the thread must be
        // running before any background message can be sent.
        mWorker = new WorkerLooper();
        // start the thread
        mWorkerLooperThread = new Thread(mWorker);
        mWorkerLooperThread.start();

        // take the device mode of the running drive, otherwise look for a paired device
        if (mCurrentDrive != null) {
            mDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
        } else {
            // With no open drive, any paired device with a peripheral value switches the starting
            // mode to Obd.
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
            // The loop re-checks mWorkerReady, so a spurious wakeup does not end the wait early.
            try {
                while (!mWorkerReady) mWorkerLoopSync.wait();
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        }

        // start timers
        mWorker.startObdTimers();


        // Reports the step and re-checks Bluetooth devices now that both handlers exist.
        notifyObdStep();
        handleBTChanges();
    }

    /**
     * Tears down in order: the receiver is unregistered, managers stop and the drive ends, the
     * worker looper quits so run returns after removing location updates, and only after join does
     * the database close, so the worker thread's last work finishes first.
     */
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

    /**
     * Stops BLE scanning through the worker and switches to a background service mode.
     */
    public void pauseService() {
        if (!mIsStarted) return;
        mBgMsgHandler.sendEmptyMessage(MSG_STOP_SCAN);
        mServicePaused = true;
        // Cleared here so a later resumeService can select ForegroundAutoConnect60 again.
        mObdManualStopped = false;
        updateServiceMode(StartObdMode.Default);
    }

    /**
     * Restarts BLE scanning and switches back to a foreground mode.
     */
    public void resumeService() {
        if (!mIsStarted) return;
        mBgMsgHandler.sendEmptyMessage(MSG_START_SCAN);
        mServicePaused = false;
        updateServiceMode(StartObdMode.Default);
        broadcastBTStatusUpdates();
    }

    /**
     * Starts a new log file and queues MSG_WAKEUP_PUSH on the worker.
     */
    public void wakeupFromPush() {
        if (!mIsStarted) return;
        mLogService.initNewLog();
        mBgMsgHandler.sendEmptyMessage(MSG_WAKEUP_PUSH);
    }

    /**
     * User id 0 means nobody is logged in.
     */
    public void logUserId() {
        if (mApp.getUserId() == 0) {
            mLogService.logFile("active userId: nil", true);
        } else {
            mLogService.logFile(String.format("active userId: %d", mApp.getUserId()), true);
        }
    }

    /**
     * Creates the partial wake lock once and acquires it without a timeout; wake locks are
     * reference counted by default, so each acquire needs its own release.
     */
    private void doWakeLock() {
        if (mWakeLock == null) {
            PowerManager pman = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Enerfy:OBDService");
        }
        mWakeLock.acquire();
    }

    /**
     * Releases one acquisition and drops the lock object; the next doWakeLock creates a fresh one.
     */
    private void undoWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Channel with IMPORTANCE_NONE for the persistent service notification; only created on
     * Android O or later.
     */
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

    /**
     * Moves the service to the foreground with a notification titled with the app name and a text
     * from the language texts, falling back to Drive Service. Tapping it opens WebViewActivity;
     * its Close Service action broadcasts OBD_CONTROL with foreground false, which InfoReceiver
     * turns into undoForegroundService.
     */
    public void setForegroundService(int status, int barta) {
        mLogService.logFile("setForegroundService", true);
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

        // Request code 0 and no flags: an existing matching pending broadcast is reused.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, openIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(appName)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .addAction(R.drawable.ic_action_remove, "Close Service", pIntent)
                .setTicker(appName)
                .setWhen(when).build();

        // Posting with NOTIFICATION_ID again replaces the earlier service notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Leaves foreground state and removes the notification; the service itself keeps running.
     */
    private void undoForegroundService() {
        mLogService.logFile("undoForegroundService", true);
        stopForeground(true);
    }

    /**
     * Devices of one network type from the current execution; empty when no execution is loaded.
     */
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

    /**
     * Extends the allowed break of the open drive; endCurrentDrive and setServiceMode reset it to
     * 300.
     */
    public void addSecondsBeforeBreak(int seconds) {
        mBreakWithinSeconds += seconds;
    }

    public boolean isDriveActive() {
        return mCurrentDrive != null;
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage: 150 seconds into a chunk with a 300-second
     * interval gives 0.5, and anything past the interval gives 1.
     */
    public double getPartialDrivePercent() {
        double res = 0.0;
        if (mCurrentDrive != null) {
            long timediff = new Date().getTime() - mCurrentDrive.getStartTime().getTime();
            // The chunk start and now are wall-clock milliseconds, so the interval in seconds is
            // scaled by 1000.
            res = (double) timediff / (mDriveDataInterval * 1000);
            if (res > 1) res = 1;
        }
        return res;
    }


    /**
     * Registers the listener that reloads all settings after any preference change, including
     * writes from this class's own setters.
     */
    private void addNotifications() {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // kept in a field: the preferences hold their listeners weakly
        p.registerOnSharedPreferenceChangeListener(mPrefsListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sp, String s) {
                        reloadSettings();
                    }
                }
        );
    }

    /**
     * Forgets the samples used by the OBD break criteria, so a new drive starts without a pending
     * idle or zero rule.
     */
    private void resetBreakSamples() {
        this.mLastSample = null;
        this.mLastOkSample = null;
        this.mLastRpmRuleSample = null;
        this.mLastSpeedRuleSample = null;
        this.mFirstZeroRuleSample = null;
    }

    /**
     * Closes the open chunk in the database. With finalChunk false the drive stays open and a new
     * chunk follows; with true the drive is finished: flags and alerts reset, sensors and polling
     * stop as needed, an upload check runs and, unless called from startDrive or on logout, all
     * managers start again.
     */
    private void endCurrentDrive(boolean finalChunk, String reason) {

        Log.d("OBDService", String.format("endCurrentDrive (%d)", finalChunk?1:0));

        // The break allowance returns to 300 seconds at every chunk or drive end.
        this.mBreakWithinSeconds = DEFAULT_BREAK_TIME;

        // Any end of a drive that never got a user is announced as invalid, intermediate chunks
        // included.
        if((mCurrentDrive != null) && (mCurrentDrive.getUserId() == null)){
            //launch event to invalid a drive that it not up to the requirements to be a drive for a enerfy application
            Intent intent = new Intent("eu.brineto.intent.OBD_INVALID_DRIVE");
            intent.setPackage(PACKAGE_INTENT_RECEIVER);
            sendBroadcast(intent);
        }

        if (finalChunk) {
            mLogService.logFile(
                String.format(
                        "endCurrentDrive (finalChunk) - REASON %s",
                        reason
                ),
                true
            );
            // The false broadcast comes first; a second one after clearing the drive reports
            // isObdStarted, which stays true while mIsObdStarted is set.
            broadcastStartChanged(false);

            mAccMgr.unregisterListeners();

            // Persisted stop time, read by checkStartedDrive for the daily not-started alert.
            setLastDriveStopTime(new Date());

            // end drive and ready to start next one
            mCurrentDrive = null;
            resetBreakSamples();


            broadcastStartChanged();
            cancelAlertBreakTime();
            cancelAlertMaxSpeed();
        }

        Date end = new Date();
        if (finalChunk) {
            // Picks the largest marker among deviceDisconnect, exitVehicle and speedStop, starting
            // from -1: markers 120, 150 and -1 give 150. The result is only logged.
            try {
                long lastId = -1;
                if (!mLastKnownSamples.isNull("deviceDisconnect")) {
                    lastId = mLastKnownSamples.getLong("deviceDisconnect");
                }
                if (!mLastKnownSamples.isNull("exitVehicle") && mLastKnownSamples.getLong("exitVehicle") > lastId) {
                    lastId = mLastKnownSamples.getLong("exitVehicle");
                }
                if (!mLastKnownSamples.isNull("speedStop") && mLastKnownSamples.getLong("speedStop") > lastId) {
                    lastId = mLastKnownSamples.getLong("speedStop");
                }
                if (lastId >= 0) {
                    mLogService.logFile(String.format("FinishDrive >> cleanSamples with 'lastId': %d", lastId), true);
                }
                // The next drive starts without a previous sample for speed-stop detection.
                mLatestSample = null;
                mLatestRowId = -1;
            } catch (JSONException e) {
                Log.d("OBDService", "JSONException", e);
            }
        }
        // Closes the chunk rows with the end time; finalChunk marks the last one of the drive.
        mVehicleDb.endDrives(end, finalChunk);

        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        // May start an upload at once when the back-off has passed.
        mBgMsgHandler.checkUploadFiles();
            
        // Final-chunk cleanup runs after mCurrentDrive is null, so updateLocationService sees no
        // drive and can lower or stop location updates.
        if(finalChunk) {
            mNoLocationSampleCounter = 0;
            mWorker.updateLocationService();

            JSONObject deviceDetails = mBTDevices.deviceConnected();
            boolean activityPolling = true;

            // Activity polling is not ended only while a connected device without a peripheral
            // value, a plain-Bluetooth device, is still connected.
            if (deviceDetails == null || (deviceDetails != null && !deviceDetails.isNull("peripheral"))) {
                activityPolling = false;
            }
            if (!activityPolling) {
                mActReMa.activityPollingEnd();
            }
            mActReMa.setInVehicle(1);
            broadcastBTStatusUpdates();

            mTravelDistance = 0;

            // startDrive opens its own drive and loggedOut must not reconnect, so both skip the
            // restart.
            if (!reason.equals("startDrive") && !reason.equals("loggedOut")) {
                startManagersAll();
            }

            notifyObdStep();
        }
    }

    /**
     * Ends stale drives and opens the current unfinished drive, if any (mCurrentDrive != null)
     */
    private void endOrOpenCurrentDrive() {
        // Runs on the worker before it signals ready; a reopened drive restores its stored mode
        // into both mode fields, so it continues in the mode it began with.
        Date date = new Date();

        mVehicleDb.endDrives(date, 60, true);

        mCurrentDrive = mVehicleDb.findCurrentDrive();

        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        if (mCurrentDrive != null) {
            mDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
            mPrelDeviceMode = mDeviceMode;
        }
    }
    /**
     * Creates the Bluetooth and BLE network objects once each and hands them their device lists;
     * BLE also needs JELLY_BEAN_MR2 or later and starts a scan through the worker.
     */
    private void startNetworks() {
        // In the new permission mode nothing is created until permissions are done.
        if (mApp.getNewPermissionMode() && !mPermissionsDone) {
            return;
        }
        if (mNetworkBT == null) {
            mNetworkBT = new NetworkBT(mContext, mLogService);
            ArrayList<DeviceItem> deviceList = filterDeviceItems(mNetworkBT.getNetworkType());
            mNetworkBT.setDeviceList(deviceList);
        }

        if ((mNetworkBLE == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            mNetworkBLE = new NetworkBLE(mContext, mLogService);
            ArrayList<DeviceItem> deviceList = filterDeviceItems(mNetworkBLE.getNetworkType());
            mNetworkBLE.setDeviceList(deviceList);
            // The scan message is handled on the worker; its results are broadcast as OBD_SCAN.
            mBgMsgHandler.sendEmptyMessage(MSG_START_SCAN);
        }
    }

    /**
     * Inserts a drive row first so it has an id, then fills user, VIN, serial number and PIDs
     * through updateDrive, which saves it again.
     */
    private DriveItem newDrive(PidHead pidHead, OBDExecution exec, boolean withUser, Date driveStartTime, Date driveEndTime) {
        DriveItem drive = new DriveItem(
                driveStartTime,
                driveEndTime,
                null,
                this.mDeviceMode.ordinal(),
                false,
                null,
                "",
                "",
                false
        );
        mVehicleDb.insertDrive(drive);
        updateDrive(drive, withUser, pidHead, exec);
        return drive;
    }

    /**
     * Refreshes a drive's stored fields from the current service state. withUser marks the drive
     * valid with the logged-in user id; a user id of 0 leaves it null, so the drive stays invalid.
     */
    private void updateDrive(DriveItem drive, boolean withUser, PidHead pidHead, OBDExecution exec) {
        drive.setDeviceMode(this.mDeviceMode.ordinal());
        drive.setFinalChunk(false);
        if (withUser) {
            if (mApp.getUserId() != 0) {
                drive.setUserId(mApp.getUserId());
                mLogService.logFile("Drive is now OK, it will not be deleted.", true);
            } else {
                mLogService.logFile("Drive is now OK, but userId == nil.", true);
                drive.setUserId(null);
            }
        } else {
            drive.setUserId(null);
        }
        // A null VIN is stored as an empty string.
        if (mVin == null) {
            mVin = "";
        }
        drive.setVin(mVin);
        drive.setSerialNo(mSerialNo);
        drive.setBoxRemoved(mBoxRemoved);
        if (pidHead != null) {
            for (int i = 0; i < Math.min(10, pidHead.getPids().size()); i++) {
                OBDPid pid = (OBDPid) pidHead.getPids().get(i);
                // Mode and PID become four hex digits: mode 1, PID 13 gives 010D. At most ten PIDs
                // are written.
                String strPid = String.format("%02X%02X", pid.getMode(), pid.getPid());
                drive.setPid(strPid, i);
            }
        }
        if (exec != null) {
            for (int i = 0; i < Math.min(10, exec.getPidPreInits().size()); i++) {
                OBDPid pid = (OBDPid) exec.getPidPreInits().get(i);
                String strPid = String.format("%02X%02X", pid.getMode(), pid.getPid());
                // Init PIDs store the calculated value when one exists, otherwise the raw response
                // string.
                Integer calcResult = pid.calcResponse();
                String strResult = "";
                if (calcResult != null) {
                    strResult = String.format("%s", calcResult);
                } else {
                    strResult = pid.getResponse();
                }
                drive.setInitPid(strPid, i);
                drive.setInitPidValue(strResult, i);
            }
        }
        mVehicleDb.updateDrive(drive);
    }

    /**
     * GPS break rules for valid non-OBD drives; returns {rule, start}, start in seconds since
     * boot. Every 10 seconds, once 300 per-second distances are buffered, it sums them, and a
     * total below 200 m makes SameSpot start now. Between checks an existing SameSpot keeps its
     * start. Plain-Bluetooth drives skip the sum and get LostConnection when no device is
     * connected.
     */
    private Object[] checkEndDuringGps(BreakRuleType rule, double start) {
        double timeToUse = SystemClock.elapsedRealtime() / 1000;
        BreakRuleType newRule = BreakRuleType.NoBreak ;

        double gpsEstimatedDistance = 0;

        int len = mGpsDistances.length;
        int startIx = mGpsDistanceStartIx;
        int endIx = mGpsDistanceEndIx;
        int btDiff = 0;
        boolean missingFiveAvg = true;
        // Number of buffered values, counting across the wrap: start 305 and end 5 in 310 slots
        // give 10.
        if (startIx > endIx) {
            btDiff = len - startIx + endIx;
        } else {
            btDiff = endIx - startIx;
        }



        // Too early or too few values: a previous SameSpot carries over, any other rule reports no
        // break.
        if (((int) (timeToUse - mGpsLastDistanceCheck) < GPS_CHECK_EVERY_SECONDS
                || (missingFiveAvg = btDiff < GPS_CHECK_LAST_SECONDS))) {

            if (rule == BreakRuleType.SameSpot) {
                newRule = rule;
            } else {
                start = 0;
            }
        } else if (mCurrentDrive.getDeviceMode() != DeviceMode.BTDeviceNonObd.ordinal()) {
            // Sums from the start index up to the slot before the end index, so the newest value
            // is not included. Example: 300 values of 0.5 m add 299 of them, 149.5 m, below 200,
            // so SameSpot.
            mGpsLastDistanceCheck = timeToUse;
            int i = mGpsDistanceStartIx;
            while(true) {
                int nextIx = (i + 1) % len;
                if (nextIx == mGpsDistanceEndIx) {
                    if (gpsEstimatedDistance < GPS_MIN_DISTANCE) {
                        start = timeToUse;
                        newRule = BreakRuleType.SameSpot;
                    } else {
                        start = 0;
                    }
                    break;
                }
                gpsEstimatedDistance += mGpsDistances[i];
                i = nextIx;
            }
        } else {
            start = 0;
        }

        JSONObject deviceDetails = mBTDevices.deviceConnected();

        // Plain-Bluetooth drives: LostConnection applies when no device is connected and either
        // activity recognition says not in a vehicle or the rule already was LostConnection. A
        // continuing LostConnection keeps its start; a new one starts now.
        if (this.mCurrentDrive.getDeviceMode() == DeviceMode.BTDeviceNonObd.ordinal() && (rule != BreakRuleType.LostConnection && deviceDetails == null && !mActReMa.isInVehicle() || rule == BreakRuleType.LostConnection && deviceDetails == null)) {
            start = (rule == BreakRuleType.LostConnection)?start:timeToUse;
            newRule = BreakRuleType.LostConnection;
        }

        return new Object[] { newRule, start };
    }

    /**
     * OBD break criteria for valid drives; returns {rule, start}. The criteria are checked in
     * order and a later match overrides an earlier one, so a lost connection wins over the rest.
     * Example: last ok sample at 1000 and now 1012 give IdleExceeded with start 1000.
     */
    private Object[] checkEndDuringObd() {

        BreakRuleType newRule = BreakRuleType.NoBreak;

        double timeToUse = SystemClock.elapsedRealtime() / 1000;

        // Sample times are compared with seconds since boot; when the last sample is more than 5
        // seconds old, the rpm and speed change markers are dropped, so a gap in the stream does
        // not count as unchanged values.
        if (this.mLastSample != null && this.mLastSample.getTimeSinceStartup() > 0
                && ((int) (timeToUse - this.mLastSample.getTimeSinceStartup())) > 5) {
            this.mLastRpmRuleSample = null;
            this.mLastSpeedRuleSample = null;
        }

        // the returned start is the time of the last checked sample

        /*** CRITERIA 1
         * idle exceeded if the last ok sample is more than 10 seconds old
         */
        double lastStart = 0;
        if (this.mLastOkSample != null && this.mLastOkSample.getTimeSinceStartup() > 0) {
            lastStart = this.mLastOkSample.getTimeSinceStartup();
            if (((int) (timeToUse - lastStart)) > 10) {
                newRule = BreakRuleType.IdleExceeded;
            }
        }

        /*** CRITERIA 2
         * same rpm exceeded if rpm is unchanged for more than 20 seconds and speed for more than 1 minute
         */
        if (this.mLastRpmRuleSample != null && this.mLastRpmRuleSample.getTimeSinceStartup() > 0
                && this.mLastSpeedRuleSample.getTimeSinceStartup() > 0) {
            // Example: rpm unchanged since 1000 and speed since 930, now 1025: 25 > 20 and 95 >
            // 60, so SameRpmExceeded with start 1000.
            lastStart = this.mLastRpmRuleSample.getTimeSinceStartup();
            int speedStart = (int) (timeToUse - this.mLastSpeedRuleSample.getTimeSinceStartup());

            if (((int) (timeToUse - lastStart)) > 20 && speedStart > 60) {
                newRule = BreakRuleType.SameRpmExceeded;
            }
        }

        /*** CRITERIA 3
         * zero exceeded if zero samples last for more than 3 seconds
         */
        if (this.mFirstZeroRuleSample != null && this.mFirstZeroRuleSample.getTimeSinceStartup() > 0) {
            // Example: first zero sample at 1000, now 1004: 4 > 3 gives ZeroExceeded.
            lastStart = this.mFirstZeroRuleSample.getTimeSinceStartup();
            if (((int) (timeToUse - lastStart)) > 3) {
                newRule = BreakRuleType.ZeroExceeded;
            }
        }

        /*** CRITERIA 4
         * connection lost while OBD is not completed
         */
        if (!this.mIsObdCompleted && this.mConnectionLostTime != 0) {
            // Starts at the time completion was lost, as recorded by notifyObdStep.
            newRule = BreakRuleType.LostConnection;
            lastStart = this.mConnectionLostTime;
        }

        return new Object[] { newRule, lastStart };
    }

    /**
     * Called once per second from storeSample on the worker. It picks the break rule for the
     * drive's mode and validity, times the break, and ends recording through stopObd(false) on the
     * main handler when the allowance runs out. Valid drives also roll over to a new chunk while
     * no break is active and get break broadcasts.
     */
    private void maybeEndCurrentDrive() {
        Date now = new Date();
        double timeToUse = SystemClock.elapsedRealtime() / 1000;
        BreakRuleType newRule = BreakRuleType.NoBreak;
        int breakTime = 0;
        double start = 0;
        // Validity selects the rules: an invalid drive counts as LostConnection from its own
        // start.
        boolean withUser = mCurrentDrive.getUserId() != null;

        // Read once, so the invalid-drive allowance below uses one value throughout.
        final boolean obdStarted = mIsObdStarted;

        if ((mDeviceMode == DeviceMode.NonObd) || (mDeviceMode == DeviceMode.BTDeviceNonObd)) {
            breakTime = (int) (timeToUse - mCurrentDrive.getTimeSinceStartup());
            // Non-OBD drives also end outright when the drive's age passes the app's non-OBD
            // timeout.
            if (breakTime > mApp.getNonObdTimeout()) {
                mFgMsgHandler.post(new Runnable() {
                    public void run() {
                        stopObd(false);
                    }
                });
                return;
            }
            // Only valid non-OBD drives use the GPS rules; the last rule and break start are
            // passed in so a running break keeps its start.
            if (withUser) {
                Object[] checks = checkEndDuringGps(mLastBreakRule, mLastBreakTime);
                newRule = (BreakRuleType) checks[0];
                start = (Double) checks[1];
            } else {
                newRule = BreakRuleType.LostConnection;
                start = mCurrentDrive.getTimeSinceStartup();
            }
        } else if (withUser) {
            Object[] checks = checkEndDuringObd();
            newRule = (BreakRuleType) checks[0];
            start = (Double) checks[1];
        } else { // not withUser
            newRule = BreakRuleType.LostConnection;
            start = mCurrentDrive.getTimeSinceStartup();
        }
        if(withUser) {
            if (newRule != BreakRuleType.NoBreak) {
                // The break clock starts at the rule's start on the first break tick and is kept
                // while any rule stays active, even if the rule changes.
                if (mLastBreakTime == 0) {
                    mLastBreakTime = start;
                }
                breakTime = (int) (timeToUse - mLastBreakTime);
                // Example: break since 1000, allowance 300, now 1301: 301 > 300 ends recording; at
                // 1100 the broadcast shows 200 seconds left.
                if (breakTime > mBreakWithinSeconds) {
                    mFgMsgHandler.post(new Runnable() {
                        public void run() {
                            stopObd(false);
                        }
                    });
                    return;
                }
                breakTime = mBreakWithinSeconds - breakTime;
            } else {
                // No break: the clock is cleared and the chunk length is checked.
                mLastBreakTime = 0;
                breakTime = 0;
                // check if the chunk interval is gone, in that case start a new drive
                int streamTime = (int) (timeToUse - mCurrentDrive.getTimeSinceStartup());
                // With no finished chunks waiting, a new chunk starts after mDriveDataInterval
                // seconds (300 by default); with chunks waiting, only after an hour.
                if (mNumFinishedDrives == 0 && streamTime > mDriveDataInterval
                        || mNumFinishedDrives > 0 && streamTime > 60 * 60) {
                    mLogService.logFile("Drive data chunk completed", true);
                    // The new chunk keeps the drive start of the first chunk, which the break-time
                    // alarm in storeSample measures from.
                    Date driveStartTime = mCurrentDrive.getDriveStartTime();
                    endCurrentDrive(false, "");
                    mCurrentDrive = newDrive(mActiveHead, mActiveExec, true, driveStartTime, now);
                }
            }
        } else {
            // Invalid drives: the clock starts at the drive's own start. After startObd they get
            // 15 minutes, otherwise the break allowance capped at 20 minutes.
            if (mLastBreakTime == 0) {
                mLastBreakTime = start;
            }
            int maxBreak = (obdStarted) ? 15 * 60 : mBreakWithinSeconds;
            if (maxBreak > 20*60) {
                maxBreak = 20*60;
            }
            breakTime = (int) (timeToUse - mLastBreakTime);
            breakTime = maxBreak - breakTime;
            // Example: OBD started, drive began at 1000, now 1901: 900 - 901 = -1, so recording
            // stops.
            if (breakTime < 0) {
                mFgMsgHandler.post(new Runnable() {
                    public void run() {
                        stopObd(false);
                    }
                });
                return;
            }
        }
        if(withUser) {
            // A rule change enables logging when a break begins and schedules logging off 60
            // seconds after it ends.
            if (newRule != mLastBreakRule) {
                if (newRule == BreakRuleType.NoBreak) {
                    startStopLogTimer();
                } else {
                    mLogService.setLogEnabled(true);
                }
            }
            if (newRule != BreakRuleType.NoBreak) {
                String message = "Break rule %d with seconds left %d";
                mLogService.logFile(String.format(message, newRule.ordinal(), breakTime), true);
            }
            // The broadcast shows the seconds left; while a break lasts the foreground handler
            // repeats it, first after 1250 ms and then every second.
            broadcastBreak(newRule, breakTime);
            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            if (newRule != BreakRuleType.NoBreak) {
                mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1250);
            }
            // Stored so the GPS check and the next comparison see this tick's rule; invalid drives
            // leave it unchanged.
            mLastBreakRule = newRule;
        }
    }



    /**
     * Folds one protocol sample into the averaging slots and the break-rule markers; does nothing
     * without an open drive.
     */
    private void processNewSample(SampleItem newSample, ProtocolManager activeProto) {

        if (this.mCurrentDrive == null) {
            return;
        }

        PidHead activePids = activeProto.getHead();
        // the drive keeps the values of the head's first ten PIDs
        for (int i = 0; i < activePids.getPids().size() && i < this.mValuePids.length; ++i) {
            PidBody activePid = activePids.getPids().get(i);
            Integer value = newSample.getPidValue(i);

            // A missing value on a PID marked usePreviousValue keeps the previous average; other
            // missing values let a pending reset empty the slot, so the next stored sample gets
            // null there.
            if (value == null) {
                if (!activePid.isUsePreviousValue()) {
                    checkResetObdValue(this.mValuePids[i]);
                }
            } else {
                checkResetObdValue(this.mValuePids[i]);
            }
            addObdValue(this.mValuePids[i], value);
        }

        // The delivering protocol's head and execution become the ones used for new chunks and the
        // speed alarm.
        this.mActiveHead = activeProto.getHead();
        this.mActiveExec = activeProto.getExec();

        // The first nonzero speed validates a drive: the connection sound plays, the drive gets
        // the user and PIDs, and the rpm and speed markers start at this sample.
        if (this.mCurrentDrive.getUserId() == null) {
            Integer speed = newSample.getSpeed();
            if (speed != null && speed != 0) {
                alertDriving();
                updateDrive(this.mCurrentDrive, true, this.mActiveHead, this.mActiveExec);
                this.mLastRpmRuleSample = newSample;
                this.mLastSpeedRuleSample = newSample;
            }
        }
        if (newSample.getRpm() != null && newSample.getSpeed() != null) {
            // A zero-rpm, zero-speed sample starts the zero run once; any other sample becomes the
            // last ok one and ends the run.
            if (newSample.getRpm() == 0 && newSample.getSpeed() == 0) {
                if (this.mFirstZeroRuleSample == null) {
                    this.mFirstZeroRuleSample = newSample;
                }
            } else {
                this.mLastOkSample = newSample;
                this.mFirstZeroRuleSample = null;
            }
            // The markers move only when the value changes, so they hold the time rpm or speed
            // last changed; while they are null nothing here sets them.
            if (this.mLastRpmRuleSample != null && this.mLastRpmRuleSample.getRpm() != null
                    && this.mLastRpmRuleSample.getRpm().intValue() != newSample.getRpm().intValue()) {
                this.mLastRpmRuleSample = newSample;
            }

            if (this.mLastSpeedRuleSample != null && this.mLastSpeedRuleSample.getSpeed() != null
                    && this.mLastSpeedRuleSample.getSpeed().intValue() != newSample.getSpeed().intValue()) {
                this.mLastSpeedRuleSample = newSample;
            }

        }
        this.mLastSample = newSample;
    }

    /**
     * Writes a drive chunk with its samples to drives/<start time>.txt in the app files directory
     * and returns the path.
     */
    private String writeDriveToDisk(DriveItem drive) throws IOException {
        File fileDir = new File(String.format("%s/%s/",
                        mContext.getFilesDir().getAbsolutePath(), "drives"));
        if (!fileDir.exists())
            fileDir.mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
        String fileName = String.format("%s/%s.txt",
                fileDir.getAbsoluteFile(), sdf.format(drive.getStartTime()));
        // writeToFileVer4 reads the chunk's rows from the database.
        drive.writeToFileVer4(fileName, mVehicleDb);
        return fileName;
    }

    /**
     * Persists deviceId as DeviceUsed and uploads it on a background thread; without an auth token
     * nothing is stored. Success sets mDeviceUploaded and broadcasts a device update; failures are
     * only printed.
     */
    private void setFixedDevice(final int deviceId) {
        final String authToken = mApp.getAuthToken();
        if (authToken == null)
            return;
        mFixedDevice = lookupDevice(deviceId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("DeviceUsed", deviceId);
        ed.commit();

        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                DriveService svc = new DriveService(OBDService.this, authToken);
                try {
                    svc.updateDeviceItem(deviceId);
                    mDeviceUploaded = true;
                    broadcastDeviceUpdate();
                } catch (WebServiceException e) {
                    e.printStackTrace();
                }
            }
        });
        thr.start();
    }

    /**
     * Writes the device upload status and the execution description to the debug log.
     */
    public void dumpExecution() {
        StringBuilder sb = new StringBuilder();
        String uploadStatus;
        if (mFixedDevice != null)
            uploadStatus = mDeviceUploaded
                    ? String.format("Device %d uploaded OK.", mFixedDevice.getComputerId())
                    : String.format("Device %d upload failed (or not done).", mFixedDevice.getComputerId());
        else
            uploadStatus = "No device connected.";
        sb.append(String.format("%s\r\n", uploadStatus));
        if (mObdExec != null)
            sb.append(mObdExec.toString());
        Log.d("OBDService", sb.toString());
    }

    /**
     * RESULT_OK is -1, so the worker's askedForPermission(-1) takes this branch: permissions count
     * as done, location updates start and managers are re-evaluated with Force. A cancel changes
     * nothing.
     */
    public void askedForPermission(int resultCode) {
        switch (resultCode) {
        case Activity.RESULT_OK:
            setPermissionsDone(true);
            mWorker.newUpdateLocationService();
            updateServiceMode(StartObdMode.Force);
            break;
        case Activity.RESULT_CANCELED:
            break;
        }
    }

    /********************************************************************
     * Notifications
     ********************************************************************/

    @SuppressWarnings("deprecation")
    private boolean isSameDay(Date dateA, Date dateB) {
        // Compares year, month and day in the default time zone.
        Calendar calA = Calendar.getInstance();
        calA.setTime(dateA);
        Calendar calB = Calendar.getInstance();
        calB.setTime(dateB);

        return
            (calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR))
            && (calA.get(Calendar.MONTH) == calB.get(Calendar.MONTH))
            && (calA.get(Calendar.DAY_OF_MONTH) == calB.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Plays the connection sound when a drive becomes valid and drive audio is on. For app id 100
     * the sound plays only when the app's malk equals one fixed value. Failures, such as
     * MediaPlayer.create returning null, are caught and printed.
     */
    private void alertDriving() {
        try {
            int sound = R.raw.enerfy_connection;
            if (mApp.getAppId() == 100) {
                sound = 0;
                String malk = mApp.getMalk();
                if (malk != null) {
                    if (malk.equals("27044216-54e6-47b7-baef-0fa4b2344942"))
                        sound = R.raw.enerfy_connection;
                }
            }
            if ((sound != 0) && mDriveAudioActive) {
                // play audio
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), sound);
                mMediaPlayer.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the break-time notification once per drive while the alarm is enabled and broadcasts
     * OBD_alert_info with noteType 1. A missing language text gives an empty message.
     */
    private void alertBreakTime() {
        if (!mAlarmBreakTimeEnabled) return;
        if (mAlarmBreakTimeAlerted) return;
        mAlarmBreakTimeAlerted = true;

        Intent notificationIntent = new Intent(this, WebViewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject obj = mApp.getLanguageTexts();
        String notificationText = "";
        try {
            notificationText = obj.getString("Alert_BreakTimeText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
            .setContentTitle("Enerfy")
            .setContentText(notificationText)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.icon_note)
            .setTicker("Enerfy")
            .setVibrate(new long[]{500, 500, 500, 500, 500})
            .setWhen(when)
            .build();
        mNoteMgr.notify(NOTIFICATION_BREAK_TIME, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 1);
        sendBroadcast(alertIntent);
    }

    /**
     * Removes the notification and rearms the alert; acts only after an alert was shown.
     */
    private void cancelAlertBreakTime() {
        if (!mAlarmBreakTimeAlerted) return;
        mNoteMgr.cancel(NOTIFICATION_BREAK_TIME);
        mAlarmBreakTimeAlerted = false;
    }

    /**
     * Same pattern for the max-speed alarm with noteType 2; the threshold is checked in
     * storeSample.
     */
    private void alertMaxSpeed() {
        if (!mAlarmMaxSpeedEnabled) return;
        if (mAlarmMaxSpeedAlerted) return;
        mAlarmMaxSpeedAlerted = true;

        Intent notificationIntent = new Intent(this, WebViewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject obj = mApp.getLanguageTexts();
        String notificationText = "";
        try {
            notificationText = obj.getString("Alert_MaxSpeedText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when)
                .build();
        mNoteMgr.notify(NOTIFICATION_MAX_SPEED, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 2);
        sendBroadcast(alertIntent);
    }

    private void cancelAlertMaxSpeed() {
        if (!mAlarmMaxSpeedAlerted) return;
        mNoteMgr.cancel(NOTIFICATION_MAX_SPEED);
        mAlarmMaxSpeedAlerted = false;
    }

    /**
     * High-division alert from the partial result, noteType 3; it has no enable setting and shows
     * once until cancelled.
     */
    private void alertHighDivision() {
        if (mAlarmHighDivisionAlerted) return;
        mAlarmHighDivisionAlerted = true;

        Intent notificationIntent = new Intent(this, WebViewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject obj = mApp.getLanguageTexts();
        String notificationText = "";
        try {
            notificationText = obj.getString("Alert_HighDivisionText");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when)
                .build();
        mNoteMgr.notify(NOTIFICATION_HIGH_DIVISION, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 3);
        sendBroadcast(alertIntent);
    }

    private void cancelHighDivision() {
        if (!mAlarmHighDivisionAlerted) return;
        mNoteMgr.cancel(NOTIFICATION_HIGH_DIVISION);
        mAlarmHighDivisionAlerted = false;
    }

    /**
     * High-usage alert, noteType 4. The amount is rounded to whole units and put in place of
     * [amount]: 12.6 gives 13, and zero or less gives an empty string.
     */
    private void alertHighUsage(double usageLiters) {
        if (mAlarmHighUsageAlerted) return;
        mAlarmHighUsageAlerted = true;

        Intent notificationIntent = new Intent(this, WebViewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject obj = mApp.getLanguageTexts();
        String notificationText = "";
        try {
            notificationText = obj.getString("Alert_HighUsageText");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String usage = usageLiters > 0 ? String.format("%.0f", usageLiters) : "";
        String formattedText = notificationText.replace("[amount]", usage);

        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(formattedText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when)
                .build();
        mNoteMgr.notify(NOTIFICATION_HIGH_USAGE, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 4);
        sendBroadcast(alertIntent);
    }

    private void cancelHighUsage() {
        if (!mAlarmHighUsageAlerted) return;
        mNoteMgr.cancel(NOTIFICATION_HIGH_USAGE);
        mAlarmHighUsageAlerted = false;
    }

    /**
     * Shows the drive-not-started notification at most once per calendar day, with noteType 5.
     */
    private void alertDriveNotStarted() {
        /* Make sure we do not alert multiple messages on same day */
        if (mAlarmDriveNotStartedTime != null) {
            Date now = new Date();
            if (isSameDay(mAlarmDriveNotStartedTime, now)) return;
        }

        // Without a language text no alert is shown and the day is not recorded, so a later call
        // can try again.
        JSONObject obj = mApp.getLanguageTexts();
        String notificationText;
        try {
            notificationText = obj.getString("Alert_DriveNotStarted");
        } catch (JSONException e) {
            return;
        }
        setAlarmDriveNotStartedTime(new Date());

        Intent notificationIntent = new Intent(this, WebViewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis();
        Notification notification = new Notification.Builder(this)
                .setContentTitle("Enerfy")
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon_note)
                .setTicker("Enerfy")
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setWhen(when)
                .build();
        mNoteMgr.notify(NOTIFICATION_DRIVE_NOT_STARTED, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 5);
        sendBroadcast(alertIntent);
    }

    /********************************************************************
     * Event handlers
     ********************************************************************/
    public void updateStartupCountdown() {
        // While a break rule is active the method returns before rescheduling, which ends the
        // countdown loop.
        if (mLastBreakRule != BreakRuleType.NoBreak) return;
        // Example: countdown started at 1000; at 1030 it broadcasts 60 seconds left, and at 1091
        // it calls startObd(Restart), which restarts the countdown when logged in.
        int sinceStart = (int)(SystemClock.elapsedRealtime() / 1000 - mStartupStartTime);
        int startupTime = STARTUP_MAX_TIME_SECONDS;
        if (sinceStart > startupTime)
            startObd(StartObdMode.Restart);
        else
            broadcastBreak(BreakRuleType.Startup, startupTime - sinceStart);
        // Reschedules itself one second later on the foreground handler.
        mFgMsgHandler.removeMessages(MSG_BROADCAST_STARTUP_COUNTDOWN);
        mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_STARTUP_COUNTDOWN, 1000);
    }

    /**
     * Cancels the pending countdown tick and marks the countdown stopped.
     */
    private void stopStartupCountdown() {
        mFgMsgHandler.removeMessages(MSG_BROADCAST_STARTUP_COUNTDOWN);
        mStartupStartTime = 0;
    }

    /**
     * Records the start and broadcasts the first value at once; updateStartupCountdown normally
     * replaces the tick scheduled here with its own.
     */
    private void startStartupCountdown(){
        mStartupStartTime = SystemClock.elapsedRealtime() / 1000;

        mFgMsgHandler.removeMessages(MSG_BROADCAST_STARTUP_COUNTDOWN);
        mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_STARTUP_COUNTDOWN, 1000);
        updateStartupCountdown();
    }

    /**
     * Turns logging off one minute from now through MSG_STOP_LOG, replacing an earlier pending
     * request.
     */
    private void startStopLogTimer() {
        mBgMsgHandler.removeMessages(MSG_STOP_LOG);
        mBgMsgHandler.sendEmptyMessageDelayed(MSG_STOP_LOG, STOP_LOG_MS);
    }

    /* Updates the completion state from the last OBD step and broadcasts it. */
    private void notifyObdStep() {
        // Completion rules: GPS-only mode keeps its value, Electric needs only the network step at
        // its maximum, and the other modes need both steps at their maximums, with a maximum of 0
        // meaning not complete. Example: network 3 of 3 and protocol 4 of 5 is not complete.
        double now = SystemClock.elapsedRealtime() / 1000;

        boolean wasCompleted = mIsObdCompleted;
        if (mDeviceMode != DeviceMode.NonObd) {
            if (mDeviceMode == DeviceMode.Electric) {
                mIsObdCompleted = mLastNetStep >= mLastMaxNetStep;
            } else {
                if ((mLastMaxNetStep > 0) && (mLastMaxPclStep > 0))
                    mIsObdCompleted =
                            (mLastNetStep >= mLastMaxNetStep) &&
                            (mLastPclStep >= mLastMaxPclStep);
                else
                    mIsObdCompleted = false;
            }
        }

        // On a change, gaining completion stops the countdown and schedules logging off; losing it
        // enables logging and records the loss time used by the LostConnection rule.
        if (mIsObdCompleted != wasCompleted) {
            if (mIsObdCompleted) { // Recovering after lost connection
                stopStartupCountdown();
                startStopLogTimer();
                mConnectionLostTime = 0;
                mIsGpsCompleted = false;
            } else { // Lost connection
                mLogService.setLogEnabled(true);
                mConnectionLostTime = now;
            }
        }
        String stepLog = String.format("ObdStep deviceMode=%d, netStep=%d, maxNetStep=%d, pclStep=%d, maxPclStep=%d, completed=%b",
                mDeviceMode.ordinal(), mLastNetStep, mLastMaxNetStep, mLastPclStep, mLastMaxPclStep, mIsObdCompleted);
        mLogService.logFile(stepLog, false);
        // Broadcasts on every call, changed or not.
        broadcastStep(mDeviceListLoaded, mLastEventDevice, mTryCount, mLastNetStep, mLastMaxNetStep, mLastPclStep, mLastMaxPclStep, mIsObdCompleted);
    }

    /**
     * Reads UTF-8 text line by line, ending each line with a newline, and closes the stream even
     * when reading fails.
     */
    protected String convertStreamToString(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null)
                sb.append(line + "\n");
        } finally {
            try { is.close(); } catch (IOException ioe) {}
        }
        return sb.toString();
    }

    /**
     * Parses device-list JSON into an OBDExecution; null on a read or parse error. If several
     * devices share mUsedDeviceId, the last of them is moved.
     */
    private OBDExecution loadObdExecFromStream(InputStream is) {
        String json = null;
        try { json = convertStreamToString(is); } catch (IOException ioe) {}
        if (json == null) {
            return null;
        }

        Log.d("OBDService", String.format("OBD json: %s",json));
        OBDExecution exec = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            exec = new OBDExecution();
            exec.readFromJson(jsonObj);
        } catch (JSONException e) {
        }
        if (exec == null)
            return null;

        /* Set fixed device as first in DeviceList from previous connection */
        DeviceItem fixedComputer = null;
        for (DeviceItem computer : exec.getComputers()) {
            if (computer.getComputerId() == mUsedDeviceId)
                fixedComputer = computer;
        }
        if (fixedComputer != null) {
            ArrayList<DeviceItem> updComputers = new ArrayList<DeviceItem>();
            updComputers.addAll(exec.getComputers());
            updComputers.remove(fixedComputer);
            updComputers.add(0, fixedComputer);
            exec.setComputers(updComputers);
        }

        return exec;
    }

    /**
     * null when the file is missing or unreadable.
     */
    private OBDExecution loadObdExecFromFile(String file) {
        OBDExecution exec = null;
        try {
            InputStream is = new FileInputStream(file);
            try {
                exec = loadObdExecFromStream(is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
        }
        return exec;
    }

    /**
     * Re-enables paired devices, clears a manual stop and re-evaluates the service mode.
     */
    public void loggedIn() {
        mBTDevices.changeDisabled(false);
        mObdManualStopped = false;
        updateServiceMode(OBDService.StartObdMode.Default);
    }

    /**
     * Disables paired devices and ends the drive on the worker; the reason loggedOut keeps
     * managers from restarting.
     */
    public void loggedOut() {
        mBTDevices.changeDisabled(true);
        mBgMsgHandler.post(new Runnable() {
           public void run() {
               endCurrentDrive(true, "loggedOut");
           }
        });
    }

    /**
     * Tries the downloaded device list first, then the list bundled as a raw resource; null if
     * both fail.
     */
    public OBDExecution loadObdExecution() {
        OBDExecution exec = loadObdExecFromFile(mObdExecFileName);
        if (exec != null) return exec;

        Resources r = getResources();
        try {
            InputStream is = r.openRawResource(R.raw.obd);
            try {
                exec = loadObdExecFromStream(is);
            } finally {
                is.close();
            }
        } catch (IOException ioe) {
        }
        return exec;
    }

    /**
     * Same file-then-resource order, returning the raw JSON; throws JSONException when the text
     * does not parse.
     */
    public JSONObject loadObdExecutionJson() throws JSONException {
        String json = null;

        FileInputStream file;
        try {
            file = new FileInputStream(mObdExecFileName);
            try {
                json = convertStreamToString(file);
            } finally {
                file.close();
            }
        } catch (IOException ex) { }

        if (json == null) {
            Resources r = getResources();
            try {
                InputStream is = r.openRawResource(R.raw.obd);
                try {
                    json = convertStreamToString(is);
                } finally {
                    is.close();
                }
            } catch (IOException ioe) { }
        }
        if (json == null)
            return null;

        JSONObject jsonObj = new JSONObject(json);
        return jsonObj;
    }

	/**
	 * Body of the worker thread: it owns a Looper, the background handler and the location client
	 * and request, and switches location updates between stopped, significant-changes and
	 * every-second modes as drives start and end.
	 */
	private class WorkerLooper implements Runnable {
	    /**
	     * Fused-location results, delivered on the looper that requested updates.
	     */
	    private final LocationCallback mLocationCallback = new LocationCallback() {
	        @Override
	        public void onLocationResult(LocationResult locationResult) {
	            if (locationResult.getLastLocation() != null) {
	                // The location is copied and also becomes the pending sample location.
	                mLastLocation = new Location(locationResult.getLastLocation());
                    mLastSampleLocation = mLastLocation;
                    if (mLastStartLocation == null)
                        mLastStartLocation = mLastLocation;
                    // Each new location may validate a plain-Bluetooth drive or trigger the
                    // not-started alert.
                    checkStartLocation();
                    // 1: significant changes only
                    if (mLocationServiceMode == 1) {
                        mLogService.logFile("Significant location update triggered", true);
                        mExternalTryLogin = true;
                        // In significant-changes mode a new location re-enables the external login
                        // attempt and re-evaluates the location mode, which can switch to
                        // every-second updates.
                        updateLocationService();
                        handleBTChanges();
                    }
                } else {
                    // A result without a location clears mLastLocation but leaves a pending sample
                    // location in place.
                    mLastLocation = null;
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                Log.d("OBDService", locationAvailability.toString());
            }
        };

        /**
         * LocationManager listener with the same handling as the fused callback.
         */
        private final LocationListener mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLastLocation = new Location(location);
                mLastSampleLocation = mLastLocation;
                if (mLastStartLocation == null)
                    mLastStartLocation = mLastLocation;
                checkStartLocation();
                // 1: significant changes only
                if (mLocationServiceMode == 1) {
                    mLogService.logFile("Significant location update triggered", true);
                    mExternalTryLogin = true;
                    updateLocationService();
                    handleBTChanges();
                }
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {}
            @Override
            public void onProviderEnabled(String s) {}
            @Override
            public void onProviderDisabled(String s) {}
        };

	    /**
	     * Created in run on the worker thread.
	     */
	    private FusedLocationProviderClient mLocationClient;
	    private LocationRequest mLocationRequest;
	    private LocationManager mLocation;

	    private BluetoothAdapter mBluetoothAdapter;
	    /**
	     * Validates an unvalidated plain-Bluetooth drive once activity recognition reports a
	     * vehicle or it has travelled more than 200 m, then refreshes location and status.
	     */
	    private void checkGpsStart() {
	        // check if GPS should be started now
	        if (mDeviceMode == DeviceMode.BTDeviceNonObd
	                && mCurrentDrive != null && mCurrentDrive.getUserId() == null
	                && (mActReMa.isInVehicle() || mTravelDistance > MIN_TRAVEL_DISTANCE)) {
	            updateDrive(mCurrentDrive, true, null, null);
	            updateLocationService();
	            broadcastBTStatusUpdates();
	        }
	    }

	    /**
	     * With no drive running, alerts when Bluetooth is off, or when it is on and a drive
	     * already stopped today; Bluetooth on with no drive stopped today gives no alert.
	     */
	    private void checkStartedDrive() {
            boolean bluetoothOn = false;
            boolean driveStoppedSame = false;

            // first check if no drive has been started
            if (mCurrentDrive == null && mBluetoothAdapter != null) {
                bluetoothOn = mBluetoothAdapter.isEnabled();
                if (mLastDriveStopTime != null) {
                    driveStoppedSame = isSameDay(mLastDriveStopTime, new Date());
                }
                if ((bluetoothOn && driveStoppedSame) || !bluetoothOn) {
                    alertDriveNotStarted();
                }
            }
        }


        private void checkStartLocation() {
	        checkGpsStart();
	        checkStartedDrive();
        }


		/**
		 * Sets the request for significant changes (interval 0, 500 m displacement) or for
		 * one-second updates (no displacement), records the mode and re-requests updates; the
		 * priority stays high accuracy.
		 */
		private void doUpdateLocationService(boolean significantOnly) {
            boolean gpsPresent = mLocation.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean driveActive = (mCurrentDrive != null);
			// Intervals and distances : 500 -> 500m, 1000 -> 1s
			int updateInterval = 0;
			int updateDistance = 0;
			if (significantOnly) {
				updateInterval = 0;
				updateDistance = 500;
            } else {
			    updateInterval = GPS_UPDATE_INTERVAL1_MS;
			    updateDistance = 0;
            }
			mLogService.logFile(String.format("doUpdateLocationService, driveActive %b, gpsEnabled %b, significantOnly %b, gpsInterval %d, gpsDistance %d",
                    driveActive, gpsPresent, significantOnly, updateInterval, updateDistance), true);

			// update to new values
			mLocationRequest.setInterval(updateInterval);
			mLocationRequest.setSmallestDisplacement(updateDistance);
            // 1: significant changes only, 2: listening with best accuracy
            mLocationServiceMode = significantOnly ? 1 : 2;
			// restart listening for the new values
			mStartLocation.run();
        }
		
	    /**
	     * Requests updates on the calling thread's looper; requesting again with the same callback
	     * replaces the previous request. A failure is logged and retried on the worker every 10
	     * seconds while the mode is not 0.
	     */
	    private Runnable mStartLocation = new Runnable() { 
        	public void run() {
                // failure listener schedules a retry
                Task<Void> locUpdate = mLocationClient.requestLocationUpdates(
                        mLocationRequest, mLocationCallback, Looper.myLooper());
                locUpdate.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("OBDService", "It was a success");
                        mLogService.logFile("Location updates started!", true);
                    }
                });

                locUpdate.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        mLogService.logFile("Location updates failed to start!", true);
                        // 0: location service stopped
                        if (mLocationServiceMode != 0) {
                            mBgMsgHandler.postDelayed(mStartLocation, 10000);
                        }
                    }
                });
        	}        	
        };

		/**
		 * Removes the callback's updates; the mode becomes 0 only if removal did not throw, which
		 * also stops further failure retries.
		 */
		private void stopLocationService() {
			try {
				mLogService.logFile("stopLocationService", true);
				mLocationClient.removeLocationUpdates(mLocationCallback);
                mLocationServiceMode = 0;
            }	
			catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Picks the location mode: every-second updates while a user is logged in and a drive is
		 * open or an external drive is being looked for; otherwise significant changes for
		 * external apps, or no updates. Looking for an external drive also restarts activity
		 * polling and schedules its own end after 15 minutes.
		 */
		private void oldUpdateLocationService() {
            boolean newDriveNeeded = mApp.isExternalApp() && mExternalTryLogin && !mExternalDrive;
            if (newDriveNeeded) {
                mActReMa.resetDetectionInterval();
                mActReMa.activityPollingStart();
            }
            // Each branch acts only when the mode differs, so repeated calls do not re-request
            // updates.
            if (mApp.getUserId() != 0 && (mCurrentDrive != null || newDriveNeeded)) {
                // 2: listening with best accuracy
                if (mLocationServiceMode != 2) {
					mLogService.logFile("GPS accuracy changed to Best", true);
                    doUpdateLocationService(false);
					if (newDriveNeeded) {
						// 15 minutes
						mBgMsgHandler.sendEmptyMessageDelayed(MSG_STOP_EXTERNAL_LOCATION, STOP_EXTERNAL_LOCATION_MS);
					}
				}
			} else {
					if (mApp.isExternalApp()) {
					// If not longer active drive, also external app in high accuracy, switch to low accuracy mode.
					if (mLocationServiceMode != 1) {
						mLogService.logFile("GPS now only using significant changes again", true);
						doUpdateLocationService(true);
                    }
				} else {
                    // Stop GPS listener if drive stopped.
                    if (mLocationServiceMode != 0) {
                        mLogService.logFile("GPS now stopped", true);
                        stopLocationService();
                    }
                }
			}
		}

        /**
         * In the new permission mode nothing changes until permissions are done.
         */
        private void newUpdateLocationService() {
		    if (!mPermissionsDone) {
		        return;
            }

            oldUpdateLocationService();
        }

		/**
		 * Runs on the calling thread, which may be the main thread or the worker.
		 */
		private void updateLocationService() {
		    if (mApp.getNewPermissionMode()) {
		        newUpdateLocationService();
            } else {
		        oldUpdateLocationService();
            }
		}

        /**
         * True when the app was updated after its first install, that is when the two package
         * times differ.
         */
        public boolean isInstallFromUpdate() {
		    try {
		        PackageInfo pi = getPackageManager().
                        getPackageInfo(getPackageName(), 0);
		        if (pi.firstInstallTime != getPackageManager().
                        getPackageInfo(getPackageName(), 0).lastUpdateTime)
		            return true;
            } catch (PackageManager.NameNotFoundException e) {
		        e.printStackTrace();
		        return false;
            }
		    return false;
        }

        /**
         * Each handler re-arms its own message, so these single sends start repeating loops:
         * upload check every second, downloads every minute, purging every two minutes, a sample
         * every second, and for external apps a last-partial poll every 10 seconds.
         */
        public void startObdTimers() {
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_CHECK_UPLOAD, UPLOAD_INTERVAL_MS);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FILES, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_PURGE_FILES, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_STORE_SAMPLE, STORE_SAMPLE_INTERVAL_MS);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
            }
        }

		/**
		 * Removes the pending timer messages; since each handler re-arms only when it runs, the
		 * loops stop.
		 */
		public void stopObdTimers() {
            mBgMsgHandler.removeMessages(MSG_CHECK_UPLOAD);
            mBgMsgHandler.removeMessages(MSG_DOWNLOAD_FILES);
            mBgMsgHandler.removeMessages(MSG_PURGE_FILES);
            mBgMsgHandler.removeMessages(MSG_STORE_SAMPLE);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.removeMessages(MSG_LAST_PARTIAL);
                mBgMsgHandler.removeMessages(MSG_STOP_EXTERNAL_LOCATION);
            }
        }

	    /**
	     * Looper.prepare comes first so the handler binds to this thread. Location setup precedes
	     * the permission check, which may start updates through askedForPermission. Networks and
	     * the open drive are set up before signalling ready; then the loop runs until
	     * obdThreadStop quits it, after which location updates are removed.
	     */
	    public void run() {
			Looper.prepare();

			mBgMsgHandler = new BackgroundMsgHandler();

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			mLocation = (LocationManager) getSystemService(LOCATION_SERVICE);
            mLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            // Create the location request to start receiving updates
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(GPS_UPDATE_INTERVAL1_MS);
            mLocationRequest.setSmallestDisplacement(0);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // after the location client and request exist: the permission path starts location updates
            if (isInstallFromUpdate() && mApp.getNewPermissionMode() && !mPermissionsDone &&
                    ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ||
                            ContextCompat.checkSelfPermission(mContext,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // -1 is Activity.RESULT_OK; an updated install that already holds location
                // permission is treated as having finished the permission flow.
                askedForPermission(-1);
            }

			// Any scan message sent here is handled once the loop starts.
			startNetworks();

			// Ends stale drives and reopens an unfinished one before the waiting thread continues.
			endOrOpenCurrentDrive();

			// wake up threads waiting for the worker to be ready
			synchronized (mWorkerLoopSync) {
				mWorkerReady = true;
				mWorkerLoopSync.notifyAll();
			}
			
			Looper.loop();

            // cleanup location subscription
            stopLocationService();
		}
	    
	    
	}

    /**
     * Stores a distance in the ring buffer, dropping the oldest one once 300 are held
     */
    private void updateGpsDistances(double distance) {
        // Negative distances are stored as 0 and others are rounded: 13.4 becomes 13. With 300
        // values buffered, both indexes advance so the oldest value drops out.
        double value = 0.0;
        if (distance > 0.0) {
            value = 1.0 * distance;
        }
        int length = mGpsDistances.length;
        int count = mGpsDistanceStartIx > mGpsDistanceEndIx
                ? length - mGpsDistanceStartIx + mGpsDistanceEndIx
                : mGpsDistanceEndIx - mGpsDistanceStartIx;
        if (count >= GPS_CHECK_LAST_SECONDS) {
            mGpsDistances[mGpsDistanceEndIx] = (int) Math.round(value);
            mGpsDistanceStartIx = (mGpsDistanceStartIx + 1) % length;
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % length;
        } else {
            mGpsDistances[mGpsDistanceEndIx] = (int) Math.round(value);
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % length;
        }
    }

	/**
	 * Schedules the next last-partial poll for external apps, or cancels pending ones otherwise.
	 */
	public void updateExternalTimer() {
        if (mApp.isExternalApp()) {
            mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
        } else {
            mBgMsgHandler.removeMessages(MSG_LAST_PARTIAL);
        }
    }

    /**
     * Public entry to the worker's location update; it runs on the caller's thread.
     */
    public void updateLocationService() {
		mWorker.updateLocationService();
	}

	/**
	 * Receives the control, Bluetooth and activity broadcasts registered in onStartCommand.
	 */
	private class InfoReceiver extends BroadcastReceiver {

		/**
		 * foreground true re-enters foreground mode and anything else leaves it; both are logged
		 * as state actions.
		 */
		private void handleObdControl(Intent intent) throws JSONException {
			if (intent.getBooleanExtra("foreground", false)) {
				mStateLogService.logWithAction(StateLogService.LogAction.ACTION_SERVICE_FOREGROUND);
				setForegroundService(0, 0);    		
			} else {
				mStateLogService.logWithAction(StateLogService.LogAction.ACTION_SERVICE_BACKGROUND);
				undoForegroundService();
			}
		}

		public InfoReceiver() {}

		/**
		 * Dispatches on the action. An activity change during a valid drive sets the exitVehicle
		 * marker to the latest sample when the user is no longer in a vehicle, or clears it with
		 * -1 when in one, then re-checks devices and reports status.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            Log.d("OBDService", "InfoReceiver onReceive: " + intent.getAction());

			try {

				if (intent.getAction().equals("eu.brineto.intent.OBD_CONTROL")) {
					handleObdControl(intent);
				} else if (action.equals("eu.brineto.intent.BT_HANDLE_DRIVE") ||
						action.equals("eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE")) {
					handleBTChanges();					
				} else if (action.equals("eu.brineto.intent.ACTIVITY_EVENT_CHANGE")) {
                    if (mCurrentDrive != null && mCurrentDrive.getUserId() != null) {
                        setLastKnownLocationSampleId("exitVehicle", mActReMa.isInVehicle() ? -1 : mLatestRowId);
                    }
					handleBTChanges();
					broadcastBTStatusUpdates();
				}

			} catch(JSONException e){
				e.printStackTrace();
			}

		}

	}

    /**
     * Clears the manager-stopped flag, re-checks Bluetooth and, when no drive is open, starts the
     * listed protocol managers again on the worker.
     */
    private void startManagersAll() {
	    mLogService.logFile("startManagersAll", true);
        mApp2CarManagerStopped = false;
        handleBTChanges();

        if (mCurrentDrive == null) {
            // start all protocol managers on the background handler
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ProtocolManager pmx : mProtocolMgrs) {
                        pmx.start();
                    }
                }
            });
        }
    }

	/**
	 * Stops all protocol managers on the worker but keeps them listed, and leaves Bluetooth
	 * handling active.
	 */
	private void stopManagersExceptApp2Car() {
	    mLogService.logFile("stopManagersExceptApp2Car", true);
        mApp2CarManagerStopped = false;
        handleBTChanges();

        // stop all protocol managers on the background handler
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ProtocolManager pmx : mProtocolMgrs) {
                    pmx.stop(true);
                }
            }
        });
    }

	/**
	 * Sets mApp2CarManagerStopped before handleBTChanges, so that call returns at once and
	 * Bluetooth changes are ignored until startManagersAll; the other managers stop on the worker.
	 */
	private void stopManagersExcept(final ProtocolManager keptManager) {
	    mLogService.logFile("stopManagersExcept", true);
        mApp2CarManagerStopped = true;
        handleBTChanges();
        // stop all managers besides keptManager on the background handler
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ProtocolManager pmx : mProtocolMgrs) {
                    if (pmx != keptManager) {
                        pmx.stop(true);
                    }
                }
            }
        });
    }

    /**
     * Builds the Bluetooth status: activity, connected device, drive validity
     * and progress towards a valid drive in percent
     */
    public JSONObject getBTStatusUpdate() {
        // progressValidDrive is travel as a percentage of 200 m, capped at 100: 150 m gives
        // round(75.0) = 75.
        JSONObject juTmp = new JSONObject();
        long validDrive =  Math.round(mTravelDistance / MIN_TRAVEL_DISTANCE * 100);
        if (validDrive > 100) {
            validDrive = 100;
        }

        try {
            juTmp.put("inVehicle", mActReMa.isInVehicle());
            juTmp.put("currentActivity", mActReMa.getCurrentActivityGeneralized());
            juTmp.put("connectedDevice", mBTDevices.deviceConnected());
            juTmp.put("validDrive", (mCurrentDrive != null && mCurrentDrive.getUserId() != null));
            juTmp.put("progressValidDrive", validDrive);
        } catch (JSONException e) {
            Log.d("OBDService", "getBTStatusUpdate", e);
        }
        return juTmp;
    }


    /**
     * Same status as getBTStatusUpdate as intent extras; connectedDevice is a JSON string and is
     * only added while a device is connected.
     */
    private void broadcastBTStatusUpdates() {
        JSONObject connectedDevState = mBTDevices.deviceConnected();
        Intent intent = new Intent("eu.brineto.intent.BT_STATUS_UPDATE");
        // distance passed to normalize distance 200m to 100%
        long validDrive =  Math.round(mTravelDistance / MIN_TRAVEL_DISTANCE * 100);
        if (validDrive > 100) {
            validDrive = 100;
        }
        intent.putExtra("inVehicle", mActReMa.isInVehicle());
        intent.putExtra("currentActivity", mActReMa.getCurrentActivityGeneralized());
        if (connectedDevState != null) {
            intent.putExtra("connectedDevice", connectedDevState.toString());
        }
        intent.putExtra("validDrive", (mCurrentDrive != null && mCurrentDrive.getUserId() != null));
        intent.putExtra("progressValidDrive", validDrive);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        // Sent through the application context, restricted to the app's package.
        getApplication().sendBroadcast(intent);
    }

    //creates Location class fake provider. Provides new fake location every 1 second (by default)

    public class FakeLocationProvider
    {

        /**
         * Test location provider that publishes a location every frequency milliseconds, stepping
         * alternately north and east. It uses the LocationManager test-provider calls, which
         * require the app to be allowed to mock locations.
         */
        public static final String FAKE_PROVIDER_NAME = "FakeLocationProvider";

        private static final String TAG = "FakeLocationProvider";



        private int frequency=1000;//1 sec, frequency of location updates



        private double stepSize=0.00002;//some displacement step

        /**
         * Starting position in degrees, changed by stepSize on each call.
         */
        private double currentLat=53.345205;

        private double currentLong=83.687697;

        private boolean nextStepUp=true;

        private LocationManager lm;

        private Handler handler;

        private LocationListener ll;

        private Runnable timerTask;


        /**
         * Registers and enables the provider, tolerating one that already exists, and publishes
         * the first location. The Handler binds to the constructing thread, which must have a
         * Looper.
         */
        public FakeLocationProvider(LocationManager lmPtr)
        {

            lm=lmPtr;

            try

            {

                lm.addTestProvider(FAKE_PROVIDER_NAME, false, false, false, false, true, true, true, Criteria.POWER_LOW, 1);

            }

            catch (IllegalArgumentException e)

            {

                Log.w(TAG, "fake provider is already added");

            }



            lm.setTestProviderEnabled(FAKE_PROVIDER_NAME, true);//enables provider

            //set status

            lm.setTestProviderStatus(FAKE_PROVIDER_NAME, LocationProvider.AVAILABLE, null,System.currentTimeMillis());


            //this will be the place where new locations provided. it will provide next position each frequency milliseconds



            handler=new Handler();

            timerTask = new Runnable()

            {

                @Override

                public void run()

                {

                    nextLocation();

                }

            };

            // Starts the loop: each nextLocation schedules the next one.
            nextLocation();

        }//FakeLocationProvider



        /**
         * Builds a location at the current position with 1 m accuracy, publishes it as the
         * provider's location and schedules the next call.
         */
        public void nextLocation()

        {

            //move alternately north and east

            Location loc=new Location(FAKE_PROVIDER_NAME);



            //movement:

            if(nextStepUp)

                currentLat+=stepSize;

            else

                currentLong+=stepSize;



            loc.setLatitude(currentLat);

            loc.setLongitude(currentLong);



            loc.setTime(System.currentTimeMillis());

            loc.setAltitude(0.0);

            loc.setAccuracy(1);



            //elapsedRealtimeNanos is available only from API 17+, so the version is checked

            if(Build.VERSION.SDK_INT>17)

                loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());



            nextStepUp=!nextStepUp;//change the way of the disp



            //set new location as the last known

            lm.setTestProviderLocation(FAKE_PROVIDER_NAME, loc);

            handler.postDelayed(timerTask, frequency);

        }



        /**
         * Ends the loop and removes the test provider.
         */
        public void stop()

        {

            handler.removeCallbacks(timerTask);

            lm.removeTestProvider(FAKE_PROVIDER_NAME);

        }



    }


    /**
     * Handler on the worker looper; periodic storing, upload, download and purge work runs here,
     * and network calls go to their own threads.
     */
    private class BackgroundMsgHandler extends Handler {
        /**
         * Set before an upload thread starts and cleared in its finally block, so checkUploadFiles
         * starts no second upload meanwhile.
         */
        private volatile boolean mPendingUpload;

        public BackgroundMsgHandler() {
        }

        /**
         * Reacts to server alarm bits for an open drive of an insured user: bit 1 shows the
         * high-division alert, bit 2 the high-usage alert with insuranceCost. Example: alarm 3
         * shows both. A missing key throws JSONException.
         */
        private void partialUploaded(JSONObject partial) throws JSONException {
            if (mCurrentDrive == null) {
                return;
            }
            if (!mApp.hasInsurance()) {
                return;
            }
            int statusCode = partial.getInt("alarm");
            if ((statusCode & 1) == 1) {
                alertHighDivision();
            }
            if ((statusCode & 2) == 2) {
                double insuranceCost = partial.getDouble("insuranceCost");
                alertHighUsage(insuranceCost);
            }
        }

        /**
         * Uploads the first finished chunk from the database on a new thread. Success removes the
         * chunk, resets the back-off to 1 second and, when more chunks wait or a drive is open,
         * fetches the last partial result 2.5 seconds later. Failure broadcasts the error and
         * doubles the back-off up to 80 seconds.
         */
        private void startAnyUpload() {
            List<DriveItem> drives = mVehicleDb.getFinishedDrives();
            mNumFinishedDrives = drives.size();
            if (drives.size() <= 0) {
                return;
            }
            final DriveItem driveToUpload = drives.get(0);
            final int numFinishedDrives = drives.size();
            final String authToken = mApp.getAuthToken();
            if (authToken == null) {
                return;
            }
            final int id = driveToUpload.getId();
            final Date driveEndTime = driveToUpload.getEndTime();
            mPendingUpload = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DriveService svc = new DriveService(OBDService.this, authToken);
                    try {
                        Log.d("OBDService", "Upload start");
                        broadcastUploadProgress(driveToUpload, UploadStatus.Start, 0);
                        // The chunk is first written to a file, and that file is what gets
                        // uploaded.
                        String filePath = writeDriveToDisk(driveToUpload);
                        Date driveStartTime = driveToUpload.getDriveStartTime();
                        boolean finalChunk = driveToUpload.getFinalChunk();
                        String serialNo = driveToUpload.getSerialNo();
                        mLogService.logFile(String.format("driveService:uploadFile %s (finalChunk %b)", filePath, finalChunk), true);
                        svc.uploadFile(
                                filePath,
                                driveStartTime, finalChunk,
                                new DriveService.UploadCallback() {
                                    @Override
                                    public void onProgress(int progress) {
                                        broadcastUploadProgress(driveToUpload, UploadStatus.Progress, progress);
                                    }
                                });
                        mLogService.logFile("driveService:uploadFile (done)", true);
                        ++mNumUploadedDrives;
                        // The row is removed only after a successful upload, so a failed chunk is
                        // tried again later.
                        mVehicleDb.removeDrive(id);
                        mNumFinishedDrives = mVehicleDb.getDrivesCount();
                        double secs = SystemClock.elapsedRealtime() / 1000;
                        mLastUploadTime = secs;
                        mUploadInterval = 1.0;
                        Log.d("OBDService", "Upload end");
                        JSONObject partialResult = null;
                        if (mCurrentDrive == null && mNumFinishedDrives == 0) {
                            broadcastUploadDone(driveToUpload, null, 0, null, driveEndTime, 0, mNumUploadedDrives);
                        }
                        else {
                            Thread.sleep(2500);
                            partialResult = svc.getLastPartial(serialNo);
                            // FilesLeft counts the chunk just uploaded as done.
                            broadcastUploadDone(driveToUpload, null, 0, partialResult, driveEndTime, numFinishedDrives - 1, mNumUploadedDrives);
                            if (mIsObdStarted) {
                                // only read; a missing value ends the upload with an exception
                                partialResult.getDouble("enerfys");
                                partialResult.getDouble("enerfyTech");
                            }
                            // Runs on the upload thread; the alert methods post their
                            // notifications from there.
                            BackgroundMsgHandler.this.partialUploaded(partialResult);
                        }
                    } catch (Exception e) {
                        Log.d("OBDService", "Upload end");
                        mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                        broadcastUploadDone(driveToUpload, e.getMessage(), 0, null, driveEndTime, numFinishedDrives, mNumUploadedDrives);
                        double secs = SystemClock.elapsedRealtime() / 1000;
                        mLastUploadTime = secs;
                        // Example: successive failures give waits of 2, 4, 8 and so on up to 64,
                        // then 80 seconds.
                        mUploadInterval *= 2;
                        if (mUploadInterval > MAX_UPLOAD_INTERVAL) {
                            mUploadInterval = MAX_UPLOAD_INTERVAL;
                        }
                    } finally {
                        mPendingUpload = false;
                    }
                }
            });
            thread.start();
        }

        /**
         * Downloads the device list to mObdExecFileName on a new thread; startManagers reloads it.
         * Success sets mObdExecDownloaded, which ends further attempts.
         */
        private void downloadObdExec() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String authToken = mApp.getAuthToken();
                    if (authToken == null) {
                        return;
                    }
                    DriveService svc = new DriveService(OBDService.this, authToken);
                    try {
                        svc.loadObdExecToFile(mObdExecFileName);
                        mObdExecDownloaded = true;
                        broadcastDeviceUpdate();
                        Log.d("OBDService", "Got and saved device items.");
                    }
                    catch (WebServiceException ex) {
                        Log.d("OBDService", ex.toString());
                    }
                }
            }).start();
        }

        /**
         * Downloads the firmware file on a new thread; success ends further attempts.
         */
        private void downloadObd2Bin() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String authToken = mApp.getAuthToken();
                    if (authToken == null) {
                        return;
                    }
                    DriveService svc = new DriveService(OBDService.this, authToken);
                    try {
                        svc.loadObd2FirmwareToFile(mObd2BinFileName);
                        mObd2BinDownloaded = true;
                        Log.d("OBDService", "Got and saved iOBD2.");
                    }
                    catch (WebServiceException ex) {
                        Log.d("OBDService", ex.toString());
                    }
                }
            }).start();
        }

        /**
         * Keeps the ten most recently modified files in a directory below the app files directory
         * and deletes the rest: with 14 files the 4 oldest go. A missing directory does nothing.
         */
        private void purgeFilesInDir(String relativePath, int purgeAfterDays)
        {
            File dir = new File(String.format("%s/%s/", mContext.getFilesDir().getAbsolutePath(), relativePath));
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            try {
                // Sorted oldest first by modification time.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return Long.compare(object1.lastModified(), object2.lastModified());
                    }
                });
                // keeps the ten newest files
                for (int index = 0; index < files.length - 10; index++) {
                    File toDelete = files[index];
                    toDelete.delete();
                }
            }
            catch(IllegalArgumentException ex) {
                // Arrays.sort throws IllegalArgumentException when modification times change
                // during sorting; the purge is then skipped until its next run.
                ex.printStackTrace();
            }
        }

        /**
         * Purges the logs and drives directories.
         */
        private void purgeAgingFiles() {
            purgeFilesInDir("logs", 7);
            purgeFilesInDir("drives", 7);
        }

        public void checkUploadFiles() {
            double secs = SystemClock.elapsedRealtime() / 1000;
            if (!mBgMsgHandler.hasMessages(MSG_CHECK_UPLOAD))
                mBgMsgHandler.sendEmptyMessageDelayed(
                        MSG_CHECK_UPLOAD, UPLOAD_INTERVAL_MS);
            if (mApp.getAuthToken() == null) {
                return;
            }
            if ((mLastUploadTime + mUploadInterval) > secs) {
                return;
            }
            if (mPendingUpload) {
                return;
            }
            this.startAnyUpload();
        }

        private void checkDownloadFiles() {
            if (!mBgMsgHandler.hasMessages(MSG_DOWNLOAD_FILES))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FILES, DOWNLOAD_RESOURCES_INTERVAL_MS);
            int userId = mApp.getUserId();
            if (userId == 0) {
                return;
            }
            if (!mObdExecDownloaded) {
                this.downloadObdExec();
            }
            if (!mObd2BinDownloaded) {
                this.downloadObd2Bin();
            }
        }

        private void checkPurgeFiles() {
            if (!mBgMsgHandler.hasMessages(MSG_PURGE_FILES))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_PURGE_FILES, PURGE_INTERVAL_MS);
            this.purgeAgingFiles();
        }

        private void storeSample() {
            if (!mBgMsgHandler.hasMessages(MSG_STORE_SAMPLE))
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_STORE_SAMPLE, STORE_SAMPLE_INTERVAL_MS);
            if (mCurrentDrive == null) {
                return;
            }
            maybeEndCurrentDrive();
            if (mCurrentDrive == null) {
                return;
            }
            Date moment = new Date();
            Calendar alarmDate = Calendar.getInstance();
            alarmDate.setTime(mCurrentDrive.getDriveStartTime());
            alarmDate.add(Calendar.SECOND, mAlarmBreakTimeValue);
            if (moment.getTime() > alarmDate.getTime().getTime()) {
                alertBreakTime();
            }
            if (mLastSampleLocation == null) {
                mNoLocationSampleCounter++;
            }
            else {
                mNoLocationSampleCounter = 0;
            }
            if (mNoLocationSampleCounter >= 20) {
                mLogService.logFile(true, "No location for 20 consecutive samples");
                mNoLocationSampleCounter = 0;
            }
            Location location = mLastSampleLocation;
            mLastSampleLocation = null;
            int toFlush = mAccMgr.getCurrentBuffer();
            mAccMgr.toggleBuffer();
            HashMap<String, Double[]> accValues = mAccMgr.sensorValues(toFlush);
            Double[] avgAcceleration = accValues.get("acc");
            Double[] avgRotation = accValues.get("rot");
            Double kph = location != null ? location.getSpeed() * 3.6 : null;
            Double gforceX = null;
            Double gforceY = null;
            Double gforceZ = null;
            if (avgAcceleration.length == 3) {
                gforceX = avgAcceleration[0];
                gforceY = avgAcceleration[1];
                gforceZ = avgAcceleration[2];
            }
            Double rotationX = null;
            Double rotationY = null;
            Double rotationZ = null;
            if (avgRotation.length == 3) {
                rotationX = avgRotation[0];
                rotationY = avgRotation[1];
                rotationZ = avgRotation[2];
            }
            if (kph != null && kph < 0) {
                kph = null;
            }
            Double speed = kph != null ? kph / 3.6 : null;
            SampleItem item = new SampleItem(
                    0, moment,
                    location != null ? location.getAltitude() : null,
                    location != null ? (double) location.getBearing() : null,
                    location != null ? location.getLatitude() : null,
                    location != null ? location.getLongitude() : null,
                    kph,
                    gforceX, gforceY, gforceZ,
                    rotationX, rotationY, rotationZ
            );
            List<PidBody> obdIds;
            if (mActiveHead != null) {
                obdIds= mActiveHead.getPids();
            } else {
                obdIds = null;
            }
            for (int i = 0; i < mValuePids.length; ++i) {
                Integer value = getAvgObdValue(mValuePids[i]);
                item.setPidValue(value, i);
                if (obdIds != null && i < obdIds.size()) {
                    PidBody pidBody = obdIds.get(i);
                    if (mActiveHead != null && pidBody.getMode() == 0x01 && pidBody.getPid() == 0x0d) {
                        if (value != null && value > mAlarmMaxSpeedValue) {
                            alertMaxSpeed();
                        } else {
                            cancelAlertMaxSpeed();
                        }
                    }
                }
            }
            DriveItem drive = mCurrentDrive;
            item.setDriveId(drive.getId());
            mLatestRowId = mVehicleDb.insertSample(item);
            if (mDeviceMode == DeviceMode.NonObd || mDeviceMode == DeviceMode.BTDeviceNonObd) {
                if (speed != null) {
                    updateGpsDistances(speed);
                    if (mTravelDistance <= MIN_TRAVEL_DISTANCE) {
                        mTravelDistance += speed;
                        broadcastBTStatusUpdates();
                    } else {
                        if (mCurrentDrive.getUserId() == null) {
                            mLogService.logFile("currentDrive is now valid (minimum travelDistance exceeded)", true);
                            updateDrive(mCurrentDrive, true, null, null);
                        }
                    }
                }
            }
            if (mDeviceMode == DeviceMode.BTDeviceNonObd) {
                if (mCurrentDrive != null && mCurrentDrive.getUserId() == null && mTravelDistance > MIN_TRAVEL_DISTANCE) {
                    updateDrive(mCurrentDrive, true, null, null);
                }
            }
            prepareRealtimeValuesForReset();
            if (mLatestSample != null && mCurrentDrive != null && mCurrentDrive.getUserId() != null && mLatestSample.getGpsSpeed() != null && item.getGpsSpeed() != null) {
                if (mLatestSample.getGpsSpeed() > 0.0 && item.getGpsSpeed() == 0.0) {
                    setLastKnownLocationSampleId("speedStop", mLatestRowId);
                }
                else if (mLatestSample.getGpsSpeed() == 0.0 && item.getGpsSpeed() > 0.0) {
                    setLastKnownLocationSampleId("speedStop", -1);
                }
            }
            mLatestSample = item;
            if (mDeviceMode == DeviceMode.NonObd
                    || mDeviceMode == DeviceMode.BTDeviceNonObd
                    || mDeviceMode == DeviceMode.Electric) {
                broadcastSample(drive, item);
            }
        }

        private void doBroadcastBreak() {
            if (mLastBreakTime == 0) {
                return;
            }
            double secs = SystemClock.elapsedRealtime() / 1000;
            int elapsed = (int) (secs - mLastBreakTime);
            if (elapsed <= mBreakWithinSeconds) {
                int remainingBreak = mBreakWithinSeconds - elapsed;
                broadcastBreak(mLastBreakRule, remainingBreak);
            }
            mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
            mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1000);
        }

        private void startScan() {
            if (Build.VERSION.SDK_INT >= 18) {
                if (mNetworkBLE != null) {
                    mNetworkBLE.startScan(new NetworkBLE.ScanDeviceListener() {
                        @Override
                        public void scanInfo(JSONObject info) throws JSONException {
                            broadcastScanInfo(info);
                        }
                    });
                }
            }
        }

        private void stopScan() {
            if (Build.VERSION.SDK_INT >= 18) {
                if (mNetworkBLE != null) {
                    mNetworkBLE.stopScan();
                }
            }
        }

        private void wakeupFromPush() {
            if (mDeviceMode == DeviceMode.NonObd) {
                return;
            }
        }

        private void checkLastPartial() {
            if (!mBgMsgHandler.hasMessages(MSG_LAST_PARTIAL)) {
                mBgMsgHandler.sendEmptyMessageDelayed(MSG_LAST_PARTIAL, LAST_PARTIAL_INTERVAL_MS);
            }
            final String authToken = mApp.getAuthToken();
            if (authToken == null) {
                return;
            }
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    DriveService svc = new DriveService(OBDService.this, authToken);
                    try {
                        double secs = SystemClock.elapsedRealtime() / 1000;
                        if (!mDriverMode) {
                            if (mResetDriverModeTime != 0 && secs > mResetDriverModeTime) {
                                setDriverMode(true, 0);
                            }
                        }
                        JSONObject partial = svc.getLastPartial2(mActReMa.getCurrentActivity(), mDriverMode);
                        broadcastUploadDone(null, null, 0, partial, null, 0, 0);
                        mExternalDrive = true;
                        partialUploaded(partial);
                    } catch (WebServiceException e) {
                        mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                        if (e.getStatusCode() == 404) {
                            broadcastUploadDone(null, null, e.getStatusCode(), null, null, 0, 0);
                            mExternalDrive = false;
                        }
                    } catch (Exception e) {
                        mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                    }
                }
            });
            thr.start();
        }

        private void stopLog() {
            int userId = mApp.getUserId();
            boolean production = true;
            if (userId == 163474) {
                production = false;
            }
            if (userId == 39598) {
                production = false;
            }
            if (production) {
                mLogService.setLogEnabled(false);
            }
        }

        private void stopExternalLocation() {
            mExternalTryLogin = false;
            mWorker.updateLocationService();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CHECK_UPLOAD) {
                this.checkUploadFiles();
            }
            if (msg.what == MSG_DOWNLOAD_FILES) {
                this.checkDownloadFiles();
            }
            if (msg.what == MSG_PURGE_FILES) {
                this.checkPurgeFiles();
            }
            if (msg.what == MSG_STORE_SAMPLE) {
                this.storeSample();
            }
            if (msg.what == MSG_BROADCAST_BREAK) {
                this.doBroadcastBreak();
            }
            if (msg.what == MSG_START_SCAN) {
                this.startScan();
            }
            if (msg.what == MSG_STOP_SCAN) {
                this.stopScan();
            }
            if (msg.what == MSG_WAKEUP_PUSH) {
                this.wakeupFromPush();
            }
            if (msg.what == MSG_LAST_PARTIAL) {
                this.checkLastPartial();
            }
            if (msg.what == MSG_STOP_LOG) {
                this.stopLog();
            }
            if (msg.what == MSG_STOP_EXTERNAL_LOCATION) {
                this.stopExternalLocation();
            }
        }
    }
	
	private class ForegroundMsgHandler extends Handler {
		private volatile boolean mPendingUpload;
		public ForegroundMsgHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_BROADCAST_BREAK) {
				doBroadcastBreak();
			}
			if (msg.what == MSG_BROADCAST_STARTUP_COUNTDOWN) {
				updateStartupCountdown();
			}
		}
		
		private void doBroadcastBreak() {
			if (mLastBreakTime == 0) { 
				return; // only if in break.
			}
			int secsElapsed = (int)(SystemClock.elapsedRealtime() / 1000 - mLastBreakTime);
			if (secsElapsed <= mBreakWithinSeconds) { 
				int breakTimerSecs = mBreakWithinSeconds - secsElapsed;
				broadcastBreak(mLastBreakRule, breakTimerSecs);
			}
			// re-schedule every second
			mFgMsgHandler.removeMessages(MSG_BROADCAST_BREAK);
			mFgMsgHandler.sendEmptyMessageDelayed(MSG_BROADCAST_BREAK, 1000);
		}
	}
}
