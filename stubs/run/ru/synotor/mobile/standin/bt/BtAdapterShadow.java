/*
 * Stand-in (tests and the start command only): Robolectric shadow of BluetoothAdapter. Discovery
 * broadcasts DISCOVERY_STARTED, ACTION_FOUND for each stand-in that is on, and DISCOVERY_FINISHED
 * four seconds later or on cancel, as Android does; the paired devices include the stand-in printer.
 */
package ru.synotor.mobile.standin.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class BtAdapterShadow extends ShadowBluetoothAdapter {
    static final Random noise = new Random();
    int scan;

    static void send(Intent i) { RuntimeEnvironment.getApplication().sendBroadcast(i); }

    @Implementation
    protected boolean startDiscovery() {
        if (!isEnabled() || isDiscovering())
            return false;
        super.startDiscovery();
        final int n = ++scan;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (StandIns.Dev d : StandIns.all())
                if (d.on)
                    send(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(d.mac))
                            .putExtra(BluetoothDevice.EXTRA_NAME, d.name())
                            .putExtra(BluetoothDevice.EXTRA_CLASS, new BluetoothClass(d.major()))
                            .putExtra(BluetoothDevice.EXTRA_RSSI, (short) (d.rssi - noise.nextInt(5))));
        });
        h.postDelayed(() -> {
            if (n == scan)
                cancelDiscovery();
        }, 4000);
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        // This always returns true, even when the adapter is off or no discovery is running;
        // Android's cancelDiscovery returns false when the adapter is not on. DISCOVERY_FINISHED
        // is broadcast only if a discovery was under way.
        return true;
    }

    @Implementation
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> s = new HashSet<>();
        if (super.getBondedDevices() != null)
            s.addAll(super.getBondedDevices());
        for (StandIns.Dev d : StandIns.all())
            if (d.bonded())
                s.add(getRemoteDevice(d.mac));
        return s;
    }
}
