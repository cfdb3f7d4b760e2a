/*
 * Builds and parses packets with a three-byte header and a trailing additive checksum for a
 * Commbox. enterSystem sets the header to 0x68, 0x6A, 0xF1, configures the box, waits five
 * seconds, runs the address init and, when that reports 1, probes with request 01 00 and calls
 * keepCommLink and controlCommLink if a reply qualifies. It then sets parameter to 0x1DFF, turning
 * on bit 0x800 that pack requires and bit 0x1000 that unpack requires. The diag filter methods set
 * a keyword filter on the reply's leading bytes.
 */
package com.ralmezo.protocol;

import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Frame;

public class ISO implements Protocol {
    
    //the first byte of the packet
    private short headByte;
    
    //the second byte of the packet
    private short targetByte;
    
    //the third byte of the packet
    private short sourceByte;
    
    //the parameter here indicates that whether we send/receive the message in the Interface
    private int parameter;
    
    public ISO() {
        headByte = 0;
        targetByte = 0;
        sourceByte = 0;
        parameter = 0;
    }
    
    /**
     * Sets all three header bytes at once; enterSystem later overwrites them with its own values.
     */
    public void protocolWithPacketHead(short pHeadByte,
            short pTargetByte, short pSourceByte) {
        initWithPacketHead(pHeadByte, pTargetByte, pSourceByte);
    }
    
    private void initWithPacketHead(short pHeadByte, short pTargetByte,
            short pSourceByte) {
        
        headByte = pHeadByte;
        
        targetByte = pTargetByte;
        
        sourceByte = pSourceByte;
        
    }
    
    public void setParameter(int pParameter) {
        parameter = pParameter;
    }
    
    public int getParameter() {
        return parameter;
    }
    
    public void headByte(short pByte) {
        headByte = pByte;
    }
    
    public short getHeadByte() {
        return headByte;
    }
    
    public void targetByte(short pByte) {
        targetByte = pByte;
    }
    
    public short getTargetByte() {
        return targetByte;
    }
    
    public void sourceByte(short pByte) {
        sourceByte = pByte;
    }
    
    public short getSourceByte() {
        return sourceByte;
    }

    // packet: head, target, source, data..., checksum
    @Override
	public Frame pack(DataArray dataArray) {
        short[] sendData = new short[20000];
        Frame frame = new Frame( 8);
        if (!((parameter & 0x800) != 0))
            return frame;
        
        short sum = 0;
        // The checksum is the plain short sum of header and data values, e.g. two data bytes give
        // a packet of 6 values with the sum in the last.
        sendData[0] = headByte;
        sendData[1] = targetByte;
        sendData[2] = sourceByte;
        for (int i = 0; i < dataArray.length(); i++) {
            sendData[3 + i] = dataArray.get(i);
        }
        
        for (int i = 0; i < 3 + dataArray.length(); i++) {
            sum += sendData[i];
        }
        sendData[3 + dataArray.length()] = sum;
        
        frame.add(new DataArray(sendData, 3 + dataArray.length() + 1));
        
        return frame;
	}
	
	//analyze the data in ISO protocol
	@Override
    public void unpack(Frame frame) {
        // Without bit 0x1000 the frame is returned untouched.
        if (!((parameter & 0x1000) != 0))
            return;
        Frame msg = new Frame();
        
        DataArray dataArray = new DataArray();
        DataArray ary = null;
        // expected sequence number of the next packet
        int count_Fir = 1;
        int i, j;
        // Becomes 1 when the first two values are equal, so a repeated leading value is skipped.
        short startIndex = -1;
        
        for (i = 0; i < frame.count(); i++) {
            ary = frame.get(i);
            
            Log.d("xtool", "in data: "+ary.toString());
            
            // Arrays of 11 or more are read as back-to-back 11-value packets, arrays of 5 to 10 as
            // one packet, and shorter ones are ignored.
            if (ary.length() >= 11) {
                if (ary.get(0) == ary.get(1)) {
                    startIndex = 1;
                } else {
                    startIndex = 0;
                }
                // Within an 11-value packet index 5 is the sequence number and data sits at 6 to
                // 9, leaving out the last value; the loop needs startIndex + 10 inside the array.
                // E.g. packets numbered 1 then 2 yield one message: 2 values from 3 and 4, then 4
                // plus 4 data values, 10 in all.
                for (; startIndex + 10 <= ary.length(); startIndex += 11) {
                    // Sequence 1 closes any message being built and starts a new one, expecting 2
                    // next.
                    if (ary.get(startIndex + 5) == 0x01) { // first packet
                        if (dataArray.length() > 0) {
                            msg.add(dataArray);
                            dataArray = new DataArray();
                        }
                        for (j = startIndex + 3; j < startIndex + 3 + 2; j++) {
                            dataArray.add(ary.get(j));
                        }
                        
                        for (j = startIndex + 5 + 1; j < startIndex + 11 - 1; j++) {
                            dataArray.add(ary.get(j));
                        }
                        count_Fir = 2;
                        
                    } else {
                        if (ary.get(startIndex + 5) == count_Fir) {
                            for (j = startIndex + 5 + 1; j < startIndex + 11 - 1; j++) {
                                dataArray.add(ary.get(j));
                            }
                        } else {
                            // An out-of-order number discards the partial message; the increment
                            // leaves the expected number at 1, so later packets are dropped until
                            // a new packet numbered 1 arrives.
                            dataArray = new DataArray();
                            count_Fir = 0;
                        }
                        count_Fir++;
                    }
                }
            } else if (ary.length() > 4) {
                if (dataArray.length() > 0) {
                    msg.add(dataArray);
                    dataArray = new DataArray();
                }
                if (ary.length() >= 2) {
                    if (ary.get(0) == ary.get(1)) {
                        startIndex = 1;
                    } else {
                        startIndex = 0;
                    }
                } else {
                    startIndex = 0;
                }
                // Skips the three header values after any duplicated lead value and drops the last
                // value, the checksum position in pack's layout, storing the rest as its own
                // message.
                for (j = 3 + startIndex; j < ary.length() - 1; j++) {
                    dataArray.add(ary.get(j));
                }
                msg.add(dataArray);
                dataArray = new DataArray();
            }
        }
        if (dataArray.length() > 0) {
            msg.add(dataArray);
        }
        
        // The input frame ends up holding one array per reassembled message, in arrival order.
        frame.clear();
        for (i = 0; i < msg.count(); i++) {
            ary = msg.get(i);
            Log.d("xtool", "in msg: "+ary.toString());
            frame.add(msg.get(i));
        }
        return;
    }

    // set up the link when entering the ISO protocol
    @Override
    public Frame enterSystem() throws InterruptedException {
        
        // set ISO packetHead
        initWithPacketHead((short) 0x68, (short) 0x6A, (short) 0xF1);
        
        if (!Commbox.setProtocol((short) 2, true)) {
            return null;
        }
        
        if (!Commbox.setCommPort(0x09, 2, 0xC509)) {
            return null;
        }
        
        if (!Commbox.setTimeoutFilter()) {
            return null;
        }
        
        if (!Commbox.setCommTime(5, 55, 1000, 80)) {
            return null;
        }
        
        // pause before the 5-baud address init
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            throw e;
        }
        
        Frame frame = new Frame();
        
        Frame outFrame = new Frame();
        
        // 5-baud address code init
        int enterSysState = Commbox.addressCodeEnter(0x33, 0x19,
                0x60010202, 5, frame);
        if (-1 == enterSysState) {
            return null;
        } else if (1 == enterSysState) {
            if (!Commbox.setProtocol((short) 2, false)) {
                return null;
            }
            
            if (!Commbox.setCommTime(5, 55, 1000, 200)) {
                return null;
            }
            
            Commbox.setTimeout(4);
            
            frame = new Frame();
            int sendState = Commbox.sendReceive(0x08FF, new DataArray("0x01,0x00"), frame);
            if (-1 == sendState) {
                return null;
            } else if (1 == sendState) {
                for (int j = 0; j < frame.count(); j++) {
                    DataArray ary = frame.get(j);
                    // Only replies starting 0x48, 0x6B with 0x41 at index 3 are kept; the length
                    // above 3 guards that read.
                    if (ary.length() > 3 && (ary.get(0) == 0x48 && ary.get(1) == 0x6B && ary.get(3) == 0x41)) {
                        
                        outFrame.add(ary);
                    }
                }
                
                if (!outFrame.isEmpty()) {
                    // Link upkeep is set up only when at least one reply qualified, reusing the
                    // same 01 00 request; a failure of either call returns null.
                    if (!Commbox.keepCommLink(0x0800, 600, new DataArray("0x01,0x00"))) {
                        return null;
                    }
                    if (!Commbox.controlCommLink(0xFF)) {
                        return null;
                    }
                }
            }
        }
        
        setParameter(0x1DFF);
        
        return outFrame;
    }

    @Override
    public boolean setDiagFilter(Short diagId) throws InterruptedException {
    	// Use keyword filter to set diag id filter

    	String keyword = new String();
    	// E.g. diagId 0x10 gives "0x48,0x6B,0x10"; %X adds no padding, so 0x5 gives "0x5".
    	keyword = String.format("0x48,0x6B,0x%X", diagId);

    	if (!Commbox.setKeywordFilter((short) 0, keyword)) {
    		return false;
    	}

    	return true;
    }

    @Override
    public boolean unSetDiagFilter() throws InterruptedException {
    	String keyword = new String();
    	// Same keyword without the third byte, matching the leading pair that enterSystem's reply
    	// check uses.
    	keyword = String.format("0x48,0x6B");

    	if (!Commbox.setKeywordFilter((short) 0, keyword)) {
    		return false;
    	}

    	return true;
    }

	@Override
	public void quitSystem() {
	}

	@Override
	public short getProtocolType() {
		return 0xF5;
	}  

}
