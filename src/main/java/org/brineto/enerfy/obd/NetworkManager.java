/*
 * Holds the state every link type shares: listeners, the device list, the connection streams and
 * the start, fast-connect and pending-response flags. A subclass opens the link, sets mInputStream
 * and mOutputStream, and calls the protected on* methods, each of which passes the event to every
 * registered NetworkListener with this manager as the source. sendCommand and sendData write to
 * the output stream and mark a response as pending. start and stop only log, so subclasses call
 * them and then do the real work.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.brineto.enerfy.EnerfyApp;

public abstract class NetworkManager {
    /**
     * Each callback gets the sending manager first, so one listener can serve several networks.
     */
    public interface NetworkListener
    {
        void onConnect(NetworkManager network, DeviceItem device);
        void onConnectFailed(NetworkManager network, Exception e);
        void onDebugMessage(NetworkManager network, String msg);
        void onLostContact(NetworkManager network, Exception e);
        void onStateChange(NetworkManager network, DeviceItem.NetworkType networkType, DeviceItem sensor, String desc, short oldState, short newState);
        void onReceive(NetworkManager network, byte[] buffer, int bytesRead);
        void onSent(NetworkManager network, boolean isOK);
    }

    protected EnerfyApp mApp;

    /**
     * A CopyOnWriteArrayList lets listeners be added or removed during a dispatch loop without
     * breaking it. mTryDeviceId starts at -1, meaning no device chosen.
     */
    public NetworkManager(Context context, OBDLogService logService) {
        mApp = EnerfyApp.getSingleton(context);
        mLogService = logService;
        mContext = context;
        mFastConnect = false;
        mNetworkType = DeviceItem.NetworkType.Bluetooth;
        mListeners = new CopyOnWriteArrayList<NetworkListener>();
        mTryDeviceId = -1;
        mResponsePending = false;
        mLastStateTime = new Date();
        mInputStream = null;
        mOutputStream = null;
    }
    public abstract void reconnect();
    public abstract void soonReconnect();

    public void addNetworkListener(NetworkListener val) {
        // Duplicates are ignored, compared with equals, so a listener registered twice is called
        // once per event.
        if(mListeners.indexOf(val) == -1)
            mListeners.add(val);
    }
    public void removeNetworkListener(NetworkListener val) {
        mListeners.remove(val);
    }
    public void start() {
        mLogService.logFile(String.format("Start network %s", getClass().getSimpleName()), true);
    }
    public void stop(boolean stopConnectedNetworks) {
        mLogService.logFile(String.format("Stop network %s with stopConnectedNetworks %b", getClass().getSimpleName(), stopConnectedNetworks), true);
    }

    public void setDeviceList(ArrayList<DeviceItem> devs) {
        mDevices = devs;
    }

    public DeviceItem.NetworkType getNetworkType() { return mNetworkType; }

    /**
     * A carriage return is appended and the text is sent as ASCII; for example "010C" becomes 5
     * bytes. mOutputStream must already be set by the subclass. A write error clears the pending
     * flag and reports onSent(false); a successful write does not call onSent.
     */
    public void sendCommand(String hexCommand) {
        mResponsePending = true;
        String str = hexCommand + "\r";
        try {
            byte[] data = str.getBytes("US-ASCII");
            mOutputStream.write(data);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            mResponsePending = false;
            onSent(false);
        }
    }

    /**
     * The outgoing bytes are logged before the write, with the same error handling as sendCommand.
     */
    public void sendData(byte[] data) {
        mLogService.logFile(true, data, data.length);
        mResponsePending = true;
        try {
            mOutputStream.write(data);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
            mResponsePending = false;
            onSent(false);
        }
    }

    private void tryDevice(int deviceId) {
        mTryDeviceId = deviceId;

    }

    protected void onConnect(DeviceItem device) {
        for(NetworkListener nl : mListeners) {
            nl.onConnect(this, device);
        }
    }

    protected void onConnectFailed(Exception e) {
        for(NetworkListener nl : mListeners) {
            nl.onConnectFailed(this, e);
        }
    }

    protected void onLostContact(Exception e) {
        for(NetworkListener nl : mListeners) {
            nl.onLostContact(this, e);
        }
    }

    protected void onDebugMessage(String msg) {
        for(NetworkListener nl : mListeners) {
            nl.onDebugMessage(this, msg);
        }
    }

    /**
     * Adds this network's type to each state event.
     */
    protected void onStateChange(DeviceItem sensor, String desc, short oldState, short newState) {
        for(NetworkListener nl : mListeners) {
            nl.onStateChange(this, mNetworkType, sensor, desc, oldState, newState);
        }
    }

    /**
     * Incoming bytes are logged first; bytesRead tells how many bytes at the start of buffer are
     * valid.
     */
    protected void onReceive(byte[] buffer, int bytesRead) {
        mLogService.logFile(false, buffer, bytesRead);
        for(NetworkListener nl : mListeners) {
            nl.onReceive(this, buffer, bytesRead);
        }
    }

    protected void onSent(boolean isOK) {
        for(NetworkListener nl : mListeners) {
            nl.onSent(this, isOK);
        }
    }

    public void setFastConnect(boolean fast)
    {
        mFastConnect = fast;
    }

    /**
     * Set and cleared by subclasses in start and stop.
     */
    protected boolean mIsStarted = false;
    protected CopyOnWriteArrayList<NetworkListener> mListeners;
    protected ArrayList<DeviceItem> mDevices;
    protected int mTryDeviceId;
    protected OBDLogService mLogService;
    protected Context mContext;
    protected boolean mFastConnect;
    protected DeviceItem.NetworkType mNetworkType;
    /**
     * Set before every write and cleared here only when a write fails.
     */
    protected boolean mResponsePending;
    protected Date mLastStateTime;
    protected DeviceItem mConnectedDevice;
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;
    private static final String TAG = "OBDService";

}
