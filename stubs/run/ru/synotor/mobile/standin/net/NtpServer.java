// Stand-in for an NTP server (UDP on 127.0.0.1, port 123 for the app's SntpClient), used when the app runs here.
// Answers each client (mode 3) request with mode 4, stratum 1, the client's transmit time echoed as originate, and
// receive/transmit times from its own clock plus offsetMs (a test may set it). The host name that the code gives
// reaches it through the hosts file beside this class: -Djdk.net.hosts.file on the JVM's command line.
package ru.synotor.mobile.standin.net;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ru.synotor.mobile.utils.SntpClient;

public class NtpServer extends Thread implements Closeable {

    public final DatagramSocket socket;
    public volatile long offsetMs;
    public volatile int requests;

    public NtpServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] b = new byte[48];
        DatagramPacket p = new DatagramPacket(b, 48);
        try {
            while (true) {
                p.setLength(48);
                socket.receive(p);
                long received = System.currentTimeMillis() + offsetMs;
                if (p.getLength() < 48 || (b[0] & 7) != 3) continue;
                requests++;
                b[0] = (byte) (b[0] & 0x38 | 4); // LI 0, client's version, mode 4 (server)
                b[1] = 1;
                System.arraycopy(b, 40, b, 24, 8);
                for (int at : new int[]{16, 32, 40}) { // reference, receive, transmit
                    long t = at == 40 ? System.currentTimeMillis() + offsetMs : received;
                    long s = t / 1000 + SntpClient.OFFSET_1900_TO_1970, f = (t % 1000 << 32) / 1000;
                    for (int i = 0; i < 4; i++) {
                        b[at + i] = (byte) (s >> 24 - 8 * i);
                        b[at + 4 + i] = (byte) (f >> 24 - 8 * i);
                    }
                }
                socket.send(p);
            }
        } catch (IOException closed) {
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
