package ru.synotor.mobile.utils.comproc;

public interface CommandWaitListener {
    int hasCommad();
    byte[] getCommand(int logLevel) throws Exception;
    boolean onReadByte(int progress, int indx, Exception error);
    int getCallBackID();
    boolean needAnswer();
    void sendProgress(int callback_type, int progress);
}
