/*
 * Opens an RFCOMM connection to a Bluetooth device and returns it wrapped behind a small socket
 * interface. connect stops discovery, tries each candidate UUID in order with a secure or insecure
 * service-record socket, and returns the first socket that connects, closing each one that fails.
 * If every UUID fails, it creates a socket on channel 1 through reflection. Callers reach the
 * streams, close and the raw socket through the wrapper.
 */
package ru.synotor.mobile.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.synotor.mobile.utils.Log;

/**
 * Открывает RFCOMM соединение с устройством: перебирает UUID сервиса (по умолчанию SPP),
 * при неудаче пробует скрытый createRfcommSocket на канале 1
 */
public class BluetoothConnector {

    public static final String TAG = "BluetoothConnector";
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    public final boolean secure;
    public final BluetoothAdapter adapter;
    public final List<UUID> uuidCandidates;

    /**
     * @param uuidCandidates UUID для перебора, null - только SPP
     * @param context и handler вызывающих; соединение их не использует
     */
    public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter,
                              List<UUID> uuidCandidates, Context context, Handler handler) {
        this.device = device;
        this.secure = secure;
        this.adapter = adapter;
        // An empty list is treated like null, so the loop in connect has at least one UUID to try.
        this.uuidCandidates = (uuidCandidates == null || uuidCandidates.isEmpty()) ? Collections.singletonList(SPP_UUID) : uuidCandidates;
    }

    /**
     * Подключается к устройству
     * @param secureFallback запасной сокет на канале 1: защищённый (createRfcommSocket) или нет (createInsecureRfcommSocket)
     * @throws IOException если не удалось подключиться ни одним способом
     */
    public BluetoothSocketWrapper connect(boolean secureFallback) throws IOException {
        // поиск устройств сильно замедляет подключение
        if (adapter != null)
            adapter.cancelDiscovery();

        // Candidates are tried in list order, and the secure field picks the socket type for all
        // of them; the fallback follows secureFallback instead.
        for (UUID uuid : uuidCandidates) {
            BluetoothSocket socket = null;
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(uuid) : device.createInsecureRfcommSocketToServiceRecord(uuid);
                // connect blocks until the link is up or throws IOException.
                socket.connect();
                return new NativeBluetoothSocket(socket);
            } catch (IOException e) {
                Log.d(TAG, "Не удалось подключиться по " + uuid + ": " + e.getMessage());
                // The failed socket is closed before the next attempt; close ignores a null
                // socket, which is what remains when creating the socket itself threw.
                close(socket);
            }
        }

        BluetoothSocket socket = null;
        try {
            // createRfcommSocket and createInsecureRfcommSocket are not public API, so they are
            // looked up by name; a failure in the lookup, the invoke, the cast or connect all land
            // in the catch below.
            socket = (BluetoothSocket) device.getClass()
                    .getMethod(secureFallback ? "createRfcommSocket" : "createInsecureRfcommSocket", int.class)
                    .invoke(device, 1);
            socket.connect();
            return new NativeBluetoothSocket(socket);
        } catch (Exception e) {
            close(socket);
            // The underlying exception is kept as the cause, and the message names the device
            // address.
            throw new IOException("Не удалось подключиться к " + device.getAddress(), e);
        }
    }

    private static void close(BluetoothSocket socket) {
        if (socket != null)
            try {
                socket.close();
            } catch (IOException ignored) {
            }
    }

    /**
     * Lets callers use the streams and close without depending on how the socket was created;
     * getUnderlyingSocket exposes the platform socket.
     */
    public interface BluetoothSocketWrapper {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        void close() throws IOException;

        BluetoothSocket getUnderlyingSocket();
    }

    /**
     * Every path in connect returns this wrapper, and each of its methods delegates directly to
     * the platform socket.
     */
    public static class NativeBluetoothSocket implements BluetoothSocketWrapper {
        public final BluetoothSocket socket;

        public NativeBluetoothSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        @Override
        public BluetoothSocket getUnderlyingSocket() {
            return socket;
        }
    }
}
