package ru.synotor.mobile.device.params.details;

class ProgressRunnable implements Runnable {
    private final AllowManageListener listener;
    private final String message;

    ProgressRunnable(AllowManageListener listener,String mess) {
        this.listener=listener;
        this.message=mess;
    }

    @Override
    public void run() {
        listener.dialog.setMessage(message);
    }
}
