/*
 * On the UI thread, closes the polling dialog and, only when the read ended without an exception,
 * calls the fragment's startAsModbus.
 */
package ru.synotor.mobile.device.params.details;

class CompleteRunnable implements Runnable {
    private final AllowManageListener listener;
    private final Exception e;

    CompleteRunnable(AllowManageListener listener,Exception e) {
        this.listener=listener;
        this.e=e;
    }

    @Override
    public void run() {
        listener.dialog.dismiss();
        if (e == null) {
            listener.fragment.startAsModbus(listener.thread,listener.device);
        }
    }
}
