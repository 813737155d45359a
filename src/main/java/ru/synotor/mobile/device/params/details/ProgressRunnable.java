/*
 * Sets the polling dialog's message to a progress text from the allow-manage read; it is run on
 * the UI thread.
 */
package ru.synotor.mobile.device.params.details;

class ProgressRunnable implements Runnable {
    private final AllowManageListener listener;
    private final String message;

    ProgressRunnable(AllowManageListener listener,String message) {
        this.listener=listener;
        this.message=message;
    }

    @Override
    public void run() {
        listener.dialog.setMessage(message);
    }
}
