/*
 * Drives the registrator's configurator tab through the whole app. Each test sets the
 * registrator's firmware version, opens the tab with the shared DeviceTabs helpers and submits the
 * config password with checkPassword. Tests that get past the licence refusal call readConfig,
 * which invokes the fragment's pollDevice directly. They then edit fields or press buttons and
 * wait for the device screen to finish with the restart toast. Results are checked on reg: its cfg
 * entries, indexed by CommandGetConfig IDs, and its firmware bytes, compared with APK assets.
 */
package ru.synotor.mobile;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The configurator tab. The registrator holds no licence, so the gate after the password check
 * refuses; what lies behind it starts from what the gate would do next on the same fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorTest extends DeviceTabs {
    /**
     * Set by checkPassword, or by the test itself after open. Every helper below dereferences it,
     * so none may run before it is assigned.
     */
    ConfiguratorFragment f;

    /** Opens the tab of the registrator running firmware ver and submits the config password. */
    void checkPassword(String ver, String password) throws Exception {
        // The setUp lambda runs before the device is opened, so the connection reads this version.
        // open starts the app on its first use.
        open("Конфигуратор", r -> r.cfg[CommandGetConfig.CONFIG_VERSION_ID] = ver);
        f = device.devicePagerAdapter.configuratorFragment;
        EditText psw = f.rootView.findViewById(R.id.psw);
        psw.setText(password);
        // Showing the soft keyboard on the field lets wrongConfigPasswordIsRefused check that the
        // password check hides it again.
        keyboard().showSoftInput(psw, 0); // the user typed it
        f.rootView.findViewById(R.id.checkPsw).performClick();
    }

    InputMethodManager keyboard() {
        return (InputMethodManager) device.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    void refusedForLicence() {
        // Waits up to 15 s for the progress dialog to close. It then checks that the latest toast
        // is the licence refusal and that the configuration layout stayed hidden.
        assertTrue(AppRun.waitFor(() -> !f.progressDialog.isShowing(), 15000));
        assertEquals("На устройстве отсутствует лицензия. Необходимо получить файл с лицензией и активировать устройство",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, f.configLayout.getVisibility());
    }

    /** Behind the gate: what it calls for a device on the bundled version. */
    void readConfig() {
        // Calls pollDevice directly, stepping past the refused gate, then waits up to 20 s for
        // configDone. The fields asserted afterwards are filled by this read.
        f.pollDevice();
        assertTrue(AppRun.waitFor(() -> f.configDone, 20000));
    }

    void waitRestarted() {
        // The device screen finishing marks that the write is done and the registrator has
        // rebooted. Firmware uploads end the same way, hence the longest wait in this class.
        assertTrue(AppRun.waitFor(device::isFinishing, 30000));
        assertEquals("Устройство перезагружено с новой конфигурацией. Требуется переподключение!",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    static byte[] asset(String name) throws Exception {
        // try-with-resources closes the asset stream even when readAllBytes throws.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void refusesTheUnlicensedDeviceAndBehindTheGateReadsEditsSavesAndRestarts() throws Exception {
        checkPassword("5.9.1", "12345");
        refusedForLicence();
        readConfig();
        assertEquals("A123BC77", f.vrnEdit.getText().toString());
        assertEquals("ООО Рефтранс", f.ownerNameEdit.getText().toString());
        assertEquals(View.VISIBLE, f.configRegistratorLayout.getVisibility());
        f.vrnEdit.setText("B777OP99");
        f.in1ModeSpinner.setSelection(4);
        // idle lets the spinner's selection listener run before the next change, so each choice is
        // handled in order.
        AppRun.idle();
        f.rs232Mode2Spinner.setSelection(1);
        AppRun.idle();
        f.rs232Mode2Spinner.setSelection(2); // refused for a registrator: back to the choice before
        AppRun.idle();
        // The refused position 2 falls back to 1. Position 1 is what is later written to
        // CONFIG_RS232_2_MODE_ID, as "1".
        assertEquals(1, f.rs232Mode2Spinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, device.configurator_fab.getVisibility());
        device.configurator_fab.performClick();
        waitRestarted();
        assertEquals("B777OP99", reg.cfg[CommandGetConfig.CONFIG_VRN_ID]);
        // Spinner position 4 is stored as the string "4".
        assertEquals("4", reg.cfg[CommandGetConfig.CONFIG_IN1_MODE_ID]);
        assertEquals("1", reg.cfg[CommandGetConfig.CONFIG_RS232_2_MODE_ID]);
    }

    @Test
    public void wrongConfigPasswordIsRefused() throws Exception {
        checkPassword("5.9.1", "54321");
        waitForSnackbar("Неверный пароль!");
        assertEquals(View.VISIBLE, f.passwordLayout.getVisibility());
        assertFalse("keyboard hidden", shadowOf(keyboard()).isSoftInputVisible());
    }

    @Test
    public void emptyVrnIsNotSaved() throws Exception {
        checkPassword("5.9.1", "12345");
        refusedForLicence();
        readConfig();
        // A single space counts as empty. The save is refused with the snackbar, the screen stays
        // open and the registrator keeps its old number.
        f.vrnEdit.setText(" ");
        device.configurator_fab.performClick();
        waitForSnackbar("Поле \"Гос.номер\" не должно оставаться пустым!");
        assertFalse(device.isFinishing());
        assertEquals("A123BC77", reg.cfg[CommandGetConfig.CONFIG_VRN_ID]);
    }

    @Test
    public void olderDeviceGetsTheBundledFirmwareInChunks() throws Exception {
        checkPassword("5.8.12", "12345");
        refusedForLicence();
        f.updateButton.performClick(); // the update panel the gate shows an older device
        waitRestarted();
        // After the upload the registrator reports the bundled 5.9.1, and the bytes it received
        // equal the asset encrypt_firmware_2.bin exactly.
        assertEquals("5.9.1", reg.cfg[CommandGetConfig.CONFIG_VERSION_ID]);
        assertArrayEquals(asset("encrypt_firmware_2.bin"), reg.firmware);
    }

    @Test
    public void deviceBefore538GetsTheWholeImage() throws Exception {
        // Per the test name, 5.2.1 is below 5.3.8 and takes the whole-image path. The received
        // bytes must still match the same asset as the chunked upload.
        checkPassword("5.2.1", "12345");
        refusedForLicence();
        f.updateButton.performClick();
        waitRestarted();
        assertArrayEquals(asset("encrypt_firmware_2.bin"), reg.firmware);
    }

    @Test
    public void changingTheUnitTypeLoadsItsFirmware() throws Exception {
        checkPassword("5.9.1", "12345");
        refusedForLicence();
        readConfig();
        // Spinner positions follow the list getAvailableReftypes returns, so the index of
        // REFTYPE_CARRIER_VECTOR is searched for rather than fixed. If it is absent, no selection
        // changes.
        List<ConfiguratorFragment.ReftypeItem> types = f.getAvailableReftypes(device);
        for (int i = 0; i < types.size(); i++)
            if (types.get(i).id == ConfiguratorFragment.REFTYPE_CARRIER_VECTOR)
                f.reftypeSpinner.setSelection(i);
        AppRun.idle();
        device.configurator_fab.performClick();
        waitRestarted();
        // Saving with the new unit type uploads encrypt_firmware_5.bin rather than the _2 image
        // the other tests see.
        assertArrayEquals(asset("encrypt_firmware_5.bin"), reg.firmware);
    }

    @Test
    public void rollsBackToTheBundledOlderVersion() throws Exception {
        checkPassword("5.9.1", "12345");
        refusedForLicence();
        readConfig();
        // The rollback button is the second child of the experimental layout, and its label names
        // the bundled older version.
        LinearLayout rollback = f.rootView.findViewById(R.id.experimental);
        Button button = (Button) rollback.getChildAt(1);
        assertEquals("Откат до версии 5.3.7", button.getText().toString());
        button.performClick();
        waitRestarted();
        assertEquals("5.3.7", reg.cfg[CommandGetConfig.CONFIG_VERSION_ID]);
        assertArrayEquals(asset("downgrade_to_5.3.7/encrypt_firmware_2.bin"), reg.firmware);
    }

    @Test
    public void veryOldDeviceIsShownItsAndTheBundledVersionInsteadOfThePassword() throws Exception {
        // With 3.8.5 the tab skips the password. The update layout shows the device's version next
        // to the bundled one, with the desktop-only notice.
        open("Конфигуратор", r -> r.cfg[CommandGetConfig.CONFIG_VERSION_ID] = "3.8.5");
        f = device.devicePagerAdapter.configuratorFragment;
        assertEquals(View.GONE, f.passwordLayout.getVisibility());
        assertEquals(View.VISIBLE, f.updateLayout.getVisibility());
        assertEquals("3.8.5", f.devVerText.getText().toString());
        assertEquals("5.9.1", f.appVerText.getText().toString());
        assertEquals(View.VISIBLE, f.updateOnlyByDesktopText.getVisibility());
    }
}
