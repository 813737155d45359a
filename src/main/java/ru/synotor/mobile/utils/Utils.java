/*
 * Static helpers shared across the app: CRC-16 checksums over byte arrays, joining bytes and hex
 * dumps, conversions between epoch milliseconds and the database's date strings, the download
 * directory and free space, a Play Services check, and zipping files.
 */
package ru.synotor.mobile.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Общие вспомогательные функции
 */

public class Utils {

    // CRC-16 (полином 0xA001, начальное значение 0): контрольная сумма записей регистратора и пакетов Wialon
    public static int crc16(byte[] data) {
        // Reflected CRC: each byte is XORed into the low bits, then the value shifts right eight
        // times, with 0xA001 XORed in whenever the bit shifted out is 1. An empty array returns 0.
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    // CRC-16 младшим байтом вперед
    public static byte[] crc16bytes(byte[] data) {
        int crc = crc16(data);
        // For crc 0x1234 this gives {0x34, 0x12}.
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Bytes are separated by single spaces, so {0x0A, 0xFF} gives "0A FF"; an empty array
            // gives an empty string.
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static long getUnixsecs(Date date) {
        return date.getTime() / 1000;
    }

    public static String getDbDateFromMills(long mills) {
        // Formats in whatever zone formatForSqlDate sets; the next overload overrides that zone.
        return Formatting.formatForSqlDate().format(new Date(mills));
    }

    public static String getDbDateFromMills(long mills, TimeZone tz) {
        java.text.DateFormat format = Formatting.formatForSqlDate();
        format.setTimeZone(tz);
        return format.format(new Date(mills));
    }

    public static long getMillsFromDbDate(String date) throws ParseException {
        return Formatting.formatForSqlDate().parse(date).getTime();
    }

    // Верхняя граница времени записей: отсекает записи с временем из будущего
    public static String getTSLimit() {
        // The limit is now plus one day, so records stamped up to 24 hours ahead of the phone's
        // clock still pass.
        return getDbDateFromMills(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
    }

    public static String getExtDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The result of mkdirs is ignored because it is also false when the directory already
        // exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static float getMegabytesAvailable(File f) {
        StatFs stat = new StatFs(f.getPath());
        // Bytes usable by the app, divided by 1048576 to give megabytes.
        return stat.getAvailableBytes() / (1024f * 1024f);
    }

    public static int getArrayIndex(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == value) return i;
        }
        // Returns -1 when the value is absent; when the value appears more than once, the first
        // index is returned.
        return -1;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void zip(String[] files, String zipFile) {
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                try (FileInputStream in = new FileInputStream(path)) {
                    // Entries carry only the file name, without its directory.
                    out.putNextEntry(new ZipEntry(new File(path).getName()));
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            // Errors are logged, not rethrown, so a caller cannot tell whether every file reached
            // the zip.
            Log.e("Utils", "zip: " + e.getMessage(), e);
        }
    }
}
