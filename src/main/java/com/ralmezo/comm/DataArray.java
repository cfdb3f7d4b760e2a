/*
 * Keeps a growable list of byte values, each stored as a short masked to 0..255. It is built from
 * comma-separated hex text, a prefix of a short array or a byte array, and read back by index, as
 * a byte array or as hex text such as "09 02".
 */
package com.ralmezo.comm;

import java.io.ByteArrayOutputStream;

public class DataArray {

	private short[] data;
	private int count = 0;

	public DataArray() {
		data = new short[16];
	}

	// comma separated hex bytes, such as "0x01,0x00"
	public DataArray(String hexList) {
		this();
		// Each item is trimmed and loses an optional 0x prefix, and empty items are skipped, so
		// "0x09, 0x02," gives 09 02; an item that is not hex throws NumberFormatException.
		for (String item : hexList.split(",")) {
			String hex = item.trim();
			if (hex.startsWith("0x") || hex.startsWith("0X")) {
				hex = hex.substring(2).trim();
			}
			if (hex.length() > 0) {
				add((short) Integer.parseInt(hex, 16));
			}
		}
	}

	public DataArray(short[] values, int length) {
		data = new short[Math.max(length, 16)];
		for (int i = 0; i < length; i++) {
			add(values[i]);
		}
	}

	public DataArray(byte[] values) {
		data = new short[Math.max(values.length, 16)];
		for (byte value : values) {
			add(value);
		}
	}

	public void add(short value) {
		if (count == data.length) {
			short[] grown = new short[data.length * 2];
			System.arraycopy(data, 0, grown, 0, count);
			data = grown;
		}
		// The mask keeps a sign-extended byte in range: byte 0xFF arrives as short -1 and is
		// stored as 255. Capacity starts at 16 or more, so the doubling above never starts from
		// zero.
		data[count++] = (short) (value & 0xFF);
	}

	public void add(ByteArrayOutputStream stream) {
		for (byte value : stream.toByteArray()) {
			add(value);
		}
	}

	public short get(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("index " + index + ", length " + count);
		}
		return data[index];
	}

	public int length() {
		return count;
	}

	public byte[] toByteArray() {
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++) {
			bytes[i] = (byte) data[i];
		}
		return bytes;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(String.format(i == 0 ? "%02X" : " %02X", data[i]));
		}
		return sb.toString();
	}
}
