/*
 * Tests the forwarding of the registrator's data to a Wialon server and of the phone's own
 * location. Each test turns forwarding on, either on the settings screen reached through
 * openWialonSettings or straight in the preferences, then opens the registrator's device screen
 * and polls until the server side gets the login, the data or the position. Incoming messages are
 * looked up with received and position, and rows still waiting to be sent are counted in the
 * wialon table with queued. The static fields of PhoneLocation are set by some tests to skew the
 * GPS clock or switch location off, so reset puts them back after every test along with stopping
 * the app run.
 */
package ru.synotor.mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.Inflater;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.integrations.Wialon;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.SettingsActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.standin.net.NetStandIns;
import ru.synotor.mobile.standin.net.PhoneLocation;
import ru.synotor.mobile.standin.net.WialonServer;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.GPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wialon forwarding and the phone's location in it. */
@RunWith(RobolectricTestRunner.class)
public class WialonTest {

    /**
     * The registrator's serial number, which the app uses as the unit id in its Wialon messages
     * and in the wialon table.
     */
    static final String UNIT = "1234567";

    @After
    public void reset() throws Exception {
        AppRun.stop();
        // These statics outlive a test, so they are reset here or the next test would start with a
        // skewed clock or with location off.
        PhoneLocation.clockOffsetMs = 0;
        PhoneLocation.locationOn = true;
    }

    /** Main screen: 5 toolbar taps, the Wialon password; menu Settings, its Wialon entry. */
    static SettingsActivity openWialonSettings(MainActivity main) {
        // Only after this mode is entered does the app's settings screen offer its Wialon entry.
        MainScreenTest.enterMode(main, "<WIALON_PASSWORD>");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity local = AppRun.launch(main);
        local.fragment.findPreference("settings_wialon").performClick();
        return AppRun.launch(local);
    }

    /**
     * Returns the first message for the unit that carries the parameter; a null value matches any
     * value, and no match gives null.
     */
    static WialonServer.Msg received(String param, String value) {
        for (WialonServer.Msg m : NetStandIns.wialon.messages)
            if (m.unit.equals(UNIT) && m.params.containsKey(param) && (value == null || value.equals(m.params.get(param))))
                return m;
        return null;
    }

    /**
     * Counts the unit's rows in the wialon table whose message matches the LIKE pattern; a count
     * query always gives one row, so moveToFirst always lands on it.
     */
    static int queued(Activity a, String like) {
        try (Cursor c = DbOpenHelper.getInstance(a).getDb().rawQuery(
                "SELECT count(*) FROM wialon WHERE sn=? AND message LIKE ?", new String[]{UNIT, like})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void enabledInItsSettingsTheDeviceIsForwardedAndDriverMessagesShow() throws Exception {
        MainActivity main = AppRun.start();
        SettingsActivity settings = openWialonSettings(main);
        ((TwoStatePreference) settings.fragment.findPreference("settings_wialon_enable")).performClick();
        // The server preference has to be shown once forwarding is turned on.
        assertNotNull(settings.fragment.findPreference("settings_wialon_server"));
        ((TwoStatePreference) settings.fragment.findPreference("settings_wialon_log_enable")).performClick();
        DeviceActivity device = User.openDevice(main, StandIns.REGISTRATOR);
        // The first message is queued in the table before it is sent, which lets the test later
        // see it deleted once the server acknowledges it.
        assertTrue("first message queued", AppRun.waitFor(() -> queued(device, "%iqc:1:1%") > 0, 5000));
        // sendMessage is tried again on each poll until it returns true; an exception fails the
        // test at once instead of being retried.
        assertTrue("driver message sent", AppRun.waitFor(() -> {
            try {
                return NetStandIns.wialon.sendMessage(UNIT, "Разгрузка в 14:00");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
        assertTrue("device parameters received", AppRun.waitFor(() -> received("t1", null) != null, 15000));
        // The message with iqc=1 is the first one queued, as matched by "%iqc:1:1%".
        WialonServer.Msg first = received("iqc", "1");
        assertEquals(UNIT, first.params.get("sn"));
        // Its third field is "NA", so this message carries no position.
        assertEquals("NA", first.fields[2]);
        assertEquals(-18, Double.parseDouble(first.params.get("t1")), 8);
        assertTrue("acknowledged rows deleted", AppRun.waitFor(() -> queued(device, "%iqc:1:1%") == 0, 5000));
        // "#AM#1" is the app's answer to the driver message.
        assertEquals("#AM#1", NetStandIns.wialon.driverAnswers.get(0));
        assertTrue(RegistratorTabTest.shows(device, "Разгрузка в 14:00"));
        assertTrue("Wialon row online", AppRun.waitFor(() -> RegistratorTabTest.shows(device, "В сети; "), 3000));

        // the phone's shared storage holds the log (Robolectric gives each test another, the log path is fixed)
        ShadowEnvironment.setExternalStorageDirectory(new File(Wialon.wialon_log_file_name).getParentFile().getParentFile().toPath());
        // The export shares the log through a chooser, whose inner intent carries the stream URI
        // that is read below.
        settings.fragment.findPreference("settings_wialon_export_log").performClick();
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        InputStream log = settings.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM));
        String text = new String(log.readAllBytes(), StandardCharsets.UTF_8); // not closed: Robolectric's close needs java.io opened
        // The log has to record both the login packet and the answer to the driver message, each
        // as a line starting with "out : ".
        assertTrue(text, text.contains("out : #L#2.0;" + UNIT + ";NA;") && text.contains("out : #AM#1"));
        settings.fragment.findPreference("settings_wialon_delete_log").performClick();
        assertFalse(new File(Wialon.wialon_log_file_name).exists());
    }

    @Test
    public void aServerChangedWhileForwardingTakesOver() throws Exception {
        MainActivity main = AppRun.start();
        // Forwarding is turned on straight in the preferences, without going through the settings
        // screen.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settings_wialon_enable", true).commit();
        WialonServer first = NetStandIns.wialon;
        User.openDevice(main, StandIns.REGISTRATOR);
        assertTrue("first server logged in", AppRun.waitFor(() -> first.packets.size() > 0, 10000));
        try (WialonServer second = new WialonServer(0)) {
            // Changing the port while forwarding is on has to make the app log in to the new
            // server within 20 s.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putString("settings_wialon_port", "" + second.port()).commit();
            assertTrue("second server logged in", AppRun.waitFor(() -> second.packets.size() > 0, 20000));
            // The first packet on the new server is a login for the same unit with "NA" in the
            // field that follows the unit.
            assertTrue(second.packets.get(0).startsWith("#L#2.0;" + UNIT + ";NA;"));
        }
    }

    @Test
    public void setPointsQueuedWhileABatchIsAcknowledgedGoNextUnderTheirOwnCodes() throws Exception {
        MainActivity main = AppRun.start();
        // A send period of 1000 makes batches follow each other quickly.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settings_wialon_enable", true)
                .putString("settings_wialon_sendperiod", "1000").commit();
        // The hook runs just before the server answers a batch, so the set points are queued while
        // that batch is waiting for its acknowledgement.
        NetStandIns.wialon.beforeAnswer = () -> DeviceActivity.taskMain.wialon.update("{\"SP2\":\"-5.0\",\"SP3\":\"2.5\"}");
        User.openDevice(main, StandIns.REGISTRATOR);
        assertTrue("sent with the next batch", AppRun.waitFor(() -> received("sp3", "2.5") != null, 40000));
        // Both set points arrive in the same message.
        assertEquals("-5.0", received("sp3", "2.5").params.get("sp2"));
    }

    @Test
    public void aDriverMessageCutOffByTheServerEndsThatConnectionOnly() throws Exception {
        MainActivity main = AppRun.start();
        User.openDevice(main, StandIns.REGISTRATOR);
        // A plain loopback socket on a free port stands in for the server, so the test controls
        // exactly what it receives; up to 10 connections may wait.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("settings_wialon_enable", true)
                    .putString("settings_wialon_port", "" + server.getLocalPort()).commit();
            // Each accept waits at most 30 s, so a second connection that never comes fails the
            // test with a timeout.
            server.setSoTimeout(30000);
            try (Socket s = server.accept()) {
                // Reads the app's first line before answering it.
                new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // The reply acknowledges the login and then sends a driver message with no line
                // end; the socket is closed right after.
                s.getOutputStream().write("#AL#1\r\n#M#Разгрузка в 14".getBytes(StandardCharsets.UTF_8));
            }
            // This second accept succeeds only if the app connects again after the cut-off
            // message.
            server.accept().close(); // the app connects again
        }
    }

    @Test
    public void aServerChangedWhileForwardingIsOffIsTheOneConnectedNext() throws Exception {
        MainActivity main = AppRun.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        prefs.edit().putBoolean("settings_wialon_enable", true).commit();
        WialonServer first = NetStandIns.wialon;
        User.openDevice(main, StandIns.REGISTRATOR);
        assertTrue("first server logged in", AppRun.waitFor(() -> first.packets.size() > 0, 10000));
        // Forwarding is turned off, and the test waits until the device shows as offline in Wialon
        // before the server is changed.
        prefs.edit().putBoolean("settings_wialon_enable", false).commit();
        BluetoothDevice reg = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandIns.REGISTRATOR);
        assertTrue("disconnected", AppRun.waitFor(() -> !Wialon.isOnline(reg), 20000));
        try (WialonServer second = new WialonServer(0)) {
            // The new port and the enable flag are committed together, so the next connection goes
            // to the new server.
            prefs.edit().putString("settings_wialon_port", "" + second.port()).putBoolean("settings_wialon_enable", true).commit();
            assertTrue("second server logged in", AppRun.waitFor(() -> second.packets.size() > 0, 20000));
            // The first server got exactly one login, so turning forwarding back on did not return
            // to it.
            assertEquals(1, first.packets.stream().filter(p -> p.startsWith("#L#")).count());
        }
    }

    @Test
    public void aPackedPacketHoldsThePacketAlone() throws Exception {
        byte[] packed = Wialon.compressMessage("#B#NA;NA|");
        Inflater inflater = new Inflater();
        // The first 3 bytes of the packed packet are skipped; the rest is inflated.
        inflater.setInput(packed, 3, packed.length - 3);
        byte[] text = new byte[100];
        // The inflated text is the packet alone plus CRLF; the 100-byte buffer is enough for these
        // 11 bytes.
        assertEquals("#B#NA;NA|\r\n", new String(text, 0, inflater.inflate(text), StandardCharsets.UTF_8));
    }

    @Test
    public void phoneGpsFixesAreForwardedWithGpsTime() throws Exception {
        // PhoneLocation gives the GPS fixes a time 3 hours ahead of the system clock, so a fix
        // time sent in the message can be told apart from the phone's clock.
        PhoneLocation.clockOffsetMs = 3 * 3600000L;
        MainActivity main = AppRun.start();
        SettingsActivity settings = openWialonSettings(main);
        ((TwoStatePreference) settings.fragment.findPreference("settings_wialon_enable")).performClick();
        TwoStatePreference sendGps = (TwoStatePreference) settings.fragment.findPreference("settings_wialon_sendgps");
        sendGps.performClick();
        // The switch is checked only once GPS turns out to be available, which takes up to 5 s.
        assertTrue("GPS available", AppRun.waitFor(sendGps::isChecked, 5000));
        ((EditTextPreference) settings.fragment.findPreference("settings_wialon_sendperiod")).setText("1000");
        settings.finish();

        User.openDevice(main, StandIns.REGISTRATOR);
        assertTrue("position received", AppRun.waitFor(() -> position() != null, 30000));
        String[] f = position().fields;
        // Fields 2 to 5 carry the latitude, its hemisphere, the longitude and its hemisphere.
        assertEquals("5545.34800;N;03737.03800;E", f[2] + ";" + f[3] + ";" + f[4] + ";" + f[5]);
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyyHHmmss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fields 0 and 1 are the date as ddMMyy and the time as HHmmss, and they are parsed in
        // UTC.
        long sent = utc.parse(f[0] + f[1]).getTime();
        // The sent time has to be within 60 s of now plus the 3-hour offset, so it comes from the
        // GPS fix and not from the phone's clock.
        assertEquals((double) System.currentTimeMillis() + PhoneLocation.clockOffsetMs, sent, 60000); // as double: a float's step here is 131 s
    }

    /**
     * The first message that carries a position, that is, whose third field is not "NA"; null if
     * there is none yet.
     */
    static WialonServer.Msg position() {
        for (WialonServer.Msg m : NetStandIns.wialon.messages)
            if (!m.fields[2].equals("NA")) return m;
        return null;
    }

    @Test
    public void phoneLocationSwitchedOffIsTurnedOnWhenAsked() throws Exception {
        // Location is switched off before the app starts, so turning GPS sending on has to ask for
        // location.
        PhoneLocation.locationOn = false;
        SettingsActivity settings = openWialonSettings(AppRun.start());
        ((TwoStatePreference) settings.fragment.findPreference("settings_wialon_enable")).performClick();
        TwoStatePreference sendGps = (TwoStatePreference) settings.fragment.findPreference("settings_wialon_sendgps");
        sendGps.performClick();
        assertTrue("asked to turn location on", AppRun.waitFor(() -> shadowOf(settings).getLastIntentSenderRequest() != null, 5000));
        // The app asks to turn location on through an intent sender with request code 31415.
        assertEquals(31415, shadowOf(settings).getLastIntentSenderRequest().requestCode);
        PhoneLocation.locationOn = true;
        // Location is switched on first and the OK result is then delivered with the same request
        // code, after which the switch has to end up checked.
        shadowOf(settings).callOnActivityResult(31415, Activity.RESULT_OK, null);
        AppRun.idle();
        assertTrue(sendGps.isChecked());
    }
}
