/*
 * Runs a request/response state machine that talks to an in-vehicle device over mNetwork using
 * framed byte packets. After startPcl the device is identified, its supported PIDs are discovered,
 * the pre-init and test PIDs are read, and then the selected head's PIDs are polled in a loop;
 * about every ten seconds the loop may step into reading stored travel records, and a separate
 * firmware-upload path exists. Each get*Command method builds a frame whose byte 2 counts the
 * bytes between it and the XOR checksum. sendData arms a timeout message on mMsgHandler.
 * processInData reassembles the reply and accepts it only when it echoes mFrameNumber, and
 * processMsg routes it to a per-state handler that calls setNextState and then runState to send
 * the next request. mExecCommands is guarded by mExecSync and mTravels by mTravelSync.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.R;

public class ProtocolOBD22 extends ProtocolManager {
	public static final String TAG = "OBDService";
	/**
	 * Capacity of the reassembly buffer; a chunk that would push the buffered count past it
	 * discards what was buffered.
	 */
	private static final int MAX_DATA_SIZE = 1024;

	/**
	 * Created once in start and reused; it carries the timeout and postpone messages, and every
	 * send or postpone removes both before queueing one, so at most one of them is pending through
	 * these paths.
	 */
	private Handler mMsgHandler;
	/**
	 * Built by calcExecCommands: slot 0 is an ArrayList of PIDs read together by DID, and each
	 * later slot is a single OBDPid read with a live-data request; mPidIx walks these slots in
	 * ExecPids.
	 */
	private List<Object> mExecCommands;
	private List<MiniPidConversion> mPidConversions;
	/**
	 * Both maps are filled in the constructor from rows with a non-zero mode: mDfToPid decodes DID
	 * bytes in batched replies, and mPidToConv finds a row from a key such as "01 0C".
	 */
	private HashMap<Integer, MiniPidConversion> mDfToPid;
	private HashMap<String, MiniPidConversion> mPidToConv;
	private Object mExecSync;

	/**
	 * Travel records read from the device, appended in processTravelMsg and trimmed by
	 * clearTravelsIncluding; created in startPcl together with its lock.
	 */
	private JSONArray mTravels;
	private Object mTravelSync;
	/**
	 * Maps the device UUID string to the CPU ID text from processGetId, persisted as JSON under
	 * the preference key "Pcl22UuidToCpu".
	 */
	private JSONObject mMacToCpuId;

	private String mSavedVin;
	private String mSavedCpuId;

	/**
	 * Keys of the form "MM PP" that the device reported as supported; only the presence of a key
	 * matters, the values are placeholder objects.
	 */
	private Map<String, Object> mPidDic;
	/**
	 * Supported-PID discovery cursor: mSpModes holds the distinct modes to probe, mSpModeIx the
	 * current one, mSpPidChunk the 32-PID range 0 to 7, and mSpState is 0 while probing ranges, 1
	 * for the single mode 9 PID 2 query, and 2 or more when done.
	 */
	private int mSpMode;
	private int mSpModeIx;
	private List<Short> mSpModes;
	private int mSpPidChunk;
	private int mSpState;

	/**
	 * startPcl sets this to 250 and derives the live-data timeout from it as 250 + 250 = 500 ms.
	 */
	private int mWorstResponseTime;
	private long mSendTick;

	/**
	 * Reassembly state: mXtCount bytes are buffered, and mXtPacketLength is the expected frame
	 * length taken from the first fragment.
	 */
	private byte[] mXtBuffer;
	private int mXtCount;
	private int mXtPacketLength;

	/**
	 * Four mask bytes for each of the eight 32-PID ranges (8 × 4 = 32 entries), indexed by
	 * mSpPidChunk * 4.
	 */
	private short[] mMaskBuffer;
	/**
	 * Target of the pending postpone message; the inner postponeState switches to it when the
	 * delay expires.
	 */
	private ProtocolStateStatus mNextState;
	private ProtocolStateStatus mProtocolState;
	/**
	 * Sent in byte 1 of every request and required in byte 1 of a reply; as a byte it wraps, and
	 * both sides are compared after masking with 0xFF.
	 */
	private byte mFrameNumber;
	/**
	 * Timeout counter for the current state; setState clears it, and the inner postponeState
	 * restores it when the same state is retried.
	 */
	private int mAttemptNo;
	private int mNextPidIx;

	/**
	 * Turns the two delayed messages into actions on the main loop: a postpone message enters
	 * mNextState, and a timeout message applies the per-state retry rules.
	 */
	private class MsgHandler implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_POSTPONE_TIMER) {
				postponeState();
				return true;
			}

			if (msg.what == MSG_TIMEOUT_TIMER)
				commandTimeout();
			return false;
		}

		/**
		 * Lengthens the live-data timeout and then decides by state whether to resend, fall back
		 * to the PID loop, retry, or restart from GetId.
		 */
		private void commandTimeout() {
			// Each timeout adds 200 ms up to 1500, so starting from 500 it takes five timeouts to
			// reach the cap (700, 900, 1100, 1300, 1500).
			mObdTimeout = Math.min(1500, mObdTimeout + 200);
			String msg = String.format("OBD timeout now set to %d", mObdTimeout);
			mLogService.logFile(msg, true);
			msg = String.format("Timeout during state %d, attempt: %d", mProtocolState.ordinal(), mAttemptNo);
			mLogService.logFile(msg, true);

			Log.d("OBDService", msg);

			// In ExecPids the same slot is resent at once, because neither mPidIx nor the frame
			// number changes.
			if (mProtocolState.ordinal() == ProtocolStateStatus.ExecPids.ordinal()) {
				runState();
			} else if (mProtocolState == ProtocolStateStatus.ReadTravel) {
				// A lost travel reply abandons the travel read and restarts the PID loop at slot 0
				// after 100 ms.
				postponePidState(ProtocolStateStatus.ExecPids, 0, 100);
			} else if (mProtocolState == ProtocolStateStatus.UpgradeFirmware) {
				/* retry the operation once */
				mAttemptNo++;
				// The firmware request is resent once; after the second timeout nothing further is
				// sent from here.
				if (mAttemptNo < 2)  {
					runState();
				}
			} else if (mProtocolState.ordinal() < ProtocolStateStatus.InitDone.ordinal()) {
				/* retry the operation once, then restart from GetId */
				mAttemptNo++;
				// For states before InitDone the first timeout retries the same state after 2 s
				// and the second returns to GetId after 5 s; for example, attempt 1 survives the
				// retry because the inner postponeState restores it, so the next timeout makes it
				// 2.
				if (mAttemptNo >= 2)  {
					mLogService.logFile("Too many command timeouts", true);
					ProtocolOBD22.this.postponeState(ProtocolStateStatus.GetId, 5000);
				} else {
					ProtocolOBD22.this.postponeState(2000);
				}
			}
		}

		/**
		 * Called when the postpone delay expires: enters mNextState through setState, then
		 * prepares that state's sub-state before sending.
		 */
		private void postponeState() {
			// a retry of the same state keeps counting its attempts
			int attemptNo = mAttemptNo;
			boolean retry = mNextState == mProtocolState;
			setState(mNextState);
			if (retry) mAttemptNo = attemptNo;
			// Firmware takes its sub-state from mFwNextState, and SupportedPids restarts its
			// discovery cursor from the first range of the first mode.
			if (mNextState == ProtocolStateStatus.UpgradeFirmware) {
				mFwState = mFwNextState;
			} else if (mNextState == ProtocolStateStatus.SupportedPids) {
				mSpState = 0;
				mSpModeIx = 0;
				mSpMode = 0;
				mSpPidChunk = 0;
			} else {
				// Any other state starts at mNextPidIx, the value left by the most recent
				// postponePidState.
				mPidIx = mNextPidIx;
			}
			// No postpone message is pending now, since this one was just handled, so runState
			// goes ahead and sends the request.
			runState();
		}
	}

	/**
	 * Builds the conversion table and its two indexes, restores the saved UUID-to-CPU map, and
	 * pushes conversion formulas into the PIDs of mExec.
	 */
	public ProtocolOBD22(Context applicationContext, NetworkManager network, OBDLogService logService, int drvMode, OBDExecution exec, Handler updateHandler)
	{
		super(applicationContext, network, logService, drvMode, exec, updateHandler);
		mObdPclType = DeviceItem.ProtocolType.OBD22;
		mMacToCpuId = new JSONObject();
		mDfToPid = new HashMap<Integer, MiniPidConversion>();
		mPidToConv = new HashMap<String, MiniPidConversion>();
		initPidConversions();
		// A missing preference leaves an empty map, and unparsable JSON leaves it empty too after
		// printing the stack trace.
		String pclUuid = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Pcl22UuidToCpu", null);
		if (pclUuid != null) {
			try {
				mMacToCpuId = new JSONObject(pclUuid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mXtBuffer = new byte[MAX_DATA_SIZE]; 
		mXtCount = 0;
		mXtPacketLength = 0;
		mMaskBuffer = new short[32];
		mFrameNumber = 0;
		mAttemptNo = 0;
		mExecSync = new Object();
		
		// Rows with mode 0 are kept in mPidConversions but never indexed, so they can neither be
		// requested by DID nor decoded from a reply.
		for (MiniPidConversion item : mPidConversions) {
			if (item.mode == 0) continue;
			String pidStr = String.format("%02X %02X", item.mode, item.pid);
			mDfToPid.put(item.did, item);
			mPidToConv.put(pidStr, item);
		}
		// Must run after the indexes are filled, because updateExecPids looks formulas up in
		// mPidToConv.
		updateExec();
	}
	/**
	 * Keeps only travels whose travelId is greater than the argument; with ids 3, 4 and 5 and
	 * argument 4, only 5 remains. Entries that fail to read are dropped. mTravelSync is created in
	 * startPcl, so this must not be called before it.
	 */
	public void clearTravelsIncluding(int travelId) {
		synchronized (mTravelSync) {
			JSONArray newTravels = new JSONArray();
			for (int i = 0; i < mTravels.length(); i++) {
				JSONObject travel;
				try {
					travel = mTravels.getJSONObject(i);
					if (travel.getInt("travelId") > travelId)
						newTravels.put(travel);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mTravels = newTravels;
		}
	}
	
	/**
	 * One conversion row: the DID byte the device uses, how many data bytes follow it in a batched
	 * reply, the mode and PID it stands for, and a formula over the bytes A to D.
	 */
	public static class MiniPidConversion {		
		int did;
		int mode;
		int pid;
		int dataSize;
		String pidString;
		String formula;
		public MiniPidConversion(int DIDIndex, int aDataSize, int aMode, int aPID, String aFormula) {
			did = DIDIndex; dataSize = aDataSize; mode = aMode; pid = aPID;
			// Two uppercase hex fields separated by a space, for example mode 1 and PID 12 give
			// "01 0C"; every lookup key in this file uses the same format.
			pidString = String.format("%02X %02X", aMode, aPID);
			formula = aFormula;
		}
	};

	/**
	 * Replaces the formula of each PID that has a conversion row, so values read by DID are
	 * interpreted with the table's formula.
	 */
	private void updateExecPids(List<? extends OBDPid> pidList) {
		for (OBDPid pid : pidList) {
			String key = String.format("%02X %02X", pid.getMode(), pid.getPid());
			MiniPidConversion mpc = mPidToConv.get(key);
			if (mpc != null)
				pid.setFormula(mpc.formula);
		}
	}
	
	/**
	 * Applies the table to the pre-init PIDs, the test PIDs and the PIDs of every head.
	 */
	private void updateExec() {
		updateExecPids(mExec.getPidPreInits());
		updateExecPids(mExec.getPidTests());
		for (PidHead pidHead : mExec.getPidHeads()) {
			updateExecPids(pidHead.getPids());
		}
	}
	
	/**
	 * Rows are indexed by both DID and mode/PID. DIDs 15, 16 and 18 have no row, so a reply
	 * carrying one of them stops decoding at that point.
	 */
	private void initPidConversions() {
		//did, dataSize, mode, pid, formula
		mPidConversions = new ArrayList<MiniPidConversion>();
		mPidConversions.add(new MiniPidConversion(0, 2, 1, 12, "(A*256)+B"));
		mPidConversions.add(new MiniPidConversion(1, 1, 1, 13, "A"));
		mPidConversions.add(new MiniPidConversion(2, 1, 1, 5, "A-40"));
		// Mode 0 rows have no PID to match and are skipped by the constructor's indexing.
		mPidConversions.add(new MiniPidConversion(3, 2, 0, 0, "((A*256)+B)*0.01"));
		mPidConversions.add(new MiniPidConversion(4, 2, 1, 4, "((A*256)+B)*0.01"));
		mPidConversions.add(new MiniPidConversion(5, 4, 1, 16, "((A*16777216)+(B*65536)+(C*256)+D)*0.01"));
		mPidConversions.add(new MiniPidConversion(6, 1, 1, 15, "A-40"));
		mPidConversions.add(new MiniPidConversion(7, 1, 1, 11, "A"));
		mPidConversions.add(new MiniPidConversion(8, 2, 0, 0, "((A*256)+B)*0.01"));
		mPidConversions.add(new MiniPidConversion(9, 1, 0, 0, "A"));
		mPidConversions.add(new MiniPidConversion(10, 4, 172, 1, "(A*16777216)+(B*65536)+(C*256)+D"));
		mPidConversions.add(new MiniPidConversion(11, 4, 0, 0, "(A*16777216)+(B*65536)+(C*256)+D"));
		mPidConversions.add(new MiniPidConversion(12, 4, 0, 0, "(A*16777216)+(B*65536)+(C*256)+D"));
		mPidConversions.add(new MiniPidConversion(13, 4, 0, 0, "(A*16777216)+(B*65536)+(C*256)+D"));
		mPidConversions.add(new MiniPidConversion(14, 4, 172, 2, "(A*16777216)+(B*65536)+(C*256)+D"));
		mPidConversions.add(new MiniPidConversion(17, 2, 0, 0, "(A*256)+B"));
		mPidConversions.add(new MiniPidConversion(19, 1, 0, 0, "A*0.5"));
		mPidConversions.add(new MiniPidConversion(20, 2, 172, 3, "((A*256)+B)*0.01"));
	}

	/**
	 * Returns 0 when there is no current PID, so progress text then shows "00".
	 */
	private byte getCurrentPidValue() {
		byte pid = 0;
		OBDPid obdPid = getCurrentPid();
		if (obdPid != null)
			pid = obdPid.getPid();
		return pid;
	}
	
	/**
	 * Only PreInit and TestPids produce a description, such as "Verifying 0C"; every other state
	 * yields null.
	 */
	private String translateState(ProtocolStateStatus state) {
		String result = null;
		
		switch (state) {
		case Connecting: break;
		case UpgradeFirmware: break;
		case Test: break;
		case GetId: break;
		case SupportedPids: break;
		case PreInit: result = String.format("Verifying %02X", getCurrentPidValue()); break;
		case TestPids: result = String.format("Verifying %02X", getCurrentPidValue()); break;
		case InitDone: break;
		case ExecPids:  break;
		case ReadTravel:  break;
		case ExecDelay:  break;
		case ExecDone:  break;
		case ExecIdle:  break;
		case Aborted:  break;
		default: break;
			
		}
		return result;
	}

	public void setUploadedTravelId(int aUploadedTravelId) {
		mUploadedTravelId = aUploadedTravelId;
	}

	/**
	 * Starting twice has no effect. The state is set directly without setState, so no frame number
	 * change or notification happens here.
	 */
	@Override
	public void start() {
		if (mIsStarted)
			return;
		super.start();
		mIsStarted = true;
		// The handler survives stop so that a later start reuses it.
		if (mMsgHandler == null)
			mMsgHandler = new Handler(new MsgHandler());
		
		mProtocolState = ProtocolStateStatus.Connecting;
		mSavedVin = "";
		mSavedCpuId = "";
	}

	/**
	 * Expects start to have created mMsgHandler.
	 */
	@Override
	public void stop(boolean abort) {
		super.stop(abort);
		mIsStarted = false;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
	}

	/**
	 * Resets per-connection state and begins the cycle with a CPU ID request in GetId.
	 */
	@Override
	protected void startPcl(DeviceItem aItem) {
		super.startPcl(aItem);
		
		// Restores the CPU ID saved for this device, or null when none is saved;
		// postponeState(GetId, …) relies on it to fall back to ExecIdle.
		if (mSavedUuidString != null) {
			mSavedCpuId = mMacToCpuId.optString(mSavedUuidString, null);
		} else {
			mSavedCpuId = null;
		}

		mTravels = new JSONArray();
		mTravelSync = new Object();
		mLastTravelReadTime = new Date();
		mUploadedTravelId = null;
		mRtState = RtIdle;
		mRtReadTravelId = -1;
		mRtLastTravelId = -1;
				
		mPidDic = new HashMap<String, Object>();
		calcPidModes();

		// The initial live-data timeout is 500 ms; commandTimeout raises it later.
		mWorstResponseTime = 250;
		mSendTick = 0L;
		mObdTimeout = mWorstResponseTime + 250;
		
		// Clears timers from a previous connection so that a stale message cannot fire into the
		// new cycle.
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);

		mLogService.logFile("startPcl", true);
		// setStateSp also clears the discovery cursor; runState then sends the CPUID request.
		setStateSp(ProtocolStateStatus.GetId, 0);
		runState();
	}

	@Override
	protected void stopPcl() {
		super.stopPcl();
		setState(ProtocolStateStatus.Connecting);
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
	}

	/**
	 * Returns the list that mPidIx indexes in the current state, or null in any other state; in
	 * ExecPids this is the head's full PID list, not mExecCommands.
	 */
	@Override
	protected List<? extends OBDPid> getCurrentPids() {
		List<? extends OBDPid> pidList = null;
		if (mProtocolState == ProtocolStateStatus.PreInit) {
			pidList = mExec.getPidPreInits(); 
		} else if (mProtocolState == ProtocolStateStatus.TestPids) {
			pidList = mExec.getPidTests();
		} else if (mProtocolState == ProtocolStateStatus.ExecPids) {
			// getHead may yield null, in which case null is returned.
			PidHead pidHead = getHead();
			if (pidHead != null)
				return pidHead.getPids();
		}
		return pidList;
	}
	
	/**
	 * Null when the state has no list or mPidIx has run past its end.
	 */
	@Override
	protected OBDPid getCurrentPid() {
		OBDPid result = null;
		List<? extends OBDPid> pidList = getCurrentPids();
		if (pidList != null && mPidIx < pidList.size())
			result = pidList.get(mPidIx);
		return result;
	}

	/**
	 * Collects each distinct mode once, in first-seen order across pre-inits, tests and all heads;
	 * modes 1, 9, 1 give [1, 9]. Discovery probes each of these modes.
	 */
	private void calcPidModes() {
		mSpModes = new ArrayList<Short>();
		for (OBDPid item : mExec.getPidPreInits()) {
			Short value = (short)item.getMode();
			if (mSpModes.indexOf(value) == -1)
				mSpModes.add(value);
		}
		for (OBDPid item : mExec.getPidTests()) {
			Short value = (short)item.getMode();
			if (mSpModes.indexOf(value) == -1)
				mSpModes.add(value);
		}
		for (PidHead head : mExec.getPidHeads()) {
			for (OBDPid item : head.getPids()) {
				Short value = (short)item.getMode();
				if (mSpModes.indexOf(value) == -1)
					mSpModes.add(value);
			}
		}
	}

	/**
	 * Rebuilds the execution plan for the selected head and restarts at slot 0. Under mExecSync so
	 * that the ExecPids handlers never see a half-built list.
	 */
	private void calcExecCommands() {
		synchronized(mExecSync) {
			mPidIx = 0;
			mExecCommands = new ArrayList<Object>();
			PidHead head = getHead();
			// With no head the list stays empty, and runExecPidsState then sends nothing.
			if (head == null) return;
			
			List<OBDPid> dids = new ArrayList<OBDPid>();
			mExecCommands.add(null); // put place holder for later
			for (OBDPid pid : head.getPids()) {
				String digit = String.format("%02X %02X", pid.getMode(), pid.getPid());
				MiniPidConversion mpc = mPidToConv.get(digit);
				if (mpc != null) {
					dids.add(pid);
				} else {
					mExecCommands.add(pid);
				}
			}
			// Slot 0 is always an ArrayList, even an empty one; the ExecPids handlers tell a batch
			// from a single PID by checking instanceof ArrayList.
			mExecCommands.set(0, dids);
		}
	}

	/**
	 * Decodes a batched reply laid out as 3 header bytes, then repeated [DID, dataSize bytes],
	 * then a checksum. For example, 9 bytes AA fn len 00 0C 1A 01 32 crc give "0C1A" (A=0x0C,
	 * B=0x1A) for mode 1 PID 0x0C and "32" for mode 1 PID 0x0D.
	 */
	private void processPidsFromMsg(byte[] inBuffer, int bufLen, List<? extends OBDPid> pidList) {
		int ix = 3; // skip the 3 header bytes
		int maxPos = bufLen - 1; // don't read crc byte
		// Requires at least one byte between the DID and the checksum; the DID byte is read
		// signed, so a value of 0x80 or more is not found in the map.
		while (ix+1 < maxPos) {
			int did = inBuffer[ix];
			MiniPidConversion mpc = mDfToPid.get(did);
			// An unknown DID ends decoding, because its data size, and therefore the next DID's
			// position, cannot be known.
			if (mpc == null)
				break;
			// Mode and PID are recovered from the "MM PP" text of the row.
			short modeMCU = (short)Integer.parseInt(mpc.pidString.substring(0,2), 16);
			short pidMCU = (short)Integer.parseInt(mpc.pidString.substring(3,5), 16);
			for (OBDPid pid : pidList) {
				if (pid.getMode() != modeMCU || pid.getPid() != pidMCU) continue;
				Integer a = null; Integer b = null; Integer c = null; Integer d = null;
				// A to D are unsigned bytes and are filled only when they lie before the checksum,
				// so a truncated frame leaves the later ones null.
				if (mpc.dataSize >= 1 && ix+1 < maxPos) a = inBuffer[ix+1] & 0xFF;
				if (mpc.dataSize >= 2 && ix+2 < maxPos) b = inBuffer[ix+2] & 0xFF;
				if (mpc.dataSize >= 3 && ix+3 < maxPos) c = inBuffer[ix+3] & 0xFF;
				if (mpc.dataSize >= 4 && ix+4 < maxPos) d = inBuffer[ix+4] & 0xFF;
				StringBuilder sb = new StringBuilder();
				// The response is stored only when at least one data byte differs from 0xFF; a
				// value made entirely of 0xFF bytes leaves the PID unanswered.
				boolean nonZeroData = false;
				int maxI = Math.min(ix+1+mpc.dataSize, maxPos);
				for (int i = ix+1; i < maxI; i++) {
					sb.append(String.format("%02X", inBuffer[i]));
					if ((short)(inBuffer[i] & 0xFF) != 255)
						nonZeroData = true;
				}
				if (nonZeroData)
					pid.setResponse(sb.toString(), a, b, c, d);
				break;
			}
			// Moves past this DID and its data even when no requested PID matched it.
			ix += 1 + mpc.dataSize;
		}
	}
	/**
	 * XORs bytes 0 to bufLen-1 into buffer[bufLen]; for 55 01 02 that is 0x56. The buffer needs
	 * one free byte, and the frame length becomes bufLen + 1.
	 */
	private void computeCrcInBuffer(byte[] buffer, int bufLen) {
		byte crc = 0;
		for (int i = 0; i < bufLen; i++) {
			crc = (byte)(crc ^ buffer[i]);
		}
		buffer[bufLen] = crc;
	}
	/**
	 * Builds a batched read listing one DID per PID, and returns the buffer together with its
	 * length, checksum included.
	 */
	protected Object[] getDidCommands(List<OBDPid> pidList) {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber    & 0xFF);
		buffer[2] = (byte)(0);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)(0);
		
		int ix = 5;
		for (OBDPid pid : pidList) {
			String digit = String.format("%02X %02X", pid.getMode(), pid.getPid());
			MiniPidConversion mpc = mPidToConv.get(digit);
			// Every PID passed in needs a conversion row, as calcExecCommands ensures for slot 0.
			buffer[ix++] = (byte)mpc.did;
		}
		
		// The length byte counts the two bytes after it plus the DIDs; two DIDs give 4, and the
		// frame is 4 + 4 = 8 bytes, matching the + 4 rule in processInData.
		buffer[2] = (byte)(pidList.size() + 2);
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * The travel id goes in big-endian order into bytes 6 to 9; the 13-byte frame has a length
	 * byte of 9.
	 */
	protected Object[] getTravelIdCommand(int travelId) {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber    & 0xFF);
		buffer[2] = (byte)(0x09);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)0x02;			// mode
		buffer[5] = (byte)0x05;			// mode: read travel Id
		// With -1, as readLastTravelId passes, bytes 6 to 9 are all FF.
		buffer[6] = (byte)(0xFF & (travelId >>> 24));
		buffer[7] = (byte)(0xFF & (travelId >>> 16));
		buffer[8] = (byte)(0xFF & (travelId >>> 8));
		buffer[9] = (byte)(0xFF & (travelId));
		buffer[10] = (byte)(0x00);
		buffer[11] = (byte)(0x01);
		
		int ix = 12;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Travel id in bytes 7 to 10 and mRtAddress in bytes 11 to 14, both big-endian; 16 bytes in
	 * total, with a length byte of 12.
	 */
	protected Object[] getTravelDataCommand(int travelId, int address) {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x0C);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)0x02;			// mode
		buffer[5] = (byte)0x02;
		buffer[6] = (byte)0x01;
		buffer[7] = (byte)(0xFF & (travelId >>> 24));
		buffer[8] = (byte)(0xFF & (travelId >>> 16));
		buffer[9] = (byte)(0xFF & (travelId >>> 8));
		buffer[10] = (byte)(0xFF & (travelId));
		buffer[11] = (byte)(0xFF & (address >>> 24));
		buffer[12] = (byte)(0xFF & (address >>> 16));
		buffer[13] = (byte)(0xFF & (address >>> 8));
		buffer[14] = (byte)(0xFF & (address));
		
		int ix = 15;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Seven-byte frame sent in GetId; processGetId turns its reply into the CPU ID text.
	 */
	private Object[] getReadCPUID() {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x03);
		buffer[3] = (byte)0x60; 		// mode
		buffer[4] = (byte)0xC5;			// mode
		buffer[5] = (byte)0x00;			// read CPUID
		
		int ix = 6;
		computeCrcInBuffer(buffer, ix);

		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	private Object[] getReadSWVersionCommand() {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x02);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)(0x07); 		// mode
		
		int ix = 5;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Writes the low 32 bits of the epoch seconds, high byte first, into bytes 5 to 8.
	 */
	private Object[] getSetTimeCommand(long secondsInEpoch) {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x06);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)(0x01); 		// mode
		buffer[5] = (byte)(0xFF & (secondsInEpoch >> 24));
		buffer[6] = (byte)(0xFF & (secondsInEpoch >> 16));
		buffer[7] = (byte)(0xFF & (secondsInEpoch >> 8));
		buffer[8] = (byte)(0xFF & (secondsInEpoch));
		
		int ix = 9;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}

	private Object[] getUpgradeFirmwareCommandStart() {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x02);
		buffer[3] = (byte)0x60; 		// mode
		buffer[4] = (byte)0xC8;			// mode
		
		int ix = 5;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	private Object[] getUpgradeFirmwareCommandEnd() {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x02);
		buffer[3] = (byte)0x60; 		// mode
		buffer[4] = (byte)0xC9;			// mode
		
		int ix = 5;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	private Object[] getUpgradeFirmwareCommandCheck() {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x02);
		buffer[3] = (byte)0x60; 		// mode
		buffer[4] = (byte)0xCB;			// mode
		
		int ix = 5;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Frame is header, the 4-byte address, a 2-byte length, then the chunk. For 128 bytes at
	 * 0x08002000 that gives bytes 5 to 8 = 08 00 20 00, bytes 9 to 10 = 00 80, and 140 bytes in
	 * total.
	 */
	private Object[] getUpgradeFirmwareCommandUpload(byte[] dataBuffer, int bufLen, int address) {
		Object[] result = new Object[2];
		byte[] buffer = new byte[bufLen+64];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x00);
		buffer[3] = (byte)0x60; 		// mode
		buffer[4] = (byte)0xCA;			// mode
		buffer[5] = (byte)(0xFF & (address >> 24));
		buffer[6] = (byte)(0xFF & (address >> 16));
		buffer[7] = (byte)(0xFF & (address >> 8));
		buffer[8] = (byte)(0xFF & address);
		buffer[9] = (byte)(0xFF & (bufLen >> 8));
		buffer[10] = (byte)(0xFF & bufLen);
		
		int ix = 11;
		for (int i = 0; i < bufLen; i++, ix++) {
			buffer[ix] = dataBuffer[i];
		}
		// Length byte = ix − 3 = 8 + bufLen, so 136 for a 128-byte chunk; it fits one byte only
		// while chunks stay at or under 247 bytes.
		buffer[2] = (byte)(ix - 3 & 0xFF);
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Requests one mode/PID; the same frame is used for discovery ranges, pre-init, test and
	 * single exec PIDs.
	 */
	private Object[] getLiveData(byte pidMode, byte pidNum) {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x04);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)0x11; 		// mode
		buffer[5] = pidMode;
		buffer[6] = pidNum;
		
		int ix = 7;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Five-byte request with no arguments.
	 */
	private Object[] getVinCommand() {
		Object[] result = new Object[2];
		byte[] buffer = new byte[256];
		buffer[0] = (byte)0x55;
		buffer[1] = (byte)(mFrameNumber & 0xFF);
		buffer[2] = (byte)(0x02);
		buffer[3] = (byte)0x62; 		// mode
		buffer[4] = (byte)0x0D; 		// mode
		
		int ix = 5;
		computeCrcInBuffer(buffer, ix);
		
		result[0] = buffer;
		result[1] = ix+1;
		return result;
	}
	
	/**
	 * Reopens the bundled firmware resource from the start and resets the chunk buffer, byte
	 * position and upload address.
	 */
	private void openFirmwareFile() {
		if (mFwStream != null) {
			try {
				mFwStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFwStream = null;
		}
		Resources resources = mContext.getResources();
        mFwStream = resources.openRawResource(R.raw.qobd);
        
        mFwBuffer = new byte[128];
        mFwBufferLen = 0;
        mFwPosition = 0;
        // The upload address starts here and advances by each chunk's length in
        // continueFirmwareUpload.
        mFwAddress = 0x08002000;
	}
	
	/**
	 * Reads the next chunk of up to 128 bytes into mFwBuffer; mFwBufferLen holds the real count,
	 * which the upload frame then uses. Returns false at end of stream or on error.
	 */
	private boolean readFirmwareFile() {
		// Once mFwBufferLen is -1, later calls return false without reading.
		if (mFwStream == null || mFwBufferLen == -1) return false;
		try { 
			mFwBufferLen = mFwStream.read(mFwBuffer, 0, 128); 
			if (mFwBufferLen == -1) return false;
			mFwPosition += mFwBufferLen;
			String info = String.format("Firmware file pos %d", mFwPosition);
			Log.i("OBDService", info);
		} catch (IOException e) {
			e.printStackTrace();
			mFwBufferLen = -1;
		}
		return mFwBufferLen != -1;
	}
	
	private void closeFirmwareFile() {
		if (mFwStream != null) {
			try {
				mFwStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mFwStream = null;
		}
	}
	
	/**
	 * Cancels any pending postpone as well, so a send always replaces a scheduled state change.
	 */
	private void startTimeout(int timerSize) {
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIMER, timerSize);
	}
	
	private void readVin() {
		Log.i("OBDService", "readVin");
		
		Object[] result = getVinCommand();
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);

		sendData(sendBuffer, mObdTimeout);
	}

	/**
	 * Every request goes through here: it discards any partial reply, arms the timeout, records
	 * the send time, and hands the bytes to the network.
	 */
	private void sendData(byte[] buffer, int timerSize) {
		// Leftover bytes of an earlier reply must not be joined to the reply for this request.
		mXtPacketLength = 0;
		mXtCount = 0;
		startTimeout(timerSize);
		mSendTick = new Date().getTime();
		mNetwork.sendData(buffer);			
	}

	/**
	 * Identity, time and travel requests use a fixed 3 s timeout instead of mObdTimeout.
	 */
	private void readCPUID() {
		Log.i("OBDService", "readCpuId");
		Object[] result = getReadCPUID();
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, 3000);
	}

	private void setTravelTime() {
		Log.i("OBDService", "setTravelTime");
		long secondsInEpoch = new Date().getTime() / 1000L;
		Object[] result = getSetTimeCommand(secondsInEpoch); 
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, 3000);		
	}

	/**
	 * Asks with id -1; processTravelMsg reads the last travel id, and possibly an address, from
	 * the reply.
	 */
	private void readLastTravelId() {
		Log.i("OBDService", "readLastTravelId");
		Object[] result = getTravelIdCommand(-1);
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, 3000);
	}
	
	private void readCurrentTravelId() {
		Log.i("OBDService", "readCurrentTravelId");
		Object[] result = getTravelIdCommand(mRtReadTravelId);
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, 3000);
	}
	
	private void readTravelData() {
		Log.i("OBDService", "readTravelData");
		Object[] result = getTravelDataCommand(mRtReadTravelId, mRtAddress);
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, 3000);
	}
	
	/**
	 * Firmware requests wait at least 1, 2 or 10 s, or longer when mObdTimeout has grown beyond
	 * that.
	 */
	private void upgradeFirmwareStart() {
		Log.i("OBDService", "upgradeFirmwareStart");
		Object[] result = getUpgradeFirmwareCommandStart();
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, Math.max(1000, mObdTimeout));
	}

	private void upgradeFirmwareStartCheck() {
		Log.i("OBDService", "upgradeFirmwareStartCheck");
		Object[] result = getUpgradeFirmwareCommandCheck();
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, Math.max(2000, mObdTimeout));
	}

	private void upgradeFirmwareUpload() {
		Log.i("OBDService", "upgradeFirmwareUpload");
		Object[] result = getUpgradeFirmwareCommandUpload(mFwBuffer, mFwBufferLen, mFwAddress);
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, Math.max(10000, mObdTimeout));
	}

	private void upgradeFirmwareEnd() {
		Log.i("OBDService", "upgradeFirmwareEnd");
		Object[] result = getUpgradeFirmwareCommandEnd();
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, Math.max(1000, mObdTimeout));
	}

	private void upgradeFirmwareEndCheck() {
		Log.i("OBDService", "upgradeFirmwareEndCheck");
		Object[] result = getUpgradeFirmwareCommandCheck();
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, Math.max(2000, mObdTimeout));
	}

	/**
	 * Live data uses mObdTimeout, which grows after timeouts.
	 */
	private void readLiveData(int pidMode, int pidCode) {
		String info = String.format("readLiveData %s", String.format("%02X %02X", pidMode, pidCode));
		Log.d("OBDService", info);

		Object[] result = getLiveData((byte)pidMode, (byte)pidCode);
		byte[] sendBuffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);
		
		sendData(sendBuffer, mObdTimeout);
	}

	/**
	 * Progress is the state's ordinal out of the ExecPids ordinal, which is 8; GetId reports 3 of
	 * 8, and ReadTravel reports 9 of 8.
	 */
	@Override
	protected void notifyState() {
		short pclStep = (short)mProtocolState.ordinal();
		short maxPclStep = (short)ProtocolStateStatus.ExecPids.ordinal();
		
		mLastPclStep = pclStep;
		mLastMaxPclStep = maxPclStep;
		mLastPStateDesc = translateState(mProtocolState);
		
		if (mListener != null) {			
			mListener.onStateChange(this, 
					mNetworkType, mLastDevice, mLastNStateDesc, mLastNetStep, mLastMaxNetStep,
					mObdPclType, mEcuProtocolNo, mLastPStateDesc, mLastPclStep, mLastMaxPclStep);
		}
	}
	
	/**
	 * Enters a state: stamps the time, starts a new frame number, clears the attempt count, resets
	 * the PIDs of the state being entered, and notifies the listener.
	 */
	private void setState(ProtocolStateStatus newState) {
		mProtocolState = newState;
		mLastStateTime = new Date();
		// A new number makes processInData reject late replies to the previous request.
		mFrameNumber++;
		mAttemptNo = 0;
		// getCurrentPids already sees the new state, so it is the entered state's list that is
		// reset.
		List<? extends OBDPid> pidList = getCurrentPids();
		if (pidList != null) {
			for (OBDPid pid : pidList) {
				pid.reset();
			}
		}
		notifyState();		
	}
	/**
	 * The sub-state is written after setState, because setState does not touch it.
	 */
	private void setStateFw(ProtocolStateStatus newState, int fwState) {
		setState(newState);
		mFwState = fwState;
	}
	private void setStateRt(ProtocolStateStatus newState, int rtState) {
		setState(newState);
		mRtState = rtState;
	}
	/**
	 * Restarts discovery at the first range of the first mode, with sub-state spState.
	 */
	private void setStateSp(ProtocolStateStatus newState, int spState) {
		setState(newState);
		mSpState = spState;
		mSpMode = 0;
		mSpModeIx = 0;
		mSpPidChunk = 0;
	}
	private void setStatePid(ProtocolStateStatus newState, int pidIx) {
		setState(newState);
		mPidIx = pidIx;
	}
	
	/**
	 * Called once PreInit has finished, so the clones handed to mApp carry the pre-init responses.
	 */
	private void copyPreInits() {
		List<OBDPid> preInits = new ArrayList<OBDPid>();	
		for (OBDPid origPid : mExec.getPidPreInits()) {
			preInits.add(origPid.clone());
		}
		mApp.setLastPreInits(preInits);
	}
	
	/**
	 * Advances after a handled reply, using the state and its sub-counters; the caller then calls
	 * runState to send. It starts a new frame number and cancels any pending postpone.
	 */
	private void setNextState() {
		mFrameNumber++;
		mAttemptNo = 0;
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);

		// The listener decides; a result of 1 goes to ExecIdle, where runState sends nothing, and
		// any other result starts PID discovery.
		if (mProtocolState == ProtocolStateStatus.GetId) {
			int isElectric = mListener.isElectricCheck(this, mSavedCpuId, mSavedUuidString);
			if (isElectric == 1) {
				mLogService.logFile("Runs in electric mode", true);
				setStatePid(ProtocolStateStatus.ExecIdle, 0);
			} else {
				mLogService.logFile("Runs in non-electric mode", true);
				setStateSp(ProtocolStateStatus.SupportedPids, 0);
			}
		} else if (mProtocolState == ProtocolStateStatus.SupportedPids) {
			// In sub-state 0 each reply moves to the next 32-PID range; after range 7, or earlier
			// when a handler set the chunk to 7, the next mode follows, and after the last mode
			// the sub-state becomes 1.
			if (mSpState == 0) {
				if (++mSpPidChunk >= 8) {
					++mSpModeIx;
					mSpPidChunk = 0;
				}
				if (mSpModeIx >= mSpModes.size())
					mSpState++;
			} else {
				mSpState++;
			}
			// The separate mode 9 PID 2 query is skipped when discovery already found that PID.
			if (mSpState == 1 && mPidDic.get("09 02") != null)
				mSpState = 2;
			if (mSpState >= 2) {
				Log.d("OBDService", "protocolState: OBDPreInit");
				setStatePid(ProtocolStateStatus.PreInit, 0);
			}
		} else if (mProtocolState == ProtocolStateStatus.PreInit) {
			// Moves to the next supported PID; once past the end the pre-inits are copied and
			// TestPids starts at index 0.
			List<? extends OBDPid> pidList = getCurrentPids();
			mPidIx++;
			moveToLegalPid();
			if (mPidIx >= pidList.size()) {
				Log.d("OBDService", "protocolState: OBDTestPids");
				copyPreInits();
				setStatePid(ProtocolStateStatus.TestPids, 0);
			}
		} else if (mProtocolState == ProtocolStateStatus.TestPids) {
			List<? extends OBDPid> pidList = getCurrentPids();
			mPidIx++;
			moveToLegalPid();
			if (mPidIx >= pidList.size()) {
				// After the last test PID a head must be selected to build the exec plan;
				// otherwise discovery restarts from GetId after 2 s.
				if (selectPidHead()) {
					calcExecCommands();
					Log.d("OBDService", "protocolState: OBDExecPids");
					setStatePid(ProtocolStateStatus.ExecPids, 0);
				} else {
					Log.d("OBDService", "protocolState: OBDGetId");
					mLogService.logFile("No PID head selected (2)", true);
					postponeState(ProtocolStateStatus.GetId, 2000);
				}
			}
		} else if (mProtocolState == ProtocolStateStatus.ExecPids) {
			// After the last slot the values are collected, and the loop either repeats after 100
			// ms or steps into travel reading.
			boolean doneExecution = false;
			synchronized(mExecSync) {
				++mPidIx;
				doneExecution = mPidIx >= mExecCommands.size();
			}
			if (doneExecution) {
				collectPids();
				boolean newTravels = false;
				if (mUploadedTravelId != null) {
					Date dateNow = new Date();
					// Travel reading is considered only when an uploaded id is known and at most
					// once per 10 s.
					if ((dateNow.getTime() - mLastTravelReadTime.getTime()) >= 10000) {
						mLastTravelReadTime = dateNow;
						// The first id to read follows the uploaded one; uploaded id 41 gives 42.
						if (mRtReadTravelId == -1)
							mRtReadTravelId = mUploadedTravelId + 1;
						// Reading continues while that id is at most the last id on the device, or
						// when the last id is not known yet.
						if (mRtReadTravelId <= mRtLastTravelId || mRtLastTravelId == -1)
							newTravels = true;	
					}
				}
				// With an unknown last id the time is set and the last id is fetched first;
				// otherwise reading goes straight to the travel id query.
				if (!newTravels) {
					// exec again:
					postponePidState(ProtocolStateStatus.ExecPids, 0, 100);
				} else if (mRtLastTravelId == -1) {
					// move to read travel, no id specified yet:
					setStateRt(ProtocolStateStatus.ReadTravel, RtGetTravelSetTime);
				} else {
					// move to read travel, start reading:
					setStateRt(ProtocolStateStatus.ReadTravel, RtReadTravelId);
				}
			}
		} else if (mProtocolState == ProtocolStateStatus.ReadTravel) {
			// The first two steps only advance the sub-state, so runState sends the next travel
			// request while staying in ReadTravel.
			if (mRtState == RtGetTravelSetTime) {
				mRtState++;
			} else if (mRtState == RtGetTravelStart) {
				mRtState++;
			} else if (mRtState == RtReadTravelId) {
				// When the id to read is beyond the last id on the device, or the reply was short,
				// control returns to the PID loop; otherwise the record's data is read next.
				if (mRtGoodResponse) {
					boolean newTravels = true;
					if (mRtReadTravelId <= mRtLastTravelId)
						newTravels = false;
					if (newTravels) {
						Log.d("OBDService", "protocolState: OBDExecPids");
						postponePidState(ProtocolStateStatus.ExecPids, 0, 100);
					} else {
						mRtState = RtReadTravelData;
					}
				} else {
					// exec again:
					postponePidState(ProtocolStateStatus.ExecPids, 0, 100);
				}
			} else if (mRtState == RtReadTravelData) {
				// One record is read per visit, and control then returns to the PID loop, so with
				// the 10 s gate one travel record is read roughly every ten seconds.
				++mRtReadTravelId;
				boolean finished = false;
				if (mRtReadTravelId <= mRtLastTravelId)
					finished = false;
				else
					finished = true;
				if (finished) {
					// The records are copied through their JSON text under the lock, so the
					// listener gets an array apart from mTravels; mTravels is not cleared here, so
					// each report includes earlier records until clearTravelsIncluding removes
					// them.
					JSONArray safeTravels = new JSONArray();
					try {
						synchronized (mTravelSync) {
							safeTravels = new JSONArray(mTravels.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (safeTravels.length() > 0)
						mListener.onVin(this, mSavedVin, mSavedCpuId, mSavedUuidString, true, safeTravels, 4);
					Log.d("OBDService", "protocolState: OBDExecPids");
					postponePidState(ProtocolStateStatus.ExecPids, 0, 100);
				} else {
					// get partial travel data:
					JSONArray safeTravels = new JSONArray();
					try {
						synchronized (mTravelSync) {
							safeTravels = new JSONArray(mTravels.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// While records remain on the device, the collection is reported only once it
					// holds more than 10 records.
					if (safeTravels.length() > 10)
						mListener.onVin(this, mSavedVin, mSavedCpuId, mSavedUuidString, true, safeTravels, 4);
					Log.d("OBDService", "protocolState: OBDExecPids");
					postponePidState(ProtocolStateStatus.ExecPids, 0, 100);
				}
			}
		}
	}
	
	/**
	 * Schedules a retry of the current state after timeMs, cancelling the pending timeout.
	 */
	private void postponeState(int timeMs) {
		mNextState = mProtocolState;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, timeMs);
	}
	
	/**
	 * Schedules a move to state after timeMs. A move back to GetId becomes ExecIdle instead when
	 * at least 60 s have passed since mConnectTime, counted in seconds, and a non-empty CPU ID is
	 * known.
	 */
	private void postponeState(ProtocolStateStatus state, int timeMs) {
		
		// A mConnectTime of 0 skips the fallback.
		if (state == ProtocolStateStatus.GetId && mConnectTime != 0) {
			final long now = SystemClock.elapsedRealtime() / 1000;
			final int timeInState = (int)(now - mConnectTime);
			if (timeInState >= 60 && mSavedCpuId != null && !mSavedCpuId.equals("")) {
				mLogService.logFile("Runs in electric mode", true);
				setStatePid(ProtocolStateStatus.ExecIdle, 0);
				mListener.onVin(this, "", mSavedCpuId, mSavedUuidString, true, null, 3);
				return;
			}
		}
		mNextState = state;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, timeMs);
	}
	
	/**
	 * Like postponeState, but also sets the index the state will start from.
	 */
	private void postponePidState(ProtocolStateStatus state, int pidIx, int timeMs) {
		mNextState = state;
		mNextPidIx = pidIx;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, timeMs);
	}
	
	/**
	 * Schedules the firmware state with the sub-state to enter after timeMs.
	 */
	private void postponeFirmwareState(int fwState, int timeMs) {
		mNextState = ProtocolStateStatus.UpgradeFirmware;
		mFwNextState = fwState;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
		mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, timeMs);
	}

	/**
	 * AllSuccess when no PID lacks a good response, which includes an empty or null list;
	 * AllFailed when none has one; SomeSuccess otherwise. For example, one good and one bad PID
	 * give SomeSuccess.
	 */
	private ProtocolStatus checkExecResult() {
		List<? extends OBDPid> pidList = getCurrentPids();
		boolean allSuccess = true;
		boolean allFailed = true;
		if (pidList != null) {
			for (OBDPid pid : pidList) {
				if (pid.getGoodResponse()) {
					allFailed = false;
				} else {
					allSuccess = false;
				}
			}
		}
		ProtocolStatus result = ProtocolStatus.SomeSuccess;
		if (allSuccess)
			result = ProtocolStatus.AllSuccess;
		else if (allFailed)
			result = ProtocolStatus.AllFailed;
		return result;
	}
		
	/**
	 * Sends the request for the current state and sub-state.
	 */
	private void runState() {
		// While a postpone is pending nothing is sent, so handlers that call runState after
		// scheduling a postpone do not send early.
		if (mMsgHandler.hasMessages(MSG_POSTPONE_TIMER)) return;
		mLastStateTime = new Date();
		switch (mProtocolState) {
		case Connecting:
			break;
		case UpgradeFirmware:
			runFirmwareState();
			break;
		case Test:
			break;
		case GetId:
			runGetIdState();
			break;
		case SupportedPids:
			runSupportedPidsState();
			break;
		case PreInit:
			runPreInitState();
			break;
		case TestPids:
			runTestPidsState();
			break;
		case InitDone:
			break;
		case ExecPids:
			runExecPidsState();
			break;
		case ReadTravel:
			runTravelState();
			break;
		case ExecDelay:
			break;
		case ExecDone:
			break;
		case ExecIdle:
			break;
		case Aborted:
			break;
		default:
			break;
		}
	}

	/**
	 * Sequence: FwInit sends start and dataSent moves on to the check; a check reply with byte 3 =
	 * 0 starts the upload; each echoed chunk sends the next; at end of file the end command is
	 * sent and dataSent moves on to the final check, where byte 3 = 1 means success.
	 */
	private void runFirmwareState() {
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		
		switch (mFwState) {
		// Loads the first chunk before sending start, so mFwBuffer is ready for the first upload.
		case FwInit:
			openFirmwareFile();
			readFirmwareFile();
			upgradeFirmwareStart();
			break;
		case FwStartUpload:
			upgradeFirmwareStartCheck();
			break;
		case FwUpload:
			upgradeFirmwareUpload();
			break;
		case FwEndUpload:
			upgradeFirmwareEnd();
			break;
		case FwCheck:
			upgradeFirmwareEndCheck();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Jumps to a given firmware sub-state without changing the frame number.
	 */
	private void runFirmwareState(int firmwareState) {
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		mFwState = firmwareState;
		runFirmwareState();
	}
	
	/**
	 * Sets the state directly, without setState, so there is no notification or frame change;
	 * runState does nothing in Aborted.
	 */
	private void abortFirmwareUpgrade() {
		Log.i("OBDService", "abortFirmwareUpgrade");
		mProtocolState = ProtocolStateStatus.Aborted;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
	}
	
	/**
	 * Advances the address by the chunk just confirmed, then loads the next chunk; at end of
	 * stream the file is closed and the end command is sent.
	 */
	private void continueFirmwareUpload() {
		// prepare for next block, or move to next state
		mFwAddress += mFwBufferLen;
		if (!readFirmwareFile()) {
			closeFirmwareFile();
			runFirmwareState(FwEndUpload);
		} else {
			runFirmwareState();
		}
	}
	
	/**
	 * Ends the upgrade in the Aborted state, in which runState and processMsg do nothing.
	 */
	private void successFirmware() {
		Log.i("OBDService", "successFirmware");
		mProtocolState = ProtocolStateStatus.Aborted;
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		closeFirmwareFile();
	}

	/**
	 * Sub-states are consecutive, so incrementing moves to the next step, and a new frame number
	 * is used for its request.
	 */
	private void runNextFirmwareState() {
		++mFwState;
		++mFrameNumber;
		runState();
	}
	
	/**
	 * Replies are checked against the sub-state that sent the request; a failed check retries from
	 * FwInit or from FwEndUpload after 1 s.
	 */
	private void processFirmwareMsg(byte[] recBuffer, int bufLen) {
		switch (mFwState) {
		case FwInit:
			break;
		case FwStartUpload:
			// Byte 3 = 0 in a reply of at least 5 bytes accepts the start.
			if (bufLen >= 5 && recBuffer[3] == 0)
				runNextFirmwareState();
			else
				postponeFirmwareState(FwInit, 1000);
			break;
		case FwUpload:
			boolean matching = true;
			// Bytes 5 to 12 of the reply must equal the first 8 bytes of the chunk just sent; the
			// comparison has to happen before continueFirmwareUpload overwrites mFwBuffer.
			if (bufLen >= 14) {
				for (int i = 5; i < 13; i++) {
					if (recBuffer[i] != mFwBuffer[i-5]) {
						abortFirmwareUpgrade();
						matching = false;
					}
				}
			} else {
				abortFirmwareUpgrade();
				matching = false;
			}
			if (matching)
				continueFirmwareUpload();
			break;
		case FwEndUpload:
			break;
		case FwCheck:
			// Byte 3 = 1 confirms the upgrade; any other reply sends the end command again after 1
			// s.
			if (bufLen >= 5 && recBuffer[3] == 1)
				successFirmware();
			else
				postponeFirmwareState(FwEndUpload, 1000);
		default:
			break;
		}
	}
	
	/**
	 * Firmware sub-states, in the order runNextFirmwareState steps through them.
	 */
	private static final int FwInit 		= 0;
	private static final int FwStartUpload	= 1;
	private static final int FwUpload		= 2;
	private static final int FwEndUpload	= 3;
	private static final int FwCheck 		= 4;
	
	/**
	 * Travel sub-states; setNextState steps through them with ++, so their order matters.
	 */
	private static final int RtIdle				= 0;
	private static final int RtGetTravelSetTime	= 0;
	private static final int RtGetTravelStart 	= 1;
	private static final int RtReadTravelId		= 2;
	private static final int RtReadTravelData	= 3;

	/**
	 * What values of Message.what MsgHandler handles.
	 */
	protected static final int MSG_TIMEOUT_TIMER = 10;	
	protected static final int MSG_POSTPONE_TIMER = 12;
	
	/**
	 * Firmware upload state: the open stream, the current chunk and its length, the bytes read so
	 * far, the device address of the chunk, and the current and scheduled sub-states.
	 */
	private InputStream mFwStream;
	private byte[] mFwBuffer;
	private int mFwBufferLen;
	private int mFwPosition;
	private int mFwAddress;
	private int mFwState;
	private int mFwNextState;
	private int mFwTest;
	
	/**
	 * Travel state: mRtReadTravelId is the next id to read (-1 until set), mRtLastTravelId the
	 * last id reported by the device (-1 until known), mRtAddress the address sent with data
	 * requests, and mRtGoodResponse whether the last id reply had more than 6 bytes.
	 */
	private Date mLastTravelReadTime;
	private int mRtState;
	private int mRtReadTravelId;
	private int mRtLastTravelId;
	private int mRtAddress;
	/**
	 * While null, travel reading is never entered; setUploadedTravelId enables it.
	 */
	private Integer mUploadedTravelId;
	private boolean mRtGoodResponse;
		
	/**
	 * Sends the request for the current travel sub-state.
	 */
	private void runTravelState() {
		mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
		
		switch (mRtState) {
		case RtGetTravelSetTime:
			setTravelTime();
			break;
		case RtGetTravelStart:
			readLastTravelId();
			break;
		case RtReadTravelId:
			readCurrentTravelId();
			break;
		case RtReadTravelData:
			readTravelData();
			break;
		default: 
			break;
		}
	}
	
	/**
	 * Sends the CPU ID request.
	 */
	private void runGetIdState() {
		readCPUID();
	}
	
	/**
	 * Sub-state 0 queries one 32-PID range of the current mode, and sub-state 1 queries mode 9 PID
	 * 2.
	 */
	private void runSupportedPidsState() {
		if (mSpState == 0) {
			// The range start is chunk × 32; chunk 1 gives 0x20 and chunk 3 gives 0x60.
			byte startPid = (byte)(mSpPidChunk * 32);
			for (int i = 0; i < mMaskBuffer.length; i++) { 
				mMaskBuffer[i] = 0;
			}
			mSpMode = mSpModes.get(mSpModeIx);
			readLiveData(mSpMode, startPid);
		} else if (mSpState == 1) {
			// The mask is only cleared in sub-state 0; this query only records its key.
			readLiveData(9, 2);
		}
	}

	/**
	 * Skips forward past PIDs that discovery did not report; it can stop at the list size, meaning
	 * none remain.
	 */
	private void moveToLegalPid() {
		List<? extends OBDPid> pidList = getCurrentPids();
		while (mPidIx < pidList.size()) {
			OBDPid pid = pidList.get(mPidIx);
			String pidStr = String.format("%02X %02X", pid.getMode(), pid.getPid());
			if (mPidDic.get(pidStr) != null)
				break;
			mPidIx++;
		}
	}
	
	/**
	 * Null here means no supported pre-init PID remains, for example when none was supported at
	 * all; discovery then restarts from GetId after 5 s.
	 */
	private void runPreInitState() {
		moveToLegalPid();
		
		OBDPid pid = getCurrentPid();
		if (pid == null) {
			mLogService.logFile("runPreInitState, pid==null", true);
			postponeState(ProtocolStateStatus.GetId, 5000);
			return;
		}
		readLiveData(pid.getMode(), pid.getPid());
	}

	/**
	 * Same selection as runPreInitState, applied to the test list.
	 */
	private void runTestPidsState() {
		moveToLegalPid();
		
		OBDPid pid = getCurrentPid();
		if (pid == null) {
			mLogService.logFile("runTestPidsState, pid==null", true);
			postponeState(ProtocolStateStatus.GetId, 5000);
			return;
		}
		readLiveData(pid.getMode(), pid.getPid());
	}

	/**
	 * Sends slot mPidIx: a batched DID read for slot 0, or a live-data read for a single PID. An
	 * index past the end sends nothing.
	 */
	private void runExecPidsState() {
		Object pidCommand = null;
		synchronized(mExecSync) {
			if (mPidIx < mExecCommands.size())
				pidCommand = mExecCommands.get(mPidIx);
		}
		if (pidCommand == null) return;
		// Slot 0 holds an ArrayList; see calcExecCommands.
		if (pidCommand instanceof ArrayList<?>) {
			Object[] result = getDidCommands((ArrayList<OBDPid>)pidCommand);
			byte[] buffer = Arrays.copyOfRange((byte[])result[0], 0, (int)result[1]);

			sendData(buffer, mObdTimeout);
		} else {
			OBDPid pid = (OBDPid)pidCommand;
			readLiveData(pid.getMode(), pid.getPid());
		}
	}

	/**
	 * Builds the CPU ID from the payload, reports it, stores it against the device UUID, and moves
	 * on.
	 */
	private void processGetId(byte[] recBuffer, int bufLen) {
		StringBuilder sb = new StringBuilder();
		// Bytes 3 to bufLen-2, leaving out the checksum, each become two hex digits and a space;
		// 12 AB gives "12 AB ".
		for (int i = 3; i < bufLen-1; i++) {
			sb.append(String.format("%02X ", recBuffer[i]));
		}
		
		mSavedCpuId = sb.toString();
		mListener.onVin(this, mSavedVin, mSavedCpuId, mSavedUuidString, true, null, 2);
		// The map is written back in full so that startPcl can restore the CPU ID on the next
		// connection.
		if (mSavedUuidString != null) {
			try {
				mMacToCpuId.put(mSavedUuidString, mSavedCpuId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			edit.putString("Pcl22UuidToCpu", mMacToCpuId.toString());
			edit.commit();
		}
		setNextState();
		runState();
	}
	
	/**
	 * Parses the reply for the current travel sub-state, then always advances with setNextState,
	 * even when the reply was too short to parse.
	 */
	private void processTravelMsg(byte[] recBuffer, int bufLen) {
		
		switch (mRtState) {
		case RtGetTravelSetTime:
			break;
		case RtGetTravelStart:
			// Bytes 3 to 6 are the last travel id, big-endian, and bytes 7 to 10, when present,
			// are the address for the data request.
			mRtGoodResponse = bufLen > 6 ? true: false;
			if (mRtGoodResponse) {
				mRtLastTravelId = ((recBuffer[3] & 0xFF) << 24) + ((recBuffer[4] & 0xFF) << 16) + ((recBuffer[5] & 0xFF) << 8) + (recBuffer[6] & 0xFF);
				if (bufLen > 10 && recBuffer.length > 10)
					mRtAddress = ((recBuffer[7] & 0xFF) << 24) + ((recBuffer[8] & 0xFF) << 16) + ((recBuffer[9] & 0xFF) << 8) + (recBuffer[10] & 0xFF);
			}
			break;
		case RtReadTravelId:
			mRtGoodResponse = bufLen > 6 ? true: false;
			if (mRtGoodResponse && bufLen > 10 && recBuffer.length > 10) {
				mRtAddress = ((recBuffer[7] & 0xFF) << 24) + ((recBuffer[8] & 0xFF) << 16) + ((recBuffer[9] & 0xFF) << 8) + (recBuffer[10] & 0xFF);
			}
			break;
		case RtReadTravelData:
			// A record needs bytes up to index 24; a shorter reply adds nothing.
			if (bufLen <= 24 || recBuffer.length <= 24)
				break;
			int travelId = ((recBuffer[3] & 0xFF) << 24) + ((recBuffer[4] & 0xFF) << 16) + ((recBuffer[5] & 0xFF) << 8) + (recBuffer[6] & 0xFF);
			int startTimeSeconds = ((recBuffer[8] & 0xFF) << 24) + ((recBuffer[9] & 0xFF) << 16) + ((recBuffer[10] & 0xFF) << 8) + (recBuffer[11] & 0xFF);
			int endTimeSeconds = ((recBuffer[12] & 0xFF) << 24) + ((recBuffer[13] & 0xFF) << 16) + ((recBuffer[14] & 0xFF) << 8) + (recBuffer[15] & 0xFF);
			Date startTime = new Date(startTimeSeconds * 1000L);
			Date endTime = new Date(endTimeSeconds * 1000L);
			// Fuel is scaled by 0.001 and mileage by 0.01, both truncated; a raw value of 12345
			// gives a fuel of 12 and a mileage of 123.
			double fuelRaw = (((recBuffer[16] & 0xFF) << 24) + ((recBuffer[17] & 0xFF) << 16) + ((recBuffer[18] & 0xFF) << 8) + (recBuffer[19] & 0xFF));
			int fuel = (int)(fuelRaw * 0.001);
			double milageRaw = (((recBuffer[20] & 0xFF) << 24) + ((recBuffer[21] & 0xFF) << 16) + ((recBuffer[22] & 0xFF) << 8) + (recBuffer[23] & 0xFF));
			int milage = (int)(milageRaw * 0.01);
			int maxSpeed = recBuffer[24] & 0xFF;
			
			String msg = String.format("startTime: %s, endTime: %s, fuel: %d, milage: %d, maxSpeed: %d",
					startTime, endTime, fuel, milage, maxSpeed);
			Log.d("OBDService", msg);
			JSONObject travel = new JSONObject();
			try {
				travel.put("travelId", travelId);
				travel.put("startTime", startTimeSeconds);
				travel.put("endTime", endTimeSeconds);
				travel.put("fuelConsumption", fuel);
				travel.put("mileage", milage);
				travel.put("maxSpeed", maxSpeed);
				synchronized (mTravelSync) {
					mTravels.put(mTravels.length(), travel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		// The travel id just parsed is not used for indexing; setNextState advances
		// mRtReadTravelId by one.
		setNextState();
		runState();
	}
	
	/**
	 * Records one range's supported PIDs from four mask bytes at ix, and marks the range-start
	 * query itself as supported.
	 */
	private void addPidsSupportedForMsg(byte[]recBuffer, int ix, int bufLen) {
		// The same start value that runSupportedPidsState sent.
		short startPid = (short)(byte)(mSpPidChunk * 32);
		String startPidStr = String.format("%02X %02X", mSpMode, startPid); 
		if (mPidDic.get(startPidStr) == null) {
			Object aObject = new Object();
			mPidDic.put(startPidStr, aObject);
		}
		// Mask bytes go into the current range's four slots, which is why PIDs come out with
		// absolute numbers.
		if (bufLen > ix+0) mMaskBuffer[mSpPidChunk*4+0] = (short)(recBuffer[ix+0]);
		if (bufLen > ix+1) mMaskBuffer[mSpPidChunk*4+1] = (short)(recBuffer[ix+1]);
		if (bufLen > ix+2) mMaskBuffer[mSpPidChunk*4+2] = (short)(recBuffer[ix+2]);
		if (bufLen > ix+3) {
			mMaskBuffer[mSpPidChunk*4+3] = (short)(recBuffer[ix+3] & 0xFE);
			// The low bit of the fourth byte is removed from the mask; when it is clear, the chunk
			// is set to 7 so setNextState moves on to the next mode.
			if ((recBuffer[ix+3] & 0x01) == 0)
				mSpPidChunk = 7;
		}
		List<Short> presentPids = new ArrayList<Short>();
		// Each mask entry i is read from bit 7 downward as PIDs i*8+1 to i*8+8; a value of 0xBE in
		// entry 0 gives 1, 3, 4, 5, 6 and 7, and bit 7 of entry 4 gives PID 33 (0x21). The shifts
		// consume the mask.
		for (int i = 0; i < 32; i++) {
			for (int j = 1; j < 9; j++) {
				if ((mMaskBuffer[i] & 0x80) > 0)
					presentPids.add((short)(i*8 + j));
				mMaskBuffer[i] = (short)(mMaskBuffer[i] << 1);
			}			
		}
		for (int ix2 = 0; ix2 < presentPids.size(); ix2++) {
			short pidMCU = presentPids.get(ix2);
			String pidStr = String.format("%02X %02X", mSpMode, pidMCU);
			String msg = String.format("pid supported: %s", pidStr);
			Log.d("OBDService", msg);
			if (mPidDic.get(pidStr) == null) {
				Object pid = new Object();
				mPidDic.put(pidStr, pid);
			}
		}		
	}
	
	/**
	 * Handles discovery replies, then advances and sends the next query.
	 */
	private void processSupportedPids(byte[] recBuffer, int bufLen) {
		if (mSpState == 0) {
			boolean hasMoreAppendix = false;
			// 0xFF followed by 0xFF or 0xFE at bytes 3 and 4 is taken as a negative reply and ends
			// this mode.
			if (bufLen >= 6 && recBuffer[3] == (byte)0xFF && (recBuffer[4] == (byte)0xFF || recBuffer[4] == (byte)0xFE))
				hasMoreAppendix = true;
			if (hasMoreAppendix) {
				mSpPidChunk = 7;
			} else {
				// A payload of 4 or 5 bytes (bufLen − 5) holds a single mask at index 4.
				int responseLen = bufLen - 5;
				if (responseLen == 4) {
					addPidsSupportedForMsg(recBuffer, 4, bufLen);					
				} else if (responseLen == 5) {
					addPidsSupportedForMsg(recBuffer, 4, bufLen);
				} else {
					// Longer payloads hold several masks at a 5-byte stride starting at index 4,
					// stopping before the checksum.
					int ix = 4;
					while (ix + 3 <= bufLen - 1) { //+3 -> skip 4 bytes, -1 -> remove crc
						addPidsSupportedForMsg(recBuffer, ix, bufLen);
						ix += 5;
					}
				}
			}
		} else if (mSpState == 1) {
			// Any reply to the mode 9 PID 2 query marks that PID as supported.
			if (mPidDic.get("09 02") == null) {
				Object pid = new Object();
				mPidDic.put("09 02", pid);
			}
		}
		
		setNextState();
		runState();
	}
	
	/**
	 * Shared by PreInit and TestPids: a negative reply leaves the PID unanswered, and the handler
	 * always advances to the next PID.
	 */
	private void processTestPids(byte[] recBuffer, int bufLen) {
		OBDPid pid = getCurrentPid();
		
		// Same negative-reply pattern as in processSupportedPids.
		boolean isBadResponse = bufLen >= 6 && recBuffer[3] == (byte)0xFF && (recBuffer[4] == (byte)0xFF || recBuffer[4] == (byte)0xFE);
		if (!isBadResponse) {
			setPidResponse(pid, recBuffer, bufLen);
		}
		
		setNextState();
		runState();
	}
	
	/**
	 * Decodes the reply for the slot that was sent, then advances the loop.
	 */
	private void processExecPids(byte[] recBuffer, int bufLen) {
		Object pidCommand = null;
		synchronized(mExecSync) {
			if (mPidIx < mExecCommands.size())
				pidCommand = mExecCommands.get(mPidIx);
		}
		if (pidCommand == null) return;
		if (pidCommand instanceof ArrayList<?>) {
			processPidsFromMsg(recBuffer, bufLen, (ArrayList<OBDPid>)pidCommand);
		} else {
			OBDPid pid = (OBDPid)pidCommand;
			boolean isBadResponse = bufLen >= 6 && recBuffer[3] == (byte)0xFF && (recBuffer[4] == (byte)0xFF || recBuffer[4] == (byte)0xFE);
			if (!isBadResponse) {
				setPidResponse(pid, recBuffer, bufLen);
			}
		}
		setNextState();
		runState();
	}
	
	/**
	 * Hex of bytes 3 to bufLen-3, stored as the response of the mode 9 PID 2 pre-init, then
	 * reported with an empty VIN.
	 */
	private void processVin(byte[] recBuffer, int bufLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 3; i < bufLen-2; i++) {
			sb.append(String.format("%02X", recBuffer[i]));
		}
		List<? extends OBDPid> pidList = mExec.getPidPreInits();
		for (OBDPid pid : pidList) {
			if (pid.getMode() == 9 && pid.getPid() == 2) {
				pid.setResponse(sb.toString(), null, null, null, null);
				break;
			}
		}
		mListener.onVin(this, "", mSavedCpuId, mSavedUuidString, true, null, 0);
	}
	
	/**
	 * Chooses a decoding by PID: text-style mode 9 PIDs, 32-PID range bitmasks (PID a multiple of
	 * 0x20), or plain data with A to D.
	 */
	private void setPidResponse(OBDPid pid, byte[] recBuffer, int bufLen) {
		// For mode 9 PIDs 2, 4 and 10 the payload from index 4 becomes hex text; bytes below 0x20
		// are dropped, and because Java bytes are signed, bytes of 0x80 and above are dropped too.
		if (pid.getMode() == 9 && (pid.getPid() == 2 || pid.getPid() == 4 || pid.getPid() == 10)) {
			StringBuilder sb = new StringBuilder();
			// skip control characters in the text response
			for (int i = 4; i < bufLen-1; i++) {
				if (recBuffer[i] >= 0x20) {
					sb.append(String.format("%02X", recBuffer[i]));
				}
			}
			pid.setResponse(sb.toString(), null, null, null, null);
		} else if (pid.getPid() % 0x20 == 0) {
			StringBuilder sb = new StringBuilder();
			int packedValue = 0x0;
			int bytesInPayload = bufLen - 5;
			if (bytesInPayload == 4) {
				packedValue |= (recBuffer[4] & 0xFF) << 24;
				packedValue |= (recBuffer[5] & 0xFF) << 16;
				packedValue |= (recBuffer[6] & 0xFF) << 8;
				packedValue |= (recBuffer[7] & 0xFF);
				sb.append(String.format("%02X%02X%02X%02X", (packedValue >> 24) & 0xFF, (packedValue >> 16) & 0xFF, (packedValue >> 8) & 0xFF, packedValue & 0xFF));
			} else if (bytesInPayload == 5) {
				packedValue |= (recBuffer[5] & 0xFF) << 24;
				packedValue |= (recBuffer[6] & 0xFF) << 16;
				packedValue |= (recBuffer[7] & 0xFF) << 8;
				packedValue |= (recBuffer[8] & 0xFF);
				sb.append(String.format("%02X%02X%02X%02X", (packedValue >> 24) & 0xFF, (packedValue >> 16) & 0xFF, (packedValue >> 8) & 0xFF, packedValue & 0xFF));
			} else {
				int ix = 4;
				while (ix + 3 <= bufLen - 1) {
					packedValue |= (recBuffer[ix+0] & 0xFF) << 24;
					packedValue |= (recBuffer[ix+1] & 0xFF) << 16;
					packedValue |= (recBuffer[ix+2] & 0xFF) << 8;
					packedValue |= (recBuffer[ix+3] & 0xFF);
					ix += 5;
				}
				sb.append(String.format("%02X%02X%02X%02X", (packedValue >> 24) & 0xFF, (packedValue >> 16) & 0xFF, (packedValue >> 8) & 0xFF, packedValue & 0xFF));
			}
			pid.setResponse(sb.toString(), null, null, null, null);
		} else {
			// Payload bytes 4 to bufLen-2 become hex, and A to D take bytes 4 to 7 when bufLen
			// reaches past them.
			StringBuilder sb = new StringBuilder();
			for (int i = 4; i < bufLen-1; i++) {
				sb.append(String.format("%02X", recBuffer[i]));
			}
			Integer a = bufLen > 4 ? (Integer)((int)recBuffer[4] & 0xFF) : null;
			Integer b = bufLen > 5 ? (Integer)((int)recBuffer[5] & 0xFF) : null;
			Integer c = bufLen > 6 ? (Integer)((int)recBuffer[6] & 0xFF) : null;
			Integer d = bufLen > 7 ? (Integer)((int)recBuffer[7] & 0xFF) : null;		
			pid.setResponse(sb.toString(), a, b, c, d);
		}
	}
	
	/**
	 * Hex of bytes 3 to bufLen-3 as the PID's response.
	 */
	private void setVinResponse(OBDPid pid, byte[] recBuffer, int bufLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = 3; i < bufLen-2; i++) {
			sb.append(String.format("%02X", recBuffer[i]));
		}
		pid.setResponse(sb.toString(), null, null, null, null);
	}
	
	/**
	 * Routes a complete, frame-checked reply to the handler for the current state.
	 */
	public void processMsg(byte[] recBuffer, int bufLen)
	{
		// State and PID are captured first, because the handlers advance to the next state and PID
		// before returning.
		ProtocolStateStatus origState = mProtocolState;
		OBDPid pid = getCurrentPid();
		
		switch (origState) {
		case Connecting:
			break;
		case UpgradeFirmware:
			processFirmwareMsg(recBuffer, bufLen);
			break;
		case Test:
			break;
		case GetId:
			processGetId(recBuffer, bufLen);
			break;
		case SupportedPids:
			processSupportedPids(recBuffer, bufLen);
			break;
		case PreInit:
			processTestPids(recBuffer, bufLen);
			break;
		case TestPids:
			processTestPids(recBuffer, bufLen);
			break;
		case InitDone:
			break;
		case ExecPids:
			processExecPids(recBuffer, bufLen);
			break;
		case ReadTravel:
			processTravelMsg(recBuffer, bufLen);
			break;
		case ExecDelay:
			break;
		case ExecDone:
			break;
		case ExecIdle:
			break;
		case Aborted:
			break;
		default:
			break;			
		}

		// When the PID just answered in PreInit was mode 9 PID 2, its response becomes the saved
		// VIN and is reported.
		if (origState == ProtocolStateStatus.PreInit && pid.getMode() == 9 && pid.getPid() == 2) {
			mSavedVin = pid.getResponse();
			if (mListener != null)
				mListener.onVin(this, mSavedVin, mSavedCpuId, mSavedUuidString, true, null, 0);
		}
	}
	
	/**
	 * Only FwInit and FwEndUpload advance on send confirmation, because no reply is awaited for
	 * them; an unsent frame is left to the timeout.
	 */
	@Override
	protected void dataSent(boolean sent) {
		if (!sent) return;
		
		if (mProtocolState == ProtocolStateStatus.UpgradeFirmware) {
			switch (mFwState) {
			case FwInit:
				runNextFirmwareState();
				break;
			case FwStartUpload:
				break;
			case FwUpload:
				break;
			case FwEndUpload:
				runNextFirmwareState();
				break;
			case FwCheck:
				break;
			default:
				break;			
			}
		}
		
	}
	
	/**
	 * Reassembles fragments into one frame, whose length is byte 2 + 4, checks the marker and the
	 * frame number, and passes a good frame to processMsg.
	 */
	@Override
	protected void processInData(byte[] inBuffer, int inLength) {
		// A chunk with an impossible length discards everything buffered.
		if (inLength < 0 || inLength > MAX_DATA_SIZE || inLength > inBuffer.length) {
			mXtPacketLength = 0;
			mXtCount = 0;
			return;
		}
		// Discarding first keeps the copy below inside mXtBuffer.
		if (mXtCount + inLength > MAX_DATA_SIZE) {
			mXtPacketLength = 0;
			mXtCount = 0;
		}
		if (mXtCount == 0) {
			if (inLength < 3) {
				// too small packet
			} else if (inBuffer[0] != 0x55) {
			
			}
		}
		for (int i = 0; i < inLength; i++) {
			mXtBuffer[mXtCount + i] = inBuffer[i];
		}
		// The length comes from the first fragment; a length byte of 5 means 9 bytes, so fragments
		// of 5 and then 4 bytes complete the frame.
		if (mXtCount == 0)
			mXtPacketLength = (mXtBuffer[2] & 0xFF) + 4;
		mXtCount += inLength;
		// Wait for more fragments until the expected length is reached.
		if (mXtCount < mXtPacketLength)
			return;
		int dataType = 0;
		// A reply must start with 0xAA and echo the current frame number; otherwise it is dropped
		// and the pending timeout handles recovery.
		if ((mXtBuffer[0] & 0xFF) == 0xAA && (mXtBuffer[1] & 0xFF) == (mFrameNumber & 0xFF)) {
			dataType = 1;
		}
		if (dataType == 0) {
			String msg = String.format("xtBuffer went wrong, xtBuffer[0]=%d [1]=%d", mXtBuffer[0], mXtBuffer[1]);
			Log.i("OBDService", msg);
			mLogService.logFile("xtBuffer went wrong", true);
			mXtPacketLength = 0;
			mXtCount = 0;
		} else {
			processMsg(mXtBuffer, mXtPacketLength);
			mXtPacketLength = 0;
			mXtCount = 0;
		}
	}

	/**
	 * Order matters: notifyState reports ordinals as progress, and commandTimeout treats every
	 * state before InitDone as part of initialisation.
	 */
	private enum ProtocolStateStatus {
		Connecting,
		UpgradeFirmware,
		Test,
		GetId,
		SupportedPids,
		PreInit,
		TestPids,
		InitDone,
		ExecPids,
		ReadTravel,
		ExecDelay,
		ExecDone,
		ExecIdle,
		Aborted;

		/**
		 * Out-of-range values map to Connecting.
		 */
		public static ProtocolStateStatus valueOf(int value) {
			ProtocolStateStatus[] states = values();
			if (value >= 0 && value < states.length)
				return states[value];
			return Connecting;
		}
	}
}
