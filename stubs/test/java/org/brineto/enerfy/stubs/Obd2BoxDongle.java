/*
 * Stand-in for the iOBD2 box (name "iOBD2"): packets 55 AA, packet id, length, its complement, a
 * payload of items (count, then each item's length and bytes) and an XOR check; the box answers
 * AA 55 with the same id, an ACK first (payload 00 00 02 00 00), then for most commands a data
 * packet. It keeps its serial number (sent encrypted), its firmware version and the firmware
 * chunks the app downloads, and answers bus requests (61 04) as the car's ECU on 11-bit CAN
 * (7DF/7E8), with "no answer from the ECU" (01 FF FF) where the car has none.
 */
package org.brineto.enerfy.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Obd2BoxDongle extends Dongle {

    private static final byte[] ACK = {0, 0, 2, 0, 0};

    /** the box's serial number and firmware version, as it reports them */
    public volatile String serialNo = "IOBD2-000123";
    public volatile int firmwareVersion = 0x0102;
    /** the firmware the app downloaded, by address */
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public volatile int firmwareChunks;
    /** how many firmware chunks the box takes no more of than the ACK (a run may set it) */
    public volatile int refusedChunks;

    private final ByteArrayOutputStream mIn = new ByteArrayOutputStream();

    public Obd2BoxDongle(String address) {
        super("iOBD2", address);
    }

    @Override
    protected void received(int b) {
        mIn.write(b);
        byte[] in = mIn.toByteArray();
        if ((in[0] & 0xFF) != 0x55 || in.length > 1 && (in[1] & 0xFF) != 0xAA) {
            mIn.reset();
            return;
        }
        if (in.length < 8) return;
        int length = ((in[4] & 0xFF) << 8) + (in[5] & 0xFF);
        if (in.length < 8 + length + 1) return;
        mIn.reset();
        int xor = 0;
        for (int i = 0; i < 8 + length; i++) xor ^= in[i] & 0xFF;
        if (xor != (in[8 + length] & 0xFF) || (((in[6] & 0xFF) << 8) + (in[7] & 0xFF)) != (~length & 0xFFFF)) {
            return; // a broken packet goes unanswered
        }
        List<byte[]> items = new ArrayList<>();
        for (int p = 9, n = 0; n < (in[8] & 0xFF); n++) {
            int itemLength = ((in[p] & 0xFF) << 8) + (in[p + 1] & 0xFF);
            byte[] item = new byte[itemLength];
            System.arraycopy(in, p + 2, item, 0, itemLength);
            items.add(item);
            p += 2 + itemLength;
        }
        answer(in[2], in[3], items.get(0));
    }

    private void answer(byte idHigh, byte idLow, byte[] item) {
        int command = ((item[0] & 0xFF) << 8) + (item[1] & 0xFF);
        send(packet(idHigh, idLow, ACK));
        switch (command) {
            case 0x60C8: // to boot loader
            case 0x60C9: // to application
                return;
            case 0x60C0:
                send(data(idHigh, idLow, new byte[] {0x60, (byte) 0xC0, (byte) (firmwareVersion >> 8), (byte) firmwareVersion}));
                return;
            case 0x60C1:
                send(data(idHigh, idLow, encryptedSerial()));
                return;
            case 0x60CA:
                if (refusedChunks > 0) {
                    refusedChunks--;
                    return;
                }
                firmware.write(item, 6, item.length - 6);
                firmwareChunks++;
                send(data(idHigh, idLow, new byte[] {0x60, (byte) 0xCA}));
                return;
            case 0x6104:
                busRequest(idHigh, idLow, item);
                return;
            default:
                send(data(idHigh, idLow, new byte[] {item[0], item[1]}));
        }
    }

    /** 61 04, the bus frame's length, the frame (08, CAN id, count, bytes...), the send flags */
    private void busRequest(byte idHigh, byte idLow, byte[] item) {
        byte[] answer = null;
        if (item.length >= 4 + 6 && (item[4] & 0xFF) == 0x08 && (item[5] & 0xFF) == 0x07 && (item[6] & 0xFF) == 0xDF) {
            answer = ecuAnswer(item[8] & 0xFF, item[9] & 0xFF);
        }
        if (answer == null) {
            send(packet(idHigh, idLow, new byte[] {1, (byte) 0xFF, (byte) 0xFF}));
            return;
        }
        List<byte[]> frames = new ArrayList<>();
        for (byte[] can : GoPointDongle.isoTp(answer)) {
            byte[] frame = new byte[3 + can.length];
            frame[0] = 0x08;
            frame[1] = 0x07;
            frame[2] = (byte) 0xE8;
            System.arraycopy(can, 0, frame, 3, can.length);
            frames.add(frame);
        }
        send(data(idHigh, idLow, frames.toArray(new byte[0][])));
    }

    private static byte[] data(byte idHigh, byte idLow, byte[]... items) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(items.length);
        for (byte[] item : items) {
            payload.write(item.length >> 8);
            payload.write(item.length);
            payload.write(item, 0, item.length);
        }
        return packet(idHigh, idLow, payload.toByteArray());
    }

    private static byte[] packet(byte idHigh, byte idLow, byte[] payload) {
        int length = payload.length;
        byte[] packet = new byte[8 + length + 1];
        packet[0] = (byte) 0xAA;
        packet[1] = 0x55;
        packet[2] = idHigh;
        packet[3] = idLow;
        packet[4] = (byte) (length >> 8);
        packet[5] = (byte) length;
        packet[6] = (byte) (~length >> 8);
        packet[7] = (byte) ~length;
        System.arraycopy(payload, 0, packet, 8, length);
        int xor = 0;
        for (int i = 0; i < 8 + length; i++) xor ^= packet[i] & 0xFF;
        packet[8 + length] = (byte) xor;
        return packet;
    }

    /** the serial number as the box sends it: 16 bytes, NUL-padded, encrypted with two keys */
    private byte[] encryptedSerial() {
        byte[] plain = new byte[16];
        byte[] serial = serialNo.getBytes();
        System.arraycopy(serial, 0, plain, 0, Math.min(15, serial.length));
        return encrypt(0xD6AAB5C0, encrypt(0xC053D582, plain));
    }

    /** the box's cipher: a forward pass chained with key byte 1, a backward pass with key byte 2 */
    static byte[] encrypt(int key, byte[] plain) {
        int n = plain.length;
        byte[] buf = new byte[n + 2];
        buf[0] = (byte) (key >> 24);
        buf[n + 1] = (byte) key;
        System.arraycopy(plain, 0, buf, 1, n);
        byte key1 = (byte) (key >> 16), key2 = (byte) (key >> 8);
        for (int i = 1; i <= n; i++) buf[i] = (byte) ((buf[i - 1] + buf[i]) ^ key1);
        for (int i = n; i > 0; i--) buf[i] = (byte) ((buf[i] + buf[i + 1]) ^ key2);
        byte[] out = new byte[n];
        System.arraycopy(buf, 1, out, 0, n);
        return out;
    }
}
