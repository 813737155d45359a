package ru.synotor.mobile;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.Registrator;
import ru.synotor.mobile.standin.bt.StandIns;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What a user does on the screens, shared by the tests. */
public class User {

    /** The MAC of the registrator that anotherRegistrator switches on. */
    public static final String ANOTHER_REGISTRATOR = "00:1A:7D:DA:71:13";

    /** A second registrator is switched on near the phone, and the Devices list is pulled to refresh to find it. */
    public static Registrator anotherRegistrator(MainActivity main) {
        Registrator r = StandIns.registrator("iQFR-2345678", ANOTHER_REGISTRATOR);
        AppRun.waitFor(() -> !BluetoothAdapter.getDefaultAdapter().isDiscovering(), 6000);
        main.needUpdate(); // pull to refresh
        return r;
    }

    /** Taps the found device with this MAC in the Devices list (a long press first for a pair). */
    public static View tapDevice(MainActivity main, String mac, boolean longPress) {
        ListView list = main.findViewById(R.id.listView);
        int[] at = {-1};
        assertTrue("device " + mac + " listed", AppRun.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (mac.equals(((TextView) row.findViewById(R.id.mac)).getText().toString())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000));
        View row = list.getAdapter().getView(at[0], null, list);
        if (longPress)
            list.getOnItemLongClickListener().onItemLongClick(list, row, at[0], at[0]);
        else
            list.performItemClick(row, at[0], at[0]);
        AppRun.idle();
        return row;
    }

    /** Opens the device screen for the device with this MAC and waits until its tabs show. */
    public static DeviceActivity openDevice(MainActivity main, String mac) {
        tapDevice(main, mac, false);
        DeviceActivity device = AppRun.launch(main);
        assertNotNull(device);
        assertTrue("tabs shown", AppRun.waitFor(() -> device.pager.getAdapter() != null
                && device.pager.getAdapter().getCount() > 0 && device.tl.getVisibility() == View.VISIBLE, 30000));
        return device;
    }

    /** Selects the tab with this title on the device screen. */
    public static void selectTab(DeviceActivity device, String title) {
        for (int i = 0; i < device.pager.getAdapter().getCount(); i++)
            if (title.contentEquals(device.pager.getAdapter().getPageTitle(i))) {
                device.tl.getTabAt(i).select();
                AppRun.idle();
                return;
            }
        throw new AssertionError("no tab " + title);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    public static void pressDialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        View button = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        button.performClick();
        AppRun.idle();
    }
}
