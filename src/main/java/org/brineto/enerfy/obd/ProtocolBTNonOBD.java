/*
 * Runs a Bluetooth exchange without OBD on top of ProtocolManager, keeping a two-value state,
 * Connecting or Connected. start and stop wrap the base implementations and use mIsStarted, so a
 * second start is a no-op. startPcl sets Connected after the base starts the exchange, and stopPcl
 * sets Connecting after it stops. Every state change calls notifyState, which runs the base
 * notification and then forwards the base class's network and protocol fields to
 * mListener.onStateChange, if a listener is set.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

/**
 * обменник BT девайсов в режиме non-OBD
 */
public class ProtocolBTNonOBD extends ProtocolManager {
    //region Static
    private enum ProtocolStateStatus {
        Connecting,
        Connected;

        public static ProtocolStateStatus valueOf(int value) {
            ProtocolStateStatus[] values = values();
            if (value < 0 || value >= values.length) {
                return Connecting;
            }
            return values[value];
        }
    }

    //endregion

    //region Fields

    private ProtocolStateStatus mProtocolState;

    //endregion

    //region Constructor

    public ProtocolBTNonOBD (final Context context,
                       NetworkManager networkManager,
                       OBDLogService service,
                       int drvMode,
                       OBDExecution execution,
                       Handler handler) {

        super(context, networkManager, service, drvMode, execution, handler);
    }

    //endregion

    //region NetworkProtocol overrides

    @Override
    public void start() {

        // A second start returns before super.start, so the base is started only once per
        // start/stop cycle.
        if (this.mIsStarted) {
            return;
        }
        super.start();

        // Set only after super.start returns, so an exception there leaves the protocol marked as
        // not started.
        this.mIsStarted = true;
        this.setState(ProtocolStateStatus.Connecting);
    }

    @Override
    public void stop (boolean forced) {

        // The base stop runs even when the protocol was never started; the flag is cleared
        // afterwards.
        super.stop(forced);

        this.mIsStarted = false;
        this.setState(ProtocolStateStatus.Connecting);
    }

    @Override
    protected void startPcl (DeviceItem device) {
        this.mLogService.logFile("ProtocolBTNonObd start pcl", true);
        super.startPcl(device);
        // Connected is reported only after the base startPcl has returned.
        this.setState(ProtocolStateStatus.Connected);
    }

    @Override
    protected void stopPcl() {
        this.mLogService.logFile("ProtocolBTNonObd stop pcl", true);
        super.stopPcl();
        this.setState(ProtocolStateStatus.Connecting);
    }

    /**
     * Notifies on every call, even when the new state equals the current one.
     */
    private void setState (ProtocolStateStatus newState) {
        this.mProtocolState = newState;
        notifyState();
    }

    @Override
    protected void notifyState() {
        // The base notification runs first; the listener is called afterwards with the fields the
        // base class maintains.
        super.notifyState();

        if (mListener != null) {
            mListener.onStateChange(this, this.mNetworkType, this.mLastDevice, this.mLastNStateDesc,
                    this.mLastNetStep, this.mLastMaxNetStep,
                    this.mObdPclType, this.mEcuProtocolNo, mLastPStateDesc,
                    this.mLastPclStep, this.mLastMaxPclStep);
        }
    }

    @Override
    protected void dataSent(boolean sent) {

    }

    @Override
    protected void processInData(byte[] data, int dataSize) {

    }

    //endregion
}
