/*
 * Keeps a Bluetooth link to an OBD adapter and reports its traffic and state to the base class
 * listeners. A repeating Handler tick calls reconnect while the state is ConnectDelay; reconnect
 * opens an RFCOMM socket to the bonded device whose address was saved in shared preferences, and a
 * worker thread then reads the socket until it fails. Pairing is a separate path: pairDevice
 * starts discovery, deviceFound bonds a device whose name matches the target, and bond-state
 * broadcasts or a discovery timeout report the result through PairDeviceListener. The broadcast
 * receiver is registered on the same Handler as the timers, so broadcasts, ticks and the discovery
 * timeout are handled on one thread.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class NetworkBT extends org.brineto.enerfy.obd.NetworkManager {
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from pairDevice until a bond result, a refused bond request, an already-bonded match or
     * the end of discovery without a match; while false, found devices and bond changes are
     * ignored.
     */
    private boolean mPairingStarted;
    private PairDeviceListener mPairListener;
    private DeviceItem mPairDevice;
    /**
     * Set when a discovered device matches the pairing target, so the end of discovery does not
     * report onStop while that device is still bonding.
     */
    private boolean mDeviceFound;

    /**
     * onSuccess follows a BONDING to BONDED change, onError a refused bond request or a BONDING to
     * NONE change, onAlreadyBonded a match that is already bonded, and onStop the end of discovery
     * with no match.
     */
    public interface PairDeviceListener {
        void onSuccess();
        void onStop();
        void onAlreadyBonded();
        void onError();
    }
    /**
     * Runs a BluetoothReader; closeReader closes the socket first so that this thread's blocking
     * read fails and join can return.
     */
    private Thread mWorkerThread;
    private BluetoothSocket mSocket;
    private BluetoothReceiver mBluetoothReceiver;
    private Handler mMsgHandler;

    /**
     * Saved under "DeviceUsed" and "DeviceUsedAddress"; the id picks the DeviceItem in mDevices
     * and the address picks the bonded BluetoothDevice, and both must match before a connection is
     * tried.
     */
    private int mUsedDeviceId;
    private String mUsedDeviceAddress;
    private static final String TAG = "OBDService";
    private static final String OBD2_NETWORK_NAME = "iOBD2";
    private static final String OBD2_NETWORK_NAME2 = "Enerfy";
    /**
     * The well-known Serial Port Profile service UUID, used only for the insecure socket route in
     * connectToDevice.
     */
    private static final UUID XT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Volatile because the Handler thread reads it in checkNetwork while the reader thread can
     * write it through onLostContact.
     */
    private volatile NetworkStateStatus mNetworkState;
    private static final int MSG_NETWORK_TICK = 2;
    private static final int MSG_STOP_DISCOVERY_ID = 1;
    private static final int NET_TICK_INTERVAL_MS = 1000;
    /**
     * Tick period: 2 s when fast connect is on, otherwise 20 s.
     */
    private static final int NET_FAST_CONNECT_INTERVAL_MS = 2*1000;
    private static final int NET_SLOW_CONNECT_INTERVAL_MS = 20*1000;

    /**
     * Caps the pairing wait: 20 s after discovery starts, MSG_STOP_DISCOVERY_ID ends it even if no
     * DISCOVERY_FINISHED broadcast has arrived.
     */
    private static final int MAX_BLUETOOTH_DISCOVERY_MS = 20*1000;

    /**
     * Restores the last device, defaulting to id 0 and an empty address. Handler(Callback) binds
     * to the constructing thread's Looper, so the receiver and all timed messages run on that
     * thread.
     */
    public NetworkBT(Context context, OBDLogService logService)
    {
        super(context, logService);
        mNetworkType = DeviceItem.NetworkType.Bluetooth;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mUsedDeviceId = prefs.getInt("DeviceUsed", 0);
        mUsedDeviceAddress = prefs.getString("DeviceUsedAddress", "");
        mMsgHandler = new Handler(new MsgHandler());
        initReceiver();
        // May be null on hardware without Bluetooth; bluetoothEnabled then sees no bonded devices
        // and falls back to ConnectDelay.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A second call does nothing. The state starts at ConnectDelay, so the first tick, 2 s or 20 s
     * later, makes the first connection attempt.
     */
    public void start() {
        if (mIsStarted)
            return;
        super.start();
        mIsStarted = true;
        mNetworkState = NetworkStateStatus.ConnectDelay;
        updateTimer();
    }

    /**
     * Removes any pending tick before posting, so only one tick is queued. For example, turning
     * fast connect on 15 s before a slow tick moves the next tick to 2 s from now.
     */
    private void updateTimer()
    {
        mMsgHandler.removeMessages(MSG_NETWORK_TICK);
        if(mFastConnect) {
            mMsgHandler.sendEmptyMessageDelayed(MSG_NETWORK_TICK, NET_FAST_CONNECT_INTERVAL_MS);
        }
        else
            mMsgHandler.sendEmptyMessageDelayed(MSG_NETWORK_TICK, NET_SLOW_CONNECT_INTERVAL_MS);
    }

    /**
     * If the caller keeps connected networks and the link is up, nothing is stopped. Otherwise
     * both timed messages are cancelled and the socket and reader thread are shut down; the
     * broadcast receiver stays registered.
     */
    public void stop(boolean stopConnectedNetworks)
    {
        super.stop(stopConnectedNetworks);
        if(!stopConnectedNetworks && mNetworkState == NetworkStateStatus.ConnectDone)
            return;
        mIsStarted = false;
        mMsgHandler.removeMessages(MSG_NETWORK_TICK);
        mMsgHandler.removeMessages(MSG_STOP_DISCOVERY_ID);
        closeReader();
    }

    private void initReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        mBluetoothReceiver = new BluetoothReceiver();
        // Passing mMsgHandler as the scheduler makes onReceive run on the Handler's thread,
        // alongside tick and timeout handling.
        mContext.registerReceiver(mBluetoothReceiver, filter, null, mMsgHandler);
    }

    private void closeReceiver()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; swallowing it makes repeated calls harmless.
        try {
            mContext.unregisterReceiver(mBluetoothReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter state changes are only logged; reconnection still waits for the next tick.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    Log.d(TAG, "Bluetooth enabled!");
                }
            }
            try {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    handleStopDiscovery();
                }
                if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    deviceFound(intent);
                }
                if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    bondStateChanged(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Acts only during pairing. When the found device is already bonded, it is saved as the
         * used device and reported at once with no bond request; otherwise a bond is requested and
         * the result arrives later through bondStateChanged. Discovery is not cancelled in either
         * case.
         */
        private void deviceFound(Intent intent) throws JSONException {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = device.getName();
            if(mPairingStarted && mPairDevice != null) {
                if(isSelectedDevice(mPairDevice, device)) {
                    if(isDeviceAlreadyBonded(device)) {
                        Log.e(TAG, "Device already bounded!");
                        mDeviceFound = true;
                        mPairingStarted = false;
                        // Saving the address here makes the next reconnect attempt target this
                        // device.
                        setDevice(mPairDevice.getComputerId(), device.getAddress());
                        mPairListener.onAlreadyBonded();
                    }
                    else {
                        Log.e(TAG, "Device will soon pair!");
                        mDeviceFound = true;
                        tryPairDevice(device);
                    }
                }
            }
        }

        /**
         * Only a change out of BONDING counts. BONDED saves the target's id with this device's
         * address and reports success; NONE reports an error. Other transitions leave pairing
         * running until the discovery timeout.
         */
        private void bondStateChanged(Intent intent) throws JSONException {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Missing extras default to BOND_NONE, so an intent without a previous state is
            // ignored.
            if(mPairingStarted && prevBondState == BluetoothDevice.BOND_BONDING) {
                if(bondState == BluetoothDevice.BOND_BONDED) {
                    mPairingStarted = false;
                    if(mPairDevice != null) {
                        Log.e(TAG, "Device did pair!!");
                        setDevice(mPairDevice.getComputerId(), device.getAddress());
                        mPairListener.onSuccess();
                    }
                }
                else if(bondState == BluetoothDevice.BOND_NONE) {
                    mPairingStarted = false;
                    mPairListener.onError();
                }
            }
        }
    }

    /**
     * Also refreshes mLastStateTime, the same timestamp that reconnect and state changes update.
     */
    public void setDeviceList(ArrayList<DeviceItem> devs)
    {
        super.setDeviceList(devs);
        mLastStateTime = new Date();
    }

    /**
     * commit writes synchronously, so the constructor of the next instance reads these values.
     */
    private void setDevice(int deviceId, String deviceAddress)
    {
        mUsedDeviceId = deviceId;
        mUsedDeviceAddress = deviceAddress;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DeviceUsed", mUsedDeviceId);
        editor.putString("DeviceUsedAddress", deviceAddress);
        editor.commit();
    }

    private class MsgHandler implements Handler.Callback
    {
        /**
         * Runs on each tick. The message being handled has already left the queue, so the next
         * tick is usually posted here, which keeps the loop going; a tick already queued by
         * updateTimer is left alone. reconnect runs on this thread, so a connection attempt and
         * its delays hold up later messages.
         */
        private void checkNetwork()
        {
            if(!mMsgHandler.hasMessages(MSG_NETWORK_TICK)) {
                if(mFastConnect)
                    mMsgHandler.sendEmptyMessageDelayed(MSG_NETWORK_TICK, NET_FAST_CONNECT_INTERVAL_MS);
                else
                    mMsgHandler.sendEmptyMessageDelayed(MSG_NETWORK_TICK, NET_SLOW_CONNECT_INTERVAL_MS);
            }

            // ConnectDelay (0) is the only state below TryConnecting (1), so ticks during an
            // attempt or while connected do nothing.
            if(mNetworkState.ordinal() < NetworkStateStatus.TryConnecting.ordinal())
                reconnect();
        }

        @Override
        public boolean handleMessage(Message msg) {
            try {
            if(msg.what == MSG_NETWORK_TICK) {
                checkNetwork();
                return true;
            }
            else if(msg.what == MSG_STOP_DISCOVERY_ID) {
                Log.e(TAG, "MSG_STOP_DISCOVERY_ID");
                handleStopDiscovery();
                return true;
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning false leaves any other message to the Handler's default handling.
            return false;
        }
    }
    /**
     * Listeners get the new state's text, its ordinal as the third value and ConnectDone's ordinal
     * as the fourth; for example TryConnecting sends 1 and 2.
     */
    private void setNetworkState(NetworkStateStatus state)
    {
        mNetworkState = state;
        mLastStateTime = new Date();
        String desc = state.toString();
        super.onStateChange(mConnectedDevice, desc, (short)state.ordinal(), (short)NetworkStateStatus.ConnectDone.ordinal());
    }

    /**
     * Closing the socket makes the reader's blocked read throw, so the thread exits through
     * onLostContact and join returns; joining first would wait on a read that may never end.
     */
    private void closeReader()
    {
        try {
            Log.e(TAG, "!!closeReader before");
            if (mSocket != null) {
                synchronized (mSocket)
                {
                    mSocket.close();
                }
            }
            Log.e(TAG, "!!closeReader after");
        } catch (IOException e) {}
        if (mWorkerThread != null) {

            try
            {
                mWorkerThread.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mWorkerThread = null;
    }

    /**
     * Synchronized with soonReconnect and bluetoothEnabled, so a state reset cannot interleave
     * with an attempt.
     */
    public synchronized void reconnect() {
        mLastStateTime = new Date();
        bluetoothEnabled();
    }

    /**
     * Makes no attempt itself; the ConnectDelay state lets the next tick call reconnect.
     */
    public synchronized void soonReconnect() {
        mLastStateTime = new Date();
        mNetworkState = NetworkStateStatus.ConnectDelay;
    }

    public void setFastConnect(boolean fast)
    {
        super.setFastConnect(fast);
        // Reschedules the pending tick so the new interval applies at once.
        updateTimer();
    }

    /**
     * Joins the frames with carriage returns; an empty array gives an empty string.
     */
    private String getTraceString(StackTraceElement[] stes)
    {
        StringBuilder sbuf = new StringBuilder();
        for(int i=0; i < stes.length; i++)
        {
            sbuf.append(stes[i].toString());
            sbuf.append("\r");
        }
        return sbuf.toString();
    }

    /**
     * Finds the saved DeviceItem by id, then tries the bonded device whose address equals the
     * saved one. On success the state becomes ConnectDone and listeners get onConnect; otherwise
     * it returns to ConnectDelay so the next tick retries.
     */
    public synchronized void bluetoothEnabled()
    {
        setNetworkState(NetworkStateStatus.TryConnecting);
        DeviceItem device = null;
        // mDevices must have been set through setDeviceList before the first tick, because it is
        // read here without a null check.
        for(DeviceItem item : mDevices) {
            if(item.getComputerId() == mUsedDeviceId) {
                device = item;
                break;
            }
        }
        boolean connected = false;
        ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
        if(mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedItems = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device1 : pairedItems) {
                pairedDevices.add(device1);
            }
        }

        // No attempt is made when the saved id is missing from mDevices or names a non-Bluetooth
        // device.
        if(device != null && device.getNetworkType() == DeviceItem.NetworkType.Bluetooth) {
            // Checking mIsStarted lets stop end the loop between attempts. Bonded devices have
            // distinct addresses, so at most one device matches.
            for (int i = 0; i < pairedDevices.size() && mIsStarted; ++i)
            {
                BluetoothDevice deviceP = pairedDevices.get(i);
                // Devices without a reported name are skipped, since connectToDevice compares the
                // name.
                if (deviceP.getName() != null)
                {
                    if (deviceP.getAddress().equals(mUsedDeviceAddress))
                    {
                        try
                        {
                            Log.e(TAG, "connectToDevice before");
                            connectToDevice(deviceP, device);
                            Log.e(TAG, "connectToDevice after");
                            connected = true;
                            delay(500);
                            break;
                        } catch (IOException x)
                        {
                            Log.e(TAG, "Cannot connect to device: " + x.getMessage());
                            // The failed socket is closed and cleared so the next attempt starts
                            // with a new one.
                            if (mSocket != null) {
                                try {
                                    mSocket.close();
                                } catch (IOException e) {}
                                mSocket = null;
                            }
                            onConnectFailed(x);
                            delay(2500);
                        }
                    }
                }
            }
        }

        if(connected) {
            setNetworkState(NetworkStateStatus.ConnectDone);
            onConnect(device);
        }
        else {
            setNetworkState(NetworkStateStatus.ConnectDelay);
            Log.d(TAG, "Trying to discover OBD device..");
        }
    }

    @Override
    protected void onLostContact(Exception e) {
        if (mSocket != null) {
            try
            {
                synchronized (mSocket)
                {
                    mSocket.close();
                }
            } catch (IOException e2) {}
            mSocket = null;
        }
        super.onLostContact(e);
        setNetworkState(NetworkStateStatus.ConnectDelay);
    }

    private void delay(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {}
    }

    /**
     * Adapters with either of the two known names get an insecure RFCOMM socket for the serial
     * UUID; others use the reflective channel-1 socket. The reflection failures become
     * IOException, so the caller treats them as a failed connection. The streams and the reader
     * thread come only after connect returns, so the reader never sees unset streams.
     */
    private void connectToDevice(BluetoothDevice deviceP, DeviceItem device) throws IOException {
        setNetworkState(NetworkStateStatus.TryConnecting);
        try {
            BluetoothSocket socket;
            mSocket = null;
            Log.d(TAG, String.format("Trying connect to %s, %s ", device.getDeviceName(), device.getNetworkName()));
            // The name must equal one of the two constants exactly, with case counted.
            if (deviceP.getName().equals(OBD2_NETWORK_NAME) || deviceP.getName().equals(OBD2_NETWORK_NAME2)) {
                socket = deviceP.createInsecureRfcommSocketToServiceRecord(XT_UUID_SECURE);
                mSocket = socket;
                mSocket.connect();
            }
            else {
                // Other adapters are reached through the hidden RFCOMM channel 1 socket
                Method m = deviceP.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket)m.invoke(deviceP, 1);
                mSocket = socket;
                mSocket.connect();
            }
            Log.d(TAG, "Connect succeeded");

            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            BluetoothReader reader = new BluetoothReader();
            mWorkerThread = new Thread(reader);
            mWorkerThread.start();
        }  catch (NoSuchMethodException x) {
            throw new IOException("Unable to connect (NoSuchMethod).");
        } catch (InvocationTargetException x) {
            throw new IOException("Unable to connect (InvocationTarget).");
        } catch (IllegalAccessException x) {
            throw new IOException("Unable to connect (IllegalAccess).");
        }
    }

    /**
     * Calls createBond through reflection and returns its result; any reflection failure gives
     * false, which tryPairDevice reports as onError.
     */
    private boolean pairDevice(BluetoothDevice btDevice) {
        try {
            Log.e(TAG, "!!pairDevice (1)");
            Method method = btDevice.getClass().getMethod("createBond", (Class[]) null);
            Boolean result = (Boolean) method.invoke(btDevice, (Object[]) null);
            Log.e(TAG, String.format("!!pairDevice (2) %b", result.booleanValue()));
            return result.booleanValue();
        }
        catch (NoSuchMethodException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InvocationTargetException e) {
        }
        return false;
    }

    private boolean isDeviceAlreadyBonded(BluetoothDevice device) {
        // Compares addresses with the adapter's bonded set at call time.
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if(pairedDevice.getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target's network name is used as a case-insensitive regular expression that must match
     * the whole device name. For example, "obd.*" matches "OBD-II" but not "My OBD". A device
     * without a name never matches.
     */
    private boolean isSelectedDevice(DeviceItem device, BluetoothDevice btdevice) {
        String name = btdevice.getName();
        if (name == null) {
            return false;
        }
        Pattern pattern = Pattern.compile(device.getNetworkName(), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * Starts one pairing; a second call replaces the target and listener of any pairing still
     * running. The outcome arrives only through the listener.
     */
    public void pairDevice(DeviceItem device, PairDeviceListener listener)
    {
        if(mMsgHandler == null) {
            mMsgHandler = new Handler(new MsgHandler());
        }
        mPairDevice = device;
        mPairListener = listener;
        mPairingStarted = true;
        mDeviceFound = false;
        startBluetoothDiscovery();
    }

    private void startBluetoothDiscovery() {
        mDeviceFound = false;
        mBluetoothAdapter.startDiscovery();
        // Any earlier timeout is removed, so one 20 s timeout is pending per discovery.
        mMsgHandler.removeMessages(MSG_STOP_DISCOVERY_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_STOP_DISCOVERY_ID, MAX_BLUETOOTH_DISCOVERY_MS);
    }

    private void tryPairDevice(BluetoothDevice device) throws JSONException {
        if(pairDevice(device)) {
            Log.e(TAG, "Pairing process just started");
        }
        else {
            // Ending pairing here makes the later discovery end report nothing, and removing the
            // timeout drops its message.
            mPairingStarted = false;
            mMsgHandler.removeMessages(MSG_STOP_DISCOVERY_ID);
            mPairListener.onError();
        }
    }

    /**
     * Reached from the DISCOVERY_FINISHED broadcast or from the timeout, whichever comes first;
     * the later one finds pairing over and does nothing.
     */
    private void handleStopDiscovery() throws JSONException {
        mMsgHandler.removeMessages(MSG_STOP_DISCOVERY_ID);
        if(mPairingStarted) {
            // a device found is bonding: its bond state ends the pairing
            if(!mDeviceFound) {
                mPairListener.onStop();;
                mPairingStarted = false;
                mPairListener = null;
            }
        }
    }

    /**
     * Reads the socket in a blocking loop, passing each chunk and its byte count to onReceive. The
     * buffer is reused on every read, so listeners must use the bytes before returning. Any
     * exception ends the loop after onLostContact.
     */
    private class BluetoothReader implements Runnable
    {
        public BluetoothReader()
        {
        }

        public void run()
        {
            int bytesRead = -1;
            byte[] buffer = new byte[1024];

            // Keep listening to the InputStream until an exception occurs.
            Log.d(TAG, "Bluetooth reader thread started");
            while (true)
            {
                try {
                    bytesRead = mInputStream.read(buffer);
                    onReceive(buffer, bytesRead);
                } catch (IOException e) {
                    Log.d(TAG, "IO failed");
                    e.printStackTrace();
                    onLostContact(e);
                    break;
                }
                catch (Exception e) {
                    Log.d(TAG, "IO failed2");
                    e.printStackTrace();
                    onLostContact(e);
                    break;
                }
            }
        }
    }

    /**
     * The order matters: checkNetwork compares ordinals, and the ordinal is sent to listeners as
     * the state code.
     */
    private enum NetworkStateStatus {
        ConnectDelay, TryConnecting, ConnectDone;

        /**
         * Maps an ordinal back to a state; out-of-range values give ConnectDelay. For example, 2
         * gives ConnectDone and 5 gives ConnectDelay.
         */
        public static NetworkStateStatus valueOf(int state)
        {
            NetworkStateStatus[] vals = NetworkStateStatus.values();
            if(state < 0 || state >= vals.length)
                return ConnectDelay;
            return vals[state];
        }

        /**
         * This text is the description that setNetworkState passes to listeners.
         */
        public String toString()
        {
            String text;
            switch(this) {
                case ConnectDelay:
                    text = "Connect wait";
                    break;
                case TryConnecting:
                    text = "Try connecting";
                    break;
                case ConnectDone:
                    text = "Connected";
                    break;
                default:
                    text = "Unknown";
                    break;
            }
            return text;
        }
    }
}
