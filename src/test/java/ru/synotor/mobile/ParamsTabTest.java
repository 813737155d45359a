/*
 * Tests the Params tab of the device screen. start writes the requested mobile settings over the
 * defaults into the local cache, starts the app and looks up the registrator reg. params opens
 * that device and waits until the list is filled. Static fields device and reg carry state between
 * these helpers, the tests and ParamDetailTest, and leave resets them after each test. find, value
 * and tap build a fresh row view per position instead of reading the screen, so they see the
 * adapter's current data. Tests cover decoded values and colors, pinch zoom, alarms, the
 * notification switch, copying the serial, clock setting and stopping refresh.
 */
package ru.synotor.mobile;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.SettingsHolder;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.Registrator;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.standin.net.NetStandIns;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.synotor.mobile.DeviceScreenTest.snackbar;

/** The Params tab: live values, alarms, serial number and clock. */
@RunWith(RobolectricTestRunner.class)
public class ParamsTabTest {
    /**
     * Row labels used by several tests.
     */
    static final String BATTERY = "Напряжение АКБ", TIME = "Время на устройстве";
    /**
     * Shared statically with ParamDetailTest. leave clears device, and start reassigns reg each
     * time.
     */
    static DeviceActivity device;
    static Registrator reg;

    @After
    public void leave() throws Exception {
        device = null;
        // Stops the app after each test, so the next test starts fresh.
        AppRun.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app holding these mobile settings (name, value, …) locally. */
    static MainActivity start(Object... settings) throws Exception {
        SettingsHolder h = new SettingsHolder();
        h.resetToDefault();
        for (int i = 0; i < settings.length; i += 2)
            h.put((String) settings[i], settings[i + 1]);
        // The serialized holder is committed as Base64 before AppRun.start, so it is in place when
        // the app launches.
        prefs().edit().putString("local_settings_cache", Base64.encodeToString(h.serialize(), Base64.DEFAULT)).commit();
        MainActivity main = AppRun.start();
        // reg is looked up only after the app has started.
        reg = (Registrator) StandIns.find(StandIns.REGISTRATOR);
        return main;
    }

    /** Opens the registrator; its Params tab shows a full list. */
    static ListView params(MainActivity main) {
        device = User.openDevice(main, StandIns.REGISTRATOR);
        ListView list = device.devicePagerAdapter.paramsFragment.listView;
        // The time row is used as the sign that the list is complete.
        assertTrue(AppRun.waitFor(() -> find(list, TIME) >= 0, 10000));
        return list;
    }

    /**
     * Each row view is built fresh with a null convertView, and its name text is compared. Returns
     * the first matching position, or -1 if the label is absent.
     */
    static int find(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++)
            if (label.contentEquals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText()))
                return i;
        return -1;
    }

    /** The value of the row with this label, as the list shows it now. */
    static TextView value(ListView list, String label) {
        // The row is built now from the adapter, so its value and color reflect the latest data.
        return list.getAdapter().getView(find(list, label), null, list).findViewById(R.id.val1);
    }

    static void tap(ListView list, String label) {
        int i = find(list, label);
        // Both the position and the id passed are the row index i. idle runs whatever the click
        // posted.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AppRun.idle();
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns every notification the manager currently holds.
        return shadowOf(nm).getAllNotifications();
    }

    /** Two fingers move apart on the view. */
    static void spread(View v) {
        // p[1].id is set to 1 so the two pointers differ, since p[0].id keeps its default of 0.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        // The first event is a one-finger down. The second adds pointer index 1, shifted into the
        // action's index bits, and three moves follow.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int k = 0; k < actions.length; k++) {
            // For k = 0 to 4, pointer 0 goes 300, 200, 100, 0, -100 and pointer 1 goes 400 to 800.
            // The gap grows from 100 to 900.
            c[0].x = 300 - 100 * k;
            c[1].x = 400 + 100 * k;
            c[0].y = c[1].y = 300;
            // Event times step by 20 ms. The pointer count is 1 only for the initial down.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 20 * k, actions[k], k == 0 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void liveValuesAreDecodedForTheUnitAndOutOfLimitOnesRed() throws Exception {
        // A battery minimum of 14.0 V lies above every reading, so the battery row must turn red.
        ListView list = params(start("settings_batv_min", 14.0)); // the stand-in's battery gives 13.4-13.8 V
        assertEquals("Carrier Supra / Maxima", value(list, "Тип рефрижератора").getText().toString());
        assertEquals("Start/Stop", value(list, "Режим работы").getText().toString());
        assertTrue(value(list, "Состояние").getText().toString().matches("Охлаждение|Стоп"));
        assertEquals("-18.0 °C", value(list, "Заданная температура 1").getText().toString());
        assertEquals(Color.BLACK, value(list, "Заданная температура 1").getCurrentTextColor());
        TextView battery = value(list, BATTERY);
        assertTrue(battery.getText().toString().matches("13\\.\\d В"));
        assertEquals(Color.RED, battery.getCurrentTextColor());
        assertTrue(value(list, "Актуальность данных").getText().toString().matches("\\d+ сек назад"));

        spread(list);
        // The zoom is stored in prefs as "scale_factor". A missing value reads as 1, so scale > 1
        // proves the pinch was applied.
        float scale = prefs().getFloat("scale_factor", 1);
        assertTrue(scale > 1);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
        // The name size is 14 sp times the scale, e.g. scale 1.5 with scaledDensity 1 gives 21 px.
        assertEquals(14 * scale * list.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.01);
    }

    @Test
    public void brokenLimitRaisesTheAlarmAndSoDoesALostConnection() throws Exception {
        params(start("settings_batv_min", 14.0, "settings_disconnect_is_problem_enable", true));
        assertTrue(AppRun.waitFor(() -> device.alertIcon.getVisibility() == View.VISIBLE, 10000));
        Notification alarm = notifications().get(0);
        assertEquals("Напряжение АКБ ниже 14.0 В!", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationManager nm = (NotificationManager) device.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm's channel must be registered with the notification manager.
        assertEquals(alarm.getChannelId(), nm.getNotificationChannel(alarm.getChannelId()).getId());
        // The siren must be playing and looping.
        assertTrue(ParamsAdapter.sirenPlayer.isPlaying() && ParamsAdapter.sirenPlayer.isLooping());

        // Clearing notifications first lets the wait below see only the one caused by the
        // disconnect.
        nm.cancelAll();
        reg.setOn(false);
        // The alarm enabled by "settings_disconnect_is_problem_enable" must appear once reg is
        // switched off.
        assertTrue(AppRun.waitFor(() -> !notifications().isEmpty()
                && notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("потеряна!"), 10000));
    }

    @Test
    public void aBrokenLimitWaitsOutTheWarningDelay() throws Exception {
        // With a warning delay of 1, the broken battery limit shows red, but the tests expect no
        // alarm within the waited packets.
        ListView list = params(start("settings_batv_min", 14.0, "settings_warning_delay", 1));
        // The wait's result is ignored. It only lets at least 3 history entries pass, or times out
        // after 10 s.
        AppRun.waitFor(() -> ParamsAdapter.getHistory(device.mainDevice).size() >= 3, 10000);
        assertEquals(Color.RED, value(list, BATTERY).getCurrentTextColor());
        assertNotEquals(View.VISIBLE, device.alertIcon.getVisibility());
        assertTrue(notifications().isEmpty());
        // No siren player has been created at all.
        assertNull(ParamsAdapter.sirenPlayer);
    }

    @Test
    public void noAlarmWhenNotificationsAreOff() throws Exception {
        // The preference is committed before the app starts.
        prefs().edit().putBoolean("settings_no_notifications", true).commit();
        ListView list = params(start("settings_batv_min", 14.0));
        AppRun.waitFor(() -> ParamsAdapter.getHistory(device.mainDevice).size() >= 3, 10000);
        assertEquals(Color.RED, value(list, BATTERY).getCurrentTextColor());
        assertNotEquals(View.VISIBLE, device.alertIcon.getVisibility());
        assertTrue(notifications().isEmpty());
        assertNull(ParamsAdapter.sirenPlayer);
    }

    @Test
    public void tappingTheSerialNumberCopiesIt() throws Exception {
        ListView list = params(start());
        tap(list, "Серийный номер");
        ClipboardManager clipboard = (ClipboardManager) device.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the serial number 1234567.
        assertEquals("1234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Серийный номер скопирован в буфер обмена", snackbar(device));
    }

    @Test
    public void tappingTheTimeSetsTheRegistratorClockToNetworkTime() throws Exception {
        ListView list = params(start());
        assertEquals(-180000, reg.clock); // it runs 3 minutes late
        tap(list, TIME);
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000)); // "set the clock?"
        User.pressDialog(Dialog.BUTTON_POSITIVE);
        // Set means the registrator clock is within 2 s of the phone, and a snackbar has appeared.
        assertTrue(AppRun.waitFor(() -> Math.abs(reg.clock) < 2000 && snackbar(device) != null, 10000));
        assertEquals("Идет корректировка времени", snackbar(device));
        // The displayed time is parsed in UTC. A parse failure returns false, so the poll retries
        // until the row is within 3 s of the current time.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(AppRun.waitFor(() -> {
            try {
                return Math.abs(f.parse(value(list, TIME).getText().toString()).getTime() - System.currentTimeMillis()) < 3000;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    @Test
    public void noClockSettingWithoutInternet() throws Exception {
        ListView list = params(start());
        // Closing NetStandIns.ntp leaves no network time, so tapping the time must give a snackbar
        // instead of the confirmation dialog.
        NetStandIns.ntp.close();
        tap(list, TIME);
        assertTrue(AppRun.waitFor(() -> snackbar(device) != null, 10000));
        assertEquals("Для установки точного времени регистратора приложению необходимо подключение к Интернет", snackbar(device));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void tooOldFirmwareGetsAnUpdateHintInsteadOfTheClockSetting() throws Exception {
        MainActivity main = start();
        // The firmware version is changed before the device is opened, so the config read carries
        // 5.1.28.
        reg.cfg[CommandGetConfig.CONFIG_VERSION_ID] = "5.1.28";
        ListView list = params(main);
        tap(list, TIME);
        assertTrue(AppRun.waitFor(() -> snackbar(device) != null, 10000));
        assertEquals("Для установки точного времени необходимо обновить ПО регистратора", snackbar(device));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void withTwoRegistratorsTappingTheTimeOffersToSetTheSecondOnesClockToo() throws Exception {
        MainActivity main = start();
        User.anotherRegistrator(main);
        User.tapDevice(main, User.ANOTHER_REGISTRATOR, true);
        ListView list = params(main); // the registrator of the other tests is the second device
        // The wait lasts until data has arrived from the second device too.
        assertTrue(AppRun.waitFor(() -> ParamsAdapter.getJson(device.secondDevice) != null, 15000));
        tap(list, TIME);
        // One confirmation dialog is expected per device, so two AlertDialogs must be shown.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count() == 2, 10000));
        User.pressDialog(Dialog.BUTTON_POSITIVE); // the one shown last, for the second device
        assertTrue(AppRun.waitFor(() -> Math.abs(reg.clock) < 2000, 10000));
    }

    @Test
    public void anAlarmOfOneOfTwoDevicesWaitsTheWarningDelayFromItsStart() throws Exception {
        MainActivity main = start("settings_warning_delay", 1);
        ((Registrator) StandIns.find(StandIns.SENSOR)).clock = -2 * 3600000L; // the registrator's clock is right
        User.tapDevice(main, StandIns.SENSOR, true);
        params(main);
        // lastWarningTimes is keyed by device address plus "TIME" and holds when each warning
        // began.
        Hashtable<String, Long> since = device.devicePagerAdapter.paramsFragment.adapter.lastWarningTimes;
        assertTrue(AppRun.waitFor(() -> since.containsKey(StandIns.SENSOR + "TIME") && ParamsAdapter.getJson(device.secondDevice) != null, 15000));
        // The start time is recorded once. After more than two more history entries arrive, it
        // must be unchanged, so later packets do not restart the delay.
        Long start = since.get(StandIns.SENSOR + "TIME");
        int n = ParamsAdapter.getHistory(device.mainDevice).size();
        assertTrue(AppRun.waitFor(() -> ParamsAdapter.getHistory(device.mainDevice).size() > n + 2, 10000));
        assertEquals(start, since.get(StandIns.SENSOR + "TIME"));
    }

    @Test
    public void leavingTheDeviceScreenStopsItsRefresh() throws Exception {
        ListView list = params(start());
        device.onBackPressed();
        // onBackPressed only finishes the screen. pause, stop and destroy are driven by hand so
        // the screen's teardown code actually runs.
        Instrumentation phone = InstrumentationRegistry.getInstrumentation(); // closes the finished screen
        phone.callActivityOnPause(device);
        phone.callActivityOnStop(device);
        phone.callActivityOnDestroy(device);
        // 1.5 s lets any update already in flight settle before counting begins.
        AppRun.waitFor(() -> false, 1500);
        int[] changes = {0};
        // The observer counts data-set change notifications. Any refresh in the next 2.5 s would
        // make the count non-zero.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        AppRun.waitFor(() -> false, 2500);
        assertEquals(0, changes[0]);
    }
}
