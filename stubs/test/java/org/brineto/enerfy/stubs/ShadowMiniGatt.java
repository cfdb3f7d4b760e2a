/*
 * Stand-in for the GATT link to the mini dongle: Robolectric's GATT client shadow, whose writes to
 * a characteristic reach the MiniDongle at the remote address, and whose write confirmation comes
 * back on the dongle's radio thread, after the call, as on the phone. Registered in
 * robolectric.properties.
 */
package org.brineto.enerfy.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowMiniGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mRealGatt;

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Dongle dongle = Dongle.at(mRealGatt.getDevice().getAddress());
        if (!(dongle instanceof MiniDongle)) {
            return super.writeCharacteristic(characteristic);
        }
        MiniDongle mini = (MiniDongle) dongle;
        byte[] chunk = characteristic.getValue().clone();
        mini.radio.execute(() -> {
            // Every write is confirmed as GATT_SUCCESS here.
            getGattCallback().onCharacteristicWrite(mRealGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            mini.written(chunk);
        });
        return true;
    }
}
