package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.DetectedActivity;

import org.apache.cordova.PluginResult;
import org.brineto.enerfy.AppNotStartedWorker;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.stubs.CarBluetooth;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.PhoneActivity;
import org.brineto.enerfy.stubs.PhoneGps;
import org.brineto.enerfy.stubs.ServiceHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;
import java.util.concurrent.Executors;

/** The car's own Bluetooth; a phone-only drive by activity recognition. */
@RunWith(RobolectricTestRunner.class)
public class CarBluetoothTest extends DriveTestBase {

    /**
     * The address of the stub car; the tests look devices up by it.
     */
    private static final String CAR = "00:AA:BB:CC:DD:01";

    private static JSONObject find(JSONArray devices, String address) throws Exception {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("macAddress").equals(address)) return devices.getJSONObject(i);
        }
        // Null when the list has no device with that address.
        return null;
    }

    @Test
    public void carDevicesAreTrackedThroughThePlugin() throws Exception {
        CarBluetooth car = new CarBluetooth("Volvo XC60", CAR);
        startApp();
        login(activity);
        exec(activity, "Drive", "startMonitor", "[]");
        // a Bluetooth change before the page waited for the services: no device list comes with it
        activity.sendBroadcast(new Intent("eu.brineto.intent.BT_CONNECT").setPackage(activity.getPackageName()));
        runFor(1, 100, 15, null);
        // the page is loaded again and monitors anew: one receiver still gets the events
        Intent step = new Intent("eu.brineto.intent.OBD_STEP").setPackage(activity.getPackageName());
        // Counted before the second startMonitor; an equal count after it means the old receiver
        // was replaced, not joined.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(step).size();
        exec(activity, "Drive", "startMonitor", "[]");
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(step).size());
        exec(activity, "Drive", "waitReady", "[]");

        // the page marks the device as the car: car, insurance and registration numbers, name, not disabled
        exec(activity, "Drive", "setBTCarStatus", "[\"" + CAR + "\", true, \"INS-1\", \"ABC123\", \"Volvo XC60\", false]");
        JSONObject tracked = find(new JSONArray(exec(activity, "Drive", "getBTDevices", "[]").last().getMessage()), CAR);
        assertTrue(tracked.getBoolean("car"));
        assertTrue(tracked.getBoolean("paired"));
        assertEquals("ABC123", tracked.getString("regNo"));
        // another device that the page ties to a dongle id the app does not know
        PluginResult unknown = exec(activity, "Drive", "setBTCarStatus",
                "[\"00:AA:BB:CC:DD:09\", false, \"\", \"\", \"Other\", false, {\"deviceId\": 99}]").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("The device is unknown", new JSONObject(unknown.getMessage()).getString("message"));

        car.connect();
        runFor(1, 100, 15, null);
        Callback connected = exec(activity, "Drive", "getConnectedDevices", "[2]");
        // The connected devices are answered later, so the test waits for the callback.
        runUntil(() -> connected.last());
        assertTrue(find(new JSONArray(connected.last().getMessage()), CAR).getBoolean("connected"));
        Callback paired = exec(activity, "Drive", "getPairedDevices", "[]");
        assertNotNull(find(new JSONArray(runUntil(() -> paired.last()).getMessage()), CAR));

        // a new start of the app reads the car back from files/myDevices.json
        dropSingletonsNow();
        assertNotNull(find(MyBTDevices.getInstance(RuntimeEnvironment.getApplication()).getMyDevices(), CAR));
    }

    @Test
    public void carConnectingWithTheAppNotStartedStartsItsServicesAndADrive() throws Exception {
        CarBluetooth car = new CarBluetooth("Volvo XC60", CAR);
        Context app = RuntimeEnvironment.getApplication();
        // an earlier run of the app: the user logged in and marked the car, then its process ended
        startApp();
        login(activity);
        MyBTDevices.getInstance(app).setStatus(CAR, true, "", "", "Volvo XC60", false, true);
        // The process ends: services destroyed, singletons dropped, and the started-service record
        // cleared, so only new starts are seen.
        host.destroyAll();
        dropSingletonsNow();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The new host holds only OBDService, the one service the car's connection should bring
        // up.
        host = new ServiceHost(OBDService.class);

        car.connect();
        runFor(1, 100, 15, null);
        // The starts that the connection caused are delivered only after it has had a phone second
        // to run.
        host.deliverStarts();
        runFor(1, 100, 15, null);

        OBDService service = host.get(OBDService.class);
        assertNotNull(EnerfyApp.getSingleton(app).getObdService());
        assertEquals(OBDService.DeviceMode.BTDeviceNonObd, service.getDeviceMode());
        assertTrue(service.isDriveActive());
        assertTrue(PhoneActivity.isPolling());
        // Looked up by the unique work name that the app enqueues.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AppNotStartedWork").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // the worker, run by the system later, in a process where the service did not come up
        dropSingletonsNow();
        // Cleared again, so the next started service is the worker's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The worker is built by hand with run attempt 1 and a single-thread executor.
        AppNotStartedWorker worker = new AppNotStartedWorker(app, new WorkerParameters(work.get(0).getId(), Data.EMPTY,
                work.get(0).getTags(), new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(),
                null, null, null, null));
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(OBDService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent handleDrive = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BTDeviceReceiver.BT_HANDLE_DRIVE.equals(sent.getAction())) handleDrive = sent;
        }
        // The broadcast's devices extra carries the car's address.
        assertTrue(handleDrive.getStringExtra("devices").contains(CAR));
    }

    @Test
    public void phoneOnlyDriveByActivityRecognitionIsUploaded() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Linear acceleration and rotation vector are both registered, so the app finds the
        // sensors it listens to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        CarBluetooth car = new CarBluetooth("Volvo XC60", CAR);
        startApp();
        login(activity);
        Callback monitor = exec(activity, "Drive", "startMonitor", "[]");
        exec(activity, "Drive", "waitReady", "[]");
        exec(activity, "Drive", "setBTCarStatus", "[\"" + CAR + "\", true, \"\", \"\", \"Volvo XC60\", false]");

        // in the car: its Bluetooth links, the phone is in a vehicle, moving with GPS and accelerometer
        car.connect();
        runFor(1, 100, 15, null);
        assertTrue(PhoneActivity.isPolling());
        PhoneActivity.report(DetectedActivity.IN_VEHICLE, 90);
        final double[] position = {59.3293, 18.0686};
        // Every phone second the latitude rises by 0.0003 with a GPS speed of 60, and one
        // accelerometer event is sent.
        runFor(40, 100, 15, () -> {
            position[0] += 0.0003;
            PhoneGps.fix(position[0], position[1], 60);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0.5f, 0.25f, 0.125f}).build());
        });
        assertTrue(answerOf(exec(activity, "Drive", "getStatus", "[]")).getBoolean("indrive"));

        // out of the car: walking, the car's Bluetooth gone; the drive ends after its break and is uploaded
        PhoneActivity.report(DetectedActivity.ON_FOOT, 90);
        car.disconnect();
        // 40 and then 300 phone seconds in 1 s steps with 5 ms pauses, to get past the drive's
        // break.
        runFor(40, 1000, 5, null);
        runFor(300, 1000, 5, null);
        runUntil(() -> finalUpload(monitor));

        EnerfyServer.Drive uploaded = firstDrive();
        // Field 6 of the header is the device mode as an ordinal.
        assertEquals(String.valueOf(OBDService.DeviceMode.BTDeviceNonObd.ordinal()), uploaded.header()[6]);
        // The sixth sample, taken well into the drive.
        String[] sample = uploaded.samples().get(5);
        // timestamp, ten PIDs, altitude, course, latitude, longitude, GPS speed, then the accelerometer
        assertEquals(60.0, Double.parseDouble(sample[15]), 0.5);
        // Index 16 is the accelerometer's first value, 0.5 as sent.
        assertEquals(0.5, Double.parseDouble(sample[16]), 0.001);
    }

    @Test
    public void weakActivitiesAndOtherDevicesStartNoDrive() throws Exception {
        CarBluetooth headset = new CarBluetooth("Headset", "00:AA:BB:CC:DD:02");
        startApp();
        login(activity);
        exec(activity, "Drive", "waitReady", "[]");

        // a Bluetooth device that is not marked as the car
        headset.connect();
        // The headset is not marked as the car, so its connection starts no drive.
        runFor(2, 100, 15, null);
        OBDService service = host.get(OBDService.class);
        assertFalse(service.isDriveActive());

        // a vehicle detected below the confidence threshold does not count
        MyBTDevices.getInstance(activity).setStatus(headset.device.getAddress(), true, "", "", "Headset", false, true);
        headset.connect();
        runFor(1, 100, 15, null);
        // A confidence of 30 is under the threshold and 90 below is over it, so the threshold lies
        // between them.
        PhoneActivity.report(DetectedActivity.IN_VEHICLE, 30);
        runFor(1, 100, 15, null);
        assertFalse(ActivityRecognitionManager.getInstance(null, activity).isInVehicle());
        PhoneActivity.report(DetectedActivity.IN_VEHICLE, 90);
        runFor(1, 100, 15, null);
        assertTrue(ActivityRecognitionManager.getInstance(null, activity).isInVehicle());

        // a moment on foot, then in the vehicle again before its 30 seconds are out: still in the vehicle
        PhoneActivity.report(DetectedActivity.ON_FOOT, 90);
        // 10 seconds on foot, less than the 30 that end the vehicle state.
        runFor(10, 1000, 5, null);
        PhoneActivity.report(DetectedActivity.IN_VEHICLE, 90);
        // 40 seconds after the return to the vehicle, long enough to show the short time on foot
        // left no delayed exit.
        runFor(40, 1000, 5, null);
        assertTrue(ActivityRecognitionManager.getInstance(null, activity).isInVehicle());
    }

    private static JSONObject answerOf(Callback callback) throws Exception {
        return new JSONObject(callback.last().getMessage());
    }
}
