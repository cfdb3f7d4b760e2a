package org.brineto.enerfy.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.apache.cordova.PluginResult;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.OBDService;
import org.brineto.enerfy.R;
import org.brineto.enerfy.WebViewActivity;
import org.brineto.enerfy.stubs.Dongle;
import org.brineto.enerfy.stubs.ElmDongle;
import org.brineto.enerfy.stubs.GoPointDongle;
import org.brineto.enerfy.stubs.MiniDongle;
import org.brineto.enerfy.stubs.Obd2BoxDongle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

/** The Drive plugin's settings and alarms, status, and finding and pairing a dongle. */
@RunWith(RobolectricTestRunner.class)
public class DrivePluginTest extends DriveTestBase {

    /**
     * One NotificationManager lookup per call, so the checks always read the current application's
     * shadow.
     */
    private static NotificationManager notes() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Parses the last result the callback got, so an earlier reply on the same callback is
     * ignored; a non-JSON message throws.
     */
    private static JSONObject answer(Callback callback) throws Exception {
        return new JSONObject(callback.last().getMessage());
    }

    @Test
    public void settingsAreStoredAndAlarmsRaisedDuringADrive() throws Exception {
        ElmDongle dongle = new ElmDongle("OBDII", "00:11:22:33:44:01");
        Callback monitor = startWith(dongle, 1, 50);
        exec(activity, "Drive", "setConfig", "[{\"alarmMaxSpeedEnabled\":true,\"alarmMaxSpeedValue\":80,"
                + "\"alarmBreakTimeEnabled\":true,\"alarmBreakTimeValue\":1,\"theme\":\"dark\",\"fuelPrice\":1.5}]");

        JSONObject config = answer(exec(activity, "Drive", "getConfig", "[]"));
        assertEquals(80, config.getInt("alarmMaxSpeedValue"));
        assertTrue(config.getBoolean("alarmBreakTimeEnabled"));
        assertEquals("dark", config.getString("theme"));
        assertEquals(1.5, config.getDouble("fuelPrice"), 0.001);
        // This 1 is the computer id startWith stored as DeviceUsed; the setConfig call above never
        // sets deviceId.
        assertEquals(1, config.getInt("deviceId"));
        // the service's settings are read back when it starts again
        OBDService restarted = Robolectric.buildService(OBDService.class).create().get();
        assertEquals(80, restarted.getAlarmMaxSpeedValue());
        assertTrue(restarted.getAlarmMaxSpeedEnabled());

        // a drive past its break time raises that alarm; over 80 km/h the max-speed alarm is on, under it off
        runUntil(() -> shadowOf(notes()).getNotification(2));
        drive(dongle, 100, 10);
        // Notification 3 is the max-speed alarm; 100 km/h is over the 80 set above.
        assertNotNull(shadowOf(notes()).getNotification(3));
        drive(dongle, 60, 5);
        // At 60 km/h the same notification must be gone again, not just left in place.
        assertNull(shadowOf(notes()).getNotification(3));

        // stopped, the break counts down; the page gives it 60 seconds more
        dongle.car.speed = 0;
        dongle.car.rpm = 0;
        runFor(10, 100, 15, null);
        List<JSONObject> breaks = monitor.events(DE_BREAK);
        // The last break event is the countdown value just before the page adds time.
        int left = breaks.get(breaks.size() - 1).getInt("secondsLeft");
        exec(activity, "Drive", "addSecondsBeforeBreak", "[60]");
        runFor(1, 100, 15, null);
        breaks = monitor.events(DE_BREAK);
        // The one-second run after the call can count the break down, so the check allows two
        // seconds less than the 60 added; 240 left before must read at least 298.
        assertTrue(breaks.get(breaks.size() - 1).getInt("secondsLeft") >= left + 58);

        // the activity recognition confidence reaches the PendingIntent activity updates come through
        exec(activity, "Drive", "setActivityRecognitionConfidence", "[80]");
        // PendingIntent matching ignores extras, so this intent needs only the action and
        // component the plugin registered with.
        Intent updates = new Intent(activity, ActivityRecognitionReceiver.class).setAction(ActivityRecognitionReceiver.ACTIVITY_EVENT_CHANGE);
        // FLAG_NO_CREATE returns null unless the plugin already registered this broadcast with
        // request code 0; then shadowOf fails the test.
        PendingIntent registered = PendingIntent.getBroadcast(activity, 0, updates, PendingIntent.FLAG_NO_CREATE);
        assertEquals(80, shadowOf(registered).getSavedIntent().getIntExtra("confidenceThreshold", 0));
    }

    @Test
    public void settingStoredByOneUserIsNotAnothers() throws Exception {
        WebViewActivity activity = startApp();
        login(activity);
        exec(activity, "Drive", "waitReady", "[]");
        exec(activity, "Drive", "setConfig", "[{\"theme\":\"dark\"}]");
        int userId = EnerfyApp.getSingleton(activity).getUserId();
        // The key ends in the user id, so user 5's theme would sit under enerfySettings_theme_5.
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("enerfySettings_theme_" + userId, null));

        // another user logs in on the phone
        server.addUser("anna", "secret", "Anna", "Berg");
        // Only anna2 is logged in; a new user id means a different key, so getConfig has no theme.
        EnerfyApp.getSingleton(activity).login("other-token", server.addUser("anna2", "secret", "Anna", "Berg"));
        assertFalse(answer(exec(activity, "Drive", "getConfig", "[]")).has("theme"));
    }

    @Test
    public void statusOfADriveFromTheBox() throws Exception {
        Obd2BoxDongle box = new Obd2BoxDongle("00:11:22:33:44:03");
        // the box takes the first chunk of firmware at none of the app's three tries: the app downloads it
        // all again before the box runs it
        box.refusedChunks = 3;
        // Computer id 3 is stored as DeviceUsed for the box.
        startWith(box, 3, 50);
        drive(box, 50, 10);
        try (InputStream firmware = activity.getResources().openRawResource(R.raw.iobd2)) {
            // The byte count must equal the whole raw image, which shows every refused chunk was
            // sent again.
            assertEquals(firmware.readAllBytes().length, box.firmware.size());
        }

        JSONObject status = answer(exec(activity, "Drive", "getStatus", "[]"));
        assertTrue(status.getBoolean("started"));
        assertTrue(status.getBoolean("completed"));
        assertTrue(status.getBoolean("indrive"));
        assertFalse(status.getBoolean("nonObdMode"));
        assertTrue(status.getJSONObject("lastStep").getBoolean("completed"));
        assertTrue(status.getJSONObject("drive").has("driveStartTime"));

        JSONObject info = answer(exec(activity, "Drive", "getObdInfo", "[]"));
        // The expected VIN is "01" followed by the car's VIN in hex; "AB" would give "014142".
        assertEquals("01" + hex(box.car.vin), info.getString("vin"));
        assertEquals(box.serialNo, info.getString("serialNo"));
        assertEquals("09 02", info.getJSONArray("initPids").getJSONObject(0).getString("pid"));
        assertTrue(answer(exec(activity, "Drive", "isDeviceConnected", "[]")).getBoolean("isConnected"));
        assertTrue(answer(exec(activity, "Drive", "getBTStatusUpdate", "[]")).has("inVehicle"));
    }

    @Test
    public void dongleFoundPairedAndUsedByTheNextStart() throws Exception {
        // Granted up front so neither discovery nor pairing stops to ask for location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ElmDongle elm = new ElmDongle("OBDII", "00:11:22:33:44:01");
        elm.bond();
        MiniDongle mini = new MiniDongle("OBD22", "00:11:22:33:44:04");
        WebViewActivity activity = startApp();
        login(activity);
        Callback monitor = exec(activity, "Drive", "startMonitor", "[]");
        exec(activity, "Drive", "waitReady", "[]");

        // the scan reports the BLE dongle to the kept discover callback
        Callback discover = exec(activity, "Drive", "discoverDevices", "[]");
        // A second runs first so the scan is under way before the dongle advertises.
        runFor(1, 100, 15, null);
        mini.advertise(-40);
        // The discover callback is kept and gets many results; early ones can have an empty list,
        // so all are searched.
        JSONObject found = runUntil(() -> {
            for (PluginResult result : discover.results) {
                JSONObject info = new JSONObject(result.getMessage());
                JSONArray devices = info.optJSONArray("discoveredDevices");
                if (devices != null && devices.length() > 0) return devices.getJSONObject(0);
            }
            return null;
        });
        assertEquals(mini.device.getAddress(), found.getString("uuid"));
        JSONObject discovered = answer(exec(activity, "Drive", "getDiscoveredDevices", "[]"));
        // Exactly one: the advertised BLE mini dongle; the bonded ELM dongle is not in this list.
        assertEquals(1, discovered.getJSONArray("discoveredDevices").length());

        // the classic dongle is seen by discovery and paired; an unknown device id is an error
        assertEquals(PluginResult.Status.OK.ordinal(), pair(activity, 1, elm).getStatus());
        assertEquals(elm.device.getAddress(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DeviceUsedAddress", null));
        // 99 matches no device id, so the answer is ERROR and not a pairing.
        Callback unknown = exec(activity, "Drive", "pairDevice", "[99]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.last().getStatus());

        // the page makes it the device (as getConfig shows it); the next start connects to it and tells the server
        exec(activity, "Drive", "setConfig", "[{\"deviceId\":1}]");
        exec(activity, "Drive", "startObd", "[]");
        drive(elm, 50, 5);
        // Boxed so both sides are compared as Objects with the map's Integer; runUntil waits until
        // the server holds computer 1 for this user.
        assertEquals(Integer.valueOf(1), runUntil(() -> server.latestComputers.get(EnerfyApp.getSingleton(activity).getUserId())));
        runUntil(() -> !monitor.events(DE_SAMPLE).isEmpty());
    }

    /** the page pairs the device while the dongle, if any, is seen by the discovery; the answer */
    private static PluginResult pair(WebViewActivity activity, int deviceId, Dongle dongle) throws Exception {
        // Announced only after pairDevice is called, so the discovery it starts can see the
        // dongle; with null nothing is announced and the discovery ends without it.
        Callback pair = exec(activity, "Drive", "pairDevice", "[" + deviceId + "]");
        if (dongle != null) dongle.announce();
        return runUntil(pair::last);
    }

    /**
     * Asserts ERROR first; getString throws if the answer has no "message".
     */
    private static String error(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getString("message");
    }

    @Test
    public void pairingANewDongleBondsItUnlessItIsOutOfRangeOrRefuses() throws Exception {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        GoPointDongle goPoint = new GoPointDongle("GoPoint", "00:11:22:33:44:02");
        WebViewActivity activity = startApp();
        login(activity);
        exec(activity, "Drive", "startMonitor", "[]");
        exec(activity, "Drive", "waitReady", "[]");

        // the location was taken back since: the phone asks for fine location first, then for
        // background location alone; out of range, the discovery then ends without the dongle
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        Callback outOfRange = exec(activity, "Drive", "pairDevice", "[2]");
        // The order matters: each request must hold exactly one permission, fine location before
        // background.
        for (String permission : location) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
            // the user grants it; the system hands the activity the answer
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            // Activity has no public way to take a permission answer; this non-public method reads
            // the names and results from the two extras below.
            Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            // The results array runs parallel to the names, one GRANTED per requested permission.
            dispatch.invoke(activity, asked.requestCode, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        }
        // No dongle was announced, so the discovery ends with "Device not found".
        assertEquals("Device not found", error(runUntil(outOfRange::last)));
        // found, not bonded: the dongle refuses the bond the phone asks for
        goPoint.acceptsBond = false;
        assertEquals("Device did not pair", error(pair(activity, 2, goPoint)));
        // found again, it accepts once the user confirms the PIN, after the discovery has finished: bonded and the device used
        goPoint.acceptsBond = true;
        goPoint.waitsForPin = true;
        Callback accepted = exec(activity, "Drive", "pairDevice", "[2]");
        goPoint.announce();
        runFor(1, 100, 15, null);
        // The PIN is confirmed only after discovery has finished, so pairing must keep waiting
        // past the end of discovery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        runFor(1, 100, 15, null);
        goPoint.confirmPin();
        assertEquals(PluginResult.Status.OK.ordinal(), runUntil(accepted::last).getStatus());
        // getInt defaults to 0, so a missing DeviceUsed fails this check.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DeviceUsed", 0));
        assertEquals(goPoint.device.getAddress(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DeviceUsedAddress", null));
    }
}
