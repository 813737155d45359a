/*
 * Covers the main screen from start to the screens it opens. It tests permission prompts, the
 * Bluetooth device list and rescan, the Bluetooth-off panel, pairing two devices, the start-up
 * warning and data purge, hidden modes entered by toolbar taps, the menu and the archive tab.
 * Helpers write rows straight into the app database with record, read one column back with column,
 * set free storage with freeSpaceMb, and look up list rows and shown dialogs. The start-up
 * warning, purge and storage toast come from AppRun.start, so those tests store their rows and
 * storage figures before starting.
 */
package ru.synotor.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.synotor.mobile.about.AboutActivity;
import ru.synotor.mobile.archive.ArchiveActivity;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.LocalSettingsActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * 24 * 3600 is int arithmetic; the trailing 1000L makes the last multiplication long, giving
     * 86 400 000.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @After
    public void tearDown() throws Exception {
        AppRun.stop();
    }

    /** Stores a record of a registrator's archive read taken daysAgo days ago, as the archive read does. */
    static String record(String sn, double daysAgo) {
        // daysAgo may be fractional because it is scaled before the cast to long. For example, 1.5
        // gives 1.5 * 86 400 000 = 129 600 000 ms back.
        String ts = Formatting.formatForSqlDate().format(new Date(System.currentTimeMillis() - (long) (daysAgo * DAY)));
        // The key k is the serial followed by the timestamp, so records of one serial taken at
        // different times get different keys.
        DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getDb().execSQL(
                "INSERT INTO data (k, sn, vrn, reftype, ts, ts_nvalid, corrupted) VALUES (?, ?, 'A123BC77', 2, ?, 'false', 'false')",
                new Object[]{sn + ts, sn, ts});
        return ts;
    }

    static List<String> column(String sql) {
        List<String> l = new ArrayList<>();
        // try-with-resources closes the cursor. Only column 0 is read, as a string, in the order
        // the query returns rows.
        try (Cursor c = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, null)) {
            while (c.moveToNext())
                l.add(c.getString(0));
        }
        return l;
    }

    static void freeSpaceMb(int mb) {
        // ShadowStatFs counts 4096-byte blocks, so mb * 256 free blocks is mb megabytes. For
        // example, 50 gives 12 800 blocks, below the 100 MB the low-storage toast asks for.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, mb * 256, mb * 256);
    }

    /** Waits until the start-up purge has run (its progress dialog closed). */
    static void waitForPurge() {
        // Passes once no shown ProgressDialog is still showing; with none shown at all it passes
        // at once.
        assertTrue("purge done", AppRun.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing())
                    return false;
            return true;
        }, 5000));
    }

    static AlertDialog dialogTitled(String title) {
        // Returns the first shown AlertDialog whose title equals the given text exactly, or null.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle()))
                return (AlertDialog) d;
        return null;
    }

    static void tapToolbar(MainActivity main, int times) {
        View toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < times; i++)
            toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppRun.idle();
    }

    /** Five taps on the toolbar, then the password typed into the dialog they open. */
    static void enterMode(MainActivity main, String password) {
        tapToolbar(main, 5);
        DeviceScreenTest.answerDialog(password, DialogInterface.BUTTON_POSITIVE);
    }

    static View row(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.listView);
        // Builds a fresh row from the adapter rather than reading the list's children, so rows can
        // be read even before the list lays them out.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int asteriskColor(MainActivity main, int i) {
        return ((TextView) row(main, i).findViewById(R.id.asterisk)).getCurrentTextColor();
    }

    static int listed(MainActivity main) {
        return ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount();
    }

    @Test
    public void startAsksEachPermissionThenShowsDevicesAndArchiveTabs() throws Exception {
        MainActivity main = AppRun.start();
        // Counts the rationale dialogs titled Внимание. Per the test name there is one per
        // permission asked, three in all.
        int rationales = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "Внимание".contentEquals(shadowOf((AlertDialog) d).getTitle()))
                rationales++;
        assertEquals(3, rationales);
        // The app binds the printer service at start, which sets woyouService.
        assertNotNull("printer service bound", ((App) RuntimeEnvironment.getApplication()).woyouService);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Устройства", pager.getAdapter().getPageTitle(0));
        assertEquals("Архив", pager.getAdapter().getPageTitle(1));
        assertEquals(CustomFonts.getTypefaseForLogo(main), ((TextView) main.findViewById(R.id.logo)).getTypeface());
        assertEquals(CustomFonts.getTypefaseForAsterisk(main), ((TextView) main.findViewById(R.id.asterisk)).getTypeface());
    }

    @Test
    public void refusingAPermissionClosesTheApp() {
        // Built with Robolectric directly rather than AppRun.start, so the test answers the first
        // rationale itself and then denies the request it leads to.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        User.pressDialog(DialogInterface.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        main.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
        // The denial finishes the activity before the pager is ever set up.
        assertNull(main.findViewById(R.id.pager));
    }

    @Test
    public void discoveryListsFoundDevicesAndPullToRefreshRescans() throws Exception {
        MainActivity main = AppRun.start();
        // Both devices, the registrator and the sensor, must be listed within 15 s.
        assertTrue(AppRun.waitFor(() -> listed(main) == 2, 15000));
        View registrator = row(main, 0);
        assertEquals(StandIns.REGISTRATOR, text(registrator, R.id.mac));
        assertEquals("R-1234567", text(registrator, R.id.name));
        // RSSI varies between scans, so any value from -58 to -62 dBm is accepted.
        assertTrue(text(registrator, R.id.rssi).matches("-(58|59|60|61|62) dBm"));
        assertEquals(R.drawable.bt_level_good, shadowOf(((ImageView) registrator.findViewById(R.id.level)).getDrawable()).getCreatedFromResId());
        assertEquals("r-7654321", text(row(main, 1), R.id.name));
        // Five more seconds of discovery must not add the printer to the list.
        DeviceScreenTest.settle(5);
        assertEquals("the printer is not listed", 2, listed(main));

        StandIns.find(StandIns.SENSOR).setOn(false);
        // The refresh listener is taken from SwipeRefreshLayout's private mListener field and
        // called directly, in place of a pull gesture.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppRun.idle();
        // With the sensor off, only the registrator is found on the rescan.
        assertTrue("rescanned", AppRun.waitFor(() -> listed(main) == 1 && swipe.isRefreshing(), 15000));
        assertEquals(StandIns.REGISTRATOR, text(row(main, 0), R.id.mac));
    }

    @Test
    public void leavingTheDeviceListDuringDiscoveryStopsItsLowEnergyScan() throws Exception {
        MainActivity main = AppRun.start();
        assertTrue(AppRun.waitFor(() -> listed(main) == 2, 15000));
        // Discovery holds exactly one low-energy scan callback; pausing the activity must remove
        // it.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        getInstrumentation().callActivityOnPause(main);
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    /** Bluetooth switched off or on as Android reports it (a discovery under way has ended before). */
    static void bluetooth(MainActivity main, boolean on) {
        // Sets the adapter state and sends the broadcast Android would, then idles so the
        // receivers run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppRun.idle();
    }

    @Test
    public void bluetoothOffShowsItsPanelWhoseButtonAsksToEnable() throws Exception {
        MainActivity main = AppRun.start();
        assertTrue(AppRun.waitFor(() -> listed(main) == 2, 5000));
        DeviceScreenTest.settle(5);
        bluetooth(main, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btOff).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llLv).getVisibility());
        main.findViewById(R.id.btnOnBt).performClick();
        // The enable button starts the system request-enable activity. The test then switches
        // Bluetooth on itself.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        bluetooth(main, true);
        DeviceScreenTest.settle(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLv).getVisibility());
        assertTrue("found again", AppRun.waitFor(() -> listed(main) == 2, 5000));
    }

    @Test
    public void aPairOpensTogetherAndReconnectsOnTheNextStart() throws Exception {
        MainActivity main = AppRun.start();
        // true marks the sensor as the first of a pair. The registrator tapped next opens one
        // DeviceActivity carrying both devices.
        User.tapDevice(main, StandIns.SENSOR, true);
        User.tapDevice(main, StandIns.REGISTRATOR, false);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(StandIns.SENSOR, ((BluetoothDevice) opened.getParcelableExtra("device")).getAddress());
        assertEquals(StandIns.REGISTRATOR, ((BluetoothDevice) opened.getParcelableExtra("second_device")).getAddress());

        // A new MainActivity built with the same intent reopens the pair at start, without any
        // tap.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        Intent reopened = shadowOf(next).getNextStartedActivity();
        assertEquals(StandIns.SENSOR, ((BluetoothDevice) reopened.getParcelableExtra("device")).getAddress());
        assertEquals(StandIns.REGISTRATOR, ((BluetoothDevice) reopened.getParcelableExtra("second_device")).getAddress());
    }

    @Test
    public void pairingADeviceWithItselfOpensNothing() throws Exception {
        MainActivity main = AppRun.start();
        User.tapDevice(main, StandIns.SENSOR, true);
        // A blue asterisk on row 1 marks the sensor as the first of a pair. Tapping the same
        // device as the second opens nothing, and the asterisk turns black.
        assertEquals(0xFF0000FF, asteriskColor(main, 1));
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start's permission requests
        User.tapDevice(main, StandIns.SENSOR, false);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0xFF000000, asteriskColor(main, 1));
    }

    @Test
    public void startWarnsAboutDevicesNotReadForLongAndPurgesOldData() throws Exception {
        // Read 76 days ago, this record triggers the warning, which names the date 80 days after
        // that read. The 1-day-old record does not.
        String lastRead = record("1111111", 76);
        record("2222222", 1);
        // Wialon messages 8 days and 1 day old; the purge keeps only the newer one.
        DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getDb().execSQL("INSERT INTO wialon (sn, ts, message) VALUES "
                + "('2222222', datetime('now', '-8 days'), 'old'), ('2222222', datetime('now', '-1 days'), 'new')");
        // 1000 MB free keeps the low-storage toast from showing, so no toast at all is expected.
        freeSpaceMb(1000);
        AppRun.start();
        String until = Formatting.formatForDate(TimeZone.getDefault()).format(
                new Date(Formatting.formatForSqlDate().parse(lastRead).getTime() + 80 * DAY));
        String warning = shadowOf(dialogTitled("Предупреждение:")).getMessage().toString();
        assertTrue(warning, warning.startsWith("В целях обеспечения непрерывности данных рекомендуется опросить устройство "));
        assertTrue(warning, warning.endsWith(" до " + until));
        assertNull(ShadowToast.getTextOfLatestToast());
        waitForPurge();
        assertEquals(List.of("2222222"), column("SELECT sn FROM data"));
        assertEquals(List.of("new"), column("SELECT message FROM wialon"));
    }

    @Test
    public void dataKeptForeverAndLowStorageIsToldOf() throws Exception {
        // settings_clean_days of 0 keeps data forever, so the 40-day record survives the purge. 50
        // MB free is below the 100 MB the toast names.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("settings_clean_days", "0").commit();
        record("1111111", 40);
        freeSpaceMb(50);
        AppRun.start();
        assertEquals("Для работы с архивом данных рекомендуется не менее 100 Мб свободного пространства в памяти", ShadowToast.getTextOfLatestToast());
        assertNull("read 40 days ago: no warning yet", dialogTitled("Предупреждение:"));
        waitForPurge();
        assertEquals(List.of("1111111"), column("SELECT sn FROM data"));
    }

    @Test
    public void fiveToolbarTapsAndTheDebugPasswordAddTheDebugPage() throws Exception {
        MainActivity main = AppRun.start();
        ViewPager pager = main.findViewById(R.id.pager);
        // Four taps open no dialog. The fifth does, and the wrong password 12345 leaves the pager
        // at two pages.
        tapToolbar(main, 4);
        assertNull(dialogTitled("Режим отладки"));
        tapToolbar(main, 1);
        DeviceScreenTest.answerDialog("12345", DialogInterface.BUTTON_POSITIVE);
        assertEquals("a wrong password opens nothing", 2, pager.getAdapter().getCount());
        enterMode(main, "<DEBUG_PASSWORD>");
        assertEquals("Дебаг режим активирован", ShadowToast.getTextOfLatestToast());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Отладка", pager.getAdapter().getPageTitle(2));
        // The debug password added a third page titled Отладка. With the control password entered
        // too, a device opened then gets both flags in its intent.
        enterMode(main, "<CONTROL_PASSWORD>");
        User.tapDevice(main, StandIns.REGISTRATOR, false);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("debugMode", false));
        assertTrue(opened.getBooleanExtra("controlMode", false));
    }

    @Test
    public void menuOpensAppSettingsWithTheWialonEntryInWialonModeAndAbout() throws Exception {
        MainActivity main = AppRun.start();
        // clickMenuItem invokes the activity's options-item handler, and launch returns the
        // settings activity it started.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        LocalSettingsActivity settings = AppRun.launch(main);
        assertNotNull(settings.fragment.findPreference("settings_clean_days"));
        // The Wialon entry is absent until the Wialon mode is entered, and present afterwards.
        assertNull(settings.fragment.findPreference("settings_wialon"));
        enterMode(main, "<WIALON_PASSWORD>");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = AppRun.launch(main);
        assertNotNull(settings.fragment.findPreference("settings_wialon"));

        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = AppRun.launch(main);
        // The About screen shows the build's version name.
        assertEquals("Версия " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void archiveTabListsStoredSerialNumbersAndOpensOne() throws Exception {
        // Two records for one serial, 3 days and 1 day old, form a single archive row whose period
        // runs from the older timestamp to the newer.
        String from = record("1234567", 3);
        String to = record("1234567", 1);
        MainActivity main = AppRun.start();
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        AppRun.idle();
        ListView list = main.findViewById(R.id.lv);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("S/N: 1234567", text(row, R.id.sn));
        TimeZone tz = TimeZone.getDefault();
        // The start is formatted as a plain date and the end with the zone format, both in the
        // default time zone.
        assertEquals(Formatting.formatForDate(tz).format(Formatting.formatForSqlDate().parse(from)) + " - "
                + Formatting.formatForDateWithZ(tz).format(Formatting.formatForSqlDate().parse(to)), text(row, R.id.period));
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ArchiveActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1234567", opened.getStringExtra("sn"));
        // Clicking the row opens ArchiveActivity with the serial and, as "to", the newer record's
        // time in milliseconds.
        assertEquals(Formatting.formatForSqlDate().parse(to).getTime(), opened.getLongExtra("to", 0));
    }
}
