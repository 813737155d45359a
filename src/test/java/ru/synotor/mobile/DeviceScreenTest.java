/*
 * Tests the device screen from tapping a found device to leaving it. It covers connection and
 * tabs, a sensor paired with the registrator, the link password, link loss, old-firmware notices,
 * and the sound, alert and back controls. Each test starts the app through AppRun and, before the
 * tap, adjusts the registrator from StandIns: switching it off or on, or changing its cfg entries.
 * The static helpers find dialog fields, read the snackbar and status panel, and advance the main
 * looper; DeviceTabs and MainScreenTest reuse answerDialog, settle and snackbar.
 */
package ru.synotor.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.Registrator;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.TypefaceSpan;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stop();
    }

    static SharedPreferences prefs() {
        // The screen keeps the link password and autoconnect_device in this "settings" file, and
        // the tests read both from here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Activity.MODE_PRIVATE);
    }

    static Registrator registrator() {
        // The cast throws ClassCastException if the REGISTRATOR entry is some other type. Tests
        // use the result to change its cfg or switch it off.
        return (Registrator) StandIns.find(StandIns.REGISTRATOR);
    }

    /** Types the text into the field of the dialog shown last and presses its button. */
    static void answerDialog(String text, int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must hold an EditText somewhere in its tree. Otherwise find returns
        // null and setText throws.
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        User.pressDialog(button);
    }

    /**
     * The unchecked cast is guarded by isInstance, so the view returned is always of the requested
     * type.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first: it tests the view itself, then each child in order, returning the first
        // match. A non-group view that doesn't match gives null.
        if (type.isInstance(v))
            return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The text of the snackbar the screen shows, or null. */
    static String snackbar(Activity a) {
        // There is no snackbar_text view while no snackbar is shown, hence the null check.
        TextView t = a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /** Taps the registrator and opens its screen without waiting for its tabs. */
    static DeviceActivity tapRegistrator(MainActivity main) {
        // false taps the device on its own. Passing true, as the pair tests do, marks a device as
        // the first of a pair.
        User.tapDevice(main, StandIns.REGISTRATOR, false);
        // launch returns the activity the tap started. Unlike User.openDevice, nothing waits for
        // the connection, so password and notice tests can inspect the screen while it connects.
        return AppRun.launch(main);
    }

    static boolean asking() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only while the latest dialog is still showing; a dismissed dialog counts as not
        // asking.
        return d != null && d.isShowing();
    }

    /** Lets the screen's animations run to their end. */
    static void settle(int seconds) {
        // Moves the main looper's clock forward by the given seconds and runs every task due in
        // that span. Delayed animations and the long-press timeout fire this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static boolean status(DeviceActivity d, String text) {
        // A status counts only while the info panel is visible and the tab layout gone, so text
        // left in statusText after the tabs appear does not match.
        return d.infoPanel.getVisibility() == View.VISIBLE && d.tl.getVisibility() == View.GONE
                && text.contentEquals(d.statusText.getText());
    }

    @Test
    public void tappingAFoundRegistratorConnectsAndShowsItsTabs() throws Exception {
        DeviceActivity device = User.openDevice(AppRun.start(), StandIns.REGISTRATOR);
        assertEquals("Параметры", device.pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Регистратор", device.pager.getAdapter().getPageTitle(1).toString());
        TextView title = device.findViewById(R.id.name);
        assertEquals("R-1234567", title.getText().toString());
        // The first nine characters, "R-1234567", carry a TypefaceSpan with the text typeface.
        assertEquals(CustomFonts.getTypefaseForText(device), ((Spanned) title.getText()).getSpans(0, 9, TypefaceSpan.class)[0].typeface);
        // The version read from the device is passed on in the intent under "ver" plus the
        // device's MAC address.
        assertEquals("5.8.12", device.getIntent().getStringExtra("ver" + StandIns.REGISTRATOR));
    }

    @Test
    public void aVersionLineComingAfterTheBannerIsWaitedFor() throws Exception {
        MainActivity main = AppRun.start();
        // versionLag holds back the registrator's version line after its banner. The version must
        // still reach the intent.
        registrator().versionLag = 40;
        DeviceActivity device = User.openDevice(main, StandIns.REGISTRATOR);
        assertEquals("5.8.12", device.getIntent().getStringExtra("ver" + StandIns.REGISTRATOR));
    }

    @Test
    public void aPairConnectsTheSecondDeviceAfterTheFirst() throws Exception {
        MainActivity main = AppRun.start();
        MainScreenTest.enterMode(main, "<DEBUG_PASSWORD>");
        User.tapDevice(main, StandIns.SENSOR, true);
        User.tapDevice(main, StandIns.REGISTRATOR, false);
        registrator().setOn(false); // it answers once the sensor's tabs show
        DeviceActivity device = AppRun.launch(main);
        // The sensor connects first, and its tabs show before the registrator is switched back on.
        assertTrue("tabs shown", AppRun.waitFor(() -> device.tl.getVisibility() == View.VISIBLE, 30000));
        User.selectTab(device, device.getString(R.string.debug));
        registrator().setOn(true);
        // The title lists both names, the sensor's first.
        assertEquals("r-7654321\nR-1234567", ((TextView) device.findViewById(R.id.name)).getText().toString());
        // taskSecond gets the registrator's serial once it is read, while taskMain holds the
        // sensor's.
        assertTrue("second device read", AppRun.waitFor(() -> DeviceActivity.taskSecond != null
                && "1234567".equals(DeviceActivity.taskSecond.sn), 30000));
        assertEquals("7654321", DeviceActivity.taskMain.sn);
        // the registrator's metrology tab comes in before the debug tab, and each tab shows its own page
        assertTrue("metrology tab", AppRun.waitFor(() -> device.devicePagerAdapter.needMetrology, 15000));
        User.selectTab(device, device.getString(R.string.metrologic));
        assertTrue(device.devicePagerAdapter.metrologicFragment.getView().isShown());
        User.selectTab(device, device.getString(R.string.debug));
        assertTrue(device.devicePagerAdapter.debugFragment.getView().isShown());
        // Inverted wait: the assertion passes only if needMetrology stays set for the whole 3 s.
        assertFalse("the sensor's data keeps the tab", AppRun.waitFor(() -> !device.devicePagerAdapter.needMetrology, 3000));
    }

    @Test
    public void aWrongLinkPasswordIsAskedForAndTheRightOneIsKept() throws Exception {
        MainActivity main = AppRun.start();
        // With the registrator's link password set to 54321, the screen asks for a password before
        // showing tabs.
        registrator().cfg[CommandGetConfig.CONFIG_BT_PSW_ID] = "54321";
        DeviceActivity device = tapRegistrator(main);
        assertTrue("password asked", AppRun.waitFor(DeviceScreenTest::asking, 10000));
        answerDialog("11111", DialogInterface.BUTTON_POSITIVE);
        // A wrong answer reopens the dialog with a snackbar instead of closing the screen.
        assertTrue("asked again", AppRun.waitFor(DeviceScreenTest::asking, 15000));
        assertEquals("Пароль не верный! Повторите попытку", snackbar(device));
        answerDialog("54321", DialogInterface.BUTTON_POSITIVE);
        // The accepted password is stored under "psw" plus the MAC address.
        assertEquals("54321", prefs().getString("psw" + StandIns.REGISTRATOR, null));
        assertTrue("tabs shown", AppRun.waitFor(() -> device.tl.getVisibility() == View.VISIBLE, 15000));
    }

    @Test
    public void cancellingThePasswordLeavesTheDevice() throws Exception {
        MainActivity main = AppRun.start();
        registrator().cfg[CommandGetConfig.CONFIG_BT_PSW_ID] = "54321";
        DeviceActivity device = tapRegistrator(main);
        assertTrue("password asked", AppRun.waitFor(DeviceScreenTest::asking, 10000));
        User.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling finishes the screen and sets autoconnect_device to an empty string.
        assertTrue(device.isFinishing());
        assertEquals("", prefs().getString("autoconnect_device", null));
    }

    @Test
    public void aLostLinkIsRestoredAndBluetoothOffClosesTheScreen() throws Exception {
        MainActivity main = AppRun.start();
        DeviceActivity device = User.openDevice(main, StandIns.REGISTRATOR);
        registrator().setOn(false);
        // Switching the registrator off mid-session shows the restoring status within 10 s.
        // Switching it on brings the tabs back within 20 s.
        assertTrue("restoring", AppRun.waitFor(() -> status(device, "Восстановление связи..."), 10000));
        registrator().setOn(true);
        assertTrue("restored", AppRun.waitFor(() -> device.tl.getVisibility() == View.VISIBLE, 20000));
        MainScreenTest.bluetooth(main, false);
        // Bluetooth off finishes the screen. Unlike cancelling or backing out, it leaves the
        // device in autoconnect_device.
        assertTrue(device.isFinishing());
        assertEquals("kept for the reconnect", StandIns.REGISTRATOR, prefs().getString("autoconnect_device", null));
    }

    @Test
    public void oldFirmwareShowsTheUpdateNoticeAlsoInDebugMode() throws Exception {
        MainActivity main = AppRun.start();
        // 3.5.0 counts as old. Debug mode does not skip the notice, and the missing-device view
        // shows with it.
        registrator().cfg[CommandGetConfig.CONFIG_VERSION_ID] = "3.5.0";
        MainScreenTest.enterMode(main, "<DEBUG_PASSWORD>");
        DeviceActivity device = tapRegistrator(main);
        String old = device.getString(R.string.old_soft);
        assertTrue("old notice", AppRun.waitFor(() -> status(device, old), 10000));
        assertEquals(View.VISIBLE, device.deviceMissing.getVisibility());
    }

    @Test
    public void firmwareTooOldToTalkToShowsItsNotice() throws Exception {
        MainActivity main = AppRun.start();
        registrator().cfg[CommandGetConfig.CONFIG_VERSION_ID] = "";
        DeviceActivity device = tapRegistrator(main);
        String tooOld = device.getString(R.string.very_old_soft);
        assertTrue("too old notice", AppRun.waitFor(() -> status(device, tooOld), 10000));
    }

    @Test
    public void soundIconMutesAndSilencesAlertsAlertIconWarnsBackKeyStepsBack() throws Exception {
        DeviceActivity device = User.openDevice(AppRun.start(), StandIns.REGISTRATOR);
        // A tap mutes: soundEnabled becomes false and the icon turns to volume off.
        device.soundIcon.performClick();
        assertFalse(prefs().getBoolean("soundEnabled", true));
        assertEquals("cmd_volume_off", ((IconicsDrawable) device.soundIcon.getDrawable()).getIcon().getName());
        // a long press by touch: held past the long-press time, then released
        long down = SystemClock.uptimeMillis();
        // Both events share the same down time, so the DOWN and the later UP form one gesture.
        device.soundIcon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for one second runs past the long-press timeout, so the long click fires before
        // the release.
        settle(1);
        device.soundIcon.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.idle();
        assertFalse("released, it doesn't tap too", prefs().getBoolean("soundEnabled", true));
        // The long press opened a confirmation, and confirming disables notifications. A second
        // long press and confirm re-enable them and turn the sound back on.
        User.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Settings.isNotificationDisabled(device));
        device.soundIcon.performLongClick();
        User.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Settings.isNotificationDisabled(device));
        assertTrue(prefs().getBoolean("soundEnabled", false));
        assertEquals("cmd_volume_high", ((IconicsDrawable) device.soundIcon.getDrawable()).getIcon().getName());
        device.alertIcon.performClick();
        AppRun.idle();
        assertEquals(device.getString(R.string.warning_message), snackbar(device));

        User.selectTab(device, "Регистратор");
        settle(1);
        // The button opens a sheet on the registrator tab; settle lets its animation finish before
        // the check.
        device.findViewById(R.id.registrator_fam).performClick();
        settle(1);
        assertTrue(device.registrator_fam.isSheetVisible());
        // Back closes the open sheet first. The next press returns from tab 1 to tab 0, and only
        // the third finishes the screen, clearing autoconnect_device.
        device.onBackPressed();
        settle(1);
        assertFalse(device.registrator_fam.isSheetVisible());
        assertEquals(1, device.pager.getCurrentItem());
        device.onBackPressed();
        assertEquals(0, device.pager.getCurrentItem());
        device.onBackPressed();
        assertTrue(device.isFinishing());
        assertEquals("", prefs().getString("autoconnect_device", null));
    }
}
