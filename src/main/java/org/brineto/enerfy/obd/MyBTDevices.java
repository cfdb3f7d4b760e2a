/*
 * Keeps a registry of Bluetooth devices keyed by MAC address, each entry stored as a JSON string
 * in a map that is serialized whole to a private file after every change. A single instance is
 * created on first use. It loads the file, marks every entry disconnected, and then asks the
 * Bluetooth adapter for devices currently connected on the audio profiles, adding them as
 * connected. Entries carry flags such as car, disabled and connected, and the query methods parse
 * each string back to JSON and filter on these flags. When a connected device is a car that is not
 * disabled, an in-app broadcast asks the rest of the app to handle a drive.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.ConnectedDevicesInterface;

/**
 * Instances come only from getInstance, since the constructor is private.
 */
public class MyBTDevices {

    private static final String TAG = "MyBTDevices";

    private static MyBTDevices _instance = null;
    private static final String devicesFileName = "myDevices.json";

    /**
     * Live registry from MAC address to the JSON text of that device's entry. Values are re-parsed
     * on every read and re-serialized on every change, so edits to a JSONObject returned by a
     * query do not reach this map unless it is put back.
     */
    public HashMap<String, String> devices = null;

    public HashMap<String, BTDevice> mDevices;

    /**
     * Context from the first getInstance call, used for the files directory, profile proxies and
     * broadcasts.
     */
    private Context ctx = null;

    /**
     * Holds the most recent profile proxy handed to the listener; that proxy is closed right after
     * its devices are read.
     */
    private BluetoothProfile profileProxy = null;

    private final long MSG_DELAY = 5000;
    private final Handler mBgHandler =  new Handler();

    private OBDLogService mLogService;

    public static final String PERIPHERAL_CONNECTION_STATUS_CHANGE = "eu.brineto.intent.PERIPHERAL_CONNECTION_STATUS_CHANGE";
    /**
     * Intent action sent, limited to this app's package, when a connected device turns out to be a
     * car that is not disabled.
     */
    public static final String BT_HANDLE_DRIVE = "eu.brineto.intent.BT_HANDLE_DRIVE";

    private MyBTDevices(Context context) {
        ctx = context;
        devices = new HashMap<String, String>();
        mLogService  = OBDLogService.getSingleton(context);
    }

    /**
     * Creates the instance and runs setup only on the first call; later calls return the same
     * instance and ignore their context.
     */
    public static MyBTDevices getInstance(Context context) {
        if (_instance == null) {
            _instance = new MyBTDevices(context);
            _instance.setup();
        }

        return _instance;
    }

    /**
     * Restores the saved map, then resets every entry's connected flag to false, because the flags
     * in the file describe an earlier session. The adapter queries that follow set the flag true
     * again for devices that are connected now. Those queries answer asynchronously, so connected
     * flags may still be false when getInstance returns.
     */
    private void setup() {
        devices = read();
        try {
            Set<String> keyset = devices.keySet();
            for (String key : keyset) {
                // A JSONException on any entry stops the loop, leaving later entries with their
                // stored connected value.
                JSONObject value = new JSONObject(devices.get(key));
                value.put("connected", false);
                devices.put(key, value.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "setup", e);
        }

        connectedDevicesFromAdapter(null, BluetoothProfile.A2DP, null);
        connectedDevicesFromAdapter(null, BluetoothProfile.HEADSET, null);
        connectedDevicesFromAdapter(null, BluetoothProfile.HEADSET, null);
    }

//    Get device with macAddress
    public JSONObject getDeviceWithAddress(String macAddress) {
        // Returns null both for an unknown address and for an entry whose text fails to parse.
        try {
            String deviceJsonStr = devices.get(macAddress);
            if (deviceJsonStr == null) return null;
            JSONObject device = new JSONObject(deviceJsonStr);
            return device;
        } catch (JSONException e) {
            Log.d(TAG, "getDeviceWithAddress", e);

        }
        return null;
    }

    /**
     * Sets disabled on every entry alike, car or not, writing through the map entry so the map is
     * updated in place, then saves once. An entry that fails to parse keeps its old text.
     */
    public void changeDisabled(boolean disabled) {
        for (Map.Entry<String, String> entry : devices.entrySet()) {
            try {
                JSONObject device = new JSONObject(entry.getValue());
                device.put("disabled", disabled);
                entry.setValue(device.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        write();
    }

    /**
     * Returns every entry as a fresh JSONObject. A parse failure ends the loop, so the array then
     * holds only the entries reached before it.
     */
    public JSONArray allDevices() {
        JSONArray array = new JSONArray();
        try {
            Set<String> keyset = devices.keySet();
            for (String key : keyset) array.put(new JSONObject(devices.get(key)));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return array;
    }

    /**
     * Filters to entries flagged as cars. getBoolean throws when an entry lacks a car flag, which
     * ends the scan early and returns what was collected so far.
     */
    public JSONArray getMyDevices() {
        JSONArray array = new JSONArray();
        try {
            Set<String> keyset = devices.keySet();
            for (String key : keyset) {
                JSONObject bt = new JSONObject(devices.get(key));
                boolean car = bt.getBoolean("car");
                if (car == true) array.put(bt);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

        return array;
    }

    /**
     * An entry without a boolean connected field ends the scan in the same way; entries stored
     * through addWithObject may lack it.
     */
    public JSONArray connectedDevices () {
        JSONArray array = new JSONArray();
        try {
            Set<String> keyset = devices.keySet();
            for (String key : keyset) {
                JSONObject bt = new JSONObject(devices.get(key));
                if (bt.getBoolean("connected")) array.put(bt);

            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return array;
    }

    /**
     * Presence test only; the entry's content is not parsed.
     */
    public boolean exists(String macAddress) {
        String value = devices.get(macAddress);
        return (value != null);
    }

    /**
     * Marks the device with the given macAddress as connected and saves. An existing entry keeps
     * all its other fields, while a new one gets deviceName from the input, car and disabled
     * false, and empty insNo and regNo. Returns false, leaving the map unchanged, when the input
     * lacks macAddress or (for a new device) deviceName, or when the stored entry lacks the flags
     * read here.
     */
    public boolean insertOrReplace(JSONObject device) {
        try {
            String dString = devices.get(device.getString("macAddress"));
            boolean exists = (dString != null);

            JSONObject d;

            if (exists) {
                d = new JSONObject(devices.get(device.getString("macAddress")));
                boolean car = d.getBoolean("car");
                if (car) {
                    boolean disabled = d.getBoolean("disabled");
                    if (disabled) {

                    }
                }
            }
            else {
                d = new JSONObject();
                d.put("macAddress", device.getString("macAddress"));
                d.put("deviceName", device.getString("deviceName"));
                d.put("car", false);
                d.put("disabled", false);
                d.put("insNo", "");
                d.put("regNo", "");
            }

            d.put("connected", true);

            devices.put(device.getString("macAddress"), d.toString());

            write();

            return true;

        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
        };

        return false;
    }

    /**
     * Stores the object exactly as given, replacing any entry for its macAddress without merging
     * or adding default flags. It throws before anything is stored if macAddress is missing.
     */
    public void addWithObject(JSONObject object) throws JSONException {
        Log.d(TAG, "!!!!!! " + object.toString());
        devices.put(object.getString("macAddress"), object.toString());
        write();
    }

    /**
     * Records a device reported by a profile proxy as connected and saves. The return value says
     * whether this device should trigger a drive, and it is true only when an entry already
     * existed with car true and disabled false. For example, a stored entry with car true and
     * disabled false yields true, while a first-seen device is stored with car false and yields
     * false.
     */
    public boolean add(BluetoothDevice device) {
        String dString = devices.get(device.getAddress());
        boolean exists = (dString != null);
        boolean carNotDisabled = false;

        try {
            JSONObject d;
            if (exists) {
              d = new JSONObject(devices.get(device.getAddress()));
              boolean car = d.getBoolean("car");
              boolean disabled = d.getBoolean("disabled");

              carNotDisabled = car && !disabled;

            }
            else {
              d = new JSONObject();
              d.put("macAddress", device.getAddress());
              d.put("deviceName", device.getName());
              d.put("car", exists ? true : false);
              d.put("disabled", false);
              d.put("insNo", "");
              d.put("regNo", "");
              // In org.json, putting null removes the key, so new entries carry no peripheral
              // field.
              d.put("peripheral", null);
            }

            d.put("connected", true);

            devices.put(device.getAddress(), d.toString());

          write();

          mLogService.logFile(String.format("MyBTDevices - Add device: %s", d.toString()), true);

        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
        };

        return carNotDisabled;
    }

    /**
     * Handles a device that has gone away. Non-car entries are dropped, while car entries are kept
     * but marked disconnected so their settings survive. If the lookup or parsing fails, the
     * exception is logged and nothing is written.
     */
    public void remove(BluetoothDevice device) {

        try {
            String dString = devices.get(device.getAddress());
            JSONObject d = new JSONObject(dString);
            boolean car = d.getBoolean("car");

            if (!car) {
                devices.remove(device.getAddress());
            }
            else {
                d.put("connected", false);
                devices.put(device.getAddress(), d.toString());
            }

            write();

        } catch (JSONException e) {
            Log.d(TAG, "remove", e);
        } catch (NullPointerException e) {
            Log.d(TAG, "remove", e);
        }

    }

    /**
     * Creates or updates the user-set fields of an entry. An existing entry keeps connected,
     * deviceName and any other fields, while a new one starts disconnected with the given name.
     * For instance, calling it with car true for an unknown address stores connected false, car
     * true and the given values, then saves. A JSONException from parsing a stored entry
     * propagates to the caller.
     */
    public void setStatus(String macAddress, boolean car, String insNo, String regNo, String deviceName, boolean disabled, boolean paired) throws JSONException {

        JSONObject d = new JSONObject();

        if (devices.get(macAddress) == null) {
            d.put("connected", false);
            d.put("deviceName", deviceName);
            d.put("macAddress", macAddress);
        }
        else {
            d = new JSONObject(devices.get(macAddress));
        }

        d.put("car", car);
        d.put("disabled", disabled);
        d.put("insNo", insNo);
        d.put("regNo", regNo);
        d.put("paired", paired);

        devices.put(macAddress, d.toString());

        write();
    }

    /**
     * Drops every non-car entry and marks the remaining cars disconnected, then saves.
     */
    public void clean() {

        try {
            Log.d(TAG, "Removing non-car devices!");
            Set<String> keyset = devices.keySet();
            Iterator<String> iter = keyset.iterator();

            while(iter.hasNext()) {
                String key = iter.next();
                JSONObject d = new JSONObject(devices.get(key));
                boolean car = d.getBoolean("car");

                // Removing through the iterator avoids a ConcurrentModificationException. The put
                // in the else branch only replaces an existing key's value, which is not a
                // structural change, so iteration continues.
                if (!car) iter.remove();
                else {
                    d.put("connected", false);
                    devices.put(key, d.toString());
                }
            }

            write();

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

    }

    /**
     * Returns the first entry that is a car, connected and not disabled, or null. HashMap order is
     * unspecified, so when several entries qualify, which one is returned is not fixed. A parse
     * failure ends the search and returns null.
     */
    public JSONObject deviceConnected () {

        JSONObject connectedFound = null;

        try {
            for (String deviceString : devices.values()) {
                JSONObject device = new JSONObject(deviceString);

                if (device.getBoolean("car")) {
                    if (device.getBoolean("connected")) {
                        if (!device.getBoolean("disabled")) {
                            connectedFound = device;
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException", e);
        }

        return connectedFound;

    }

    /**
     * Asks the default adapter for a proxy of the given profile; the answer arrives later in the
     * listener, not before this method returns. Without an adapter nothing happens and neither
     * callback is invoked.
     */
    public void connectedDevicesFromAdapter(final CallbackContext callbackContext, final int btProfile, final ConnectedDevicesInterface callback) {

        Log.d(TAG, "connectedDevicesFromAdapter");

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Proxies for other profiles are ignored.
                if (profile == btProfile) {
                    MyBTDevices.this.profileProxy = proxy;
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();

                    boolean broadcast = false;

                    for (BluetoothDevice device : devices) {

                        // Every connected device is added, even after an earlier one has already
                        // asked for a broadcast, so all of them are recorded as connected.
                        boolean _broadcast = add(device);
                        if (_broadcast) broadcast = true;
                    }

                    // The result sent back is connectedDevices(), which covers all connected
                    // entries in the map, not only those of this profile.
                    if (callbackContext != null) callbackContext.success(connectedDevices());
                    if (callback != null) callback.detectedDevices();

                    // The proxy is closed once its devices are read, so the stored profileProxy
                    // refers to a closed proxy after this.
                    adapter.closeProfileProxy(btProfile, proxy);

                    // Only one broadcast is sent per profile query, however many enabled cars are
                    // connected.
                    if (broadcast) broadcast(ctx, BT_HANDLE_DRIVE);
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
                Log.d(TAG, "DISCONNEDTED");
            }
        };

        if (adapter != null) adapter.getProfileProxy(ctx, listener, btProfile);
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    private void broadcast(Context ctx, String name) {
        String packageName = ctx.getPackageName();
        Intent intent = new Intent(name);
        intent.setPackage(packageName);
        ctx.sendBroadcast(intent);
    }

    /**
     * Deserializes the map written by write. Any failure, including a missing file on first run,
     * is logged and yields an empty map, so setup starts from nothing rather than failing. The
     * cast is unchecked, so value types are not verified here.
     */
    public HashMap<String, String> read() {
        File file = new File(ctx.getFilesDir(), devicesFileName);

        HashMap<String, String> hScore = new HashMap<String, String>();
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;

        Log.d(TAG, "Reading from: " + file);

        try {

            fileInputStream = new FileInputStream(file);

            objectInputStream = new ObjectInputStream(fileInputStream);

            hScore = (HashMap<String, String>) objectInputStream.readObject();

            Log.d(TAG, "READ MY DEVICES: " + hScore.toString());

        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException", e);
        } catch (StreamCorruptedException e) {
            Log.d(TAG, "StreamCorruptedException", e);
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "ClassNotFoundException", e);
        } catch (Exception exception) {
            Log.d(TAG, "Exception", exception);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return hScore;
    }

    /**
     * Works the same way as read, but casts the result to a map of BTDevice.
     */
    public HashMap<String, BTDevice> _read() {
        File file = new File(ctx.getFilesDir(), devicesFileName);

        HashMap<String, BTDevice> hScore = new HashMap<>();
        ObjectInputStream objectInputStream = null;
        FileInputStream fileInputStream = null;

        Log.d(TAG, "Reading from: " + file);

        try {

            fileInputStream = new FileInputStream(file);

            objectInputStream = new ObjectInputStream(fileInputStream);

            hScore = (HashMap<String, BTDevice>) objectInputStream.readObject();

            Log.d(TAG, "READ MY DEVICES: " + hScore.toString());

        } catch (FileNotFoundException e) {
            Log.d(TAG, "FileNotFoundException", e);
        } catch (StreamCorruptedException e) {
            Log.d(TAG, "StreamCorruptedException", e);
        } catch (IOException e) {
            Log.d(TAG, "IOException", e);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "ClassNotFoundException", e);
        } catch (Exception exception) {
            Log.d(TAG, "Exception", exception);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return hScore;
    }

    /**
     * Serializes the whole map, replacing the file's previous content; this runs after every
     * change. Failures are logged, and the in-memory map stays as it is.
     */
    private void write() {
        File file = new File(ctx.getFilesDir(), devicesFileName);

        FileOutputStream fileOutputStream = null;

        ObjectOutputStream objectOutputStream = null;

        Log.d(TAG, "Writing to: " + file);

        try {

            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);

            objectOutputStream.writeObject(devices);
            Log.d(TAG, "WROTE TO FILE: " + devices.toString());
            mLogService.logFile(String.format("MyBTDevices - Wrote to file: %s", devices.toString()), true);

        }
        catch (IOException e) {
            Log.d(TAG, "IO EXCEPTION", e);
        } catch (Exception exception) {
            Log.d(TAG, "EXCEPTION", exception);
        } finally {
            try {
                // The object stream buffers its output, so it is flushed before the file is closed
                if (objectOutputStream != null) {
                    objectOutputStream.flush();
                    objectOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Builds a fresh entry without storing it. Unlike entries made by add, it starts disabled and
     * unpaired, so deviceConnected will not pick it until disabled is cleared.
     */
    public static JSONObject createBTDevice (String macAddress, String deviceName) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("macAddress", macAddress);
        device.put("deviceName", deviceName);
        device.put("car", false);
        device.put("connected", false);
        device.put("disabled", true);
        device.put("insNo", "");
        device.put("regNo", "");
        device.put("paired", false);
        return device;
    }

    /**
     * Chosen by BTDevice according to whether a peripheral object is given.
     */
    private enum Type {Infotainment, Peripheral};

    /**
     * Holds the fields of a JSON entry as typed members.
     */
    private class BTDevice implements Serializable {
        public String macAddress;
        public String deviceName;
        public String insNo;
        public String regNo;

        public String uuids;

        public JSONObject peripheral;

        public Type deviceType;

        public boolean connected;
        public boolean disabled;
        public boolean car;

        /**
         * Starts as not a car, disabled and disconnected. The peripheral argument decides
         * deviceType only; the peripheral field itself is set to null.
         */
        public BTDevice(String _macAddress, String _deviceName, String _uuids, JSONObject _peripheral) {
            macAddress = _macAddress;
            deviceName = _deviceName;

            uuids = _uuids;

            connected = false;
            disabled = true;
            car = false;

            deviceType = _peripheral == null ? Type.Infotainment : Type.Peripheral;
            peripheral = null;
        }

        /**
         * True only when all three hold (connected, a car, and not disabled), matching the test in
         * deviceConnected.
         */
        public boolean connected() {
            return (connected && car && !disabled);
        }

        /**
         * Returns the three flags to the constructor's defaults while keeping the identity fields.
         */
        public void reset() {
            car = false;
            disabled = true;
            connected = false;
        }
    }

}
