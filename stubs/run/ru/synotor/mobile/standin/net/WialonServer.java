// Stand-in for a Wialon IPS 2.0 server (TCP on 127.0.0.1), used when the app runs here. It checks each packet's
// CRC-16 with the app's Utils.crc16 and answers as IPS 2.0 does: login #AL#1 (#AL#0 for another protocol version,
// #AL#10 on a CRC error); black box packets, plain or zlib-packed (0xFF, length low byte first, deflate data),
// #AB#<messages registered> (messages of the 16-field data or 10-field short layout), #AB# on a CRC error.
// It records what it receives and sends a driver message #M#text;crc to a logged-in unit; a test may have it
// run an action between a black box packet and its answer.
package ru.synotor.mobile.standin.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import ru.synotor.mobile.utils.Utils;

public class WialonServer extends Thread implements Closeable {

    /** One registered message: unit id and its fields (Date;Time;Lat1;...;Params). */
    public static class Msg {
        public final String unit;
        public final String[] fields;
        public final Map<String, String> params = new HashMap<>();

        Msg(String unit, String[] fields) {
            this.unit = unit;
            this.fields = fields;
            if (fields.length == 16 && !fields[15].isEmpty())
                for (String p : fields[15].split(",")) {
                    String[] t = p.split(":", 3);
                    params.put(t[0], t.length == 3 ? t[2] : "");
                }
        }
    }

    public final ServerSocket server;
    /** every packet received, unpacked, in order */
    public final List<String> packets = new CopyOnWriteArrayList<>();
    public final List<Msg> messages = new CopyOnWriteArrayList<>();
    /** the #AM# answers to driver messages */
    public final List<String> driverAnswers = new CopyOnWriteArrayList<>();
    /** Run once when the next black box packet has come, before it is answered (the app may queue more meanwhile). */
    public volatile Runnable beforeAnswer;
    final Map<String, OutputStream> sessions = new ConcurrentHashMap<>();
    final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public WialonServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> session(s));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
        }
    }

    void session(Socket s) {
        String unit = null;
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                byte[] data = {(byte) b};
                boolean packed = b == 0xFF;
                if (packed) { // packed: 0xFF, length (low byte first), zlib data
                    data = new byte[in.read() | in.read() << 8];
                    in.readFully(data);
                    Inflater inflater = new Inflater();
                    inflater.setInput(data);
                    ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n = 1; n > 0; unpacked.write(buf, 0, n)) n = inflater.inflate(buf);
                    data = unpacked.toByteArray();
                }
                for (byte d : data) {
                    if (d != '\n') {
                        line.write(d);
                        continue;
                    }
                    String p = line.toString("UTF-8").replaceAll("\r+$", "");
                    line.reset();
                    packets.add(p);
                    String answer = null;
                    if (p.startsWith("#L#")) {
                        String[] f = p.substring(3).split(";", -1);
                        answer = f.length != 4 || !f[0].equals("2.0") ? "0" : crcOk(p) ? "1" : "10";
                        if (answer.equals("1")) sessions.put(unit = f[1], out);
                        answer = "#AL#" + answer;
                    } else if (p.startsWith("#B#") && unit != null) {
                        Runnable meanwhile = beforeAnswer;
                        beforeAnswer = null;
                        if (meanwhile != null)
                            meanwhile.run();
                        boolean ok = crcOk(p);
                        int count = 0;
                        if (ok && p.lastIndexOf('|') >= 3) {
                            for (String m : p.substring(3, p.lastIndexOf('|')).split("\\|")) {
                                String[] f = m.split(";", -1);
                                if (f.length == 16 || f.length == 10) {
                                    messages.add(new Msg(unit, f));
                                    count++;
                                }
                            }
                        }
                        answer = "#AB#" + (ok ? count : "");
                    } else if (p.startsWith("#AM#")) driverAnswers.add(p);
                    if (answer != null) send(out, answer);
                }
                if (packed) line.reset(); // a packed block holds whole packets
            }
        } catch (Exception ignored) {
        } finally {
            if (unit != null) sessions.remove(unit);
        }
    }

    /** the CRC at the end of packet p (after its last ';' or '|') is that of the text from its type up to it */
    static boolean crcOk(String p) {
        int end = Math.max(p.lastIndexOf(';'), p.lastIndexOf('|')) + 1;
        return end > 3 && p.substring(end).equalsIgnoreCase(crc(p.substring(3, end)));
    }

    static String crc(String text) {
        return String.format("%04X", Utils.crc16(text.getBytes(StandardCharsets.UTF_8)));
    }

    static synchronized void send(OutputStream out, String packet) throws IOException {
        out.write((packet + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** sends a driver message to a logged-in unit; false when the unit has no session */
    public boolean sendMessage(String unit, String text) throws IOException {
        OutputStream out = sessions.get(unit);
        if (out == null) return false;
        send(out, "#M#" + text + ";" + crc(text + ";"));
        return true;
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) s.close();
    }
}
