package org.brineto.enerfy;
import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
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
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.obd.ActivityRecognitionManager;
import org.brineto.enerfy.obd.DriveItem;
import org.brineto.enerfy.obd.MyBTDevices;
import org.brineto.enerfy.obd.OBDLogService;
import org.brineto.enerfy.obd.ProtocolManager;

public class OBDService extends Service {
	
	/**
	 * State of the OBD service
	 */
	public static enum ObdServiceMode {
		Stopped,
		BackgroundStarted,
		BackgroundAutoConnect60,
		ForegroundStarted,
		ForegroundAutoConnect60, 
		ObdStarted
	}
	
	/**
	 * User mode is Obd device, NonObd device, Electric car or Bluetooth device without OBD
	 */
	public enum DeviceMode {
		Obd,
		NonObd,
		Electric,
		BTDeviceNonObd;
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
	
	private DeviceMode mDeviceMode;

	private ArrayList<ProtocolManager> mProtocolMgrs;
	private Context mContext;
	private EnerfyApp mApp;	
	private ObdServiceMode mServiceMode;

	private boolean mExternalTryLogin;
	private boolean mExternalDrive;

	private boolean mPermissionsDone;
	private boolean mApp2CarManagerStopped;

	private StateLogService mStateLogService;

	// this is used as a trigger to start/stop the location polling
	private volatile DriveItem mCurrentDrive;
	private Date mLastDriveStopTime;

	private ActivityRecognitionManager mActReMa;
	private MyBTDevices mBTDevices;

	// ring buffer of recent GPS distances
	private int[] mGpsDistances;
	private int mGpsDistanceStartIx, mGpsDistanceEndIx;
	private Location mLastStartLocation;
	private Location mLastSampleLocation;
	private Location mLastLocation;
	private double mTravelDistance;

	private WorkerLooper mWorker;
	private Object mWorkerLoopSync;
	private BackgroundMsgHandler mBgMsgHandler;

	private int mLocationServiceMode;
	public String PACKAGE_INTENT_RECEIVER = "eu.brineto.enerfy";
	private long mLatestRowId;

	// log service member
	private OBDLogService mLogService;

	private class WorkerLooper implements Runnable {
	    private final LocationCallback mLocationCallback = new LocationCallback() {
	        @Override
	        public void onLocationResult(LocationResult locationResult) {
	            if (locationResult.getLastLocation() != null) {
	                mLastLocation = new Location(locationResult.getLastLocation());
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
                } else {
                    mLastLocation = null;
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                Log.d("OBDService", locationAvailability.toString());
            }
        };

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

	    private FusedLocationProviderClient mLocationClient;
	    private LocationRequest mLocationRequest;
	    private LocationManager mLocation;

	    private BluetoothAdapter mBluetoothAdapter;
	    private void checkGpsStart() {
	        // check if GPS should be started now
	        if (mDeviceMode == DeviceMode.BTDeviceNonObd
	                && mCurrentDrive != null && mCurrentDrive.getUserId() == null
	                && (mActReMa.isInVehicle() || mTravelDistance > 200.0)) {
	            updateDrive(mCurrentDrive, true, null, null);
	            updateLocationService();
	            broadcastBTStatusUpdates();
	        }
	    }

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
			    updateInterval = 1000;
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

		private void oldUpdateLocationService() {
            Date curDate = new Date();
            boolean externalAppAfterBackgroundStart = mApp.isExternalApp() && !mExternalTryLogin;

			boolean externalAppTriggeredDrive = mExternalDrive;

            boolean newDriveNeeded = mApp.isExternalApp() && mExternalTryLogin && !mExternalDrive;
            boolean simpleDataActivity = (mDeviceMode == DeviceMode.NonObd)
                    && mServiceMode != ObdServiceMode.ObdStarted;
            if (newDriveNeeded) {
                mActReMa.resetDetectionInterval();
                mActReMa.activityPollingStart();
            }
            if (mApp.getUserId() != 0 && (mCurrentDrive != null || newDriveNeeded)) {
                // 2: listening with best accuracy
                if (mLocationServiceMode != 2) {
					mLogService.logFile("GPS accuracy changed to Best", true);
                    doUpdateLocationService(false);
					if (newDriveNeeded) {
						// 15 minutes
						mBgMsgHandler.sendEmptyMessageDelayed(13, 900000);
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

        private void newUpdateLocationService() {
		    if (!mPermissionsDone) {
		        return;
            }

            oldUpdateLocationService();
        }

		private void updateLocationService() {
		    if (mApp.getNewPermissionMode()) {
		        newUpdateLocationService();
            } else {
		        oldUpdateLocationService();
            }
		}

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

        public void startObdTimers() {
            mBgMsgHandler.sendEmptyMessageDelayed(2, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(3, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(4, 1000);
            mBgMsgHandler.sendEmptyMessageDelayed(5, 1000);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.sendEmptyMessageDelayed(11, 10000);
            }
        }

		public void stopObdTimers() {
            mBgMsgHandler.removeMessages(2);
            mBgMsgHandler.removeMessages(3);
            mBgMsgHandler.removeMessages(4);
            mBgMsgHandler.removeMessages(5);
            if (mApp.isExternalApp()) {
                mBgMsgHandler.removeMessages(11);
                mBgMsgHandler.removeMessages(13);
            }
        }

	    public void run() {
			Looper.prepare();

			mBgMsgHandler = new BackgroundMsgHandler();

            if (isInstallFromUpdate() && mApp.getNewPermissionMode() && !mPermissionsDone &&
                    ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ||
                            ContextCompat.checkSelfPermission(mContext,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                askedForPermission(-1);
            }

			startNetworks();

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			mLocation = (LocationManager) getSystemService(LOCATION_SERVICE);
            mLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
            // Create the location request to start receiving updates
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(1000);
            mLocationRequest.setSmallestDisplacement(0);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			endOrOpenCurrentDrive();

			// wake up threads waiting for the worker to be ready
			synchronized (mWorkerLoopSync) {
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
        double value = 0.0;
        if (distance > 0.0) {
            value = 1.0 * distance;
        }
        int length = mGpsDistances.length;
        int count = mGpsDistanceStartIx > mGpsDistanceEndIx
                ? length - mGpsDistanceStartIx + mGpsDistanceEndIx
                : mGpsDistanceEndIx - mGpsDistanceStartIx;
        if (count >= 300) {
            mGpsDistances[mGpsDistanceEndIx] = (int) Math.round(value);
            mGpsDistanceStartIx = (mGpsDistanceStartIx + 1) % length;
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % length;
        } else {
            mGpsDistances[mGpsDistanceEndIx] = (int) Math.round(value);
            mGpsDistanceEndIx = (mGpsDistanceEndIx + 1) % length;
        }
    }

	public void updateExternalTimer() {
        if (mApp.isExternalApp()) {
            mBgMsgHandler.sendEmptyMessageDelayed(11, 10000);
        } else {
            mBgMsgHandler.removeMessages(11);
        }
    }

    public void updateLocationService() {
		mWorker.updateLocationService();
	}

	private class InfoReceiver extends BroadcastReceiver {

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

	private void stopManagersExcept(final ProtocolManager obdpx) {
	    mLogService.logFile("stopManagersExcept", true);
        mApp2CarManagerStopped = true;
        handleBTChanges();
        // stop all managers besides obdpx on the background handler
        mBgMsgHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ProtocolManager pmx : mProtocolMgrs) {
                    if (pmx != obdpx) {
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
        JSONObject juTmp = new JSONObject();
        long validDrive =  Math.round(mTravelDistance / 200.0 * 100);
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


    private void broadcastBTStatusUpdates() {
        JSONObject connectedDevState = mBTDevices.deviceConnected();
        Intent intent = new Intent("eu.brineto.intent.BT_STATUS_UPDATE");
        // distance passed to normalize distance 200m to 100%
        long validDrive =  Math.round(mTravelDistance / 200.0 * 100);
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
        getApplication().sendBroadcast(intent);
    }

    //creates Location class fake provider. Provides new fake location every 1 second (by default)

    public class FakeLocationProvider
    {

        public static final String FAKE_PROVIDER_NAME = "FakeLocationProvider";

        private static final String TAG = "FakeLocationProvider";



        private int frequency=1000;//1 sec, frequency of location updates



        private double stepSize=0.00002;//some displacement step

        private double currentLat=53.345205;

        private double currentLong=83.687697;

        private boolean nextStepUp=true;

        private LocationManager lm;

        private Handler handler;

        private LocationListener ll;

        private Runnable timerTask;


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

            nextLocation();

        }//FakeLocationProvider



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



        public void stop()

        {

            handler.removeCallbacks(timerTask);

            lm.removeTestProvider(FAKE_PROVIDER_NAME);

        }



    }
}
