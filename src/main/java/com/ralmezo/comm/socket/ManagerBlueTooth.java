/*
 * Opens an RFCOMM socket to a bonded Bluetooth device whose name contains BTNAME and keeps it in
 * one static field shared by the whole process. connectToDevice fills that field, getBTsocket
 * hands it out and closeBT closes it, so connectToDevice must have returned true before the other
 * two are used.
 */
package com.ralmezo.comm.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class ManagerBlueTooth {

	// bluetooth serial port profile
	private static final UUID XT_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothSocket btSocket;

	private static final String BTNAME = "iOBD2";

	public static boolean connectToDevice(Context context) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

		// connect to the first paired diagnose device
		if (pairedDevices.size() > 0) {
			// Only the first matching bonded device is tried; if its socket cannot be created or
			// connected the method returns false at once, without trying later matches.
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().contains(BTNAME)) {
					try {
						btSocket = device
								.createRfcommSocketToServiceRecord(XT_UUID_SECURE);

					} catch (IOException e) {
						btSocket = null;
						return false;
					}

					try {
						btSocket.connect();
					} catch (IOException ee) {
						try {
							btSocket.close();
						} catch (IOException e) {
						}
						btSocket = null;
						return false;
					}

					return true;
				}
			}
		}
		return false;
	}

	public static BluetoothSocket getBTsocket() {
		return btSocket;
	}
	
	public static void closeBT() throws IOException  {
		btSocket.close();
	}

}
