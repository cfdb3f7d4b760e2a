/*
 * Stand-in for the Bluetooth link to a dongle: Robolectric's socket shadow, whose connect() joins
 * the socket's streams to the Dongle stand-in at the remote address (and fails where none is),
 * and whose close() ends a read that waits. Registered in robolectric.properties.
 */
package org.brineto.enerfy.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowDongleSocket extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket mRealSocket;

    @Override
    @Implementation
    protected void connect() throws IOException {
        Dongle dongle = Dongle.at(mRealSocket.getRemoteDevice() != null ? mRealSocket.getRemoteDevice().getAddress() : null);
        if (dongle == null) {
            throw new IOException("no dongle answers");
        }
        super.connect();
        dongle.attach(getOutputStreamSink(), getInputStreamFeeder());
    }

    /** what the app writes goes out at once, as over the air (a pipe would hold it up to a second) */
    @Override
    @Implementation
    protected OutputStream getOutputStream() {
        OutputStream out = super.getOutputStream();
        return new FilterOutputStream(out) {
            // Single-byte writes are not flushed here, unlike Android's socket, which sends them
            // too.
            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                out.write(data, offset, length);
                out.flush();
            }
        };
    }

    /** a read that the socket's close ends throws, as Android's does */
    @Override
    @Implementation
    protected InputStream getInputStream() {
        InputStream in = super.getInputStream();
        return new FilterInputStream(in) {
            @Override
            public int read(byte[] data, int offset, int length) throws IOException {
                int read = in.read(data, offset, length);
                if (read < 0) {
                    throw new IOException("socket closed");
                }
                return read;
            }
        };
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
