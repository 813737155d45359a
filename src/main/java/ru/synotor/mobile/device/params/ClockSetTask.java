/*
 * Background step run after the user confirms: requests the time from a public NTP pool again,
 * sends it to the chosen device as Unix seconds, then posts ClockAdjustedNotice to the UI thread.
 */
package ru.synotor.mobile.device.params;

import java.util.Date;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.SntpClient;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

public class ClockSetTask implements Runnable {

    public final ClockConfirmListener listener;

    public ClockSetTask(ClockConfirmListener _listener){
        listener = _listener;
    }

    @Override
    public void run() {
        SntpClient client = new SntpClient();
        // If this time request fails, nothing is sent and no notice appears.
        if (client.requestTime("0.centos.pool.ntp.org", 500)) {
            Date date = new Date(client.getNtpTime());
            CommandProcessor.runCommand(
                    listener.dialog.device,
                    0x15,
                    -100,
                    null,
                    ExchangeThread.getDevPSW(listener.dialog.task.activity, listener.dialog.device),
                    DeviceActivity.getTask(listener.dialog.device).sn,
                    Utils.getUnixsecs(date));
            // Uses the activity captured by SyncTimeTask, which is still set even if the fragment
            // has since detached.
            listener.dialog.task.activity.runOnUiThread(new ClockAdjustedNotice(this));
        }
    }
}
