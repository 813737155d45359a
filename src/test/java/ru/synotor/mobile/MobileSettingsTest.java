/*
 * Tests the mobile-settings tab. Settings can be kept in the app's local cache or on the
 * registrator, and the registrator side is unlocked by a password answered in a dialog.
 * holdOnDevice drives that choice. value wraps SettingsHolder.get so that it can be polled without
 * throwing. Saving finishes the device screen. The tests then check where the settings landed: in
 * the registrator's bytes reg.mobile, or in the Base64 "local_settings_cache" preference.
 */
package ru.synotor.mobile;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.settings.SettingsFragment;
import ru.synotor.mobile.settings.SettingsHolder;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;

/** The mobile-settings tab: the settings held in the app, or on the device behind its config password. */
@RunWith(RobolectricTestRunner.class)
public class MobileSettingsTest extends DeviceTabs {

    /**
     * Returns the thrown exception instead of propagating it, so a poll inside waitFor keeps
     * going. An exception never equals Integer 1, so the wait simply continues until the value
     * appears.
     */
    static Object value(SettingsHolder h, String name) {
        try {
            return h.get(name);
        } catch (Exception e) {
            return e;
        }
    }

    /** Chooses to hold the settings on the device and answers the password question. */
    static void holdOnDevice(SettingsFragment s, String password) {
        // Calls the preference's change listener with "1" as if the user had picked it. idle lets
        // the confirmation dialog show before its positive button is pressed and the password is
        // entered.
        s.whereHoldPref.callChangeListener("1");
        AppRun.idle();
        User.pressDialog(DialogInterface.BUTTON_POSITIVE);
        answer(password);
    }

    @Test
    public void unlockedByTheConfigPasswordSavesOnTheDeviceAndReconnects() throws Exception {
        SettingsFragment s = mobileSettings();
        holdOnDevice(s, "12345");
        assertTrue(AppRun.waitFor(() -> Integer.valueOf(1).equals(value(Settings.holder_edit, "settings_where_hold")), 10000));
        enter(s.afztMaxPref, "95");
        device.mobsettings_fab.performClick();
        assertTrue(AppRun.waitFor(device::isFinishing, 10000));
        // A fresh holder is loaded from reg.mobile, so these checks read what the registrator
        // actually received rather than the app's in-memory copy.
        SettingsHolder onDevice = new SettingsHolder();
        onDevice.load(reg.mobile);
        assertEquals(1, onDevice.getInt("settings_where_hold"));
        assertEquals(95.0, (Double) onDevice.get("settings_afzt_max"), 0.01);
        // Android brings the device list back: it connects again and reads the settings from the device
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        // AppRun.launch returns the DeviceActivity started again from the list. Its "device" extra
        // must name the same registrator.
        DeviceActivity again = AppRun.launch(main);
        assertEquals(StandIns.REGISTRATOR, ((BluetoothDevice) again.getIntent().getParcelableExtra("device")).getAddress());
        assertTrue(AppRun.waitFor(() -> again.tl.getVisibility() == View.VISIBLE, 15000));
        // The value is read from Settings.holder, not holder_edit, so 95 here came back from the
        // device on reconnect.
        assertEquals(95.0, (Double) Settings.holder.get("settings_afzt_max"), 0.01);
    }

    @Test
    public void settingsHeldInTheAppAreSavedInTheApp() throws Exception {
        SettingsFragment s = mobileSettings();
        // The state before the click is kept, because performClick toggles the checkbox and the
        // cache must hold the opposite.
        boolean before = s.drSignalPref.isChecked();
        s.drSignalPref.performClick();
        AppRun.idle();
        device.mobsettings_fab.performClick();
        assertTrue(AppRun.waitFor(device::isFinishing, 10000));
        SettingsHolder cached = new SettingsHolder();
        // The local copy is a Base64 string under "local_settings_cache". It is decoded and loaded
        // like the device bytes.
        cached.load(Base64.decode(PreferenceManager.getDefaultSharedPreferences(device).getString("local_settings_cache", ""), Base64.DEFAULT));
        assertEquals(!before, cached.getBool("settings_dr_signal_enable"));
        // reg.mobile[0] must still be 0xFF, showing that the save went to the local cache rather
        // than to the registrator.
        assertEquals((byte) 0xFF, reg.mobile[0]);
    }

    @Test
    public void wrongPasswordKeepsTheDeviceSettingsLocked() throws Exception {
        SettingsFragment s = mobileSettings();
        holdOnDevice(s, "54321");
        waitForSnackbar("Пароль не принят");
        // After the rejected password, both the edited holder and the list preference keep 0.
        assertEquals(0, Settings.holder_edit.getInt("settings_where_hold"));
        assertEquals("0", s.whereHoldPref.getValue());
    }
}
