/*
 * Stand-in for the phone around the app (runs here only): puts the device and server stand-ins in
 * place, then starts MainActivity from the launcher intent the way Android does, answering each
 * permission request as a user who allows it (Android restarts nothing itself: the app does).
 */
package ru.synotor.mobile.standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.GPS;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;
import ru.synotor.mobile.utils.printing.BtPrinter;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.widgets.TemperatureWidget;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.standin.net.NetStandIns;

import static org.robolectric.Shadows.shadowOf;

public class AppRun {
    /** The device screens of the run: each one's parameter list refreshes from a timer thread of its own. */
    static final List<DeviceActivity> deviceScreens = new ArrayList<>();

    public static MainActivity start() throws IOException {
        stop();
        Application app = RuntimeEnvironment.getApplication();
        StandIns.install();
        // the phone plays the app's sounds (raw/siren): Robolectric's player needs their length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        NetStandIns.startServers(app, 0);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (true) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            idle();
            ShadowActivity shadow = shadowOf(activity);
            if (activity.findViewById(R.id.pager) != null || activity.isFinishing())
                return activity;
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            intent = shadow.getNextStartedActivity();
            if (intent == null)
                return activity;
        }
    }

    /**
     * Ends the app's run as the end of its process would: its threads and database go, and the
     * statics a new process would not have; the servers stop.
     */
    public static void stop() throws IOException {
        for (DeviceActivity screen : deviceScreens)
            if (screen.devicePagerAdapter != null && screen.devicePagerAdapter.paramsFragment.adapter != null)
                screen.devicePagerAdapter.paramsFragment.adapter.refreshTimer.cancel();
        deviceScreens.clear();
        for (ExchangeThread task : new ExchangeThread[]{DeviceActivity.taskMain, DeviceActivity.taskSecond})
            if (task != null)
                task.reinit();
        DeviceActivity.taskMain = DeviceActivity.taskSecond = null;
        // a thread in its reconnect wait ends the wait at once; once the threads end, the table is empty as in a new process
        if (ExchangeThread.lastConnectTimes != null)
            ExchangeThread.lastConnectTimes.replaceAll((address, time) -> 0L);
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(ExchangeThread.class.getName()))) {
                thread.getKey().interrupt();
                try {
                    thread.getKey().join(3000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        if (ExchangeThread.lastConnectTimes != null)
            ExchangeThread.lastConnectTimes.clear();
        for (CommandBase command : CommandProcessor.commands)
            command.reset();
        if (DbOpenHelper.instance != null)
            DbOpenHelper.instance.close();
        DbOpenHelper.instance = null;
        DbOpenHelper.database = null;
        BtPrinter.cur_printer = null;
        TemperatureWidget.lastJson = null;
        BtPrinter.socket = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppRun.class.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "snackbarManager", null);
        GPS.stopTracking();
        GPS.listeners.clear();
        GPS.setTimeOffset(0);
        GPS.setCurrentLocation(null);
        GPS.setFusedLocationClient(null);
        NetStandIns.stopServers();
    }

    /** Android starting the activity that the given one asked for last (null when it asked for none). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            return null;
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            if (activity instanceof DeviceActivity)
                deviceScreens.add((DeviceActivity) activity);
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the phone does, until the condition holds (the app's threads work meanwhile). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
