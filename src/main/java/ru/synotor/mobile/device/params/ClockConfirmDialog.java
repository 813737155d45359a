/*
 * Runs on the UI thread, posted by SyncTimeTask once for each device that passed its checks, and
 * asks whether to set that recorder's clock. Confirming passes this dialog, with its device and
 * task, to ClockConfirmListener.
 */
package ru.synotor.mobile.device.params;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class ClockConfirmDialog implements Runnable {

    public final BluetoothDevice device;
    public final SyncTimeTask task;

    public ClockConfirmDialog(SyncTimeTask _task, BluetoothDevice _device){
        task = _task;
        device = _device;
    }

    @Override
    public void run() {
        if (task.fragment.getActivity() == null) return; // the screen has been left
        // Cancel only closes the dialog, so nothing is sent to the device.
        new AlertDialog.Builder(task.fragment.getActivity())
                .setTitle("Внимание")
                .setMessage("Установить часы регистратора?")
                .setPositiveButton("Да", new ClockConfirmListener(this))
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }
}
