/*
 * Handles the confirm button by starting ClockSetTask on a new thread, which keeps the time
 * request and the device command off the UI thread.
 */
package ru.synotor.mobile.device.params;

import android.content.DialogInterface;

public class ClockConfirmListener implements DialogInterface.OnClickListener {

    public final ClockConfirmDialog dialog;

    public ClockConfirmListener(ClockConfirmDialog _dialog){
        dialog = _dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        new Thread(new ClockSetTask(this)).start();
    }
}
