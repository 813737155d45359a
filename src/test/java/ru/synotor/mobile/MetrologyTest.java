/*
 * Tests the metrology tab under Robolectric. Each test opens a device screen on the "Метрология"
 * tab and taps get. It then waits up to 15 s for the resume view to appear before checking the CRC
 * verdict and the hex dump. The field tab is shared: readModule or the third test must set it
 * before text can read any view. The first test also saves the module to a file and follows the
 * share intent. The second marks the module damaged through the callback given to open. The third
 * reads a second registrator chosen by its radio button.
 */
package ru.synotor.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The metrology tab (shown for a device whose data carries its certificate). */
@RunWith(RobolectricTestRunner.class)
public class MetrologyTest extends DeviceTabs {
    /**
     * Root view of the metrologic fragment, reassigned by each test before any lookup through
     * text.
     */
    View tab;

    /**
     * The lambda handed to open sets moduleDamaged on the object it receives. waitFor gives false
     * after 15000 ms if resume stays hidden, so assertTrue fails instead of hanging.
     */
    void readModule(boolean damaged) throws Exception {
        open("Метрология", r -> r.moduleDamaged = damaged);
        tab = device.devicePagerAdapter.metrologicFragment.getView();
        tab.findViewById(R.id.get).performClick();
        assertTrue(AppRun.waitFor(() -> tab.findViewById(R.id.resume).getVisibility() == View.VISIBLE, 15000));
    }

    /**
     * The found view is cast to TextView, so an id whose view is not a TextView throws
     * ClassCastException.
     */
    String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void readsTheModuleShowsItsCrcCheckAndSavesAndSharesIt() throws Exception {
        readModule(false);
        assertEquals("Проверка пройдена:", text(R.id.resume_begin));
        assertEquals("CRC16 = 0x60a2", text(R.id.resume_end));
        assertTrue(text(R.id.text).startsWith("4D 45 54 52 4F 4C 4F 47 59 20 31 32 33 34 35 36 37"));
        tab.findViewById(R.id.menu_item_tofile).performClick();
        // The saved file's name is the serial 1234567 joined to "_metrologic.bin", in
        // Utils.getExtDirectory(). Recomputing crc16 over its bytes must give the same 0x60a2
        // shown on screen, which ties the file to the displayed check.
        File saved = new File(Utils.getExtDirectory(), "1234567_metrologic.bin");
        assertEquals(0x60a2, Utils.crc16(Files.readAllBytes(saved.toPath())));
        tab.findViewById(R.id.menu_item_email).performClick();
        // The started activity's intent carries the ACTION_SEND intent nested under EXTRA_INTENT,
        // so it is unwrapped before its action and extras are checked.
        Intent send = shadowOf(device).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("S/N: 1234567"));
        // The attachment is a content URI under the fileprovider authority, pointing at the same
        // Download file that was saved above.
        assertEquals("content://ru.synotor.mobile.fileprovider/external/Download/1234567_metrologic.bin",
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
    }

    @Test
    public void damagedModuleFailsTheCheck() throws Exception {
        readModule(true);
        assertEquals("Проверка НЕ пройдена:", text(R.id.resume_begin));
        // Besides the failing verdict text, only the color of the CRC line is checked.
        assertEquals(Color.RED, ((TextView) tab.findViewById(R.id.resume_end)).getCurrentTextColor());
    }

    @Test
    public void withTwoRegistratorsTheChosenOneIsReadWithItsOwnPassword() throws Exception {
        start();
        String mac = User.ANOTHER_REGISTRATOR;
        reg = User.anotherRegistrator(main);
        // The same password goes into both the device-password and the Bluetooth-password config
        // slots of the second registrator.
        reg.cfg[CommandGetConfig.CONFIG_DEV_PSW_ID] = reg.cfg[CommandGetConfig.CONFIG_BT_PSW_ID] = "54321";
        DeviceScreenTest.prefs().edit().putString("psw" + mac, "54321").commit(); // entered when it was first opened
        // The main registrator is tapped before the other one is opened, so both are selected when
        // the device screen starts.
        User.tapDevice(main, StandIns.REGISTRATOR, true);
        device = User.openDevice(main, mac);
        // The device screen marks the opened address as a registrator through the intent extra
        // "isRegistrator" + mac. The test waits for it before touching the tabs.
        assertTrue(AppRun.waitFor(() -> device.getIntent().getBooleanExtra("isRegistrator" + mac, false), 15000));
        User.selectTab(device, "Метрология");
        tab = device.devicePagerAdapter.metrologicFragment.getView();
        tab.findViewById(R.id.radioButtonSecond).performClick();
        tab.findViewById(R.id.get).performClick();
        assertTrue(AppRun.waitFor(() -> tab.findViewById(R.id.resume).getVisibility() == View.VISIBLE, 15000));
        // The expected dump differs from the one in the first test, which shows that the module of
        // the chosen second registrator was read.
        assertTrue(text(R.id.text).startsWith("4D 45 54 52 4F 4C 4F 47 59 20 32 33 34 35 36 37 38"));
    }
}
