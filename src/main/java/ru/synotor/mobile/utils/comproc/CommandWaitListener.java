/*
 * Callback contract: supplies request bytes per command ID, receives each read byte or error, and
 * takes progress.
 */
package ru.synotor.mobile.utils.comproc;

public interface CommandWaitListener {
    int hasCommad();
    byte[] getCommand(int commandID) throws Exception;
    boolean onReadByte(int commandID, int value, Exception error);
    int getCallBackID();
    boolean needAnswer();
    void sendProgress(int callbackID, int progress);
}
