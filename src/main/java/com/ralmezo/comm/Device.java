/*
 * Loads three firmware images from app resources and, in initBox, puts a connected box into boot
 * mode, reads and decodes its series record to choose an image and load address, compares the
 * box's version with that image, and uploads it over Commbox in 1024-byte blocks before switching
 * the box back to its MCU. initBin must run before initBox, because initBox reads the static image
 * arrays that initBin fills. The decoded serial number is kept in static state for getSerialNo.
 */
package com.ralmezo.comm;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.brineto.enerfy.R;

public class Device {
	private static final String TAG = "OBDService";	
	public static final int LowerDownLoadAddress = 0x08002000;
	private static final int DownLoadOnceSize = 1024;
	private static byte[] iobd2Firmware;
	private static byte[] iobd2AFirmware;
	private static byte[] iobd2BFirmware;
	private static String mSerialNo = "";
	
	public static String getSerialNo() {
		return mSerialNo;
	}
	
	/**
	 * Reads each raw resource fully through a 1024-byte buffer, closing it in finally; an
	 * IOException on any resource is swallowed, so that image and any later ones stay null.
	 */
	public static void initBin(Context parent) {
		try {
			Resources res = parent.getResources();
			ByteArrayOutputStream fw = new ByteArrayOutputStream();
			InputStream in = res.openRawResource(R.raw.iobd2);
			try {
				byte[] buff = new byte[1024];
				int flen = 0;
				while ((flen = in.read(buff, 0, buff.length)) != -1) {
					fw.write(buff, 0, flen);
				}
				iobd2Firmware = fw.toByteArray();
			} finally {
				in.close();
			}

			fw = new ByteArrayOutputStream();
			in = res.openRawResource(R.raw.iobd2a);
			try {
				byte[] buff = new byte[1024];
				int flen = 0;
				while ((flen = in.read(buff, 0, buff.length)) != -1) {
					fw.write(buff, 0, flen);
				}
				iobd2AFirmware = fw.toByteArray();
			} finally {
				in.close();
			}

			fw = new ByteArrayOutputStream();
			in = res.openRawResource(R.raw.iobd2b);
			try {
				byte[] buff = new byte[1024];
				int flen = 0;
				while ((flen = in.read(buff, 0, buff.length)) != -1) {
					fw.write(buff, 0, flen);
				}
				iobd2BFirmware = fw.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {

		};
	}

	/**
	 * Returns -1 if the box version can't be read, -2 if the image is too short to hold a version,
	 * 1 when the versions match and 0 otherwise.
	 */
	public static int checkiOBDIIVersion(byte[] firmware) {
		int ver;
		Frame response = new Frame();
		if (false == Commbox.readBoxVersion(response))
			return -1;
		if (0 == response.count())
			return -1;
		DataArray data = response.get(0);

		if (data.length() < 4)
			return -1;

		// The box version is big-endian from response bytes 2 and 3, so 0x01,0x05 gives 261; the
		// image keeps its version at offsets 0x1002-0x1003, hence the 0x1004 minimum length.
		ver = (data.get(2) << 8) + data.get(3);
		if (firmware.length < 0x1004) {
			return -2;
		}

		int fwver = (((short) (firmware[0x1002] & 0xFF) << 8) + ((short) (firmware[0x1003] & 0xFF)));
		if (ver == fwver) {
			return 1;
		}

		return 0;
	}

	private static void memcpy(byte dest[], byte src[], int destPos,
			int srcPos, int size) {
		for (int i = 0; i < size; i++) {
			dest[destPos + i] = src[srcPos + i];
		}
	}

	/**
	 * Places seq between two sentinel bytes taken from the key's top and bottom bytes, then runs a
	 * forward and a backward pass in which each byte is combined with a neighbour and XORed with
	 * one of the key's middle bytes. Encode and decode apply the passes with opposite operations,
	 * and the result has the input's length.
	 */
	private static byte[] decryptSeq(int key, byte[] seq, boolean encode) {
		int remain, i, idx;
		remain = seq.length;
		final int size = remain + 2;
		byte[] seqbuf = new byte[size];
		byte key0 = (byte) ((key >> 24) & 0xFF);
		byte key1 = (byte) ((key >> 16) & 0xFF);
		byte key2 = (byte) ((key >> 8) & 0xFF);
		byte key3 = (byte) (key & 0xFF);

		seqbuf[0] = key0;
		seqbuf[remain + 1] = key3;
		memcpy(seqbuf, seq, 1, 0, remain);

		for (i = 1; i < remain + 1; i++) {
			if (encode) {
				seqbuf[i] = (byte) ((seqbuf[i - 1] + seqbuf[i]) ^ key1);
			} else {
				seqbuf[i] = (byte) ((seqbuf[i] ^ key2) - seqbuf[i + 1]);
			}
		}

		for (i = remain; i > 0; i--) {
			if (encode) {
				seqbuf[i] = (byte) ((seqbuf[i] + seqbuf[i + 1]) ^ key2);
			} else {
				seqbuf[i] = (byte) ((seqbuf[i] ^ key1) - seqbuf[i - 1]);
			}
		}

		byte[] result = new byte[remain];
		for (i = 0, idx = 0; i < remain; i++) {
			result[i] = seqbuf[1 + idx++];
		}

		return result;
	}

	private static short[] byteToShort(byte[] input) {
		short[] output = new short[input.length];
		for (int i = 0; i < input.length; i++) {
			// Sign-extends each byte, so 0xFF becomes -1.
			output[i] = input[i];
		}
		return output;
	}

	public static int downloadiOBDSoftware(int base, byte[] firmware) {
		byte[] fb = new byte[DownLoadOnceSize];
		short swOffset = 0;
		int fbOffset = 0;
		while (fbOffset < firmware.length) {
			int onceSize = 0;
			for (int j = 0; j < fb.length; j++) {
				fb[j] = (byte) 0;
			}

			// Copies up to 1024 bytes of block swOffset; fbOffset counts every copied byte, so the
			// last block stops early. For example, 2500 bytes go out as blocks of 1024, 1024 and
			// 452 at offsets 0, 1024 and 2048, with the rest of fb left zeroed.
			for (int j = 0; j < fb.length; j++) {
				fb[j] = firmware[swOffset * DownLoadOnceSize + j];
				onceSize++;
				if (++fbOffset >= firmware.length)
					break;
			}

			DataArray data = new DataArray(byteToShort(fb), onceSize);
			Log.d(TAG, "setBoxToDownload (a)");
			// A failed block ends the upload with -1, and earlier blocks are not resent.
			if (!Commbox.setBoxToDownload(data, (short) (swOffset * DownLoadOnceSize),
					base)) {
				Log.d(TAG, "setBoxToDownload (failed)");
				return -1;
			}
			Log.d(TAG, "setBoxToDownload (b)");
			swOffset++;
		}
		return 0;
	}
	
	/**
	 * Sends only the first two 1024-byte blocks, at offsets 0 and 1024, so the image must hold at
	 * least 2048 bytes.
	 */
	public static int downloadOBDIIPartSoftware(int base, byte[] firmware) {
		byte[] fb = new byte[DownLoadOnceSize];
 
		short segOffset = 0;
		for(int k=0; k<2; k++) {
			for(int i=0; i<DownLoadOnceSize; i++) 
				fb[i] = 0;
			
			for(int i=0; i<DownLoadOnceSize; i++) {				
				fb[i] = firmware[segOffset*DownLoadOnceSize+i];
			}
		    
			Log.d(TAG, "setBoxToDownload (1)");
			boolean ok = Commbox.setBoxToDownload(
					new DataArray(byteToShort(fb), DownLoadOnceSize),
					(short)(segOffset*DownLoadOnceSize), base);			
			if(!ok) {
				return -1;
			}	
			Log.d(TAG, "setBoxToDownload (2)");
			segOffset++;			
		}
		
		return 0;
	}

	public static int initBox() {
		int baseAddress = LowerDownLoadAddress;
		byte[] fwArray = iobd2Firmware;

		if (!Commbox.setBoxToBoot())
			return -1;
		Frame response = new Frame();
		// Cleared first, so a failed or short series read leaves no serial from an earlier box.
		mSerialNo = "";
		if (Commbox.readBoxSeriesOrder(response)) {
			/* get device series order number */
			if ((response.count() > 0) && (response.get(0).length() > 5)) {
				DataArray data = response.get(0);
				byte[] buff = new byte[data.length()];
				for(int i=0; i<data.length(); i++)
					buff[i] = (byte)data.get(i);
				
				byte[] seq = decryptSeq(0xD6AAB5C0, buff, false);
				seq = decryptSeq(0xC053D582, seq, false);
				// The serial is the bytes before the first zero within the first 15; with no zero
				// there it stays empty.
				for(int i=0; i<15 && i<seq.length; i++)
				{
					if(seq[i] != 0x00)
						continue;
					mSerialNo = new String(seq, 0, i);
					break;
				}
				// Byte 15 selects the image: 0x10 uses image A at 8192 bytes above the default
				// address, 0x12 uses image B at the default address, and anything else keeps the
				// default image.
				if (seq.length > 15 && seq[15] == 0x10) {
					baseAddress = LowerDownLoadAddress + 8192;
					fwArray = iobd2AFirmware;
				} else if (seq.length > 15 && seq[15] == 0x12) {
					fwArray = iobd2BFirmware;
				}
			}

		}
		
		int result = checkiOBDIIVersion(fwArray);
		if (result < 0) {
			return -1;
		}
		
		// A version mismatch uploads the whole image; a match rewrites only its first two blocks.
		if(result == 0) {
			result = downloadiOBDSoftware(baseAddress, fwArray);
		} else {
			result = downloadOBDIIPartSoftware(baseAddress, fwArray);
		}
		if (result < 0) {
			return -1;
		}
		
		if (!Commbox.setBoxToMcu())
			return -1;
		
		try {
			// Waits three seconds after the switch to MCU mode; an interrupt ends the wait early
			// and is ignored.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			
		};
		return 0;
	}

}
