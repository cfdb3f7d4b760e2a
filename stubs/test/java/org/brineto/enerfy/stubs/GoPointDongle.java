/*
 * Stand-in for a GoPoint Bluetooth dongle. Each packet is framed by 7F bytes: its length, the
 * bytes, a checksum (the length plus the bytes, modulo 256); 7F and 7D inside are sent as 7D and
 * the byte XOR 20. A request carries a CAN frame (7DF, length, mode, PID); the answer carries the
 * ECU's CAN frames (status, 7E8, 8, ISO-TP payload), one packet each.
 */
package org.brineto.enerfy.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GoPointDongle extends Dongle {

    static final int PACK = 0x7F, DLE = 0x7D;

    private final ByteArrayOutputStream mPacket = new ByteArrayOutputStream();

    public GoPointDongle(String name, String address) {
        super(name, address);
    }

    @Override
    protected void received(int b) {
        if (b != PACK) {
            mPacket.write(b);
            return;
        }
        byte[] raw = mPacket.toByteArray();
        mPacket.reset();
        if (raw.length == 0) return;
        byte[] packet = unescape(raw);
        int length = packet[0] & 0xFF;
        if (packet.length != length + 2 || checksum(packet, 0, length + 1) != (packet[length + 1] & 0xFF)) {
            return; // a broken packet goes unanswered
        }
        byte[] answer = ecuAnswer(packet[4] & 0xFF, packet[5] & 0xFF);
        if (answer == null) {
            return; // no ECU answer: nothing comes back
        }
        for (byte[] can : isoTp(answer)) {
            byte[] content = new byte[3 + can.length];
            content[1] = (byte) 0xE8;
            content[2] = (byte) can.length;
            System.arraycopy(can, 0, content, 3, can.length);
            send(frame(content));
        }
    }

    /** the 8-byte CAN frames of an answer: a single frame, or a first frame and consecutive frames */
    static List<byte[]> isoTp(byte[] answer) {
        List<byte[]> frames = new ArrayList<>();
        if (answer.length <= 7) {
            byte[] frame = new byte[8];
            frame[0] = (byte) answer.length;
            System.arraycopy(answer, 0, frame, 1, answer.length);
            frames.add(frame);
            return frames;
        }
        byte[] first = new byte[8];
        first[0] = (byte) (0x10 | (answer.length >> 8));
        first[1] = (byte) answer.length;
        System.arraycopy(answer, 0, first, 2, 6);
        frames.add(first);
        for (int start = 6, seq = 1; start < answer.length; start += 7, seq++) {
            byte[] next = new byte[8];
            next[0] = (byte) (0x20 | (seq & 0x0F));
            System.arraycopy(answer, start, next, 1, Math.min(7, answer.length - start));
            frames.add(next);
        }
        return frames;
    }

    static int checksum(byte[] data, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) sum += data[i] & 0xFF;
        return sum & 0xFF;
    }

    static byte[] frame(byte[] content) {
        byte[] packet = new byte[content.length + 2];
        packet[0] = (byte) content.length;
        System.arraycopy(content, 0, packet, 1, content.length);
        packet[packet.length - 1] = (byte) checksum(packet, 0, packet.length - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PACK);
        for (byte b : packet) {
            if ((b & 0xFF) == PACK || (b & 0xFF) == DLE) {
                out.write(DLE);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(PACK);
        return out.toByteArray();
    }

    static byte[] unescape(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length; i++) {
            out.write((raw[i] & 0xFF) == DLE && i + 1 < raw.length ? raw[++i] ^ 0x20 : raw[i]);
        }
        return out.toByteArray();
    }
}
