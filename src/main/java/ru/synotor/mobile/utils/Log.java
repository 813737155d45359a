/*
 * Thin wrapper over android.util.Log. String.valueOf turns a null message into the text "null",
 * and init logs the app's version name under the tag synotor.
 */
package ru.synotor.mobile.utils;

import ru.synotor.mobile.BuildConfig;

/**
 * Журнал приложения поверх android.util.Log
 */

public class Log {

    private static final String TAG = "synotor";

    public static void init() {
        d(TAG, "Старт приложения, версия " + BuildConfig.VERSION_NAME);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
