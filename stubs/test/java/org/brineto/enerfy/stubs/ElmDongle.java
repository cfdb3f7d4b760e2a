/*
 * Stand-in for an ELM327 Bluetooth dongle: AT commands and OBD requests as text lines ending in
 * CR, each answered with text lines and the ">" prompt; echo on, as the ELM327 starts.
 */
package org.brineto.enerfy.stubs;

import java.nio.charset.StandardCharsets;

public class ElmDongle extends Dongle {

    private final StringBuilder mLine = new StringBuilder();

    public ElmDongle(String name, String address) {
        super(name, address);
    }

    @Override
    protected void received(int b) {
        if (b != '\r') {
            mLine.append((char) b);
            return;
        }
        String command = mLine.toString().trim().toUpperCase();
        mLine.setLength(0);
        send((command + "\r" + answer(command) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
    }

    private String answer(String command) {
        if (command.startsWith("AT")) {
            String at = command.substring(2).replace(" ", "");
            if (at.equals("Z")) return "\rELM327 v1.5";
            if (at.equals("DP")) return "AUTO, ISO 15765-4 (CAN 11/500)";
            return "OK";
        }
        String hex = command.replace(" ", "");
        if (hex.length() != 4) return "?";
        byte[] answer = ecuAnswer(Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2), 16));
        if (answer == null) return "NO DATA";
        if (answer.length <= 7) return bytes(answer, 0, answer.length);
        // a multi-frame answer: its length, then numbered lines of 7 bytes (6 in the first)
        StringBuilder lines = new StringBuilder(String.format("%03X", answer.length));
        for (int start = 0, line = 0; start < answer.length; line++) {
            int count = Math.min(line == 0 ? 6 : 7, answer.length - start);
            lines.append(String.format("\r%X: ", line)).append(bytes(answer, start, count));
            start += count;
        }
        return lines.toString();
    }

    private static String bytes(byte[] data, int start, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + count; i++) {
            sb.append(String.format(i == start ? "%02X" : " %02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
