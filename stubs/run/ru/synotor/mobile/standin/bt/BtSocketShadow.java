/*
 * Stand-in (tests and the start command only): Robolectric shadow of BluetoothSocket for sockets
 * that BtDeviceShadow opens to a stand-in device. Its streams are the device's Link; with no link
 * (nothing at that address, or the device is off) connect() fails as with a device out of range.
 */
package ru.synotor.mobile.standin.bt;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class BtSocketShadow extends ShadowBluetoothSocket {
    StandIns.Link link;

    @Implementation
    protected void connect() throws IOException {
        if (link == null || link.closed)
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        super.connect();
    }

    @Implementation
    protected InputStream getInputStream() { return link == null ? super.getInputStream() : link.in; }

    @Implementation
    protected OutputStream getOutputStream() { return link == null ? super.getOutputStream() : link.out; }

    @Implementation
    protected void close() throws IOException {
        super.close();
        if (link != null)
            link.out.close();
    }
}
