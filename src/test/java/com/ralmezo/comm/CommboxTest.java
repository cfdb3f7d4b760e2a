/*
 * Tests Commbox's packet framing and the bus protocols against Box, a fake XTConnectorProtocol
 * that records every packet and wait and builds each reply packet. A reply is 55 AA, request bytes
 * 2 and 3 echoed, a two-byte length and its complement, the payload and an XOR byte. The payload
 * is an item count followed by length-prefixed items. Commbox keeps its connector and protocol in
 * static state, so each test installs a fresh Box through box().
 */
package com.ralmezo.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralmezo.protocol.CANEXT;
import com.ralmezo.protocol.CANSTD;
import com.ralmezo.protocol.ISO;
import com.ralmezo.protocol.KWP;
import com.ralmezo.protocol.PWM;
import com.ralmezo.protocol.Protocol;
import com.ralmezo.protocol.VPW;

import org.brineto.enerfy.AppTestBase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Commbox and the bus protocols as ProtocolOBD2 drives them (send flag 0x1DFF), against a box that answers. */
@RunWith(RobolectricTestRunner.class)
public class CommboxTest extends AppTestBase {

    /**
     * 7679 is 0x1DFF.
     */
    private static final int SEND_FLAG = 7679; // ProtocolOBD2.mSendFlag

    /** The box side of the link: keeps each packet and answers with the next list of items. */
    static class Box implements XTConnectorProtocol {
        final List<byte[]> sent = new ArrayList<>();
        /**
         * One entry per answered attempt, each a list of items; attempts that are cut off do not
         * consume one.
         */
        final List<int[][]> answers = new ArrayList<>();
        final List<Integer> waits = new ArrayList<>();
        /**
         * When set, these bytes replace the item count at the start of the payload.
         */
        int[] rawPayload;
        /** how many attempts time out after the start of a reply */
        int cutOff;

        @Override
        public int sendReceiveData(DataArray writeData, int waitForSeconds, ByteArrayOutputStream receivedData) {
            byte[] packet = writeData.toByteArray();
            sent.add(packet);
            waits.add(waitForSeconds);
            // A cut-off attempt leaves only 55 AA in the stream and reports COMM_TIMEOUT, so
            // Commbox must drop those bytes and resend.
            if (cutOff > 0) {
                cutOff--;
                receivedData.write(0x55);
                receivedData.write(0xAA);
                return Commbox.COMM_TIMEOUT;
            }
            // This throws IndexOutOfBoundsException if Commbox makes more answered attempts than
            // the test queued.
            int[][] items = answers.remove(0);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(items.length);
            if (rawPayload != null) {
                // reset drops the count byte written above; with no items queued, as in
                // ecuNoResponseGivesNoFrames, the payload is exactly rawPayload.
                payload.reset();
                for (int b : rawPayload) payload.write(b);
            }
            for (int[] item : items) {
                // Each item gets a big-endian 16-bit length, for example 00 0B before an 11-byte
                // item.
                payload.write(item.length >> 8);
                payload.write(item.length & 0xFF);
                for (int b : item) payload.write(b);
            }
            int len = payload.size();
            // Echoing request bytes 2 and 3 ties the reply to its request; for len 9 the length
            // and its complement are 00 09 FF F6.
            byte[] head = {0x55, (byte) 0xAA, packet[2], packet[3], (byte) (len >> 8), (byte) len, (byte) ~(len >> 8), (byte) ~len};
            receivedData.write(head, 0, head.length);
            receivedData.write(payload.toByteArray(), 0, len);
            int xor = 0;
            // The final byte makes the XOR over all bytes in receivedData zero.
            for (byte b : receivedData.toByteArray()) xor ^= b;
            receivedData.write(xor);
            return Commbox.COMM_NOMAL;
        }

        /** the bus frame of the last 0x6104 request: items start at 9, the frame after 61 04 and its length */
        int[] lastBusFrame() {
            // Offsets in the packet: 8 is the item count, 9 and 10 the item length, 11 and 12 hold
            // 61 04, 13 and 14 the frame length, and the frame starts at 15.
            byte[] p = sent.get(sent.size() - 1);
            int len = ((p[13] & 0xFF) << 8) + (p[14] & 0xFF);
            int[] frame = new int[len];
            for (int i = 0; i < len; i++) frame[i] = p[15 + i] & 0xFF;
            return frame;
        }
    }

    /**
     * The varargs become the item list of the single queued reply; tests that need more replies
     * still get one reply of several items.
     */
    private Box box(Protocol protocol, int[]... answer) {
        Box box = new Box();
        box.answers.add(answer);
        Commbox.initConnector(box);
        Commbox.initCurrentProtocol(protocol);
        return box;
    }

    private static int[] bytes(int... values) {
        return values;
    }

    /**
     * Values come back as 0..255 because DataArray masks every value it stores.
     */
    private static int[] read(Frame frame, int index) {
        DataArray data = frame.get(index);
        int[] values = new int[data.length()];
        for (int i = 0; i < values.length; i++) values[i] = data.get(i);
        return values;
    }

    /**
     * Gives the header, then 49 02 01 and the 17 VIN characters; without a header that is 20
     * bytes.
     */
    private static int[] vinReply(int... header) {
        String vin = "WVWZZZ1KZAW000001";
        int[] reply = new int[header.length + 3 + vin.length()];
        System.arraycopy(header, 0, reply, 0, header.length);
        reply[header.length] = 0x49;
        reply[header.length + 1] = 0x02;
        reply[header.length + 2] = 0x01;
        for (int i = 0; i < vin.length(); i++) reply[header.length + 3 + i] = vin.charAt(i);
        return reply;
    }

    @Test
    public void boxPacketCarriesHeaderLengthComplementAndXor() {
        // readBoxVersion needs no bus protocol, so none is installed.
        Box box = box(null, bytes(0x60, 0xC0, 0x01, 0x23));
        Frame version = new Frame();

        assertTrue(Commbox.readBoxVersion(version));

        byte[] p = box.sent.get(0);
        assertEquals(0x55, p[0] & 0xFF);
        assertEquals(0xAA, p[1] & 0xFF);
        int len = ((p[4] & 0xFF) << 8) + (p[5] & 0xFF);
        // The length counts every byte but the 8 header bytes and the XOR byte.
        assertEquals(p.length - 9, len);
        assertEquals(~len & 0xFFFF, ((p[6] & 0xFF) << 8) + (p[7] & 0xFF));
        int xor = 0;
        for (byte b : p) xor ^= b;
        // The XOR over the whole packet, including its last byte, must be zero.
        assertEquals(0, xor);
        // The payload holds one item of length 00 02 with bytes 60 C0.
        assertArrayEquals(bytes(1, 0, 2, 0x60, 0xC0), bytes(p[8], p[9], p[10], p[11] & 0xFF, p[12] & 0xFF));
        assertArrayEquals(bytes(0x60, 0xC0, 0x01, 0x23), read(version, 0));
    }

    @Test
    public void retryAfterACutOffReplyReadsItsOwnReplyAndCommandsKeepTheirTimeout() {
        Box box = box(null, bytes(0x60, 0xC0, 0x01, 0x23));
        box.cutOff = 1;
        // With a one-second terminal timeout, the test checks that the box's own command still
        // waits two seconds and that the retry reads the second reply.
        Commbox.setTimeout(1);
        Frame version = new Frame();

        assertTrue(Commbox.readBoxVersion(version));

        // Two packets: the attempt that was cut off and the retry.
        assertEquals(2, box.sent.size());
        assertArrayEquals(bytes(0x60, 0xC0, 0x01, 0x23), read(version, 0));
        // the box's own command waits its two seconds, longer than the terminal's one
        assertEquals(Integer.valueOf(2), box.waits.get(0));
    }

    @Test
    public void can11BitRequestAndMultiFrameVin() {
        CANSTD can = new CANSTD();
        can.setCanBusId(0x7DF);
        int[] vin = vinReply();
        // The first frame 10 14 announces 0x14 = 20 bytes; 6 bytes from it plus 7 each from frames
        // 21 and 22 make the 20 bytes of vinReply.
        Box box = box(can,
                bytes(0x08, 0x07, 0xE8, 0x10, 0x14, vin[0], vin[1], vin[2], vin[3], vin[4], vin[5]),
                bytes(0x08, 0x07, 0xE8, 0x21, vin[6], vin[7], vin[8], vin[9], vin[10], vin[11], vin[12]),
                bytes(0x08, 0x07, 0xE8, 0x22, vin[13], vin[14], vin[15], vin[16], vin[17], vin[18], vin[19]));
        Frame reply = new Frame();

        assertEquals(1, Commbox.sendReceive(SEND_FLAG, new DataArray("0x09,0x02"), reply));

        // The request goes to 07 DF as 02 09 02, padded with zeros to eight data bytes.
        assertArrayEquals(bytes(0x08, 0x07, 0xDF, 0x02, 0x09, 0x02, 0, 0, 0, 0, 0), box.lastBusFrame());
        assertEquals(1, reply.count());
        assertArrayEquals(vin, read(reply, 0));
    }

    @Test
    public void can29BitRequestAndMultiFrameVin() {
        CANEXT can = new CANEXT();
        can.setCanBusId(0x18DB33F1);
        int[] vin = vinReply();
        Box box = box(can,
                bytes(0x88, 0x18, 0xDA, 0xF1, 0x10, 0x10, 0x14, vin[0], vin[1], vin[2], vin[3], vin[4], vin[5]),
                bytes(0x88, 0x18, 0xDA, 0xF1, 0x10, 0x21, vin[6], vin[7], vin[8], vin[9], vin[10], vin[11], vin[12]),
                bytes(0x88, 0x18, 0xDA, 0xF1, 0x10, 0x22, vin[13], vin[14], vin[15], vin[16], vin[17], vin[18], vin[19]));
        Frame reply = new Frame();

        assertEquals(1, Commbox.sendReceive(SEND_FLAG, new DataArray("0x09,0x02"), reply));

        // The 29-bit id 0x18DB33F1 goes out as its four bytes 18 DB 33 F1 before the padded data
        // bytes.
        assertArrayEquals(bytes(0x88, 0x18, 0xDB, 0x33, 0xF1, 0x02, 0x09, 0x02, 0, 0, 0, 0, 0), box.lastBusFrame());
        assertArrayEquals(vin, read(reply, 0));
    }

    @Test
    public void isoAndKwpAddSumAndStripHeaderAndChecksum() {
        ISO iso = new ISO();
        iso.protocolWithPacketHead((short) 0x68, (short) 0x6A, (short) 0xF1);
        Box box = box(iso, bytes(0x48, 0x6B, 0x10, 0x41, 0x0D, 0x3C, 0xE5));
        Frame reply = new Frame();
        assertEquals(1, Commbox.sendReceive(SEND_FLAG, new DataArray("0x01,0x0D"), reply));
        // The sum byte is 0x68 + 0x6A + 0xF1 + 0x01 + 0x0D = 0x1D1, kept as D1.
        assertArrayEquals(bytes(0x68, 0x6A, 0xF1, 0x01, 0x0D, (0x68 + 0x6A + 0xF1 + 0x01 + 0x0D) & 0xFF), box.lastBusFrame());
        // The reply drops its three header bytes 48 6B 10 and its last byte E5.
        assertArrayEquals(bytes(0x41, 0x0D, 0x3C), read(reply, 0));

        KWP kwp = new KWP(0x600);
        kwp.protocolWithPacketHead((short) 0x33, (short) 0xF1);
        box = box(kwp, bytes(0x83, 0xF1, 0x11, 0x41, 0x0D, 0x3C, 0xEF));
        reply = new Frame();
        assertEquals(1, Commbox.sendReceive(SEND_FLAG, new DataArray("0x01,0x0D"), reply));
        // The test does not fix the KWP header length, so it checks only the sum byte and that the
        // payload sits just before it.
        int[] sent = box.lastBusFrame();
        int sum = 0;
        for (int i = 0; i < sent.length - 1; i++) sum += sent[i];
        assertEquals(sum & 0xFF, sent[sent.length - 1]);
        assertArrayEquals(bytes(0x01, 0x0D), new int[] {sent[sent.length - 3], sent[sent.length - 2]});
        assertArrayEquals(bytes(0x41, 0x0D, 0x3C), read(reply, 0));
    }

    @Test
    public void pwmAndVpwAddJ1850CrcAndStripHeaderAndCrc() {
        // the J1850 CRC-8 (poly 0x1D, init and final xor 0xFF) of "123456789" is 0x4B
        PWM pwm = new PWM();
        // The header '1' '2' '3' and the payload "456789" make up "123456789", so the CRC at index
        // 9 must be 0x4B.
        pwm.initWithPacketHead('1', '2', '3', 0);
        // The reply's last byte is given as 00 and is still stripped with the header.
        Box box = box(pwm, bytes(0x41, 0x6B, 0x10, 0x41, 0x0D, 0x3C, 0x00));
        Frame reply = new Frame();
        assertEquals(1, Commbox.sendReceive(SEND_FLAG, new DataArray("0x34,0x35,0x36,0x37,0x38,0x39"), reply));
        assertEquals(0x4B, box.lastBusFrame()[9]);
        assertArrayEquals(bytes(0x41, 0x0D, 0x3C), read(reply, 0));

        VPW vpw = new VPW();
        vpw.initWithPacketHead((short) '1', (short) '2', (short) '3');
        box = box(vpw, bytes(0x48, 0x6B, 0x10, 0x41, 0x0D, 0x3C, 0x00));
        reply = new Frame();
        assertEquals(1, Commbox.sendReceive(SEND_FLAG, new DataArray("0x34,0x35,0x36,0x37,0x38,0x39"), reply));
        assertEquals(0x4B, box.lastBusFrame()[9]);
        assertArrayEquals(bytes(0x41, 0x0D, 0x3C), read(reply, 0));
    }

    @Test
    public void ecuNoResponseGivesNoFrames() {
        ISO iso = new ISO();
        iso.protocolWithPacketHead((short) 0x68, (short) 0x6A, (short) 0xF1);
        // the box marks "no answer from the ECU" as one item of length FF FF
        Box box = box(iso);
        box.rawPayload = bytes(1, 0xFF, 0xFF);
        Frame reply = new Frame();
        // sendReceive returns the number of reply items, here 0, and adds no frames.
        assertEquals(0, Commbox.sendReceive(SEND_FLAG, new DataArray("0x01,0x0D"), reply));
        assertEquals(0, reply.count());
    }
}
