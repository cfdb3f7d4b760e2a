package org.brineto.enerfy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.DeviceItem;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.DriveService;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.OBDExecution;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.VehicleDbAdapter;
import org.brineto.enerfy.obd.WebServiceException;

public class OBDService extends Service {
    private NotificationManager mNoteMgr;
    private EnerfyApp mApp;
    private Context mContext;

    private OBDLogService mLogService;
    private VehicleDbAdapter mVehicleDb;

    private String mObdExecFileName;

    private boolean mDriveAudioActive;
    private boolean mAlarmBreakTimeEnabled;
    private boolean mAlarmBreakTimeAlerted;
    private boolean mAlarmMaxSpeedEnabled;
    private boolean mAlarmMaxSpeedAlerted;
    private boolean mAlarmHighDivisionAlerted;
    private boolean mAlarmHighUsageAlerted;

    private Date mAlarmDriveNotStartedTime;

    private boolean mObdManualStopped;

    private MediaPlayer mMediaPlayer;

    private MyBTDevices mBTDevices;

    private OBDExecution mObdExec;

    private double mConnectionLostTime;
    private double mStartupStartTime;
    private BreakRuleType mLastBreakRule;
    private boolean mIsGpsCompleted;
    private boolean mIsObdCompleted;

    public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";

    public enum BreakRuleType {
        NoBreak(0), LostConnection(1), IdleExceeded(2), ZeroExceeded(3),
        SameRpmExceeded(4), SameSpot(5), Startup(100);

        private int numVal;
        public static BreakRuleType valueOf(int breakRule) {
            BreakRuleType[] values = BreakRuleType.values();
            if (breakRule>=0 && breakRule<values.length)
                return values[breakRule];
            return NoBreak;
        }
        BreakRuleType(int numVal){
            this.numVal = numVal;
        }
        public int getNumVal(){
            return this.numVal;
        }
    }

    public enum DeviceMode {
        Obd, NonObd, Electric, BTDeviceNonObd;

        public static DeviceMode fromInteger(int x) {
            switch(x) {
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

    public enum StartObdMode {
        Default, Force, Pairing, Restart, Startup;

        public static StartObdMode fromInteger(int x) {
            switch(x) {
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
            }
            return Default;
        }
    }

    private boolean mDeviceListLoaded;
    private DeviceItem mLastEventDevice;
    private int mTryCount;
    private short mLastNetStep;
    private short mLastMaxNetStep;
    private short mLastPclStep;
    private short mLastMaxPclStep;
    private DeviceMode mDeviceMode;
    private boolean mDeviceUploaded;

    private int mUsedDeviceId;
    private DeviceItem mFixedDevice;

    private BackgroundMsgHandler mBgMsgHandler;
    private ForegroundMsgHandler mFgMsgHandler;

    private WorkerLooper mWorker;

    private String writeDriveToDisk(DriveItem drive) throws IOException {
        File fileDir = new File(String.format("%s/%s/",
                        mContext.getFilesDir().getAbsolutePath(), "drives"));
        if (!fileDir.exists())
            fileDir.mkdirs();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
        String fileName = String.format("%s/%s.txt",
                fileDir.getAbsoluteFile(), sdf.format(drive.getStartTime()));
        drive.writeToFileVer4(fileName, mVehicleDb);
        return fileName;
    }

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
        Calendar calA = Calendar.getInstance();
        calA.setTime(dateA);
        Calendar calB = Calendar.getInstance();
        calB.setTime(dateB);

        return
            (calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR))
            && (calA.get(Calendar.MONTH) == calB.get(Calendar.MONTH))
            && (calA.get(Calendar.DAY_OF_MONTH) == calB.get(Calendar.DAY_OF_MONTH));
    }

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
        mNoteMgr.notify(2, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 1);
        sendBroadcast(alertIntent);
    }

    private void cancelAlertBreakTime() {
        if (!mAlarmBreakTimeAlerted) return;
        mNoteMgr.cancel(2);
        mAlarmBreakTimeAlerted = false;
    }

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
        mNoteMgr.notify(3, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 2);
        sendBroadcast(alertIntent);
    }

    private void cancelAlertMaxSpeed() {
        if (!mAlarmMaxSpeedAlerted) return;
        mNoteMgr.cancel(3);
        mAlarmMaxSpeedAlerted = false;
    }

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
        mNoteMgr.notify(5, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 3);
        sendBroadcast(alertIntent);
    }

    private void cancelHighDivision() {
        if (!mAlarmHighDivisionAlerted) return;
        mNoteMgr.cancel(5);
        mAlarmHighDivisionAlerted = false;
    }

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
        mNoteMgr.notify(4, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 4);
        sendBroadcast(alertIntent);
    }

    private void cancelHighUsage() {
        if (!mAlarmHighUsageAlerted) return;
        mNoteMgr.cancel(4);
        mAlarmHighUsageAlerted = false;
    }

    private void alertDriveNotStarted() {
        /* Make sure we do not alert multiple messages on same day */
        if (mAlarmDriveNotStartedTime != null) {
            Date now = new Date();
            if (isSameDay(mAlarmDriveNotStartedTime, now)) return;
        }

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
        mNoteMgr.notify(6, notification);

        Intent alertIntent = new Intent("eu.brineto.intent.OBD_alert_info");
        alertIntent.setPackage(PACKAGE_INTENT_RECEIVER);
        alertIntent.putExtra("noteType", 5);
        sendBroadcast(alertIntent);
    }

    /********************************************************************
     * Event handlers
     ********************************************************************/
    public void updateStartupCountdown() {
        if (mLastBreakRule != BreakRuleType.NoBreak) return;
        int sinceStart = (int)(SystemClock.elapsedRealtime() / 1000 - mStartupStartTime);
        int startupTime = 90;
        if (sinceStart > startupTime)
            startObd(StartObdMode.Restart);
        else
            broadcastBreak(BreakRuleType.Startup, startupTime - sinceStart);
        mFgMsgHandler.removeMessages(14);
        mFgMsgHandler.sendEmptyMessageDelayed(14, 1000);
    }

    private void stopStartupCountdown() {
        mFgMsgHandler.removeMessages(14);
        mStartupStartTime = 0;
    }

    private void startStartupCountdown(){
        mStartupStartTime = SystemClock.elapsedRealtime() / 1000;

        mFgMsgHandler.removeMessages(14);
        mFgMsgHandler.sendEmptyMessageDelayed(14, 1000);
        updateStartupCountdown();
    }

    private void startStopLogTimer() {
        mBgMsgHandler.removeMessages(12);
        mBgMsgHandler.sendEmptyMessageDelayed(12, 60000);
    }

    /* Updates the completion state from the last OBD step and broadcasts it. */
    private void notifyObdStep() {
        double now = SystemClock.elapsedRealtime() / 1000;

        if (mLastEventDevice != null)
            mLastEventDevice.getComputerId();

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
        broadcastStep(mDeviceListLoaded, mLastEventDevice, mTryCount, mLastNetStep, mLastMaxNetStep, mLastPclStep, mLastMaxPclStep, mIsObdCompleted);
    }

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

    public void loggedIn() {
        mBTDevices.changeDisabled(false);
        mObdManualStopped = false;
        updateServiceMode(OBDService.StartObdMode.Default);
    }

    public void loggedOut() {
        mBTDevices.changeDisabled(true);
        mBgMsgHandler.post(new Runnable() {
           public void run() {
               endCurrentDrive(true, "loggedOut");
           }
        });
    }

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

}
