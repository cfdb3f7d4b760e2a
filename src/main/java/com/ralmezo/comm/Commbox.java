/*
 * Builds command messages for a serial diagnostic interface, wraps them in a checksummed outer
 * packet, sends them through the static connector and splits the replies into frames of data
 * items. All state is static and shared by every caller: the current protocol, the connector, the
 * packet counter, the timeout, and the batch flag with its queued commands. The connector must be
 * set before anything is sent, and most data paths also need a protocol. Most command builders set
 * the timeout first. Then they either queue the command, when between beginBatch and endBatch, or
 * send it at once through sendReceive(Frame, Frame), which owns packet framing, retries and reply
 * parsing.
 */
package com.ralmezo.comm;

import com.ralmezo.protocol.CANEXT;
import com.ralmezo.protocol.CANSTD;
import com.ralmezo.protocol.ISO;
import com.ralmezo.protocol.KWP;
import com.ralmezo.protocol.PWM;
import com.ralmezo.protocol.Protocol;
import com.ralmezo.protocol.VPW;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Commbox {

	public static final int LINK_STOP = 0;
	public static final int LINK_RUN  = 255;
	
	public static final int LEVEL_LOW  = 0;
	public static final int LEVEL_HIGH = 255;

	public static final int PB_NONE  = 0;
	public static final int PB_ODD   = 1;
	public static final int PB_EVEN  = 2;

	public static final int ADDRESS_PARAMETER_1 = 0x60010202;

	/**
	 * Result codes returned by the connector's sendReceiveData; sendReceive(Frame, Frame) branches
	 * on them, and only zero leads to parsing a reply.
	 */
	public static final int COMM_NOMAL			= 0x00;
	public static final int COMM_RECENODATA		= -1;
	public static final int COMM_TIMEOUT		= -2;
	public static final int COMM_SENDERROR		= -3;
	public static final int COMM_RECEERROR		= -4;
	public static final int COMM_RECELITTLE		= -5;
	
	private static final int MAX_RECEDATA_SIZE = 2048;

	private static final int AE_AUTO_BPS				 = 0x40000000;
	private static final int AE_RECEIVE_ADDRESS_REVERSE	 = 0x20010000;
	private static final int AE_KW2_REVERSE_TO_ECU		 = 0x00000200;
	private static final int AE_RECEIVE_2_BYTE_KW		 = 0x00000002;

	
	public static final int STATUS_ACKOWNLEDGE = 1;
	public static final int STATUS_RECEIVED_DATA = 2;
	public static final int STATUS_ECU_NO_RESPONSE = 3;
	
	/**
	 * Used by every send path. While null, sendReceive(int, DataArray, Frame) returns -1 and the
	 * timeout falls back to 2.
	 */
	private static Protocol currentProtocol = null;
	private static XTConnectorProtocol currentConnector = null;
	/**
	 * Shared by sendReceive(Frame, Frame), which increments before framing, and getBatchData,
	 * which increments after framing; only the low 16 bits go on the wire.
	 */
	private static int packetId = 0;
	/**
	 * Upper bound on connector attempts per packet; zero or less means no attempt is made and the
	 * send reports false.
	 */
	private static int sendRetries = 3;
	
	/**
	 * Passed to the connector on each attempt and set by most command builders just before
	 * sending.
	 */
	private static int timeout = 0;
	private static int timeoutBoxWithTerminal = 0;
	
	private static int p_ReceiveBuff = 0;
	private static short ReceiveBuff[] = new short[MAX_RECEDATA_SIZE];
	
	/**
	 * Between beginBatch and endBatch, commands are appended to batchArray instead of sent, and
	 * endBatch sends them all in one packet.
	 */
	private static boolean isBatch = false;
	private static Frame batchArray = new Frame();

	public static void initCurrentProtocol(Protocol oProtocol) {
		currentProtocol = oProtocol;
	}
	
	public static void initConnector(XTConnectorProtocol connector) {
		currentConnector = connector;
	}
	
	public static Protocol getCurrentProtocol() {
		return currentProtocol;
	}
	
	/**
	 * Although an instance method, it clears the static protocol, so it affects every caller.
	 */
	public void initProtocol()	{
		currentProtocol = null;
	}
	
	/**
	 * Returns -1 when no protocol is installed or the send fails, 0 when the reply has no items,
	 * and 1 when items arrived or the command was queued in batch mode. The timeout is chosen from
	 * the protocol before the null check.
	 */
	public static int sendReceive(int flen, DataArray databuf, Frame rbuf) {
		setSendReceTimeout();
		Frame sendPack = new Frame();
		int frameLen = flen;
		// The five tests reduce to "none of bits 0x100, 0x200 or 0x400 is set", and in that case
		// 0x500 is added; for example 0x12 becomes 0x512, while 0x112 is left as is.
		if ((frameLen & 0x0400) !=  0x0400
			&& (frameLen & 0x0200) !=  0x0200
			&& (frameLen & 0x0100) !=  0x0100
			&& (frameLen & 0x0300) !=  0x0300
			&& (frameLen & 0x0500) !=  0x0500) {
			frameLen |= 0x0500;
		}
		
		if( currentProtocol == null ) {
			return -1;
		}
		currentProtocol.setParameter(frameLen);
		
		// The protocol splits the payload into its own wire frames, using the parameter set just
		// above.
		sendPack = currentProtocol.pack(databuf);
		
		rbuf.clear();
		return sendReceive(frameLen, sendPack, rbuf);
	}
	
	/**
	 * Wraps already packed protocol frames in a 0x61 0x04 command: each frame is given as a
	 * two-byte big-endian length and its bytes, and the low byte of the frame length value is
	 * added at the end.
	 */
	private static int sendReceive(int flen, Frame data, Frame rbuf) {

		DataArray sendArray = new DataArray();
		sendArray.add((short) 0x61);
		sendArray.add((short) 0x04);
		
		int frameLen = flen;
		
		// Same defaulting rule as in the public overload, so a value that already went through it
		// is unchanged here.
		if ((frameLen & 0x0400) == 0
			&& (frameLen & 0x0200) == 0
			&& (frameLen & 0x0100) == 0
			&& (frameLen & 0x0300) == 0
			&& (frameLen & 0x0500) == 0 ) {
			frameLen |= 0x0500;
		}
		
		currentProtocol.setParameter(frameLen);
		
		rbuf.clear();
		
		for(short i = 0; i < data.count(); i++) {
			short len = (short) data.get(i).length();
			sendArray.add((short) ((len >> 8) & 0xff));
			sendArray.add((short) (len & 0xff));
			for(short j = 0; j < len; j++) {
				sendArray.add(data.get(i).get(j));
			}
		}
		// Only the low byte is sent, so the 0x100 to 0x400 flag bits reach the protocol object but
		// not the device.
		sendArray.add((short) (frameLen & 0xff));
		
		boolean ret = true;
		// In batch mode the command is only queued, rbuf stays empty and 1 is returned.
		if (getIsBatch() == true) {
			batchArray.add(sendArray);
		}
		else {
			ret = sendReceive(new Frame(sendArray), rbuf);
			if (!ret) {
				return -1;
			}
			// A successful exchange can still leave rbuf empty, for example when the connector
			// reports no data.
			if( rbuf.count() == 0) {
				return 0;
			}
		}
		
		return 1;
	}
	
	/**
	 * Packet layout: 0x55 0xAA, 16-bit packet id, 16-bit body length, its bitwise inverse, the
	 * body, then an XOR of every preceding byte. The body is an item count byte followed by each
	 * item as a big-endian 16-bit length and its bytes. For one three-byte item the body is 6
	 * bytes, the length field is 0x00 0x06 and the inverse is 0xFF 0xF9.
	 */
	public static boolean sendReceive(Frame data, Frame rbuf) {
		packetId++;
		
		DataArray databuf = new DataArray();
		DataArray rawdata = new DataArray();
		
		// Raises the stored timeout to at least the terminal timeout; the raised value stays in
		// the field until a builder overwrites it.
		timeout = Math.max(timeout, timeoutBoxWithTerminal);
		
		databuf.add((short) data.count());
		for(short i = 0; i < data.count(); i++) {
			short len = (short) data.get(i).length();
			databuf.add((short) (len >> 8));
			databuf.add((short) (len & 0xff));
			for(int j = 0; j < len; j++) {
				databuf.add(data.get(i).get(j));
			}
		}
		
		int packlen = databuf.length();
		DataArray sendbuf = new DataArray();
		
		sendbuf.add((short) 0x55);
		sendbuf.add((short) 0xAA);
		sendbuf.add((short) ((packetId >> 8) & 0xff));
		sendbuf.add((short) (packetId & 0xFF));
		sendbuf.add((short) ((packlen >> 8) & 0xFF));
		sendbuf.add((short) (packlen & 0xFF));
		
		// Only the low 16 bits of the complement are written; for a length of 6 that gives 0xFFF9.
		int vchecknum = ~packlen;
		sendbuf.add((short) ((vchecknum >> 8) & 0xFF));
		sendbuf.add((short) (vchecknum & 0xFF));
		
		for(int i = 0; i < packlen; i++)
			sendbuf.add(databuf.get(i));
		
		packlen = sendbuf.length();
		
		vchecknum = 0;
		for (int i = 0; i < packlen; i++)
			vchecknum ^= ((sendbuf.get(i)));
		
		sendbuf.add((short) (vchecknum & 0xFF));
		
		// Bytes 11 and 12 are the first two bytes of the first item: 8 header bytes, then the
		// count, then two length bytes. Only a packet that starts with 0x61 0x04 gets its reply
		// unpacked by the protocol.
		int command = (sendbuf.get(11) << 8) + sendbuf.get(12);
		
		// Send and receive errors stop the loop and give false. No-data gives true with rbuf
		// untouched, and a short reply gives false at once. Timeouts and unlisted codes try again,
		// and a normal reply is parsed and gives true.
		for (int retry = 0; retry < sendRetries; retry++) {
			
			// each attempt is read from its own reply
			rawdata = new DataArray();
			ByteArrayOutputStream receivedData = new ByteArrayOutputStream();
			int len = currentConnector.sendReceiveData(sendbuf, timeout, receivedData);
			rawdata .add(receivedData);
			
			if (len == COMM_SENDERROR) {
				break;
			}
			
			if (len == COMM_RECEERROR) {
				break;
			}
			
			if (len == COMM_RECENODATA)
				return true;
			
			if (len == COMM_TIMEOUT) {
				continue;
			}
			
			if (len == COMM_RECELITTLE) {
				return false;
			}
			
			if (len == COMM_NOMAL) {
				len = rawdata .length();
				
				if (len > 0) {
					// With a null rbuf the reply is discarded, but the exchange still counts as a
					// success.
					if (rbuf != null) {
						// A reply shorter than header plus count plus one length pair is treated
						// like a timeout and retried.
						if( len < 12 ) {
							continue;
						}
						
						// Reply body mirrors the send layout: byte 8 is the item count, and from
						// byte 9 each item is a big-endian length followed by its data.
						int p = 9;
						int length = 0;
						
						for(int i = 0; i < rawdata.get(8); i++ ) {
							if (p + 1 >= len) {
								break;
							}
							length = (rawdata.get(p) << 8) + rawdata.get(p+1);
							p += 2;
							// A truncated or oversized item ends parsing; items parsed before it
							// stay in rbuf.
							if (length < 0 || length > len - p) {
								break;
							}
							DataArray dataitem = new DataArray();
							for(int j = 0; j < length; j++) {
								dataitem.add(rawdata.get(p + j));
							}
							rbuf.add(dataitem);
							p += length;
						}
						
						if( command == 0x6104 ) {
							if( currentProtocol != null ) {
								currentProtocol.unpack(rbuf);
							}
						}
					}
				}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Builds the same 0x61 0x04 command and outer packet as the send path, but returns the bytes
	 * instead of sending them. It requires an installed protocol. The packet carries the counter's
	 * current value, and the increment happens afterwards.
	 */
	public static DataArray getBatchData(int flen, Frame datalist) {
		
		DataArray sendArray = new DataArray();
		sendArray.add((short) 0x61);
		sendArray.add((short) 0x04);
		
		int frameLen = flen;
		
		if ((frameLen & 0x0400) == 0
			&& (frameLen & 0x0200) == 0
			&& (frameLen & 0x0100) == 0
			&& (frameLen & 0x0300) == 0
			&& (frameLen & 0x0500) == 0 ) {
			frameLen |= 0x0500;
		}
		
		currentProtocol.setParameter(frameLen);
		
		for(short i = 0; i < datalist.count(); i++) {
			short len = (short) datalist.get(i).length();
			sendArray.add((short) ((len >> 8) & 0xff));
			sendArray.add((short) (len & 0xff));
			for(short j = 0; j < len; j++) {
				sendArray.add(datalist.get(i).get(j));
			}
		}
		sendArray.add((short) (frameLen & 0xff));
		
		Frame data = new Frame(sendArray);
		
		DataArray databuf = new DataArray();
		
		databuf.add((short) data.count());
		for(short i = 0; i < data.count(); i++) {
			short len = (short) data.get(i).length();
			databuf.add((short) (len >> 8));
			databuf.add((short) (len & 0xff));
			for(int j = 0; j < len; j++) {
				databuf.add(data.get(i).get(j));
			}
		}
		
		int packlen = databuf.length();
		DataArray sendbuf = new DataArray();
		
		sendbuf.add((short) 0x55);
		sendbuf.add((short) 0xAA);
		sendbuf.add((short) ((packetId >> 8) & 0xff));
		sendbuf.add((short) (packetId & 0xFF));
		sendbuf.add((short) ((packlen >> 8) & 0xFF));
		sendbuf.add((short) (packlen & 0xFF));
		
		int vchecknum = ~packlen;
		sendbuf.add((short) ((vchecknum >> 8) & 0xFF));
		sendbuf.add((short) (vchecknum & 0xFF));
		
		for(int i = 0; i < packlen; i++)
			sendbuf.add(databuf.get(i));
		
		packlen = sendbuf.length();
		
		vchecknum = 0;
		for (int i = 0; i < packlen; i++)
			vchecknum ^= ((sendbuf.get(i)));
		
		sendbuf.add((short) (vchecknum & 0xFF));
		
		packetId++;
		
		return sendbuf;
	}
	
	/**
	 * Parses a raw reply with the same layout as the retry loop. A reply under 12 bytes gives an
	 * empty frame. Unlike the send path, any installed protocol unpacks the items whatever the
	 * command was.
	 */
	public static Frame getReceivedData(DataArray rawData) {

		int len = rawData.length();
		
		Frame rbuf = new Frame();
		
		if (len > 0) {
			
			
			if( len < 12 ) {
				return rbuf;
			}
			
			int p = 9;
			int length = 0;
			
			for(int i = 0; i < rawData.get(8); i++ ) {
				if (p + 1 >= len) {
					break;
				}
				length = (rawData.get(p) << 8) + rawData.get(p+1);
				p += 2;
				if (length < 0 || length > len - p) {
					break;
				}
				DataArray dataitem = new DataArray();
				for(int j = 0; j < length; j++) {
					dataitem.add(rawData.get(p + j));
				}
				rbuf.add(dataitem);
				p += length;
			}
			
			if( currentProtocol != null ) {
				currentProtocol.unpack(rbuf);
			}
		}
		return rbuf;
	}
	
	
	/**
	 * Maps the protocol type to a timeout. Types outside 0xF1 to 0xF7 leave the previous timeout
	 * unchanged.
	 */
	public static void setSendReceTimeout() {
		
		if (currentProtocol == null) {
			timeout = 2;
			return;
		}
		
		short type = currentProtocol.getProtocolType();
		
		if (type == 0xF1 || type == 0xF2)
			timeout = 3;
		else if (type == 0xF3)
			timeout = 5;
		else if (type == 0xF4)
			timeout = 4;
		else if (type == 0xF5)
			timeout = 5;
		else if (type == 0xF6)
			timeout = 5;
		else if (type == 0xF7)
			timeout = 4;
	}
	
	/**
	 * Sets the floor that sendReceive(Frame, Frame) applies to every later timeout.
	 */
	public static void setTimeout(int to) {
		timeoutBoxWithTerminal = to;
	}
	
	public static void setSendRetries(int retries) {
		sendRetries = retries;
	}
	
	public static int getTimeoutBoxWithTerminal(){
		return timeoutBoxWithTerminal;
	}
	
	
	/**
	 * Starting a batch discards any commands still queued.
	 */
	public static void beginBatch() {
		isBatch = true;
		batchArray.clear();
	}
	
	public static boolean getIsBatch() {
		return isBatch;
	}
	
	public static Frame getBatchArray(){
		return batchArray;
	}
	
	/**
	 * Sends every queued command in one packet. It returns -1 on failure, 0 when the first reply
	 * item is missing or empty, and 1 otherwise. It leaves batch mode and clears the queue in
	 * every case, and it requires a non-null rbuf.
	 */
	public static int endBatch(Frame rbuf) {
		int ret = 1;
		
		if (!sendReceive(batchArray, rbuf)) {
			ret =-1;
		}
		else {
			if( rbuf.count() == 0 || rbuf.get(0).length() == 0 ) {
				ret = 0;
			}
		}
		
		isBatch = false;
		batchArray.clear();
		
		return ret;
	}
	
	/**
	 * Fields are sent as big-endian 16-bit values in the order p, actualTime, waitTime, dataWait,
	 * the reverse of the parameter order. Replies are discarded, and queued commands report true.
	 */
	public static boolean setCommTime(int dataWait, int waitTime, int actualTime, int p) {
		timeout = 2;
		boolean ret = false;
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x03);
		array.add((short) (p >> 8));
		array.add((short) (p & 0xff));
		array.add((short) (actualTime >> 8));
		array.add((short) (actualTime & 0xff));
		array.add((short) (waitTime >> 8));
		array.add((short) (waitTime & 0xff));
		array.add((short) (dataWait >> 8));
		array.add((short) (dataWait & 0xff));

		if (isBatch) {
			batchArray.add(array);
			ret = true;
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}
	
	/**
	 * Sends the baud value shifted by 24, 16 and 8 bits and then its low byte, followed by the
	 * word length and parity as given.
	 */
	public static boolean setBaudRate(int baud, short wordlen, short parity) {
		timeout = 2;
		boolean ret = false;
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x02);
		array.add((short) (baud >> 24));
		array.add((short) (baud >> 16));
		array.add((short) (baud >> 8));
		array.add((short) (baud & 0xff));
		array.add(wordlen);
		array.add(parity);
		
		if (isBatch) {
			batchArray.add(array);
			ret = true;
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}
	
	/**
	 * Unlike the other builders, the baud value goes low byte first. Index and parity share one
	 * byte, index in the high nibble; index 2 with parity 1 gives 0x21.
	 */
	public static boolean setCommPort(int index, int parity, int baudrate) {
		timeout = 4;
		boolean ret = true;
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x01);
		array.add((short) (baudrate & 0xff));
		array.add((short) (baudrate >> 8));
		array.add((short) ((index << 4) | (parity & 0xff)));
		
		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		return ret;
	}
	
	/**
	 * The first argument is required. Its low 7 bits are the filter count, and bit 0x80 means each
	 * id is followed by its own mask; otherwise a default mask is used. For protocol type 242 ids
	 * and masks take four bytes with default 0x1FFFFFFF, else two bytes with default 0x7FF.
	 * Example: (0x81, 0x7E8, 0x7FF) on a non-242 protocol gives 0x60 0x08 0x01 0x07 0xE8 0x07
	 * 0xFF. It needs an installed protocol.
	 */
	public static boolean setCanFilterId(int ... mode) {
		timeout = 2;
		boolean ret = true;
		
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x08);
		int i = 0;
		for (int m : mode) {
			list.add(m);
		}
		
		short count = (short) (list.get(i++) & 0x7f);
		
		array.add(count);
		
		
		for(int n = 0; n < count; n++) {
			int value = list.get(i++);
			
			if(getCurrentProtocol().getProtocolType() == 242) {
				array.add((short)(value >> 24));
				array.add((short)((value >> 16) & 0xFF));
				array.add((short)((value >> 8)  & 0xFF));
				array.add((short)(value & 0xFF));
				if((list.get(0) & 0x80) != 0) {
					value = list.get(i++);
				}
				else {
					value = 0x1FFFFFFF;
				}
				array.add((short)(value >> 24));
				array.add((short)((value >> 16) & 0xFF));
				array.add((short)((value >> 8)  & 0xFF));
				array.add((short)(value & 0xFF));
			}
			else {
				array.add((short)(value >> 8 & 0xFF));
				array.add((short)(value & 0xFF));
				if((list.get(0) & 0x80) != 0) {
					value = list.get(i++);
				}
				else {
					value = 0x7FF;
				}
				array.add((short)(value >> 8 & 0xFF));
				array.add((short)(value & 0xFF));
			}
		}
		
		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}
	
	public static boolean autoFlowControl(int mode, DataArray pattern, int waittime) {
		timeout = 2;
		boolean ret = true;
		DataArray array = new DataArray();
		
		array.add((short) 0x60);
		array.add((short) 0x09);
		
		// The byte after the command code is 3 for protocol type 0xF1 and 5 for any other type.
		if (getCurrentProtocol().getProtocolType() == 0xF1) {
			array.add((short) 3);
		} else {
			array.add((short) 5);
		}
		
		array.add((short) 1);
		array.add((short) 0x10);
		array.add((short) pattern.length());
		for (int i = 0; i < pattern.length(); i++) {
			array.add(pattern.get(i));
		}
		// Low byte 0xFD is sent as 0x00 and low byte 0x00 as 0xFF; any other mode is added as
		// given.
		int lowMode = mode & 0xff;
		if (lowMode == 0xfd) {
			array.add((short) 0x00);
		} else if (lowMode == 0x00) {
			array.add((short) 0xff);
		} else {
			array.add((short) mode);
		}

		array.add((short) (waittime >> 8));
		array.add((short) (waittime));

		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}
	
	/**
	 * Sub-command 0x02 of 0x61 0x06 carries the action, then a length byte and the bytes that
	 * DataArray builds from the pattern string.
	 */
	public static boolean setKeywordFilter(short action, String pattern) {
		timeout = 2;
		boolean ret = true;
		DataArray array = new DataArray();
		array.add((short) 0x61);
		array.add((short) 0x06);
		array.add((short) 0x02);
		array.add(action);
		DataArray dat = new DataArray(pattern);
		array.add((short) dat.length());
		for (int i = 0; i < dat.length(); i++) {
			array.add(dat.get(i));
		}

		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}

	/**
	 * Sub-command 0x01 of the same 0x61 0x06 command, with no arguments.
	 */
	public static boolean setTimeoutFilter() {
		timeout = 2;
		boolean ret = true;
		DataArray array = new DataArray();
		array.add((short) 0x61);
		array.add((short) 0x06);
		array.add((short) 0x01);

		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}
	

	/**
	 * passAddr is written low byte first while actionMode is written high byte first. The result
	 * codes match endBatch, and queued commands give 1 with rbuf cleared.
	 */
	public static int addressCodeEnter(int repeats, int protocolType, int passAddr, int actionMode, Frame rbuf) {
		timeout = 8;
		DataArray array = new DataArray();
		array.add((short) 0x61);
		array.add((short) 0x05);
		array.add((short) protocolType);
		array.add((short) repeats);
		array.add((short) ((passAddr >>  0) & 0xFF));
		array.add((short) ((passAddr >>  8) & 0xFF));
		array.add((short) ((passAddr >> 16) & 0xFF));
		array.add((short) ((passAddr >> 24) & 0xFF));
		array.add((short) ((actionMode >>  24) & 0xFF));
		array.add((short) ((actionMode >>  16) & 0xFF));
		array.add((short) ((actionMode >>  8) & 0xFF));
		array.add((short) (actionMode & 0xFF));

		rbuf.clear();
		
		int errorcode = 1;
		if (isBatch) {
			batchArray.add(array);
		} else {
			boolean ret = sendReceive(new Frame(array), rbuf);
			
			if (!ret) {
				errorcode = -1;
			} else {
				if( rbuf.count() == 0 || rbuf.get(0).length() == 0 ) {
					errorcode = 0;
				}
			}
		}

		return errorcode;
	}
	
	
	/**
	 * Protocol types 3 and 4 get a 10-unit timeout and all others 2.
	 */
	public static boolean setProtocol(short protocolType, boolean bReadECU) {
		boolean ret = true;
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x05);
		array.add(protocolType);
		array.add((short) (bReadECU ? 1 : 0));
		if(protocolType == 3 || protocolType == 4) {
			timeout = 10;
		}
		else {
			timeout = 2; 
		}
		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	} 
	

	
	public static boolean setCommDelay(short dataWait) {
		timeout = 2;
		boolean ret = true;
		DataArray array = new DataArray();
		array.add((short) 0x61);
		array.add((short) 3);
		array.add((short) (dataWait >> 8));
		array.add((short) (dataWait & 0xff));

		if (isBatch) {
			batchArray.add(array);
		} else {
			ret = sendReceive(new Frame(array), null);
		}

		return ret;
	}
	
	/**
	 * Reconfigures the installed protocol with actionMode before packing, and that setting stays
	 * for later sends. Each packed frame is length-prefixed, and a 16-bit big-endian repeat count
	 * follows.
	 */
	public static boolean keepCommLink(int actionMode, int repeats, DataArray datalist) {
		timeout = 2;
		boolean ret = false;
		
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x04);

		getCurrentProtocol().setParameter(actionMode);
		Frame packlist = new Frame();
		packlist = getCurrentProtocol().pack(datalist);

		int len;
		for (int i = 0; i < packlist.count(); i++) {
			len = packlist.get(i).length();
			array.add((short) (len >> 8));
			array.add((short) (len & 0xff));
			for (int j = 0; j < len; j++) {
				array.add(packlist.get(i).get(j));
			}
		}
		array.add((short) (repeats >> 8));
		array.add((short) (repeats & 0xff));
		
		if (isBatch) {
			batchArray.add(array);
			ret = true;
		} else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}

	public static boolean controlCommLink(int mode) {
		timeout = 2;
		boolean ret = false;
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x06);
		array.add((short) mode);

		if (isBatch) {
			batchArray.add(array);
			ret = true;
		} else {
			ret = sendReceive(new Frame(array), null);
		}

		return ret;
	}

	public static boolean setCommLevel(short level) {
		timeout = 2;
		boolean ret = true;
		
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0x07);
		array.add(level);

		if (isBatch) {
			batchArray.add(array);
			ret = true;
		} else {
			ret = sendReceive(new Frame(array), null);
		}

		return ret;
	}
	
	/**
	 * Always sends, even in batch mode, while setBoxToBootBatch always queues, whether or not a
	 * batch was begun.
	 */
	public static boolean setBoxToBoot() {
		timeout = 1;
		
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0xC8);

		return sendReceive(new Frame(array), null);
	}
	
	public static boolean setBoxToBootBatch() {
		timeout = 1;
		
		DataArray array = new DataArray();
		array.add((short) 0x60);
		array.add((short) 0xC8);
		
		batchArray.add(array);
		return true;
	}
	
	/**
	 * Sets no timeout, so the value left by the previous command is used.
	 */
	public static boolean setBoxToMcu(){
		boolean ret = true;
		DataArray array = new DataArray();
		
		array.add((short) 0x60);
		array.add((short) 0xc9);
		
		if (getIsBatch() == true) {
			batchArray.add(array);
		}
		else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}

	public static boolean readBiosStatus() {
		timeout=1;
		boolean ret = true;
		DataArray array = new DataArray();
		
		array.add((short) 0x60);
		array.add((short) 0xcb);
		
		if (getIsBatch() == true) {
			batchArray.add(array);
		}
		else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
		
	}
	/**
	 * The four-byte big-endian length field is firmwareCS plus firmwareLen; for example 0x12 plus
	 * 0x1000 gives 0x00001012. All firmware bytes follow it.
	 */
	public static boolean  setBoxToDownload(DataArray firmwareData,short firmwareCS,int firmwareLen){
		timeout=2;
		boolean ret = true;
		DataArray array = new DataArray();
		array.add((short)0x60);
		array.add((short)0xCA);
		
		firmwareLen = firmwareCS+firmwareLen;
		array.add((short)((firmwareLen>>24) & 0xff));
		array.add((short)((firmwareLen>>16) & 0xff));
		array.add((short)((firmwareLen>>8) & 0xff));
		array.add((short)((firmwareLen) & 0xff));
		
		
		for(int i=0;i<firmwareData.length();i++){
			array.add(firmwareData.get(i));
		}
		
		if (getIsBatch() == true) {
			batchArray.add(array);
		}
		else {
			ret = sendReceive(new Frame(array), null);
		}
		
		return ret;
	}
	
	/**
	 * Reply items land in version. Since the first command is not 0x61 0x04, they are never passed
	 * to the protocol.
	 */
	public static boolean readBoxVersion(Frame version) {
		timeout = 2;
		boolean ret = true;
		
		DataArray array = new DataArray();
		
		array.add((short) 0x60);
		array.add((short) 0xc0);
		
		if (getIsBatch() == true) {
			batchArray.add(array);
		}
		else {
			ret = sendReceive(new Frame(array), version);
		}
		
		return ret;
	}
	
	public static boolean readBoxSeriesChip(Frame version) {
		timeout = 2;
		boolean ret = true;
		
		DataArray array = new DataArray();
		
		array.add((short) 0x60);
		array.add((short) 0xc5);
		
		if (getIsBatch() == true) {
			batchArray.add(array);
			ret = true;
		}
		else {
			ret = sendReceive(new Frame(array), version);
		}
		
		return ret;
	}
	
	public static boolean  readBoxSeriesOrder(Frame version){
		timeout = 2;
		boolean ret = true;
		
		DataArray array = new DataArray();
		
		array.add((short) 0x60);
		array.add((short) 0xC1);
		
		if (getIsBatch() == true) {
			batchArray.add(array);
			ret = true;
		}
		else {
			ret = sendReceive(new Frame(array), version);
		}
		
		return ret;
	}
	/**
	 * Installs a standard CAN protocol and runs its entry sequence. If interrupted, the exception
	 * is swallowed and null is returned.
	 */
	public static Frame enterMode1(){
		Protocol proto = new CANSTD(0x1040312);
		Commbox.initCurrentProtocol(proto);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	/**
	 * Same as enterMode1 but with the extended CAN protocol.
	 */
	public static Frame enterMode2(){
		Protocol proto = new CANEXT(0x1040312);
		Commbox.initCurrentProtocol(proto);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	/**
	 * CAN entry with a different constructor value than enterMode1.
	 */
	public static Frame enterMode3(){
		Protocol proto = new CANSTD(0x1080712);
		Commbox.initCurrentProtocol(proto);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	public static Frame enterMode4(){
		Protocol proto = new CANEXT(0x1080712);
		Commbox.initCurrentProtocol(proto);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	/**
	 * The packet head is set only after the protocol is installed, and before its entry sequence
	 * runs.
	 */
	public static Frame enterMode5(){
		Protocol proto = new VPW();
		Commbox.initCurrentProtocol(proto);
		((VPW)proto).initWithPacketHead((short)0x68,(short)0x6A,(short)0xf1);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	public static Frame enterMode6(){
		Protocol proto = new PWM();
		Commbox.initCurrentProtocol(proto);
		((PWM)proto).initWithPacketHead(0x61,0x6A,0xf1,0);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	public static Frame enterMode7(){
		Protocol proto = new ISO();
		Commbox.initCurrentProtocol(proto);
		((ISO)proto).protocolWithPacketHead((short)0x68,(short)0x6A,(short)0xf1);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	/**
	 * enterMode8 and enterMode9 differ only in the value given to the KWP constructor.
	 */
	public static Frame enterMode8(){
		Protocol proto = new KWP(0x600);
		Commbox.initCurrentProtocol(proto);
		((KWP)proto).protocolWithPacketHead((short)0x33,(short)0xf1);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
	public static Frame enterMode9(){
		Protocol proto = new KWP(0x700);
		Commbox.initCurrentProtocol(proto);
		((KWP)proto).protocolWithPacketHead((short)0x33,(short)0xf1);
		Frame rbuf = null;
		try {
			rbuf = proto.enterSystem();
		} catch (InterruptedException e) {}
		return rbuf;
	}
}
