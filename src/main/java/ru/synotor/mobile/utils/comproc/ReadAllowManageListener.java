/*
 * Receives string progress and a completion call carrying any error, plus getReftype.
 */
package ru.synotor.mobile.utils.comproc;

public interface ReadAllowManageListener {
    boolean publishProgress(String progress);
    void onReadingComplete(Exception error);
    int getReftype();
}
