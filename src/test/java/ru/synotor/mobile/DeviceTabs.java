package ru.synotor.mobile;

import android.content.DialogInterface;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.SettingsFragment;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.Registrator;
import ru.synotor.mobile.standin.bt.StandIns;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the device tabs and settings screens share: the app started, the registrator opened on a tab, notices read. */
public abstract class DeviceTabs {
    MainActivity main;
    Registrator reg;
    DeviceActivity device;

    @After
    public void tearDown() throws IOException {
        AppRun.stop();
    }

    MainActivity start() throws IOException {
        main = AppRun.start();
        reg = (Registrator) StandIns.find(StandIns.REGISTRATOR);
        return main;
    }

    /** Starts the app (unless started), lets the registrator be set up, opens it and selects the tab. */
    void open(String tab, Consumer<Registrator> setUp) throws IOException {
        if (main == null)
            start();
        setUp.accept(reg);
        device = User.openDevice(main, StandIns.REGISTRATOR);
        User.selectTab(device, tab);
    }

    /** Opens the registrator's mobile-settings tab and returns its settings screen. */
    SettingsFragment mobileSettings() throws IOException {
        open("Настройки", r -> {});
        return (SettingsFragment) device.devicePagerAdapter.mobsettingsFragment.getChildFragmentManager()
                .findFragmentById(R.id.mobsettings_fragment);
    }

    /** What the preference's dialog does with the value the user gives. */
    static void enter(EditTextPreference p, String value) {
        if (p.callChangeListener(value))
            p.setText(value);
        AppRun.idle();
    }

    static void choose(ListPreference p, String value) {
        if (p.callChangeListener(value))
            p.setValue(value);
        AppRun.idle();
    }

    void enterMode(String password) {
        MainScreenTest.enterMode(main, password);
    }

    /** Types the text into the dialog shown last and presses its OK. */
    static void answer(String text) {
        DeviceScreenTest.answerDialog(text, DialogInterface.BUTTON_POSITIVE);
    }

    /** Runs the action and waits until the app shows a toast whose text matches (others may show meanwhile). */
    static void toastAfter(Runnable action, String regex) {
        ShadowToast.reset();
        action.run();
        assertTrue(regex, AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .anyMatch(t -> String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(t), "text")).matches(regex)), 15000));
    }

    /** Waits until the device screen shows the snackbar; the phone's clock runs meanwhile, so one shown before it times out. */
    void waitForSnackbar(String text) {
        assertTrue(text, AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return RegistratorTabTest.shows(device, text);
        }, 15000));
    }
}
