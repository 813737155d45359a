/*
 * Exercises the debug tab once debug mode is entered on the main screen. openInDebugMode starts
 * the app, enters the mode, opens the registrator on the tab and keeps the tab's view for press.
 * Service commands are checked by the toast each press leads to, matched as a regex by toastAfter,
 * and by the registrator's state afterwards. Sharing is checked through the chooser intent the
 * screen starts.
 */
package ru.synotor.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.regrecords.HeadRecord;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The debug tab, shown in debug mode (the main screen's hidden password). */
@RunWith(RobolectricTestRunner.class)
public class DebugTabTest extends DeviceTabs {
    View tab;

    void openInDebugMode() throws Exception {
        start();
        enterMode("<DEBUG_PASSWORD>");
        open("Отладка", r -> {});
        tab = device.devicePagerAdapter.debugFragment.getView();
    }

    void press(int id) {
        tab.findViewById(id).performClick();
        // idle runs the work the click posts, so a dialog it opens is the latest one when answer
        // is called.
        AppRun.idle();
    }

    Intent shared() {
        // getNextStartedActivity takes the intent off the queue. The latest toast is the failure
        // message, so a refused share shows why nothing started.
        Intent chooser = shadowOf(device).getNextStartedActivity();
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void serviceCommandsReachTheDevice() throws Exception {
        openInDebugMode();
        // The registrator's clock starts an hour off. After settime the offset must be under 5 s.
        reg.clock = 3600000;
        toastAfter(() -> press(R.id.settime), "Результат корректировки часов: \\$RL_OK");
        assertTrue(Math.abs(reg.clock) < 5000);
        toastAfter(() -> press(R.id.gettime), "\\$RL_OK\n\\d\\d:\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}");
        toastAfter(() -> press(R.id.enableLog), "Результат команды: \\$RL_OK");
        assertTrue(reg.logging);
        toastAfter(() -> press(R.id.disableLog), "Результат команды: \\$RL_OK");
        assertFalse(reg.logging);
        // Calibration asks twice: the first answer 2 selects the entry that the second answer,
        // 0.5, is written to, which is CONFIG_CALIB_ADC2_ID.
        toastAfter(() -> { press(R.id.calibrate); answer("2"); answer("0.5"); }, "\\$RL_OK");
        assertEquals("0.5", reg.cfg[CommandGetConfig.CONFIG_CALIB_ADC2_ID]);
        toastAfter(() -> press(R.id.getActiveSector), "\\$RL_OK\n\\d+");
        ListView list = tab.findViewById(R.id.list);
        press(R.id.getAddress);
        answer("0");
        answer("4096");
        // Reading 4096 bytes from address 0 must yield more than 100 list items, the first a
        // HeadRecord.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() > 100, 15000));
        assertTrue(list.getAdapter().getItem(0) instanceof HeadRecord);
        toastAfter(() -> { press(R.id.delDevice); User.pressDialog(DialogInterface.BUTTON_POSITIVE); }, "\\$RL_OK");
        assertEquals((byte) 0xFF, reg.flash[0]);
        toastAfter(() -> press(R.id.reboot), "Результат ребута: \\$RL_OK");
    }

    @Test
    public void phoneDataIsClearedAndShared() throws Exception {
        openInDebugMode();
        // No raw file exists in filesDir yet, so sendRaw refuses with a toast.
        toastAfter(() -> press(R.id.sendRaw), "Нет данных к отправке!");
        // Writes the first 4096 flash bytes to the MAC-named .bin file that sendRaw then packs
        // into rawdata.zip and shares through the file provider.
        try (FileOutputStream raw = new FileOutputStream(new File(device.getFilesDir(), StandIns.REGISTRATOR + ".bin"))) {
            raw.write(reg.flash, 0, 4096);
        }
        press(R.id.sendRaw);
        assertEquals("content://ru.synotor.mobile.fileprovider/external/Download/rawdata.zip",
                ((Uri) shared().getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        press(R.id.sharedb);
        assertTrue(((Uri) shared().getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(".zip"));
        // A row is inserted so that delMobile has something to delete; the data table must then be
        // empty.
        DbOpenHelper.getInstance(device).getDb().execSQL("INSERT INTO data (k, sn) VALUES (?, ?)", new Object[]{"1", "1234567"});
        toastAfter(() -> press(R.id.delMobile), "Готово!");
        assertEquals(0, DatabaseUtils.queryNumEntries(DbOpenHelper.getInstance(device).getDb(), "data"));
    }

    @Test
    public void aMemoryReadWithoutAnAddressIsNotSent() throws Exception {
        openInDebugMode();
        // An empty address answer is rejected with the invalid-number toast before anything is
        // sent.
        toastAfter(() -> { press(R.id.getAddress); answer(""); answer("4096"); }, "Не корректное число!");
    }
}
