/*
 * Speaks a byte-framed OBD request protocol to an adapter through the network layer, driving a
 * state machine on top of the base class's command scheduling. Outgoing requests are wrapped in
 * 0x7F-delimited frames with escaping and a checksum, and a 2-second handler timer advances the
 * machine when no reply comes. Incoming bytes are buffered across reads in processInData,
 * de-escaped, reassembled from single or multi-part frames and passed to msgReceived, which stores
 * the reply on the current PID and moves on. States run from Connecting through PreInit and
 * TestPids, then loop in ExecPids, with later changes made through setProtocolState so listeners
 * are told. start must run before any timer-using method, since it creates the handler.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class ProtocolGoPoint extends ProtocolManager {

    // variable declarations
    private static final int PCL_COMMAND_TIMEOUT_MS = 2000;

    protected static final int MSG_TIMEOUT_TIMER = 10;           // message code
    protected static final int MSG_POSTPONE_TIMER = 11;          // message code
    private final int HEADER_LENGTH = 3;
    private final int BLOCK_LENGTH = 11;

    /**
     * Escape byte: a payload or checksum byte equal to DLE or PACK is sent as DLE followed by the
     * byte XOR 0x20, so 0x7F becomes 7D 5F and 0x7D becomes 7D 5D.
     */
    private static final byte DLE = 0x7D;
    /**
     * Frame delimiter written before and after each outgoing frame; on input it marks where a
     * buffered frame ends.
     */
    private static final byte PACK = 0x7F;

    /**
     * Request layout shared with getPidCommand: bytes 07 DF, then 02, then mode and PID.
     */
    private static final byte[] PID_SUPPORT_01_20 = new byte[]{0x07, (byte)0xDF, 0x02, 0x01, 0x00};
    private static final byte[] PID_RPM = new byte[]{0x07, (byte)0xDF, 0x02, 0x01, 0x0C};
    private static final byte[] PID_SPEED = new byte[]{0x07, (byte)0xDF, 0x02, 0x01, 0x0D};
    private static final byte[] PID_MAF = new byte[]{0x07, (byte)0xDF, 0x02, 0x01, 0x10};
    private static final byte[] PID_THROTTLE = new byte[]{0x07, (byte)0xDF, 0x02, 0x01, 0x11};
    private static final byte[] PID_VIN = new byte[]{0x07, (byte)0xDF, 0x02, 0x09, 0x02};

    /**
     * mNextState holds only the target of a postponed transition, read when MSG_POSTPONE_TIMER
     * fires.
     */
    private ProtocolStateStatus mProtocolState, mNextState;

    // message handler for asynchronous execution
    private Handler mMsgHandler;

    /**
     * Bytes of the current incoming frame, kept between processInData calls so a frame split over
     * several reads is joined.
     */
    private ByteArrayOutputStream mInData;
    /**
     * Payload being reassembled from a first frame plus consecutive frames; mMsgLen is its
     * expected total taken from the first frame.
     */
    private ByteArrayOutputStream mInMessage;
    private int mMsgLen;

    private enum ProtocolStateStatus {
        Connecting,
        PreInit,
        TestPids,
        InitDone,
        ExecPids,
        ExecIdle,
        ExecDelay,
        ExecDone;

        // falls back to Connecting for out-of-range values
        public static ProtocolStateStatus valueOf(int idx) {
            // For example valueOf(4) gives ExecPids, while valueOf(-1) or valueOf(8) gives
            // Connecting.
            ProtocolStateStatus[] states = values();
            if (idx >= 0 && idx < states.length) {
                return states[idx];
            }
            return Connecting;
        }
    }

    // define member methods
    public ProtocolGoPoint(Context ctx, NetworkManager net, OBDLogService service, int drvMode, OBDExecution executor, Handler handler) {
        super(ctx, net, service, drvMode, executor, handler);
        mObdPclType = DeviceItem.ProtocolType.GoPoint;
        mInData = null;
        mInMessage = null;
        mMsgLen = 0;
    }

    /**
     * Gives the PID byte of the command in progress, or 0 when there is none; used for the status
     * text.
     */
    private byte getCurrentPidValue() {
        byte pidVal = 0;
        OBDPid pid = getCurrentPid();
        if (pid != null) {
            pidVal = pid.getPid();
        }
        return pidVal;
    }

    /**
     * PreInit and TestPids produce the same text, so listeners tell them apart only by the step
     * number from notifyState.
     */
    public String translateState(ProtocolStateStatus phase) {
        String desc;
        byte pid = getCurrentPidValue();
        switch (phase) {
            case Connecting:
                desc = "Connecting";
                break;
            case PreInit:
                desc = String.format("Verifying %02X", pid);
                break;
            case TestPids:
                desc = String.format("Verifying %02X", pid);
                break;
            case InitDone:
                desc = "Init done";
                break;
            case ExecPids:
                desc = String.format("Exec %02X", pid);
                break;
            case ExecDelay:
                desc = "Exec delay";
                break;
            case ExecDone:
                desc = "Exec done";
                break;
            case ExecIdle:
                desc = "Exec idle";
                break;
            default:
                desc = String.format("Unknown %d", phase);
                break;
        }
        return desc;
    }

    public void start() {
        // A second start while running is ignored. The handler is created once and reused across
        // restarts; Handler(Callback) binds to the calling thread's Looper, so that thread must
        // have one.
        if (mIsStarted) return;
        super.start();
        mIsStarted = true;
        mProtocolState = ProtocolStateStatus.Connecting;
        if (mMsgHandler == null)
            mMsgHandler = new Handler(new MsgHandler());
    }

    public void stop(boolean disconnect) {
        super.stop(disconnect);
        mIsStarted = false;
        // Cancelling both timers keeps a pending timeout or postponed step from driving the state
        // machine after stop.
        mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
        mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
    }

    private void resetConnection() {
        // Dropping to Connecting also makes commandTimeout ignore later timeouts; the network
        // layer is then asked to reconnect.
        setProtocolState(ProtocolStateStatus.Connecting);
        mNetwork.soonReconnect();
    }

    protected void startPcl(DeviceItem dev) {
        super.startPcl(dev);

        // Enters PreInit and starts its phase at once; later steps are driven by replies or
        // timeouts.
        runNextState(ProtocolStateStatus.PreInit);
    }

    protected void stopPcl() {
        super.stopPcl();
        setProtocolState(ProtocolStateStatus.Connecting);
    }

    byte[] getPidCommand(OBDPid pid) {
        // A fresh array each call leaves the shared constants untouched; only mode and PID vary,
        // e.g. mode 01 and PID 0D gives 07 DF 02 01 0D.
        byte[] cmnd = new byte[]{0x07, (byte)0xDF, 0x02, 0x01, 0x0C};
        cmnd[3] = pid.getMode();
        cmnd[4] = pid.getPid();
        return cmnd;
    }

    protected boolean scheduleNextCommand() {
        return super.scheduleNextCommand();
    }

    protected void sendCommand(OBDPid pid) {
        super.sendCommand(pid);
        sendCommandData(getPidCommand(pid));
    }

    /**
     * Frame layout: PACK, length, escaped data, escaped checksum, PACK. The length byte itself is
     * written unescaped.
     */
    private void sendAndroidCommandData(byte[] data, int len) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean dle;
        int sum;

        // insert header
        baos.write(PACK);

        // insert length
        baos.write(len);

        // insert data
        for (int chr = 0; chr < len; ++chr) {
            dle = false;
            byte item = data[chr];
            switch (item) {
                case PACK:
                    dle = true;
                    break;
                case DLE:
                    dle = true;
                    break;
                default:
                    break;
            }
            if (dle) {
                baos.write(DLE);
                item ^= 0x20;
            }
            baos.write(item);
        }

        // insert checksum
        sum = len;
        for (int chr=0; chr<len; ++chr) {
            sum += data[chr];
        }
        sum &= 0xFF;
        dle = false;
        switch (sum) {
            case PACK:
                dle = true;
                break;
            case DLE:
                dle = true;
                break;
            default:
                break;
        }
        if (dle) {
            baos.write(DLE);
            sum ^= 0x20;
        }
        baos.write(sum);

        // insert tail
        baos.write(PACK);

        // send data, including length and checksum
        byte[] outData = baos.toByteArray();
        mNetwork.sendData(outData);
        mResponsePending = true;
    }

    public void sendCommandData(byte[] data) {
        // start a timeout timer
        mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIMER, PCL_COMMAND_TIMEOUT_MS);

        // send data
        sendAndroidCommandData(data, data.length);
        mResponsePending = true;
    }

    /**
     * Builds one char per byte from startIdx up to, not including, endIdx; the end index is the
     * first of the two.
     */
    private String asciiFromMsg(byte[] msgResp, int endIdx, int startIdx) {
        StringBuilder ascii = new StringBuilder();
        for (int idx=startIdx; idx<endIdx; ++idx) {
            ascii.append((char)(msgResp[idx] & 0xFF));
        }
        return ascii.toString();
    }

    /**
     * Values come from the bytes after mode and PID: a reply 41 0C 1A F8 gives v1 = 26 and v2 =
     * 248 with v3 and v4 null, and the text 1AF8 because the first four hex digits are cut.
     */
    private void setPidResponse(OBDPid pid, byte[] msgResp) {
        Integer v1 = null, v2 = null, v3 = null, v4 = null;

        if (msgResp.length >= 3) v1 = msgResp[2] & 0xFF;
        if (msgResp.length >= 4) v2 = msgResp[3] & 0xFF;
        if (msgResp.length >= 5) v3 = msgResp[4] & 0xFF;
        if (msgResp.length >= 6) v4 = msgResp[5] & 0xFF;

        StringBuilder resp = new StringBuilder();
        for (int idx=0; idx<msgResp.length; ++idx) {
            resp.append(String.format("%02X", msgResp[idx]));
        }
        String respStr = resp.toString()
                .substring(4);
        pid.setResponse(respStr, v1, v2, v3, v4);
    }

    private void msgReceived(byte[] data, int dataLen, byte head) {
        boolean responseOK = false;
        byte mode = 0x00, pid = 0x00;

        // obtain response properties
        OBDPid pidCommand = getCurrentPid();
        if (pidCommand != null) {
            // A positive reply echoes the request mode with 0x40 set, e.g. mode 01 expects 41.
            mode = (byte)(pidCommand.getMode() | 0x40);
            pid = pidCommand.getPid();
        }
        // A nonzero status byte still lets a matching reply advance the state, but no values are
        // stored.
        if ((head & 0x0FF) == 0x00) responseOK = true;

        // check response
        boolean nextState = false;
        switch (mProtocolState) {
            case PreInit:
            case TestPids:
            case ExecPids:
                // Replies that do not match the pending mode and PID, or arrive in another state,
                // are ignored and left to the timeout.
                if (data[0] == mode && data[1] == pid) {
                    if (responseOK) setPidResponse(pidCommand, data);
                    nextState = true;
                }
                break;
        }

        // run next state
        if (nextState) {
            runNextState();
        }
    }

    protected void processInData(byte[] data, int len) {
        // Bytes between two PACK delimiters form one frame; a PACK seen with an empty buffer, like
        // an opening delimiter, is skipped.
        if (mInData == null) mInData = new ByteArrayOutputStream();
        for (int chr=0; chr<len; ++chr) {
            // copy until end character encountered
            if (data[chr] != PACK) mInData.write(data[chr]);

            // if end character received
            if (data[chr] == PACK) {
                // if there is some data, then process it
                if (mInData.size() > 0) {
                    byte[] msg = mInData.toByteArray();
                    mInData = new ByteArrayOutputStream();

                    // de-escape data
                    byte item;
                    // De-escaping starts at index 1, dropping the first byte after the delimiter;
                    // in the result byte 0 is the status passed as head, byte 2 the payload
                    // length, and the payload starts at byte 3.
                    for (int idx=1; idx<msg.length; ++idx) {
                        item = msg[idx];
                        if (item == DLE) {
                            item = msg[++idx];
                            item ^= 0x20;
                            mInData.write(item);
                        } else {
                            mInData.write(item);
                        }
                    }
                    // re-use buffer
                    msg = mInData.toByteArray();

                    // find complete message including checksum
                    int msgLen = msg[2];
                    // A frame shorter than its stated length plus three leading bytes is left for
                    // now; a trailing checksum is not checked.
                    if (mInData.size() >= msgLen+3) {
                        // this operation may copy checksum as well, but ignore it so far
                        byte head = msg[0];

                        // An 8-byte payload is read as a segmented frame whose first byte's high
                        // nibble gives its kind and low nibble a length.
                        if (msgLen == 8) {
                            byte type = (byte)((msg[3] & 0x0F0) >> 4);
                            if (type == 0) {
                                // part 0 - single frame
                                int len1 = msg[3] & 0x00F;
                                mInMessage = new ByteArrayOutputStream();
                                mInMessage.write(msg, 4, len1);
                                msgReceived(mInMessage.toByteArray(), mInMessage.size(), head);

                            } else if (type == 0x01) {
                                // part 1 - first frame
                                mMsgLen = ((msg[3] & 0x00F) << 8) + (msg[4] & 0x0FF);
                                mInMessage = new ByteArrayOutputStream();
                                mInMessage.write(msg, 5, 6);
                                // do not forward message to processing

                            } else if (type == 0x02) {
                                // part 2 - consecutive frames
                                int len1 = Math.min(7, mMsgLen - mInMessage.size());
                                mInMessage.write(msg, 4, len1);
                                if (mInMessage.size() == mMsgLen) {
                                    msgReceived(mInMessage.toByteArray(), mInMessage.size(), head);
                                }
                            }


                        } else {
                            // Any other length carries the whole payload directly from byte 3.
                            mInMessage = new ByteArrayOutputStream();
                            mInMessage.write(msg, 3, msgLen);

                            // forward message to processing
                            msgReceived(mInMessage.toByteArray(), mInMessage.size(), head);
                        }

                        // The buffer is cleared only after a complete frame was handled.
                        mInData = new ByteArrayOutputStream();
                    }
                }
            }
        }
    }

    private void setNextState(ProtocolStateStatus nextState) {
        setProtocolState(nextState);
    }

    /**
     * Transitions happen only when scheduleNextCommand reports no further command: PreInit moves
     * to TestPids, TestPids to ExecPids if selectPidHead succeeds or back to PreInit if not, and
     * ExecPids calls collectPids and stays in ExecPids, so execution repeats. Other states are
     * left as they are.
     */
    private void setNextState() {
        switch (mProtocolState) {
            case PreInit:
                if (!scheduleNextCommand()) setNextState(ProtocolStateStatus.TestPids);
                break;
            case TestPids:
                if (!scheduleNextCommand()) {
                    if (selectPidHead()) {
                        setNextState(ProtocolStateStatus.ExecPids);
                    } else {
                        setNextState(ProtocolStateStatus.PreInit);
                    }
                }
                break;
            case ExecPids:
                if (!scheduleNextCommand()) {
                    collectPids();
                    setNextState(ProtocolStateStatus.ExecPids);
                }
                break;
        }
    }

    private void runNextState() {
        // Each step cancels the command timeout first, since a reply or the timeout itself has
        // settled the command.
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
     * Delays the move to nextState by 500 ms, cancelling the command timeout and any earlier
     * postponed move so only the latest one runs.
     */
    private void postponeNextState(ProtocolStateStatus nextState) {
        mNextState = nextState;
        mMsgHandler.removeMessages(MSG_TIMEOUT_TIMER);
        mMsgHandler.removeMessages(MSG_POSTPONE_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(MSG_POSTPONE_TIMER, 500);
    }

    private void runState() {
        mLastStateTime = new Date();

        // Only PreInit, TestPids and ExecPids start a base-class phase; other states only update
        // the time stamp.
        switch (mProtocolState) {
            case PreInit:
                startPhase(ProtocolPhase.PreInit);
                break;
            case TestPids:
                startPhase(ProtocolPhase.Test);
                break;
            case ExecPids:
                startPhase(ProtocolPhase.Exec);
                break;
        }
    }

    protected void notifyState() {
        // The step is the state's enum position against ExecPids as the last step, e.g. TestPids
        // reports 2 of 4; ExecIdle, ExecDelay and ExecDone would report 5 to 7.
        short pclStep = (short)mProtocolState.ordinal();
        short pclMaxStep = (short)ProtocolStateStatus.ExecPids.ordinal();
        mLastPclStep = pclStep;
        mLastMaxPclStep = pclMaxStep;

        mLastPStateDesc = translateState(mProtocolState);

        // invoke listener
        if (mListener != null)
            mListener.onStateChange(this, mNetworkType, mLastDevice, mLastNStateDesc, mLastNetStep, mLastMaxNetStep, mObdPclType, mEcuProtocolNo, mLastPStateDesc, mLastPclStep, mLastMaxPclStep);
    }

    /**
     * Setting the state here keeps the time stamp and listener notification in step with it; start
     * assigns Connecting directly without notifying.
     */
    private synchronized void setProtocolState(ProtocolStateStatus state) {
        mProtocolState = state;
        mLastStateTime = new Date();
        notifyState();
    }

    public void dataSent(boolean sent) {
    }

    /**
     * Runs on the handler's Looper thread; it claims only the two timer codes and returns false
     * for anything else.
     */
    private class MsgHandler implements Handler.Callback {
        private void commandTimeout() {
            // Timeouts while Connecting are ignored; in any later state a missing reply is treated
            // like a finished command.
            if (mProtocolState.ordinal() > ProtocolStateStatus.Connecting.ordinal()) {
                runNextState();
            }
        }

        private void postponeState() {
            runNextState(mNextState);
        }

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
    }
}
