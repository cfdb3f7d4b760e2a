package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.brineto.enerfy.stubs.EnerfyServer;
import org.brineto.enerfy.stubs.MiniDongle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.List;
import org.robolectric.RobolectricTestRunner;

/** A drive recorded from the BLE mini dongle; its stored trips synced with the server. */
@RunWith(RobolectricTestRunner.class)
public class MiniDriveTest extends DriveTestBase {

    @Test
    public void miniDriveIsRecordedAndTripsSyncedOnce() throws Exception {
        MiniDongle mini = new MiniDongle("OBD22", "00:11:22:33:44:04");
        // Trip 0's fifth and sixth values are the mileage and maxSpeed checked below.
        mini.trips.add(new MiniDongle.Trip(0, 1700000000, 1700001800, 3, 42, 95));
        mini.trips.add(new MiniDongle.Trip(1, 1700090000, 1700091200, 2, 30, 80));
        // its first reply comes with the wrong frame number: the app drops it and asks again
        mini.repliesOutOfStep = 1;
        Callback monitor = startWith(mini, 4, 50);
        // The serial is compared exactly, trailing space included.
        String cpuId = "30 31 32 33 34 35 36 37 38 39 41 42 ";

        drive(mini, 50, 40);
        // Waits until both stored trips are on the server, not just the first.
        JSONArray travels = runUntil(() -> {
            JSONArray t = server.miniTravels.get(cpuId);
            return t != null && t.length() >= 2 ? t : null;
        });
        assertEquals(42, travels.getJSONObject(0).getInt("mileage"));
        assertEquals(95, travels.getJSONObject(0).getInt("maxSpeed"));

        // switched off, the dongle answers FF FF for each data item: no values, the drive ends by IdleExceeded
        stopAndBreak(mini, true);

        runUntil(() -> finalUpload(monitor));
        JSONObject vin = monitor.events(DE_VIN).get(monitor.events(DE_VIN).size() - 1);
        assertEquals(cpuId, vin.getString("serialNo"));
        // Two requests: the out-of-step first reply was dropped and asked again.
        assertEquals(2, mini.cpuIdRequests);
        // the VIN reply is longer than a notification: it arrives in two
        assertEquals(hex(mini.car.vin), vin.getString("vin"));
        List<JSONObject> breaks = monitor.events(DE_BREAK);
        assertEquals(2, breaks.get(breaks.size() - 1).getInt("breakRule"));
        // The sixth sample event is well into the drive at 50 km/h; fewer than six events throw.
        JSONObject sample = monitor.events(DE_SAMPLE).get(5).getJSONArray("samples").getJSONObject(0);
        assertEquals(50, sample.getInt("speed"));
        assertEquals(2000, sample.getInt("rpm"));
        assertEquals(50.0, monitor.events(DE_UPLOAD_DONE).get(0).getDouble("score"), 0.001);
        EnerfyServer.Drive uploaded = firstDrive();
        // The drive header's fifth field carries the dongle's serial.
        assertEquals(cpuId, uploaded.header()[4]);
        assertTrue(uploaded.closed);

        // a new trip, then the dongle connects again: only the new trip is sent
        mini.car.ignition = true;
        mini.trips.add(new MiniDongle.Trip(2, 1700190000, 1700190600, 1, 12, 70));
        mini.dropConnection();
        runUntil(() -> server.miniTravels.get(cpuId).length() >= 3);
        // Waits after reaching three so a resend of the old trips would show up as more than
        // three.
        Thread.sleep(500);
        JSONArray all = server.miniTravels.get(cpuId);
        assertEquals(3, all.length());
        // The third entry is the new trip, so trips 0 and 1 were not sent again.
        assertEquals(2, all.getJSONObject(2).getInt("travelId"));
    }
}
