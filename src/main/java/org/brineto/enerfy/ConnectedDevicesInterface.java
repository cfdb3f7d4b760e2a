package org.brineto.enerfy;

/**
 * Told when MyBTDevices has read the devices connected to the adapter's profile.
 */
public interface ConnectedDevicesInterface {
    /**
     * It carries no data, so the devices are read from MyBTDevices.
     */
    void detectedDevices();
}
