/*
 * Builds a PDF report of one device's recorded temperature readings on a background thread and
 * returns it packed in a zip archive. doInBackground unpacks a single ExportPDFTaskParams and
 * calls exportPdf. exportPdf queries the local SQLite tables for the period, the vehicle number,
 * the device info and the data rows, then lays out header lines and one table row per record with
 * genHeaderLine, genLine, genLineFeed and genLogo, which all advance one shared PrintPosition. In
 * the record loop, checkPageBreak runs after each drawn line to move to the next of three columns
 * or to a new page. The cancelled flag and the progress counters are shared between the background
 * method and the UI-thread callbacks, and a progress dialog is only shown if setProgress was
 * called before execution.
 */
package ru.synotor.mobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.synotor.mobile.R;
import ru.synotor.mobile.archive.stepper.StepperActivity;

/**
 * Takes one ExportPDFTaskParams, publishes String status titles as progress, and yields the zip
 * File, or null when the export failed or was cancelled.
 */
public class ExportPDFTask extends AsyncTask<ExportPDFTask.ExportPDFTaskParams, String, File> {

    /**
     * Called from onPostExecute with the result, which is null on failure or cancellation.
     */
    public OnTaskCompleted listener;
    /**
     * Optional: when it is null, onPreExecute and onProgressUpdate skip all dialog work and the
     * export still runs.
     */
    public ProgressDialog progressDialog;
    /**
     * Assigned in doInBackground from the params; onPostExecute needs it to be non-null to show
     * the error toast.
     */
    public Activity activity = null;
    /**
     * Set to true by the dialog's cancel listener on the UI thread and polled by exportPdf between
     * steps, which then returns null instead of being interrupted.
     */
    public boolean cancelled = false;
    /**
     * Cleared at the start of doInBackground and filled by exportPdf on database or layout
     * failure; onPostExecute shows it when the result is null.
     */
    public String errorMessage = "";

    /**
     * Number of data records handled so far, compared with maxProgress in onProgressUpdate.
     */
    public int progress = 0;
    /**
     * Stays -1 until the row count is known, so the bar's maximum is not set and the spinner
     * switch cannot trigger during the header steps.
     */
    public int maxProgress = -1;

    /**
     * Example: a 13% column is 180 * 13 / 100 = 23.4 units wide. The logo is also centred within
     * this width.
     */
    public int pageWidth = 180; // ширина строки, от которой считаются проценты ширин колонок

    /**
     * genLine and genLineFeed advance y by this amount, and checkPageBreak compares y with the
     * page height minus 40, so the number of lines per column follows from these two values.
     */
    public static float lineHeight = 12; // высота строки в условных пикселях

     /**
      * Input bundle for the task; doInBackground accepts exactly one instance.
      */
     public static class ExportPDFTaskParams {
        public Activity context = null;
        /**
         * Serial number that selects rows in the data and devinfo tables and names the output .pdf
         * and .zip files.
         */
        public String sn = null;
        /**
         * Length of a window in milliseconds; when greater than 0 the queried period becomes the
         * window that ends at the newest valid record, and from and to are used only for the
         * header.
         */
        public long last = 0;
        /**
         * Start of the period in milliseconds, formatted both for the query and for the header
         * line.
         */
        public long from = 0;
        public long to = 0;
        /**
         * Indexes 0–5 select columns adc1–adc6 and indexes 6–8 select mt, mt2 and mt3; null lets
         * exportPdf choose from sensor names or from the newest record.
         */
        public boolean[] print_adc = null; // какие датчики печатать
        /**
         * Takes effect only when a vehicle number was found for the newest record; otherwise every
         * row of the period is printed.
         */
        public boolean with_last_vrn = true; // печатать только данные последнего госномера
    }

    /**
     * Drawing cursor shared by the gen* methods and checkPageBreak: x is the left edge of the
     * current page column and y the top of the next line.
     */
    public class PrintPosition {
        public float x;
        public float y;
        /**
         * Goes 0, 1, 2 on a page; checkPageBreak resets it to 0 and starts a new page once it
         * passes 2.
         */
        public int column = 0; // номер текущей колонки
    }

    public ExportPDFTask(OnTaskCompleted listener) {
        this.listener = listener;
    }

    /**
     * Runs on the UI thread before doInBackground. It resets the shared flags and counters and,
     * when a dialog was supplied, makes it cancellable so that cancelling it only sets cancelled;
     * the background work stops at its next check.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        cancelled = false;
        progress = 0;
        maxProgress = -1;
        if( progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                }
            });
            // Starts as a determinate horizontal bar; onProgressUpdate switches it to a spinner
            // once every record has been processed.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    /**
     * Must be called before execute, otherwise onPreExecute finds no dialog to configure and show.
     */
    public void setProgress(ProgressDialog dialog) {
        this.progressDialog = dialog;
    }

    // делаем заголовок строки
    public void genHeaderLine(Context context, Canvas canvas, PrintPosition position, String title, String value)
    {
        // Draws a label/value pair: the title at the left edge and the value at 47% of pageWidth
        // (84.6 units with 180), both at size 10, left-aligned and not underlined. The typeface is
        // loaded from assets again on every call.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/myriadpro.otf");
        // The one-entry flag array covers both columns through genLine's fallback to element 0.
        genLine(context,canvas,position,
                new float[] {47,53},
                new String[] {title,value},
                new Typeface[]{tf,tf},
                new float[]{10,10},
                new int[]{0,0},
                new boolean[]{false}
        );
    }

    /**
     * Overload that draws every column in black by passing a one-entry colour array to the full
     * genLine.
     */
    public void genLine(Context context, Canvas canvas, PrintPosition position,
                float[] widths, String []lineTexts, Typeface []_tf,
                float []_fonts_size,
                int []_align, boolean []_is_strike_lines)
    {
        genLine(context,canvas,position,
                widths,lineTexts,_tf,
                _fonts_size,
                _align,_is_strike_lines,
                new int[]{Color.BLACK});
    }

    /**
     * Draws one table line at position and then advances y by lineHeight. widths fixes the number
     * of columns; each style array may be shorter, and a column past its end uses element 0, so
     * one-entry arrays style all columns alike. lineTexts needs at least widths.length non-null
     * entries.
     */
    public void genLine(Context context, Canvas canvas, PrintPosition position,
                float[] widths,
                String[] lineTexts, Typeface[] _tf,
                float[] _fonts_size,
                int[] _align, boolean[] _is_strike_lines,
                int[] _text_color)
    {
        float x_pos = 0; // позиция x, где пишем
        for(int col=0;col<widths.length;++col)
        {
            // A fresh Paint per column, so colour, typeface and flags from one column never carry
            // over to the next.
            Paint paint = new Paint();
            if( col > _text_color.length-1 )
                paint.setColor(_text_color[0]);
            else
                paint.setColor(_text_color[col]);

            if( col > _tf.length-1 )
                paint.setTypeface(_tf[0]);
            else
                paint.setTypeface(_tf[col]);

            // A true entry sets UNDERLINE_TEXT_FLAG, whatever the array name says; setFlags
            // replaces any other flags on this Paint.
            if(col > _is_strike_lines.length-1) {
                if (_is_strike_lines[0])
                    paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
            else if(_is_strike_lines[col])
                    paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);

            if( col > _fonts_size.length-1 )
                paint.setTextSize(_fonts_size[0]);
            else
                paint.setTextSize(_fonts_size[col]);
            Rect rect = new Rect();
            // The measured width of the text feeds the centre and right alignment offsets below.
            paint.getTextBounds(lineTexts[col], 0, lineTexts[col].length(), rect);
            // The baseline sits one lineHeight below the line top, raised by the font descent so
            // that descenders stay inside the line.
            float text_height = lineHeight - paint.descent();

            // Column starts add up the widths of earlier columns: with widths {4, 13, 13} and
            // pageWidth 180, columns start at 0, 7.2 and 30.6.
            if(col > 0) {
                x_pos = x_pos + pageWidth * widths[col - 1] / 100;
            }

            //визуальное выравнивание
            int alignment_type = 0;
            if( col > _align.length-1 ) {
                alignment_type = _align[0];
            }
            else {
                alignment_type = _align[col];
            }
            float align_pos = 0;
            // Example: a 13% column is 23.4 units wide, so text 10 units wide is shifted by (23.4
            // - 10) / 2 = 6.7.
            if (alignment_type == 1) { //центрирование
                align_pos = (pageWidth*widths[col]/100 - rect.width()) / 2;
            }
            else if (alignment_type == 2) { // выравнивание по правому краю
                // The offset is the column width minus the text width; text wider than its column
                // gives a negative offset and spills left.
                align_pos = pageWidth*widths[col]/100 - rect.width();
            }

            // position.x adds the offset of the current page column chosen by checkPageBreak to
            // the column start and alignment offset.
            canvas.drawText(lineTexts[col], position.x+x_pos + align_pos, position.y + text_height, paint);
        }

        // Exactly one line is used whatever the column count; texts are never wrapped, so long
        // values overrun their column.
        position.y += lineHeight;
    }

    // перевод строки
    public void genLineFeed(Context context, Canvas canvas, PrintPosition position) {
        // Draws nothing; only y moves down by one lineHeight.
        position.y += lineHeight;
    }

    // генерируем логотип
    public void genLogo(Context context,Canvas canvas,PrintPosition position)
    {
        // Draws the centred logo at position and advances y past it: a two-part word in blue and
        // black, a blue star after it and a subtitle below. All three typefaces are loaded from
        // assets on every call.
        Typeface _tf_star = Typeface.createFromAsset(context.getAssets(), "fonts/optima.ttf");
        Typeface _tf_logo = Typeface.createFromAsset(context.getAssets(), "fonts/exo.otf");
        Typeface _tf_descr = Typeface.createFromAsset(context.getAssets(), "fonts/myriadpro.otf");

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(_tf_logo);
        paint.setTextSize(35);
        Rect rect = new Rect();
        paint.getTextBounds("synoTor", 0, "synoTor".length(), rect);
        // The measured word width at size 35, together with the star width, gives the total width
        // used for centring.
        float iq_width = rect.width();
        float iq_height = rect.height();

        // размеры звезды
        paint.setTypeface(_tf_star);
        paint.getTextBounds("*", 0, "*".length(), rect);
        float star_width = rect.width();
        float star_height = rect.height();

        // размеры подписи
        paint.setTypeface(_tf_descr);
        paint.setTextSize(16);
        // rect now holds the subtitle bounds, and the subtitle's y offset depends on its height,
        // so the later measurement of the first word part goes into rect2 instead.
        paint.getTextBounds("Адаптер-регистратор", 0, "Адаптер-регистратор".length(), rect);
        paint.setTypeface(_tf_logo);

        // Example: with pageWidth 180, a word 100 wide and a star 10 wide, x_pos = (180 - 100 - 1
        // - 10) / 2 = 34.5.
        float x_pos = (pageWidth-iq_width-1-star_width)/2;

        paint.setTextSize(35);
        paint.setARGB(255,122,179,210);
        canvas.drawText("iQ",position.x+x_pos,position.y+iq_height, paint);
        Rect rect2 = new Rect();
        // The measured width of the blue part places the black part right after it on the same
        // baseline.
        paint.getTextBounds("iQ", 0, 2, rect2);

        paint.setColor(Color.BLACK);
        canvas.drawText("Freeze",position.x+x_pos+rect2.width(),position.y+iq_height,paint);

        paint.setTypeface(_tf_star);
        paint.setARGB(255,122,179,210);
        // The star sits 1 unit right of the measured word and is lowered by half its own height
        // less 4.
        canvas.drawText("*",position.x+x_pos+iq_width+1,position.y+iq_height+star_height/2-4,paint);

        paint.setColor(Color.BLACK);
        paint.setTypeface(_tf_descr);
        paint.setTextSize(16);
        // Logo height plus 5 plus the subtitle height; this is both the subtitle baseline and the
        // total y advance of the logo.
        float y_pos = iq_height+(5+rect.height());
        canvas.drawText("Адаптер-регистратор",position.x+x_pos,position.y+y_pos,paint);
        position.y += y_pos;
    }

    // проверяем не нужно ли нам создать страницу
    public final PdfDocument.Page checkPageBreak(PrintedPdfDocument document, PdfDocument.Page page, PrintPosition position) {
        // проверяем, не пора ли переходить на другую колонку

        if( position.y > page.getInfo().getPageHeight()-40 ) {
            // Must be called after a line is drawn, and callers must use the returned page from
            // then on. The line that crosses the limit 40 units above the page bottom has already
            // been drawn; drawing then restarts at the top of the next third of the page.
            position.y = 0;
            // Integer division happens before the cast: a 595-point-wide page gives columns at x =
            // 0, 198 and 396.
            position.x += (float)(page.getInfo().getPageWidth() / 3);
            position.column++;
        }
        // Column 3 means all three columns of the page are used.
        if( position.column > 2 ) {
            // пора создавать страницу
            position.x = 0;
            position.column = 0;
            int cur_page_num = page.getInfo().getPageNumber();
            // The current page is finished before the next is started, because PdfDocument allows
            // only one open page; numbers continue consecutively from the page just finished.
            document.finishPage(page);
            page = document.startPage(cur_page_num + 1);
        }
        return page;
    }

	// Экспортирует данные за указанный период в PDF файл и упаковывает его в zip архив
    // params contains:
    // context - контекст
    // sn - серийный номер
    // last - если больше 0, то экспортируем период длиной last до последней записи
    // from - from date
    // to - to date
    public final File exportPdf(Activity activity, String sn, long last, long from, long to, boolean[] print_adc, boolean with_last_vrn) {
        // Runs on the background thread. In order it resolves the period, the vehicle number, the
        // device info and the printed channels, then queries the rows, lays out the PDF and zips
        // it. It returns the zip file, or null with errorMessage set (several cancellation exits
        // return without setting it).
        File outputFile = null;
        // publishProgress hands the title to onProgressUpdate on the UI thread.
        publishProgress(activity.getString(R.string.prepare_for_export));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Number of adc channels considered: 6 normally, 4 when settings_print_date is on, which
        // also switches the time column to a date-and-time format.
        int lines_count = 6;
        // Formats sensor values and control tolerances throughout the report.
        Format nf = Formatting.formatForTemperature();
        DateFormat df = Formatting.formatForTime(TimeZone.getDefault());

        if (prefs.getBoolean("settings_print_date", false) == true) {
            lines_count = 4;
            df = Formatting.formatForShortDateTime(TimeZone.getDefault());
        }

        // The query bounds come from Utils without a zone argument, while the header strings use
        // the device default zone.
        String from_dt = Utils.getDbDateFromMills(from);
        String to_dt = Utils.getDbDateFromMills(to);
        String from_local_dt = Utils.getDbDateFromMills(from, TimeZone.getDefault());
        String  to_local_dt = Utils.getDbDateFromMills(to, TimeZone.getDefault());

        //если пришел запрос на last, нужно получит значение времени для последнего
        Cursor c;
        Date lastDate = null;
        try {
            // The newest valid, non-corrupted timestamp before Utils.getTSLimit(). An aggregate
            // query returns one row even with no matches, and its NULL value then fails to parse.
            c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT max(ts) FROM data WHERE  sn = ? AND ts_nvalid = 'false' AND ts<?  AND corrupted = 'false'", new String[]{sn, Utils.getTSLimit()});
        } catch (Exception ex) {
            errorMessage = activity.getString(R.string.db_error);
            return null;
        }

        // A cancellation between steps ends the export with this message.
        if (cancelled) {
            errorMessage  = "Экспорт отменен пользователем";
            return null;
        }

        if (c.moveToNext()) {
            try {
                lastDate = Formatting.formatForSqlDate().parse( c.getString(0));
            } catch (Exception e) {
                 // An unparsable or NULL maximum falls back to the current time, so later queries
                 // keyed on lastDate still get a value.
                 lastDate = new Date();
            }
        }
        c.close();

        // Example: last = 86400000 makes the period the 24 hours up to the newest valid record.
        if (last > 0) {  // если нужно для последнего от текущей даты
            to_dt = Utils.getDbDateFromMills(lastDate.getTime() );
            from_dt = Utils.getDbDateFromMills(lastDate.getTime() - last);
        }

        // определяем госномер последней записи
        String vrn = null;
        if (with_last_vrn) {
            try {
                // Reads the vehicle number of the record at lastDate; when no row matches, vrn
                // stays null and the data query below runs without a vrn filter.
                c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT vrn FROM data WHERE ts=? AND sn = ?  AND corrupted = 'false'", new String[]{Utils.getDbDateFromMills(lastDate.getTime()), sn});
            } catch (Exception ex) {
                errorMessage = activity.getString(R.string.db_error);
                return null;
            }
            if (c.moveToNext()) {
                // Set to empty first, so a matching row gives a non-null vrn even if reading the
                // column throws.
                vrn = "";
                try {
                    vrn = c.getString(0);
                } catch (Exception ex) {
                }
            }
            c.close();
        }
        if (cancelled) {
            errorMessage  = "Экспорт отменен пользователем";
            return null;
        }

        //читаем информацию из devinfo, получаем имена датчиков
        String owner_name = null;
        // Six slots, of which only the first lines_count are filled from devinfo.
        String[] sensor_names = new String[]{"", "", "", "", "", ""};
        boolean have_sensor_names = false;
        String btname = null;
        try {
            // Column 0 is the owner, columns 1–6 the sensor names, 7 the sensor_info blob and 8
            // the device name; a failing query is ignored and the defaults are kept.
            c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT owner_name,sensor_name1, sensor_name2, sensor_name3, sensor_name4, sensor_name5, sensor_name6, sensor_info, btname FROM devinfo WHERE sn = ?", new String[]{sn});
        } catch (Exception ex) {
        }


        byte[] sensor_info_bytes = null;
        if (c != null && c.moveToNext() ) {

            if (!c.isNull(0)) {
                owner_name = c.getString(0);
            }

            // A non-null name in any of the first lines_count columns sets have_sensor_names,
            // which enables the names section and name-based channel selection.
            for (int i = 0; i < lines_count; i++) {
                if (!c.isNull(i + 1)) {
                    sensor_names[i] = c.getString(i + 1);
                    have_sensor_names = true;
                }
            }
            if (!c.isNull(7)) {
                sensor_info_bytes = c.getBlob(7);
            }
            if(!c.isNull(8)) {
                btname = c.getString(8);
            }
        }
        c.close();

        //управление
        int[] sensors_control_modes = new int[]{1, 1, 1, 1, 1, 1};
        // Each entry picks which set point (1, 2 or 3) a channel in control mode "1" is compared
        // against; 1 is the default, with four entries in date mode to match lines_count.
        if (prefs.getBoolean("settings_print_date", false) == true) {
            sensors_control_modes = new int[]{1, 1, 1, 1};
        }
        // Two bits per channel, lowest bits first: a first byte of 0xE4 yields modes 0, 1, 2, 3
        // for channels 1–4, and the second byte's two low pairs give channels 5 and 6.
        if (sensor_info_bytes != null) {
            sensors_control_modes[0] = sensor_info_bytes[0] & 0x03;
            sensors_control_modes[1] = (sensor_info_bytes[0] & 0x0C) >> 2;
            sensors_control_modes[2] = (sensor_info_bytes[0] & 0x30) >> 4;
            sensors_control_modes[3] = (sensor_info_bytes[0] & 0xC0) >> 6;

            if (prefs.getBoolean("settings_print_date", false) == false) {
                sensors_control_modes[4] = sensor_info_bytes[1] & 0x03;
                sensors_control_modes[5] = (sensor_info_bytes[1] & 0x0C) >> 2;
            }

            // Masked values lie in 0..3, so the lower clamp turns 0 into 1 and the result is 1, 1,
            // 2, 3 for the example above.
            if (sensors_control_modes[0] < 1) sensors_control_modes[0] = 1;
            else if (sensors_control_modes[0] > 3) sensors_control_modes[0] = 3;

            if (sensors_control_modes[1] < 1) sensors_control_modes[1] = 1;
            else if (sensors_control_modes[1] > 3) sensors_control_modes[1] = 3;

            if (sensors_control_modes[2] < 1) sensors_control_modes[2] = 1;
            else if (sensors_control_modes[2] > 3) sensors_control_modes[2] = 3;

            if (sensors_control_modes[3] < 1) sensors_control_modes[3] = 1;
            else if (sensors_control_modes[3] > 3) sensors_control_modes[3] = 3;

            if (prefs.getBoolean("settings_print_date", false) == false) {
                if (sensors_control_modes[4] < 1) sensors_control_modes[4] = 1;
                else if (sensors_control_modes[4] > 3) sensors_control_modes[4] = 3;

                if (sensors_control_modes[5] < 1) sensors_control_modes[5] = 1;
                else if (sensors_control_modes[5] > 3) sensors_control_modes[5] = 3;
            }
        }

        if (cancelled) {
            errorMessage  = "Экспорт отменен пользователем";
            return null;
        }

        //список АЦП
        if (print_adc == null) {
            // Nine entries matching the column layout; entries 6–8 for mt, mt2 and mt3 are never
            // set here, so they stay off unless the caller supplies them.
            print_adc = new boolean[]{false, false, false, false, false, false, false, false, false};
            // A channel is printed exactly when it has a non-empty name.
            if (have_sensor_names) {
                for (int i = 0; i < lines_count; i++) {
                    if (!sensor_names[i].equals("")) {
                        print_adc[i] = true;
                    } else {
                        print_adc[i] = false;
                    }
                }
            } else {
                Cursor c2;
                try {
                    // Without names, the newest record decides: each of the first lines_count
                    // channels is printed unless its stored value equals 72.3, and if no row
                    // matches, all stay off.
                    c2 = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT adc1,adc2,adc3,adc4,adc5,adc6,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid FROM data WHERE ts=? AND sn = ?  AND corrupted = 'false'", new String[]{Utils.getDbDateFromMills(lastDate.getTime()), sn});
                } catch (Exception ex) {
                    errorMessage = activity.getString(R.string.db_error);
                    return null;
                }

                if (c2.moveToNext()) {
                    for (int i = 0; i < lines_count; i++) {
                        print_adc[i] = true;
                        if (c2.getDouble(c2.getColumnIndex("adc" + (i + 1))) == 72.3) {
                            print_adc[i] = false;
                        }
                    }
                }
                c2.close();
            }

        }

        // In date mode at most four channels are kept, the first four in index order:
        // {T,T,F,T,T,T} clears index 5. That keeps the marker, time and channel columns within the
        // six-entry layout arrays.
        if (prefs.getBoolean("settings_print_date", false) == true) {
            int use_sensor_count = 0;
            for (int i = 0; i < print_adc.length; i++) {
                if (print_adc[i]) {
                    use_sensor_count++;
                }

                if (use_sensor_count > 4) {
                    print_adc[i] = false;
                }
            }
        }

        if (cancelled) {
            errorMessage  = "Экспорт отменен пользователем";
            return null;
        }

        //чтение данных за промежуток
        if (with_last_vrn && vrn != null) { // если печатаем только для последней смены
            // The vrn filter limits rows to the newest record's vehicle number; ORDER BY ts
            // becomes descending when settings_print_revert is on, which also reverses the order
            // in which date and set-point changes are printed.
            try {
                c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT ts,adc1,adc2,adc3,adc4,adc5,adc6,connect,mt,mt2,mt3,ts_nvalid,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,connect,sp,sp2,sp3, sn_ts,vrn_ts, check_ts,vrn"
                        + " FROM data WHERE ts>=? AND ts<=?    AND sn = ?    AND vrn=?  AND corrupted = 'false' ORDER BY ts " +
                        (prefs.getBoolean("settings_print_revert", false) ? " DESC" : ""), new String[]{from_dt, to_dt, sn, vrn});
            } catch (Exception ex) {
                errorMessage = activity.getString(R.string.db_error);
                return null;
            }
        } else {
            try {
                c = DbOpenHelper.getInstance(activity).getDb().rawQuery("SELECT ts,adc1,adc2,adc3,adc4,adc5,adc6,connect,mt,mt2,mt3,ts_nvalid,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,connect,sp,sp2,sp3, sn_ts,vrn_ts, check_ts,vrn"
                        + " FROM data WHERE ts>=? AND ts<=?    AND sn = ?  AND corrupted = 'false' ORDER BY ts " +
                        (prefs.getBoolean("settings_print_revert", false) ? " DESC" : ""), new String[]{from_dt, to_dt, sn});
            } catch (Exception ex) {
                errorMessage = activity.getString(R.string.db_error);
                return null;
            }
        }

        try {
            // Сначала создадим PDF документ
            String pdfPath = Utils.getExtDirectory() + "/" + sn + ".pdf";
            // The PDF is named after the serial number in the external directory, any earlier file
            // is removed, and after packing it is replaced by the zip.
            outputFile = new File(pdfPath);
            if (outputFile.exists()) {
                outputFile.delete();
            }

            // создаем PDF документ

            FileOutputStream out = new FileOutputStream(pdfPath);
            // A4 in colour at 300 dpi with 100-mil (0.1 inch) minimum margins on every side.
            PrintAttributes attr = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(new PrintAttributes.Margins(100, 100, 100, 100))
                    .build();
            PrintedPdfDocument document = new PrintedPdfDocument(activity, attr);

            // Page numbers start at 0; checkPageBreak numbers each new page one higher than the
            // one it finishes.
            PdfDocument.Page page = document.startPage(0);

            // текущие координаты: y сдвигается на каждой новой строке, x - при переходе на новую колонку
            PrintPosition current_position = new PrintPosition();

            Typeface basic_tf = Typeface.createFromAsset(activity.getAssets(), "fonts/arial.ttf");
            Typeface myriadpro_regular_tf = Typeface.createFromAsset(activity.getAssets(), "fonts/myriadpro.otf");
            // Bold style derived from the regular face for section titles, dates and column
            // headings.
            Typeface myriadpro_bold_tf = Typeface.create(myriadpro_regular_tf, Typeface.BOLD);

            String[] line_texts = new String[]{"", "", "", "", "", "", "", ""};
            // Eight columns: marker, time and six channels, totalling 95% of pageWidth (171
            // units).
            float[] widths = new float[]{4, 13, 13, 13, 13, 13, 13, 13}; // проценты ширин
            if (prefs.getBoolean("settings_print_date", false) == true) {
                // Date mode uses six columns: a 39% time column wide enough for date and time,
                // plus four channels.
                widths = new float[]{4, 39, 13, 13, 13, 13};
            }
            // Alignment codes read by genLine: 0 left, 1 centre, 2 right.
            int[] align = new int[]{0, 1, 1, 1, 1, 1, 1, 1}; // выравнивание, 0-слева,1-центр,2-справа
            if (prefs.getBoolean("settings_print_date", false) == true) {
                align = new int[]{0, 1, 1, 1, 1, 1};
            }

            // Reused for every row; each column is reset before its value is written, so flags
            // from the previous row do not leak.
            boolean[] is_strike_through = new boolean[]{false, false, false, false, false, false, false, false};
            if (prefs.getBoolean("settings_print_date", false) == true) {
                is_strike_through = new boolean[]{false, false, false, false, false, false};
            }

            // шрифты колонок
            Typeface[] tf = new Typeface[]{basic_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf};
            if (prefs.getBoolean("settings_print_date", false) == true) {
                tf = new Typeface[]{basic_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf};
            }
			// Also reused per row; the marker column and flagged channel columns turn red.
			int[] text_color = new int[]{Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK}; // цвет для текста

            if (prefs.getBoolean("settings_print_date", false) == true) {
                text_color = new int[]{Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK,Color.BLACK};
            }

            // смещение часового пояса в часах
            TimeZone gmt_time_zone = new GregorianCalendar().getTimeZone();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            // getRawOffset excludes daylight saving time; +10800000 ms gives 3 and the header
            // shows GMT+3.
            int gmt_offset = gmt_time_zone.getRawOffset();

            if( gmt_offset > 0 ) {
                gmt_offset = (int) TimeUnit.HOURS.convert(gmt_offset, TimeUnit.MILLISECONDS);
            }
            else { // инвертируем отрицательные значения
                // Negative offsets are converted as a positive amount and negated: -18000000 ms
                // gives -5, a 19800000 ms offset truncates to 5, and zero is shown as GMT0 with no
                // sign.
                gmt_offset = -(int) TimeUnit.HOURS.convert(-gmt_offset, TimeUnit.MILLISECONDS);
            }

            //логотип
            genLogo(activity, page.getCanvas(), current_position);
            // The logo and header lines are drawn without checkPageBreak calls, so they all go
            // into the first column of page 0.
            genLineFeed(activity, page.getCanvas(), current_position);
            if (cancelled) {
                return null;
            }

            // часовой пояс
            genHeaderLine(activity, page.getCanvas(), current_position, "Часовой пояс:", "GMT" + ((gmt_offset > 0) ? "+" : "") + String.valueOf(gmt_offset));
            if (cancelled) {
                return null;
            }

            // серийный номер
            genHeaderLine(activity, page.getCanvas(), current_position, "Серийный номер:", sn);
            if (cancelled) {
                return null;
            }

            genHeaderLine(activity, page.getCanvas(), current_position, "Ед. измерения:", "°C");
            if (cancelled) {
                return null;
            }

            // пишем дату начала периода
            genHeaderLine(activity, page.getCanvas(), current_position, "Период с:", from_local_dt.substring(0, from_local_dt.length() - 3));
            if (cancelled) {
                return null;
            }

            // пишем дату конца периода
            genHeaderLine(activity, page.getCanvas(), current_position, "Период по:", to_local_dt.substring(0, to_local_dt.length() - 3));
            if (cancelled) {
                return null;
            }

            // The detail level shown is always that of level 1.
            genHeaderLine(activity, page.getCanvas(), current_position, "Детализация:", StepperActivity.get_detalization_str_localized(1));
            if (cancelled) {
                return null;
            }

            // Printed only when the setting is on (default true) and devinfo supplied an owner
            // name.
            if (prefs.getBoolean("settings_print_owner", true) == true) {
                if (owner_name != null)
                    genHeaderLine(activity, page.getCanvas(), current_position, "Компания:", owner_name);
                if (cancelled) {
                    return null;
                }
            }

            if (prefs.getBoolean("settings_print_btname", true) == true) {
                if (btname != null) {
                    genHeaderLine(activity, page.getCanvas(), current_position, "Имя устройства:", btname);
                }
                if (cancelled) {
                    return null;
                }
            }

            // режим контроля
            if (prefs.getBoolean("settings_print_controlmode", true) == true) {
                genLineFeed(activity, page.getCanvas(), current_position);
                // A single full-width centred bold heading.
                genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{"Режим контроля:"}, new Typeface[]{myriadpro_bold_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});

                if (cancelled) {
                    return null;
                }

                // One line per selected channel among the first lines_count, using the mode stored
                // in settings_senscontrol<i>mode; the default "0" is printed as no control.
                for (int i = 1; i <= lines_count; i++) {
                    if (print_adc[i - 1]) {
                        String mode = pref.getString("settings_senscontrol" + i + "mode", "0");
                        if (mode.equals("1")) {
                            // Mode "1" prints a ± tolerance (default 3); a non-numeric stored
                            // value makes parseDouble throw, and the outer catch turns that into
                            // the error result.
                            genLine(activity, page.getCanvas(), current_position, new float[]{5, 30, 65}, new String[]{"", "Датчик #" + i + ":", "± " + nf.format(Double.parseDouble(pref.getString("settings_senscontrol" + i + "dopusk", "3"))) + " °C от заданной"}, new Typeface[]{myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf}, new float[]{10, 10, 10}, new int[]{0, 0, 0}, new boolean[]{false});
                        } else if (mode.equals("2")) {
                            // Mode "2" prints the min and max bounds, defaulting to -3 and 3.
                            genLine(activity, page.getCanvas(), current_position, new float[]{5, 30, 65}, new String[]{"", "Датчик #" + i + ":", "от " + nf.format(Double.parseDouble(pref.getString("settings_senscontrol" + i + "min", "-3"))) + " °C до " + nf.format(Double.parseDouble(pref.getString("settings_senscontrol" + i + "max", "3"))) + " °C"}, new Typeface[]{myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf}, new float[]{10, 10, 10}, new int[]{0, 0, 0}, new boolean[]{false});
                        } else {
                            genLine(activity, page.getCanvas(), current_position, new float[]{5, 30, 65}, new String[]{"", "Датчик #" + i + ":", "контроль отсутствует"}, new Typeface[]{myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf}, new float[]{10, 10, 10}, new int[]{0, 0, 0}, new boolean[]{false});
                        }
                        if (cancelled) {
                            return null;
                        }
                    }
                }
            }

            if (prefs.getBoolean("settings_print_sensname", true) == true && have_sensor_names) {
                genLineFeed(activity, page.getCanvas(), current_position);
                genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{"Названия датчиков:"}, new Typeface[]{myriadpro_bold_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});

                if (cancelled) {
                    return null;
                }

                for (int i = 1; i <= lines_count; i++) {
                    if (print_adc[i - 1]) {
                        // Names start at 15% of pageWidth, after the blank 5% and the 10% number
                        // column.
                        genLine(activity, page.getCanvas(), current_position, new float[]{5, 10, 75}, new String[]{"", "#" + i + ":", sensor_names[i - 1]}, new Typeface[]{myriadpro_regular_tf, myriadpro_regular_tf, myriadpro_regular_tf}, new float[]{10, 10, 10}, new int[]{0, 0, 0}, new boolean[]{false});
                        if (cancelled) {
                            return null;
                        }
                    }
                }
            }

            genLineFeed(activity, page.getCanvas(), current_position);
            if (cancelled) {
                return null;
            }

            // обрабатываем все записи
            maxProgress = c.getCount();
            // From here each record adds one to progress, so the bar runs from 0 to the row count.
            progress = 0;

            // Last date printed; a change starts a new date block.
            String curDate = "";
            // Set when a date or set-point line was just printed, so the column headings are
            // printed again before the next value row.
            boolean need_write_date = false;
            // Prefix put before the time of a record whose timestamp is flagged invalid.
            String tlog_str = "E";
            String last_vrn = null;

            double mt_value = 0;
            double cur_sp1 = Double.NaN;
            // The -10000 starting values compare unequal to any NaN, so the first record always
            // prints the set-point lines that are enabled.
            double prev_sp1 = -10000;
            double cur_sp2 = Double.NaN;
            double prev_sp2 = -10000;
            double cur_sp3 = Double.NaN;
            double prev_sp3 = -10000;

            double cur_adc_value = 0;

            while (c.moveToNext()) {
                progress++;
                if (cancelled) {
                    return null;
                }

                // Every record publishes a title, which also refreshes the bar position.
                publishProgress("Обработка данных");

                // The first record and every change of vehicle number print the number and its
                // vrn_ts time in the local zone; with the vrn filter this happens once.
                if (last_vrn == null || !last_vrn.equals(c.getString(c.getColumnIndex("vrn")))) { //смена номера смены в пределах периода
                    last_vrn = c.getString(c.getColumnIndex("vrn"));
                    Date ts = null;
                    try {
                        ts = Formatting.formatForSqlDate().parse(c.getString(c.getColumnIndex("vrn_ts")));
                    } catch (ParseException e) {

                    }
                    String local_time = Utils.getDbDateFromMills(ts.getTime(), TimeZone.getDefault());

                    genHeaderLine(activity, page.getCanvas(), current_position, "Гос.номер ТС:", last_vrn);
                    page = checkPageBreak(document, page, current_position);
                    // The last three characters of the formatted local time are dropped, as in the
                    // period lines.
                    genHeaderLine(activity, page.getCanvas(), current_position, "Гос.номер:", local_time.substring(0, local_time.length() - 3));
                    page = checkPageBreak(document, page, current_position);
                }

                if (cancelled) {
                    return null;
                }

                // узнаем время
                Date cur_ts = null;
                try {
                    cur_ts = Formatting.formatForSqlDate().parse(c.getString(c.getColumnIndex("ts")));
                } catch (ParseException e) {

                }

                // без разобранного времени строку не обработать: здесь будет исключение
                cur_ts.getTime();

                // Only the local date part is compared; a new day adds a blank line and a centred
                // bold date.
                String local_time = Formatting.formatForDate(TimeZone.getDefault()).format(cur_ts);

                if (!curDate.equals(local_time)) {
                    genLineFeed(activity, page.getCanvas(), current_position);
                    page = checkPageBreak(document, page, current_position);
                    curDate = local_time;
                    need_write_date = true;
                    genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{curDate}, new Typeface[]{myriadpro_bold_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});
                    page = checkPageBreak(document, page, current_position);
                }

                // Boolean.parseBoolean is true only for "true" ignoring case; a disconnected
                // record makes all three set points unknown (NaN).
                if (!Boolean.parseBoolean(c.getString(c.getColumnIndex("connect")))) {
                    cur_sp1 = Double.NaN;
                    cur_sp2 = Double.NaN;
                    cur_sp3 = Double.NaN;
                } else {
                    cur_sp1 = c.getDouble(c.getColumnIndex("sp"));
                    cur_sp2 = c.getDouble(c.getColumnIndex("sp2"));
                    cur_sp3 = c.getDouble(c.getColumnIndex("sp3"));

                    // A stored set point equal to 72.3 is treated as unknown like a disconnected
                    // one.
                    if (cur_sp1 == 72.3)
                        cur_sp1 = Double.NaN;
                    if (cur_sp2 == 72.3)
                        cur_sp2 = Double.NaN;
                    if (cur_sp3 == 72.3)
                        cur_sp3 = Double.NaN;
                }

                if (prefs.getBoolean("settings_print_sp1", true) == true) {
                    // Double.compare treats NaN as equal to NaN, so a run of disconnected records
                    // prints "нет данных" only once; a line is printed only when the value
                    // changes.
                    if (Double.compare(cur_sp1, prev_sp1) != 0) {
                        String _out_sp1 = "нет данных";

                        if (!Double.isNaN(cur_sp1)) {
                            _out_sp1 = Formatting.formatForSetPoint().format(cur_sp1) + "°C";
                        }

                        genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{String.format("Заданная температура 1: %s ", _out_sp1)}, new Typeface[]{myriadpro_regular_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});
                        page = checkPageBreak(document, page, current_position);

                        need_write_date = true;
                    }
                }

                if (prefs.getBoolean("settings_print_sp2", true) == true) {
                    if (Double.compare(cur_sp2, prev_sp2) != 0) {
                        String _out_sp2 = "нет данных";

                        if (!Double.isNaN(cur_sp2)) {
                            _out_sp2 = Formatting.formatForSetPoint().format(cur_sp2) + "°C";
                        }

                        genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{String.format("Заданная температура 2: %s ", _out_sp2)}, new Typeface[]{myriadpro_regular_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});
                        page = checkPageBreak(document, page, current_position);

                        need_write_date = true;
                    }
                }

                if (prefs.getBoolean("settings_print_sp3", true) == true) {
                    if (Double.compare(cur_sp3, prev_sp3) != 0) {
                        String _out_sp3 = "нет данных";

                        if (!Double.isNaN(cur_sp3)) {
                            _out_sp3 = Formatting.formatForSetPoint().format(cur_sp3) + "°C";
                        }

                        genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{String.format("Заданная температура 3: %s ", _out_sp3)}, new Typeface[]{myriadpro_regular_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});
                        page = checkPageBreak(document, page, current_position);

                        need_write_date = true;
                    }
                    if (cancelled) {
                        return null;
                    }
                }

                // Headings are repeated after a date or set-point line so the value rows below
                // always follow their column titles.
                if (need_write_date == true) {
                    need_write_date = false;

                    //первая строка подписи значений
                    line_texts[0] = "";
                    is_strike_through[0] = false;
                    line_texts[1] = "Время";
                    is_strike_through[1] = false;
                    int col_num = 1;
                    // col_num starts at 1, so each selected channel takes the next column from 2:
                    // print_adc {T,F,T,F,F,F,T} gives "#1", "#3" and "#.1" in columns 2–4, because
                    // channels 7–9 are labelled "#." plus i - 6.
                    for (int i = 1; i <= (lines_count + 3); i++) {
                        if (print_adc[i - 1]) {
                            col_num++;
                            is_strike_through[col_num] = false;
                            if (i <= 6) { // АЦП
                                line_texts[col_num] = "#" + i;
                            } else { // ТЦ
                                line_texts[col_num] = "#." + (i - 6);
                            }
                        }
                    }
                    genLineFeed(activity, page.getCanvas(), current_position);
                    page = checkPageBreak(document, page, current_position);
                    // Every heading column is bold and not underlined, through the one-entry
                    // arrays.
                    genLine(activity, page.getCanvas(), current_position, widths, line_texts, new Typeface[]{myriadpro_bold_tf}, new float[]{10}, align, new boolean[]{false});
                    page = checkPageBreak(document, page, current_position);
                }

                // все ок, пишем время
                line_texts[0] = "";
                // The marker column is cleared each row; flagged channels may set it later in the
                // same row.
                is_strike_through[0] = false;
                text_color[0] = Color.BLACK;
                // An invalid timestamp puts the prefix in front of the time and underlines it in
                // red.
                if (Boolean.parseBoolean(c.getString(c.getColumnIndex("ts_nvalid")))) {
                    line_texts[1] = tlog_str + df.format(cur_ts);
                    is_strike_through[1] = true;
                    text_color[1] = Color.RED; // помечаем красным, то что строка не валидная
                } else {
                    line_texts[1] = df.format(cur_ts);
                    text_color[1] = Color.BLACK;
                }

                //выбор и сохранение данных
                int col_num = 1;

                // Same column assignment as the heading loop, so each value lands under its own
                // title.
                for (int sensor = 1; sensor <= (lines_count + 3); sensor++) {
                    if (print_adc[sensor - 1]) {

                        col_num++;
                        // Typeface, underline and colour of this column are reset before the
                        // checks below may flag it.
                        tf[col_num] = myriadpro_regular_tf;
                        is_strike_through[col_num] = false;
                        text_color[col_num] = Color.BLACK;

                        if (sensor <= 6) { // работаем с АЦП
                            cur_adc_value = c.getDouble(c.getColumnIndex("adc" + sensor));

                            // An invalid reading is marked with "*" and red underline when marking
                            // is on; its stored value 1 prints ">70", 2 prints "<-30" and anything
                            // else "ERR".
                            if (Boolean.parseBoolean(c.getString(c.getColumnIndex("adc" + sensor + "_nvalid")))) { // не валидный
                                if (prefs.getBoolean("settings_print_marklines", true) == true) {
                                    line_texts[0] = "*";
                                    is_strike_through[col_num] = true;
                                    text_color[col_num] = Color.RED;
                                    text_color[0] = Color.RED;
                                }
                                if (cur_adc_value == 1) line_texts[col_num] = ">" + 70;
                                else if (cur_adc_value == 2) line_texts[col_num] = "<" + (-30);
                                else line_texts[col_num] = "ERR";
                            } else {
                                // A stored value equal to 72.3 prints "-" and skips every range
                                // check.
                                if (cur_adc_value == 72.3) line_texts[col_num] = "-";
                                else {
                                    line_texts[col_num] = nf.format(cur_adc_value);
                                    // The control mode is read per channel from settings,
                                    // defaulting to "0", which does no range check.
                                    String mode = pref.getString("settings_senscontrol" + sensor + "mode", "0");

                                    if (mode.equals("1")) { // в пределах не более
                                       // The tolerance check runs only when set point 1 is known
                                       // and marking is on, whichever set point the channel
                                       // compares against.
                                       if (Double.isNaN(cur_sp1) || prefs.getBoolean("settings_print_marklines", true) == false) {
                                        } else { // валидная температура
                                            double dopusk = Double.parseDouble(pref.getString("settings_senscontrol" + sensor + "dopusk", "3"));

                                            double cur_temp = 0;

                                            // The channel's packed control mode picks the
                                            // reference: 1 uses set point 1, 2 uses set point 2
                                            // and anything else set point 3.
                                            if (sensors_control_modes[sensor - 1] == 1) {
                                                cur_temp = cur_sp1;
                                            } else if (sensors_control_modes[sensor - 1] == 2) {
                                                cur_temp = cur_sp2;
                                            } else {
                                                cur_temp = cur_sp3;
                                            }

                                            // Example: set point -18 with tolerance 3 flags values
                                            // below -21 with marker "↑", and values above -15 get
                                            // "↓" both as marker and as a value prefix. A row with
                                            // both becomes "⇅", and an arrow only replaces "" or
                                            // the opposite arrow, so an earlier "*" stays.
                                            if (cur_adc_value < (cur_temp - dopusk)) { // ниже
                                                is_strike_through[col_num] = true;
                                                text_color[col_num] = Color.RED;
                                                text_color[0] = Color.RED;
                                                if (line_texts[0].equals("")) {
                                                    line_texts[0] = "↑";
                                                } else if (line_texts[0].equals("↓")) {
                                                    line_texts[0] = "⇅";
                                                }
                                            } else if (cur_adc_value > (cur_temp + dopusk)) { // выше
                                                line_texts[col_num] = "↓" + nf.format(cur_adc_value);
                                                is_strike_through[col_num] = true;
                                                text_color[col_num] = Color.RED;
                                                text_color[0] = Color.RED;
                                                if (line_texts[0].equals("")) {
                                                    line_texts[0] = "↓";
                                                } else if (line_texts[0].equals("↑")) {
                                                    line_texts[0] = "⇅";
                                                }
                                            }
                                        }
                                    } else if (mode.equals("2")) { // в пределах более и менее
                                        // Mode "2" compares with fixed bounds: with min -3 and max
                                        // 3, a value of -4 gives marker "↓" and 5 gives "↑"; the
                                        // value text gets no prefix.
                                        if (prefs.getBoolean("settings_print_marklines", true) == true) {
                                            if (cur_adc_value < Double.parseDouble(pref.getString("settings_senscontrol" + sensor + "min", "-3"))) {
                                                is_strike_through[col_num] = true;
                                                text_color[col_num] = Color.RED;
                                                text_color[0] = Color.RED;
                                                if (line_texts[0].equals("")) {
                                                    line_texts[0] = "↓";
                                                } else if (line_texts[0].equals("↑")) {
                                                    line_texts[0] = "⇅";
                                                }
                                            } else if (cur_adc_value > Double.parseDouble(pref.getString("settings_senscontrol" + sensor + "max", "3"))) {
                                                is_strike_through[col_num] = true;
                                                text_color[col_num] = Color.RED;
                                                text_color[0] = Color.RED;
                                                if (line_texts[0].equals("")) {
                                                    line_texts[0] = "↑";
                                                } else if (line_texts[0].equals("↓")) {
                                                    line_texts[0] = "⇅";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else { // работаем с ТЦ
                            // Channels 7, 8 and 9 read the mt, mt2 and mt3 columns.
                            switch (sensor) {
                                case 7:
                                    mt_value = c.getDouble(c.getColumnIndex("mt"));
                                    break;
                                case 8:
                                    mt_value = c.getDouble(c.getColumnIndex("mt2"));
                                    break;
                                case 9:
                                    mt_value = c.getDouble(c.getColumnIndex("mt3"));
                                    break;
                            }


                            // A disconnected record prints "-" and, with marking on, a red "*"
                            // marker, but the value is not underlined.
                            if (!Boolean.parseBoolean(c.getString(c.getColumnIndex("connect")))) {
                                if (prefs.getBoolean("settings_print_marklines", true) == true) {
                                    line_texts[0] = "*";
                                    text_color[0] = Color.RED;
                                }
                                line_texts[col_num] = "-";
                            } else {
                                // As with the adc channels, 72.3 prints "-" and other values are
                                // formatted with nf.
                                if (mt_value == 72.3) line_texts[col_num] = "-";
                                else line_texts[col_num] = nf.format(mt_value);
                            }
                        }
                    }
                }

                // Uses the per-column style arrays built above, with size 10 for every column.
                genLine(activity, page.getCanvas(), current_position, widths, line_texts, tf, new float[]{10}, align, is_strike_through, text_color);
                // The page may change here, and later lines must be drawn on the returned page.
                page = checkPageBreak(document, page, current_position);

                if (cancelled) {
                    return null;
                }

				// Stores the set points for the change test on the next record.
				prev_sp1 = cur_sp1;
                prev_sp2 = cur_sp2;
                prev_sp3 = cur_sp3;
            }

            // Closed here after the loop; the finally block checks isClosed, so it does not close
            // the cursor a second time.
            if (c != null && !c.isClosed()) {
                c.close();
            }

            // окончание документа
            publishProgress("Печать окончания");
            genLineFeed(activity, page.getCanvas(), current_position);
            page = checkPageBreak(document, page, current_position);
            // A closing rule, after which the last page is finished, since writeTo needs every
            // page finished.
            genLine(activity, page.getCanvas(), current_position, new float[]{100}, new String[]{"___________________________"}, new Typeface[]{myriadpro_bold_tf}, new float[]{10}, new int[]{1}, new boolean[]{false});
            document.finishPage(page);

            publishProgress("Сохранение в файл");
            // The whole document is written to the stream before the document and the stream are
            // closed.
            document.writeTo(out);
            document.close();
            out.close();

            // упаковываем PDF в zip архив, сам PDF удаляем
            publishProgress("Сжатие");
            String zipPath = Utils.getExtDirectory() + "/" + sn + ".zip";
            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                zipFile.delete();
            }
            // The archive holds one entry named after the serial number, copied from the PDF in 2
            // KB chunks until read returns no data.
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
            zip.putNextEntry(new ZipEntry(sn + ".pdf"));
            byte[] buffer = new byte[2048];
            FileInputStream in = new FileInputStream(outputFile);
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                zip.write(buffer, 0, read);
            }
            in.close();
            zip.close();
            // Only the zip remains on disk, and it, not the PDF, is returned.
            outputFile.delete();

            return zipFile;
        } catch (Exception ex) {
            // Any exception during layout, writing or packing gives the pdf_gen_err text, followed
            // by the exception message when there is one.
            errorMessage = activity.getString(R.string.pdf_gen_err);
            if (ex.getMessage() != null) {
                errorMessage  = errorMessage + "; " + ex.getMessage();
            }

            if (c != null && !c.isClosed()) {
                c.close();
            }

            return null;
        } finally {
            // Runs on every exit from the try block, including the cancellation returns inside the
            // loop, so the data cursor is closed on all of them.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Runs on the UI thread: it dismisses the dialog, shows errorMessage when there is no result,
     * then passes the result, possibly null, to the listener.
     */
    @Override
    public void onPostExecute(File result) {
        super.onPostExecute(result);
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        if( result == null && activity != null ) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }

        if (listener != null) {
            this.listener.onTaskCompleted(result);
        }
    }

    /**
     * Runs on the UI thread for each publishProgress. The title comes from text[0]; the bar
     * switches to a spinner once progress equals maxProgress, so with zero rows both are 0 and the
     * spinner appears at the next update.
     */
    @Override
    public void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);

        if (progressDialog != null) {
            if (progress == maxProgress) {
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progressDialog.setTitle(text[0]);

            // The maximum is set only after the row count is known and positive; before that the
            // bar keeps its initial state.
            if( maxProgress > 0 ) {
                progressDialog.setMax(maxProgress);
                progressDialog.setProgress(progress);
            }
        }
    }

    /**
     * Expects exactly one params object; with none or several it returns null without setting a
     * message.
     */
    @Override
    public File doInBackground(ExportPDFTaskParams... params_object_array) {
        errorMessage = "";

        if (params_object_array == null) return null;
        if (params_object_array.length != 1) return null;
        ExportPDFTaskParams params = params_object_array[0];
        // параметры успешно получили. Теперь можем начать выполнять задание.

        activity = params.context;
        // activity was stored just before this call so that onPostExecute can show a toast.
        return exportPdf(params.context, params.sn, params.last, params.from, params.to, params.print_adc, params.with_last_vrn);
    }
}
