/*
 * Builds a receipt of a device's archived readings from the local database and sends it as ESC/POS
 * commands through BtPrinter to the selected printer, or, with only_calc_len, only measures it.
 * print runs on the background thread. It finds the printer, the latest valid record, the vrn
 * filter, the device and sensor info and the column set, then writes a logo, a header and a table
 * with one row per detail interval. The lengths returned by line, image, feed and column commands
 * are summed into len. onPostExecute closes the dialog, shows any error, then passes the length to
 * the listener. The printer object is kept in the static BtPrinter.cur_printer and shared between
 * tasks.
 */
package ru.synotor.mobile.utils.printing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.TimeZone;

import ru.synotor.mobile.R;
import ru.synotor.mobile.archive.stepper.StepperActivity;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.OnTaskCompleted;
import ru.synotor.mobile.utils.Utils;

// Печатает архив устройства за период чеком (ESC/POS через BtPrinter); с only_calc_len только считает длину чека.
// Результат - длина чека в точках принтера, 0 - печатать нечего или ошибка
public class POSPrintTask extends AsyncTask<POSPrintTask.POSPrintTaskParams, String, Integer> {

    /**
     * The caller fills these fields, and print reads them once at its start; context must be an
     * Activity because it is kept for the error toast.
     */
    public static class POSPrintTaskParams {
        public Activity context = null;
        public String sn = null;
        public long last = 0; // если больше 0, то печатаем период длиной last до последней записи
        public long from = 0;
        public long to = 0;
        public int details = 1; // интервал между строками чека, минуты
        public boolean[] print_adc = null; // какие из 9 колонок печатать (6 датчиков и 3 температуры), null - выбрать самим
        public boolean with_last_vrn = true; // печатать только данные последнего госномера
        public boolean only_calc_len = false; // только посчитать длину чека
    }

    public static final int LINE_CHARS = 42; // символов в строке шрифтом B на ленте 58 мм

    public OnTaskCompleted listener;
    public ProgressDialog progressDialog;
    /**
     * Set on the background thread by print or doInBackground and read in onPostExecute; a
     * non-null value together with result 0 produces a toast.
     */
    public String errorMessage = null;

    public Activity activity = null;
    public BtPrinter printer;
    public boolean onlyCalcLen; // только считаем длину
    /**
     * Reset to 0 at the start of each print, then accumulated from every measured or printed
     * command.
     */
    public int len; // длина чека

    public POSPrintTask(OnTaskCompleted listener) {
        this.listener = listener;
    }

    public void setProgress(ProgressDialog dialog) {
        this.progressDialog = dialog;
    }

    // принтер, выбранный в настройках: "0" - сопряжённый Bluetooth-принтер, "1" - встроенный принтер,
    // который терминал показывает как сопряжённое устройство "InnerPrinter"
    public static BtPrinter getPrinter(Context context) {
        // Any value other than "1" uses whatever BtPrinter.getBoundedPrinter returns.
        if (!"1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_print_mode", "0")))
            return BtPrinter.getBoundedPrinter();
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if ("InnerPrinter".equals(device.getName())) {
                // The cached printer is replaced only when its address differs from the matching
                // device; the old one is disconnected first, and a disconnect error is ignored.
                if (BtPrinter.cur_printer == null || !BtPrinter.cur_printer.getDevice().getAddress().equals(device.getAddress())) {
                    try {
                        if (BtPrinter.cur_printer != null) BtPrinter.cur_printer.Disconnect();
                    } catch (IOException e) {
                    }
                    BtPrinter.cur_printer = new BtPrinter(device);
                }
                return BtPrinter.cur_printer;
            }
        }
        // null when no bonded device has that name; CheckPrinters and print both treat null as no
        // printer.
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) progressDialog.show();
    }

    @Override
    public Integer doInBackground(POSPrintTaskParams... params) {
        try {
            // Any exception from print, such as a database, date parsing or printer I/O error,
            // becomes result 0, and its message is kept for the toast.
            return print(params[0]);
        } catch (Exception e) {
            errorMessage = "Ошибка печати: " + e.getMessage();
            return 0;
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A result of 0 without an error message shows no toast.
        if (result == 0 && errorMessage != null && activity != null) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
        if (listener != null) {
            // The listener gets the length as an Integer, 0 on any failure; PrintResultHandler
            // treats any positive value as printed.
            listener.onTaskCompleted(result);
        }
    }

    public final void line(String text) throws IOException {
        // Header lines, vrn lines, date lines and the closing rule all go through here, so their
        // height is counted.
        len += printer.PrintString(text, onlyCalcLen);
    }

    /**
     * Measuring goes through the same sequence of commands as printing, with the flag passed
     * along; only Connect is skipped when measuring.
     */
    public final int print(POSPrintTaskParams params) throws Exception {
        activity = params.context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        onlyCalcLen = params.only_calc_len;
        len = 0;
        printer = getPrinter(activity);
        if (printer == null) {
            errorMessage = "Принтер не найден";
            return 0;
        }

        // время последней записи
        Cursor c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT max(ts) FROM data WHERE  sn = ? AND ts_nvalid = 'false' AND ts<?  AND corrupted = 'false'", new String[]{params.sn, Utils.getTSLimit()});
        String last_ts = c.moveToNext() ? c.getString(0) : null;
        c.close();
        if (last_ts == null) {
            errorMessage = "Нет данных для печати";
            return 0;
        }
        long from = params.from;
        long to = params.to;
        // With last > 0 the period is the last params.last milliseconds ending at the latest
        // record, and the given from and to are ignored; for example, last = 86400000 covers the
        // day before that record.
        if (params.last > 0) {
            to = Utils.getMillsFromDbDate(last_ts);
            from = to - params.last;
        }

        String vrn = null;
        if (params.with_last_vrn) {
            // The vrn of the latest record becomes the row filter; it stays null, and no filter
            // applies, when that column is NULL or when with_last_vrn is false.
            c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT vrn FROM data WHERE ts=? AND sn = ?  AND corrupted = 'false'", new String[]{last_ts, params.sn});
            if (c.moveToNext()) vrn = c.getString(0);
            c.close();
        }

        // владелец, имя устройства, названия и зоны контроля датчиков
        String owner_name = null;
        String btname = null;
        // An empty string means the sensor has no name; have_sensor_names becomes true once any of
        // the six has one.
        String[] sensor_names = new String[]{"", "", "", "", "", ""};
        boolean have_sensor_names = false;
        byte[] sensor_info = null;
        c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT owner_name, btname, sensor_info, sensor_name1, sensor_name2, sensor_name3, sensor_name4, sensor_name5, sensor_name6 FROM devinfo WHERE sn = ?", new String[]{params.sn});
        if (c.moveToNext()) {
            owner_name = c.getString(0);
            btname = c.getString(1);
            // When present, sensor_info packs a 2-bit zone number for each sensor, which
            // outOfControl reads.
            sensor_info = c.isNull(2) ? null : c.getBlob(2);
            for (int i = 0; i < 6; i++) {
                if (!c.isNull(i + 3) && !c.getString(i + 3).equals("")) {
                    sensor_names[i] = c.getString(i + 3);
                    have_sensor_names = true;
                }
            }
        }
        c.close();

        boolean with_date = prefs.getBoolean("settings_print_date", false);
        boolean[] print_adc = params.print_adc;
        if (print_adc == null) { // датчики с названием, иначе со значением в последней записи
            print_adc = new boolean[9];
            c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT adc1,adc2,adc3,adc4,adc5,adc6 FROM data WHERE ts=? AND sn = ?  AND corrupted = 'false'", new String[]{last_ts, params.sn});
            boolean have_row = c.moveToNext();
            for (int i = 0; i < 6; i++) {
                // When any sensor is named, only named sensors are printed; otherwise a sensor is
                // printed when the latest record exists and its value is not 72.3. The three
                // temperature columns stay off in this automatic choice.
                print_adc[i] = have_sensor_names ? !sensor_names[i].equals("") : have_row && c.getDouble(i) != 72.3;
            }
            c.close();
        }
        int count = 0;
        for (boolean b : print_adc) if (b) count++;
        if (with_date) count = Math.min(count, 4); // с датой в строке помещается до 4 колонок
        int[] cols = new int[count];
        // cols holds the 1-based numbers of the set flags in order: 1 to 6 for sensors and 7 to 9
        // for temperatures. The loop stops at count, so with dates the first four are kept; for
        // example, flags 1, 2, 3, 5 and 7 give {1, 2, 3, 5}.
        for (int i = 0, j = 0; j < count; i++) if (print_adc[i]) cols[j++] = i + 1;

        if (vrn != null) {
            // Later code reads the columns by index: 0 ts, 1 to 6 sensors, 7 connect, 8 to 10
            // temperatures, 11 to 16 sensor invalid flags, 17 to 19 set points, 20 vrn. Both
            // period bounds are inclusive, and settings_print_revert puts the newest rows first.
            c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT ts,adc1,adc2,adc3,adc4,adc5,adc6,connect,mt,mt2,mt3,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,sp,sp2,sp3,vrn"
                    + " FROM data WHERE ts>=? AND ts<=?    AND sn = ?    AND vrn=?  AND corrupted = 'false' ORDER BY ts " +
                    (prefs.getBoolean("settings_print_revert", false) ? " DESC" : ""), new String[]{Utils.getDbDateFromMills(from), Utils.getDbDateFromMills(to), params.sn, vrn});
        } else {
            c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT ts,adc1,adc2,adc3,adc4,adc5,adc6,connect,mt,mt2,mt3,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,sp,sp2,sp3,vrn"
                    + " FROM data WHERE ts>=? AND ts<=?    AND sn = ?  AND corrupted = 'false' ORDER BY ts " +
                    (prefs.getBoolean("settings_print_revert", false) ? " DESC" : ""), new String[]{Utils.getDbDateFromMills(from), Utils.getDbDateFromMills(to), params.sn});
        }
        try {
            // A return inside the try still runs the finally block, so the cursor is closed on
            // every exit.
            if (c.getCount() == 0) {
                errorMessage = "Нет данных за выбранный период";
                return 0;
            }
            Format nf = Formatting.formatForTemperature();

            if (!onlyCalcLen) printer.Connect();
            printer.Init(onlyCalcLen);
            printer.SelectCP1251(onlyCalcLen);

            // логотип
            Bitmap logo = Bitmap.createBitmap(384, 48, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(logo);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/exo.otf"));
            paint.setTextSize(36);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(activity.getString(R.string.app_name), 192, 38, paint);
            printer.AlignCenter(onlyCalcLen);
            len += printer.print_image(logo, onlyCalcLen);
            printer.AlignLeft(onlyCalcLen);

            // заголовок
            printer.SelectFontA(onlyCalcLen);
            printer.SelectLineSpacing30(onlyCalcLen);
            // getRawOffset ignores daylight saving, and the integer division drops minutes: +5:30
            // prints GMT+5, and -3:00 prints GMT-3 because the minus comes from the number itself.
            int gmt_offset = TimeZone.getDefault().getRawOffset() / 3600000;
            line("Часовой пояс: GMT" + (gmt_offset > 0 ? "+" : "") + gmt_offset);
            line("Серийный номер: " + params.sn);
            line("Ед. измерения: °C");
            line("Период с: " + Formatting.formatForLocDate().format(new Date(from)));
            line("Период по: " + Formatting.formatForLocDate().format(new Date(to)));
            line("Детализация: " + StepperActivity.get_detalization_str_localized(params.details));
            // The owner and device name lines print by default and are skipped when the database
            // has no value for them.
            if (prefs.getBoolean("settings_print_owner", true) && owner_name != null)
                line("Компания: " + owner_name);
            if (prefs.getBoolean("settings_print_btname", true) && btname != null)
                line("Имя устройства: " + btname);
            if (prefs.getBoolean("settings_print_controlmode", true)) {
                len += printer.LineFeed(onlyCalcLen);
                line("Режим контроля:");
                // Only the selected columns appear, and n > 6 is skipped because temperature
                // columns have no control settings.
                for (int n : cols) {
                    if (n > 6) continue;
                    String mode = prefs.getString("settings_senscontrol" + n + "mode", "0");
                    // Mode "1" is a tolerance around the set point, "2" is a min-max range, and
                    // anything else means no control; the defaults 3, -3 and 3 are the same ones
                    // outOfControl uses.
                    if (mode.equals("1"))
                        line(" Датчик #" + n + ": ± " + nf.format(Double.parseDouble(prefs.getString("settings_senscontrol" + n + "dopusk", "3"))) + " °C от заданной");
                    else if (mode.equals("2"))
                        line(" Датчик #" + n + ": от " + nf.format(Double.parseDouble(prefs.getString("settings_senscontrol" + n + "min", "-3"))) + " °C до " + nf.format(Double.parseDouble(prefs.getString("settings_senscontrol" + n + "max", "3"))) + " °C");
                    else
                        line(" Датчик #" + n + ": контроль отсутствует");
                }
            }
            // The names block is skipped when no sensor has a name, even if the setting is on;
            // temperature columns never have names.
            if (prefs.getBoolean("settings_print_sensname", true) && have_sensor_names) {
                len += printer.LineFeed(onlyCalcLen);
                line("Названия датчиков:");
                for (int n : cols) {
                    if (n <= 6) line(" #" + n + ": " + sensor_names[n - 1]);
                }
            }
            len += printer.LineFeed(onlyCalcLen);

            // таблица
            printer.SelectFontB(onlyCalcLen);
            // With dates, the time column is 12 characters wide; otherwise it is 6, and dates go
            // on separate centred lines instead.
            DateFormat df = with_date ? Formatting.formatForShortDateTime(TimeZone.getDefault()) : Formatting.formatForTime(TimeZone.getDefault());
            int[] widths = new int[count + 1];
            widths[0] = with_date ? 12 : 6;
            String[] head = new String[count + 1];
            String[] texts = new String[count + 1];
            boolean[] underline = new boolean[count + 1];
            head[0] = "Время";
            for (int j = 0; j < count; j++) {
                // Each data column gets an equal share of what remains of the 42-character line,
                // capped at 7: 4 columns with dates give min(7, 30/4 = 7) = 7, and 9 columns
                // without dates give min(7, 36/9) = 4. With count 0 this body never runs, so there
                // is no division by zero.
                widths[j + 1] = Math.min(7, (LINE_CHARS - widths[0]) / count);
                head[j + 1] = cols[j] <= 6 ? "#" + cols[j] : "#." + (cols[j] - 6);
            }
            // When marklines is off, no cell is underlined, whether it is invalid or out of
            // control.
            boolean marklines = prefs.getBoolean("settings_print_marklines", true);
            boolean need_head = true;
            String cur_date = "";
            String last_vrn = null;
            // -10000 differs from any NaN or real set point here, so the first row prints every
            // enabled set point.
            double[] prev_sp = new double[]{-10000, -10000, -10000};
            // Long.MIN_VALUE makes the first row's slot differ from the previous one.
            long last_slot = Long.MIN_VALUE;

            while (c.moveToNext()) {
                Date ts = Formatting.formatForSqlDate().parse(c.getString(0));
                // slot numbers the detail intervals since 1970 in UTC. For example, with details =
                // 60, records at 10:05 and 10:40 UTC share one slot, so only the first of them in
                // query order is printed, which is the latest one when the order is reversed. A
                // details value below 1 is treated as 1.
                long slot = ts.getTime() / (Math.max(params.details, 1) * 60000L);
                if (slot == last_slot) continue; // строка на каждый интервал детализации
                last_slot = slot;

                // String.valueOf turns a NULL vrn into "null", so such rows compare equal to each
                // other. Because last_vrn starts as null, the first row always prints a vrn line.
                String row_vrn = String.valueOf(c.getString(20));
                if (!row_vrn.equals(last_vrn)) {
                    last_vrn = row_vrn;
                    line("Гос.номер ТС: " + row_vrn);
                }
                String date = Formatting.formatForDate(TimeZone.getDefault()).format(ts);
                // When rows carry no date, a centred date line starts each new day and forces the
                // column header to print again.
                if (!with_date && !date.equals(cur_date)) {
                    cur_date = date;
                    len += printer.LineFeed(onlyCalcLen);
                    printer.AlignCenter(onlyCalcLen);
                    line(date);
                    printer.AlignLeft(onlyCalcLen);
                    need_head = true;
                }

                boolean connect = Boolean.parseBoolean(c.getString(7));
                double[] sp = new double[3];
                for (int k = 0; k < 3; k++) {
                    // Set points are read only when connect is true and otherwise become NaN, as
                    // 72.3 does. Double.compare treats two NaNs as equal, so a set point that
                    // stays missing is printed only once.
                    sp[k] = connect ? c.getDouble(17 + k) : Double.NaN;
                    if (sp[k] == 72.3) sp[k] = Double.NaN;
                    if (prefs.getBoolean("settings_print_sp" + (k + 1), true) && Double.compare(sp[k], prev_sp[k]) != 0) {
                        line("Заданная температура " + (k + 1) + ": " + (Double.isNaN(sp[k]) ? "нет данных" : Formatting.formatForSetPoint().format(sp[k]) + "°C"));
                        need_head = true;
                    }
                    // prev_sp is updated even when printing that set point is turned off.
                    prev_sp[k] = sp[k];
                }

                if (need_head) {
                    need_head = false;
                    // The header row passes an all-false underline array.
                    len += printer.PrintColumnsText(head, widths, new boolean[count + 1], onlyCalcLen);
                }

                texts[0] = df.format(ts);
                for (int j = 0; j < count; j++) {
                    int n = cols[j];
                    underline[j + 1] = false;
                    if (n > 6) { // температура рефрижератора
                        // Temperature column n = 7..9 reads cursor index 8..10.
                        double mt = c.getDouble(7 + n - 6);
                        texts[j + 1] = (!connect || mt == 72.3) ? "-" : nf.format(mt);
                        continue;
                    }
                    double value = c.getDouble(n);
                    // The invalid flag of sensor n is at index 10 + n. When it is set, the stored
                    // value selects the text shown instead of a number.
                    if (Boolean.parseBoolean(c.getString(10 + n))) { // не валидный
                        texts[j + 1] = value == 1 ? ">70" : value == 2 ? "<-30" : "ERR";
                        underline[j + 1] = marklines;
                    } else if (value == 72.3) {
                        texts[j + 1] = "-";
                    } else {
                        texts[j + 1] = nf.format(value);
                        // Only valid numeric readings are checked against the control limits.
                        underline[j + 1] = marklines && outOfControl(prefs, n, value, sp, sensor_info);
                    }
                }
                len += printer.PrintColumnsText(texts, widths, underline, onlyCalcLen);
            }

            // окончание чека
            len += printer.LineFeed(onlyCalcLen);
            printer.AlignCenter(onlyCalcLen);
            line("___________________________");
            printer.AlignLeft(onlyCalcLen);
            for (int i = 0; i < 3; i++) len += printer.LineFeed(onlyCalcLen);
            // len now includes the logo, every line and feed, every table row and the closing
            // rule.
            return len;
        } finally {
            c.close();
        }
    }

    // значение датчика n вне заданных в настройках пределов контроля
    public static boolean outOfControl(SharedPreferences prefs, int n, double value, double[] sp, byte[] sensor_info) {
        String mode = prefs.getString("settings_senscontrol" + n + "mode", "0");
        if (mode.equals("1")) { // не дальше допуска от заданной температуры своей зоны
            // The zone stays 1 when sensor_info is missing or too short for this sensor.
            int zone = 1;
            if (sensor_info != null && sensor_info.length > (n - 1) / 4)
                zone = Math.max(1, Math.min(3, (sensor_info[(n - 1) / 4] >> ((n - 1) % 4 * 2)) & 3));
            double dopusk = Double.parseDouble(prefs.getString("settings_senscontrol" + n + "dopusk", "3"));
            // A missing set point (NaN) for the zone never counts as out of control. With a set
            // point of -18 and a tolerance of 3, -21 passes and -21.5 is out.
            return !Double.isNaN(sp[zone - 1]) && Math.abs(value - sp[zone - 1]) > dopusk;
        }
        if (mode.equals("2")) { // от минимума до максимума
            // Both bounds are inclusive: a value equal to min or max counts as within control.
            return value < Double.parseDouble(prefs.getString("settings_senscontrol" + n + "min", "-3"))
                    || value > Double.parseDouble(prefs.getString("settings_senscontrol" + n + "max", "3"));
        }
        // Any other mode, including the default "0", never marks a value.
        return false;
    }
}
