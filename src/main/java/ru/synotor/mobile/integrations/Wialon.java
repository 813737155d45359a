/*
 * Queues telemetry records for one Bluetooth-attached unit in the database table "wialon" and
 * sends them to a monitoring server over a TCP line protocol from a background thread. GPS fixes
 * (through onNewLocation) and JSON parameter snapshots (through update) both go through
 * addToQueue. addToQueue turns them into semicolon-separated records, drops repeats and unchanged
 * parameters, and inserts them under the unit's serial number. The worker thread started by the
 * constructor loops in runSession: it connects and logs in, reads server-pushed text messages
 * until the read times out, and then, once per send period, joins all queued rows into one packet,
 * compressed when that is shorter. It deletes those rows once the server acknowledges their count.
 * Static tables keyed by the Bluetooth device share online state, last acknowledged send time and
 * traffic totals with the rest of the app.
 */
package ru.synotor.mobile.integrations;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.support.v7.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.synotor.mobile.App;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.GPS;
import ru.synotor.mobile.utils.Log;
import ru.synotor.mobile.utils.Utils;

/**
 * Каждому устройству - свой объект типа Wialon.
 * Внутри общается с сервером Wialon
 * Запускается поток, который время от времени отправляет сообщения на сервер мониторинга
 * Объект типа Wialon имеет возможность добавить в очередь на отправку информацию
 * о текущих координатах, значении и смене параметров, смене статуса
 */
public class Wialon implements GPS.GPSListener {



    /**
     * Action of the broadcast sent for each text message the server pushes to the driver; the
     * intent carries the text under "Message" and the device under "device".
     */
    public static final String ACTION_WIALON_MESSAGE = "ru.synotor.mobile.integrations.ACTION_WIALON_MESSAGE";

    //Класс хранит значения из глобальных настроек используемых объектом wialon
    public SharedPreferences prefs;
    /**
     * Used as the login ID and as the key of this unit's rows in the queue table, so instances
     * with the same serial number read, send and delete the same rows.
     */
    public String serialNumber = null;   //серийник логического блока к которому привязан объект
    /**
     * Assigned only in startThread and never reset to null in this class, so an instance runs its
     * worker at most once, even after stop.
     */
    public Thread workerThread = null; //поток в котором все происходит
    /**
     * Set true when runSession begins and cleared only by stop; the worker checks it between
     * steps, so stopping takes effect after the current sleep, read or send.
     */
    public boolean running = false;
    //контекст, переданный в конструктор
    public Context context = null;

    //время последней отправки пакета на сервер
    public long lastSendTime = 0;

    //последнее значение параметров которое было отправлено
    public HashMap<String, String> lastParams = null;

    //последнее сформированное сообщение с параметрами
    public String lastSentMessage = "";

    //время последней записи, добавленной в очередь
    public long lastQueueTime = 0;

    /**
     * Tag written into the debug log: out for bytes sent, in for lines received, comment for
     * events.
     */
    public enum LogKind {out, in, comment}

    /**
     * Resolved once, when the class loads, from the external directory reported by Utils.
     */
    public static String wialon_log_file_name = Utils.getExtDirectory() + "/wialon_log.txt";
    /**
     * Writes nothing unless settings_wialon_log_enable is on. Each call opens the file in append
     * mode and writes a CRLF, the local date, a four-character kind tag and the raw bytes, then
     * closes the file. Any exception is swallowed, so a logging failure never reaches the session
     * code.
     */
    public void WialonLog(LogKind logKind, byte[] data) {
        if (!prefs.getBoolean("settings_wialon_log_enable", false)) return;
        try {
            FileOutputStream fos = new FileOutputStream(wialon_log_file_name, true);
            String prefix = "\r\n" + (new Date()).toString() + " " + (logKind == LogKind.in ? "in  " : logKind == LogKind.out ? "out " : "cmnt") + ": ";
            fos.write(prefix.getBytes());
            fos.write(data);
            fos.close();
        } catch (Exception ignored) {
        }
    }

    //устройство, которому принадлежит объект
    public BluetoothDevice device = null;

    //Last send date
    public static Hashtable<BluetoothDevice, Date> last_send = new Hashtable<BluetoothDevice, Date>();
    /**
     * Returns null until the server has acknowledged a packet for this device; the table is static
     * and shared by all instances.
     */
    public static Date getLastSendDateForSN(BluetoothDevice device) {
        if (!last_send.containsKey(device)) return null;
        return last_send.get(device);
    }

    //Datatraffic counter
    public static Hashtable<BluetoothDevice, Long> traffic_counter = new Hashtable<BluetoothDevice, Long>();
    //Get datatraffic over last session
    public static long getTrafficForSN(BluetoothDevice device) {
        // Sum of all amounts passed to countTraffic for the device, inbound and outbound together,
        // or 0 when nothing was counted.
        if (!traffic_counter.containsKey(device)) return 0;
        return traffic_counter.get(device);
    }

    //Online flag
    public static Hashtable<BluetoothDevice, Boolean> is_online = new Hashtable<BluetoothDevice, Boolean>();
    /**
     * True only between a TCP connect and the next socket drop for the device; it is set right
     * after connecting, before login is checked. Devices never seen report false.
     */
    public static boolean isOnline(BluetoothDevice device) {
        if (!is_online.containsKey(device)) return false;
        return is_online.get(device);
    }

    //Конструтор класса
    public Wialon(String sn, Context c, BluetoothDevice device) {
        // All fields must be set before startThread at the end of the constructor, because
        // runSession reads prefs and serialNumber as soon as the thread runs; creating an instance
        // is enough to start connecting.
        this.device = device;
        serialNumber = sn;
        context = c;
        //достанем все необходимые настройки релевантные классу, из префов
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        //run worker-thread
        startThread(c);
    }

    //запускаем фоновый поток, который общается с wialon'ом и при необходимости запускает/выключает гпс
    public final void startThread(final Context c) {
        //Если поток работает уже -  ничего не делаем, выходим сразу
        if (workerThread != null) return;
        //если еще не работает - создаем поток
        workerThread = new Thread(new Runnable() {
            // Runs on the new thread; the context captured here is the one the worker later casts
            // to Activity when it must start GPS tracking.
            public void run() {
                //что будет запущено в потоке
                runWorker(Wialon.this, c);
            }
        });
        //Стартуем поток
        workerThread.start();
    }

    //тело фонового потока: вся работа - в runSession
    public static void runWorker(Wialon wialon, Context context) {
        // Hands over to the instance's session loop, which returns only after stop has been
        // called.
        wialon.runSession(context);
    }

    //функция для отключения от вислона
    //сбрасывает флаг running, рабочий цикл после этого завершается и закрывает соединение
    public void stop() {
        // Only clears the flag. After the worker notices it, runSession's finally block closes the
        // socket, the GPS listener is removed and a start-work record is queued.
        running = false;
    }

    //функция добавления в очередь на отправку
    //приходят время (UTC), координата и/или json с параметрами устройства
    public void addToQueue(long timeUTC, Location position, JSONObject json) {
        // Builds one record from a fix, a parameter snapshot or both, and inserts it into the
        // queue table. It returns without inserting when both inputs are null, or when the JSON
        // text equals the previous one. It also returns when a fix-only call comes within a second
        // of the last queued record, or when a parameter record ends up empty or equal to the last
        // one built.
        Log.d("Wialon", "" + this.serialNumber + ", addToQueue timeUTC=" + timeUTC + " location =" + ((position == null) ? "null" : position.toString()) + " json =" + ((json != null) ? json.toString() : "null"));
        //если пришла пустышка - ничего не формируем
        if ((position == null) && (json == null)) {
            Log.d("Wialon", this.serialNumber + ", пустышка");
            return;
        } else {
            //запоминаем последний json, повторный не обрабатываем
            if (json != null) {
                //если пришел старый json - тупо выходим
                if (json.toString().equals(lastJsonMessage)) {
                    // The whole JSON text is compared, so a snapshot with any changed value
                    // passes; the stored text is updated here, before the later checks, even if
                    // the record is then dropped.
                    Log.d("Wialon", this.serialNumber + ", идентичный json");
                    return;
                } else {
                    lastJsonMessage = json.toString();
                }
            }
        }

        //если прошло меньше одной секунды с прошлой записи и нет новых параметров - на выход
        if ((((timeUTC - lastQueueTime) < 1000) && (json == null))) {
            // Example: with the last record queued at 10000 ms, a fix at 10500 ms is dropped here
            // and one at 11000 ms is kept; parameter snapshots skip this check, and lastQueueTime
            // only moves when a record is inserted.
            Log.d("Wialon", this.serialNumber + ",  не включаем в очередь запись по координате ибо она затрет предыдущее сообщение");
            return;
        }
        Log.d("Wialon", this.serialNumber + ", определимся с часами");

        //готовим дату/время в UTC
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The same UTC instant feeds the record's date and time prefix and the ts column; the
        // prefix is added only at the end, so the duplicate checks below compare the body alone.
        calendar.setTimeInMillis(timeUTC);
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Forces a dot as decimal separator in the coordinate formats, so minute values keep a dot
        // under locales that use a comma.
        DecimalFormatSymbols decimalSymbs = new DecimalFormatSymbols(Locale.getDefault());
        decimalSymbs.setDecimalSeparator('.');
        String msg = "";
        Log.d("Wialon", this.serialNumber + ", определились");
        //если нет локации - пишем заглушку, если есть - формируем локацию
        if (position == null) {
            // Seven NA fields, the same count the fix branch writes, so the fields that follow
            // stay in the same positions.
            msg += "NA;"; //LAT
            msg += "NA;"; //LON
            msg += "NA;"; //E/W
            msg += "NA;"; //SPEED
            msg += "NA;"; //CRS
            msg += "NA;"; //ALT
            msg += "NA;"; //SATS
        } else {
            // Coordinates are written as whole degrees followed by decimal minutes, with the
            // hemisphere in its own field. Example: latitude 55.75 gives 55 degrees and 0.75*60 =
            // 45 minutes, so "5545.00000" and "N". Longitude 37.6173 gives "03737.03800" and "E",
            // as longitude degrees are padded to three digits.
            double dLat = Math.abs(position.getLatitude());
            double ddegreesLat = (int) dLat;
            double dminutesLat = (dLat - ddegreesLat) * 60;
            // A latitude of exactly zero is not greater than zero and is tagged S; longitude zero
            // is tagged W the same way.
            String latchar = position.getLatitude() > 0 ? "N" : "S";
            DecimalFormat latDegreesFormat = new DecimalFormat("00", decimalSymbs);
            DecimalFormat latMinutesFormat = new DecimalFormat("00.00000", decimalSymbs);
            String LatSign = "" + latDegreesFormat.format(ddegreesLat) + latMinutesFormat.format(dminutesLat);
            double dLon = Math.abs(position.getLongitude());
            double ddegreesLon = (int) dLon;
            double dminutesLon = (dLon - ddegreesLon) * 60;
            String lonchar = position.getLongitude() > 0 ? "E" : "W";
            DecimalFormat lonDegreesFormat = new DecimalFormat("000", decimalSymbs);
            DecimalFormat lonMinutesFormat = new DecimalFormat("00.00000", decimalSymbs);
            String LonSign = "" + lonDegreesFormat.format(ddegreesLon) + lonMinutesFormat.format(dminutesLon);

            msg += LatSign + ";";
            msg += latchar + ";";
            msg += LonSign + ";";
            msg += lonchar + ";";
            // Location speed is in metres per second and is converted to whole km/h, so 10 m/s is
            // written as 36; a speed or altitude of exactly zero is sent as NA rather than 0.
            msg += (position.getSpeed() == 0) ? ("NA" + ";") : (new DecimalFormat("###").format(position.getSpeed() * 3.6f) + ";"); //скорость в км/ч
            // Course is always sent as NA.
            msg += "NA;";
            msg += (position.getAltitude() == 0) ? ("NA" + ";") : (new DecimalFormat("###").format(position.getAltitude()) + ";");
        }

        // Fixed fields after the position part: four NA values, an empty field and one more NA,
        // after which the parameter list is appended with no separator.
        msg += "NA;"; //IO
        msg += "NA;"; //HDOP
        msg += "NA;"; //DATE
        msg += "NA;"; //TIME

        msg += ";";

        msg += "NA;"; //REQ

        Log.d("Wialon", this.serialNumber + ", сформирована базовая часть сообщения: " + msg);

        // Fix-only records skip this block, including the emptiness and duplicate checks, and are
        // queued with the fixed fields alone.
        if (json != null) {
            Log.d("Wialon", this.serialNumber + ", формируем наши параметры");
            String additionalParams = "";
            // lastParams is null only before this instance's first snapshot, so iqc:1:1 is added
            // once per instance, on its first parameter record.
            if (lastParams == null) {
                lastParams = new HashMap<String, String>();
                additionalParams += "iqc:1:1";
            }
            // Also set only on the first parameter record, so that record starts with
            // iqc:1:1,ics:1:1 before any parameters.
            if (firstMessage) {
                firstMessage = false;
                if (!additionalParams.equals("")) additionalParams += ",";
                additionalParams += "ics:1:1";
            }
            Iterator<String> iter = json.keys();
            //параметры уходят строкой вида "paramCode:paramDataType:paramValue,paramCode:paramDataType:paramValue,..."
            //тип 3 это string

            while (iter.hasNext()) {
                // Keys are upper-cased before filtering and lookup; isReportedParam then drops
                // names that are unknown or never sent.
                String param = iter.next().toUpperCase();
                if (!isReportedParam(param)) continue;
                String value = "";
                // A key whose value cannot be read as a string is skipped without touching
                // lastParams.
                try {value = json.getString(param);} catch (Exception ignored) {continue;}
                // For ADC inputs the matching ERR key decides the value. ERR equal to "0" sends
                // the reading; any other ERR sends -1000 minus the reading's integer part, so a
                // reading of 5.7 gives -1005. A missing ERR key or an unparsable reading leaves
                // -1006.
                if (param.startsWith("ADC")) {
                    value = "-1006"; //по умолчанию, если нет признака ошибки АЦП
                    try {
                        //нет ошибки - передаем значение, иначе код ошибки: -1000 минус значение
                        if (json.getString(param + "ERR").equals("0")) {
                            value = json.getString(param);
                        } else {
                            value = (-1000 - (int) Double.parseDouble(json.getString(param))) + "";
                        }
                    } catch (Exception ignore) {
                    }
                }
                // A parameter goes out only when it is new or differs from the last value seen,
                // compared in its final form, so an unchanged ADC error code is not resent.
                boolean changed = ((!lastParams.containsKey(param)) || (!lastParams.get(param).equals(value)));
                //NO_CONNECT отправляем всегда
                if (param.equals(ParamsAdapter.Params.NO_CONNECT.name())) {
                    changed = true;
                }
                // Stored even when nothing is sent, so the next snapshot is compared against the
                // latest value.
                lastParams.put(param, value);

                if (changed) {
                    int wtype = paramType(param);
                    // valueOf inside toWialonCode cannot fail here, since isReportedParam let
                    // through only BTNAME or a ParamsAdapter.Params name.
                    String wcode = toWialonCode(param);
                    if (!additionalParams.equals("")) additionalParams += ",";
                    // Type 3 values have ':', ',', ';' and '|' replaced by '_'. These characters
                    // separate an entry's parts, the entries, the record's fields and the records
                    // in a packet, so leaving them in would shift parsing.
                    if (wtype == 3) {
                        additionalParams += wcode + ":" + wtype + ":" + value.replace(":", "_").replace(",", "_").replace(";", "_").replace("|", "_");
                    } else {
                        additionalParams += wcode + ":" + wtype + ":" + value;
                    }
                }
            }
            Log.d("Wialon", this.serialNumber + ", сформировали: " + additionalParams);
            msg += additionalParams;

            //пустое сообщение не отправляем
            if (msg.equals("NA;NA;NA;NA;NA;NA;NA;NA;NA;NA;NA;;NA;")) {
                Log.d("Wialon", this.serialNumber + ", пустое сообщение не отправляем");
                return;
            } else if (this.lastSentMessage.equals(msg)) {
                //если сообщение полностью идентично предыдущему - выходим. оно не нужно
                Log.d("Wialon", this.serialNumber + ", идентичное предыдущему сообщению не отправляем");
                // lastSentMessage holds the body without date and time, so the same body at a
                // later time is also dropped; only parameter records update it.
                return;
            } else {
                lastSentMessage = msg;
            }
        }

        //все что выше записываем в очередь в бд
        this.lastQueueTime = timeUTC;
        // The record takes the form date;time;body, as ddMMyy and HHmmss in UTC; lastQueueTime has
        // just moved to this record's time.
        msg = dateFormat.format(calendar.getTime()) + ";" + timeFormat.format(calendar.getTime()) + ";" + msg;
        Log.d("Wialon", "addToQueue msg: " + msg);

        //добавим в бд сообщение, привязанное к серийнику
        ContentValues values = new ContentValues();
        values.put("sn", this.serialNumber);
        values.put("ts", Formatting.formatForSqlDate().format(calendar.getTime()));
        values.put("message", msg);
        // runSession later joins every row of this serial into one packet and deletes them by
        // rowid after the server acknowledges them.
        DbOpenHelper.getInstance(context).getDb().insert("wialon", null, values);
    }

    //рантайм для общения с wialon: держит TCP/IP сокет, читает очередь из базы,
    //отправляет на сервер и при подтверждении приема удаляет из базы
    public final void runSession(Context c) {
        // Each pass of the outer loop rereads server and port. The inner loop sleeps five seconds,
        // connects and logs in when needed, and reads pushed messages until the read timeout. It
        // then handles GPS and the periodic send inside the timeout handler. Any exception that
        // escapes, including one thrown during sending, ends the pass; the finally block cleans
        // up, and the loop reconnects while running is still true.
        String msg;
        //Running initial
        running = true;
        while (running) {
            String server = prefs.getString("settings_wialon_server", "193.193.165.165");
            String port = prefs.getString("settings_wialon_port", "20332");
            Cursor cur = null;
            Socket socket = null;
            PrintWriter prwr = null;
            BufferedReader brdr = null;
            try {
                while (running) {
                    //пауза между проверками
                    Thread.sleep(5000);

                    //интеграция выключена - закрываем соединение и ждем дальше
                    if (!prefs.getBoolean("settings_wialon_enable", false)) {
                        // While the integration is disabled the connection is dropped and the
                        // setting is polled every five seconds, so enabling it later reconnects
                        // without a new worker.
                        if (socket != null) {
                            if (socket.isConnected()) {
                                socket.close();
                            }
                            is_online.put(device, false);
                            socket = null;
                        }
                        continue;
                    }

                    //изменились сервер или порт в настройках - закрываем старое соединение
                    if (!server.equals(prefs.getString("settings_wialon_server", "193.193.165.165"))
                            || !port.equals(prefs.getString("settings_wialon_port", "20332"))) {
                        // Server and port are compared with the values read when the pass began;
                        // on a change the socket is closed and the new values are used for the
                        // connect just below.
                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }
                        is_online.put(device, false);
                        socket = null;
                        server = prefs.getString("settings_wialon_server", "193.193.165.165");
                        port = prefs.getString("settings_wialon_port", "20332");
                    }
                    String msgs = "";
                    // если соединение закрыто - откроем не важно почему закрыто
                    if (socket == null) {
                        // Blocks until connected; a failure throws and ends the pass.
                        socket = new Socket(server, Integer.parseInt(port));
                        WialonLog(LogKind.comment, "Connect".getBytes());
                        is_online.put(device, true);
                        // Five-second read timeout: readLine throws SocketTimeoutException when
                        // the server is silent, which is how the message-reading loop below
                        // normally ends.
                        socket.setSoTimeout(1000 * 5);

                        // Text lines go through this autoflush writer, while compressed packets go
                        // to the raw output stream; mixing them works because every println here
                        // is followed by flush, so no text is left buffered.
                        prwr = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), Charset.forName("UTF8"))), true);
                        // Авторизация на сервере
                        brdr = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName("UTF8")));
                        msg = "";
                        // Protocol version, serial number as ID and NA as password, each followed
                        // by ';', then the CRC of that text in hex, wrapped as #L#...\r. println
                        // adds the line end, which is why traffic counts the length plus one.
                        msg = msg + ("2.0") + ";"; //протокол
                        msg = msg + (this.serialNumber) + ";"; //ИД
                        msg = msg + "NA;"; //Пароль
                        msg = msg + crcHex(msg); //CRC
                        msg = "#L#" + msg + "\r";
                        prwr.println(msg);
                        prwr.flush();
                        WialonLog(LogKind.out, msg.getBytes());
                        Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Отправили авторизацию"));
                        countTraffic(device, true, msg.length() + 1);
                        // Only the exact line #AL#1 is accepted; anything else closes the socket,
                        // and the next attempt follows after the next sleep.
                        String response = brdr.readLine();
                        WialonLog(LogKind.in, response.getBytes());
                        countTraffic(device, false, response.length() + 2);
                        if (!response.equals("#AL#1")) { //ответ отличный от #AL#1 - авторизация не прошла: закрываем сокет, в логи это
                            Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Авторизация отклонена"));
                            WialonLog(LogKind.comment, "Auth error, close socket".getBytes());
                            socket.close();
                            if (cur != null) cur.close();
                            is_online.put(device, false);
                            socket = null;
                            continue;
                        } else {
                            Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Авторизация принята"));
                            WialonLog(LogKind.comment, "Auth ok".getBytes());
                        }
                        // Авторизация успешна
                    }
                    // Читаем сообщения с сервера до таймаута
                    try {
                        // Leaves only by an exception; usually that is the read timeout, but any
                        // failure here lands in the same handler, which then goes on with the GPS
                        // and send work.
                        while (true) {
                            String answer = brdr.readLine();
                            countTraffic(device, false, answer.length() + 2);
                            Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Сообщение с сервера: " + answer ));
                            WialonLog(LogKind.in, answer.getBytes());
                            // A pushed text message starts with #M# and ends at the first ';'.
                            // Until a ';' has arrived, further lines are appended without their
                            // line breaks; only the text before ';' is used.
                            if(answer.startsWith("#M#")){
                                String tail = answer.substring(3);
                                while ( !tail.contains(";") ) {
                                    String line = brdr.readLine();
                                    if (line == null) throw new java.io.EOFException(); //сервер закрыл соединение посреди сообщения
                                    tail += line;
                                }
                                String text = tail.substring(0, tail.indexOf(';'));
                                Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Отловили сообщение для водителя: " + text ));
                                WialonLog(LogKind.comment, ("It's messoge for driver: " + text).getBytes());
                                // The reply is #AM#1, a '\r' and the println line end, counted as
                                // 7: five characters, the '\r' and one for the line end.
                                prwr.println("#AM#1" + '\r');
                                prwr.flush();
                                WialonLog(LogKind.out, "#AM#1".getBytes());
                                countTraffic(device, true, 7);
                                Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Отчитались о том, что приняли сообщение"));

                                //рассылаем сообщение для водителя
                                Intent intent = new Intent();
                                //this package and action
                                intent.setAction(ACTION_WIALON_MESSAGE);
                                //add params
                                intent.putExtra("Message", text);
                                intent.putExtra("device", device);
                                // Sent through the application context from App, so receivers
                                // anywhere in the app get the text together with the device it
                                // came from.
                                App.getAppContext().sendBroadcast(intent);
                            }
                        }

                    } catch (Exception ex) {
                        //тут обрабатывается таймаут чтения (см. socket.setSoTimeout выше при создании подключения к сокету)
                        Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Штатный выход по таймауту"));
                        // GPS tracking follows settings_wialon_sendgps on every cycle. When it is
                        // off, tracking is stopped if running; when it is on, tracking is started
                        // and this instance registered as listener. Both steps are skipped once
                        // stop has been called, so a stopping worker does not restart GPS.
                        if (!prefs.getBoolean("settings_wialon_sendgps", false)) {
                            //Выключаем слежение GPS если оно включено
                            if (GPS.isIsTrackingIsStartedNow()) {
                                if (running) {
                                    GPS.stopTracking();
                                    WialonLog(LogKind.comment, "Stop GPS monitoring".getBytes());
                                }
                            }
                        } else {
                            //если настроена посылка координат с этого смартфона
                            //и слежение еще не запущено - запускаем
                            if (!GPS.isIsTrackingIsStartedNow()) {
                                if (running) {
                                    //стартуем геолокацию по настройкам
                                    GPS.startTracking((Activity) c, 10000, 5000, Integer.parseInt(prefs.getString("settings_wialon_accuracylevel", "10")), null);
                                    WialonLog(LogKind.comment, "Start GPS monitoring".getBytes());
                                    //подписываемся на новые координаты
                                    GPS.addListener(this);
                                }
                            }
                        }
                        // Отправляем, если вышло время после посылки прошлого пакета и очередь не пуста
                        if ((this.lastSendTime + Long.parseLong(prefs.getString("settings_wialon_sendperiod", "300000"))) <= GPS.getFineTime()) {
                            // The period is read in milliseconds on every check, 300000 by
                            // default. lastSendTime starts at 0, so the first check after login
                            // sends at once. Example: a last send at 1000000 ms allows the next
                            // one from 1300000 ms on.
                            cur = DbOpenHelper.getInstance(c).getDb().rawQuery("SELECT message, rowid from wialon WHERE sn=?", new String[]{this.serialNumber});
                            int msgcount = 0;
                            long lastRowid = 0;
                            if (cur.getCount() != 0) {
                                // Every queued row of this serial is appended with a trailing '|',
                                // and the highest rowid is kept so that only rows included in this
                                // packet are deleted later.
                                while (cur.moveToNext()) {
                                    msgcount++;
                                    msgs += cur.getString(0) + "|";
                                    lastRowid = Math.max(lastRowid, cur.getLong(1));
                                }
                                cur.close();
                                // The CRC covers the joined text including the last '|'; rows A
                                // and B give #B#A|B| followed by the CRC hex.
                                msgs += crcHex(msgs);
                                String aPacket = "#B#" + msgs;
                                Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Пакет к отправке: " + aPacket));
                                WialonLog(LogKind.comment, ("Packet for compress: " + aPacket).getBytes());
                                byte[] outData = compressMessage(aPacket);
                                // Moved before the server answers, so a rejected or failed packet
                                // is retried only after a full period, with its rows still queued.
                                this.lastSendTime = GPS.getFineTime();
                                // The compressed byte count is compared with the packet's
                                // character count; when compression is not shorter, the packet
                                // goes as a normal text line ending in '\r'.
                                if (outData.length < aPacket.length()) { // Если архив оказался меньше исходной строки
                                    socket.getOutputStream().write(outData);
                                    socket.getOutputStream().flush();
                                    countTraffic(device, true, outData.length);
                                    WialonLog(LogKind.comment, ("Compressed " + outData.length + ", original " + aPacket.length()).getBytes());
                                    WialonLog(LogKind.out, outData);
                                    Log.d("Wialon", this.serialNumber + ", Отправили сжатые данные: " + outData.length + " байт, оригинал несжатый: " + aPacket.length() + " байт");
                                } else {
                                    // Если архив оказался больше исходной строки
                                    prwr.println(aPacket + '\r');
                                    prwr.flush();
                                    WialonLog(LogKind.comment, ("Compressed " + outData.length + ", original " + aPacket.length() + " no need for compression").getBytes());
                                    WialonLog(LogKind.out, (aPacket + '\r').getBytes());
                                    countTraffic(device, true, aPacket.length() + 1);
                                    Log.d("Wialon", this.serialNumber + ", Отправили не сжатые данные: " + (aPacket.length() + 2) + " байт");
                                }
                                //проверяем ответ
                                String response = brdr.readLine();
                                WialonLog(LogKind.in, response.getBytes());
                                countTraffic(device, false, response.length() + 2);
                                if (response.equals("#AB#" + msgcount)) {
                                    //пишем время последнего успешного обмена
                                    //и пишем об этом в лог
                                    last_send.put(device, new Date(GPS.getFineTime()));
                                    Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Данные приняты"));
                                    WialonLog(LogKind.comment, "Data accepted by server".getBytes());
                                    //очищаем очередь (удаляем отправленные записи, добавленные после выборки ждут следующей отправки)
                                    DbOpenHelper.getInstance(c).getDb().execSQL("DELETE FROM wialon WHERE sn=? AND rowid<=?", new Object[]{this.serialNumber, lastRowid});
                                } else { //сервер не принял данные
                                    Log.d("Wialon", String.format("%s, %s", this.serialNumber, "Данные не приняты: " + response));
                                    WialonLog(LogKind.comment, "Error - data not accepted by server".getBytes());
                                }
                            } else {
                                // An empty queue leaves lastSendTime unchanged, so the queue is
                                // checked again on the next cycle.
                                cur.close();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                //ошибка соединения: закрываем сокет и начинаем заново
            } finally {

                // Runs after every pass, normal or failed: it closes the socket, marks the device
                // offline and closes any cursor an exception left open.
                if ((socket != null)) {
                    try {
                        if (!socket.isClosed()) {
                            WialonLog(LogKind.comment, "Close socket".getBytes());
                            socket.close();
                        }
                    } catch (Exception e) {
                    }
                    is_online.put(device, false);
                }
                if (cur != null && !cur.isClosed()) cur.close();

            }


        }
        //работа завершена: убираем лисенер
        GPS.removeListener(this);
        //и регистрируем сообщение о старте работы
        this.registerStartWork();
    }

    //ставит в очередь сообщение об отключении
    public void registerDisconnect(){
        // Queues a record with no position and the single entry IQF_CONNECT:1:0, stamped with the
        // current GPS time. It goes straight into the table, bypassing addToQueue's throttle and
        // duplicate checks, and does nothing while the integration is disabled.
        if (!prefs.getBoolean("settings_wialon_enable", false)) return;
        Log.d("Wialon", this.serialNumber + ", reg disconnect");

        //готовим дату/время в UTC
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(GPS.getFineTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DecimalFormatSymbols decimalSymbs = new DecimalFormatSymbols(Locale.getDefault());
        decimalSymbs.setDecimalSeparator('.');
        //формируем сообщение для виалона
        String msg = "";
        msg += "NA;"; //LAT
        msg += "NA;"; //LON
        msg += "NA;"; //E/W
        msg += "NA;"; //SPEED
        msg += "NA;"; //CRS
        msg += "NA;"; //ALT
        msg += "NA;"; //SATS
        msg += "NA;"; //IO
        msg += "NA;"; //HDOP
        msg += "NA;"; //DATE
        msg += "NA;"; //TIME
        msg += ";";
        msg += "NA;"; //REQ
        msg += "IQF_CONNECT:1:0";
        msg = dateFormat.format(calendar.getTime()) + ";" + timeFormat.format(calendar.getTime()) + ";" + msg;
        Log.d("Wialon", "addToQueue msg: " + msg);
        //добавим в бд сообщение, привязанное к серийнику
        ContentValues values = new ContentValues();
        values.put("sn", this.serialNumber);
        values.put("ts", Formatting.formatForSqlDate().format(calendar.getTime()));
        values.put("message", msg);
        DbOpenHelper.getInstance(context).getDb().insert("wialon", null, values);
    }

    //ставит в очередь сообщение о старте работы
    public final void registerStartWork(){
        // Same layout as registerDisconnect, with the entries iqs:1:0,iqc:1:0. runSession calls it
        // after its loop ends, so the record waits in the table for a later packet of this serial.
        if (!prefs.getBoolean("settings_wialon_enable", false)) return;
        Log.d("Wialon", this.serialNumber + ", reg start work");

        //готовим дату/время в UTC
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(GPS.getFineTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        DecimalFormatSymbols decimalSymbs = new DecimalFormatSymbols(Locale.getDefault());
        decimalSymbs.setDecimalSeparator('.');
        //формируем сообщение для виалона
        String msg = "";
        msg += "NA;"; //LAT
        msg += "NA;"; //LON
        msg += "NA;"; //E/W
        msg += "NA;"; //SPEED
        msg += "NA;"; //CRS
        msg += "NA;"; //ALT
        msg += "NA;"; //SATS
        msg += "NA;"; //IO
        msg += "NA;"; //HDOP
        msg += "NA;"; //DATE
        msg += "NA;"; //TIME
        msg += ";";
        msg += "NA;"; //REQ
        msg += "iqs:1:0,iqc:1:0";
        msg = dateFormat.format(calendar.getTime()) + ";" + timeFormat.format(calendar.getTime()) + ";" + msg;
        Log.d("Wialon", "addToQueue msg: " + msg);
        //добавим в бд сообщение, привязанное к серийнику
        ContentValues values = new ContentValues();
        values.put("sn", this.serialNumber);
        values.put("ts", Formatting.formatForSqlDate().format(calendar.getTime()));
        values.put("message", msg);
        DbOpenHelper.getInstance(context).getDb().insert("wialon", null, values);
    }

    //новая координата от GPS - добавляем в очередь
    @Override
    public void onNewLocation(Location location) {
        // Fixes are stamped with GPS.getFineTime rather than the fix's own time and go through the
        // one-second throttle in addToQueue.
        this.addToQueue(GPS.getFineTime(), location, null);
    }

    //новые параметры устройства в виде json - добавляем в очередь
    public void update(String json) {
        // Ignored while the integration is disabled or when the text is not valid JSON; otherwise
        // the snapshot is queued with the current GPS time and no position.
        if (!prefs.getBoolean("settings_wialon_enable", false)) return;
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        this.addToQueue(GPS.getFineTime(), null, jsonObj);
    }


    //код параметра для сообщения виалону
    public final String toWialonCode(String key) {
        // BTNAME is matched as plain text before the enum lookup. valueOf throws
        // IllegalArgumentException for any string that is not a ParamsAdapter.Params name, and
        // constants without a case, such as ACTUALITY, get "?".
        if (key.equals("BTNAME")) return "btn";
        switch (ParamsAdapter.Params.valueOf(key)) {
            case NO_CONNECT:
                return "ncn";
            case REFTYPE:
                return "rtp";
            case DEVTYPE:
                return  "dtp";
            case VRN:
                return  "vrn";
            case ALCOUNT:
                return  "alc";
            case AL1:
                return  "al1";
            case AL2:
                return  "al2";
            case AL3:
                return  "al3";
            case AL4:
                return  "al4";
            case AL5:
                return  "al5";
            case AL6:
                return  "al6";
            case MT:
                return  "t1";
            case SP:
                return  "sp1";
            case T2:
                return  "t2";
            case SP2:
                return  "sp2";
            case T3:
                return  "t3";
            case SP3:
                return  "sp3";
            case DR:
                return  "dr1";
            case DR2:
                return  "dr2";
            case DR3:
                return  "dr3";
            case AFZT:
                return  "afz";
            case RPM:
                return  "rpm";
            case CONF:
                return  "cnf1";
            case CONF2:
                return  "cnf2";
            case CONF3:
                return  "cnf3";
            case STATE:
                return  "st1";
            case STATE2:
                return  "st2";
            case STATE3:
                return  "st3";
            case BATV:
                return  "btv";
            case BATA:
                return  "bta";
            case AMBT:
                return  "amb";
            case HM:
                return  "hm";
            case HME:
                return  "hme";
            case HMT:
                return  "hmt";
            case TRSN:
                return  "tsn";
            case REFSN:
                return  "rsn";
            case SN:
                return  "sn";
            case VER:
                return  "v";
            case IN:
                return  "in";
            case TEMP_PROBE:
                return  "tpb";
            case IN1:
                return  "i1";
            case IN2:
                return  "i2";
            case ADC1:
                return  "ad1";
            case ADC2:
                return  "ad2";
            case ADC3:
                return  "ad3";
            case ADC4:
                return  "ad4";
            case ADC5:
                return  "ad5";
            case ADC6:
                return  "ad6";
            case HS:
                return  "hs";
            case MVER:
                return  "mv";
            case TIME:
                return  "t";
            case UPTIME:
                return  "ut";
            case LIC:
                return  "lic";
        }
        return "?";
    }

    //тип значения параметра для сообщения виалону
    public final int paramType(String key) {
        // 3 - string
        // 2 - double
        // 1 - int
        if ((key.startsWith("ADC") && (key.endsWith("ERR")))) return 1;
        // The result is the type digit placed between code and value. ADC error keys, counters and
        // flags are 1 and measurements are 2. BTNAME, names that are not constants (valueOf throws
        // and the exception is caught) and constants without a case, such as VRN, SN, VER, MVER
        // and TIME, end at 3.
        if (key.equals("BTNAME")) return 3;
        try {
            switch (ParamsAdapter.Params.valueOf(key)) {
                case NO_CONNECT:
                case REFTYPE:
                case DEVTYPE:
                case ALCOUNT:
                case AL1:
                case AL2:
                case AL3:
                case AL4:
                case AL5:
                case AL6:
                    return 1;
                case MT:
                case SP:
                case T2:
                case SP2:
                case T3:
                case SP3:
                    return 2;
                case DR:
                case DR2:
                case DR3:
                    return 1;
                case AFZT:
                case RPM:
                    return 2;
                case CONF:
                case CONF2:
                case CONF3:
                case STATE:
                case STATE2:
                case STATE3:
                    return 1;
                case BATV:
                case BATA:
                case AMBT:
                case HM:
                case HME:
                case HMT:
                    return 2;
                case IN:
                    return 1;
                case TEMP_PROBE:
                    return 2;
                case IN1:
                case IN2:
                    return 1;
                case ADC1:
                case ADC2:
                case ADC3:
                case ADC4:
                case ADC5:
                case ADC6:
                case HS:
                    return 2;
                case UPTIME:
                case LIC:
                    return 1;
            }
        } catch (Exception e) {
        }


        return 3;
    }


    /**
     * Cleared by the first parameter record, so ics:1:1 is added once per instance.
     */
    public boolean firstMessage = true;
    /**
     * JSON text of the last snapshot given to addToQueue, used to drop exact repeats.
     */
    public String lastJsonMessage = "";
    //проверка, отправляется ли параметр на сервер
    public final boolean isReportedParam(String key) {
        // ACTUALITY, TIME, UPTIME and every ADC...ERR key are never sent (the ERR keys are folded
        // into their ADC value instead); BTNAME and any other ParamsAdapter.Params name are sent,
        // and all other keys are ignored.
        if (key.equals(ParamsAdapter.Params.ACTUALITY.name())) return false;
        if (key.equals(ParamsAdapter.Params.TIME.name())) return false;
        if (key.equals(ParamsAdapter.Params.UPTIME.name())) return false;
        if ((key.startsWith("ADC") && (key.endsWith("ERR")))) return false;
        if (key.equals("BTNAME")) return true;
        for (ParamsAdapter.Params par : ParamsAdapter.Params.values()) {
            if (par.name().equals(key)) return true;
        }

        return false;
    }

    //сжатие пакета: 0xFF, длина сжатых данных (2 байта), сжатые данные
    public static byte[] compressMessage(String message) {
        // Appends CRLF and deflates the UTF-8 bytes with a default Deflater, which gives a
        // zlib-wrapped stream. The result is framed as 0xFF, then the compressed length in two
        // bytes, low byte first, then the data. Example: 300 compressed bytes is 0x012C, written
        // as 0x2C 0x01; only the low 16 bits of the length are kept.
        byte[] output = null;
        message += "\r\n";
        byte[] input = message.getBytes(Charset.forName("UTF8"));

        // deflate is called once, so the whole output must fit; twice the input size leaves room
        // for input that does not compress and comes out slightly larger.
        output = new byte[input.length * 2];

        java.util.zip.Deflater compressor = new java.util.zip.Deflater();
        compressor.setInput(input);
        compressor.finish();
        int compressedDataLength = compressor.deflate(output);
        compressor.end();

        // The int is put big-endian, so taking bytes 3 then 2 gives its low 16 bits in
        // little-endian order.
        byte[] out_size_bytes = java.nio.ByteBuffer.allocate(4).putInt(compressedDataLength).array();
        byte[] result_size_bytes = {out_size_bytes[3], out_size_bytes[2]};
        //объединение
        return Utils.concat(new byte[]{(byte) 0xFF}, Utils.concat(result_size_bytes, Arrays.copyOfRange(output, 0, compressedDataLength)));
    }

    public static String crcHex(String message) {
        // Checksum of the UTF-8 bytes as computed by Utils.crc16bytes, with its two bytes swapped,
        // then hex-encoded with spaces removed; used for both the login line and batch packets.
        byte[] srcBytes = message.getBytes(Charset.forName("UTF8"));
        byte[] reverseCRC = Utils.crc16bytes(srcBytes);
        //меняем байты CRC местами
        byte t = reverseCRC[0];
        reverseCRC[0] = reverseCRC[1];
        reverseCRC[1] = t;
        return Utils.bytesToHex(reverseCRC).replace(" ", "");
    }

    //Кэшировать трафик сессии для отладки и мониторинга
    public final void countTraffic(BluetoothDevice device, boolean out, long data) {
        // Adds the amount to the device's running total. The direction flag does not split the
        // total, so inbound and outbound traffic add up together. Callers pass string lengths plus
        // line-end allowances, except for compressed packets, which pass their byte count.
        long session_counter = traffic_counter.containsKey(device) ? traffic_counter.get(device) : 0;
        session_counter += data;
        traffic_counter.put(device, session_counter);
    }
}
