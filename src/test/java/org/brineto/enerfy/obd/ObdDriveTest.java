package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.PluginResult;
import org.brineto.enerfy.AppTestBase;
import org.brineto.enerfy.WebViewActivity;
import org.brineto.enerfy.stubs.Dongle;
import org.brineto.enerfy.stubs.ElmDongle;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.GoPointDongle;
import org.brineto.enerfy.stubs.Obd2BoxDongle;
import org.brineto.enerfy.stubs.PhoneGps;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** J3: a drive recorded from a classic-Bluetooth dongle, ended by a break, uploaded in chunks. */
@RunWith(RobolectricTestRunner.class)
public class ObdDriveTest extends AppTestBase {

    // the Drive plugin's event types
    static final int DE_STEP = 1, DE_BREAK = 2, DE_VIN = 3, DE_SAMPLE = 4, DE_UPLOAD_START = 5, DE_UPLOAD_PROGRESS = 6,
            DE_UPLOAD_DONE = 7;

    /** starts the app with the dongle paired and chosen, logs in, then the page monitors and starts OBD */
    Callback startWith(Dongle dongle, int computerId) throws Exception {
        server.driveDataInterval = 30;
        dongle.bond();
        // what pairing the dongle (J8) left: the chosen device and its address
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("DeviceUsed", computerId).putString("DeviceUsedAddress", dongle.device.getAddress()).commit();
        WebViewActivity activity = startApp();
        login(activity);

        Callback monitor = exec(activity, "Drive", "startMonitor", "[]");
        Callback ready = exec(activity, "Drive", "waitReady", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), ready.last().getStatus());
        exec(activity, "Drive", "startObd", "[]");
        return monitor;
    }

    /** drives at a speed and 2000 rpm, with a GPS fix a second, past the 30 s chunk */
    static void drive(Dongle dongle, int speed, int seconds) throws Exception {
        dongle.car.speed = speed;
        dongle.car.rpm = 2000;
        final double[] position = {59.3293, 18.0686};
        runFor(seconds, 100, 15, () -> {
            position[0] += 0.0001;
            PhoneGps.fix(position[0], position[1], dongle.car.speed);
        });
    }

    /** stops the car (zero speed and rpm, or the ignition off) and lets the five minutes of break pass */
    static void stopAndBreak(Dongle dongle, boolean ignitionOff) throws Exception {
        dongle.car.speed = 0;
        dongle.car.rpm = 0;
        dongle.car.ignition = !ignitionOff;
        runFor(10, 100, 15, null);
        runFor(300, 1000, 5, null);
    }

    static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) sb.append(String.format("%02X", (int) c));
        return sb.toString();
    }

    @Test
    public void elmDriveIsRecordedAndUploaded() throws Exception {
        ElmDongle dongle = new ElmDongle("OBDII", "00:11:22:33:44:01");
        Callback monitor = startWith(dongle, 1);

        drive(dongle, 50, 40);
        stopAndBreak(dongle, true);

        waitFor(() -> monitor.events(DE_UPLOAD_DONE).size() >= 2);
        assertTrue(monitor.events(DE_STEP).get(monitor.events(DE_STEP).size() - 1).getBoolean("completed"));
        JSONObject sample = monitor.events(DE_SAMPLE).get(5).getJSONArray("samples").getJSONObject(0);
        assertEquals(50, sample.getInt("speed"));
        assertEquals(2000, sample.getInt("rpm"));
        // switched off, the dongle answers NO DATA: no more good samples, the drive ends by IdleExceeded
        List<JSONObject> breaks = monitor.events(DE_BREAK);
        assertEquals(2, breaks.get(breaks.size() - 1).getInt("breakRule"));
        assertFalse(monitor.events(DE_UPLOAD_START).isEmpty());
        assertEquals(100, monitor.events(DE_UPLOAD_PROGRESS).get(0).getInt("percent"));

        // the chunk uploaded while driving gets the server's figures; the final one ends the drive
        JSONObject chunkDone = monitor.events(DE_UPLOAD_DONE).get(0);
        assertFalse(chunkDone.getBoolean("isError"));
        assertEquals(50.0, chunkDone.getDouble("score"), 0.001);
        assertEquals(50.0, chunkDone.getDouble("sportScore"), 0.001);
        JSONObject finalDone = monitor.events(DE_UPLOAD_DONE).get(1);
        assertTrue(finalDone.getJSONObject("drive").getBoolean("finalChunk"));

        EnerfyServer.Drive uploaded = server.drives.values().iterator().next();
        assertEquals(1, server.drives.size());
        assertEquals(2, uploaded.chunks.size());
        assertTrue(uploaded.closed);
        // the Ver4 file: its version, the user, the VIN read over several ELM lines, the PIDs of the samples
        String[] lines = uploaded.chunks.get(0).split("\\r?\\n");
        assertEquals("4", lines[0]);
        assertEquals("1", uploaded.header()[2]);
        assertEquals("0902", lines[2].split("\t")[0]);
        assertTrue(lines[3].contains(hex(dongle.car.vin)));
        assertTrue(uploaded.pidColumn("010D") > 0);
    }

    @Test
    public void goPointDriveIsRecordedAndUploaded() throws Exception {
        GoPointDongle dongle = new GoPointDongle("GoPoint", "00:11:22:33:44:02");
        Callback monitor = startWith(dongle, 2);

        // 125 km/h is 7D, a byte the dongle sends escaped
        drive(dongle, 125, 40);
        stopAndBreak(dongle, false);

        waitFor(() -> monitor.events(DE_UPLOAD_DONE).size() >= 2);
        JSONObject sample = monitor.events(DE_SAMPLE).get(5).getJSONArray("samples").getJSONObject(0);
        assertEquals(125, sample.getInt("speed"));
        assertEquals(2000, sample.getInt("rpm"));
        List<JSONObject> breaks = monitor.events(DE_BREAK);
        assertEquals(3, breaks.get(breaks.size() - 1).getInt("breakRule")); // ZeroExceeded
        assertEquals(125.0, monitor.events(DE_UPLOAD_DONE).get(0).getDouble("score"), 0.001);
        EnerfyServer.Drive uploaded = server.drives.values().iterator().next();
        assertTrue(uploaded.closed);
        assertTrue(uploaded.chunks.get(0).split("\\r?\\n")[3].contains(hex(dongle.car.vin)));
    }

    @Test
    public void obd2BoxDriveIsRecordedAndUploaded() throws Exception {
        Obd2BoxDongle box = new Obd2BoxDongle("00:11:22:33:44:03");
        Callback monitor = startWith(box, 3);

        drive(box, 50, 40);
        stopAndBreak(box, false);

        waitFor(() -> monitor.events(DE_UPLOAD_DONE).size() >= 2);
        // the box's firmware was checked and downloaded, its serial decrypted, the VIN read over CAN
        assertTrue(box.firmwareChunks > 0);
        JSONObject vin = monitor.events(DE_VIN).get(monitor.events(DE_VIN).size() - 1);
        assertEquals(box.serialNo, vin.getString("serialNo"));
        assertEquals("01" + hex(box.car.vin), vin.getString("vin"));
        JSONObject sample = monitor.events(DE_SAMPLE).get(5).getJSONArray("samples").getJSONObject(0);
        assertEquals(50, sample.getInt("speed"));
        assertEquals(2000, sample.getInt("rpm"));
        assertEquals(50.0, monitor.events(DE_UPLOAD_DONE).get(0).getDouble("score"), 0.001);
        EnerfyServer.Drive uploaded = server.drives.values().iterator().next();
        assertEquals(box.serialNo, uploaded.header()[4]);
        assertTrue(uploaded.closed);
    }

    @Test
    public void failedUploadReachesThePageAsError() throws Exception {
        server.uploadError = "Drive storage is full";
        ElmDongle dongle = new ElmDongle("OBDII", "00:11:22:33:44:01");
        Callback monitor = startWith(dongle, 1);

        drive(dongle, 50, 45);

        waitFor(() -> !monitor.events(DE_UPLOAD_DONE).isEmpty());
        JSONObject done = monitor.events(DE_UPLOAD_DONE).get(0);
        assertTrue(done.getBoolean("isError"));
        assertTrue(done.getBoolean("noResult"));
        assertTrue(server.drives.isEmpty());
    }
}
