/*
 * Receives string progress and a completion call carrying any error.
 */
package ru.synotor.mobile.utils.comproc;

public interface ReadPrintConfigsListener {
    boolean publishProgress(String progress);
    void onReadingComplete(Exception error);
}
