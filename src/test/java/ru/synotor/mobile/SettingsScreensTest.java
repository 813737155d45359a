/*
 * Walks the settings sub-screens that open from the mobile-settings tab, and the app's own
 * settings screen, the way a user would, then checks where the values ended up. subScreen opens
 * each sub-screen as its own activity while it pauses the device screen, and back finishes that
 * screen and resumes the device screen, so the changes gather in the device's edited settings
 * until the tab's FAB saves them. The saved result is read back from the Base64 cache in the
 * default preferences; the app's own settings are read from the plain preference keys.
 */
package ru.synotor.mobile;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.synotor.mobile.settings.LocalSettingsActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.settings.SettingsActivity;
import ru.synotor.mobile.settings.SettingsFragment;
import ru.synotor.mobile.settings.SettingsHolder;
import ru.synotor.mobile.standin.AppRun;

import java.util.function.Function;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings sub-screens of the mobile-settings tab and the app's own settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends DeviceTabs {

    /**
     * JUnit makes a new test instance for each test, so root is null at the start of every test
     * and the tab is opened once at most per test.
     */
    SettingsFragment root;

    /** Opens a sub-screen from the mobile-settings tab (Android pauses the device screen meanwhile). */
    SettingsFragment subScreen(Function<SettingsFragment, Preference> entry, int mode) throws Exception {
        // Only the first sub-screen of a test opens the mobile-settings tab; the sub-screens after
        // it reuse the same root.
        if (root == null)
            root = mobileSettings();
        entry.apply(root).performClick();
        // The device screen is paused by hand, as Android would do once the new screen covers it,
        // and back resumes it in the same way.
        getInstrumentation().callActivityOnPause(device);
        SettingsActivity screen = AppRun.launch(device);
        // The screen mode shows which sub-screen was opened, so a wrong entry fails the test here.
        assertEquals(mode, screen.fragment.screenMode);
        return screen.fragment;
    }

    void back(SettingsFragment screen) {
        screen.getActivity().finish();
        getInstrumentation().callActivityOnResume(device);
    }

    @Test
    public void zonesSensorsAndParametersSetOnTheirScreensAreSavedWithTheMobileSettings() throws Exception {
        SettingsFragment zones = subScreen(r -> r.tempControlPref, SettingsFragment.SCREEN_TEMPCONTROL);
        choose(zones.section1ModePref, "2");
        enter(zones.section1Min, "-25");
        enter(zones.section1Max, "-15");
        enter(zones.section1Dopusk, "0.3");
        back(zones);
        SettingsFragment sensors = subScreen(r -> r.sensControlPref, SettingsFragment.SCREEN_SENSCONTROL);
        choose(sensors.sens3ModePref, "1");
        enter(sensors.sens3Dopusk, "2.5");
        back(sensors);
        SettingsFragment params = subScreen(r -> r.paramsListPref, SettingsFragment.SCREEN_PARAMS_LIST);
        // One click flips this switch, so the saved value is expected to be false.
        params.findPreference("settings_mt_enable").performClick();
        back(params);
        assertEquals(View.VISIBLE, device.mobsettings_fab.getVisibility());
        device.mobsettings_fab.performClick();
        // The FAB saves the edited settings and finishes the device screen, so this waits until
        // the screen is finishing.
        assertTrue(AppRun.waitFor(device::isFinishing, 10000));
        SettingsHolder saved = new SettingsHolder();
        // The saved settings are kept as Base64 in the default preferences, so they are decoded
        // and loaded into a new holder to check them.
        saved.load(Base64.decode(PreferenceManager.getDefaultSharedPreferences(device).getString("local_settings_cache", ""), Base64.DEFAULT));
        assertEquals(2, saved.getInt("settings_tempcontrol_section1mode"));
        assertEquals(-25.0, (Double) saved.get("settings_tempcontrol_section1min"), 0.01);
        assertEquals(-15.0, (Double) saved.get("settings_tempcontrol_section1max"), 0.01);
        assertEquals(0.3, (Double) saved.get("settings_tempcontrol_section1dopusk"), 0.01);
        assertEquals(1, saved.getInt("settings_senscontrol3mode"));
        assertEquals(2.5, (Double) saved.get("settings_senscontrol3dopusk"), 0.01);
        assertFalse(saved.getBool("settings_mt_enable"));
    }

    @Test
    public void zoneLimitThatIsNoNumberOrAboveTheMaximumIsRefused() throws Exception {
        SettingsFragment zones = subScreen(r -> r.tempControlPref, SettingsFragment.SCREEN_TEMPCONTROL);
        choose(zones.section1ModePref, "2");
        // "-2O" ends in a letter O rather than a zero, so it is refused as not a number.
        toastAfter(() -> enter(zones.section1Min, "-2O"), "Не числовое значение!");
        toastAfter(() -> enter(zones.section1Min, "10"), "Минимальное значение не может быть больше максимального!");
        // Both entries were refused, so the edited minimum still holds the value it had before
        // them.
        assertEquals(-3.0, (Double) Settings.holder_edit.get("settings_tempcontrol_section1min"), 0.01);
    }

    @Test
    public void appSettingsAreStored() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        LocalSettingsActivity screen = AppRun.launch(main);
        SettingsFragment f = screen.fragment;
        // The casts are needed because these fields do not have the ListPreference type.
        choose((ListPreference) f.printModePref, "1");
        choose((ListPreference) f.exportFormatPref, "1");
        choose((ListPreference) f.cleanDaysPref, "7");
        // Clicking the print-date preference both turns it on and shows a dialog.
        f.printDatePref.performClick();
        AppRun.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("1", prefs.getString("settings_print_mode", null));
        // Export format "1" is shown to the user as "PDF".
        assertEquals("PDF", f.exportFormatPref.getSummary().toString());
        assertEquals("7", prefs.getString("settings_clean_days", null));
        assertTrue(prefs.getBoolean("settings_print_date", false));
    }
}
