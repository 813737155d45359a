/*
 * UI-thread step after ClockSetTask sends the clock command: tells the user the recorder's time is
 * being corrected.
 */
package ru.synotor.mobile.device.params;

import android.support.design.widget.Snackbar;

import ru.synotor.mobile.device.DeviceActivity;

public class ClockAdjustedNotice implements Runnable {

    public final ClockSetTask setTask;

    public ClockAdjustedNotice(ClockSetTask _task){
        this.setTask = _task;
    }

    @Override
    public void run() {
        // Reaches the fragment through the chain of tasks; a detached fragment fails the
        // instanceof test, so no snackbar appears.
        if(setTask.listener.dialog.task.fragment.getActivity() instanceof DeviceActivity)Snackbar.make(((DeviceActivity)setTask.listener.dialog.task.fragment.getActivity()).pager, "Идет корректировка времени", Snackbar.LENGTH_SHORT).show();
    }
}
