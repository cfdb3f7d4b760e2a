/*
 * Stand-in for the phone's bonding with a dongle: Robolectric's Bluetooth device shadow, whose
 * createBond() reaches the Dongle stand-in at the address, which accepts or refuses the bond with
 * the system's bond-state broadcasts. Registered in robolectric.properties.
 */
package org.brineto.enerfy.stubs;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowDongleDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mRealDevice;

    @Override
    @Implementation
    protected boolean createBond() {
        Dongle dongle = Dongle.at(mRealDevice.getAddress());
        return dongle != null ? dongle.bondRequested() : super.createBond();
    }
}
