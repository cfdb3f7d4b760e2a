package org.brineto.enerfy;

import android.app.Service;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolManager;

public class OBDService extends Service {
    // services
    private EnerfyApp mApp;
    private OBDLogService mLogService;

    private boolean mIsStarted = false;
    private boolean mPermissionsDone;
    private boolean mIsDeviceChanged = false;   // whenever user signals device change
    private boolean mTemporaryDeviceMinusOne = false;     // set in setDevice() whenever device id -1 is chosen
    private boolean mDriverMode;
    private boolean mAutoConnectDevice;
    private boolean mServicePaused;
    private boolean mObdManualStopped;
    private boolean mIsObdStarted;
    private boolean mIsObdCompleted;
    private boolean mAlarmMaxSpeedEnabled;
    private boolean mAlarmAvoidCalls;
    private int mAlarmMaxSpeedValue;
    private Date mAlarmDriveNotStartedTime;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmHighDivisionAlerted;
    private boolean mAlarmHighUsageAlerted;
    private double mResetDriverModeTime;
    private Date mLastDriveStopTime;

    private int mUsedDeviceId;  // set in setDevice()
    private MyBTDevices mBTDevices;
    private OBDExecution mObdExec;
    private OBDExecution mActiveExec;
    private PidHead mActiveHead;
    private volatile DriveItem mCurrentDrive;

    // networks & protocols
    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;
    private ProtocolManager mLastConnectedManager;  // kept running when a new drive starts

    private ObdServiceMode mServiceMode;
    public enum ObdServiceMode {
        Stopped,
        BackgroundStarted,
        BackgroundAutoConnect60,
        ForegroundStarted,
        ForegroundAutoConnect60,
        ObdStarted
    }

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

    public enum DeviceMode {
        Obd,
        NonObd,
        Electric,
        BTDeviceNonObd;
        public static DeviceMode fromInteger(int x) {
            switch(x) {
                case 0: return Obd;
                case 1: return NonObd;
                case 2: return Electric;
                case 3: return BTDeviceNonObd;
            }
            return Obd;
        }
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

        // looks up by position in the enum, not by numVal
        public static BreakRuleType valueOf(int x) {
            BreakRuleType[] types = values();
            if (x >= 0 && x < types.length) {
                return types[x];
            }
            return NoBreak;
        }

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    private DeviceItem mTryDevice;
    private int mTryCount;
    private DeviceMode mDeviceMode;
    private DeviceMode mPrelDeviceMode;     // preliminary device mode
    private BreakRuleType mLastBreakRule;
    private double mLastBreakTime;          // the break time of the last lastBreakRule
    private int mBreakWithinSeconds;
    private double mConnectionLostTime;
    private short mLastMaxNetStep;          // last known mMaxNetStep
    private short mLastMaxPclStep;          // last known mMaxPclStep
    private String mSerialNo;
    private String mVin;

    private BackgroundMsgHandler mBgMsgHandler;
    private ForegroundMsgHandler mFgMsgHandler;
    private WorkerLooper mWorker;

    private Location mLastStartLocation;      // set to the last known location when OBD is started
    private Location mLastLocation;           // set whenever location was updated
    private Location mLastGpsLocation1;
    private Location mLastGpsLocation2;
    private int[] mGpsDistances;
    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;
    private double mGpsLastDistanceCheck;

    public boolean getPermissionsDone() {
        return this.mPermissionsDone;
    }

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

    public void setAlarmDriveNotStartedTime(Date alarmDriveNotStartedTime) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putLong("AlarmDriveNotStartedTime", alarmDriveNotStartedTime.getTime());
        prefsEditor.commit();

        this.mAlarmDriveNotStartedTime = alarmDriveNotStartedTime;
    }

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

        this.updateLocationService();
        this.updateServiceMode(StartObdMode.Pairing);
    }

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

    private void updateServiceMode() {
        updateServiceMode(StartObdMode.Default);
    }

    private void updateServiceMode(StartObdMode startMode) {
        updateServiceMode(mServicePaused, startMode);
    }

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

    private void setServiceMode(ObdServiceMode serviceMode, StartObdMode startMode) {
        // A start mode other than Default forces a service update, and so does a changed
        // device: selection of a new device must trigger a connect.
        if (((serviceMode == mServiceMode && startMode == StartObdMode.Default && !mIsDeviceChanged) || (startMode == StartObdMode.Default && mCurrentDrive != null)))
            return;

        double currentTime = SystemClock.elapsedRealtime() / 1000;
        ObdServiceMode prevServiceMode = mServiceMode;
        final boolean isLoggedIn = mApp.isLoggedIn();

        // connecting modes are only taken over when logged in
        if (isLoggedIn || (serviceMode != ObdServiceMode.ObdStarted && serviceMode != ObdServiceMode.BackgroundAutoConnect60 && serviceMode != ObdServiceMode.ForegroundAutoConnect60)) {
            mServiceMode = serviceMode;
        }

        mTryDevice = lookupDevice(mUsedDeviceId);

        mLogService.logFile(String.format("setServiceMode: %d, %d, %d, %d",
                                serviceMode.ordinal(), startMode.ordinal(), mUsedDeviceId, mDeviceMode.ordinal()), true);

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

        if ((!isLoggedIn || !breakMode)) {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopManagers(startMode != StartObdMode.Startup);
                    mWorker.updateLocationService();
                    mBgMsgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsObdCompleted = false;
                        }
                    });
                }
            });
            // Do not connect to next calls in the queue.
            mFgMsgHandler.removeMessages(10);
        } else {
            boolean wasConnecting = prevServiceMode == ObdServiceMode.ObdStarted || prevServiceMode == ObdServiceMode.BackgroundAutoConnect60 || prevServiceMode == ObdServiceMode.ForegroundAutoConnect60;

            if (mTemporaryDeviceMinusOne) {
                // device -1: drive without OBD
                mDeviceMode = mPrelDeviceMode = DeviceMode.NonObd;
                mIsObdCompleted = true;
                mWorker.updateLocationService();
                mBgMsgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startDrive(false);
                    }
                });
            } else if (mCurrentDrive == null || startMode != StartObdMode.Default) {
                if (wasConnecting && !mIsDeviceChanged && startMode == StartObdMode.Default) {
                    updateNetManagers(mTryDevice, serviceMode);
                } else {
                    // forced start or a new device: reset connection state and restart the managers
                    mPrelDeviceMode = DeviceMode.Obd;
                    mIsObdCompleted = false;
                    mTryCount = 0;
                    mBreakWithinSeconds = 300;
                    mConnectionLostTime = 0;
                    mLastMaxNetStep = 0;
                    mLastMaxPclStep = 0;
                    mLastBreakRule = BreakRuleType.NoBreak;
                    mLastBreakTime = 0;
                    mSerialNo = "";
                    mVin = "";

                    startStartupCountdown();

                    Runnable startManagers = new Runnable() {
                        @Override
                        public void run() {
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
        mGpsLastDistanceCheck = currentTime;
        mLastGpsLocation1 = null;
        mLastGpsLocation2 = null;
        mIsDeviceChanged = false;       // restart only needs to happen once
        mTemporaryDeviceMinusOne = false;  // this service mode handled it

        mWorker.updateLocationService();
        notifyObdStep();
    }

    private void startDrive(boolean deviceIsEnabled) {
        if (mCurrentDrive != null) return;

        if (this.mApp != null && this.mApp.isExternalApp()) return;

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

        endCurrentDrive(false, "startDrive");
        mCurrentDrive = newDrive(mActiveHead, mActiveExec, deviceIsEnabled, currentTime, currentTime);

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

    public void startObd(StartObdMode startMode) {
        mLogService.logFile(String.format("OBDService for Android started (startObd with mode %d).", startMode.ordinal()), true);
        mIsObdStarted = true;
        mObdManualStopped = false;
        mLastStartLocation = mLastLocation;

        updateServiceMode(startMode);
        broadcastStartChanged();

        handleBTChanges();
    }

    public void stopObd(boolean manualStop) {
        mLogService.logFile(String.format("OBDService for Android stopped (stopObd, manualStopped:%b).", manualStop), true);
        mIsObdStarted = false;

        stopStartupCountdown();

        if (mApp.isNewApp() && mDeviceMode != DeviceMode.NonObd && mCurrentDrive != null) {
            mBgMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    forceStopDrive();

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
        mServiceMode = ObdServiceMode.ForegroundStarted;

        endCurrentDrive(true, "stopObd called");

        updateServiceMode(StartObdMode.Force);

        // broadcast the stopped state
        broadcastStartChanged(false);
    }

    public void stopObd() {
        this.stopObd(true);
    }


    public Integer getLastDeviceId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Integer deviceId = settings.getInt("DeviceUsed", -1);
        if (deviceId == -1) {
            return null;
        } else {
            return deviceId;
        }
    }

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
}
