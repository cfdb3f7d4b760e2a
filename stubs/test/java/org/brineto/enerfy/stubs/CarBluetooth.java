/*
 * Stand-in for a car's own Bluetooth (its audio and hands-free unit): a device bonded with the
 * phone. connect() and disconnect() send the ACL broadcasts the system sends when the phone links
 * with the car, and the adapter's A2DP profile lists the car while it is connected.
 */
package org.brineto.enerfy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CarBluetooth {

    public final BluetoothDevice device;
    private volatile boolean mConnected;

    public CarBluetooth(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        offerProfile();
    }

    /** the A2DP profile proxy the adapter hands out (each use closes it, as on the phone) */
    private void offerProfile() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, (BluetoothProfile) Proxy.newProxyInstance(
                CarBluetooth.class.getClassLoader(), new Class<?>[] {BluetoothProfile.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getConnectedDevices":
                            return mConnected ? Collections.singletonList(device) : Collections.emptyList();
                        case "getConnectionState":
                            return mConnected && device.equals(args[0]) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType().equals(boolean.class) ? (Object) false : null;
                    }
                }));
    }

    public void connect() {
        offerProfile();
        mConnected = true;
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    public void disconnect() {
        offerProfile();
        mConnected = false;
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private void acl(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
