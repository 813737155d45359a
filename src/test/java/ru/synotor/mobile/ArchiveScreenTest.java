/*
 * Robolectric tests for the archive screen of serial number 1234567. Each test saves the
 * registrator archive through RegistratorTabTest, opens ArchiveActivity from the sheet, then
 * checks the statistics, the share, save-to-file and print wizards, or deletion. wizard clicks a
 * menu item, launches the StepperActivity it started, ticks the given views and presses Next four
 * times, idling after each press. Results are read back from the database, the shared zip, toasts,
 * dialogs and printed text, and AppRun.stop runs after every test.
 */
package ru.synotor.mobile;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import ru.synotor.mobile.archive.ArchiveActivity;
import ru.synotor.mobile.archive.StatAdapter;
import ru.synotor.mobile.archive.stepper.StepperActivity;
import ru.synotor.mobile.device.registrator.RegistaratorFragment;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.synotor.mobile.RegistratorTabTest.dbRow;
import static ru.synotor.mobile.RegistratorTabTest.printed;
import static ru.synotor.mobile.RegistratorTabTest.receiptRows;

/** The archive of a serial number saved from the registrator: statistics, the wizard (share, file, print), delete. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveScreenTest {

    @After
    public void after() throws Exception {
        // JUnit runs this after each test, whether the test passed or failed.
        AppRun.stop();
    }

    /** Saves the registrator's archive, then opens it with the Archive item of the sheet. */
    static ArchiveActivity openArchive() throws Exception {
        RegistaratorFragment tab = RegistratorTabTest.openRegistrator();
        RegistratorTabTest.read(tab, R.id.item_save);
        // getNextStartedActivity removes each intent it returns, so this empties the queue and
        // leaves only the intent the Archive item starts.
        while (shadowOf(tab.getActivity()).getNextStartedActivity() != null)
            ; // what the device screen started before (nothing of the archive)
        RegistratorTabTest.tapSheetItem(tab, R.id.item_archive);
        return AppRun.launch(tab.getActivity());
    }

    /** Taps one of the archive menu's items and goes through the wizard it opens (Next to the last step, then Complete). */
    static StepperActivity wizard(ArchiveActivity archive, int item, int... checks) {
        archive.findViewById(item).performClick();
        AppRun.idle();
        StepperActivity stepper = AppRun.launch(archive);
        // Boxes are clicked on the first step, before any Next press.
        for (int check : checks)
            stepper.findViewById(check).performClick();
        // Each press is followed by idle, so the step's work has run before the next press.
        for (int step = 0; step < 4; step++) {
            stepper.findViewById(R.id.ms_stepNextButton).performClick();
            AppRun.idle();
        }
        return stepper;
    }

    @Test
    public void archiveButtonOpensTheStatisticsOfTheSerialNumber() throws Exception {
        ArchiveActivity archive = openArchive();
        assertEquals("1234567", archive.getIntent().getStringExtra("sn"));
        StatAdapter stats = null;
        // The statistics page's view is a bare ListView, so it is found among the pager's
        // children.
        for (int i = 0; i < archive.viewPager.getChildCount(); i++)
            if (archive.viewPager.getChildAt(i) instanceof ListView)
                stats = (StatAdapter) ((ListView) archive.viewPager.getChildAt(i)).getAdapter();
        // Rows 1 to 3 are the serial number, the record count and the connected sensors; row 0 is
        // not checked, and the count must match the data table.
        assertArrayEquals(new String[]{"1234567", dbRow("SELECT count(1) FROM data")[0], "6"},
                new String[]{stats.getValue(1), stats.getValue(2), stats.getValue(3)});
        assertEquals("Статистика", archive.pagerAdapter.getPageTitle(0));
    }

    @Test
    public void shareGoesThroughTheWizardWithTheChosenParameters() throws Exception {
        ArchiveActivity archive = openArchive();
        timeNotValidMidHour(archive);
        StepperActivity stepper = wizard(archive, R.id.menu_item_share, R.id.adc1, R.id.t1);
        String[] zip = RegistratorTabTest.sharedZip(stepper);
        String[] lines = zip[1].split("\r\n");
        assertTrue(lines[0].endsWith(";\"Датчик 1\";\"Refrigerator sensor 1\""));
        // 61 rows: one per minute across the 60 minutes, counting both ends.
        assertEquals("the last hour by the minute", 61, lines.length - 1);
        // OFFSET 30 picks the 31st newest of 61 rows, which is also the 31st oldest, so it lands
        // on lines[31] whichever way the rows are sorted.
        assertTrue(lines[31], lines[31].contains(" (Time ERROR)\";"));
        assertTrue(stepper.isFinishing());
    }

    /** A record in the middle of the last hour is one that the registrator wrote with its clock not valid. */
    static void timeNotValidMidHour(ArchiveActivity archive) {
        // Every row sharing that timestamp is marked, not only one.
        DbOpenHelper.getInstance(archive).getDb().execSQL("UPDATE data SET ts_nvalid = 'true' WHERE ts = (SELECT ts FROM data ORDER BY ts DESC LIMIT 1 OFFSET 30)");
    }

    /**
     * NATIVE graphics mode lets Robolectric render and decode real pixels, which the count below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecordWithItsTimeNotValidIsMarkedRedInThePdf() throws Exception {
        ArchiveActivity archive = openArchive();
        timeNotValidMidHour(archive);
        // Export format "1" is stored before the wizard runs, and the first zip entry is then
        // decoded as an image.
        PreferenceManager.getDefaultSharedPreferences(archive).edit().putString("settings_export_format", "1").commit();
        RegistratorTabTest.sharedZip(wizard(archive, R.id.menu_item_share));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(Utils.getExtDirectory(), "1234567.zip")))) {
            zip.getNextEntry();
            Bitmap page = BitmapFactory.decodeStream(zip);
            int[] pixels = new int[page.getWidth() * page.getHeight()];
            page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
            int red = 0;
            // A pixel counts as red when its red channel is above 180 and its green channel below
            // 90; more than 20 such pixels are required.
            for (int p : pixels)
                if (Color.red(p) > 180 && Color.green(p) < 90)
                    red++;
            assertTrue(red + " red pixels", red > 20);
        }
    }

    @Test
    public void saveToFileLeavesTheZipInDownloads() throws Exception {
        StepperActivity stepper = wizard(openArchive(), R.id.menu_item_tofile);
        File zip = new File(Utils.getExtDirectory(), "1234567.zip");
        // Waits up to 20000 for the toast naming the zip's absolute path, because the toast can
        // come after wizard returns.
        assertTrue(AppRun.waitFor(() -> ("Файл сохранён: " + zip.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(zip.length() > 0);
    }

    @Test
    public void choosingASeventhParameterIsRefused() throws Exception {
        // Seven boxes are clicked; the seventh, t1, is the one refused.
        StepperActivity stepper = wizard(openArchive(), R.id.menu_item_share,
                R.id.adc1, R.id.adc2, R.id.adc3, R.id.adc4, R.id.adc5, R.id.adc6, R.id.t1);
        assertEquals("Выбрать можно до 6 параметров одновременно", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) stepper.findViewById(R.id.t1)).isChecked());
        String[] zip = RegistratorTabTest.sharedZip(stepper);
        // The t1 caption, which the share test finds at the end of the header, must be absent.
        assertFalse(zip[1].split("\r\n")[0].contains("Refrigerator sensor"));
    }

    @Test
    public void printGoesThroughTheWizardToThePrinter() throws Exception {
        // 15-minute detail over the last hour: 60 / 15 = 4 intervals, so 4 rows, or 5 when both
        // edges of the hour produce one.
        wizard(openArchive(), R.id.menu_item_print, R.id.radioButton15Min);
        assertTrue("printed", AppRun.waitFor(RegistratorTabTest::printedAll, 20000));
        assertTrue(printed().contains("Детализация: 15 мин.\n"));
        int rows = receiptRows(printed());
        assertTrue(rows + " rows for the last hour by 15 minutes", rows == 4 || rows == 5);
    }

    @Test
    public void aReceiptOverAMetreIsPrintedOnlyWhenConfirmed() throws Exception {
        // All time with minute detail makes the receipt long enough to bring up the length warning
        // dialog.
        StepperActivity stepper = wizard(openArchive(), R.id.menu_item_print, R.id.radioButtonAllTime, R.id.radioButtonMin);
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && RegistratorTabTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Длина чека будет около "), 20000));
        // Declining must close the wizard and leave the printed text empty.
        User.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stepper.isFinishing());
        assertEquals(0, printed().length());
    }

    @Test
    public void deleteRemovesTheArchiveOnlyWhenConfirmed() throws Exception {
        ArchiveActivity archive = openArchive();
        String rows = dbRow("SELECT count(1) FROM data")[0];
        // The first attempt is cancelled, so the row count must not change.
        archive.findViewById(R.id.menu_item_clear).performClick();
        AppRun.idle();
        User.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(rows, dbRow("SELECT count(1) FROM data")[0]);
        archive.findViewById(R.id.menu_item_clear).performClick();
        AppRun.idle();
        // Confirming must leave no rows for 1234567, show the toast and close the archive screen.
        User.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", dbRow("SELECT count(1) FROM data WHERE sn = '1234567'")[0]);
        assertEquals("Архив удалён", ShadowToast.getTextOfLatestToast());
        assertTrue(archive.isFinishing());
    }
}
