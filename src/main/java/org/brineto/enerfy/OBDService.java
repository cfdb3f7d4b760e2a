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

public class OBDService extends Service {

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
    private static final int MSG_DOWNLOAD_FILES = 3;
    private static final int MSG_PURGE_FILES = 4;
    private static final int MSG_STORE_SAMPLE = 5;
    private static final int MSG_START_SCAN = 6;
    private static final int MSG_STOP_SCAN = 7;
    private static final int MSG_WAKEUP_PUSH = 8;

    private static final int MSG_BROADCAST_BREAK = 10;
    private static final int MSG_LAST_PARTIAL = 11;
    private static final int MSG_STOP_LOG = 12;
    private static final int MSG_STOP_EXTERNAL_LOCATION = 13;
    private static final int MSG_BROADCAST_STARTUP_COUNTDOWN = 14;

    /* Notification code constants */
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_BREAK_TIME = 2;
    private static final int NOTIFICATION_MAX_SPEED = 3;
    private static final int NOTIFICATION_HIGH_USAGE = 4;
    private static final int NOTIFICATION_HIGH_DIVISION = 5;
    private static final int NOTIFICATION_DRIVE_NOT_STARTED = 6;

    /* Timing constants */
    private static final int UPLOAD_INTERVAL_MS = 1000;
    private static final int MAX_UPLOAD_INTERVAL = 80;
    private static final int STORE_SAMPLE_INTERVAL_MS = 1000;
    private static final int PURGE_INTERVAL_MS = 120000;
    private static final int DOWNLOAD_RESOURCES_INTERVAL_MS = 60000;
    private static final int MAX_SAMPLE_ZERO_TIME_MS = 3000;
    private static final int MAX_SAMPLE_SPEED_RULE_TIME_MS = 60000;
    private static final int MAX_SAMPLE_RPM_RULE_TIME_MS = 20000;
    private static final int MAX_SAMPLE_IDLE_TIME_MS = 10000;
    private static final int LAST_PARTIAL_INTERVAL_MS = 10000;
    private static final int STOP_LOG_MS = 60000;
    private static final int STOP_EXTERNAL_LOCATION_MS = 15 * 60000;  // 15 mins
    private static final int GPS_UPDATE_INTERVAL1_MS = 1000;
    private static final int GPS_UPDATE_INTERVAL2_MS = 10000;
    private static final int DEFAULT_BREAK_TIME = 300;

    private static final int GPS_MIN_DISTANCE = 200;
    private static final int MIN_TRAVEL_DISTANCE = 200;
    private static final int GPS_CHECK_EVERY_SECONDS = 10;
    private static final int GPS_CHECK_LAST_SECONDS = 300;
    private static final int STARTUP_MAX_TIME_SECONDS = 90;
    private static final int EARTH_RADIUS = 6371000;    // meters

    /* Directories and filenames */
    public static final String BIN_DIRECTORY = "bin";
    public static final String JSON_DIRECTORY = "json";
    public static final String DRIVE_DIRECTORY = "drives";

    /* Vehicle events */
    private static final String EXIT_VEHICLE = "exitVehicle";
    private static final String DEVICE_DISCONNECT = "deviceDisconnect";
    private static final String SPEED_STOP = "speedStop";

    /* Constants */
    private static final String WAKELOCK_KEY = "Enerfy:OBDService";

    /* Intent strings */
    public static final String OBD_START_CHANGE_INTENT = "eu.brineto.intent.OBD_START_CHANGE";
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

    public class LocalBinder extends Binder{
        public OBDService getService() {
            return OBDService.this;
        }
    }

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
            BreakRuleType[] arr = BreakRuleType.values();
            if (numVal < 0  ||  numVal >= arr.length) {
                return NoBreak;
            }
            return arr[numVal];
        }
    }

    public enum DeviceMode{
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;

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

    public class OBDParamValue {
        int cumValue;
        int cumCount;
        boolean resetNextTime;
    }

    private EnerfyApp mApp;
    private MyBTDevices mBTDevices;

    private volatile DriveItem mCurrentDrive;
    private boolean mDriveAudioActive;
    private int mDriveMode;
    private int mDriveDataInterval;

    private Date mAlarmDriveNotStartedTime;

    private SampleItem mLatestSample;
    private SampleItem mLastSample;
    private SampleItem mLastOkSample;
    private SampleItem mLastRpmRuleSample;
    private SampleItem mLastSpeedRuleSample;
    private SampleItem mFirstZeroRuleSample;

    private ArrayList<NetworkManager> mNetworkMgrs;
    private NetworkBLE mNetworkBLE;
    private NetworkBT mNetworkBT;

    private ArrayList<ProtocolManager> mProtocolMgrs;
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
    private boolean mTemporaryDeviceMinusOne;

    private boolean mDeviceUploaded;
    private DeviceItem mFixedDevice;    // selected device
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

    private Location mLastLocation;
    private Location mLastGpsLocation1;   // first and second GPS location
    private Location mLastGpsLocation2;

    private Location mLastStartLocation;
    private Location mLastSampleLocation;

    private double mTravelDistance;
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;

    private double mLastUploadTime;     // various support timing values
    private long mLatestRowId;
    private double mLastAliveCheck;
    private double mGpsLastDistanceCheck;
    private double mConnectionLostTime;
    private double mLastBreakTime;
    private double mStartupStartTime;
    private double mResetDriverModeTime;
    private double mGpsDriveStopTime;
    private BreakRuleType mLastBreakRule;
    private Date mLastDriveStopTime;
    private double mLastExternalDeviceUpdateTime;

    private int mBreakWithinSeconds;

    private boolean mServicePaused;

    private int mNumFinishedDrives;
    private int mNumUploadedDrives;
    private double mUploadInterval;

    private boolean mIsDeviceChanged;

    private String mUploadDir;
    private Context mContext;
    private int mAppVersion = 0;
    private ObdServiceMode mServiceMode;

    private boolean mObdManualStopped;
    private boolean mLogEnabled;
    private OBDLogService mLogService;
    private StateLogService mStateLogService;
    private int mLocationServiceMode;
    private boolean mExternalDrive;
    private boolean mExternalTryLogin;

    private boolean mDeviceListLoaded;
    private boolean mPermissionsDone;

    private boolean mElectricCar;

    private String mObdExecFileName;
    private String mObd2BinFileName;
    private OBDExecution mObdExec;

    private short mLastNetStep;
    private short mLastPclStep;
    private short mLastMaxPclStep;
    private short mLastMaxNetStep;
    private short mLastEcuPclType;

    private PidHead mActiveHead;
    private OBDExecution mActiveExec;

    private boolean mAutoConnectDevice;

    private NotificationManager mNoteMgr;
    private MediaPlayer mMediaPlayer;

    // for alarms
    private boolean mAlarmBreakTimeEnabled;
    private boolean mAlarmMaxSpeedEnabled;
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmHighUsageAlerted;
    private boolean mAlarmHighDivisionAlerted;

    private int mAlarmBreakTimeValue;
    private int mAlarmMaxSpeedValue;
    private boolean mAlarmAvoidCalls;

    private InfoReceiver mInfoReceiver;
    private boolean mAutoStopLS;
    private boolean mApp2CarManagerStopped;
    private DeviceItem mTryDevice;
    private DeviceItem mLastEventDevice;
    private int mTryCount;
    private boolean mNonObdDefault;

    private int mUsedDeviceId;
    private boolean mBoxRemoved;
    private OBDParamValue[] mValuePids;
    private JSONObject mLastKnownSamples;

    private BluetoothProfile p;

    private VehicleDbAdapter mVehicleDb;
    private PowerManager.WakeLock mWakeLock;

    private ForegroundMsgHandler mFgMsgHandler;
    private BackgroundMsgHandler mBgMsgHandler;
    private WorkerLooper mWorker;
    private Object mWorkerLoopSync;
    private Thread mWorkerLooperThread;

    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    // stops the current drive when no BT device is connected and the drive has no user
    private final Runnable mBTDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBTDevices.deviceConnected() == null && mCurrentDrive != null
                    && mCurrentDrive.getUserId() == null) {
                forceStopDrive();
            }
        }
    };

    private int mNoLocationSampleCounter = 0;

    private final IBinder mBinder = new LocalBinder();

    private static final String TAG = "OBDService";

}
