/*
 * Drives an OBD adapter that takes text AT commands through a fixed sequence of connection steps,
 * then runs a repeating PID loop, with its timers on one Android Handler. Each step sends a
 * command string through the network manager and arms a 10-second timeout. Incoming bytes are
 * buffered until the prompt, split into lines and passed to linesReceived, which stores PID
 * replies and advances the state. A timeout advances the state the same way a reply does, while
 * adapter errors before InitDone postpone a retry of SetProtocol on the next protocol index. Every
 * state change goes through setProtocolState, which stamps the time and reports the step to the
 * listener.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Date;

public class ProtocolELM extends ProtocolManager {

	/**
	 * Delay after which a command with no prompt is treated as answered, and the state machine
	 * moves on.
	 */
	private final static int PCL_COMMAND_TIMEOUT_MS = 10000;
	/**
	 * Protocol numbers tried in turn by the SetProtocol step; with a single entry the index always
	 * wraps back to 0.
	 */
	private final static short PROTOCOL_NUMBERS [] = {
		0x00
	};

	/**
	 * What-codes of the two delayed messages handled by MsgHandler; stop clears both so neither
	 * fires afterwards.
	 */
	protected final static int MSG_TIMEOUT_TIMER = 10;
	protected final static int MSG_POSTPONE_TIMER = 11;

	/**
	 * Ordinals matter: states before InitDone (0 to 6) get error checks, Connecting (0) ignores
	 * timeouts, and ExecPids (8) is reported as the last step.
	 */
	private enum ProtocolStateStatus {
		Connecting,
		ResetDevice,
		SetProtocol,
		VerifyProtocol,
		SetHeaders,
		PreInit,
		TestPids,
		InitDone,
		ExecPids,
		ExecDelay,
		ExecDone,
		ExecIdle;

		/**
		 * Maps an ordinal back to a state, falling back to Connecting when out of range, e.g. for
		 * 12 or -1.
		 */
		public static ProtocolStateStatus valueOf(int aValue)
		{
			ProtocolStateStatus [] aValues = values();

			if (aValue >= 0 && aValue < aValues.length)
			{
				return aValues[aValue];
			}
			else
			{
				return ProtocolStateStatus.Connecting;
			}
		}
	};

	/**
	 * Bound to the Looper of the thread that first called start, so timeouts and postponed steps
	 * run on that thread.
	 */
	private class MsgHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
        	if (msg.what == MSG_TIMEOUT_TIMER) {
        		commandTimeout();
        		return true;
        	} else if (msg.what == MSG_POSTPONE_TIMER) {
        		postponeState();
        		return true;
        	}
        	
            return false;
        }
        
        /**
         * A timeout only advances once a connection sequence is running; in Connecting it is
         * dropped, so a timer left from before stopPcl cannot restart the steps.
         */
        private void commandTimeout() {
        	if (mProtocolState.ordinal() > ProtocolStateStatus.Connecting.ordinal()) {
        		runNextState();
        	}
        }
        
        /**
         * Runs the state stored by postponeNextState rather than computing the successor.
         */
        private void postponeState() {
        	runNextState(mNextState);
        }
        
	}
	
	/**
	 * Current step, written only through setProtocolState so each change is time-stamped and
	 * reported.
	 */
	private ProtocolStateStatus mProtocolState;
	/**
	 * Target of a pending postponed step, read when the postpone message fires.
	 */
	private ProtocolStateStatus mNextState;
	private Handler mMsgHandler;
	/**
	 * Partial adapter reply kept across processInData calls until the prompt arrives; null until
	 * the first data.
	 */
	private StringBuilder mInMessage;
	
    /**
     * Builds the text shown to the listener; the PID steps include the current PID in two hex
     * digits, e.g. PID 0x0C in ExecPids gives "Exec 0C".
     */
    private String translateState(ProtocolStateStatus aState) {
        String aStateStr;
        
        byte aPid = getCurrentPidValue();
        
        switch (aState) {
        case Connecting:
        	aStateStr = "Connecting";
        	break;
        case ResetDevice:
        	aStateStr = "Reset device";
        	break;
        case SetProtocol:
        	aStateStr = "Set protocol";
        	break;
        case VerifyProtocol:
        	aStateStr = "Verify protocol";
        	break;
        case SetHeaders:
        	aStateStr = "Set headers";
        	break;
        case PreInit:
        	aStateStr = String.format("Verifying %02X", aPid);
        	break;
        case TestPids:
        	aStateStr = String.format("Verifying %02X", aPid);
        	break;
        case InitDone:
        	aStateStr = "Init done";
        	break;
        case ExecPids:
        	aStateStr = String.format("Exec %02X", aPid);
        	break;
        case ExecDelay:
        	aStateStr = "Exec delay";
        	break;
        case ExecDone:
        	aStateStr = "Exec done";
        	break;
        case ExecIdle:
        	aStateStr = "Exec idle";
        	break;
        default:
        	aStateStr = String.format("Unknown %d", aState);
        }
        
        return aStateStr;
    }

    private byte getCurrentPidValue()
    {
        // With no current PID the value is 0, so the label reads "Verifying 00" instead of
        // failing.
        OBDPid aCurrentPid = this.getCurrentPid();
        return aCurrentPid != null ? aCurrentPid.getPid() : (byte) 0;
    }

	/**
	 * Starts at the first protocol number and marks the device type; the input buffer is created
	 * lazily.
	 */
	public ProtocolELM(Context aContext, NetworkManager aNetwork, OBDLogService aLogService, int aDrvMode, OBDExecution aExecution,
			Handler aHandler) {
		super(aContext, aNetwork, aLogService, aDrvMode, aExecution, aHandler);
		
		mEcuProtocolIx = 0;
		mEcuProtocolNo = PROTOCOL_NUMBERS[mEcuProtocolIx]; 
		mObdPclType = DeviceItem.ProtocolType.ELM;
		mInMessage = null;
	}

	@Override
	public void start() {
		
		// A second start is ignored, so the handler and state are not reset in the middle of a
		// sequence.
		if (mIsStarted) {
			return;
		}
		
		super.start();
		mIsStarted = true;
		
		if (mMsgHandler == null) {
			// Created once and reused across restarts.
			mMsgHandler = new Handler(new MsgHandler());
		}
		
		mProtocolState = ProtocolStateStatus.Connecting;
	}

	@Override
	public void stop(boolean isUnplugged) {
		super.stop(isUnplugged);
		
		mIsStarted = false;
		// The pending timeout and any postponed step are dropped, so no step runs after stopping.
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
	}
	
	private void resetConnection() {
		setProtocolState(ProtocolStateStatus.Connecting);
		mNetwork.soonReconnect();
	}

	@Override
	protected void startPcl(DeviceItem aDevice) {
		super.startPcl(aDevice);

		Log.d("OBDService", "ProtocolELM::startPcl");
		
		// Each new connection starts again from the first protocol number.
		mEcuProtocolIx = 0;
		mEcuProtocolNo = PROTOCOL_NUMBERS[mEcuProtocolIx]; 

		// Begins the sequence by resetting the adapter; every later step follows from a reply or a
		// timeout.
		this.runNextState(ProtocolStateStatus.ResetDevice);
	}

	@Override
	protected void stopPcl() {
		super.stopPcl();
		// Back to Connecting, where command timeouts are ignored.
		this.setProtocolState(ProtocolStateStatus.Connecting);
	}

	@Override
	protected void processInData(byte[] aBuffer, int aBufLen) {

		// Bytes accumulate across calls, so a reply split over several reads is joined; each byte
		// is taken as one ASCII char.
		if (mInMessage == null)
			mInMessage = new StringBuilder();

		for (int i = 0; i < aBufLen; ++i) {
			// '>' is the prompt that ends a response
			if (aBuffer[i] == 0x3E) {
				// Lines end in carriage returns; consecutive ones give empty strings, which
				// linesReceived skips by length.
				String [] inStrings = mInMessage.toString().split("\r");
				mInMessage = new StringBuilder();

	        	// Cleared before linesReceived, because that call may send the next command, which
	        	// sets the flag again.
	        	mResponsePending = false;
				this.linesReceived(inStrings);
			}
			else {
				mInMessage.append((char)aBuffer[i]);
			}
		}

	}

	/**
	 * Formats mode and PID as two hex digits each, e.g. mode 0x01 and PID 0x0C give "010C", or "01
	 * 0C" when spaced; the compact form is sent and the spaced form is matched against replies.
	 */
	protected String getPidCommand(OBDPid aPid, boolean spaced) {
		
		if (spaced)
			return String.format("%02X %02X", aPid.getMode(), aPid.getPid());
		else
			return String.format("%02X%02X", aPid.getMode(), aPid.getPid());
	}
	
	@Override
	protected void sendCommand(OBDPid aPid) {
		super.sendCommand(aPid);
		this.sendCommandString(getPidCommand(aPid, false));
	}

	protected void sendCommandString(String aCommandString) {
		// Only one timeout is ever pending: the old one is cancelled before a new 10-second one is
		// armed for this command.
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIMER, PCL_COMMAND_TIMEOUT_MS);
		mNetwork.sendCommand(aCommandString);
		
		mResponsePending = true;
	}
	
	@Override
	protected boolean scheduleNextCommand() {
		return super.scheduleNextCommand();
	}

	private String hexToAscii(String aHex) {
		StringBuilder sb = new StringBuilder();
		// 48 65 6C 6C 6F 20 57 6F 72 6C 64
		// H  e  l  l  o     W  o  r  l  d
	    for( int i=0; i<aHex.length(); i+=3 ){
	        String output = aHex.substring(i, (i + 2));
	        int decimal = Integer.parseInt(output, 16);
	        sb.append((char)decimal);
	    }
	    
	    return sb.toString();
	}

	private int getRpm(String aResponse) {

		String sVal = aResponse.substring(6,11).replace(" ", "");
		int rpmInt = Integer.parseInt(sVal, 16) / 4;
		return rpmInt;
	}

	private int getSpeed(String aResponse) {
    
		String sVal = aResponse.substring(6,8).replace(" ", "");
		int speedInt = Integer.parseInt(sVal, 16);
		return speedInt;
	}

	private int getMaf(String aResponse) {
    
		String sVal = aResponse.substring(6,11).replace(" ", "");
		int mafInt = Integer.parseInt(sVal, 16) / 100;
		return mafInt;
	}

	private int getThrottle(String aResponse) {
		String sVal = aResponse.substring(6,8).replace(" ", "");
		int percValue = (int)(Integer.parseInt(sVal, 16) * (100.0 / 255));
		return percValue;
	}

	private void setPidResponse(OBDPid aPid, String aResponse)
	{
		// Stripping spaces puts bytes at fixed offsets: the first four chars hold reply mode and
		// PID, and up to four data bytes follow in pairs.
		String cleanResponse = aResponse.replace(" ", "");
		
		String aVal = null;
		Integer iVal1 = null;
		Integer iVal2 = null;
		Integer iVal3 = null;
		Integer iVal4 = null;

		// Each data byte is parsed only if the reply is long enough, so missing ones stay null;
		// e.g. "41 0C 1A F8" becomes "410C1AF8", giving 26 and 248 with the last two null.
		if (cleanResponse.length() >= 6) {
			aVal = cleanResponse.substring(4,6);
			if (aVal.length() > 0) {
				iVal1 = Integer.parseInt(aVal, 16);
			}
		}
		if (cleanResponse.length() >= 8) {
			aVal = cleanResponse.substring(6,8);
			if (aVal.length() > 0) {
				iVal2 = Integer.parseInt(aVal, 16);
			}
		}
		if (cleanResponse.length() >= 10) {
			aVal = cleanResponse.substring(8,10);
			if (aVal.length() > 0) {
				iVal3 = Integer.parseInt(aVal, 16);
			}
		}
		if (cleanResponse.length() >= 12) {
			aVal = cleanResponse.substring(10,12);
			if (aVal.length() > 0) {
				iVal4 = Integer.parseInt(aVal, 16);
			}
		}

    	// The raw part passed along is everything after mode and PID, "1AF8" in that example.
    	aPid.setResponse(cleanResponse.substring(4), iVal1, iVal2, iVal3, iVal4);
	}
	/**
	 * Moves to the next protocol number, wrapping to index 0 past the end.
	 */
	private void setNextEcu() {
		++mEcuProtocolIx;
		if (mEcuProtocolIx >= PROTOCOL_NUMBERS.length) {
			mEcuProtocolIx = 0;
		}
	}

	/**
	 * Matches a reply to the current PID by comparing chars 1 to 4, skipping the first mode digit:
	 * reply "41 0C 1A F8" gives "1 0C", and command "01 0C" gives "1 0C" too.
	 */
	private void processMsg(String aMsg) {
		OBDPid aCurrentPid = this.getCurrentPid();
		String aPidCommand;
		
		if (aCurrentPid != null)
			aPidCommand = getPidCommand(aCurrentPid, true); 
		else
			aPidCommand = null;

		// Shorter lines cannot hold the mode and PID being compared.
		if (aMsg.length() < 5) {
			return;
		}

		// Replies are stored only in the PID states; during the AT command steps the lines are
		// just consumed.
		switch (mProtocolState) {
        case PreInit:
        case TestPids:
        case ExecPids:
        	if (aMsg.substring(1,5).equals(aPidCommand.substring(1,5))) {
                setPidResponse(aCurrentPid, aMsg);
        	}
        	break;
		}

	}

	/**
	 * Handles one complete reply: scans lines for adapter errors, stores PID data, then either
	 * advances the state or schedules a retry.
	 */
	public void linesReceived(String[] aStrings) {
		
		boolean isError = false;
		boolean isNoData = false;
		boolean isUnableToConnect = false;
		StringBuilder aOutMessage = new StringBuilder();
		
		for (String aString : aStrings) {
			
			// Error texts are checked only before InitDone; in the exec loop an error reply still
			// just advances the state.
			if (mProtocolState.ordinal() < ProtocolStateStatus.InitDone.ordinal()) {
				if (aString.equals("UNABLE TO CONNECT")) {
					isUnableToConnect = true;
				}
				if (aString.indexOf("ERROR") != -1) {
					isError = true;
				}
				if (aString.equals("NO DATA")) {
					isNoData = true;
				}
				if (aString.equals("OK")) {
					;
				}
			}

			// Skips empty and one-char lines, which also keeps charAt(1) below in range.
			if (aString.length() < 2) {
				continue;
			}

			if (aString.charAt(0) == '4') {
				// aString starts with '4' for responses
				processMsg(aString);
			}
			else if (aString.charAt(1) == ':') {
				// special formatting for certain responses
				String sub1 = aString.substring(3);
				// Multi-line reply parts drop their 3-char index prefix and are joined with single
				// spaces, so after the loop they are parsed as one message.
				aOutMessage.append(sub1);
				if (!sub1.endsWith(" "))
					aOutMessage.append(" ");
			}

		}
		
		if (aOutMessage.length() > 0) {
			this.processMsg(aOutMessage.toString());
		}
		
		// "UNABLE TO CONNECT", or any line containing "ERROR", moves to the next protocol number
		// and runs SetProtocol 5 ms later instead of advancing.
		if (isUnableToConnect || isError) {
			// Try next ECU
			setNextEcu();
			this.postponeNextState(ProtocolStateStatus.SetProtocol, 5);
		}
		else {
			this.runNextState();
		}
	}

	private void setNextState(ProtocolStateStatus aNextState) {
		setProtocolState(aNextState);
	}
	
	/**
	 * Computes the successor of the current state; the PID states stay put while
	 * scheduleNextCommand returns true, so runState runs the same step again for the next command.
	 */
	private void setNextState() {

		switch (mProtocolState) {
		case Connecting:
			break;
		case ResetDevice:
			// Expecting Device Reset to succeed always
			setNextState(ProtocolStateStatus.SetProtocol);
			break;
		case SetProtocol:
			setNextState(ProtocolStateStatus.VerifyProtocol);
			break;
		case VerifyProtocol:
			setNextState(ProtocolStateStatus.SetHeaders);
			break;
		case SetHeaders:
			setNextState(ProtocolStateStatus.PreInit);
			break;
		case PreInit:
			if (!scheduleNextCommand()) {
				setNextState(ProtocolStateStatus.TestPids);
			}
			break;
		case TestPids:
			if (!scheduleNextCommand()) {
				// When selectPidHead returns false the sequence returns to SetProtocol with the
				// next protocol number; otherwise execution starts.
				if (selectPidHead()) {
					setNextState(ProtocolStateStatus.ExecPids);
				}
				else {
					setNextEcu();
					setNextState(ProtocolStateStatus.SetProtocol);
				}
			}
			break;
		case InitDone:
			break;
		case ExecPids:
			// At the end of a round collectPids is called and ExecPids is set again, so runState
			// starts the exec phase anew; the loop ends only on stop or reset.
			if (!scheduleNextCommand()) {
				collectPids();
				setNextState(ProtocolStateStatus.ExecPids);
			}
			break;
		case ExecDelay:
			break;
		case ExecDone:
			break;
		case ExecIdle:
			break;
		}
	}
	
	private void runNextState() {
		// Cancels the pending timeout first, so it cannot advance the state a second time after
		// this reply.
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		this.setNextState();
        this.runState();
	}
	
	private void runNextState(ProtocolStateStatus aNextState) {
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		this.setNextState(aNextState);
        this.runState();
	}
	
	/**
	 * Cancels both the timeout and any earlier postponement, so only the latest target runs after
	 * aTimeMs.
	 */
	private void postponeNextState(ProtocolStateStatus aState, int aTimeMs) {
		mNextState = aState;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, aTimeMs);
	}
	
	/**
	 * AT steps send a fixed string, the PID steps hand over to startPhase, and the remaining
	 * states send nothing, leaving the machine idle until reset.
	 */
	private void runState() {
		
		// Record when processing of protocol step started
		this.mLastStateTime = new Date();

        switch (mProtocolState) {
        case ResetDevice:
        	this.resetPhase();
    		this.sendCommandString("AT Z");
        	break;
        case SetProtocol:
        	this.resetPhase();
        	// Reads the protocol number at the current index, which setNextEcu may have moved;
        	// e.g. index 0 gives "AT SP 0".
        	mEcuProtocolNo = PROTOCOL_NUMBERS[mEcuProtocolIx];
        	this.sendCommandString(String.format("AT SP %X", mEcuProtocolNo));
        	break;
        case VerifyProtocol:
    		this.sendCommandString("AT DP");
        	break;
        case SetHeaders:
    		this.sendCommandString("AT H0");
        	break;
        case PreInit:
        	this.startPhase(ProtocolPhase.PreInit);
        	break;
        case TestPids:
        	this.startPhase(ProtocolPhase.Test);
        	break;
        case InitDone:
        	break;
        case ExecPids:
        	this.startPhase(ProtocolPhase.Exec);
        	break;
        case ExecDelay:
        	break;
        case ExecDone:
        	break;
        case ExecIdle:
        	break;
		}
	}

	@Override
	protected void notifyState() {
        // Step numbers are state ordinals measured against ExecPids, e.g. SetHeaders reports step
        // 4 of 8.
        mLastPclStep = (short) mProtocolState.ordinal();
        mLastMaxPclStep = (short) ProtocolStateStatus.ExecPids.ordinal();
        mLastPStateDesc = translateState(mProtocolState);
		
		if (mListener != null) {
			mListener.onStateChange(this,
					mNetworkType,
					mLastDevice,
					mLastNStateDesc, mLastNetStep, mLastMaxNetStep,
					mObdPclType,
					mEcuProtocolNo, mLastPStateDesc, mLastPclStep, mLastMaxPclStep);
		}
	}
	
	/**
	 * Synchronized; each call, even with an unchanged state, stamps the time and notifies the
	 * listener.
	 */
	private synchronized void setProtocolState(ProtocolStateStatus aState) {
		mProtocolState = aState;
		mLastStateTime = new Date();
		notifyState();
	}

    @Override
    public void dataSent(boolean success) {
    }

}
