/*
 * Stand-in (tests and the start command only): the Bluetooth devices the app talks to. A test or
 * the start command puts them in place with install() (or registrator/sensor/printer) and runs
 * with the shadows BtAdapterShadow, BtDeviceShadow and BtSocketShadow, which find them here by
 * MAC. Each RFCOMM connection is a Link: what the app writes reaches the device at once (rx), and
 * what the device sends waits in a queue until the app reads it.
 */
package ru.synotor.mobile.standin.bt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandIns {
    public static final String REGISTRATOR = "00:1A:7D:DA:71:10", SENSOR = "00:1A:7D:DA:71:11", PRINTER = "00:1A:7D:DA:71:12";
    static final Map<String, Dev> devices = new LinkedHashMap<>();

    /** Replaces all stand-ins by a registrator, a sensor and a paired printer. */
    public static synchronized void install() {
        for (Dev d : devices.values())
            d.setOn(false);
        devices.clear();
        registrator("iQFR-1234567", REGISTRATOR);
        sensor("iQFr-7654321", SENSOR);
        printer("BT Printer", PRINTER);
    }

    public static Registrator registrator(String name, String mac) { return add(new Registrator(name, mac, true)); }

    public static Registrator sensor(String name, String mac) { return add(new Registrator(name, mac, false)); }

    public static Printer printer(String name, String mac) { return add(new Printer(name, mac)); }

    static synchronized <T extends Dev> T add(T d) {
        devices.put(d.mac, d);
        return d;
    }

    public static synchronized Dev find(String mac) { return devices.get(mac); }

    static synchronized List<Dev> all() { return new ArrayList<>(devices.values()); }

    /** A new link to the device at mac, or null when nothing there answers. */
    static Link open(String mac) {
        Dev d = find(mac);
        if (d == null)
            return null;
        synchronized (d) {
            return d.on ? new Link(d) : null;
        }
    }

    public abstract static class Dev {
        public final String mac;
        public int rssi = -60;
        boolean on = true;
        final List<Link> links = new ArrayList<>();

        Dev(String mac) { this.mac = mac; }

        public abstract String name();

        /** Bluetooth class of device: uncategorized. */
        int major() { return 0x1F00; }

        boolean bonded() { return false; }

        void greet(Link link) {}

        /** Called whenever the app looks at the link: the device may send something. */
        void poll(Link link) {}

        abstract void rx(Link link, int b);

        /** Off: its links drop, it is not found and refuses connections. */
        public synchronized void setOn(boolean on) {
            this.on = on;
            if (!on)
                for (Link link : new ArrayList<>(links))
                    link.close();
        }
    }

    /** A paired Bluetooth printer that keeps every byte it is sent. */
    public static class Printer extends Dev {
        final String name;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        Printer(String name, String mac) {
            super(mac);
            this.name = name;
        }

        public String name() { return name; }

        int major() { return 0x0680; } // imaging: printer

        boolean bonded() { return true; }

        void rx(Link link, int b) { got.write(b); }

        public synchronized byte[] printed() { return got.toByteArray(); }
    }

    /** One RFCOMM connection; all its state is guarded by the device. */
    public static class Link {
        final Dev dev;
        final ArrayDeque<Byte> q = new ArrayDeque<>();
        /** The request being received and how many payload bytes it still needs. */
        final ByteArrayOutputStream req = new ByteArrayOutputStream();
        int need;
        boolean authed;
        long next;
        volatile boolean closed;

        Link(Dev d) {
            dev = d;
            d.links.add(this);
            d.greet(this);
        }

        void send(byte[] b) {
            for (byte x : b)
                q.add(x);
        }

        void close() {
            closed = true;
            dev.links.remove(this);
        }

        public final InputStream in = new InputStream() {
            public int available() throws IOException {
                synchronized (dev) {
                    if (!closed)
                        dev.poll(Link.this);
                    if (closed && q.isEmpty())
                        throw new IOException("socket closed");
                    return q.size();
                }
            }

            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                for (; ; ) {
                    synchronized (dev) {
                        if (!closed)
                            dev.poll(Link.this);
                        int i = 0;
                        while (i < len && !q.isEmpty())
                            b[off + i++] = q.poll();
                        if (i > 0 || len == 0)
                            return i;
                        if (closed)
                            return -1;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }

            public void close() {
                synchronized (dev) {
                    Link.this.close();
                }
            }
        };

        public final OutputStream out = new OutputStream() {
            public void write(int b) throws IOException {
                synchronized (dev) {
                    if (closed)
                        throw new IOException("Broken pipe");
                    dev.rx(Link.this, b & 0xFF);
                }
            }

            public void close() {
                synchronized (dev) {
                    Link.this.close();
                }
            }
        };
    }
}
