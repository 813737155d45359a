package ru.synotor.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.Consumer;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.Registrator;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.standin.net.NetStandIns;

import static org.junit.Assert.assertTrue;

/** What the tests of the device tabs and settings screens share: the app started, the registrator opened on a tab, notices read. */
public abstract class DeviceTabs {
    MainActivity main;
    Registrator reg;
    DeviceActivity device;

    @After
    public void stopServers() throws IOException {
        NetStandIns.stopServers();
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

    /** Taps the main screen's toolbar five times and gives the mode password. */
    void enterMode(String password) {
        View toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < 5; i++)
            toolbar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppRun.idle();
        answer(password);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types the text into the dialog shown last and presses its OK. */
    static void answer(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), EditText.class).setText(text);
        User.pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The toast the action leads to (the app's threads may show it later). */
    static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        assertTrue("a toast", AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the device screen shows a snackbar with this text. */
    boolean showsSnackbar(String text) {
        return shows(device.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        if (v.getId() == R.id.snackbar_text && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    void waitForSnackbar(String text) {
        assertTrue(text, AppRun.waitFor(() -> showsSnackbar(text), 15000));
    }
}
