/*
 * Receives progress reports and the completion of an exchange thread's allow-manage read for one
 * device. Each report is posted to the fragment's activity with runOnUiThread. A ProgressRunnable
 * changes the polling dialog's text, and a CompleteRunnable closes the dialog and lets the
 * fragment continue its setup.
 */
package ru.synotor.mobile.device.params.details;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;

import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.ReadAllowManageListener;

class AllowManageListener implements ReadAllowManageListener {
    /**
     * The fields are package-private so that both runnables can reach the fragment, device, dialog
     * and thread they act on.
     */
    final DetailFragment fragment;
    final BluetoothDevice device;
    final AlertDialog dialog;
    final ExchangeThread thread;

    public AllowManageListener(DetailFragment fragment,BluetoothDevice device, final AlertDialog dialog, ExchangeThread thread) {
        this.fragment=fragment;
        this.device = device;
        this.dialog = dialog;
        this.thread=thread;
    }

    @Override
    public int getReftype() {
        return ConfiguratorFragment.getReftype(this.device);
    }

    @Override
    public boolean publishProgress(String message) {
        fragment.getActivity().runOnUiThread(new ProgressRunnable(this,message));
        // Returns true once the update has been posted.
        return true;
    }

    @Override
    public void onReadingComplete(Exception e) {
        fragment.getActivity().runOnUiThread(new CompleteRunnable(this,e));
    }
}
