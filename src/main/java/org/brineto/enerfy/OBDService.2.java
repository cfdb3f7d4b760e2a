package org.brineto.enerfy;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.AccelerometerManager;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.NetworkBLE;
import org.brineto.enerfy.obd.NetworkBT;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.ProtocolManager;
import org.brineto.enerfy.obd.ProtocolOBD22;
import org.brineto.enerfy.obd.SampleItem;

public class OBDService extends Service {
    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    private EnerfyApp mApp;

    private Location mLastSampleLocation;

    private OBDLogService mLogService;


    private ActivityRecognitionManager mActReMa;
    private NetworkBLE mNetworkBLE;
    private NetworkBT mNetworkBT;
    private AccelerometerManager mAccMgr;

    private MyBTDevices mBTDevices;

    private WorkerLooper mWorker;

    public void setContext(Context context)

    {
        attachBaseContext(context);
    }

    private int mUsedDeviceId;

    public enum UploadStatus {
        Start, Stop, Progress;

        public static UploadStatus valueOf(int val) {
            UploadStatus[] values = UploadStatus.values();
            if (val < 0 || val >= values.length)
                return Start;

            return values[val];
        }
    }


    private boolean mIsObdCompleted;
    private int mTryCount;
    private boolean mIsObdStarted;
    private boolean mIsObdConnected;


    private boolean mDeviceUploaded;

    private DeviceMode mDeviceMode;
    private DeviceMode mPrelDeviceMode;


    private void putDriveData(Intent intent, DriveItem drive) {
        if (drive == null)
            return;
        intent.putExtra("Drive.DriveStartTime", drive.getDriveStartTime().getTime() / 1000);
        intent.putExtra("Drive.StartTime", drive.getStartTime().getTime() / 1000);
        intent.putExtra("Drive.FinalChunk", drive.getFinalChunk());
    }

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
        intent.putExtra("Completed", isOBDCompleted);
        intent.putExtra("Started", mIsObdStarted);
        intent.putExtra("DeviceMode", mDeviceMode.ordinal());

        if (mDeviceMode == DeviceMode.BTDeviceNonObd)
            intent.putExtra("Completed", mBTDevices.deviceConnected() != null || mActReMa.isInVehicle());
        else
            intent.putExtra("Completed", mIsObdCompleted);


        sendBroadcast(intent);
    }

    public enum BreakRuleType {
        NoBreak(0), LostConnection(1), IdleExceeded(2), ZeroExceeded(3), SameRpmExceeded(4), SameSpot(5),
        Startup(100);

        private int numVal;

        BreakRuleType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
        public static BreakRuleType valueOf(int val) {
            BreakRuleType[] values = BreakRuleType.values();
            if (val <0 || val >= values.length)
                return NoBreak;

            return values[val];
        }
    }

    private void broadcastBreak(BreakRuleType breakRule, int secondsLeft) {
        Intent intent = new Intent("eu.brineto.intent.OBD_BREAK");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("BreakRule", breakRule.getNumVal());
        intent.putExtra("SecondsLeft", secondsLeft);
        sendBroadcast(intent);
    }

    private void broadcastVin(String vin, String scanSerialNo, String uuid) {
        Intent intent = new Intent("eu.brineto.intent.OBD_VIN");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("Vin", vin);
        intent.putExtra("SerialNo", scanSerialNo);
        intent.putExtra("uuid", uuid);
        sendBroadcast(intent);
    }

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

    private void broadcastUploadProgress(DriveItem drive, UploadStatus status, int chunksDone) {
        Intent intent = new Intent("eu.brineto.intent.OBD_UPLOAD_PROGRESS");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        putDriveData(intent, drive);
        intent.putExtra("Status", status.ordinal());
        intent.putExtra("Progress", chunksDone);
        sendBroadcast(intent);
    }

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

    private void broadcastPairInfo(boolean success, String message) {
        Log.e("OBDService", "broadcastPairInfo");
        Intent intent = new Intent("eu.brineto.intent.OBD_PAIR");
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        intent.putExtra("success", success);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }


    public enum DeviceMode {
        Obd, NonObd, Electric, BTDeviceNonObd;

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
            }
            return Obd;
        }
    }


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


    private boolean mObdExecDownloaded;
    private String mSerialNo;
    private DeviceItem mTryDevice;
    private Location mLastLocation;
    private Location mLastStartLocation;


    private String mVin;


    private ProtocolManager.ProtocolListener mProtocolListener = new ProtocolManager.ProtocolListener() {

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


            if (!mApp.isLoggedIn()) {
                resetRealtimeValues();
            } else {
                if (mDeviceMode == DeviceMode.NonObd)
                    startDrive(false);

                broadcastSample(mCurrentDrive, sample);
                processNewSample(sample, prMa);

            }

        }

        @Override
        public void onVin(final ProtocolManager manager, final String vin, final String scanSerialNo, final String uuid, boolean boxRemoved, final JSONArray travels, final int step) {

            mLogService.logFile(String.format("vin %s, serialNo: %s, boxRemoved: %b", vin, scanSerialNo, boxRemoved), true);
            final String token = mApp.getAuthToken();
            mVin = vin;
            mSerialNo = scanSerialNo;
            mBoxRemoved = boxRemoved;
            final ProtocolOBD22 manager22 = (ProtocolOBD22) (manager.getObdProtocolType() == DeviceItem.ProtocolType.OBD22 ? manager : null);
            final ProtocolManager prMa = manager;

            broadcastVin(vin, scanSerialNo, uuid);



            // got vin, now call get-travel-data
            if (prMa.getObdProtocolType() == DeviceItem.ProtocolType.OBD22) {
                if (step == 2) {

                    int elCheck = isElectricCheck(manager, scanSerialNo, uuid);
                    if (elCheck ==1) {
                        if (mCurrentDrive!= null &&
                                mDeviceMode == DeviceMode.Obd) {
                            mDeviceMode = mPrelDeviceMode = DeviceMode.Electric;
                        }
                        notifyObdStep();

                        updateDrive(mCurrentDrive, true, null, null);
                    } else if (elCheck == 0) {
                        try {
                            broadcastBindInsurance(scanSerialNo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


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
                    mDeviceMode = mPrelDeviceMode = DeviceMode.Electric;
                    notifyObdStep();
                    updateDrive(mCurrentDrive, true, null, null);
                } else if (step == 4) {
                    // post travels data
                    if (travels.length() > 0) {
                        try {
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

        @Override
        public void onConnect(ProtocolManager prMa, DeviceItem.NetworkType nType, DeviceItem device) {
            mLogService.logFile("Got contact with device", true);
            prMa.getObdProtocolType();



            mPrelDeviceMode = DeviceMode.Obd;

            mLastConnectedManager = prMa;
            notifyObdStep();
            broadcastDeviceUpdate();

            mIsObdConnected = true;
            mLastStartLocation = mLastLocation;
            JSONObject dev = mBTDevices.getDeviceWithAddress(device.getUuidString());
            if (dev!=null)
                try {
                    dev.put("connected", true);
                    mBTDevices.addWithObject(dev);
                    Log.d("OBDService", "!!!!! OnConnect with device: "+dev.get("deviceName"));
                } catch (JSONException e) {
                    Log.d("OBDService", "onConnect", e);
                }

            handleBTChanges();

            final int devId = device.getComputerId();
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
    private DeviceItem mLastEventDevice;
    private DeviceItem.NetworkType mLastNetworkType;
    private String mLastNStateDesc;
    private short mLastNetStep;
    private short mLastMaxNetStep;
    private DeviceItem.ProtocolType mLastObdPclType;
    private short mLastEcuPclType;
    private String mLastPStateDesc;
    private short mLastPclStep;
    private short mLastMaxPclStep;

    private ProtocolManager mLastConnectedManager;

    private boolean mBoxRemoved;

    private volatile DriveItem mCurrentDrive;
    private final IBinder mBinder = new LocalBinder ();
}
