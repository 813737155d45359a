/*
 * Supplies a minute count, a getPsw string and a FileOutputStream; receives text or byte-count
 * progress and a completion with error and minute value.
 */
package ru.synotor.mobile.utils.comproc;

import java.io.FileOutputStream;

public interface ReadArchiveListener {
    long getMinutes();
    String getPsw();
    boolean publishProgress(String progress);
    boolean publishProgress(int read_butes);
    void onReadingComplete(Exception error, long last_record_minutes);
    FileOutputStream getFs();
}
