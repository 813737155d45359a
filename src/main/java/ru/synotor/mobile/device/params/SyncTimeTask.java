/*
 * Background step started by the fragment's time row. It gets the current time from a public NTP
 * pool and, for each of up to two devices that is a recorder, checks the firmware and posts either
 * an update hint or a confirm dialog to the UI thread. Only a failed NTP request posts the
 * no-internet notice, and it does so once.
 */
package ru.synotor.mobile.device.params;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.SntpClient;

public class SyncTimeTask implements Runnable {

    public final ParamsFragment fragment;
    public final int position;
    public final BluetoothDevice firstDevice;
    public final BluetoothDevice secondDevice;
    public final ParamsAdapter adapter;
    public final Activity activity;

    public SyncTimeTask(ParamsFragment fragment, BluetoothDevice dev1, BluetoothDevice dev2, ParamsAdapter adapter, int position){
        this.fragment = fragment;
        this.firstDevice = dev1;
        this.secondDevice = dev2;
        this.adapter = adapter;
        this.position = position;
        this.activity = fragment.getActivity(); // the screen may be left during the time request
    }

    @Override
    public void run() {
        SntpClient client = new SntpClient();
        if (client.requestTime("0.centos.pool.ntp.org", 500)) {
            Date date = new Date(client.getNtpTime());
            // t=0 takes the first device and t=1 the second, so each qualifying device gets its
            // own hint or dialog.
            for(int t=0; t < 2; t++){
                BluetoothDevice dev = null;
                switch (t){
                    case 0:{
                        dev = firstDevice;
                        break;
                    }
                    case 1:{
                        dev = secondDevice;
                        break;
                    }
                }
                // Skips a missing device, a device with no task in DeviceActivity, or one whose
                // task is not a recorder.
                if(dev == null || DeviceActivity.getTask(dev) == null || !DeviceActivity.getTask(dev).isRegistrator) continue;
                String[] deviceVersion = DeviceActivity.getTask(dev).ver.split("\\.");
                String[] minVersion = new String[]{"5", "1", "29"};
                // Versions are compared as dot-separated parts. For example, "5.1.28" becomes [5,
                // 1, 28] and is compared against [5, 1, 29]; a negative result shows the update
                // hint.
                int versions_compare_result = ConfiguratorFragment.compareVersions(deviceVersion, minVersion);
                if (versions_compare_result < 0) {
                    activity.runOnUiThread(new FirmwareUpdateHintNotice(this));
                } else {
                    java.text.DateFormat sdf = Formatting.formatForHumanDate(TimeZone.getTimeZone("UTC"));
                    long time_clock = 0;
                    try {
                        // Parses the clock value this row shows for the device, in UTC. If the
                        // value is missing or cannot be parsed, the device is skipped without a
                        // dialog.
                        time_clock = sdf.parse(adapter.getVal(activity, position, dev)).getTime();
                    } catch (Exception ex) {
                        continue;
                    }
                    long time_local = date.getTime();
                    activity.runOnUiThread(new ClockConfirmDialog(this, dev));
                }
            }
        } else {
            activity.runOnUiThread(new NoInternetNotice(this));
        }
    }
}
