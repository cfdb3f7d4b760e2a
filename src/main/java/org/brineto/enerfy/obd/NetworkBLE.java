/*
 * Keeps a Bluetooth Low Energy link to an OBD adapter. It scans for advertisers whose names match
 * the first configured DeviceItem's name pattern, keeps a bound address list in preferences, and
 * repeatedly opens GATT connections to every bound address. One Handler runs the delayed messages
 * for rescans, reconnect bursts, a one-minute reconnect tick, an RSSI poll and a pairing timeout.
 * GATT callbacks mark devices connected, accept the first whose RSSI meets the configured
 * strength, and discover its services; once both the read and the write characteristic are found,
 * the connection is reported to the NetworkManager base. Outgoing bytes go out in 20-byte writes,
 * and each completed write sends the next one; notifications go to onReceive. The shared lists and
 * map are guarded by mSync.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.OBDService;

public class NetworkBLE extends NetworkManager {
    private static final String TAG = "OBDService";
    /**
     * Connection states reported through setNetworkState; their ordinals are passed to
     * onStateChange, so reordering the constants changes the numbers callers receive.
     */
    private enum NetworkStateStatus {
        Connecting,
        ConnectDone;

        /**
         * Maps an ordinal back to a state; any out-of-range value, such as -1 or 2, yields
         * Connecting instead of throwing.
         */
        public static NetworkStateStatus valueOf(int i) {
            NetworkStateStatus[] values = values();
            return (i < 0 || i >= values.length) ? Connecting : values[i];
        }

        /**
         * Produces the label given to onStateChange; ConnectDone becomes "Connect done" with a
         * space, unlike its constant name.
         */
        public String toString() {
            String s;
            switch (this) {
                case Connecting:
                    s = "Connecting";
                    break;
                case ConnectDone:
                    s = "Connect done";
                    break;
                default:
                    s = "Unknown";
                    break;
            }
            return s;
        }
    }

    /**
     * Receives the JSON built by getDiscoveryInfo whenever the visible discovery list grows, a
     * rescan period ends, or the adapter turns on or off.
     */
    public interface ScanDeviceListener {
        void scanInfo(JSONObject jsonObject) throws JSONException;
    }

    /**
     * Called with true from foundDevice when a matching device is found in pairing mode, and with
     * false from handleStopPairing when the 12 s pairing timeout fires.
     */
    public interface PairDeviceListener {
        void onDone(boolean success);
    }

    /**
     * Per-address connection record held in mDeviceMap; the same gatt object is reused for later
     * reconnects, connected is set by the GATT callback, and lastConnectionTime throttles repeat
     * attempts in connectToDevice.
     */
    public class MiniDevice {
        public boolean connected;
        public BluetoothDevice device;
        public BluetoothGatt gatt;
        public Date lastConnectionTime;
    }

    /**
     * Runs on the looper of the thread that built NetworkBLE, so all scheduled work and the
     * Bluetooth broadcast receiver share one thread; message ids are matched against the MSG_
     * constants.
     */
    private class MsgHandler implements Handler.Callback {
        private MsgHandler() {
        }

        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_STOP_PAIRING_ID) {
                Log.e(TAG, "MSG_STOP_PAIRING_ID");
                handleStopPairing();
                return true;
            }

            if (msg.what == MSG_RESCAN_ID) {
                Log.e(TAG, "MSG_RESCAN_ID");
                handleRescan();
                return true;
            }

            if (msg.what == MSG_RSSI_ID) {
                Log.e(TAG, "MSG_RSSI_ID");
                handleRssi();
                return true;
            }

            if (msg.what == MSG_RECONNECT_ID) {
                NetworkBLE.this.handleReconnect();
                return true;
            }

            if (msg.what == MSG_LONG_RECONNECT_ID) {
                NetworkBLE.this.handleLongReconnect();
            }
            return false;
        }
    }

    /**
     * Registered with mMsgHandler as its scheduler, so onReceive runs on the same thread as the
     * handler messages and reacts only to adapter power changes.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        private BluetoothReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields -1, which matches none of the branches, so the broadcast
                // is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    NetworkBLE.this.mLogService.logFile("Bluetooth ON", true);
                    NetworkBLE.this.mBluetoothOn = true;
                    JSONObject info = NetworkBLE.this.getDiscoveryInfo();
                    try {
                        if (NetworkBLE.this.mScanListener != null)
                            NetworkBLE.this.mScanListener.scanInfo(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // After power-on, starts a burst of two connect attempts: one at 500 ms and,
                    // through handleReconnect, one 3000 ms later.
                    NetworkBLE.this.soonReconnect(2, 500);
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    NetworkBLE.this.mLogService.logFile("Bluetooth turning OFF", true);
                    // While the adapter is going down, every GATT is disconnected and closed and
                    // the active GATT is dropped, so restartScan, foundDevice and connectToDevice
                    // stop returning early.
                    NetworkBLE.this.clearDevices();
                    NetworkBLE.this.mActiveGatt = null;
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    NetworkBLE.this.mLogService.logFile("Bluetooth OFF", true);
                    // The OFF state repeats the teardown, so an OFF broadcast alone still leaves
                    // no map entries and no active GATT, then tells the listener that bluetoothOn
                    // is false.
                    NetworkBLE.this.mBluetoothOn = false;
                    NetworkBLE.this.clearDevices();
                    NetworkBLE.this.mActiveGatt = null;
                    JSONObject info2 = NetworkBLE.this.getDiscoveryInfo();
                    try {
                        if (NetworkBLE.this.mScanListener != null)
                            NetworkBLE.this.mScanListener.scanInfo(info2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Callback for the legacy startLeScan path used below API 21; it applies the same name filter
     * as MyScanCallback2.
     */
    private class MyScanCallback implements BluetoothAdapter.LeScanCallback {
        private MyScanCallback() {
        }

        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            String name = bluetoothDevice.getName();
            // Devices that advertise no name are skipped, because the filter below matches names
            // only.
            if (name == null) {
                return;
            }
            // Without a configured DeviceItem there is no name pattern, so every result is
            // dropped.
            DeviceItem device = mDevices.size() > 0 ? mDevices.get(0) : null;
            if (device == null) {
                return;
            }
            boolean wasLogged = false;

            // With device logging on, every named device is logged; otherwise only matches are
            // logged, and wasLogged keeps a match from being logged twice.
            if (mApp.getLogDevices()) {
                mLogService.logFile(String.format("Discovered %s", name), true);
                wasLogged = true;
            }

            // The network name is used as a regular expression that must match the whole
            // advertised name, ignoring case; for example "obd.*" matches "OBD-12" but not
            // "myOBD".
            Pattern p = Pattern.compile(device.getNetworkName(), Pattern.CASE_INSENSITIVE);
            String uuid = bluetoothDevice.getAddress();
            if (p.matcher(name).matches()) {
                if (!wasLogged) {
                    mLogService.logFile(String.format("Discovered %s", name), true);
                }
                NetworkBLE.this.foundDevice(uuid, name, rssi);
            }
        }
    }

    /**
     * Callback for the BluetoothLeScanner path on API 21 and above; single and batched results go
     * through the same name filter.
     */
    private class MyScanCallback2 extends ScanCallback {
        private MyScanCallback2() {
        }

        public void onScanResult(int callbackType, ScanResult result) {
            // Only CALLBACK_TYPE_ALL_MATCHES results are processed; other callback types are
            // ignored.
            if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                handleScanResult(result);
            }
        }

        /**
         * Batched results are handled one by one, exactly like single results.
         */
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        /**
         * A failed scan is only logged; scanning resumes when the next rescan message calls
         * restartScan.
         */
        public void onScanFailed(int errorCode) {
            NetworkBLE.this.mLogService.logFile(false, String.format("Scan failed: %d", errorCode));
        }

        private void handleScanResult(ScanResult result) {
            String uuid = result.getDevice().getAddress();
            String name = result.getDevice().getName();

            if (name == null) {
                return;
            }
            DeviceItem device = mDevices.size() > 0 ? mDevices.get(0) : null;
            if (device == null) {
                return;
            }
            boolean wasLogged = false;

            if (mApp.getLogDevices()) {
                mLogService.logFile(String.format("Discovered %s", name), true);
                wasLogged = true;
            }

            Pattern p = Pattern.compile(device.getNetworkName(), Pattern.CASE_INSENSITIVE);
            if (!p.matcher(name).matches()) {
                return;
            }
            if (!wasLogged) {
                mLogService.logFile(String.format("Discovered %s", name), true);
            }
            NetworkBLE.this.foundDevice(uuid, name, result.getRssi());
        }
    }
    /**
     * One instance serves every GATT connection, so each callback finds its device by comparing
     * gatt references. The callbacks run on Binder threads, not on the handler thread, which is
     * why the map is copied under mSync and the shared fields are volatile.
     */
    private class MyGattCallback extends BluetoothGattCallback {
        private MyGattCallback() {
        }

        /**
         * Schedules a single MSG_RSSI_ID 3000 ms ahead when any device is connected and none is
         * pending, and cancels it when nothing is connected.
         */
        private void checkRssiTimer() {
            boolean somethingConnected = false;
            synchronized (mSync) {
                for (MiniDevice mm : mDeviceMap.values()) {
                    if (mm.connected) {
                        somethingConnected = true;
                        break;
                    }
                }
            }
            if (somethingConnected) {
                if (!mMsgHandler.hasMessages(MSG_RSSI_ID)) {
                    mLogService.logFile("starting RSSI timer", true);
                    mMsgHandler.sendEmptyMessageDelayed(MSG_RSSI_ID, RSSI_PERIOD_MS);
                }
            } else {
                mLogService.logFile("stopping RSSI timer", true);
                mMsgHandler.removeMessages(MSG_RSSI_ID);
            }
        }

        /**
         * Connection changes drive the flow: on connect, the device's flag is set and its RSSI is
         * read; on disconnect, flags are cleared and one reconnect attempt is queued.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTING) {
                mLogService.logFile("Connecting to GATT server.", true);

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mLogService.logFile("Connected to GATT server.", true);

                // Copies the entries under the lock and walks the copy, so prioritizeDevice, which
                // locks mSync and commits preferences, runs without iterating the live map.
                ArrayList<Pair<String, MiniDevice>> clone = new ArrayList<>();
                synchronized (mSync) {
                    for (Map.Entry<String, MiniDevice> e : mDeviceMap.entrySet()) {
                        clone.add(new Pair(e.getKey(), e.getValue()));
                    }
                }
                for (Pair<String, MiniDevice> p : clone) {
                    String addr = p.first;
                    MiniDevice mm = p.second;
                    if (mm.gatt == gatt) {
                        mm.connected = true;
                        // Moves this address to the front of the bound list and persists it, so it
                        // comes first in later connect passes and discovery reports.
                        prioritizeDevice(addr);
                    }
                }

                // A connection alone does not make a device active; onReadRemoteRssi decides
                // acceptance from this reading.
                gatt.readRemoteRssi();
                checkRssiTimer();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mLogService.logFile(String.format("Disconnected from GATT server, status %d", status), true);
                checkRssiTimer();
                boolean cleanupNeeded = false;
                // Only losing the accepted GATT counts as lost contact; disconnects of other bound
                // devices just clear their connected flag.
                if (mActiveGatt == gatt) {
                    mActiveGatt = null;
                    cleanupNeeded = true;
                }
                ArrayList<MiniDevice> clone2 = new ArrayList<>();
                synchronized (mSync) {
                    for (MiniDevice mm : mDeviceMap.values()) {
                        clone2.add(mm);
                    }
                }
                for (MiniDevice mm : clone2) {
                    if (mm.gatt == gatt) {
                        mm.connected = false;
                        mLogService.logFile(String.format("Disconnected GATT %s, status %d", mm.gatt.getDevice().getAddress(), status), true);
                    }
                }

                // The base class is told about the loss only after all flags are updated, so a
                // reconnect it triggers sees the device as disconnected.
                if (cleanupNeeded) {
                    onLostContact(new IOException("BluetoothProfile.STATE_DISCONNECTED"));
                }
                // Every disconnect queues one attempt 2 s later; a try count of 1 means
                // handleReconnect schedules no follow-up.
                soonReconnect(1, 2000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                mLogService.logFile(String.format("Disconnecting from GATT server, status %d", status), true);
            }
        }

        /**
         * Discovery is requested only after onReadRemoteRssi accepts a GATT; on success the
         * services go to processServices, and other statuses are just logged.
         */
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processServices(gatt, gatt.getServices());
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        /**
         * Turns on notification delivery for any characteristic whose read completes.
         */
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            gatt.setCharacteristicNotification(characteristic, true);
        }

        /**
         * Each notification's full value is passed to onReceive; exceptions are logged so that a
         * failure while handling data does not escape into the Bluetooth callback thread.
         */
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try {
                byte[] data = characteristic.getValue();
                onReceive(data, data.length);
            } catch (Exception e) {
                String ss = Log.getStackTraceString(e);
                mLogService.logFile(ss, true);
            }
        }

        /**
         * Each successful write triggers the next 20-byte chunk, except while sendData is itself
         * still running on another thread.
         */
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!mInSendData && status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    NetworkBLE.this.sendNextChunk();
                } catch (Exception e) {
                    String ss = Log.getStackTraceString(e);
                    mLogService.logFile(ss, true);
                }
            }
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }

        /**
         * Decides which connected device becomes the active link; readings are ignored once a GATT
         * is active or when no DeviceItem is configured.
         */
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (mActiveGatt != null) {
                return;
            }
            if (mDevices.size() > 0) {
                DeviceItem device = mDevices.get(0);
                if (device == null) {
                    return;
                }
                // getBtStrength is the lowest RSSI accepted; with -80, a reading of -70 is
                // accepted and -85 is rejected.
                final int minimumRssi = device.getBtStrength();
                if (rssi >= minimumRssi) {
                    mLogService.logFile(String.format("Accepting %s since RSSI is %d", device.getDeviceName(), rssi), true);
                    // Setting mActiveGatt before discovery makes later readings from other devices
                    // return early, and both characteristics are reset so processServices must
                    // find them again on this GATT.
                    mActiveGatt = gatt;
                    mReadCharact = null;
                    mWriteCharact = null;
                    mLogService.logFile("discoverServices", true);
                    gatt.discoverServices();
                } else {
                    mLogService.logFile(String.format("Not accepting %s since RSSI is only %d", device.getDeviceName(), rssi), true);
                }
            }
        }
    }

    /**
     * Delays are in milliseconds; each message id needs a distinct value because MsgHandler
     * dispatches on msg.what alone.
     */
    private static final long MAX_PAIRING_MS = 12000;
    private static final int MSG_LONG_RECONNECT_ID = 5;
    private static final int MSG_RECONNECT_ID = 4;
    private static final int MSG_RESCAN_ID = 2;
    private static final int MSG_RSSI_ID = 3;
    private static final int MSG_STOP_PAIRING_ID = 1;
    private static final long RSSI_PERIOD_MS = 3000;
    private static final long SCAN_PERIOD_MS = 5000;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mBluetoothOn;
    private BluetoothReceiver mBluetoothReceiver;
    private BluetoothManager mBluetoothManager;
    /**
     * Bound devices as JSON objects with name, uuid and isElectric, persisted under BoundDevices;
     * index 0 is the preferred device. Insertions replace the array rather than modify it.
     */
    private JSONArray mBoundedPeripheralDics;
    private BluetoothLeScanner mLeScanner;
    /**
     * Set by processServices from the discovered services and cleared when a new GATT is accepted;
     * both must be non-null before doConnect runs.
     */
    private volatile BluetoothGattCharacteristic mReadCharact;
    private volatile BluetoothGattCharacteristic mWriteCharact;
    private ScanDeviceListener mScanListener;
    private MyGattCallback mGattCallback = null;
    private ScanCallback mScanCallback2 = null;
    private BluetoothAdapter.LeScanCallback mScanCallback = null;

    private volatile NetworkStateStatus mNetworkState = NetworkStateStatus.Connecting;
    private boolean mPairMode;
    private PairDeviceListener mPairListener;
    /**
     * True only during sendData's synchronous first write, so onCharacteristicWrite does not
     * advance the buffer at the same time.
     */
    private volatile boolean mInSendData = false;
    /**
     * Offset of the next unsent byte in mSendData, advanced by each chunk sendNextChunk writes.
     */
    private int mSendIx;
    private byte[] mSendData;
    private DeviceItem mOurDevice;
    private volatile BluetoothGatt mActiveGatt;
    /**
     * One MiniDevice per bound address, created lazily by connectToDevice and emptied only by
     * clearDevices.
     */
    private HashMap<String, MiniDevice> mDeviceMap;
    /**
     * Discovered, unbound and not-ignored devices shown to the listener, with no duplicate
     * addresses; cleared at each rescan period.
     */
    private ArrayList<JSONObject> mDiscoveredPeripheralDics;
    /**
     * Addresses that foundDevice keeps out of the visible list until clearIgnoreDiscoveredDevices
     * is called.
     */
    private ArrayList<String> mIgnoreDiscoveredUuids;
    private Object mSync;
    private Handler mMsgHandler;
    /**
     * Remaining quick reconnect attempts; handleReconnect decrements it and stops rescheduling at
     * zero.
     */
    private int mFrequentTryCount;
    /**
     * Every non-bound match seen in the current scan period, duplicates and ignored addresses
     * included; it feeds the snapshot taken by handleRescan.
     */
    private ArrayList<JSONObject> mUnfilteredDiscoveredPeripheralDics;
    /**
     * Addresses seen during the previous scan period; null until the first handleRescan, and used
     * by ignoreDiscoveredDevices.
     */
    private ArrayList<String> mSnapshotDiscoveredPeripheralUuids;
    private ScanSettings mBalancedScanSettings;
    private ScanSettings mAggressiveScanSettings;

    /**
     * Must run on a thread with a Looper, because the Handler built here binds to the current
     * thread's looper; it loads the bound list and registers the adapter-state receiver.
     */
    public NetworkBLE(Context ctx, OBDLogService logService) {
        super(ctx, logService);
        mNetworkType = DeviceItem.NetworkType.CoreBluetooth;
        mNetworkState = NetworkStateStatus.Connecting;
        mInSendData = false;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mDeviceMap = new HashMap<>();
        mSync = new Object();
        mActiveGatt = null;
        mPairMode = false;

        // ScanSettings exist only from API 21; older systems use the legacy startLeScan path
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {
            mBalancedScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            mAggressiveScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        }
        mMsgHandler = new Handler(new MsgHandler());

        mScanCallback = new MyScanCallback();
        if (Build.VERSION.SDK_INT >= 21) {
            mScanCallback2 = new MyScanCallback2();
        }
        mGattCallback = new MyGattCallback();

        initPeripheralInfo();
        initReceiver();
    }

    /**
     * Loads the bound list from BoundDevices. When that key is empty, it builds the list from
     * DeviceAllowedAddresses and DeviceUsedAddress instead and saves it only if a used address
     * exists.
     */
    private void initPeripheralInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDiscoveredPeripheralDics = new ArrayList<>();
        mUnfilteredDiscoveredPeripheralDics = new ArrayList<>();
        mIgnoreDiscoveredUuids = new ArrayList<>();
        mBoundedPeripheralDics = new JSONArray();
        try {
            String boundDevicesStr = prefs.getString("BoundDevices", "");
            if (boundDevicesStr.length() <= 0) {
                boolean found;
                int i;
                String allowedAddresses = prefs.getString("DeviceAllowedAddresses", "");
                String usedAddress = prefs.getString("DeviceUsedAddress", "");
                if (allowedAddresses.length() > 0) {
                    // Entries are separated by "|" and split at "=" into name and address;
                    // "A=11:22|B=33:44" yields two bound devices named A and B.
                    for (String s2 : allowedAddresses.split("\\|")) {
                        String[] spl = s2.split("=");

                        JSONObject d = new JSONObject();
                        d.put("name", spl[0]);
                        d.put("uuid", spl[1]);
                        d.put("isElectric", false);
                        mBoundedPeripheralDics.put(d);
                    }
                }
                // The used address is appended only if no allowed entry already has it, so it
                // never appears twice.
                if (usedAddress.length() > 0) {
                    found = false;
                    for (i = 0; i < mBoundedPeripheralDics.length(); i++) {
                        if (mBoundedPeripheralDics.getJSONObject(i).getString("uuid").equals(usedAddress)) {
                            found = true;
                        }
                    }

                    if (!found) {
                        JSONObject d = new JSONObject();
                        d.put("name", "Enerfy mini");
                        d.put("uuid", usedAddress);
                        d.put("isElectric", false);
                        mBoundedPeripheralDics.put(d);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("BoundDevices", mBoundedPeripheralDics.toString());
                    editor.commit();
                }
            } else {
                // If the stored JSON fails to parse, the exception is caught before assignment and
                // the list stays empty.
                mBoundedPeripheralDics = new JSONArray(boundDevicesStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens only for adapter power changes; passing mMsgHandler delivers them on the handler's
     * thread with no sender permission required.
     */
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothReceiver = new BluetoothReceiver();
        mContext.registerReceiver(mBluetoothReceiver, intentFilter, null, mMsgHandler);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; it
     * is swallowed, so calling this twice is harmless.
     */
    private void closeReceiver() {
        try {
            mContext.unregisterReceiver(mBluetoothReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    public boolean hasBoundedDevices() {
        return mBoundedPeripheralDics.length() > 0;
    }

    /**
     * Runs once per started period: it marks the manager started, arms the one-minute reconnect
     * tick, and begins a two-attempt burst at 500 ms.
     */
    public void start() {
        if (!mIsStarted) {
            mIsStarted = true;
            mLogService.logFile("NetworkBLE start", true);
            super.start();

            mMsgHandler.removeMessages(MSG_LONG_RECONNECT_ID);
            mMsgHandler.sendEmptyMessageDelayed(MSG_LONG_RECONNECT_ID, 60000);

            soonReconnect(2, 500);
        }
    }

    /**
     * The base class always stops; local teardown happens only for a temporary stop or when not
     * fully connected, so a permanent stop while ConnectDone keeps the GATTs and timers.
     */
    public void stop(boolean isTemporary) {
        super.stop(isTemporary);

        if (isTemporary || mNetworkState != NetworkStateStatus.ConnectDone) {
            mIsStarted = false;
            mLogService.logFile("NetworkBLE stop", true);

            clearDevices();
            mActiveGatt = null;

            mMsgHandler.removeMessages(MSG_RECONNECT_ID);
            mMsgHandler.removeMessages(MSG_LONG_RECONNECT_ID);
            mMsgHandler.removeMessages(MSG_RSSI_ID);
        }
    }

    /**
     * Caches the first device of the new list; an empty list leaves the previous value in place.
     */
    public void setDeviceList(ArrayList<DeviceItem> list) {
        super.setDeviceList(list);

        if (list.size() > 0) {
            mOurDevice = mDevices.get(0);
        }
    }

    /**
     * Does not scan right away: it records the listener and Bluetooth state and queues a rescan in
     * 500 ms, which then repeats every SCAN_PERIOD_MS.
     */
    public void startScan(ScanDeviceListener listener) {
        mScanListener = listener;
        mBluetoothOn = (mBluetoothAdapter != null) && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
        mMsgHandler.removeMessages(MSG_RESCAN_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_RESCAN_ID, 500L);
        mLogService.logFile("networkBLE - startScan", true);
    }

    /**
     * Removing the pending rescan ends the repeating loop; the platform scan is then stopped on
     * whichever API path is in use.
     */
    public void stopScan() {
        mMsgHandler.removeMessages(MSG_RESCAN_ID);
        mLogService.logFile("networkBLE - stopScan", true);

        if (mBluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 21) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        } else {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mLeScanner != null) {
                try {
                    // The scanner throws IllegalStateException when the adapter is off; it is
                    // caught so stopping never fails.
                    mLeScanner.stopScan(mScanCallback2);
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing while a GATT is active. Otherwise it stops and starts the scan so each period
     * starts fresh, with no filters, leaving name matching to the callbacks.
     */
    private void restartScan() {
        if (mActiveGatt != null) {
            return;
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT < 21) {
                mBluetoothAdapter.stopLeScan(mScanCallback);
                mBluetoothAdapter.startLeScan(mScanCallback);
            } else {
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mLeScanner != null) {
                    try {
                        mLeScanner.stopScan(mScanCallback2);
                        mLeScanner.startScan(new ArrayList(), mBalancedScanSettings, mScanCallback2);
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                }
            }
        }
    }

    public synchronized void reconnect() {
    }

    /**
     * Builds the listener payload: discoveredDevices sorted by RSSI, boundedDevices, bluetoothOn
     * and, when an OBD service exists, openPopup. It sorts mDiscoveredPeripheralDics in place
     * under mSync.
     */
    public JSONObject getDiscoveryInfo() {
        DeviceItem device = mDevices.size() > 0 ? mDevices.get(0) : null;
        JSONObject discoInfo = new JSONObject();

        synchronized (mSync) {

            // Sorts by ascending RSSI, with missing values first: a JSON null gives NaN, and
            // Boolean.compare(false, true) is -1, so [-50, null, -90] becomes [null, -90, -50].
            Collections.sort(mDiscoveredPeripheralDics, new Comparator<JSONObject>() {
                public int compare(JSONObject j1, JSONObject j2) {
                    double r1 = j1.optDouble("rssi");
                    double r2 = j2.optDouble("rssi");
                    if (Double.isNaN(r1) || Double.isNaN(r2)) {
                        return Boolean.compare(!Double.isNaN(r1), !Double.isNaN(r2));
                    } else {
                        double d = r1 - r2;
                        if (d < 0.0d) {
                            return -1;
                        }
                        if (d > 0.0d) {
                            return 1;
                        }
                        return 0;
                    }
                }
            });

            try {
                JSONArray unpairedArr = new JSONArray();
                int index = 0;
                for (JSONObject p : mDiscoveredPeripheralDics) {
                    unpairedArr.put(index, p);
                    index++;
                }
                discoInfo.put("discoveredDevices", unpairedArr);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // Each bound entry gets the first DeviceItem's computer id and a null RSSI; connected
            // is the same for all entries, true whenever any GATT is active. With no DeviceItem,
            // the array is empty.
            try {
                JSONArray pairedArr = new JSONArray();
                int index;
                if (device == null) {
                    index = 0;
                } else {
                    index = 0;
                    for (int j = 0; j < mBoundedPeripheralDics.length(); j++) {
                        JSONObject p2 = mBoundedPeripheralDics.getJSONObject(j);
                        String uuid = p2.getString("uuid");
                        String desc = p2.getString("name");
                        JSONObject item = new JSONObject();
                        item.put("deviceId", device.getComputerId());
                        item.put("name", desc);
                        item.put("uuid", uuid);
                        item.put("rssi", JSONObject.NULL);
                        item.put("connected", mActiveGatt != null);
                        pairedArr.put(index, item);
                        index++;
                    }
                }
                discoInfo.put("boundedDevices", pairedArr);
                discoInfo.put("bluetoothOn", mBluetoothOn);
                // openPopup is omitted when there is no OBD service, and false in BTDeviceNonObd
                // mode.
                if (mApp.getObdService() != null) {
                    boolean openPopup = true;
                    if (mApp.getObdService().getDeviceMode() == OBDService.DeviceMode.BTDeviceNonObd) {
                        openPopup = false;
                    }
                    discoInfo.put("openPopup", openPopup);
                }
            } catch (JSONException e22) {
                e22.printStackTrace();
            }

        }
        return discoInfo;
    }

    /**
     * Pushes the next rescan a full period away, hides the current list, and adds every address
     * from the last snapshot to the ignore list without duplicates.
     */
    public void ignoreDiscoveredDevices() {
        mMsgHandler.removeMessages(MSG_RESCAN_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_RESCAN_ID, SCAN_PERIOD_MS);
        synchronized (mSync) {
            mDiscoveredPeripheralDics.clear();
            if (mSnapshotDiscoveredPeripheralUuids != null) {
                for (String s1 : mSnapshotDiscoveredPeripheralUuids) {
                    if (mIgnoreDiscoveredUuids.indexOf(s1) == -1) {
                        mIgnoreDiscoveredUuids.add(s1);
                    }
                }
            }
        }
    }

    /**
     * Ignores one address and restarts the rescan delay; an address already ignored is not added
     * again.
     */
    public void ignoreDiscoveredDevice(String uuid) {
        mMsgHandler.removeMessages(MSG_RESCAN_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_RESCAN_ID, SCAN_PERIOD_MS);
        synchronized (mSync) {
            if (mIgnoreDiscoveredUuids.indexOf(uuid) == -1) {
                mIgnoreDiscoveredUuids.add(uuid);
            }
        }
    }

    /**
     * Makes previously ignored devices eligible for the visible list again from the next match on.
     */
    public void clearIgnoreDiscoveredDevices() {
        synchronized (mSync) {
            mIgnoreDiscoveredUuids.clear();
        }
    }

    /**
     * Returns a new array with what at index and leaves where unchanged; inserting at 0 into [A,
     * B] gives [what, A, B]. Every element must be a JSONObject, and index must not exceed the
     * length.
     */
    public JSONArray insertJSONObject(int index, JSONObject what, JSONArray where) throws JSONException {
        int i;
        JSONArray newArray = new JSONArray();
        for (i = 0; i < index; i++) {
            newArray.put(where.getJSONObject(i));
        }
        newArray.put(what);
        for (i = index; i < where.length(); i++) {
            newArray.put(where.getJSONObject(i));
        }
        return newArray;
    }

    /**
     * Does nothing while a GATT is active, before start, or with the adapter off. Otherwise it
     * makes sure each bound address has a MiniDevice, then opens or reopens its GATT.
     */
    private void connectToDevice(boolean isLongReconnect) {
        if (mActiveGatt != null) {
            return;
        }
        mLogService.logFile(String.format("connectToDevice, isStarted: %b", mIsStarted), true);
        if (mIsStarted) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Date now = new Date();
                try {
                    ArrayList<MiniDevice> clone2 = new ArrayList<>();
                    synchronized (mSync) {
                        mLogService.logFile(String.format("Connect, number of bounded devices %d", mBoundedPeripheralDics.length()), true);

                        // The map is filled under the lock, but connection calls are made
                        // afterwards on the copied list, outside the lock.
                        for (int i = 0; i < mBoundedPeripheralDics.length(); i++) {
                            JSONObject p = mBoundedPeripheralDics.getJSONObject(i);
                            String addr = p.getString("uuid");

                            MiniDevice mm = mDeviceMap.get(addr);
                            if (mm == null) {
                                mm = new MiniDevice();

                                mm.device = mBluetoothAdapter.getRemoteDevice(addr);
                                mm.gatt = null;
                                mm.connected = false;
                                mDeviceMap.put(addr, mm);
                                mLogService.logFile(String.format("Connect prepare device %s", addr), true);
                            }

                            clone2.add(mm);
                        }
                    }

                    // A new entry has a null gatt and always connects; a reused entry must be
                    // disconnected and at least 2.5 s past its last attempt.
                    for (MiniDevice mm : clone2) {
                        // An existing gatt is only reconnected when idle and its last attempt is at least 2.5 s old
                        if (mm.gatt == null || (!mm.connected && mm.lastConnectionTime != null && now.getTime() >= mm.lastConnectionTime.getTime() + 2500)) {
                            String addr = mm.device.getAddress();

                            mm.connected = false;

                            if (mm.gatt == null) {
                                // From API 23, TRANSPORT_LE forces an LE connection; autoConnect
                                // false makes this a direct attempt rather than a background wait.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    mm.gatt = mm.device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                } else {
                                    mm.gatt = mm.device.connectGatt(mContext, false, mGattCallback);
                                }

                                if (mm.gatt == null) {
                                    mLogService.logFile(String.format("device.connectGatt to %s returns null", addr), true);
                                } else {
                                    mLogService.logFile(String.format("device.connectGatt to %s returns non-null", addr), true);
                                }

                            } else {
                                if (mm.connected) {
                                    try {
                                        mLogService.logFile(String.format("gatt.disconnect %s before connect", addr), true);
                                        mm.gatt.disconnect();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                mLogService.logFile(String.format("gatt.connect %s", addr), true);

                                mm.gatt.connect();
                            }
                            // Attempt at 10.0 s: the next handleReconnect at 13.0 s passes, since
                            // 13.0 >= 12.5, while a retry at 12.0 s would be skipped.
                            mm.lastConnectionTime = new Date();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Calls the hidden BluetoothDevice.removeBond by reflection; any reflection failure is ignored
     * and the result is always false.
     */
    private boolean unpairDevice(BluetoothDevice device) {
        try {
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e2) {
        } catch (InvocationTargetException e3) {
        }
        return false;
    }

    /**
     * Runs every scan period: it removes system bonds for devices whose names match, reports the
     * current discovery info, snapshots the addresses seen, clears both lists, restarts the scan
     * and reschedules itself.
     */
    private void handleRescan() {
        if (mBluetoothAdapter == null) {
            return;
        }
        DeviceItem device = mDevices.size() > 0 ? mDevices.get(0) : null;
        if (device != null) {
            Pattern p = Pattern.compile(device.getNetworkName(), Pattern.CASE_INSENSITIVE);
            for (BluetoothDevice pDev : mBluetoothAdapter.getBondedDevices()) {
                if (pDev.getName() != null && p.matcher(pDev.getName()).matches()) {
                    unpairDevice(pDev);
                }
            }
        }
        JSONObject info = getDiscoveryInfo();
        try {
            mScanListener.scanInfo(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The snapshot is taken before clearing, so ignoreDiscoveredDevices can ignore everything
        // seen in the period that just ended.
        synchronized (mSync) {
            mSnapshotDiscoveredPeripheralUuids = new ArrayList<>();

            for (JSONObject p : mUnfilteredDiscoveredPeripheralDics) {
                try {
                    mSnapshotDiscoveredPeripheralUuids.add(p.getString("uuid"));
                } catch (JSONException e22) {
                    e22.printStackTrace();
                }
            }

            mDiscoveredPeripheralDics.clear();
            mUnfilteredDiscoveredPeripheralDics.clear();
        }
        restartScan();
        mMsgHandler.removeMessages(MSG_RESCAN_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_RESCAN_ID, SCAN_PERIOD_MS);
    }

    /**
     * Requests an RSSI reading from every connected device while none is active; each reading
     * reaches onReadRemoteRssi, and this method does not reschedule itself.
     */
    private void handleRssi() {
        if (mActiveGatt != null) {
            return;
        }
        ArrayList<MiniDevice> clone2 = new ArrayList<>();
        synchronized (mSync) {
            for (MiniDevice mm : mDeviceMap.values()) {
                clone2.add(mm);
            }
        }

        for (MiniDevice mm : clone2) {
            if (mm.connected) {
                mm.gatt.readRemoteRssi();
            }
        }
    }

    /**
     * Writes the next slice of mSendData and sends nothing when there is no active GATT or write
     * characteristic. A 45-byte buffer goes as 20, 20 and 5 bytes; the fourth call sees offset 45
     * >= 45 and reports onSent(true).
     */
    private void sendNextChunk() {
        int len = mSendData.length;
        BluetoothGatt activeGatt = mActiveGatt;
        BluetoothGattCharacteristic wcharact = mWriteCharact;
        if (activeGatt != null && wcharact != null && mSendData != null) {
            if (mSendIx >= mSendData.length) {
                onSent(true);
                return;
            }
            // 20 bytes is the payload of one write at the default BLE ATT MTU; no larger MTU is
            // negotiated here.
            int chunkLen = Math.min(20, mSendData.length - mSendIx);
            byte[] chunk = new byte[chunkLen];
            for (int i = 0; i < chunkLen; i++) {
                chunk[i] = mSendData[mSendIx + i];
            }
            mLogService.logFile(true, chunk, chunkLen);
            wcharact.setValue(chunk);
            // The offset advances after the write is queued; its completion in
            // onCharacteristicWrite calls this method again.
            activeGatt.writeCharacteristic(wcharact);
            mSendIx += chunkLen;
        }
    }

    /**
     * Stamps mLastStateTime and reports the label with the current and ConnectDone ordinals;
     * Connecting sends 0 and 1.
     */
    private void setNetworkState(NetworkStateStatus state) {
        mNetworkState = state;
        mLastStateTime = new Date();
        String stateString = state.toString();
        onStateChange(mConnectedDevice, stateString, (short) state.ordinal(), (short) NetworkStateStatus.ConnectDone.ordinal());
    }

    /**
     * Removes the address from the visible list and returns false if it is already bound.
     * Otherwise it puts it first in the bound list, persists the list outside the lock, and starts
     * a two-attempt reconnect burst.
     */
    public boolean addDevice(String uuid, String name) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            String boundDevices;
            synchronized (mSync) {
                int i;
                for (i = 0; i < mDiscoveredPeripheralDics.size(); i++) {
                    if (mDiscoveredPeripheralDics.get(i).getString("uuid").equals(uuid)) {
                        mDiscoveredPeripheralDics.remove(i);
                        break;
                    }
                }
                boolean found = false;
                for (i = 0; i < mBoundedPeripheralDics.length(); i++) {
                    if (mBoundedPeripheralDics.getJSONObject(i).getString("uuid").equals(uuid)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return false;
                }
                JSONObject d = new JSONObject();
                d.put("name", name);
                d.put("uuid", uuid);
                d.put("isElectric", false);
                // Putting the new device first makes it the preferred device in later connect
                // passes and discovery reports.
                mBoundedPeripheralDics = insertJSONObject(0, d, mBoundedPeripheralDics);
                boundDevices = mBoundedPeripheralDics.toString();
            }
            editor.putString("BoundDevices", boundDevices);
            editor.commit();
            mLogService.logFile(String.format("addDevice, number of bounded devices %d", mBoundedPeripheralDics.length()), true);
            soonReconnect(2, 500);
            return true;
        } catch (JSONException e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Moves a bound address to index 0 and persists the list; [A, B, C] with C becomes [C, A, B].
     */
    private void prioritizeDevice(String uuid) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            synchronized (mSync) {
                int i;
                int ix = -1;
                for (i = 0; i < mBoundedPeripheralDics.length(); i++) {
                    if (mBoundedPeripheralDics.getJSONObject(i).getString("uuid").equals(uuid)) {
                        ix = i;
                        break;
                    }
                }
                // -1 means the address is not bound and 0 means it is already first; both leave
                // the list and preferences untouched.
                if (ix <= 0) {
                    return;
                }

                JSONObject d = (JSONObject) mBoundedPeripheralDics.remove(ix);
                mBoundedPeripheralDics = insertJSONObject(0, d, mBoundedPeripheralDics);
                editor.putString("BoundDevices", mBoundedPeripheralDics.toString());
                editor.commit();
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Handles a name-matched scan result; results are ignored while a GATT is active or when no
     * DeviceItem is configured.
     */
    private void foundDevice(String uuid, String name, int rssi) {
        if (mActiveGatt != null) {
            return;
        }
        DeviceItem device = mDevices.size() > 0 ? mDevices.get(0) : null;
        if (device == null) {
            return;
        }

        // In pairing mode the first match ends pairing, is bound and ignored, and the listener
        // gets true; no discovery entry is recorded.
        if (mPairMode) {
            mPairMode = false;
            stopPairing();
            addDevice(uuid, name);
            ignoreDiscoveredDevice(uuid);
            mPairListener.onDone(true);
            return;
        }

        synchronized (mSync) {
            int i;
            boolean exists = false;
            // Already bound addresses are left out of discovery, since connectToDevice handles
            // them.
            for (i = 0; i < mBoundedPeripheralDics.length(); i++) {
                try {
                    exists = mBoundedPeripheralDics.getJSONObject(i).getString("uuid").equals(uuid);
                    if (exists) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }

            JSONObject disco = new JSONObject();
            Object putValue;
            try {
                disco.put("deviceId", device.getComputerId());
                disco.put("name", name);
                disco.put("uuid", uuid);

                // An RSSI of 0 is stored as JSON null, which the sort in getDiscoveryInfo puts
                // first.
                if (rssi == 0) {
                    putValue = JSONObject.NULL;
                } else {
                    putValue = rssi;
                }

                disco.put("rssi", putValue);
                mUnfilteredDiscoveredPeripheralDics.add(disco);
            } catch (JSONException e22) {
                e22.printStackTrace();
                return;
            }

            // Ignored devices still go into the unfiltered list above, so they reappear in the
            // next snapshot and stay ignored.
            if (mIgnoreDiscoveredUuids.indexOf(uuid) != -1) {
                return;
            }

            try {
                for (JSONObject p : mDiscoveredPeripheralDics) {
                    if (p.getString("uuid").equals(uuid)) {
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mDiscoveredPeripheralDics.add(disco);
        }
        JSONObject info = getDiscoveryInfo();
        try {
            mScanListener.scanInfo(info);
        } catch (JSONException e222) {
            e222.printStackTrace();
        }
    }

    /**
     * Returns a copy made by serialising and reparsing, so caller edits do not reach the internal
     * array; on a parse error the result is an empty array.
     */
    public JSONArray getBoundDevices() {
        JSONArray result = new JSONArray();
        synchronized (mSync) {
            try {
                result = new JSONArray(mBoundedPeripheralDics.toString());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Keeps the caller's array as the live list and persists it; it neither reconnects nor touches
     * mDeviceMap.
     */
    public void setBoundDevices(JSONArray bonded) {
        SharedPreferences prefs;
        String allowed = "";
        synchronized (mSync) {
            mBoundedPeripheralDics = bonded;
            allowed = mBoundedPeripheralDics.toString();
            mLogService.logFile(String.format("setBoundDevices - boundedPeripheralDics %d", mBoundedPeripheralDics.length()), true);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BoundDevices", allowed);
        editor.commit();
    }

    /**
     * Leaves pairing mode and cancels the pending timeout without notifying the listener.
     */
    private void stopPairing() {
        mPairMode = false;
        mMsgHandler.removeMessages(MSG_STOP_PAIRING_ID);
    }

    /**
     * Handles the 12 s pairing timeout: pairing ends and the listener gets false.
     */
    private void handleStopPairing() {
        stopPairing();
        mPairListener.onDone(false);
    }

    /**
     * Arms pairing mode and a 12 s timeout; the next name match in foundDevice ends it with
     * success, or the timeout ends it with failure.
     */
    public void pairDevice(DeviceItem device, PairDeviceListener listener) {
        mPairMode = true;
        mPairListener = listener;

        mMsgHandler.removeMessages(MSG_STOP_PAIRING_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_STOP_PAIRING_ID, MAX_PAIRING_MS);
    }

    /**
     * Starts a reconnect burst that replaces any pending attempt. soonReconnect(2, 500) tries at
     * 0.5 s, decrements to 1, tries again 3 s later, decrements to 0 and stops.
     */
    public void soonReconnect(int frequentTryCount, int delayInMs) {
        boolean somethingConnected;
        synchronized (mSync) {
            somethingConnected = false;
            for (MiniDevice mm : mDeviceMap.values()) {
                if (mm.connected) {
                    somethingConnected = true;
                    break;
                }
            }
        }
        // The state falls back to Connecting only when no device is connected, so a burst while
        // linked does not report a drop.
        if (!somethingConnected) {
            setNetworkState(NetworkStateStatus.Connecting);
        }
        mFrequentTryCount = frequentTryCount;
        mMsgHandler.removeMessages(MSG_RECONNECT_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_ID, delayInMs);
    }

    /**
     * Each attempt uses up one try; after the first, the rest follow at RSSI_PERIOD_MS intervals.
     */
    private void handleReconnect() {
        connectToDevice(false);
        if (--mFrequentTryCount > 0) {
            mMsgHandler.removeMessages(MSG_RECONNECT_ID);
            mMsgHandler.sendEmptyMessageDelayed(MSG_RECONNECT_ID, RSSI_PERIOD_MS);
        }
    }

    /**
     * A slow retry every 60 s while started, covering drops after a burst has run out; stop
     * cancels it.
     */
    private void handleLongReconnect() {
        connectToDevice(true);
        mMsgHandler.removeMessages(MSG_LONG_RECONNECT_ID);
        mMsgHandler.sendEmptyMessageDelayed(MSG_LONG_RECONNECT_ID, 60000);
    }

    public void soonReconnect() {
    }

    /**
     * Sends the first chunk synchronously, and onCharacteristicWrite chains the rest; a new call
     * during a transfer replaces the buffer and restarts at offset 0.
     */
    public void sendData(byte[] data) {
        mInSendData = true;
        try {
            mSendData = data;
            mSendIx = 0;
            sendNextChunk();
        } finally {
            mInSendData = false;
        }
    }

    /**
     * Binds the first DeviceItem as the connected device, records the GATT's address on it, moves
     * to ConnectDone and notifies the base class.
     */
    private void doConnect(BluetoothGatt gatt) {
        DeviceItem device;
        mLogService.logFile("Bluetooth device is fully connected", true);
        if (mDevices.size() > 0) {
            device = mDevices.get(0);
        } else {
            device = null;
        }
        mConnectedDevice = device;
        if (mConnectedDevice == null) {
            mLogService.logFile("!!mConnectedDevice == null during onConnect", true);
            return;
        }

        String addr = gatt.getDevice().getAddress();
        mConnectedDevice.setUuidString(addr);

        setNetworkState(NetworkStateStatus.ConnectDone);
        onConnect(mConnectedDevice);
    }

    /**
     * Examines every characteristic of every service, keeping two short-id kinds: one for writing
     * and one for reading. Each enables notifications, and doConnect runs when both have been
     * found.
     */
    private void processServices(BluetoothGatt gatt, List<BluetoothGattService> gattServiceList) {
        for (BluetoothGattService gattService : gattServiceList) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                String uuid = characteristic.getUuid().toString();
                mLogService.logFile(String.format("Gatt Charact %s received", uuid), true);

                // The short id is characters 4 to 7 of the UUID string, uppercased;
                // "0000abcd-0000-..." becomes "ABCD".
                if (uuid.length() >= 9) {
                    uuid = uuid.substring(4, 8).toUpperCase();
                }
                // Because both checks run after each assignment, doConnect fires when the second
                // kind is found, and again if either kind appears once more.
                if (uuid.equals("2A09")) {
                    mWriteCharact = characteristic;
                    gatt.setCharacteristicNotification(characteristic, true);
                    if (!(mReadCharact == null || mWriteCharact == null)) {
                        doConnect(gatt);
                    }
                } else if (uuid.equals("2A05")) {
                    mReadCharact = characteristic;
                    gatt.setCharacteristicNotification(characteristic, true);

                    if (!(mReadCharact == null || mWriteCharact == null)) {
                        doConnect(gatt);
                    }
                }
            }
        }
    }

    /**
     * Empties the map under the lock, then disconnects and closes each GATT outside it. close
     * releases the client, so no more callbacks arrive for it, and each failure is caught so the
     * remaining devices are still closed.
     */
    private void clearDevices() {
        mLogService.logFile("clearDevices including disconnecting", true);

        ArrayList<MiniDevice> clone2 = new ArrayList<>();
        synchronized (mSync) {
            for (MiniDevice mm : mDeviceMap.values()) {
                clone2.add(mm);
            }
            mDeviceMap.clear();
        }

        for (MiniDevice mm : clone2) {
            if (mm.gatt != null) {
                try {
                    mm.gatt.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    mm.gatt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                mm.gatt = null;
            }
        }
    }
}
