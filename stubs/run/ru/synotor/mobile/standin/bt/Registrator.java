/*
 * Stand-in (tests and the start command only): the Bluetooth registrator ("iQFR" banner) or plain
 * sensor ("iQFr") that ExchangeThread and CommandProcessor talk to. It greets with its banner and
 * version, checks the link password, pushes flat JSON telemetry about once a second while the app
 * reads and no command is under way, and answers the $RL_ commands from its own state: a config
 * table, a clock, a unit whose temperature follows the set point, a 4 MiB flash ring with one
 * archive record a minute, a metrologic module and the firmware it is sent. It holds no licence.
 */
package ru.synotor.mobile.standin.bt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.synotor.mobile.utils.BitManipulations;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.comproc.CommandCorrTime;

import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_ALLOW_MANAGE_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_BT_NAME_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_BT_PSW_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_CALIB_ADC1_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_CHECK_DATE_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_DATA_FW_LEN;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_DEV_PSW_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_MOBILESETTINGS_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_REF_TYPE_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_VERSION_ID;
import static ru.synotor.mobile.utils.comproc.CommandGetConfig.CONFIG_VRN_ID;

public class Registrator extends StandIns.Dev {
    static final Charset CP = Charset.forName("CP1251");
    static final long EPOCH = 1420070400000L, MIN = 60000, HISTORY = 360 * MIN;
    static final int SECTOR = 4096, FLASH = 1024 * SECTOR, PER_SECTOR = 126;
    static final String RANGE = "$RL_DATA_OUT_OF_RANGE";

    /**
     * Config values by CommandGetConfig id: 0 metadata version, 1 reftype (Carrier Supra/Maxima),
     * 9 device and 12 link password, 10 version, 11 Bluetooth name, 14 licence type (none),
     * 15 VRN, 16-21 ADC calibration, 22-28 sensor names, 33 sensor info, 34-51 wires,
     * 60 owner, 61 control allowed, 65-67 serial modes, 71 RS485 speed. 56 is the binary
     * mobile-settings block and 62 the firmware length received, kept apart.
     */
    public final String[] cfg = ("12|2|7|60|15|60|250|01.03.2023|01.03.2023|12345|5.8.12|-|12345|0|0|A123BC77"
            + "|0.0|0.0|0.0|0.0|0.0|0.0|Датчик 1|Датчик 2|Датчик 3|Датчик 4|Датчик 5|Датчик 6|Влажность"
            + "|15.03.2023|01.03.2023|15.03.2023|15.03.2023|1365|5.0|5.0|5.0|5.0|5.0|5.0|0.35|0.35|0.35|0.35|0.35|0.35"
            + "|0.25|0.25|0.25|0.25|0.25|0.25|0|15.03.2023|0|0|-|||1|ООО Рефтранс|1|-|0|0|0|0|0|0|1|0|9600").split("\\|", -1);
    public final byte[] mobile = new byte[64], flash = new byte[FLASH];
    public final boolean registrator;
    public final String sn;
    /** Device clock minus phone clock, ms: it runs a little late. */
    public long clock = -3 * MIN;
    public double sp = -18, sp2, sp3;
    public int conf = 1, conf2, conf3;
    public boolean logging;
    /** While set, memory reads wait, as over a slow link: a test can act while one is under way. */
    public volatile boolean hold;
    /** Firmware received by PUT_FW/PUT_DATA and its announced size. */
    public final ByteArrayOutputStream fw = new ByteArrayOutputStream();
    /** The firmware image a reboot took over last (null: the one it was made with). */
    public byte[] firmware;
    /** Ms by which the version line lags behind the banner the app has read, as over a slow link (0: sent with it). */
    public int versionLag;
    String lateVersion;
    long lateAt;
    /** Its metrologic module has gone bad (a test may damage it). */
    public boolean moduleDamaged;
    int fwSize, rec;
    long lastRec, boot = System.currentTimeMillis(), kickAt = boot;
    final long made = boot;
    /** Deviation of the air from its cycle from kickAt (phone time) on, decaying: the door was open. */
    double kick = 6;

    Registrator(String name, String mac, boolean registrator) {
        super(mac);
        this.registrator = registrator;
        cfg[CONFIG_BT_NAME_ID] = name;
        sn = name.replaceAll("\\D", "");
        rssi = registrator ? -58 : -71;
        Arrays.fill(mobile, (byte) 0xFF);
        Arrays.fill(flash, (byte) 0xFF);
    }

    public String name() { return cfg[CONFIG_BT_NAME_ID]; }

    long now() { return System.currentTimeMillis() + clock; }

    static String fmt(String f, long t) {
        SimpleDateFormat d = new SimpleDateFormat(f, Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("UTC"));
        return d.format(new Date(t));
    }

    static String f(double v) { return String.format(Locale.US, "%.1f", v); }

    /** Air temperature at phone time t: set point, cooling-cycle swing, decaying disturbance. */
    double mt(long t) { return sp + 0.8 * Math.sin(t / 150000.0) + (t < kickAt ? 0 : kick * Math.exp((kickAt - t) / 300000.0)); }

    double adc(long t, int i) { return mt(t) + 0.3 * (i - 1); }

    double batv(long t) { return 13.6 + 0.2 * Math.sin(t / 500000.0); }

    int state(long t) { return mt(t) > sp + 0.3 ? 3 : 1; } // cool / stop

    /** Banner and version; firmware older than the version line (its version empty) only says CONNECTED. */
    void greet(StandIns.Link link) {
        lateVersion = versionLag > 0 && !cfg[CONFIG_VERSION_ID].isEmpty() ? cfg[CONFIG_VERSION_ID] + "\n" : null;
        lateAt = 0;
        link.send((cfg[CONFIG_VERSION_ID].isEmpty() ? "CONNECTED" : (registrator ? "iQFR\n" : "iQFr\n") + (lateVersion == null ? cfg[CONFIG_VERSION_ID] + "\n" : "")).getBytes(CP));
    }

    void poll(StandIns.Link link) {
        if (lateVersion != null && link.q.isEmpty()) { // the app has read the banner: the version follows versionLag ms later
            long now = new Date().getTime();
            if (lateAt == 0)
                lateAt = now + versionLag;
            else if (now >= lateAt) {
                link.send(lateVersion.getBytes(CP));
                lateVersion = null;
            }
        }
        long t = System.currentTimeMillis();
        if (link.authed && link.req.size() == 0 && link.q.isEmpty() && t >= link.next) {
            link.send(json().getBytes(CP));
            link.next = t + 1000;
        }
    }

    String json() {
        long t = System.currentTimeMillis();
        StringBuilder j = new StringBuilder("{");
        String[] kv = {"SN", sn, "VER", cfg[10], "REFTYPE", cfg[1], "DEVTYPE", registrator ? "1" : "2", "LIC", cfg[14],
                "TIME", fmt("HH:mm:ss dd.MM.yyyy", now()), "UPTIME", "" + (t - boot) / 1000,
                "VRN", cfg[CONFIG_VRN_ID], "NO_CONNECT", "0", "MT", f(mt(t)), "SP", f(sp), "CONF", "" + conf, "STATE", "" + state(t),
                "DR", "0", "RPM", "2", "BATV", f(batv(t)), "HM", f(1520 + (t - made) / 3600000.0), "ALCOUNT", "0",
                "IN1", "0", "IN2", "0", "ADC1", f(adc(t, 1)), "ADC2", f(adc(t, 2)), "ADC3", f(adc(t, 3)),
                "ADC4", f(adc(t, 4)), "ADC5", f(adc(t, 5)), "ADC6", f(adc(t, 6)), "Sertif", cfg[CONFIG_CHECK_DATE_ID]};
        for (int i = 0; i < kv.length - (registrator ? 0 : 2); i += 2)
            j.append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append("\",");
        j.setCharAt(j.length() - 1, '}');
        return j.toString();
    }

    /** Writes the archive records of the minutes the clock has passed (at most the last HISTORY). */
    void advance() {
        long t = now();
        lastRec = Math.max(lastRec, t - HISTORY);
        while (t - lastRec >= MIN)
            record(lastRec += MIN);
    }

    static int secs(long t) { return (int) ((t - EPOCH) / 1000); }

    static int raw(double v) { return (int) Math.max(0, Math.min(1022, Math.round((v + 30) * 10))); }

    static void seal(byte[] b, int at) {
        byte[] c = Utils.crc16bytes(Arrays.copyOf(b, at));
        b[at] = c[0];
        b[at + 1] = c[1];
    }

    /** One record in the HeadRecord/BasicRecord layout; a sector's first record writes its head. */
    void record(long t) {
        long p = t - clock;
        int base = rec / PER_SECTOR % 1024 * SECTOR, slot = rec++ % PER_SECTOR;
        if (slot == 0) {
            byte[] h = new byte[64];
            String[] text = {sn, cfg[CONFIG_VRN_ID], cfg[CONFIG_VERSION_ID]};
            for (int i = 0; i < 3; i++) {
                byte[] b = text[i].getBytes(CP);
                System.arraycopy(b, 0, h, 15 * i, Math.min(b.length, i < 2 ? 15 : 10));
            }
            int reftype = Integer.parseInt(cfg[CONFIG_REF_TYPE_ID]);
            h[40] = (byte) reftype;
            h[41] = (byte) (reftype >> 8);
            for (int i = 336; i < 486; i += 30)
                BitManipulations.writeIntToBitArr(h, i, 30, secs(t));
            seal(h, 61);
            Arrays.fill(flash, base, base + SECTOR, (byte) 0xFF);
            System.arraycopy(h, 0, flash, base, 64);
        }
        byte[] r = new byte[32];
        int[] bits = {0, 30, secs(t), 99, 1, 1, 100, 10, raw(mt(p)), 110, 10, raw(sp2), 120, 10, raw(sp3),
                130, 10, raw(sp), 140, 10, raw(sp2), 150, 10, raw(sp3), 163, 2, 2, 165, 2, conf, 167, 2, conf2,
                169, 2, conf3, 171, 2, state(p), 177, 11, (int) Math.round(batv(p) * 10), 238, 1, 1};
        for (int i = 0; i < bits.length; i += 3)
            BitManipulations.writeIntToBitArr(r, bits[i], bits[i + 1], bits[i + 2]);
        for (int i = 0; i < 6; i++)
            BitManipulations.writeIntToBitArr(r, 32 + 10 * i, 10, raw(adc(p, i + 1)));
        seal(r, 30);
        System.arraycopy(r, 0, flash, base + 64 + slot * 32, 32);
    }

    /** The metrologic module: 1 KiB whose two closing bytes bring Utils.crc16 to 0x60A2. */
    byte[] module() {
        byte[] m = new byte[1024], h = ("METROLOGY " + sn + " " + cfg[CONFIG_VERSION_ID]).getBytes(CP);
        for (int i = 0; i < 1022; i++)
            m[i] = i < h.length ? h[i] : (byte) (i * 37 + sn.hashCode());
        int c = 0x60A2;
        for (int i = 0; i < 16; i++) // undo 16 CRC shifts
            c = (c & 0x8000) != 0 ? ((c ^ 0xA001) << 1 | 1) & 0xFFFF : c << 1 & 0xFFFF;
        c ^= Utils.crc16(Arrays.copyOf(m, 1022));
        m[1022] = (byte) c;
        m[1023] = (byte) (c >> 8);
        if (moduleDamaged)
            m[0] ^= 1;
        return m;
    }

    static int lf(String s, int n) {
        int i = -1;
        while (n-- > 0)
            i = s.indexOf('\n', i + 1);
        return i;
    }

    static byte[] tok(String t) { return (t + "\0").getBytes(CP); }

    static byte[] text(String t) { return tok("$RL_OK\n" + t); }

    static byte[] bin(byte[] b) { return Utils.concat(Utils.concat(("$RL_OK\n" + b.length + "\n").getBytes(CP), b), new byte[]{0}); }

    /** Takes one byte of a request; a whole request is answered at once. */
    void rx(StandIns.Link link, int b) {
        ByteArrayOutputStream req = link.req;
        if (link.need > 0) {
            req.write(b);
            if (--link.need > 0)
                return;
        } else if (req.size() == 0 && b != '$' && b != 'p') {
            return; // line noise, e.g. the 0xFF filler the app sends
        } else if (b != 0) {
            req.write(b);
            String s = b == '\n' ? new String(req.toByteArray(), CP) : "";
            if (s.startsWith("$RL_PUT_CONFIG\n") && lf(s, 3) == s.length() - 1 && s.endsWith("\n" + CONFIG_MOBILESETTINGS_ID + "\n"))
                link.need = 65; // 64 raw bytes and the zero
            return;
        } else {
            req.write(0);
            String[] lines = new String(req.toByteArray(), CP).split("\n");
            if (lines[0].equals("$RL_PUT_DATA") && lines.length > 2)
                link.need = Integer.parseInt(lines[2].trim()) + 1;
            if (lines[0].equals("$RL_PUT_FW") && lines.length > 5)
                link.need = Math.max(0, Math.min(200, Integer.parseInt(lines[2]) - Integer.parseInt(lines[4]))) + 1;
            if (link.need > 0)
                return;
        }
        byte[] raw = req.toByteArray();
        req.reset();
        String s = new String(raw, CP);
        if (s.startsWith("psw=")) {
            link.authed = s.substring(4).trim().equals(cfg[CONFIG_BT_PSW_ID]);
            link.send(tok(link.authed ? "$RL_OK" : "$RL_PSW_WRONG"));
            if (!link.authed)
                link.close();
            return;
        }
        if (s.startsWith("$RL_PING"))
            return;
        link.q.clear(); // telemetry the app has not read: it now waits for the answer
        byte[] ans;
        try {
            ans = exec(raw, s);
        } catch (RuntimeException e) {
            ans = tok("$RL_ERR");
        }
        link.send(ans);
        link.next = System.currentTimeMillis() + 1000;
        if (s.startsWith("$RL_REBOOT\n"))
            link.close();
    }

    byte[] exec(byte[] raw, String s) {
        int zero = s.indexOf(0);
        String[] lines = s.substring(0, zero).split("\n", -1);
        String cmd = lines[0];
        if (cmd.equals("$RL_PUT_DATA")) { // the name is a password or a file path
            int n = Integer.parseInt(lines[2]);
            if (n == 0)
                return tok("$RL_DATA_LEN_NULL");
            fw.reset();
            fw.write(raw, zero + 1, n);
            fwSize = n;
            return tok("$RL_OK");
        }
        if (!lines[1].equals(cfg[CONFIG_DEV_PSW_ID]) && !lines[1].equals(cfg[CONFIG_BT_PSW_ID]))
            return tok("$RL_PSW_WRONG");
        advance();
        switch (cmd) {
            case "$RL_GET_INFO":
                return text(sn + "\n" + cfg[10] + "\n" + cfg[1] + "\n" + cfg[14] + "\n" + cfg[11]);
            case "$RL_GET_CONFIG": {
                int id = Integer.parseInt(lines[2]);
                return id == CONFIG_MOBILESETTINGS_ID ? bin(mobile) : id == CONFIG_DATA_FW_LEN ? text("" + fw.size()) : text(cfg[id]);
            }
            case "$RL_PUT_CONFIG": {
                int id = Integer.parseInt(lines[2]);
                if (id == CONFIG_MOBILESETTINGS_ID)
                    System.arraycopy(raw, raw.length - 65, mobile, 0, 64);
                else if (id != CONFIG_DATA_FW_LEN)
                    cfg[id] = s.substring(lf(s, 3) + 1, zero);
                return tok("$RL_OK");
            }
            case "$RL_GET_MEMORY_ACTIVE_SECTOR":
                return text("" + (rec == 0 ? 0 : (rec - 1) / PER_SECTOR % 1024 * SECTOR));
            case "$RL_GET_MEMORY_DATA": {
                while (hold)
                    try {
                        wait(20);
                    } catch (InterruptedException e) {
                        break;
                    }
                long off = Long.parseLong(lines[2]), n = Long.parseLong(lines[3]);
                if (n <= 0)
                    return tok("$RL_DATA_LEN_NULL");
                return off < 0 || n > SECTOR || off + n > FLASH ? tok(RANGE) : bin(Arrays.copyOfRange(flash, (int) off, (int) (off + n)));
            }
            case "$RL_GET_METROLOGIC_MODULE":
                return bin(module());
            case "$RL_CALIBRATE_ADC": {
                int i = Integer.parseInt(lines[2]);
                Double.parseDouble(lines[3]);
                if (i < 1 || i > 6)
                    return tok(RANGE);
                cfg[CONFIG_CALIB_ADC1_ID - 1 + i] = lines[3];
                return tok("$RL_OK");
            }
            case "$RL_FULL_MEMORY_ERASE":
                Arrays.fill(flash, (byte) 0xFF);
                rec = 0;
                lastRec = now();
                return tok("$RL_OK");
            case "$RL_REBOOT": { // a whole firmware image takes over with its leading version string
                byte[] image = fw.toByteArray();
                int end = 0;
                while (end < image.length && image[end] != 0)
                    end++;
                String version = new String(image, 0, end, CP);
                if (image.length == fwSize && version.matches("\\d+(\\.\\d+)+")) {
                    cfg[CONFIG_VERSION_ID] = version;
                    firmware = image;
                }
                fw.reset();
                boot = System.currentTimeMillis();
                return tok("$RL_OK");
            }
            case "$RL_SET_TIME":
                clock = Long.parseLong(lines[2]) * 1000 - System.currentTimeMillis();
                return tok("$RL_OK");
            case "$RL_GET_TIME":
                return text(fmt("HH:mm:ss dd.MM.yyyy", now()));
            case "$RL_CORR_TIME": { // 10 random bytes, then the time XOR the MD5 text of the serial number
                int at = lf(s, 2) + 11;
                byte[] key = CommandCorrTime.md5(sn.getBytes());
                long seconds = 0;
                for (int i = 0; i < 4; i++)
                    seconds |= (long) ((Integer.parseInt(s.substring(at + 2 * i, at + 2 * i + 2), 16) ^ key[i]) & 0xFF) << 8 * i;
                if (Math.abs(seconds * 1000 - now()) > 366 * 24 * 60 * MIN)
                    return tok("$RL_ERR");
                clock = seconds * 1000 - System.currentTimeMillis();
                return tok("$RL_OK");
            }
            case "$RL_REF_CONTROL": {
                if (!cfg[CONFIG_ALLOW_MANAGE_ID].equals("1"))
                    return tok("$RL_NOT_SUPPORTED");
                double x = Double.parseDouble(lines[3]), y = Double.parseDouble(lines[4]), w = Double.parseDouble(lines[5]);
                if (lines[2].equals("CONF")) {
                    conf = (int) x;
                    conf2 = (int) y;
                    conf3 = (int) w;
                } else if (!lines[2].equals("SETPOINT")) {
                    return tok("$RL_ERR");
                } else if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(w))) > 30) {
                    return tok(RANGE);
                } else {
                    long t = System.currentTimeMillis();
                    double m = mt(t);
                    sp = x;
                    sp2 = y;
                    sp3 = w;
                    kick = 0;
                    kick = m - mt(t);
                    kickAt = t;
                }
                return tok("$RL_OK");
            }
            case "$RL_LOG": {
                logging = lines[2].equals("START");
                String t = logging ? "LOG ON " + lines[3] : "LOG OFF";
                return tok("$RL_OK\n" + t.length() + "\n" + t);
            }
            case "$RL_PUT_FW": {
                int size = Integer.parseInt(lines[2]), off = Integer.parseInt(lines[4]);
                if (off == 0) {
                    fw.reset();
                    fwSize = size;
                }
                if (off != fw.size() || size != fwSize)
                    return tok("$RL_WRONG_OFFSET");
                fw.write(raw, zero + 1, raw.length - zero - 2);
                return tok("$RL_OK");
            }
        }
        return tok("$RL_NOT_SUPPORTED");
    }
}
