/*
 * Drives an OBD-II session through the Commbox library. It probes the adapter, finds an ECU
 * protocol and the ECU system ids that answer, learns which mode/PID pairs each system supports,
 * then cycles the pre-init, test and exec PID lists taken from OBDExecution. The work is a state
 * machine: runState starts a worker thread for the current state, and each worker ends by calling
 * postponeNextState, whose delayed handler message switches the state and calls runState again.
 * sendReceiveData, the XTConnectorProtocol callback, sends framed bytes over the network and
 * blocks until processInData has rebuilt a reply frame or the timeout fires. The chosen protocol,
 * timeout, serial number, system ids and PID dictionary are saved to preferences and serialized
 * files, so a later start can skip the full scan.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralmezo.comm.Commbox;
import com.ralmezo.comm.DataArray;
import com.ralmezo.comm.Device;
import com.ralmezo.comm.Frame;
import com.ralmezo.comm.XTConnectorProtocol;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolOBD2 extends ProtocolManager implements XTConnectorProtocol {

	public static final String TAG = "OBDService";

	/**
	 * Handler message codes: MSG_TIMEOUT_TIMER ends a pending command wait, and MSG_POSTPONE_TIMER
	 * moves the state machine to mNextState.
	 */
	protected static final int MSG_TIMEOUT_TIMER = 10;
	protected static final int MSG_POSTPONE_TIMER = 11;

	private static final int PCL_COMMAND_TIMEOUT_MS = 2000;	// ms

	/**
	 * Size of mXtBuffer. writeByteToBuffer drops any frame whose 8 header bytes, payload and
	 * checksum byte would not fit, so payloads above 1191 bytes are rejected.
	 */
	private static final int MAX_DATA_SIZE = 1200;
	
	/**
	 * Preference keys. Whether OBD_ECU_PROTOCOL_PREF is present decides if startPcl resumes with
	 * TestAlive or does a full InitBox scan.
	 */
	private static final String OBD_SERIAL_NO_PREF = "OBD2SerialNo";
	private static final String OBD_ECU_PROTOCOL_PREF = "OBD2EcuProtocolNo";
	private static final String OBD_TIMEOUT_PREF = "OBD2Timeout";

	/**
	 * Frame classes returned by checkReceiveDataType from fixed bytes 8 to 12 of a rebuilt frame.
	 */
	private static final int STATUS_ACKOWNLEDGE = 1;
	private static final int STATUS_RECEIVED_DATA = 2;
	private static final int STATUS_ECU_NO_RESPONSE = 3;
	
	/**
	 * Order in which scanSystem tries ECU protocol numbers (getCurrentPclText gives their names);
	 * entry 0 is also the protocol used before saved settings are read.
	 */
	private static short[] PROTOCOL_NUMBERS = { 1, 2, 3, 4, 9, 5, 6, 7, 8 }; 
	
	/**
	 * One ECU system id found by scanSystem. isSet records whether the Commbox receive filter
	 * currently targets it, so sendCommand reprograms the filter only when the target system
	 * changes.
	 */
	public static class SystemIdEntry implements Serializable {
		public short systemId;
		public boolean isSet;
		public SystemIdEntry(short systemId, boolean isSet) {
			this.systemId = systemId;
			this.isSet = isSet;
		}
	}
	
	/**
	 * Dictionary value keyed by the "MM PP" hex text of mode and PID: the system id that reported
	 * support, and in PreInit the last response text.
	 */
	public static class PidEntry implements Serializable {
		public short systemId;
		public String response;
		public PidEntry(short systemId, String response) {
			this.systemId = systemId;
			this.response = response;
		}
		public PidEntry(short systemId) {
			this.systemId = systemId;
			this.response = null;
		}
	}
	
	/**
	 * Completion flag, result code and output stream of a blocking sendReceiveData call. All are
	 * read and written under mSyncObj because processInData and the timeout handler set them from
	 * other threads.
	 */
	private boolean mSendReceiveCompleted;
	/**
	 * Bytes of the data frames collected for the current command; replaced with a new stream once
	 * a command completes.
	 */
	private ByteArrayOutputStream mRecvData;
	private ByteArrayOutputStream mSyncReceivedData;
	private Object mSyncObj;

	private String mSavedVin;
	private String mSavedSerialNo;
	
	/**
	 * Both collections are replaced by readEngineInfo, cleared by scanSystem, and filled by
	 * scanSystem and addPidSupportForMode.
	 */
	private List<SystemIdEntry> mSystemIdArray = new ArrayList<SystemIdEntry>();
	private Map<String, PidEntry> mPidDic = new HashMap<String, PidEntry>();
	/**
	 * Each worker checks this before it schedules a next state, so stop and stopPcl halt the chain
	 * without interrupting a running thread.
	 */
	private volatile boolean mStopping;
	
	private Handler mMsgHandler;

	/**
	 * Send flag passed unchanged to every Commbox.sendReceive call.
	 */
	private int mSendFlag;
	/**
	 * mIsAckFrame marks that an acknowledge frame arrived and processInData is still waiting for
	 * the data frame; mCommandIsReceived marks that the command finished.
	 */
	private boolean mIsAckFrame;
	private boolean mCommandIsReceived;
	/**
	 * Identifiers read from the outgoing buffer in sendReceiveData. processInData compares
	 * mSentFuncId to decide whether an acknowledge on its own ends the command.
	 */
	private int mSentPacketId;
	private int mSentFuncId;
	private int mSendReceiveResult;
	private volatile boolean mInSyncMode;
	private ProtocolStateStatus mProtocolState;
	private ProtocolStateStatus mNextState;
	private boolean mBoxRemoved;
	
    /**
     * Rebuild state of writeByteToBuffer: mXtLen bytes stored so far, mXtCount payload bytes
     * stored, mXtPacketLength the declared payload length, and whether the next byte is the
     * checksum.
     */
    private byte[] mXtBuffer;
    private boolean mXtIsNextIsCheckByte;
    private short mXtCount;
    private short mXtLen;
    private short mXtPacketLength;

    /**
     * True when the PID at mPidIx in the current phase list has a dictionary entry, that is, when
     * a supported-PID scan attributed it to some system.
     */
    protected boolean getCurrentPidSupported() {
		List<? extends OBDPid> currentPids = getCurrentPids();
		if (currentPids == null) return false;
		OBDPid curPid = currentPids.get(mPidIx);
		String desc = String.format("%02X %02X", curPid.getMode(), curPid.getPid());
		PidEntry pidEntry = mPidDic.get(desc);
		return pidEntry != null;
    }

    /**
     * Returns 0 when no PID is current, which translateState then shows as "00".
     */
    private byte getCurrentPidValue() {
		OBDPid curPid = getCurrentPid();
		if (curPid == null) return 0;
		byte pid_value = curPid.getPid();
		return pid_value;
    }
    
    /**
     * Gives empty text for protocol 0 or any number not listed, as after initBox resets
     * mEcuProtocolNo.
     */
    private String getCurrentPclText() {
    	String current_pcl_text = "";
		switch (mEcuProtocolNo) {
		case 1:
			current_pcl_text = "CAN (11bit, 500k)";
			break;
		case 2:
			current_pcl_text = "CAN (29bit, 500k)";
			break;
		case 3:
			current_pcl_text = "CAN (11bit, 250k)";
			break;
		case 4:
			current_pcl_text = "CAN (29bit, 250k)";
			break;
		case 5:
			current_pcl_text = "J1850 VPW";
			break;
		case 6:
			current_pcl_text = "J1850 PWM";
			break;
		case 7:
			current_pcl_text = "ISO 9141-2";
			break;
		case 8:
			current_pcl_text = "KWP (5 Baud Init)";
			break;
		case 9:
			current_pcl_text = "KWP (Fast Init)";
			break;
		}
		return current_pcl_text;
    }
    
    /**
     * Builds the status text sent by notifyState. EnterMode and SupportedPids include the protocol
     * being tried, and PreInit and TestPids include the current PID number in hex.
     */
    private String translateState(ProtocolStateStatus state) {
    	String text = "";
		switch (state) {
		case Connecting:
			text = "Connecting";
			break;
		case TestAlive:
			text = "Test alive";
			break;
		case InitBox:
			text = "Init box";
			break;
		case EnterMode:
			String current_pcl_mode_text = getCurrentPclText();
			text = String.format("Trying %s", current_pcl_mode_text);
			break;
		case SupportedPids:
			String current_pcl_mode_text2 = getCurrentPclText();
			text = String.format("Testing %s", current_pcl_mode_text2);
			break;
		case PreInit:
			int pid_value0 = getCurrentPidValue() & 0x0FF;
			text = String.format("Verifying %02X", pid_value0);
			break;
		case TestPids:
			int pid_value = getCurrentPidValue() & 0x0FF;
			text = String.format("Verifying %02X", pid_value);
			break;
		case InitDone:
			text = "Init done";
			break;
		case ExecPids:
			int pid_value2 = 0;
			text = String.format("Exec %02X", pid_value2);
			break;
		case ExecDelay:
			text = "Exec delay";
			break;
		case ExecIdle:
			text = "Idle";
			break;
		case ExecDone:
			text = "Exec done";
			break;
		default:
			text = String.format("Unknown %d", state.ordinal());
		}
		return text;
    }

    /**
     * Commbox.initConnector receives this object as its XTConnectorProtocol implementation. The
     * message handler is only created in start, so start must run before any state is scheduled.
     */
    public ProtocolOBD2(Context context, NetworkManager network, OBDLogService logService, int drvMode,
    		OBDExecution exec, Handler msgHandler) {
    	super(context, network, logService, drvMode, exec, msgHandler);
    	
    	mEcuProtocolNo = PROTOCOL_NUMBERS[0];
    	mObdPclType = DeviceItem.ProtocolType.OBD2;
    	
    	Commbox.initConnector(this);
    	mInSyncMode = true;
    	
    	mSendReceiveCompleted = false;
    	mRecvData = new ByteArrayOutputStream();
    	mSyncObj = new Object();
    	mSendFlag = 7679;

    	// One rebuild buffer, reused for every incoming frame.
    	mXtBuffer = new byte[MAX_DATA_SIZE];
    	mXtLen = 0;
    }
    
	/**
	 * Runs on the thread whose looper the Handler took when start created it, so state transitions
	 * happen there.
	 */
	private class MsgHandler implements Handler.Callback {

		/**
		 * In blocking mode a timeout only ends the wait in sendReceiveData with COMM_TIMEOUT.
		 * Otherwise it advances the state machine as if a reply had been handled.
		 */
		private void commandTimeout() {
			if (mInSyncMode) {
				synchronized (mSyncObj) {
					mSendReceiveResult = Commbox.COMM_TIMEOUT;
					mSendReceiveCompleted = true;
				}
			}
			else {
				runNextState();
			}
		}
		
		/**
		 * Fires the transition stored by postponeNextState.
		 */
		private void postponeState() {
			runNextState(mNextState);
		}
		
		public boolean handleMessage(Message msg) {
			boolean handled = true;
			
			if (msg.what == MSG_TIMEOUT_TIMER) {
				commandTimeout();
			}
			else if (msg.what == MSG_POSTPONE_TIMER) {
				postponeState();
			}
			else {
				handled = false;
			}
			return handled;
		}
		
	};

    /**
     * A second call before stop is ignored. The message handler is kept across restarts, and the
     * state returns to Connecting.
     */
    public void start() {
    	if (mIsStarted) return;
    	super.start();
    	mIsStarted = true;
    	
    	if (mMsgHandler == null) {
    		mMsgHandler = new Handler(new MsgHandler());
    	}
    	
    	mStopping = false;
    	mSavedSerialNo = "";
		mSavedVin = "";
		mProtocolState = ProtocolStateStatus.Connecting;
    }
    
    /**
     * Removing both message kinds cancels any pending timeout and scheduled transition. Workers
     * already running see mStopping and return without scheduling another state.
     */
    public void stop(boolean closeNetwork) {
    	super.stop(closeNetwork);
    	mIsStarted = false;
    	mStopping = true;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);  
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
    }

	/**
	 * Restores and logs the settings saved by writeEngineInfo. A missing timeout falls back to 1
	 * and a missing protocol to 0. A missing or unreadable file leaves an empty collection.
	 */
	private void readEngineInfo() {
		StringBuilder sb = new StringBuilder();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int vTimeout = prefs.getInt(OBD_TIMEOUT_PREF, -1);
		if (vTimeout == -1) {
			vTimeout = 1;
		}
		Commbox.setTimeout(vTimeout);
		sb.append(String.format("timeout: %d\r", vTimeout));
		
		// The cast to short keeps -1 as -1, so the missing-value test still works.
		short ecuProtocolNo = (short)prefs.getInt(OBD_ECU_PROTOCOL_PREF, -1);
		if (ecuProtocolNo == -1) {
			mEcuProtocolNo = 0;
		}
		else {
			mEcuProtocolNo = ecuProtocolNo;
		}
		sb.append(String.format("ecuProtocolNo: %d\r", mEcuProtocolNo));

		mSavedSerialNo = prefs.getString(OBD_SERIAL_NO_PREF, "");
		if (mListener != null) {
			mListener.onVin(this, mSavedVin, mSavedSerialNo, "", mBoxRemoved, null, 0);
		}
    	sb.append(String.format("savedVin: %s\r", mSavedVin));
    	sb.append(String.format("savedSerialNo: %s\r", mSavedSerialNo));
    	sb.append(String.format("boxRemoved: %b\r", mBoxRemoved));
		
		// read the list of systems
		
		String fileNameSys = String.format("%s/systemId.plist", mContext.getFilesDir().getAbsolutePath());
		mSystemIdArray = new ArrayList<SystemIdEntry>();
		try
		{
		     FileInputStream fileSys = new FileInputStream(fileNameSys);
		     try {
			     ObjectInputStream isSysId = new ObjectInputStream(fileSys);
			     try {
			     	 // Unchecked cast; the file holds whatever writeEngineInfo serialized.
			     	 mSystemIdArray = (List<SystemIdEntry>)isSysId.readObject();
			     }
			     finally {
			    	 isSysId.close();
			     }
		     }
		     finally {
		    	 fileSys.close();
		     }
		}
		catch(ClassNotFoundException ex) {

		}
		catch(IOException ex) {
		    ex.printStackTrace();
		}
		for (SystemIdEntry sys: mSystemIdArray) {
			sb.append(String.format("systemId: %d\r", sys.systemId));
		}
		// Every system starts unset, so the first sendCommand aimed at each system calls
		// setFilter.
		for (int i=0; i<mSystemIdArray.size(); i++) {
			mSystemIdArray.get(i).isSet = false;
		}

		// read list of pids / ecu that support them

		String fileNamePid = String.format("%s/pidDic2.plist", mContext.getFilesDir().getAbsolutePath());
		mPidDic = new HashMap<String, PidEntry>();
		try
		{
		     FileInputStream filePid = new FileInputStream(fileNamePid);
		     try {
		    	 ObjectInputStream isPidDic = new ObjectInputStream(filePid);
			     try {
			     	 mPidDic = (HashMap<String, PidEntry>)isPidDic.readObject();
			     }
			     finally {
			    	 isPidDic.close();
			     }
		     }
		     finally {
		    	 filePid.close();
		     }
		}
		catch(ClassNotFoundException ex) {

		}
		catch(IOException ex) {
		    ex.printStackTrace();
		}
		for (Map.Entry<String, PidEntry> pid: mPidDic.entrySet()) {
			PidEntry pidEntry = pid.getValue();
			sb.append(String.format("pid: %s, ecu: %d\r", pid.getKey(), pidEntry.systemId));
		}
		String res = sb.toString();
    	Log.e(TAG, res);
    	mLogService.logFile(res, true);

	}
	
	/**
	 * Persists what a successful TestPids run learned. The box timeout, protocol number and serial
	 * go to default preferences; the system ids and PID dictionary go to Java-serialized files at
	 * the paths readEngineInfo loads. Write failures are only printed.
	 */
	private void writeEngineInfo() {
		int vTimeout = Commbox.getTimeoutBoxWithTerminal();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(OBD_TIMEOUT_PREF, vTimeout);
		editor.putInt(OBD_ECU_PROTOCOL_PREF, mEcuProtocolNo);
		editor.putString(OBD_SERIAL_NO_PREF, mSavedSerialNo);
		editor.commit();

		// write the list of systems
		
		String fileNameSys = String.format("%s/systemId.plist", mContext.getFilesDir().getAbsolutePath());
		try
		{
		     FileOutputStream fileSys = new FileOutputStream(fileNameSys);
		     try {
		    	 ObjectOutputStream osSysId = new ObjectOutputStream(fileSys);
			     try {
		    		 osSysId.writeObject(mSystemIdArray);
			     }
			     finally {
			    	 osSysId.close();
			     }
		     }
		     finally {
		    	 fileSys.close();
		     }
		}
		catch(IOException ex) {
		    ex.printStackTrace();
		}
		
		// write list of pids / ecu that support them

		String fileNamePid = String.format("%s/pidDic2.plist", mContext.getFilesDir().getAbsolutePath());
		try
		{
		     FileOutputStream filePid = new FileOutputStream(fileNamePid);
		     try {
		    	 ObjectOutputStream osPidDic = new ObjectOutputStream(filePid);
			     try {
			    	 osPidDic.writeObject(mPidDic);
			     }
			     finally {
			    	 osPidDic.close();
			     }
		     }
		     finally {
		    	 filePid.close();
		     }
		}
		catch(IOException ex) {
		    ex.printStackTrace();
		}
		
	}
	
	@Override
	public void processInData(byte[] data, int numOfBytes) {
		int i;
		boolean eof;
		
		for (i=0; i<numOfBytes; i++) {
			eof = writeByteToBuffer(data[i], mSentPacketId);
			if(eof) {
				
				int dataType = checkReceiveDataType();
				// Because of the !mIsAckFrame test, a second acknowledge in a row is handled like
				// a final frame and completes the command.
				if(dataType == STATUS_ACKOWNLEDGE && !mIsAckFrame) {
					if(mSentFuncId == 24776 || mSentFuncId == 24777 ||
						mSentFuncId == 39270) {
						mCommandIsReceived = true;
						emptyBuffer();
						break;
					} else {
						mIsAckFrame = true;
						emptyBuffer();
						continue;
					}
				} else if(dataType == STATUS_RECEIVED_DATA) {
					// The whole frame, header and checksum included, is stored rather than only
					// the payload.
					mRecvData.write(mXtBuffer, 0, mXtLen);
				}
				
				mIsAckFrame = false;
				mCommandIsReceived = true;
				emptyBuffer();
				break;
			
			} else {
				continue;
			}
			
		}

		// In blocking mode the bytes are copied into the caller's stream, and sendReceiveData's
		// poll sees the flag. Otherwise they are decoded and the state machine advances. Either
		// way a fresh stream is started for the next command.
		if(mCommandIsReceived) {
	
			mIsAckFrame = false;
			mCommandIsReceived = false;
			if(mInSyncMode) {
				synchronized (mSyncObj) {
					mSendReceiveResult = Commbox.COMM_NOMAL;
					mSendReceiveCompleted = true;
					try {
						mRecvData.writeTo(mSyncReceivedData);
					} catch (IOException e) {
					}
				}
			} else {
				completeMsgReceived(mRecvData.toByteArray());
			}
			mRecvData = new ByteArrayOutputStream();
		}

		
	}


	@Override
	protected void startPcl(DeviceItem device) {
		super.startPcl(device);

		mStopping = false;
		mEcuProtocolNo = PROTOCOL_NUMBERS[0];
		
		readEngineInfo();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int ecuProtocolNo = prefs.getInt(OBD_ECU_PROTOCOL_PREF, -1);
		if (ecuProtocolNo == -1) {
			postponeNextState(ProtocolStateStatus.InitBox, 100);
		}
		else {
			postponeNextState(ProtocolStateStatus.TestAlive, 100);
		}
		
	}

	@Override
	protected void stopPcl() {
		super.stopPcl();
		mStopping = true;
		setProtocolState(ProtocolStateStatus.Connecting);
	}

	/**
	 * Programs Commbox so that only replies from one ECU system are received. For 11-bit CAN (1,
	 * 3), system id 0xE8 gives receive id 0x7E8 and an automatic flow-control frame carrying 0xE0.
	 * 29-bit CAN (2, 4) ORs the id into 0x18DAF100. J1850 and KWP use keyword filters, and
	 * protocol 7 or an unknown number sets nothing.
	 */
	private void setFilter(short systemId) {

		switch (mEcuProtocolNo) { 
			case 1:
			case 3:
				Commbox.setCanFilterId(1, 0x700 | systemId);
				String os = String.format("0x08,0x07,0x%02X,0x30,0x00,0x00,0x00,0x00,0x00,0x00,0x00", systemId - 8);
				DataArray fc = new DataArray(os);
				Commbox.autoFlowControl(0, fc, 0);
				break;
			case 2:
			case 4:
				Commbox.setCanFilterId(1, 0x18DAF100 | systemId);
				String os2 = String.format("0x88,0x18,0xDB,0x%02X,0xF1,0x30,0x00,0x00,0x00,0x00,0x00,0x00,0x00", systemId);
				DataArray fc2 = new DataArray(os2);
				Commbox.autoFlowControl(0, fc2, 0);				
				break;
			case 5:
				Commbox.setKeywordFilter((short)0, String.format("0x48,0x6B,0x%02X", systemId));
				break;
			case 6:
				Commbox.setKeywordFilter((short)0, String.format("0x41,0x6B,0x%02X", systemId));
				break;
			case 8:
			case 9:
				Commbox.setKeywordFilter((short)1, String.format("0xF1,0x%02X", systemId));
				break;
			default:
				break;
		}		

	}
	
	/**
	 * The request is just the two bytes of mode and PID, for example 01 0C.
	 */
	protected byte[] getPidCommand(OBDPid pid) {
		byte[] pidIds = new byte[2];
		pidIds[0] = pid.getMode();
		pidIds[1] = pid.getPid();
		return pidIds;
	}
	
	/**
	 * PIDs without a dictionary entry are skipped without sending. Otherwise the filter is set for
	 * the owning system if it is not set already. Every other system is marked unset, so switching
	 * back reprograms the filter. Each reply frame of a successful exchange goes to processMsg.
	 */
	protected void sendCommand(OBDPid pid) {
		super.sendCommand(pid);
		
		String desc = String.format("%02X %02X", pid.getMode(), pid.getPid());  
		byte[] pidIds = getPidCommand(pid);
		PidEntry pidEntry = mPidDic.get(desc);
		if (pidEntry == null) {
			return;
		}

		short systemId = pidEntry.systemId;

		for (int i=0; i<mSystemIdArray.size(); i++) {
			if (mSystemIdArray.get(i).systemId == systemId) {
				if (!mSystemIdArray.get(i).isSet){
					setFilter(systemId);
					mSystemIdArray.get(i).isSet = true;
				}
			}
			else {
				mSystemIdArray.get(i).isSet = false;
			}
		}
		
		Frame recvFrame = new Frame();
		DataArray da = new DataArray(pidIds);
		int ok = Commbox.sendReceive(mSendFlag, da, recvFrame);

		// 1 is the success result; addPidSupportForMode treats 0 as no further answers and -1 as a
		// failure that forces InitBox.
		if (ok == 1) {
			int fIx = 0;
			while (fIx < recvFrame.count()) {
				DataArray data = recvFrame.get(fIx);
				processMsg(data.toByteArray());
				fIx++;
			}
		}
		
	}

	/**
	 * Resets the frame parser and arms the command timeout before sending, so bytes of an earlier
	 * partial frame cannot join the reply.
	 */
	protected void sendCommandData(byte[] buffer, int timeoutLen) {

		emptyBuffer();
    	mIsAckFrame = false;
    	mCommandIsReceived = false;
		
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);  
		mMsgHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIMER, timeoutLen);
		mNetwork.sendData(buffer);
		mResponsePending = true;
		
	}
	
	/**
	 * Does nothing when the phase is already active, so it neither resets mPidIx nor the PIDs on
	 * repeated ExecPids rounds. Otherwise the index is reset, and checkPhaseDone may end the phase
	 * at once (for example with an empty list) before each PID of the new list is reset.
	 */
	protected void startPhase(ProtocolPhase phase) {

		if (phase == mExecPhase) return;

		String text;
		text = String.format("protocolManager:startPhase %d",
			phase.ordinal());
		mLogService.logFile(text, false);

		mExecPhase = phase;
		mPidIx = 0;
		checkPhaseDone();
		if (mExecPhase == ProtocolPhase.None) return;
		
		List<? extends OBDPid> currentPids = getCurrentPids();
		for (OBDPid pid: currentPids) {
			pid.reset();
		}

	}


	/**
	 * Advances mPidIx and says when the next PID may go. With no current PID, or when
	 * checkPhaseDone ends the phase, result stays false. An unsupported PID is skipped with
	 * interval 0. Otherwise the wait is the PID's delay less the time since the last send, floored
	 * at 0: a delay of 500 ms with 200 ms elapsed gives 300 ms.
	 */
	protected void scheduleNextCommand(ProtocolManager.ScheduleResult sr) {
		
		sr.interval = 1000;
		sr.result = false;

		OBDPid curPid = getCurrentPid();
		if (curPid == null) return;

		String desc = String.format("%02X %02X", curPid.getMode(), curPid.getPid());
		PidEntry pidEntry = mPidDic.get(desc);
		if (pidEntry == null) {
			++mPidIx;
			sr.interval = 0;
			sr.result = true;
			return;
		}
		
		++mPidIx;
		
		checkPhaseDone();
		if (mExecPhase == ProtocolPhase.None) return;
		
		int sinceLastTxInterval = (int)(new Date().getTime() - mLastSendTime.getTime());
		int interval = curPid.getDelay() - sinceLastTxInterval;
		if (interval < 0) {
			interval = 0;
		}
		sr.interval = interval;
		sr.result = true;

	}
	
	
	/**
	 * Passes the response as hex text without its first two bytes, plus up to four unsigned data
	 * bytes. The reply 41 0C 1A F8 gives "1AF8", r1 0x1A and r2 0xF8, with r3 and r4 null. The
	 * length check keeps substring(4) in range.
	 */
	private void setPidResponse(OBDPid pid, byte[] data) {

		if (data.length < 2) {
			return;
		}
		
		Integer r1 = null, r2 = null, r3 = null, r4 = null;
		if (data.length >= 3) {
			r1 = Integer.valueOf(data[2] & 0xFF);
		}
		if (data.length >= 4) {
			r2 = Integer.valueOf(data[3] & 0xFF);
		}
		if (data.length >= 5) {
			r3 = Integer.valueOf(data[4] & 0xFF);
		}
		if (data.length >= 6) {
			r4 = Integer.valueOf(data[5] & 0xFF);
		}
		
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < data.length) {
			sb.append(String.format("%02X", data[i]));
			i += 1;
		}
		pid.setResponse(
			sb.toString().substring(4),
			r1, r2, r3, r4
		);
		
	}
	
	/**
	 * A reply belongs to the current PID when its first byte is the request mode with bit 0x40 set
	 * and its second byte is the PID, for example 41 0C for 01 0C. In PreInit the response is also
	 * stored in the PID dictionary, and the 09 02 reply is reported to the listener as the VIN.
	 */
	private void processMsg(byte[] data) {

		byte mode = 0;
		byte pid = 0;

    	OBDPid curPid = getCurrentPid();
    	if (curPid != null) {
    		mode = (byte)(curPid.getMode() | 0x40);
    		pid = curPid.getPid();
    	}
		
		switch (mProtocolState) {
		case PreInit:
		case TestPids:
		case ExecPids:
			if (data.length >= 2) {
				if (data[0] == mode && data[1] == pid) {
					setPidResponse(curPid, data);
				}
			}
			break;

		default:
			break;
		}
		
		switch (mProtocolState) {
		case PreInit:
	        String desc = String.format("%02X %02X", curPid.getMode(), curPid.getPid());
			PidEntry pidEntry = mPidDic.get(desc);
			if (pidEntry != null) {
				String currentResponse = curPid.getResponse();
				if (currentResponse != null) {
					 pidEntry.response = currentResponse;
				}
			}
			break;
		default:
			break;
		}
		
		
		switch (mProtocolState) {
		case PreInit:
			if (curPid.getMode() == 9 && curPid.getPid() == 2) {
				mSavedVin = curPid.getResponse();
				if (mSavedVin == null) {
					mSavedVin = "";
				}
				if (mListener != null) {
					mListener.onVin(this, mSavedVin, mSavedSerialNo, "", mBoxRemoved, null, 0);
				}
			}
			break;
		default:
			break;
		}
		

	}

    /**
     * Non-blocking path: Commbox decodes the raw frames, each message goes to processMsg, and the
     * state machine advances whether or not anything was decoded. An empty buffer returns without
     * advancing.
     */
    private void completeMsgReceived(byte[] msg) {	// xtool
    	
    	if(msg.length == 0) return;
    	Frame recvFrame = Commbox.getReceivedData(new DataArray(msg));
		if (recvFrame == null || recvFrame.count() == 0) {
			runNextState();
			return;
		}
		int count = recvFrame.count();
		for (int i=0; i<count; i++) {
			DataArray da = recvFrame.get(i);
			processMsg(da.toByteArray());
		}

		runNextState();
		
    }
	
	private void setNextState(ProtocolStateStatus state) {
		setProtocolState(state);
	}
	
	/**
	 * Transition used after a reply or timeout in non-blocking mode. The fixed stages follow
	 * InitBox, EnterMode, SupportedPids, PreInit. The PID stages stay put until the base scheduler
	 * reports no more commands. Then TestPids goes to ExecPids, or back to InitBox after 5 s, and
	 * ExecPids collects its results and restarts.
	 */
	private void setNextState() {

		switch (mProtocolState) {
		case Connecting:
			break;
			
		case InitBox:
			setNextState(ProtocolStateStatus.EnterMode);
			break;
		
		case EnterMode:
			setNextState(ProtocolStateStatus.SupportedPids);
			break;

		case SupportedPids:
			setNextState(ProtocolStateStatus.PreInit);
			break;
			
		case PreInit:
			if (!this.scheduleNextCommand()) {
				setNextState(ProtocolStateStatus.TestPids);
			}
			break;

		case TestPids:
			boolean hasMore = scheduleNextCommand();
			if (!hasMore) {
				boolean valid = selectPidHead();
				if (valid) {
					setNextState(ProtocolStateStatus.ExecPids);
				}
				else {
					mLogService.logFile("No PID head selected", true);
					postponeNextState(ProtocolStateStatus.InitBox, 5000);
				}
			}
			break;
			
		case TestAlive:
			setNextState(ProtocolStateStatus.TestAlive);
			break;
			
		case ExecPids:
			hasMore = scheduleNextCommand();
			if (!hasMore) {
				collectPids();
				setNextState(ProtocolStateStatus.ExecPids);
			}
			break;
				
		default:
			break;
			
		}

	}
	
	/**
	 * Both variants cancel the command timeout before switching, so a late timeout cannot advance
	 * the new state.
	 */
	private void runNextState() {
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);  
		setNextState();
		runState();
	}

	private void runNextState(ProtocolStateStatus nextState) {
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);  
		setNextState(nextState);
		runState();
	}

	/**
	 * Only one transition can be pending: a new call replaces the stored state and cancels the
	 * timeout and any earlier scheduled transition.
	 */
	private void postponeNextState(ProtocolStateStatus nextState, int interval) {
		mNextState = nextState;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);  
		mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, interval);
	}

	/**
	 * Checks that the saved protocol still answers by calling Commbox.enterMode plus the protocol
	 * number, for example enterMode5, with a single send retry. A reflection error, a null result
	 * or an empty frame all fall back to InitBox. Success goes straight to PreInit with the saved
	 * systems and PIDs.
	 */
	private void testAlive() {
		
		mBoxRemoved = false;
		Frame recvFrame = null;
		Commbox.setSendRetries(1);
		try {
			Method enterMode = Commbox.class.getMethod("enterMode"+Integer.valueOf(mEcuProtocolNo).toString());
			recvFrame = (Frame)enterMode.invoke(null);
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
		}
		Commbox.setSendRetries(3);
		if (recvFrame == null) {
			postponeNextState(ProtocolStateStatus.InitBox, 100);
			return;
		}
		if (recvFrame.count() == 0) {
			postponeNextState(ProtocolStateStatus.InitBox, 100);
			return;
		}
		
		postponeNextState(ProtocolStateStatus.PreInit, 100);

	}

	/**
	 * Reinitialises the box. The saved protocol is erased so that a later start does a full scan,
	 * and mBoxRemoved is set and reported along with the box serial number. Device.initBox
	 * returning 0 leads to EnterMode; any other value retries InitBox after 5 s.
	 */
	private void initBox() {
		
		mProtocolState = ProtocolStateStatus.InitBox;
		
		boolean ok = false;
		mBoxRemoved = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().remove(OBD_ECU_PROTOCOL_PREF).commit();
		mEcuProtocolNo = 0;
    	mLogService.logFile(String.format("iOBD2 - InitBox"), true);
    	notifyState();
    	
		Device.initBin(mContext);
		int rv = Device.initBox();
		if (rv == 0)
			ok = true;
	

		mSavedSerialNo = Device.getSerialNo();
		if (mListener != null) {
			mListener.onVin(this, mSavedVin, mSavedSerialNo, "", mBoxRemoved, null, 0);
		}
		
		if (mStopping) return;
		
		if (ok) {
			postponeNextState(ProtocolStateStatus.EnterMode, 100);
		}
		else {
			// repeat InitBox state
			postponeNextState(ProtocolStateStatus.InitBox, 5000);
		}
		
		return;

	}
	
	/**
	 * Finds the ECU protocol. The last successful one, stored under "obdMode", is tried first, so
	 * lastId 5 gives the order 5, 1, 2, 3, 4, 9, 6, 7, 8. An empty frame moves on to the next
	 * protocol, while a null one means the unit did not answer and stops the scan. The first
	 * protocol that returns frames is saved, and each frame becomes one system id.
	 */
	private void scanSystem() {

		mLogService.logFile(String.format("scanSystem"), true);

		mSystemIdArray.clear();
		mPidDic.clear();
		
		List<Integer> list = new ArrayList<Integer>();
		for (int i=0; i < PROTOCOL_NUMBERS.length; i++) {
			list.add((int)PROTOCOL_NUMBERS[i]);
		}

		// try the last successful protocol first
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int lastId = prefs.getInt("obdMode", -1);
		if (lastId != -1) {
			boolean exists = false;
			for (int i=0; i < list.size(); i++) {
				Integer i2 = list.get(i);
				if (i2 == lastId) {
					exists = true;
					// Removes by value, since i2 is an Integer, not by position.
					list.remove(i2);
					break;
				}
			}
			if (exists) {
				list.add(0, lastId);
			}
		}
		
		Frame recvFrame = null;

		for (Integer ix2 : list) {
			
			if (mStopping) return;
			
			int ix = ix2.intValue();
			mEcuProtocolNo = (short) (ix & 0x0FF);

            mLogService.logFile(String.format("iOBD2 - EnterMode %d", mEcuProtocolNo), true);
	    	notifyState();                    
            
			Frame tmpRF = null;
			try {
				Method enterMode = Commbox.class.getMethod("enterMode"+Integer.valueOf(mEcuProtocolNo).toString());
				tmpRF = (Frame)enterMode.invoke(null);
			} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			}
			if (tmpRF == null) {
				recvFrame = tmpRF;
                mLogService.logFile(String.format("!! iOBD2 - EnterMode %d NO RESPONSE FROM UNIT", mEcuProtocolNo), true);
				break;
			}
			if (tmpRF.count() <= 0)
				continue;
			recvFrame = tmpRF;
            
            mLogService.logFile(String.format("!! iOBD2 - EnterMode %d SUCCESS", mEcuProtocolNo), true);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("obdMode", mEcuProtocolNo);
			editor.commit();
            
            mSystemIdArray.clear();
			int i=0;
			while (i < recvFrame.count()) {
				DataArray data = recvFrame.get(i);
				short systemId;
				// The system id sits at byte 4 for 29-bit CAN and at byte 2 for the other
				// protocols.
				if(mEcuProtocolNo == 2 || mEcuProtocolNo == 4) {
					systemId = data.get(4);
				} else {
					systemId = data.get(2);
				}
				mLogService.logFile(String.format("systemId found: %d", systemId), true);
				mSystemIdArray.add(new SystemIdEntry(systemId, false));
				i += 1;
			}
			break;

		}
		
		if (mStopping) return;
		
		if (recvFrame == null) {
			// repeat InitBox state
			postponeNextState(ProtocolStateStatus.InitBox, 5000);
		}
		else if (recvFrame.count() > 0) {
			postponeNextState(ProtocolStateStatus.SupportedPids, 100);
		}
		else {
			// repeat InitBox state
			postponeNextState(ProtocolStateStatus.InitBox, 5000);
		}

	}

	/**
	 * Asks one system which PIDs of one mode it supports, using range requests 00, 20, 40 up to
	 * E0, each answered by a 4-byte bitmap. The bitmap bytes fill sptPID four at a time, and the
	 * scan ends on result 0 or when a bitmap's lowest bit is clear. Each answered range request
	 * and every set bit become dictionary entries for this system. Returns the last sendReceive
	 * result, where -1 means failure.
	 */
	private int addPidSupportForMode(short obdMode, short systemId) {
		
		mLogService.logFile(String.format("addPidSupportForMode, mode: %d, sysId: %d", obdMode, systemId), true);
		int cnt = 0;
		short[] sptPID = new short[32];
		int i = 0;
		while (i < 32) {
			sptPID[i] = 0;
			i += 1;
		}
		Frame recvFrame = new Frame();
		byte expectedMode = (byte)(obdMode | 0x40);
		int ok = 0;

		int b = 0;
		while (b < 8) {
			
			int val = b * 32;
			
			String incomingCmd = String.format("0x%02X,0x%02X", obdMode, val);
			
			DataArray icmd = new DataArray(incomingCmd);

			DataArray data;

			ok = Commbox.sendReceive(mSendFlag, icmd, recvFrame);
			
			if (ok == -1) {
				return ok;
			}
			if (ok == 0) {
				break;
			}
			
			if (ok == 1) {
				String desc = String.format("%02X %02X", obdMode, val);
				PidEntry pidEntry = mPidDic.get(desc);
				if (pidEntry == null) {
					pidEntry = new PidEntry(systemId);
					mPidDic.put(desc, pidEntry);
				}
				
				data = recvFrame.get(0);
				if (data.length() > 0) {
					// Only an answer with the expected mode byte fills sptPID; any other answer
					// leaves zeros for that range.
					if (data.get(0) == expectedMode) {
						if (data.length() > 2) {
							sptPID[cnt + 0] = data.get(2);						
						}
						if (data.length() > 3) {
							sptPID[cnt + 1] = data.get(3);									
						}
						if (data.length() > 4) {
							sptPID[cnt + 2] = data.get(4);	
						}
						if (data.length() > 5) {
							// The range bit is masked so that it is not listed as a PID; that PID
							// is recorded instead as the next range request once that request is
							// answered.
							sptPID[cnt + 3] = (short)(data.get(5) & 0xFE);
							// lowest bit set means the next PID range is supported too
							if((data.get(5) & 0x01) == 0) {
								break;
							}
						}
					}
				}
				
			}
			// cnt advances by four for every range that is not ended by a break, so byte j of
			// sptPID holds the bitmap of range j / 4.
			cnt += 4;
			b += 1;
			
		}
		
		List<Short> supportedPIDs = new ArrayList<Short>();
		
		// Bit 7 of byte j stands for PID j*8+1 and bit 0 for j*8+8, so byte 0 = 0xBE lists PIDs 1,
		// 3, 4, 5, 6 and 7.
		int j = 0;
		while (j < 32) {
			int i2 = 1;
			while (i2 < 9) {
				if((sptPID[j] & 0x80) > 0) {
					supportedPIDs.add((short)(j*8+i2));
				}
				sptPID[j] <<= 1;
				i2++;
			}
			j += 1;
		}
		
		i = 0;
		while (i < supportedPIDs.size()) {
			short pid = supportedPIDs.get(i);

			String desc = String.format("%02X %02X", obdMode, pid);
			PidEntry pidEntry = mPidDic.get(desc);
			if (pidEntry == null) {
				pidEntry = new PidEntry(systemId);
				mPidDic.put(desc, pidEntry);
				mLogService.logFile(String.format("pid supported: %s", desc), true);
			}
			i += 1;
		}
		
		// The VIN PID 09 02 is probed directly when the mode 9 bitmaps did not list it, and added
		// if answered.
		if(obdMode == 9) {
			String desc = String.format("%02X %02X", obdMode, 2);
			PidEntry pidEntry = mPidDic.get(desc);
			if (pidEntry == null) {
				String incomingCmd = String.format("0x%02X,0x%02X", obdMode, 2);
				DataArray icmd = new DataArray(incomingCmd);
				ok = Commbox.sendReceive(mSendFlag, icmd, recvFrame);
				
				if (ok == -1) {
					return ok;
				}
				if (ok == 1) {
					pidEntry = new PidEntry(systemId);
					mPidDic.put(desc, pidEntry);
				}
			}
		}

		return ok;

	}
	
	/**
	 * Gathers the distinct modes of all pre-init, test and head PIDs, then probes each mode on
	 * each system with that system's filter applied. A -1 result abandons the probe and retries
	 * InitBox after 5 s; otherwise PreInit follows.
	 */
	private void checkSupportedPids() {

		mProtocolState = ProtocolStateStatus.SupportedPids;

		int ok = 0;
		List<Short> pids = new ArrayList<Short>();
		for (OBDPid pid: mExec.getPidPreInits()) {
			if (pids.indexOf((short)pid.getMode()) == -1) {
				pids.add((short)pid.getMode());
			}
		}
		for (OBDPid pid: mExec.getPidTests()) {
			if (pids.indexOf((short)pid.getMode()) == -1) {
				pids.add((short)pid.getMode());
			}
		}
		for (PidHead pidHead: mExec.getPidHeads()) {
			for (OBDPid pid: pidHead.getPids()) {
				if (pids.indexOf((short)pid.getMode()) == -1) {
					pids.add((short)pid.getMode());
				}
			}
		}
		for (int i = 0; i < mSystemIdArray.size(); i++) {
			short id = mSystemIdArray.get(i).systemId;

			setFilter(id);
			
			for (Short p: pids) {
				ok = addPidSupportForMode(p, id);
				if (ok == -1) {
					break;
				}
			}
			if (ok == -1) {
				break;
			}

		}
		
		if (mStopping) return;
				
		if (ok == -1) {
			// repeat InitBox state
			postponeNextState(ProtocolStateStatus.InitBox, 5000);
		}
		else {
			postponeNextState(ProtocolStateStatus.PreInit, 100);
		}
		
		return;

	}

	/**
	 * Sends each pre-init PID in turn, sleeping the interval scheduleNextCommand returned before
	 * the next send; the first send waits 0 ms. After the list ends, copies of the PIDs go to mApp
	 * and TestPids follows.
	 */
	private void obdPreInit() {
		
		ScheduleResult out = new ScheduleResult(false, 0);
		out.result = false;
		out.interval = 0;

		// The counter is raised again only while scheduling says another command is due, so the
		// loop runs once per scheduled PID.
		int schedCalls = 1;
		while (schedCalls > 0) {
			schedCalls--;

			try {
				Thread.sleep(out.interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			OBDPid curPid = getCurrentPid();
			
			if (curPid == null) {
				break;
			}
		
			sendCommand(curPid);
		
			scheduleNextCommand(out);
			
			if (mStopping) {
				break;
			}

			if (!out.result) {
				break;
			}
			
			schedCalls++;
			
		}
		
		if (mStopping) return;

		copyPreInits();
		
		postponeNextState(ProtocolStateStatus.TestPids, 100);
		
	}
	
	private void copyPreInits() {
		ArrayList<OBDPid> pidPreInits = new ArrayList<OBDPid>();
		for  (OBDPid cloned: mExec.getPidPreInits()) {
			pidPreInits.add(cloned.clone());
		}
		mApp.setLastPreInits(pidPreInits);
	}

	/**
	 * The same send loop over the test PIDs. Afterwards selectPidHead picks the PID set to run;
	 * only then are the learned settings saved by writeEngineInfo and ExecPids started. No head
	 * means a new InitBox after 5 s.
	 */
	private void obdTestPids() {
		
		ScheduleResult out = new ScheduleResult(false, 0);
		out.result = false;
		out.interval = 0;

		int schedCalls = 1;
		while (schedCalls > 0) {
			schedCalls--;

			try {
				Thread.sleep(out.interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			OBDPid curPid = getCurrentPid();
			
			if (curPid == null) {
				break;
			}
		
			sendCommand(curPid);
		
			scheduleNextCommand(out);
			
			if (mStopping) {
				break;
			}

			if (!out.result) {
				break;
			}
			
			schedCalls++;
			
		}
		
		if (mStopping) return;

		if (selectPidHead()) {
			writeEngineInfo();
			postponeNextState(ProtocolStateStatus.ExecPids, 100);
		}
		else {
			mLogService.logFile("No PID head selected (2)", true);
			postponeNextState(ProtocolStateStatus.InitBox, 5000);
		}

	}
	
	/**
	 * Runs one round of the selected PIDs, hands the results to collectPids and schedules the next
	 * round 1 ms later, repeating while not stopping.
	 */
	private void obdExecPids() {
		
		ScheduleResult out = new ScheduleResult(false, 0);
		out.result = false;
		out.interval = 0;

		int schedCalls = 1;
		while (schedCalls > 0) {
			schedCalls--;

			try {
				Thread.sleep(out.interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}


			OBDPid curPid = getCurrentPid();
			
			if (curPid == null) {
				break;
			}
		
			sendCommand(curPid);
		
			scheduleNextCommand(out);
			
			if (mStopping) {
				break;
			}

			if (!out.result) {
				break;
			}
			
			schedCalls++;
			
		}
		
		if (mStopping) return;

		collectPids();

		postponeNextState(ProtocolStateStatus.ExecPids, 1);

	}
	
	/**
	 * Called on the handler thread. Each working state runs on a new thread, so blocking Commbox
	 * calls and sleeps stay off the handler thread. Non-PID states reset the phase, and PID states
	 * start their phase first; other states start nothing.
	 */
	private void runState() {

		mLastStateTime = new Date();
		
		switch (mProtocolState) {
		
		case TestAlive:
			resetPhase();
			new Thread(new Runnable() {
				public void run() {
					try {
						testAlive();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();		
			break;
			
		case InitBox:
			resetPhase();
			new Thread(new Runnable() {
				public void run() {
					try {
						initBox();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();		
			break;
			
		case EnterMode:
			resetPhase();
			new Thread(new Runnable() {
				public void run() {
					try {
						scanSystem();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
			
		case SupportedPids:
			resetPhase();
			new Thread(new Runnable() {
				public void run() {
					try {
						checkSupportedPids();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
			
		case PreInit:
			startPhase(ProtocolPhase.PreInit);
			new Thread(new Runnable() {
				public void run() {
					try {
						obdPreInit();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
			
		case TestPids:
			startPhase(ProtocolPhase.Test);
			new Thread(new Runnable() {
				public void run() {
					try {
						obdTestPids();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
	
		case ExecPids:
			startPhase(ProtocolPhase.Exec);
			new Thread(new Runnable() {
				public void run() {
					try {
						obdExecPids();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
			
		}

	}
	
	/**
	 * notifyState reports ordinals as progress steps, so reordering the constants changes the
	 * reported step.
	 */
	private enum ProtocolStateStatus {
		
		Connecting,
		TestAlive,
		InitBox,
		EnterMode,
		SupportedPids,
		PreInit,
		TestPids,
		InitDone,
		ExecPids,
		ExecDelay,
		ExecDone,
		ExecIdle;

		/**
		 * Out-of-range values map to Connecting.
		 */
		public static ProtocolStateStatus valueOf(int val) {
			ProtocolStateStatus[] states = ProtocolStateStatus.values();
			if (val >= 0 && val < states.length) {
				return states[val];
			}
			return Connecting;
	    }
	
	}
	
	/**
	 * Reports progress as the state ordinal out of the ExecPids ordinal: PreInit gives step 5 of
	 * 8.
	 */
	protected void notifyState() {
    	short pcStep = (short)mProtocolState.ordinal();
    	short pcMaxStep = (short)ProtocolStateStatus.ExecPids.ordinal();
		mLastPclStep = pcStep;
		mLastMaxPclStep = pcMaxStep;
		mLastPStateDesc = translateState(mProtocolState);
		if (mListener != null) {
			mListener.onStateChange(this, mNetworkType, mLastDevice, mLastNStateDesc, mLastNetStep, mLastMaxNetStep,
				mObdPclType, mEcuProtocolNo, mLastPStateDesc, mLastPclStep, mLastMaxPclStep);
		}
	}
	
	/**
	 * Every state change made here is followed by a listener notification with the new step and
	 * text.
	 */
	private synchronized void setProtocolState(ProtocolStateStatus state) {
		
		this.mProtocolState = state;

		mLastStateTime = new Date();
		notifyState();
		
	}

	private void emptyBuffer() {
        mXtLen = 0;
        mXtCount = 0;
        mXtIsNextIsCheckByte = false;
    }
    
    /**
     * Builds one frame byte by byte: 0xAA 0x55, two bytes kept as given, a big-endian payload
     * length, its bitwise complement, the payload, then an XOR of all earlier bytes. Returns true
     * only when the checksum matches. A length of 5 needs complement bytes FF FA, and a mismatch
     * anywhere drops the frame.
     */
    private boolean writeByteToBuffer(byte pByte, int packetId) {

        int pByteInt = (pByte & 0x0FF);
        short dataType;

        // if next byte is checksum then calc checksum and validate
        if (mXtIsNextIsCheckByte) {
            short sum = 0;
            for (int i = 0; i < mXtLen; i++) {
            	int bi = mXtBuffer[i] & 0x0FF;
            	sum ^= bi;
            }
            
            if (pByteInt == (sum & 0x0FF)) {
                // put checksum to buffer
                mXtBuffer[mXtLen] = pByte;
                mXtLen++;
                mXtCount = 0;
                mXtPacketLength = 0;
                mXtIsNextIsCheckByte = false;
                return true;
            } else {
                // checksums do not match, drop the packet
                emptyBuffer();
            }
        }

        // A byte that failed as checksum falls through to here, so a checksum byte equal to 0xAA
        // starts the next frame.
        if (mXtLen == 0) {
            // wait for first byte (x0AA)
            if (pByteInt == 0xAA) {
                // store the byte
                mXtBuffer[mXtLen] = pByte;
                mXtLen++;
            } else {
            	// drop
                emptyBuffer();
            }
        } else if (mXtLen == 1) {
            // wait for second byte (x055)
            if (pByteInt == 0x55) {
                // store the byte
                mXtBuffer[mXtLen] = pByte;
                mXtLen++;
            } else {
            	// drop
                emptyBuffer();
            }
        } else if (mXtLen == 2)
        {
            mXtBuffer[mXtLen] = pByte;
            mXtLen++;
        } else if (mXtLen == 3)
        {
            mXtBuffer[mXtLen] = pByte;
            mXtLen++;
        } else if (mXtLen == 4) // getting first byte of packet length 
        {
            mXtBuffer[mXtLen] = pByte;
            mXtLen++;
            mXtPacketLength = (short)pByteInt;
            mXtPacketLength <<= 8;
        } else if (mXtLen == 5) // getting second byte of packet length
        {
            mXtBuffer[mXtLen] = pByte;
            mXtLen++;
            mXtPacketLength += pByteInt;
        } else if (mXtLen == 6) // checking first byte of packet length
        {
            // The complement is taken on the promoted int, so length 0x0005 gives 0xFF here and
            // 0xFA for the next byte.
            dataType = (short)(~mXtPacketLength >> 8);
            dataType &= 0x0FF;
            if (pByteInt == (dataType & 0x0FF)) {
                // store the byte
                mXtBuffer[mXtLen] = pByte;
                mXtLen++;
            } else {
            	// drop
                emptyBuffer();
            }
        } else if (mXtLen == 7) // checking second byte of packet length
        {
            dataType = (short)(~mXtPacketLength & 0xFF);

            if (pByteInt == (dataType  & 0x0FF) &&
            		mXtLen + 1 + mXtPacketLength + 1 <= mXtBuffer.length) {
                // store the byte
                mXtBuffer[mXtLen] = pByte;
                mXtLen++;         
            } else {
            	// drop
                emptyBuffer();
            }
        } else if (mXtCount < mXtPacketLength) {
            // store the byte
            mXtBuffer[mXtLen] = pByte;
            mXtLen++;
            mXtCount++;
            if (mXtCount == mXtPacketLength) {
                // check sum - is next
                mXtIsNextIsCheckByte = true;
            }
        }
        return false;
    }
    
    /**
     * Called only after a complete frame. Bytes 8 to 12 are the first payload bytes and are
     * matched against two fixed patterns; anything else counts as data.
     */
    private int checkReceiveDataType() {
        int dataType = STATUS_RECEIVED_DATA;
        if((short)(mXtBuffer[8] & 0x0FF) == 0 &&
        		(short)(mXtBuffer[9] & 0x0FF) == 0 &&
        		(short)(mXtBuffer[10] & 0x0FF) == 2 &&
        		(short)(mXtBuffer[11] & 0x0FF) == 0 &&
        		(short)(mXtBuffer[12] & 0x0FF) == 0) {
            dataType = STATUS_ACKOWNLEDGE;
        } else if((short)(mXtBuffer[8] & 0x0FF) == 1 &&
        		(short)(mXtBuffer[9] & 0x0FF) == 255 &&
        		(short)(mXtBuffer[10] & 0x0FF) == 255) {
            dataType = STATUS_ECU_NO_RESPONSE;
        }
        return dataType;
    }

	@Override
	public int sendReceiveData(DataArray writeData, int waitForSeconds, ByteArrayOutputStream receivedData) {
		byte[] buffer = writeData.toByteArray();
		mSentPacketId = ((buffer[2] & 0x0FF) << 8) + (buffer[3] & 0x0FF);
		mSentFuncId = ((buffer[11] & 0x0FF) << 8) + (buffer[12] & 0x0FF);
		
		synchronized (mSyncObj) {
			mSendReceiveCompleted = false;
			mSendReceiveResult = Commbox.COMM_NOMAL;
			mSyncReceivedData = receivedData;
		}
		int timeoutMs = waitForSeconds*1000;
		sendCommandData(buffer, timeoutMs);
		
		long endTms = System.currentTimeMillis() + timeoutMs;
		while (true) {
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			synchronized (mSyncObj) {
				if (mSendReceiveCompleted) {
					break;
				}
			}
			
			if (System.currentTimeMillis() >= endTms) {
				mSendReceiveResult = Commbox.COMM_TIMEOUT;
				break;
			}
			
		}
		
		// Cancels the timer so that a late timeout cannot mark the next command as failed.
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);		

		int sendReceiveResult = 0;
        synchronized (mSyncObj) {
        	sendReceiveResult = mSendReceiveResult;
        }
        
		return sendReceiveResult;
		
	}
	
	@Override
	public void dataSent(boolean sent) {
	}
	

}
