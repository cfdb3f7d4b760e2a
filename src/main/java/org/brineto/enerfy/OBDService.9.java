package org.brineto.enerfy;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.PidBody;
import org.brineto.enerfy.obd.PidHead;
import org.brineto.enerfy.obd.SampleItem;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.enerfy.obd.WebServiceException;

// This file holds one section of the OBDService class: its background message handler, which
// uploads finished drives, downloads device files, purges old files, stores samples, raises
// alerts and handles scanning and partial-drive checks. The members used here that are declared
// elsewhere in the class are:
//   private void broadcastBreak(BreakRuleType type, int seconds)
//   private void broadcastSample(DriveItem item, SampleItem sample)
//   private void broadcastUploadProgress(DriveItem item, UploadStatus status, int progress)
//   private void broadcastUploadDone(DriveItem item, String message, int statusCode, JSONObject object, Date endTime, int filesLeft, int uploadedCount)
//   private void broadcastDeviceUpdate()
//   private void broadcastScanInfo(JSONObject object)
//   private void setLastKnownLocationSampleId(String name, long rowId)
//   public void setDriverMode(boolean driverMode, int source)
//   private Integer getAvgObdValue(OBDParamValue value)
//   private void updateDrive(DriveItem item, boolean z, PidHead head, OBDExecution execution)
//   private void maybeEndCurrentDrive()
//   private String writeDriveToDisk(DriveItem item) throws IOException
//   private void alertBreakTime()
//   private void alertMaxSpeed()
//   private void cancelAlertMaxSpeed()
//   private void alertHighDivision()
//   private void alertHighUsage(double cost)
//   private void updateGpsDistances(double distance)
//   public void updateLocationService()
//   private void broadcastBTStatusUpdates()
//   private void prepareRealtimeValuesForReset()
//   private class WorkerLooper implements Runnable
//   private class ForegroundMsgHandler extends Handler
//   public enum BreakRuleType
//   public class OBDParamValue
public class OBDService extends Service {
    private DeviceMode mDeviceMode;
    private boolean mExternalDrive;
    private boolean mExternalTryLogin;
    private Location mLastSampleLocation;
    private boolean mDriverMode;
    private double mResetDriverModeTime;
    private VehicleDbAdapter mVehicleDb;
    private BackgroundMsgHandler mBgMsgHandler;
    private ForegroundMsgHandler mFgMsgHandler;
    private int mAlarmBreakTimeValue;
    private int mAlarmMaxSpeedValue;
    private int mBreakWithinSeconds;
    private double mLastUploadTime;
    private double mLastBreakTime;
    private BreakRuleType mLastBreakRule;
    private double mTravelDistance;
    private OBDParamValue mValuePids[];
    private int mNumUploadedDrives;
    private int mNumFinishedDrives;
    private double mUploadInterval;
    private EnerfyApp mApp;
    private AccelerometerManager mAccMgr;
    private ActivityRecognitionManager mActReMa;
    private PidHead mActiveHead;
    private Context mContext;
    private volatile DriveItem mCurrentDrive;
    private boolean mIsObdConnected;
    private boolean mIsObdStarted;
    private long mLatestRowId;
    private OBDLogService mLogService;
    private NetworkBLE mNetworkBLE;
    private WorkerLooper mWorker;
    private boolean mObdExecDownloaded;
    private boolean mObd2BinDownloaded;
    private String mObdExecFileName;
    private String mObd2BinFileName;
    private int mNoLocationSampleCounter = 0;
    private SampleItem mLatestSample;

    public enum DeviceMode {
        Obd, NonObd, Electric, BTDeviceNonObd;

        public static DeviceMode fromInteger(int value) {
            switch (value) {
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

    public enum UploadStatus {
        Start, Stop, Progress;

        public static UploadStatus valueOf(int value) {
            UploadStatus[] statuses = values();
            if (value >= 0 && value < statuses.length) {
                return statuses[value];
            }
            return Start;
        }
    }


    private class BackgroundMsgHandler extends Handler {
        private volatile boolean mPendingUpload;

        public BackgroundMsgHandler() {
        }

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
                            broadcastUploadDone(driveToUpload, null, 0, partialResult, driveEndTime, numFinishedDrives - 1, mNumUploadedDrives);
                            if (mIsObdStarted) {
                                // only read; a missing value ends the upload with an exception
                                partialResult.getDouble("enerfys");
                                partialResult.getDouble("enerfyTech");
                            }
                            BackgroundMsgHandler.this.partialUploaded(partialResult);
                        }
                    } catch (Exception e) {
                        Log.d("OBDService", "Upload end");
                        mLogService.logFile(String.format("driveService:exception %s", e.toString()), true);
                        broadcastUploadDone(driveToUpload, e.getMessage(), 0, new JSONObject(), driveEndTime, numFinishedDrives, mNumUploadedDrives);
                        double secs = SystemClock.elapsedRealtime() / 1000;
                        mLastUploadTime = secs;
                        mUploadInterval *= 2;
                        if (mUploadInterval > 80.0) {
                            mUploadInterval = 80.0;
                        }
                    } finally {
                        mPendingUpload = false;
                    }
                }
            });
            thread.start();
        }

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

        private void purgeFilesInDir(String relativePath, int purgeAfterDays)
        {
            Date now = new Date();
            File dir = new File(String.format("%s/%s/", mContext.getFilesDir().getAbsolutePath(), relativePath));
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            try {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return Long.compare(object1.lastModified(), object2.lastModified());
                    }
                });
                // keeps the ten newest files
                for (int index = 0; index < files.length - 10; index++) {
                    File toDelete = files[index];
                    boolean deleted = toDelete.delete();
                }
            }
            catch(IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        private void purgeAgingFiles() {
            purgeFilesInDir("logs", 7);
            purgeFilesInDir("drives", 7);
        }

        public void checkUploadFiles() {
            Date moment = new Date();
            double secs = SystemClock.elapsedRealtime() / 1000;
            if (!mBgMsgHandler.hasMessages(2))
                mBgMsgHandler.sendEmptyMessageDelayed(
                        2, 1000);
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
            if (!mBgMsgHandler.hasMessages(3))
                mBgMsgHandler.sendEmptyMessageDelayed(3, 60000);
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
            if (!mBgMsgHandler.hasMessages(4))
                mBgMsgHandler.sendEmptyMessageDelayed(4, 120000);
            this.purgeAgingFiles();
        }

        private void storeSample() {
            if (!mBgMsgHandler.hasMessages(5))
                mBgMsgHandler.sendEmptyMessageDelayed(5, 1000);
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
                    if (mTravelDistance <= 200) {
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
                if (mCurrentDrive != null && mCurrentDrive.getUserId() == null && mTravelDistance > 200) {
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
            Date moment = new Date();
            double secs = SystemClock.elapsedRealtime() / 1000;
            int elapsed = (int) (secs - mLastBreakTime);
            if (elapsed <= mBreakWithinSeconds) {
                int remainingBreak = mBreakWithinSeconds - elapsed;
                broadcastBreak(mLastBreakRule, remainingBreak);
            }
            mFgMsgHandler.removeMessages(10);
            mFgMsgHandler.sendEmptyMessageDelayed(10, 1000);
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
            boolean connected = mIsObdConnected;
        }

        private void checkLastPartial() {
            if (!mBgMsgHandler.hasMessages(11)) {
                mBgMsgHandler.sendEmptyMessageDelayed(11, 10000);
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
                        Date moment = new Date();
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
            if (msg.what == 2) {
                this.checkUploadFiles();
            }
            if (msg.what == 3) {
                this.checkDownloadFiles();
            }
            if (msg.what == 4) {
                this.checkPurgeFiles();
            }
            if (msg.what == 5) {
                this.storeSample();
            }
            if (msg.what == 10) {
                this.doBroadcastBreak();
            }
            if (msg.what == 6) {
                this.startScan();
            }
            if (msg.what == 7) {
                this.stopScan();
            }
            if (msg.what == 8) {
                this.wakeupFromPush();
            }
            if (msg.what == 11) {
                this.checkLastPartial();
            }
            if (msg.what == 12) {
                this.stopLog();
            }
            if (msg.what == 13) {
                this.stopExternalLocation();
            }
        }
    }


}
