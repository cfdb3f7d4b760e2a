package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.brineto.enerfy.R;
import org.brineto.enerfy.stubs.ElmDongle;
import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.GoPointDongle;
import org.brineto.enerfy.stubs.Obd2BoxDongle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/** A drive recorded from a classic-Bluetooth dongle, ended by a break, uploaded in chunks. */
@RunWith(RobolectricTestRunner.class)
public class ObdDriveTest extends DriveTestBase {

    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void elmDriveIsRecordedAndUploaded() throws Exception {
        ElmDongle dongle = new ElmDongle("OBDII", "00:11:22:33:44:01");
        // the phone's last GPS fix was taken in the afternoon, on a phone set to a decimal comma
        lastFixInTheAfternoon();
        Locale.setDefault(new Locale("sv", "SE"));
        Callback monitor = startWith(dongle, 1, 50);

        drive(dongle, 50, 40);
        stopAndBreak(dongle, true);

        runUntil(() -> finalUpload(monitor));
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
        assertFalse(finalUpload(monitor).getBoolean("isError"));

        EnerfyServer.Drive uploaded = firstDrive();
        assertEquals(2, uploaded.chunks.size());
        for (EnerfyServer.Request request : server.requests) {
            if (request.path.endsWith("AddDrive4")) {
                assertEquals(" 15:", request.headers.get("gps_time").substring(10, 14));
                assertEquals("59.500000", request.headers.get("gps_lat"));
            }
        }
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
        Callback monitor = startWith(dongle, 2, 125);

        // 125 km/h is 7D, a byte the dongle sends escaped
        drive(dongle, 125, 40);
        stopAndBreak(dongle, false);

        runUntil(() -> finalUpload(monitor));
        JSONObject sample = monitor.events(DE_SAMPLE).get(5).getJSONArray("samples").getJSONObject(0);
        assertEquals(125, sample.getInt("speed"));
        assertEquals(2000, sample.getInt("rpm"));
        List<JSONObject> breaks = monitor.events(DE_BREAK);
        assertEquals(3, breaks.get(breaks.size() - 1).getInt("breakRule")); // ZeroExceeded
        assertEquals(125.0, monitor.events(DE_UPLOAD_DONE).get(0).getDouble("score"), 0.001);
        EnerfyServer.Drive uploaded = firstDrive();
        assertTrue(uploaded.closed);
        assertTrue(uploaded.chunks.get(0).split("\\r?\\n")[3].contains(hex(dongle.car.vin)));
    }

    @Test
    public void obd2BoxDriveIsRecordedAndUploaded() throws Exception {
        Obd2BoxDongle box = new Obd2BoxDongle("00:11:22:33:44:03");
        Callback monitor = startWith(box, 3, 50);

        drive(box, 50, 40);
        stopAndBreak(box, false);

        runUntil(() -> finalUpload(monitor));
        // the box's firmware was checked and downloaded to its last byte, its serial decrypted, the VIN read over CAN
        assertTrue(box.firmwareChunks > 0);
        try (InputStream firmware = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.iobd2)) {
            assertEquals(firmware.readAllBytes().length, box.firmware.size());
        }
        JSONObject vin = monitor.events(DE_VIN).get(monitor.events(DE_VIN).size() - 1);
        assertEquals(box.serialNo, vin.getString("serialNo"));
        assertEquals("01" + hex(box.car.vin), vin.getString("vin"));
        JSONObject sample = monitor.events(DE_SAMPLE).get(5).getJSONArray("samples").getJSONObject(0);
        assertEquals(50, sample.getInt("speed"));
        assertEquals(2000, sample.getInt("rpm"));
        assertEquals(50.0, monitor.events(DE_UPLOAD_DONE).get(0).getDouble("score"), 0.001);
        EnerfyServer.Drive uploaded = firstDrive();
        assertEquals(box.serialNo, uploaded.header()[4]);
        assertTrue(uploaded.closed);
    }

    @Test
    public void failedUploadReachesThePageAsError() throws Exception {
        server.uploadError = "Drive storage is full";
        ElmDongle dongle = new ElmDongle("OBDII", "00:11:22:33:44:01");
        Callback monitor = startWith(dongle, 1, 50);

        drive(dongle, 50, 45);

        waitFor(() -> !monitor.events(DE_UPLOAD_DONE).isEmpty());
        JSONObject done = monitor.events(DE_UPLOAD_DONE).get(0);
        assertTrue(done.getBoolean("isError"));
        assertTrue(done.getBoolean("noResult"));
        assertTrue(server.drives.isEmpty());
    }
}
