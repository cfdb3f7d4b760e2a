package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.PluginResult;
import org.brineto.enerfy.AppTestBase;
import org.brineto.enerfy.WebViewActivity;
import org.brineto.enerfy.stubs.Dongle;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.PhoneGps;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A drive as the page runs it: the dongle chosen, logged in, the monitor and OBD started. */
public abstract class DriveTestBase extends AppTestBase {

    // the Drive plugin's event types
    static final int DE_STEP = 1, DE_BREAK = 2, DE_VIN = 3, DE_SAMPLE = 4, DE_UPLOAD_START = 5, DE_UPLOAD_PROGRESS = 6,
            DE_UPLOAD_DONE = 7;

    /** starts the app with the dongle paired and chosen, logs in, then the page monitors and starts OBD */
    Callback startWith(Dongle dongle, int computerId, int speed) throws Exception {
        // 30 s chunks; drive() runs past one.
        server.driveDataInterval = 30;
        // the car is on its way when the app connects to the dongle
        dongle.car.speed = speed;
        dongle.car.rpm = 2000;
        // Bonded before the app starts, as a paired dongle would be.
        dongle.bond();
        // what pairing the dongle left: the chosen device and its address
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so the app started next reads both values.
        prefs.edit().putInt("DeviceUsed", computerId).putString("DeviceUsedAddress", dongle.device.getAddress()).commit();
        WebViewActivity activity = startApp();
        login(activity);

        Callback monitor = exec(activity, "Drive", "startMonitor", "[]");
        Callback ready = exec(activity, "Drive", "waitReady", "[]");
        // startObd must only come after waitReady has answered OK.
        assertEquals(PluginResult.Status.OK.ordinal(), ready.last().getStatus());
        exec(activity, "Drive", "startObd", "[]");
        // the dongle connects and the first samples come
        runUntil(() -> !monitor.events(DE_SAMPLE).isEmpty());
        return monitor;
    }

    /** drives at a speed and 2000 rpm, with a GPS fix a second, past the 30 s chunk */
    static void drive(Dongle dongle, int speed, int seconds) throws Exception {
        dongle.car.speed = speed;
        dongle.car.rpm = 2000;
        // Each fix moves 0.0001 degrees north, about 11 m, so the GPS position changes every fix.
        final double[] position = {59.3293, 18.0686};
        runFor(seconds, 100, 15, () -> {
            position[0] += 0.0001;
            // The GPS speed follows the car's, so both sources agree.
            PhoneGps.fix(position[0], position[1], dongle.car.speed);
        });
    }

    /** stops the car (zero speed and rpm, or the ignition off) and lets the five minutes of break pass */
    static void stopAndBreak(Dongle dongle, boolean ignitionOff) throws Exception {
        dongle.car.speed = 0;
        dongle.car.rpm = 0;
        // With ignition on, only zero speed and rpm mark the stop.
        dongle.car.ignition = !ignitionOff;
        runFor(10, 100, 15, null);
        // 300 runs of 1000 cover the five minutes of break.
        runFor(300, 1000, 5, null);
    }

    static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        // Each char becomes two upper-case hex digits: "AB" gives "4142"; a char above 0xFF gives
        // more than two.
        for (char c : text.toCharArray()) sb.append(String.format("%02X", (int) c));
        return sb.toString();
    }


    /** the first drive the server stored (drives started later may still be open) */
    static EnerfyServer.Drive firstDrive() {
        EnerfyServer.Drive first = null;
        for (EnerfyServer.Drive drive : server.drives.values()) {
            // driveStartTime must parse as a long or this throws; on a tie the first drive seen is
            // kept, and with no drives the result is null.
            if (first == null || Long.parseLong(drive.driveStartTime) < Long.parseLong(first.driveStartTime)) first = drive;
        }
        return first;
    }

    /** the upload-done event of the drive's final chunk, once it came */
    static JSONObject finalUpload(Callback monitor) throws Exception {
        for (JSONObject done : monitor.events(DE_UPLOAD_DONE)) {
            // Returns null until the final chunk's event arrives, so runUntil keeps polling; an
            // event without "drive" throws.
            if (done.getJSONObject("drive").getBoolean("finalChunk")) return done;
        }
        return null;
    }
}
