/*
 * Wraps payloads into CAN messages with a four-byte id for a Commbox and reassembles received
 * single, first and consecutive frames into one payload. enterSystem configures the box, probes
 * with request 01 00 and then sets parameter to 0x1DFF, which turns on both the send bit 0x800
 * checked by pack and the receive bit 0x1000 checked by unpack. Before that, pack returns an empty
 * frame and unpack leaves its input alone. setDiagFilter narrows reception to one responder id and
 * unSetDiagFilter resets the filter.
 */
package com.ralmezo.protocol;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class CANEXT implements Protocol{
	
	/**
	 * Bit 0x800 enables pack and bit 0x1000 enables unpack; stays zero until enterSystem or
	 * setParameter sets it.
	 */
	private int parameter = 0;
    private int canBusId = 0;
    /**
     * Baud setting handed to Commbox.setBaudRate in enterSystem; stays 0 when the no-argument
     * constructor is used.
     */
    private int CAN_BPS = 0;
    
    public CANEXT() {
        
    }
    
    
    /**
     * @param CANSET
     *            CAN baud rate
     */
    public CANEXT(int CANSET) {
        CAN_BPS = CANSET;
    }
    
    public void setParameter(int pParameter) {
        parameter = pParameter;
    }
    
    public int getParameter() {
        return parameter;
    }
    
    public void setCanBusId(int pCanBusId) {
        canBusId = pCanBusId;
    }
    
    public int getCanBusId() {
        return canBusId;
    }


	@Override
	public Frame pack(DataArray dataArray) {
		short[] sendData = new short[20000];
        Frame frame = new Frame( 8);
        
        for (int i = 0; i < sendData.length; i++) {
            sendData[i] = 0;
        }
        
        // check if the send channel is on
        if (!((parameter & 0x800) != 0))
            return frame;
        
        // 0x88, 4 bytes CAN id, byte number, data...
        sendData[0] = (short) 0x88;
        // The id goes out most significant byte first, e.g. 0x18DB33F1 becomes 0x18, 0xDB, 0x33,
        // 0xF1.
        sendData[1] = (short) ((canBusId >> 24) & 0xFF);
        sendData[2] = (short) ((canBusId >> 16) & 0xFF);
        sendData[3] = (short) ((canBusId >> 8) & 0xFF);
        sendData[4] = (short) ((canBusId >> 0) & 0xFF);
        sendData[5] = (short) dataArray.length();
        for (int i = 0; i < dataArray.length(); i++) {
            sendData[6 + i] = dataArray.get(i);
        }
        
        // The message is always 13 values long, six header values plus seven payload slots, so
        // shorter payloads end in zeros and bytes past the seventh are left out.
        frame.add(new DataArray(sendData, 13));
        
        return frame;
	}


	@Override
	public void unpack(Frame frame) {
		// check if the receive channel is on
		if (!((parameter & 0x1000) != 0))
            return;
        
        short[] recData = new short[20000];
        DataArray dataArray = null;
        short count = 0;
        // packet receive length
        short packLength = 0;
        
        // Each received message holds its type or length byte at index 5; data starts at 7 for a
        // first frame, whose index 6 holds the total length, and at 6 otherwise. E.g. total 20 in
        // 13-value messages: the first frame copies 6 (count 6), the next copies 7 (count 13), and
        // the last copies only until count reaches 20.
        for (int i = 0, j; i < frame.count(); i++) {
            dataArray = frame.get(i);
            if (dataArray.length() < 6) {
                continue;
            }
            if (dataArray.get(5) == 0x10) {
                // first frame of a multi-frame message
                if (dataArray.length() < 7) {
                    continue;
                }
                packLength = dataArray.get(6);
                if ((count + dataArray.length()) - 7 < packLength) {
                    for (j = 0; j < dataArray.length() - 7 && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(7 + j);
                    }
                } else {
                    for (j = 0; count < packLength && 7 + j < dataArray.length()
                            && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(7 + j);
                    }
                }
            } else if ((((dataArray.get(5) >> 4) & 0xFF) == 2)) {
                // consecutive frame
                if ((count + dataArray.length()) - 6 < packLength) {
                    for (j = 0; j < dataArray.length() - 6 && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(6 + j);
                    }
                } else {
                    for (j = 0; count < packLength && 6 + j < dataArray.length()
                            && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(6 + j);
                    }
                }
            } else {
                // single frame
                packLength = dataArray.get(5);
                // A single frame copies into the start of recData whatever count is, and sets
                // packLength from byte 5, so it decides the result length.
                for (j = 0; j < packLength && 6 + j < dataArray.length() && j < recData.length; j++) {
                    recData[j] = dataArray.get(6 + j);
                }
            }
        }
        
        frame.clear();
        // The input frame is replaced by one array of packLength values; with no usable message
        // packLength stays 0 and the array is empty.
        frame.add(new DataArray(recData, Math.min(packLength, recData.length)));
        return;
	}


	@Override
	public Frame enterSystem() throws InterruptedException {
		setCanBusId(0x18DB33F1);
        
        if (!Commbox.setProtocol((short) 7, true)) {
            return null;
        }
        
        Commbox.setTimeout(3);
        
        if (!Commbox.setBaudRate(CAN_BPS, (short) 0, (short) 8)) {
            return null;
        }
        
        if (!Commbox.setCommPort(0x03, 1, 0x8C00)) {
            return null;
        }
        
        if (!Commbox.setCanFilterId(0x81, 0x18DAF100, 0x1FFFFF00)) {
            return null;
        }
        
        if (!Commbox.setCommTime(5, 55, 200, 200)) {
            return null;
        }
        
        Thread.sleep(300);
        Frame frame = new Frame();
        Frame recFrame;
        // request 01,00, up to two attempts
        for (int i = 0; i < 2; i++) {
            recFrame = new Frame();
            // A reply is kept only when at least 8 long with 0x41 at index 6, the first payload
            // byte in unpack's layout; the second try runs only when the first keeps nothing.
            Commbox.sendReceive(0x0814, new DataArray("0x01,0x00"), recFrame);
            
            for (int j = 0; j < recFrame.count(); j++) {
                DataArray ary = recFrame.get(j);
                if (ary.length() >= 8 && (ary.get(6) == 0x41)) {
                    frame.add(recFrame.get(j));
                }
            }
            if (frame.count() > 0) {
                break;
            }
        }
        
        // Enables send and receive whether or not the probe got a reply, so only the returned
        // frame's count shows success.
        setParameter(0x1DFF);
        
        return frame;
	}


	@Override
	public boolean setDiagFilter(Short diagId) throws InterruptedException {
        // Set flow control
        if (!Commbox.autoFlowControl(0, new DataArray(String.format(
                "0x88,0x18,0xDB,0x%2X,0xF1,0x30,0x00,0x00,0x00,0x00,0x00,0x00,0x00", diagId)), 0)) {
            return false;
        }
        
        // Accepts replies from one id, e.g. diagId 0x10 gives 0x18DAF110; diagId must be non-null,
        // as unboxing it in the OR throws otherwise.
        if (!Commbox.setCanFilterId(0x01, 0x18DAF100 | diagId)) {
            return false;
        }
        
        return true;
	}


	@Override
	public boolean unSetDiagFilter() throws InterruptedException {
        
        if (!Commbox.setCanFilterId(0x81, 0x18DAF100, 0x18DAF100)) {
            return false;
        }
        
        return true;
	}


	@Override
	public void quitSystem() {
	}


	@Override
	public short getProtocolType() {
		return 0xF2;
	}

}
