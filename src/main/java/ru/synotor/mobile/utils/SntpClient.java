package ru.synotor.mobile.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Простой SNTP клиент (RFC 4330): один запрос по UDP к NTP серверу, время считается с учётом
 * смещения часов и задержки в сети
 */
public class SntpClient {

    public static final String TAG = "SntpClient";
    public static final int NTP_PORT = 123;
    // секунд между 1900 (эпоха NTP) и 1970 (эпоха Unix)
    public static final long OFFSET_1900_TO_1970 = 2208988800L;

    // время NTP в мс на момент получения ответа
    private long ntpTime;

    /**
     * Запрашивает время у сервера
     * @param host имя NTP сервера
     * @param timeoutMs таймаут ожидания ответа, мс
     * @return true, если время получено
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[48];
            // LI = 0, версия 3, режим 3 (клиент)
            buffer[0] = 3 << 3 | 3;

            // T1 - время отправки по часам телефона
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // T4 - время получения, по монотонным часам от момента отправки
            long responseTime = requestTime + (SystemClock.elapsedRealtime() - requestTicks);

            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            // T2 - приём запроса сервером, T3 - отправка ответа сервером
            long receiveTime = readTimeStamp(buffer, 32);
            long transmitTime = readTimeStamp(buffer, 40);
            if (response.getLength() < 48 || (mode != 4 && mode != 5) || stratum == 0 || readTimeStamp(buffer, 24) != requestTime) {
                Log.d(TAG, "Некорректный ответ сервера " + host);
                return false;
            }

            long roundTripTime = (responseTime - requestTime) - (transmitTime - receiveTime);
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            Log.d(TAG, "Задержка " + roundTripTime + " мс, смещение часов " + clockOffset + " мс");

            ntpTime = responseTime + clockOffset;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Не удалось получить время: " + e.getMessage());
            return false;
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    /**
     * Время NTP в мс от 1970 года, полученное последним успешным requestTime
     */
    public long getNtpTime() {
        return ntpTime;
    }

    // читает 64-битную метку времени NTP (секунды и доли секунды от 1900) и переводит в мс от 1970 с округлением
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L + 0x80000000L) / 0x100000000L;
    }

    private static long read32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    // записывает время в мс от 1970 как метку времени NTP
    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
