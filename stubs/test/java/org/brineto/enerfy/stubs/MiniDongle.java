/*
 * Stand-in for the Enerfy mini BLE dongle (OBD22): a peripheral the app reaches over GATT
 * (see ShadowMiniGatt). The app writes requests to characteristic 2A09 in chunks of 20 bytes:
 * 55, frame number, payload length, payload, XOR; the dongle notifies its replies on 2A05, split
 * into 20-byte notifications: AA, the same frame number, payload length, payload, XOR. It answers
 * from the car's state and keeps a list of trips (travels) the run sets.
 */
package org.brineto.enerfy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MiniDongle extends Dongle {

    static final UUID SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("00002A09-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("00002A05-0000-1000-8000-00805F9B34FB");

    /** a trip the dongle recorded while the phone was away */
    public static class Trip {
        public final int travelId, startTime, endTime, fuelLiters, mileageKm, maxSpeed;

        public Trip(int travelId, int startTime, int endTime, int fuelLiters, int mileageKm, int maxSpeed) {
            this.travelId = travelId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.fuelLiters = fuelLiters;
            this.mileageKm = mileageKm;
            this.maxSpeed = maxSpeed;
        }
    }

    public final byte[] cpuId = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42};
    public final List<Trip> trips = new CopyOnWriteArrayList<>();
    /** replies still to be sent with a wrong frame number, as a dongle out of step would */
    public volatile int repliesOutOfStep;
    public volatile long clockSeconds;
    public volatile int cpuIdRequests;

    /** the radio: GATT events reach the app on this thread, as on the phone's Bluetooth stack */
    final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream mIn = new ByteArrayOutputStream();
    private volatile BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mNotify;

    public MiniDongle(String name, String address) {
        super(name, address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> radio.execute(() -> accept(gatt)));
    }

    /** the dongle advertises: each scan running on the phone reports it */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** a GATT client connected: offer the service with its two characteristics */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(write);
        service.addCharacteristic(mNotify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setRssi(-50);
        mGatt = gatt;
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** the link drops (the car is switched off, the phone walks away); the app will connect again */
    public void dropConnection() {
        radio.execute(() -> shadowOf(mGatt).notifyDisconnection(device.getAddress()));
    }

    /** a chunk the app wrote to 2A09 */
    void written(byte[] chunk) {
        for (byte b : chunk) received(b & 0xFF);
    }

    @Override
    protected void received(int b) {
        if (mIn.size() == 0 && b != 0x55) return;
        mIn.write(b);
        byte[] in = mIn.toByteArray();
        if (in.length < 3 || in.length < (in[2] & 0xFF) + 4) return;
        mIn.reset();
        int xor = 0;
        for (int i = 0; i < in.length - 1; i++) xor ^= in[i] & 0xFF;
        if (xor != (in[in.length - 1] & 0xFF)) return;
        byte[] payload = new byte[in[2] & 0xFF];
        System.arraycopy(in, 3, payload, 0, payload.length);
        byte[] answer = answer(payload);
        if (answer != null) reply(repliesOutOfStep-- > 0 ? (byte) (in[1] + 1) : in[1], answer);
    }

    private byte[] answer(byte[] payload) {
        int command = ((payload[0] & 0xFF) << 8) + (payload[1] & 0xFF);
        switch (command) {
            case 0x60C5: // CPU id
                cpuIdRequests++;
                return cpuId;
            case 0x6211: // live data: mode, PID
                return liveData(payload[2] & 0xFF, payload[3] & 0xFF);
            case 0x6200: { // batch read of data items (DIDs)
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 2; i < payload.length; i++) {
                    int did = payload[i] & 0xFF;
                    out.write(did);
                    byte[] value = did == 0 ? new byte[] {(byte) (car.rpm >> 8), (byte) car.rpm}   // rpm, raw
                            : did == 1 ? new byte[] {(byte) car.speed} : null;                    // speed
                    if (value == null || !car.ignition) value = new byte[] {(byte) 0xFF, (byte) 0xFF};
                    out.write(value, 0, value.length);
                }
                return out.toByteArray();
            }
            case 0x6201: // set the clock
                clockSeconds = ((payload[2] & 0xFFL) << 24) + ((payload[3] & 0xFF) << 16) + ((payload[4] & 0xFF) << 8) + (payload[5] & 0xFF);
                return new byte[] {0x01};
            case 0x6202:
                return tripCommand(payload);
            default:
                return new byte[] {(byte) 0xFF, (byte) 0xFF};
        }
    }

    /** live data answer: the PID, then its bytes; FF FF where the car has none (FF FE: no further ranges) */
    private byte[] liveData(int mode, int pid) {
        byte[] ecu = ecuAnswer(mode, pid);
        if (ecu == null) return new byte[] {(byte) 0xFF, (byte) (pid % 0x20 == 0 ? 0xFE : 0xFF)};
        byte[] answer = new byte[ecu.length - 1];
        answer[0] = (byte) pid;
        System.arraycopy(ecu, 2, answer, 1, ecu.length - 2);
        return answer;
    }

    /** 62 02 05 id: a trip's id and address (id FFFFFFFF: the last trip); 62 02 02 01 id address: its data */
    private byte[] tripCommand(byte[] payload) {
        if ((payload[2] & 0xFF) == 0x05) {
            int id = int32(payload, 3);
            Trip trip = null;
            for (Trip t : trips) if (id == -1 || t.travelId == id) trip = t;
            if (trip == null) return new byte[] {(byte) 0xFF};
            return concat(int32(trip.travelId), int32(0x1000 + trip.travelId * 0x40));
        }
        int id = int32(payload, 4);
        for (Trip t : trips) {
            if (t.travelId == id) {
                return concat(int32(t.travelId), new byte[] {0}, int32(t.startTime), int32(t.endTime),
                        int32(t.fuelLiters * 1000), int32(t.mileageKm * 100), new byte[] {(byte) t.maxSpeed});
            }
        }
        return new byte[] {(byte) 0xFF};
    }

    /** the reply, notified on 2A05 in chunks of 20 bytes */
    private void reply(byte frame, byte[] payload) {
        byte[] packet = new byte[payload.length + 4];
        packet[0] = (byte) 0xAA;
        packet[1] = frame;
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        int xor = 0;
        for (int i = 0; i < packet.length - 1; i++) xor ^= packet[i];
        packet[packet.length - 1] = (byte) xor;
        for (int start = 0; start < packet.length; start += 20) {
            byte[] chunk = new byte[Math.min(20, packet.length - start)];
            System.arraycopy(packet, start, chunk, 0, chunk.length);
            radio.execute(() -> {
                mNotify.setValue(chunk);
                shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mNotify);
            });
        }
    }

    private static int int32(byte[] data, int at) {
        return ((data[at] & 0xFF) << 24) + ((data[at + 1] & 0xFF) << 16) + ((data[at + 2] & 0xFF) << 8) + (data[at + 3] & 0xFF);
    }

    private static byte[] int32(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
