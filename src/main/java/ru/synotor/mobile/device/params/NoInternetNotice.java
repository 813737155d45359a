/*
 * Snackbar posted by SyncTimeTask when the NTP request fails, saying an Internet connection is
 * needed to set the recorder's exact time. It is skipped if the fragment has no DeviceActivity.
 */
package ru.synotor.mobile.device.params;

import android.support.design.widget.Snackbar;

import ru.synotor.mobile.device.DeviceActivity;

public class NoInternetNotice implements Runnable {

    public final SyncTimeTask task;

    public NoInternetNotice(SyncTimeTask _task){
        this.task = _task;
    }

    @Override
    public void run() {
        if(task.fragment.getActivity() instanceof DeviceActivity)Snackbar.make(((DeviceActivity)task.fragment.getActivity()).pager, "Для установки точного времени регистратора приложению необходимо подключение к Интернет", Snackbar.LENGTH_SHORT).show();
    }
}
