/*
 * Snackbar posted by SyncTimeTask for a recorder whose firmware version compares below 5.1.29,
 * saying the firmware must be updated before exact time can be set.
 */
package ru.synotor.mobile.device.params;

import android.support.design.widget.Snackbar;

import ru.synotor.mobile.device.DeviceActivity;

public class FirmwareUpdateHintNotice implements Runnable {

    public final SyncTimeTask task;

    public FirmwareUpdateHintNotice(SyncTimeTask _task){
        task = _task;
    }

    @Override
    public void run() {
        if(task.fragment.getActivity() instanceof DeviceActivity)Snackbar.make(((DeviceActivity)task.fragment.getActivity()).pager, "Для установки точного времени необходимо обновить ПО регистратора", Snackbar.LENGTH_SHORT).show();
    }
}
