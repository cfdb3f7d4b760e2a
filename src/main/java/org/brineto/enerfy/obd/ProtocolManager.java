package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.brineto.enerfy.EnerfyApp;

/**
 * Base class of the OBD protocol managers, driven by the events of a NetworkManager.
 */
public abstract class ProtocolManager {
    /** Maximum number of retries of an OBD command */
    protected static final int MAX_RETRY_COUNT = 3;
    /**
     * Handler message code for the timed send of the current PID command.
     */
    protected static final int MSG_SEND_TIMER = 1;
    /** Tag of log messages about OBD */
    protected static final String TAG = "OBDService";

    protected class ScheduleResult {
        public boolean result;
        public int interval;

        public ScheduleResult(boolean result, int interval) {
            this.result = result;
            this.interval = interval;
        }
    }

    /** Maximum number of PIDs for each protocol. */
    protected static final int[] MAX_PID_COUNT = new int[] { 0,
        0xFF,
        0x10,
        0x10,
        0x10,
        0x10,
        0x10,
        0x10,
        0x10,
        0x10 };

    /** Listener for the events of the OBD client. */
    public interface ProtocolListener {
        /**
         * When the control unit is connected,
         * raised by the listener of NetworkListener
         *
         * @param manager    The current manager
         * @param type       The network type of the current manager
         * @param device     The argument of the connect event
         */
        void onConnect(ProtocolManager manager, DeviceItem.NetworkType type, DeviceItem device);

        /**
         * When the connection failed,
         * raised by the listener of NetworkListener
         *
         * @param manager    The current manager
         * @param type       The network type of the current manager
         * @param ex         The exception of the connect failed method
         */
        void onConnectFailed(ProtocolManager manager, DeviceItem.NetworkType type, Exception ex);

        /**
         * When the connection is temporarily down,
         * raised when a protocol is started
         *
         * @param manager    The current manager
         * @param type       The network type of the current manager
         */
        void onTemporaryDown(ProtocolManager manager, DeviceItem.NetworkType type);

        /**
         * When the connection is permanently down,
         * raised by the listener of NetworkListener
         *
         * @param manager    The current manager
         * @param type       The network type of the current manager
         */
        void onLostContact(ProtocolManager manager, DeviceItem.NetworkType type);

        /**
         * When a new SampleItem is generated,
         * raised by collectPids
         *
         * @param manager    The current manager
         * @param sample     The new SampleItem
         */
        void onSample(ProtocolManager manager, SampleItem sample);

        /**
         * Called when the network and/or protocol manager state changed,
         * raised by the listener of NetworkListener
         *
         * @param manager        The current manager
         * @param type           The network type of the current manager
         * @param device         The observed device
         * @param nStateDesc     The current network state description
         * @param nStep          The current step from the initialization of the network
         * @param nMaxStep       Maximum step of the network for current phase
         * @param pType          The current protocol
         * @param ecuIx          The number of the ECU protocol
         * @param pStateDesc     The current protocol state description
         * @param pStep          The current step from the initialization of the protocol
         * @param pMaxStep       Maximum step of the protocol for current phase
         */
        void onStateChange(ProtocolManager manager, DeviceItem.NetworkType type, DeviceItem device, String nStateDesc, short nStep, short nMaxStep,
                DeviceItem.ProtocolType pType, short ecuIx, String pStateDesc, short pStep, short pMaxStep);

        /**
         * When the VIN is received,
         * raised by the manager
         *
         * @param manager               The current manager
         * @param vin                   The VIN (received)
         * @param scanSerialNo          The serial number of the device
         * @param uuid                  The address of the device
         * @param boxRemoved            If the box had to be initialized again
         * @param travels               The travels read from the device, or null
         * @param step                  What the mini device reports: 2 its id, 3 an electric car, 4 travels; else 0
         */
        void onVin(ProtocolManager manager, String vin, String scanSerialNo, String uuid, boolean boxRemoved, JSONArray travels, int step);

        /**
         * Detect if the device is in an electric car
         *
         * @param manager           The current protocol manager
         * @param scanSerialNo      The serial number of the device
         * @param uuid              The address of the device
         * @return                  1 for an electric car, else 0
         */
        public abstract int isElectricCheck(ProtocolManager manager, String scanSerialNo, String uuid);
    }

    /** The progression state of the protocol */
    public enum ProtocolPhase { None, PreInit, Test, Exec }

    /** The current state of the protocol */
    public enum ProtocolStatus { None, AllSuccess, AllFailed, SomeSuccess }

    /** The Listener for ProtocolListener. */
    protected ProtocolListener mListener;
    /** Application context to ensure context sharing. */
    protected Context mContext;
    /** Instance of EnerfyApp. */
    protected EnerfyApp mApp;
    /** OBD protocol type */
    protected DeviceItem.ProtocolType mObdPclType;
    /** Instance of OBDLogService. */
    protected OBDLogService mLogService;
    /** Instance of Network Manager. */
    protected NetworkManager mNetwork;
    /** OBD network type */
    protected DeviceItem.NetworkType mNetworkType;
    /** The handler on which the listener callbacks are posted. */
    private Handler mCallbackHandler;
    /** The timeout of the OBD device in milliseconds */
    protected int mObdTimeout;
    /** The drive mode */
    protected int mDriveMode;
    /** Operation phase of the protocol */
    protected ProtocolPhase mExecPhase;
    /** Phase operation result */
    protected ProtocolStatus mPhaseResult;
    /** OBD commands to execute */
    protected OBDExecution mExec;
    /** OBD command head executing */
    protected int mHeadIx;
    /** OBD command pid executing */
    protected int mPidIx;
    /** The last time the sending data. */
    protected Date mLastSendTime;
    /** Time of the last state evaluation. */
    protected Date mLastStateTime;
    /** The time the protocol was started. */
    protected Date mStartInitTime;
    /** A response is awaited */
    protected boolean mResponsePending;
    /** The protocol started the streaming mode with the vehicle */
    protected boolean mStreamingData;
    /** VIN. */
    protected String mVin;
    /** The device was used for connection. */
    protected DeviceItem mLastDevice;
    /** UUID string of the last connected device. */
    protected String mSavedUuidString;
    /** Seconds since boot when the connection was made, 0 when not connected */
    protected double mConnectTime;
    /** State of the NetworkListener from the last state evaluation. */
    protected short mLastNState;
    /** State description of the NetworkListener from the last state evaluation. */
    protected String mLastNStateDesc;
    /** Network reconnect phase current step number */
    protected short mLastNetStep;
    /** Network reconnect phase current max step */
    protected short mLastMaxNetStep;
    /** The state of the protocol from the last state evaluation. */
    protected short mLastPState;
    /** State description of the protocol from the last state evaluation. */
    protected String mLastPStateDesc;
    /** Protocol reconnect phase current step number */
    protected short mLastPclStep;
    /** Protocol reconnect phase current max step */
    protected short mLastMaxPclStep;
    /** Number of the ECU protocol controlled by this manager. */
    protected short mEcuProtocolNo;
    /** Index of the ECU controlled by this protocol. */
    protected short mEcuProtocolIx;
    /** Is the protocol start */
    protected boolean mIsStarted = false;

    /** Listener to the events of the instance NetworkManager. */
    private NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {
        /**
         * When the control unit is connected.
         *
         * @param manager    The network manager
         * @param device     The argument of the connect event
         */
        @Override
        public void onConnect(NetworkManager manager, final DeviceItem device) {
            Log.d(TAG, String.format("NetworkListener::onConnect: %s - %s", mObdPclType.toString(), device.getProtocolType().toString()));
            // Connect events for a device of another protocol type are ignored entirely, so no
            // connect time, device, callback or protocol start happens for them.
            if (mObdPclType != device.getProtocolType()) return;

            // Division of longs, so the connect time is whole seconds since boot. The failure and
            // lost-contact paths set it back to 0 to mean not connected.
            double currentTime = SystemClock.elapsedRealtime() / 1000;
            mConnectTime = currentTime;
            mLastDevice = device;
            if (mLastDevice != null)
                mSavedUuidString = mLastDevice.getUuidString();

            // Log & Callback
            mLogService.logFile(String.format("networkListener:onConnect %s", device.getDeviceName()), true);
            // Listener callbacks are posted to mCallbackHandler rather than called here, so they
            // run on that handler's thread after this method returns.
            if (mListener != null)
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnect(ProtocolManager.this, mNetworkType, device);
                    }
                });
            // The protocol starts after the onConnect post. startPcl posts onTemporaryDown to the
            // same handler, so the listener always sees onConnect first.
            startPcl(device);
        }

        /**
         * When the connection failed.
         *
         * @param manager   The network manager
         * @param ex        The exception of the connect failed method
         */
        @Override
        public void onConnectFailed(NetworkManager manager, final Exception ex) {
            mLogService.logFile(String.format("networkListener:onConnectFailed %s", ex.toString()), true);
            mConnectTime = 0;
            if (mListener != null)
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnectFailed(ProtocolManager.this, mNetworkType, ex);
                    }
                });
        }

        /**
         * When the connection is permanently down.
         *
         * @param manager   The network manager
         * @param e         The exception of the lost connection
         */
        @Override
        public void onLostContact(NetworkManager manager, Exception e) {
            mLogService.logFile(String.format("networkListener:onLostContact %s", e.toString()), true);
            mConnectTime = 0;
            if (mListener != null)
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onLostContact(ProtocolManager.this, mNetworkType);
                    }
                });
            // Runs after the lost-contact callback is posted. In this class stopPcl does nothing;
            // subclasses give it its effect.
            stopPcl();
        }

        /**
         * When a debug message is received in the Network Manager.
         *
         * @param manager   The network manager
         * @param message   The content of the debug message
         */
        @Override
        public void onDebugMessage(NetworkManager manager, String message) {
            mLogService.logFile(message, true);
        }

        /**
         * Called when the network and/or protocol manager state changed.
         *
         * @param type       The network type of the network manager
         * @param device     The observed device item for the current NetworkListener
         */
        @Override
        public void onStateChange(NetworkManager manager, final DeviceItem.NetworkType type, final DeviceItem device,
                                  final String stateDesc, final short step, final short maxStep) {
            // The network state is cached so it can be reported together with the protocol state.
            mLastNStateDesc = stateDesc;
            mLastNetStep = step;
            mLastMaxNetStep = maxStep;

            if (mListener != null)
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the cached fields when it runs, not when it was
                        // posted. If a newer change arrives first, both posts report the newer
                        // values.
                        mListener.onStateChange(ProtocolManager.this, mNetworkType, device, mLastNStateDesc, mLastNetStep, mLastMaxNetStep,
                                mObdPclType, mEcuProtocolNo, mLastPStateDesc, mLastPclStep, mLastMaxPclStep);
                    }
                });
        }

        /**
         * Receiving of the port data helper function.
         */
        @Override
        public void onReceive(NetworkManager manager, byte[] buffer, int len) {
            processInData(buffer, len);
        }

        /**
         * It has sent data to the port helper function.
         */
        @Override
        public void onSent(NetworkManager manager, boolean success) {
            dataSent(success);
        }
    };

    /**
     * Base constructor of the protocol managers.
     *
     * @param context        Application context to ensure context sharing
     * @param networkManager Instance of Network Manager
     * @param logService     Instance of OBDLogService
     * @param drvMode        The drive mode
     * @param exec           OBD commands to execute (unless overwritten later)
     * @param handler        The handler on which the listener callbacks are posted
     */
    public ProtocolManager(Context context, NetworkManager networkManager, OBDLogService logService,
                           int drvMode, OBDExecution exec, Handler handler) {
        // Only the application context is kept, so the manager never holds on to a shorter-lived
        // context passed in.
        mContext = context.getApplicationContext();

        mApp = EnerfyApp.getSingleton(mContext);

        // onConnect compares this with the device's protocol type, so a subclass for another
        // protocol must set its own type or every connect is ignored.
        mObdPclType = DeviceItem.ProtocolType.OBD2;

        mLogService = logService;
        mNetwork = networkManager;
        mNetworkType = networkManager.getNetworkType();
        mCallbackHandler = handler;
        // Default in milliseconds, replaced by the device's own timeout in startPcl.
        mObdTimeout = 2000;
        mDriveMode = drvMode;
        mExecPhase = ProtocolPhase.None;
        mPhaseResult = ProtocolStatus.None;
        mExec = exec;
        mHeadIx = 0;
        mPidIx = 0;
        // Set to now so that delay calculations are valid before the first send.
        mLastSendTime = new Date();
        mLastStateTime = new Date();
        mStartInitTime = new Date();
        mResponsePending = false;
        mStreamingData = false;
        mVin = "";
        mLastDevice = null;
        mLastNState = 0;
        mLastNStateDesc = "";
        mLastNetStep = 0;
        mLastMaxNetStep = 0;
        mLastPState = 0;
        mLastPStateDesc = "";
        mLastPclStep = 0;
        mLastMaxPclStep = 0;
    }

    /** Get the protocol type */
    public DeviceItem.ProtocolType getObdProtocolType() {
        return mObdPclType;
    }

    /**
     * Registers the listener of the protocol events.
     *
     * @param listener The listener to register
     */
    public void setProtocolListener(ProtocolListener listener) {
        mListener = listener;
    }

    /** Gets the OBD commands to execute. */
    public OBDExecution getExec() {
        return mExec;
    }

    /**
     * Set the executed OBD commands, only while no phase runs.
     *
     * @param exec The OBD command set to run
     */
    public void setExec(OBDExecution exec) {
        // A new command set is only taken while no phase runs, because a running phase indexes
        // into the current lists. Otherwise the call is silently dropped.
        if (mExecPhase == ProtocolPhase.None) {
            mExec     = exec;
            mHeadIx = 0;
        }
    }

    /** Gets the OBD command head is running. */
    public PidHead getHead() {
        // mHeadIx is chosen by selectPidHead and reset to 0 by setExec.
        if (mExec != null)
            return mExec.getPidHeads().get(mHeadIx);
        return null;
    }

    /**
     * Message handler class.
     * Handles the send timer messages.
     */
    private class MsgHandler implements Handler.Callback {
        /**
         * OBD commands transmit timed.
         */
        private void sendTimer() {
            OBDPid pid = getCurrentPid();
            // Null when the phase has ended or the index ran past the list. The send timer then
            // stops without sending.
            if (pid == null) {
                Log.d(TAG, "[BUG]");
                return;
            }

            sendCommand(pid);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TIMER:
                    sendTimer();
                    return true;
            }

            return false;
        }
    }

    /** Calls the appropriate method depending on the event of the incoming message. */
    private Handler mMsgHandler;

    /** Starts the protocol manager. */
    public void start() {
        mLogService.logFile(String.format("Start manager %s", getClass().getSimpleName()), true);

        // The handler is created on the first start and kept across restarts. It binds to the
        // Looper of the thread calling start, so that thread needs a Looper and all timed sends
        // run on it.
        if (mMsgHandler == null)
            mMsgHandler = new Handler(new MsgHandler());

        // Add listener & start
        mNetwork.addNetworkListener(mNetworkListener);
        mNetwork.start();
    }

    /** Stop the protocol manager. */
    public void stop(boolean terminating) {
        mLogService.logFile(String.format("Stop manager %s", getClass().getSimpleName()), true);
        // The pending send is cancelled first, so no command goes out after stop.
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
        mNetwork.removeNetworkListener(mNetworkListener);

        mNetwork.stop(terminating);
    }

    /**
     * Starts a protocol.
     *
     * @param device Network device used for operation
     */
    protected void startPcl(final DeviceItem device) {
        mObdTimeout = device.getObdTimeout();

        if (mListener != null)
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
            mListener.onTemporaryDown(ProtocolManager.this, mNetworkType);
            }
        });

        // Phase state is reset and any pending send is dropped, so a command scheduled for the
        // previous connection never fires on the new one.
        mStartInitTime = new Date();
        mResponsePending = false;
        mExecPhase = ProtocolPhase.None;
        mPhaseResult = ProtocolStatus.None;
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
    }

    /** Stops a protocol */
    protected void stopPcl() {
    }

    /** Gets the OBD command Pid list running */
    protected List<? extends OBDPid> getCurrentPids() {
        // PreInit and Test use the shared lists, and Exec uses the PIDs of the selected head. The
        // result is null in phase None or when there is no head.
        if (mExecPhase == ProtocolPhase.PreInit)
            return mExec.getPidPreInits();
        else if (mExecPhase == ProtocolPhase.Test)
            return mExec.getPidTests();
        else if (mExecPhase == ProtocolPhase.Exec) {
            PidHead head = getHead();
            if (head != null)
                return head.getPids();
        }
        return null;
    }

    /** Return the current running OBD command Pid */
    protected OBDPid getCurrentPid() {
        List<? extends OBDPid> pids = getCurrentPids();
        // Null once mPidIx passes the end of the list, which is how a finished phase shows.
        if (pids != null && mPidIx < pids.size())
            return pids.get(mPidIx);
        return null;
    }

    /** Sends an OBD command. */
    protected void sendCommand(OBDPid pid) {
        // Overrides should call this or set mLastSendTime themselves, because scheduleNextCommand
        // measures the next delay from it.
        mLastSendTime = new Date();
    }

    /** Calculated sends the next command time. */
    protected boolean scheduleNextCommand() {
        OBDPid pid = getCurrentPid();
        if (pid == null) return false;

        // A PID advances on a good response, or once its try index reaches the try count. For
        // example, with try index 0 and try count 3, the third failure moves on.
        boolean nextPid = pid.getGoodResponse();

        // Retry until the try count is used up, then skip
        if (!nextPid) {
            pid.setTryIx(pid.getTryIx() + 1);
            if (pid.getTryIx() >= pid.getTryCount())
                nextPid = true;
        }

        if (nextPid)
            mPidIx++;

        // This may end the phase when the index has passed the last PID. Then no timer is set and
        // false is returned.
        checkPhaseDone();
        if (mExecPhase == ProtocolPhase.None)
            return false;

        // Calculated send delay time
        int interval = 20;
        if (nextPid) {
            long currentTime = new Date().getTime();
            long delta = currentTime - mLastSendTime.getTime();
            interval = (int) (pid.getDelay() - delta);
            if (interval < 0)
                interval = 0;
        }

        // Set the timed to the handler
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(MSG_SEND_TIMER, interval);
        return true;
    }

    /** Hybrid Simulator (can used for test) */
    private boolean simulateHybridVehicle() {
        final int HYBRID_FAIL_TIME = 5000;
        Date currentTime = new Date();
        if (mHybridStartTime == null)
            mHybridStartTime  = currentTime;

        Calendar limitTime = Calendar.getInstance();
        limitTime.setTime(mHybridStartTime);
        limitTime.add(Calendar.MILLISECOND, HYBRID_FAIL_TIME);
        if (currentTime.getTime() > limitTime.getTime().getTime()) {
            mHybridFailMode = !mHybridFailMode;
            mHybridStartTime   = currentTime;
        }

        return !mHybridFailMode;
    }
    private Date mHybridStartTime;
    private boolean mHybridFailMode;

    /**
     * Receiving of the port data in the protocol manager.
     *
     * @param inData  The received bytes
     * @param len     Number of received bytes
     */
    protected abstract void processInData(byte[] inData, int len);

    /**
     * Actions after the data has been sent to the port.
     *
     * @param sent  Whether to send data successfully
     */
    protected abstract void dataSent(boolean sent);

    /** Collect PIDs from the current head into a sample */
    protected void collectPids() {
        PidHead head = getHead();
        List<PidBody> Body;
        if (head != null)
            Body = head.getPids();
        else
            Body = null;

        Date currentTime = new Date();
        SampleItem newSample = new SampleItem(currentTime);
        boolean hasData = false;

        // Slot i of the sample holds the i-th PID of the head. SampleItem has 10 slots, so PIDs
        // from index 10 on only count for RPM and speed.
        for (int i = 0; i < Body.size(); i++) {
            PidBody pidBody = Body.get(i);
            Integer val = pidBody.calcResponse();
            // A null value means no usable response. The sample is posted only if at least one PID
            // has a value.
            if (val != null) {
                hasData = true;
            }

            newSample.setPidValue(val, i);
            // Mode 01 PID 0x0C is stored as RPM and 0x0D as speed, even when the value is null.
            if (pidBody.getMode() == 0x01 && pidBody.getPid() == 0x0C)
                newSample.setRpm(val);
            if (pidBody.getMode() == 0x01 && pidBody.getPid() == 0x0D)
                newSample.setSpeed(val);
        }

        if (mListener != null && hasData)
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onSample(ProtocolManager.this, newSample);
                }
            });
    }

    /** Reset the current phase */
    protected void resetPhase() {
        Log.d(TAG, String.format("New phase: %d", ProtocolPhase.None.ordinal()));
        // Leaves mPhaseResult and any pending send timer untouched.
        mExecPhase = ProtocolPhase.None;
        mPidIx = 0;
    }

    /** Starts the given phase */
    protected void startPhase(ProtocolPhase phase) {
        // Asking for the running phase again does nothing, so its PIDs and index are not reset.
        if (phase == mExecPhase)
            return;

        Log.d(TAG, String.format("!!New phase: %d", phase.ordinal()));
        mLogService.logFile(String.format("protocolManager:startPhase %d", phase.ordinal()), false);

        mExecPhase = phase;
        mPidIx = 0;
        // The phase is checked at once. With no list (no head, for Exec) it ends here through
        // phaseDone(AllFailed), and an empty list ends it as AllSuccess. In both cases nothing is
        // reset or scheduled.
        checkPhaseDone();

        if (mExecPhase == ProtocolPhase.None)
            return;

        List<? extends OBDPid> pids = getCurrentPids();
        // Every PID is reset before the first send, which comes 50 ms later on the message
        // handler.
        for (OBDPid pid : pids)
            pid.reset();

        mMsgHandler.removeMessages(MSG_SEND_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(MSG_SEND_TIMER, 50);
    }

    /** Checks whether the current phase is done and stores its result. */
    protected void checkPhaseDone() {
        // Only the missing-list path calls phaseDone. A normal end stores the result in
        // mPhaseResult and calls nothing.
        List<? extends OBDPid> pids = getCurrentPids();
        if (pids == null) {
            mPidIx = 0;
            mExecPhase = ProtocolPhase.None;
            phaseDone(ProtocolStatus.AllFailed);
            return;
        }
        // PIDs are still left to send.
        if (mPidIx < pids.size())
            return;

        // Analyze the transmitted command
        boolean allGood = true, allBad = true;
        for (OBDPid pid : pids) {
            if (pid.getGoodResponse())
                allBad = false;
            else
                allGood = false;
        }

        ProtocolStatus result = ProtocolStatus.SomeSuccess;
        // An empty list leaves both flags true and counts as AllSuccess, because allGood is tested
        // first.
        if (allGood)
            result = ProtocolStatus.AllSuccess;
        else if (allBad)
            result = ProtocolStatus.AllFailed;

        mPidIx = 0;
        mExecPhase = ProtocolPhase.None;
        mPhaseResult = result;
    }

    /** Called when a phase ends without PIDs to run. */
    protected void phaseDone(ProtocolStatus status) {}

    /** Select the OBD command heads */
    protected boolean selectPidHead() {
        boolean result = true;
        for (PidPreInit pid : mExec.getPidPreInits()) {
            // When pre-init PID mode 01 / 0x51 answered with a value from 0x11 to 0x16, an
            // unanswered 0x0C test is marked good with value 0, so heads needing its bit can still
            // match. A null value counts as 0 and does not trigger this.
            if (pid.getMode() == 0x01 && pid.getPid() == 0x51 && pid.getGoodResponse()) {
                Integer val;
                Object valObj = pid.calcResponse();
                if (valObj != null)
                    val = (Integer)valObj;
                else
                    val = 0;
                if (val.intValue() >= 0x11 && val.intValue() <= 0x16) {
                    // Treat an unanswered RPM test as answered with zero
                    for (PidTest test : mExec.getPidTests()) {
                        if (test.getMode() == 0x01 && test.getPid() == 0x0C && !test.getGoodResponse())
                            test.setResponse("0000", Integer.valueOf(0), Integer.valueOf(0), null, null);
                    }
                }
            }
        }

        // Checks all tests
        int bitMap = 0;
        // The bits of all passing tests are OR'ed together. For example, passing tests with bits
        // 0x1 and 0x4 give 0x5.
        for (PidTest test : mExec.getPidTests()) {
            if (test.getGoodResponse())
                bitMap |= test.getBit();
        }

        // Select the first matching head
        mHeadIx = 0;
        for (int i = 0; i < mExec.getPidHeads().size(); i++) {
            PidHead head = mExec.getPidHeads().get(i);
            // A head matches when every bit it needs has passed. With 0x5, a bitmap of 0x4 or 0
            // matches and 0x6 does not. The list order sets the priority.
            if ((head.getBitmap() & bitMap) == head.getBitmap()) {
                mHeadIx = i;
                return result;
            }
        }
        // With no match, mHeadIx stays 0 and false is returned.
        result = false;
        return result;
    }

    protected void notifyState() {}
}
