/*
 * Stand-in (tests and the start command only): Robolectric shadow of BluetoothDevice. For an
 * address held in StandIns it gives the stand-in's name and class, and both the secure and the
 * insecure RFCOMM socket connect to that stand-in (Robolectric's own shadow shares one socket).
 */
package ru.synotor.mobile.standin.bt;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class BtDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    BluetoothDevice real;

    @Implementation
    protected String getName() {
        StandIns.Dev d = StandIns.find(real.getAddress());
        return d == null ? super.getName() : d.name();
    }

    @Implementation
    public BluetoothClass getBluetoothClass() {
        StandIns.Dev d = StandIns.find(real.getAddress());
        return d == null ? super.getBluetoothClass() : new BluetoothClass(d.major());
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) { return socket(); }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) { return socket(); }

    BluetoothSocket socket() {
        BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        ((BtSocketShadow) Shadow.extract(s)).link = StandIns.open(real.getAddress());
        return s;
    }
}
