package ru.synotor.mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.synotor.mobile.archive.ArchiveActivity;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.registrator.RegistaratorFragment;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.Registrator;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Registrator tab's choices and its sheet items Save, Print, Export and Archive. */
@RunWith(RobolectricTestRunner.class)
public class RegistratorTabTest {
    static final Charset CP = Charset.forName("CP1251");

    @After
    public void after() throws Exception {
        AppRun.stop();
    }

    /** The device screen's Registrator tab, its content shown. */
    static RegistaratorFragment openTab(DeviceActivity device) {
        User.selectTab(device, "Регистратор");
        // The pager adapter's item at the current page is the fragment that selectTab has just
        // made current.
        RegistaratorFragment tab = (RegistaratorFragment) device.devicePagerAdapter.getItem(device.pager.getCurrentItem());
        // The tab's content becomes visible only some time after the tab is selected, so the test
        // polls for up to 5 s and fails with "content shown" if it never appears.
        assertTrue("content shown", AppRun.waitFor(() -> tab.contentLayout.getVisibility() == View.VISIBLE, 5000));
        return tab;
    }

    static RegistaratorFragment openRegistrator() throws Exception {
        return openTab(User.openDevice(AppRun.start(), StandIns.REGISTRATOR));
    }

    /** Opens the sheet of the FAB and taps one of its items. */
    static void tapSheetItem(RegistaratorFragment tab, int item) {
        // The FAB's sheet has to be open before its item can be clicked, and the idle call in
        // between lets the sheet's views appear.
        tab.getActivity().findViewById(R.id.registrator_fam).performClick();
        AppRun.idle();
        tab.getActivity().findViewById(item).performClick();
        AppRun.idle();
    }

    /** Taps the sheet item and waits until the read of the device memory (and the database) has ended. */
    static void read(RegistaratorFragment tab, int item) {
        tapSheetItem(tab, item);
        // The reading flag stays true while the tab reads, so this polls for up to 30 s until the
        // flag clears, and the idle after it runs whatever the read posted to the main thread.
        assertTrue("read ended", AppRun.waitFor(() -> !tab.reading, 30000));
        AppRun.idle();
    }

    /**
     * Returns the first row of the query as strings, or null when there are none; count queries
     * always give exactly one row, so their callers index it directly.
     */
    static String[] dbRow(String sql, String... args) {
        Cursor c = DbOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getDb().rawQuery(sql, args);
        try {
            // No first row returns null, and the cursor is still closed by the finally block.
            if (!c.moveToNext())
                return null;
            String[] r = new String[c.getColumnCount()];
            for (int i = 0; i < r.length; i++)
                r[i] = c.getString(i);
            return r;
        } finally {
            c.close();
        }
    }

    /** Archive records written in the stand-in's flash: all, and those of its last (active) sector. */
    static int[] flashRecords(Registrator r) {
        // The flash is walked in 4096-byte sectors; each sector's first 64 bytes are skipped, and
        // the rest is taken as 32-byte records, at most (4096 - 64) / 32 = 126 of them.
        int all = 0, last = 0;
        for (int s = 0; s < r.flash.length; s += 4096) {
            int n = 0;
            // A record counts as written when any of its 32 bytes differs from 0xFF; the inner
            // loop stops at the first such byte, so each record adds at most one to n.
            for (int at = s + 64; at < s + 4096; at += 32)
                for (int i = at; i < at + 32; i++)
                    if (r.flash[i] != (byte) 0xFF) {
                        n++;
                        break;
                    }
            all += n;
            // last keeps the count of the last sector that holds any records, so sectors with 60,
            // 120 and 0 records give {180, 120}.
            if (n > 0)
                last = n;
        }
        return new int[]{all, last};
    }

    /** Whether some view of the activity (a snackbar among them) shows a text beginning so. */
    static boolean shows(Activity a, String text) {
        // Searching from the decor view reaches views outside the activity's content as well, such
        // as a snackbar.
        return shows(a.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        // This is a prefix match, so the messages can be checked without the variable text that
        // follows them.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return true;
        // The search goes depth-first through every child and stops at the first match.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Waits for the activity to share a file (ACTION_SEND in a chooser) and returns its zip entry's name and text. */
    static String[] sharedZip(Activity from) throws Exception {
        // The one-element array lets the polling lambda keep the intent it found.
        Intent[] chooser = {null};
        // Each poll takes the next started intent off the shadow's queue, so any started activity
        // that is not a chooser is used up and passed over.
        assertTrue("shared", AppRun.waitFor(() -> (chooser[0] = shadowOf(from).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()), 30000));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is looked up by the URI's last path segment in the export directory, and the
        // next line checks that the file provider maps that file back to the same URI.
        File file = new File(Utils.getExtDirectory(), uri.getLastPathSegment());
        assertEquals(uri, FileProvider.getUriForFile(from, "ru.synotor.mobile.fileprovider", file));
        try (InputStream in = new FileInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e = zip.getNextEntry();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the first zip entry in full; read returns -1 at the entry's end, which ends
            // the loop.
            for (int n; (n = zip.read(buf)) > 0; )
                b.write(buf, 0, n);
            // A second entry would mean the zip holds more than the one exported file.
            assertNull("one file", zip.getNextEntry());
            return new String[]{e.getName(), b.toString("UTF-8")};
        }
    }

    /** Pages of a report written by the PDF stand-in (a PNG image each). */
    static int pages(String report) {
        // Splitting with limit -1 keeps trailing empty pieces, so k PNG headers always give k + 1
        // pieces; two images, for example, give 3 pieces and so 2 pages.
        return report.split("PNG\r\n\u001a\n", -1).length - 1;
    }

    /** Time rows of a printed receipt ("HH:mm" then the columns). */
    static int receiptRows(String receipt) {
        int n = 0;
        // In multiline mode ^ matches at each line start, so every line that begins with "dd:dd "
        // is counted once.
        for (Matcher m = Pattern.compile("(?m)^\\d\\d:\\d\\d ").matcher(receipt); m.find(); )
            n++;
        return n;
    }

    static boolean printedAll() {
        String p = printed();
        // The receipt counts as printed in full only once it holds the underline row and ends with
        // three line feeds; the tests poll on this, because the printer receives the receipt a
        // part at a time.
        return p.contains("___________________________\n") && p.endsWith("\n\n\n");
    }

    static String printed() {
        return new String(((StandIns.Printer) StandIns.find(StandIns.PRINTER)).printed(), CP);
    }

    @Test
    public void saveReadsTheDeviceMemoryIntoTheDatabase() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        read(tab, R.id.item_save);
        Registrator reg = (Registrator) StandIns.find(StandIns.REGISTRATOR);
        // The device memory is also stored as a file named after the registrator's MAC, and it
        // must hold at least three 4096-byte sectors.
        assertTrue(tab.getActivity().getFileStreamPath("00_1A_7D_DA_71_10.bin").length() >= 3 * 4096);
        assertArrayEquals(new String[]{"" + flashRecords(reg)[0], "1234567", "A123BC77", "1"},
                dbRow("SELECT count(1), min(sn), min(vrn), min(sp) = -18 FROM data WHERE corrupted = 'false'"));
        assertTrue(shows(tab.getActivity(), "Данные успешно прочитаны"));
    }

    @Test
    public void cancellingTheReadLeavesTheDatabaseEmpty() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        Registrator reg = (Registrator) StandIns.find(StandIns.REGISTRATOR);
        // With hold set, the read can be caught at its "Поиск данных" stage before the cancel is
        // pressed.
        reg.hold = true;
        tapSheetItem(tab, R.id.item_save);
        assertTrue(AppRun.waitFor(() -> "Поиск данных".contentEquals(tab.progressHeader.getText()), 10000));
        tab.progressCancelButton.performClick();
        // hold is cleared after the cancel, so the read can finish and clear the reading flag.
        reg.hold = false;
        assertTrue("read ended", AppRun.waitFor(() -> !tab.reading, 30000));
        AppRun.idle();
        assertTrue(shows(tab.getActivity(), "Чтение данных отменено"));
        // A cancelled read must leave no row in the data table, and the tab's radio choices show
        // again.
        assertEquals("0", dbRow("SELECT count(1) FROM data")[0]);
        assertEquals(View.VISIBLE, tab.radioContentLayout.getVisibility());
    }

    @Test
    public void periodAndDetailChosenOnTheTabBoundTheReadAndTheReceipt() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        // Choosing the 60 period and the 5 detail before the print sets both the range of the read
        // and the step of the receipt's rows.
        tab.getView().findViewById(R.id.radioButtonPeriod60).performClick();
        tab.getView().findViewById(R.id.radioButtonDet5).performClick();
        read(tab, R.id.item_print);
        // With this period, the rows read equal the records of the flash's last sector only
        // (flashRecords(...)[1]), not the whole flash.
        assertEquals("" + flashRecords((Registrator) StandIns.find(StandIns.REGISTRATOR))[1], dbRow("SELECT count(1) FROM data")[0]);
        assertTrue("printed", AppRun.waitFor(RegistratorTabTest::printedAll, 20000));
        int rows = receiptRows(printed());
        // An hour in 5-minute steps gives 12 rows, or 13 when the rows at both ends of the hour
        // are printed.
        assertTrue(rows + " rows for an hour by 5 minutes", rows == 12 || rows == 13);
        assertTrue(printed().contains("Детализация: 5 мин."));
    }

    @Test
    public void withTwoRegistratorsTheChosenOneIsRead() throws Exception {
        MainActivity main = AppRun.start();
        // This MAC is the same as User.ANOTHER_REGISTRATOR.
        String mac = "00:1A:7D:DA:71:13";
        StandIns.registrator("iQFR-2345678", mac);
        // The refresh comes after the current discovery has ended, so that the new registrator can
        // be found.
        AppRun.waitFor(() -> !BluetoothAdapter.getDefaultAdapter().isDiscovering(), 6000);
        main.needUpdate(); // pull to refresh
        // A long press on the first registrator, as User.tapDevice does for a pair, has to come
        // before the second one is opened.
        User.tapDevice(main, StandIns.REGISTRATOR, true);
        DeviceActivity device = User.openDevice(main, mac);
        RegistaratorFragment tab = openTab(device);
        // The choice between devices shows only after the tab knows there are two registrators, so
        // this waits for up to 10 s.
        assertTrue(AppRun.waitFor(() -> tab.deviceRadioGroup.getVisibility() == View.VISIBLE, 10000));
        tab.secondDeviceButton.performClick();
        read(tab, R.id.item_save);
        // min(sn) and max(sn) are both the second registrator's serial, so none of the rows came
        // from the first one.
        assertArrayEquals(new String[]{"" + flashRecords((Registrator) StandIns.find(mac))[0], "2345678", "2345678"},
                dbRow("SELECT count(1), min(sn), max(sn) FROM data"));
    }

    @Test
    public void printReadsTheArchiveAndPrintsTheReceipt() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        read(tab, R.id.item_print);
        assertTrue("printed", AppRun.waitFor(RegistratorTabTest::printedAll, 20000));
        String receipt = printed();
        // The receipt has to begin with this escape sequence.
        assertTrue(receipt.startsWith("\u001b@"));
        assertTrue(receipt.contains("Серийный номер: 1234567\n"));
        assertTrue(receipt.contains("Гос.номер ТС: A123BC77\n"));
        // a row every 15 minutes over the 6 hours the registrator holds
        assertTrue(receiptRows(receipt) >= 24);
    }

    @Test
    public void printWithTheBuiltInPrinterChosenButMissingReadsNothing() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        // Print mode "1" asks for the built-in printer, which this test run does not have.
        PreferenceManager.getDefaultSharedPreferences(tab.getActivity()).edit().putString("settings_print_mode", "1").commit();
        tapSheetItem(tab, R.id.item_print);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Принтер не найден"));
        assertFalse(tab.reading);
        assertEquals("0", dbRow("SELECT count(1) FROM data")[0]);
        assertEquals(0, printed().length());
    }

    @Test
    public void exportSharesTheArchiveAsZippedCsv() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        read(tab, R.id.item_export);
        String[] zip = sharedZip(tab.getActivity());
        assertEquals("1234567.csv", zip[0]);
        // CSV lines end in CRLF; lines[0] is the header, so the data lines are the remaining
        // lines.length - 1, one for each database row.
        String[] lines = zip[1].split("\r\n");
        assertTrue(lines[0].endsWith(";\"Датчик 1\";\"Датчик 2\";\"Датчик 3\";\"Датчик 4\";\"Датчик 5\";\"Датчик 6\""));
        assertEquals(Integer.parseInt(dbRow("SELECT count(1) FROM data")[0]), lines.length - 1);
        assertTrue(lines[1].startsWith("\"1234567\";"));
    }

    /** PDF is chosen in the settings: the export shares the zipped report, whose pages the host's PDF stand-in writes as PNG images. */
    @Test
    public void exportWithPdfChosenSharesTheZippedReport() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        // Export format "1" is PDF, whose summary reads "PDF" in SettingsScreensTest.
        PreferenceManager.getDefaultSharedPreferences(tab.getActivity()).edit().putString("settings_export_format", "1").commit();
        tab.getView().findViewById(R.id.radioButtonPeriod60).performClick();
        read(tab, R.id.item_export);
        String[] zip = sharedZip(tab.getActivity());
        assertEquals("1234567.pdf", zip[0]);
        // The 60 period keeps the report to a single page.
        assertEquals(1, pages(zip[1]));
        // the report lists each record: one a minute over the 6 hours the registrator holds needs a page break
        tab.getView().findViewById(R.id.radioButtonPeriod1000000).performClick();
        read(tab, R.id.item_export);
        zip = sharedZip(tab.getActivity());
        assertTrue(pages(zip[1]) > 1);
        // String.valueOf turns a missing toast into "null", so the check also passes when no toast
        // was shown at all.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(tab.getString(R.string.pdf_gen_err)));
    }

    @Test
    public void archiveButtonWithoutSavedDataSaysSo() throws Exception {
        RegistaratorFragment tab = openRegistrator();
        tapSheetItem(tab, R.id.item_archive);
        assertTrue(shows(tab.getActivity(), "Нет данных!"));
        // Every intent the activity started is taken in turn until none is left.
        for (Intent i; (i = shadowOf(tab.getActivity()).getNextStartedActivity()) != null; )
            assertNotEquals(ArchiveActivity.class.getName(), i.getComponent() + "");
    }
}
