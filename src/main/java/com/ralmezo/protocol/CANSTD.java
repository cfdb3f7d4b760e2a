/*
 * Wraps payloads into CAN messages with a two-byte id for a Commbox and reassembles received
 * single, first and consecutive frames into one payload. In received messages the type or length
 * byte sits at index 3 and data starts at 4 or 5. enterSystem configures the box, probes with
 * request 01 00 and sets parameter to 0x1DFF, enabling the send bit 0x800 that pack checks and the
 * receive bit 0x1000 that unpack checks.
 */
package com.ralmezo.protocol;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class CANSTD implements Protocol{
	
    /**
     * Bit 0x800 enables pack and 0x1000 enables unpack; until set, pack returns an empty frame and
     * unpack returns with the frame unchanged.
     */
    private int parameter = 0;
    private int canBusId = 0;
    private int CAN_BPS = 0;
    
    public CANSTD() {
        
    }
    
    public CANSTD(int CANSET) {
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
        
        // check if the send channel is OK
        if (!((parameter & 0x800) != 0))
            return frame;
        
        // 0x08, 2 bytes CAN id, byte number, data...
        sendData[0] = 0x08;
        // Only the low two bytes of canBusId are sent, high byte first: 0x7DF becomes 0x07, 0xDF.
        sendData[1] = (short) ((canBusId >> 8) & 0xFF);
        sendData[2] = (short) ((canBusId >> 0) & 0xFF);
        sendData[3] = (short) dataArray.length();
        for (int i = 0; i < dataArray.length(); i++) {
            sendData[4 + i] = dataArray.get(i);
        }
        
        // Always 11 values, four header values and seven payload slots; shorter payloads end in
        // zeros and anything past seven bytes is dropped.
        frame.add(new DataArray(sendData, 11));
        
        return frame;
	}
	
	@Override
    public void unpack(Frame frame) {
        
        // check if the receive channel is OK
        if (!((parameter & 0x1000) != 0))
            return;
        
        short[] recData = new short[20000];
        DataArray dataArray = null;
        short count = 0;
        // packet data receive length
        short packLength = 0;
        // For a 10-byte payload in 11-value messages: the first frame (byte 4 = 10) copies 6
        // values from index 5, count 6; the consecutive frame takes the else branch since 6 + 11 -
        // 4 is not below 10, and copies 4 more, stopping at count 10.
        for (int i = 0, j; i < frame.count(); i++) {
            dataArray = frame.get(i);
            if (dataArray.length() < 4) {
                continue;
            }
            if (dataArray.get(3) == 0x10) {
                // first frame of a multi-frame message
                if (dataArray.length() < 5) {
                    continue;
                }
                packLength = dataArray.get(4);
                if ((count + dataArray.length()) - 5 < packLength) {
                    for (j = 0; j < dataArray.length() - 5 && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(5 + j);
                    }
                } else {
                    for (j = 0; count < packLength && 5 + j < dataArray.length()
                            && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(5 + j);
                    }
                }
            } else if ((((dataArray.get(3) >> 4) & 0xFF) == 2)) {
                // consecutive frame
                if ((count + dataArray.length()) - 4 < packLength) {
                    for (j = 0; j < dataArray.length() - 4 && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(4 + j);
                    }
                } else {
                    for (j = 0; count < packLength && 4 + j < dataArray.length()
                            && count < recData.length; j++, count++) {
                        recData[count] = dataArray.get(4 + j);
                    }
                }
            } else {
                // single frame
                packLength = dataArray.get(3);
                for (j = 0; j < packLength && 4 + j < dataArray.length() && j < recData.length; j++) {
                    recData[j] = dataArray.get(4 + j);
                }
            }
        }
        
        frame.clear();
        // Result length is the last packLength seen, capped at the buffer size.
        frame.add(new DataArray(recData, Math.min(packLength, recData.length)));
        return;
    }


	@Override
	public Frame enterSystem() throws InterruptedException {
		setCanBusId(0x7DF);
        
        if (!Commbox.setProtocol((short) 7, true)) {
            return null;
        }
        
        Commbox.setTimeout(3);
        
        // set CAN baudRate
        if (!Commbox.setBaudRate(CAN_BPS, (short) 0, (short) 8)) {
            return null;
        }
        if (!Commbox.setCommPort(0x03, 1, 0x8C00)) {
            return null;
        }
        
        if (!Commbox.setCanFilterId(0x81, 0x700, 0x700)) {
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
            // A reply counts only if at least 6 long with 0x41 at index 4, its first payload byte;
            // the request is sent again once when no reply qualifies.
            Commbox.sendReceive(0x0814, new DataArray("0x01,0x00"), recFrame);
            
            for (int j = 0; j < recFrame.count(); j++) {
                DataArray recData = recFrame.get(j);
                if (recData.length() >= 6 && (recData.get(4) == 0x41)) {
                    frame.add(recFrame.get(j));
                }
            }
            
            if (frame.count() > 0) {
                break;
            }
        }
        
        // Set even when no reply came back, so only the returned frame's count shows success.
        setParameter(0x1DFF);
        
        return frame;
	}


	/**
	 * The flow-control template carries diagId - 0x08 and the filter takes diagId OR 0x700; e.g.
	 * diagId 0xE8 gives 0xE0 and filter id 0x7E8. diagId must be non-null, as the subtraction
	 * unboxes it.
	 */
	@Override
	public boolean setDiagFilter(Short diagId) throws InterruptedException {
		// Set flow control
        if (!Commbox.autoFlowControl(0,
                new DataArray(String.format("0x08,0x07,0x%02X,0x30,0x00,0x05,0x00,0x00,0x00,0x00,0x00",
                        diagId - 0x08)), 0)) {
            return false;
        }
        
        if (!Commbox.setCanFilterId(0x01, 0x700 | diagId)) {
            return false;
        }
        
        return true;
	}


	@Override
	public boolean unSetDiagFilter() throws InterruptedException {
        // Returns false when the box rejects the filter; otherwise it is set with id and mask both
        // 0x700, the same call enterSystem makes.
        if (!Commbox.setCanFilterId(0x81, 0x700, 0x700)) {
            return false;
        }
        return true;
	}


	@Override
	public void quitSystem() {
        // empty now
	}


	@Override
	public short getProtocolType() {
		return 0xF1;
	}

}
