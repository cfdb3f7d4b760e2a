/*
 * Defines a network type whose reconnect calls do nothing, built with no context and no log
 * service.
 */
package org.brineto.enerfy.obd;

public class NetworkWiFi extends org.brineto.enerfy.obd.NetworkManager {
    public NetworkWiFi()
    {
        super(null, null);
    }
    @Override
    public synchronized void reconnect() {

    }

    @Override
    public synchronized void soonReconnect() {

    }
}
