package org.brineto.enerfy;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.OBDPid;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;

public class OBDService extends Service {

    private EnerfyApp mApp;
    private Context mContext;
    private OBDLogService mLogService;
    private OBDParamValue[] mValuePids;
    private String mVin;
    private String mSerialNo;
    private boolean mBoxRemoved;
    private WorkerLooper mWorker;
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";


    public enum BreakRuleType {
        NoBreak(0), LostConnection(1), IdleExceeded(2), ZeroExceeded(3),
        SameRpmExceeded(4), SameSpot(5),
        Startup(100);

        private int numVal;

        public static BreakRuleType valueOf(int numVal) {
            BreakRuleType[] values = BreakRuleType.values();
            return 0 <= numVal && numVal < values.length ? values[numVal] : NoBreak;
        }

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return this.numVal;
        }
    }

    private int mBreakWithinSeconds;
    private BreakRuleType mLastBreakRule;
    private double mLastBreakTime;

    private long mLatestRowId;
    private SampleItem mLatestSample;
    private SampleItem mLastOkSample;
    private SampleItem mFirstZeroRuleSample;

    private PidHead mActiveHead;
    private OBDExecution mActiveExec;

    private SampleItem mLastRpmRuleSample;
    private SampleItem mLastSpeedRuleSample;
    private SampleItem mLastSample;

    public enum DeviceMode {
        Obd, NonObd, Electric, BTDeviceNonObd;

        public static DeviceMode fromInteger(int value) {
            switch(value) {
                case 0: return Obd;
                case 1: return NonObd;
                case 2: return Electric;
                case 3: return BTDeviceNonObd;
            }
            return Obd;
        }
    }

    private volatile DriveItem mCurrentDrive;
    private VehicleDbAdapter mVehicleDb;
    private int mNumFinishedDrives;
    private DeviceMode mDeviceMode;
    private DeviceMode mPrelDeviceMode;

    private BackgroundMsgHandler mBgMsgHandler;
    private ForegroundMsgHandler mFgMsgHandler;
    private MyBTDevices mBTDevices;
    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActReMa;

    private NetworkBT mNetworkBT;
    private NetworkBLE mNetworkBLE;

    private boolean mPermissionsDone;

    private int mDriveDataInterval;

    private int mGpsDistanceStartIx;
    private int mGpsDistanceEndIx;
    private double mGpsLastDistanceCheck;
    private int[] mGpsDistances;


    private int mNoLocationSampleCounter = 0;
    private double mConnectionLostTime;
    private boolean mIsObdStarted;
    private boolean mIsObdCompleted;
    private double mTravelDistance;


    private void addNotifications() {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        p.registerOnSharedPreferenceChangeListener(
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sp, String s) {
                        reloadSettings();
                    }
                }
        );
    }

    private void resetBreakSamples() {
        this.mLastSample = null;
        this.mLastOkSample = null;
        this.mLastRpmRuleSample = null;
        this.mLastSpeedRuleSample = null;
        this.mFirstZeroRuleSample = null;
    }

    private JSONObject mLastKnownSamples;

    private void endCurrentDrive(boolean finalChunk, String reason) {

        Log.d("OBDService", String.format("endCurrentDrive (%d)", finalChunk?1:0));

        this.mBreakWithinSeconds = 5 * 60;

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
            broadcastStartChanged(false);

            mAccMgr.unregisterListeners();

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
                mLatestSample = null;
                mLatestRowId = -1;
            } catch (JSONException e) {
                Log.d("OBDService", "JSONException", e);
            }
        }
        mVehicleDb.endDrives(end, finalChunk);

        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        mBgMsgHandler.checkUploadFiles();
            
        if(finalChunk) {
            mNoLocationSampleCounter = 0;
            mWorker.updateLocationService();

            JSONObject deviceDetails = mBTDevices.deviceConnected();
            boolean activityPolling = true;

            if (deviceDetails == null || (deviceDetails != null && !deviceDetails.isNull("peripheral"))) {
                activityPolling = false;
            }
            if (!activityPolling) {
                mActReMa.activityPollingEnd();
            }
            mActReMa.setInVehicle(1);
            broadcastBTStatusUpdates();

            mTravelDistance = 0;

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
        Date date = new Date();

        mVehicleDb.endDrives(date, 60, true);

        mCurrentDrive = mVehicleDb.findCurrentDrive();

        mNumFinishedDrives = mVehicleDb.getDrivesCount();
        if (mCurrentDrive != null) {
            mDeviceMode = DeviceMode.fromInteger(mCurrentDrive.getDeviceMode());
            mPrelDeviceMode = mDeviceMode;
        }
    }
    private void startNetworks() {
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
            mBgMsgHandler.sendEmptyMessage(6);
        }
    }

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
        if (mVin == null) {
            mVin = "";
        }
        drive.setVin(mVin);
        drive.setSerialNo(mSerialNo);
        drive.setBoxRemoved(mBoxRemoved);
        if (pidHead != null) {
            for (int i = 0; i < Math.min(10, pidHead.getPids().size()); i++) {
                OBDPid pid = (OBDPid) pidHead.getPids().get(i);
                String strPid = String.format("%02X%02X", pid.getMode(), pid.getPid());
                drive.setPid(strPid, i);
            }
        }
        if (exec != null) {
            for (int i = 0; i < Math.min(10, exec.getPidPreInits().size()); i++) {
                OBDPid pid = (OBDPid) exec.getPidPreInits().get(i);
                String strPid = String.format("%02X%02X", pid.getMode(), pid.getPid());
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

    private Object[] checkEndDuringGps(BreakRuleType rule, double start) {
        Date now = new Date();
        double timeToUse = SystemClock.elapsedRealtime() / 1000;
        BreakRuleType newRule = BreakRuleType.NoBreak ;

        double gpsEstimatedDistance = 0;

        int len = mGpsDistances.length;
        int startIx = mGpsDistanceStartIx;
        int endIx = mGpsDistanceEndIx;
        int btDiff = 0;
        boolean missingFiveAvg = true;
        if (startIx > endIx) {
            btDiff = len - startIx + endIx;
        } else {
            btDiff = endIx - startIx;
        }



        if (((int) (timeToUse - mGpsLastDistanceCheck) < 10
                || (missingFiveAvg = btDiff < 300))) {

            if (rule == BreakRuleType.SameSpot) {
                newRule = rule;
            } else {
                start = 0;
            }
        } else if (mCurrentDrive.getDeviceMode() != DeviceMode.BTDeviceNonObd.ordinal()) {
            mGpsLastDistanceCheck = timeToUse;
            int i = mGpsDistanceStartIx;
            while(true) {
                int nextIx = (i + 1) % len;
                if (nextIx == mGpsDistanceEndIx) {
                    if (gpsEstimatedDistance < 200) {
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

        if (this.mCurrentDrive.getDeviceMode() == DeviceMode.BTDeviceNonObd.ordinal() && (rule != BreakRuleType.LostConnection && deviceDetails == null && !mActReMa.isInVehicle() || rule == BreakRuleType.LostConnection && deviceDetails == null)) {
            start = (rule == BreakRuleType.LostConnection)?start:timeToUse;
            newRule = BreakRuleType.LostConnection;
        }

        return new Object[] { newRule, start };
    }

    private Object[] checkEndDuringObd() {

        Date now = new Date();
        BreakRuleType newRule = BreakRuleType.NoBreak;

        double timeToUse = SystemClock.elapsedRealtime() / 1000;

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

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
            lastStart = this.mLastRpmRuleSample.getTimeSinceStartup();
            int speedStart = (int) (timeToUse - this.mLastSpeedRuleSample.getTimeSinceStartup());
            this.mLastSpeedRuleSample.getTimestamp();

            if (((int) (timeToUse - lastStart)) > 20 && speedStart > 60) {
                newRule = BreakRuleType.SameRpmExceeded;
            }
        }

        /*** CRITERIA 3
         * zero exceeded if zero samples last for more than 3 seconds
         */
        if (this.mFirstZeroRuleSample != null && this.mFirstZeroRuleSample.getTimeSinceStartup() > 0) {
            lastStart = this.mFirstZeroRuleSample.getTimeSinceStartup();
            if (((int) (timeToUse - lastStart)) > 3) {
                newRule = BreakRuleType.ZeroExceeded;
            }
        }

        /*** CRITERIA 4
         * connection lost while OBD is not completed
         */
        if (!this.mIsObdCompleted && this.mConnectionLostTime != 0) {
            newRule = BreakRuleType.LostConnection;
            lastStart = this.mConnectionLostTime;
        }

        return new Object[] { newRule, lastStart };
    }

    private void maybeEndCurrentDrive() {
        Date now = new Date();
        double timeToUse = SystemClock.elapsedRealtime() / 1000;
        BreakRuleType newRule = BreakRuleType.NoBreak;
        int breakTime = 0;
        double start = 0;
        boolean withUser = mCurrentDrive.getUserId() != null;

        Calendar cal1 = Calendar.getInstance();

        final boolean obdStarted = mIsObdStarted;

        if ((mDeviceMode == DeviceMode.NonObd) || (mDeviceMode == DeviceMode.BTDeviceNonObd)) {
            breakTime = (int) (timeToUse - mCurrentDrive.getTimeSinceStartup());
            if (breakTime > mApp.getNonObdTimeout()) {
                mFgMsgHandler.post(new Runnable() {
                    public void run() {
                        stopObd(false);
                    }
                });
                return;
            }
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
                if (mLastBreakTime == 0) {
                    mLastBreakTime = start;
                }
                breakTime = (int) (timeToUse - mLastBreakTime);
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
                mLastBreakTime = 0;
                breakTime = 0;
                // check if the chunk interval is gone, in that case start a new drive
                int streamTime = (int) (timeToUse - mCurrentDrive.getTimeSinceStartup());
                if (mNumFinishedDrives == 0 && streamTime > mDriveDataInterval
                        || mNumFinishedDrives > 0 && streamTime > 60 * 60) {
                    mLogService.logFile("Drive data chunk completed", true);
                    Date driveStartTime = mCurrentDrive.getDriveStartTime();
                    endCurrentDrive(false, "");
                    mCurrentDrive = newDrive(mActiveHead, mActiveExec, true, driveStartTime, now);
                }
            }
        } else {
            if (mLastBreakTime == 0) {
                mLastBreakTime = start;
            }
            int maxBreak = (obdStarted) ? 15 * 60 : mBreakWithinSeconds;
            if (maxBreak > 20*60) {
                maxBreak = 20*60;
            }
            breakTime = (int) (timeToUse - mLastBreakTime);
            breakTime = maxBreak - breakTime;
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
            broadcastBreak(newRule, breakTime);
            mFgMsgHandler.removeMessages(10);
            if (newRule != BreakRuleType.NoBreak) {
                mFgMsgHandler.sendEmptyMessageDelayed(10, 1250);
            }
            mLastBreakRule = newRule;
        }
    }



    private void processNewSample(SampleItem newSample, ProtocolManager activeProto) {

        if (this.mCurrentDrive == null) {
            return;
        }

        PidHead activePids = activeProto.getHead();
        for (int i = 0; i < activePids.getPids().size(); ++i) {
            PidBody activePid = (PidBody) activePids.getPids().get(i);
            Integer value = newSample.getPidValue(i);

            if (value == null) {
                if (!activePid.isUsePreviousValue()) {
                    checkResetObdValue(this.mValuePids[i]);
                }
            } else {
                checkResetObdValue(this.mValuePids[i]);
            }
            addObdValue(this.mValuePids[i], value);
        }

        this.mActiveHead = activeProto.getHead();
        this.mActiveExec = activeProto.getExec();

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
            if (newSample.getRpm() == 0 && newSample.getSpeed() == 0) {
                if (this.mFirstZeroRuleSample == null) {
                    this.mFirstZeroRuleSample = newSample;
                }
            } else {
                this.mLastOkSample = newSample;
                this.mFirstZeroRuleSample = null;
            }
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

}
