/*
 * Builds a semicolon-separated table of one device's stored measurements and writes it as the
 * single entry of a zip archive, off the UI thread. The caller fills an ExportCSVTaskParams, may
 * hand over a ProgressDialog through setProgress, and executes the task. doInBackground passes the
 * parameters to exportCsv, which runs several database queries, writes the zip and returns its
 * File or null with errorMessage set. The fields cancelled, processed and totalRows are shared
 * between threads: the dialog's cancel listener sets cancelled, exportCsv updates the counters,
 * and onProgressUpdate reads them on the UI thread. onPostExecute closes the dialog, shows
 * errorMessage on failure and passes the result to the listener.
 */
package ru.synotor.mobile.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.synotor.mobile.R;

// Exports the measurements of one device from the database into a zipped .csv file
public class ExportCSVTask extends AsyncTask<ExportCSVTask.ExportCSVTaskParams, String, File> {

    // Parameters of one export
    public static class ExportCSVTaskParams {
        public ExportCSVTaskParams() { }

        /**
         * Used for string resources, database access and, when print_adc is null, the launching
         * Intent's extras; exportCsv calls methods on it, so it must not be null.
         */
        public Activity context = null;
        /**
         * Serial number of the device; it filters every query and also names the archive and its
         * entry, e.g. sn "123" gives "123.zip" holding "123.csv".
         */
        public String sn = null;
        public long last = 0; // if > 0, export this many milliseconds before the latest measurement instead of from/to
        public long from = 0; // start of the period, in milliseconds
        public long to = 0;   // end of the period, in milliseconds
        public boolean[] print_adc = null; // which of the 9 sensor columns to print; null picks them automatically
        /**
         * When true and a vrn is found for the latest measurement, only rows with that vrn are
         * exported.
         */
        public boolean with_last_vrn = true;
    }

    /**
     * Set in doInBackground from the parameters' context and used in onPostExecute to show the
     * failure toast; a task run with null or several parameters leaves it unset, so no toast is
     * shown.
     */
    public Activity activity = null;
    public OnTaskCompleted listener;
    /**
     * Must be set through setProgress before the task runs, because onPreExecute only configures
     * and shows a dialog that is already present.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Written by the dialog's cancel listener on the UI thread and polled by exportCsv between
     * stages and before each row; it has no effect once the row loop has finished.
     */
    public boolean cancelled = false;
    /**
     * Cleared at the start of each run; holds the reason for a null result, which onPostExecute
     * shows as a toast.
     */
    public String errorMessage = "";

    public int processed = 0; // rows written so far
    /**
     * Stays -1 until the data query has run, so until then onProgressUpdate changes only the
     * dialog message, not the bar.
     */
    public int totalRows = -1; // total number of rows to write
    public ExportCSVTask(OnTaskCompleted listener){
        this.listener=listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Resets the shared counters so that a task object used again does not start from an
        // earlier run's state.
        cancelled=false;
        processed=0;
        totalRows=-1;
        if (progressDialog!=null){
            // Cancelling the dialog only raises the flag; the background work notices it at its
            // next check and then ends with a null result.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ExportCSVTask.this.cancelled=true;

                }
            });
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    public void setProgress(ProgressDialog progress){
       progressDialog=progress;
    }

    @Override
    public File doInBackground(ExportCSVTaskParams... params) {
        errorMessage="";
        // With no parameters or more than one, the task ends with null without touching the
        // database and with an empty error message.
        if (params==null)return null;
        if (params.length!=1)return null;
        // The assignment inside the argument list stores the context in the activity field as a
        // side effect, for use after the background work.
        return exportCsv(activity=params[0].context,params[0].sn,params[0].last,params[0].from,params[0].to,params[0].print_adc, params[0].with_last_vrn);
    }


    @Override
    public void onPostExecute(File file) {
        super.onPostExecute(file);
        if (progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // The toast appears only on failure and only when doInBackground recorded an activity; the
        // listener is called in both cases.
        if (file==null && activity != null){
            Toast.makeText(activity,errorMessage,Toast.LENGTH_SHORT).show();
        }
        if (listener != null){
            listener.onTaskCompleted(file);
        }
    }



    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (progressDialog!=null){
            progressDialog.setMessage(values[0]);
            // The bar is set only once the row count is known, so the setup stages show text
            // alone.
            if (totalRows>0){
                progressDialog.setMax(totalRows);
                progressDialog.setProgress(processed);
            }
        }

    }


    /**
     * Runs in stages: find the latest valid measurement, optionally its vrn, read sensor names and
     * types, choose the columns, then write one header line and one line per row in time order.
     * Between the stages a set cancelled flag ends the run with null; a cancel inside the row loop
     * becomes an exception reported through csv_gen_err. cust_print_adc, when given, needs at
     * least 9 entries.
     */
    public final File exportCsv(Activity context, String sn, long last, long from, long to, boolean[] cust_print_adc, boolean with_last_vrn) {

        publishProgress(context.getString(R.string.prepare_for_export));

        boolean[] print_adc;
        String[] sensor_names = new String[]{"","","","","",""};
        int[] sensor_types = new int[]{1,1,1,1,1,1};
        byte[] sensor_type_blob = null;

        File csvFile=null;
        OutputStreamWriter fileOut=null;

        Format temperatureFormat = Formatting.formatForTemperature();

        Formatting.formatForTime(TimeZone.getDefault());
        String db_from=Utils.getDbDateFromMills(from);
        String db_to=Utils.getDbDateFromMills(to);

        Date last_measure_ts=null;


        // time of the latest valid measurement

        Cursor cursor = null;

        try {
             // Finds the newest timestamp of a row that is not flagged for an invalid time or as
             // corrupted and is below the limit from Utils.getTSLimit; this time anchors the
             // "last" window, the vrn lookup and the automatic column choice.
             cursor = DbOpenHelper.getInstance(context).getDb().rawQuery("SELECT max(ts) FROM data WHERE  sn = ? AND ts_nvalid = 'false' AND ts<?  AND corrupted = 'false'",
                    new String[]{sn, Utils.getTSLimit()});

        }catch (Exception e){
            errorMessage=context.getString(R.string.db_error);
            return null;
        }

        if (cancelled){
            // Sets the cancellation message that onPostExecute shows; the same message is used at
            // every later stage check.
            errorMessage="\u042d\u043a\u0441\u043f\u043e\u0440\u0442 \u043e\u0442\u043c\u0435\u043d\u0435\u043d \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c";
            return  null;
        }



        if (cursor.moveToNext()) {
            try {
                String date_str = cursor.getString(0);
                last_measure_ts = Formatting.formatForSqlDate().parse(date_str);

            } catch (Exception e) {
                // A stored time that cannot be parsed is replaced by the current time, so the
                // later steps still have an anchor.
                last_measure_ts=new Date();
            }

        }

        cursor.close();

        if (last>0){
            // Moves the window to end at the latest measurement, e.g. last = 86400000 exports the
            // 24 hours before it, in place of from/to.
            db_to=Utils.getDbDateFromMills(last_measure_ts.getTime());
            db_from=Utils.getDbDateFromMills(last_measure_ts.getTime()-last);
        }

        String this_last_vrn = null;

        if (with_last_vrn) {

            try {
                // Reads the vrn stored with the latest measurement; if the column is NULL,
                // getString gives null and the export later stays unfiltered.
                cursor = DbOpenHelper.getInstance(context).getDb().rawQuery("SELECT vrn FROM data WHERE ts=? AND sn = ?  AND corrupted = 'false'",
                        new String[]{Utils.getDbDateFromMills(last_measure_ts.getTime()), sn});

            } catch (Exception e) {

                errorMessage = context.getString(R.string.db_error);
                return null;
            }

            if (cursor.moveToNext()) {
                String vrn_str = "";
                try {
                    vrn_str = cursor.getString(0);
                } catch (Exception e) {
                }

                this_last_vrn = vrn_str;


            }

            cursor.close();
        }

        if (cancelled){
            errorMessage="\u042d\u043a\u0441\u043f\u043e\u0440\u0442 \u043e\u0442\u043c\u0435\u043d\u0435\u043d \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c";
            return  null;
        }





        // sensor names and types of the device

        try {
            // A failure here is ignored, so a device without a devinfo row is still exported with
            // the generic column names.
            cursor = DbOpenHelper.getInstance(context).getDb().rawQuery("SELECT owner_name,sensor_name1, sensor_name2, sensor_name3, sensor_name4, sensor_name5, sensor_name6, sensor_info, btname FROM devinfo WHERE sn = ?",
                    new String[]{sn});

        }catch (Exception e){
        }

        boolean has_names = false;
        if (cursor != null &&  cursor.moveToNext()) {

            if (!cursor.isNull(0)){
                cursor.getString(0);
            }

            // Columns 1 to 6 fill sensor_names[0..5]; a single non-null name is enough for
            // has_names to switch the column choice to names.
            for (int i = 1; i <= 6; i++){
                if (!cursor.isNull(i)){
                    sensor_names[i-1] = cursor.getString(i);
                    has_names = true;
                }
            }

            if (!cursor.isNull(7)){
                sensor_type_blob = cursor.getBlob(7);
            }

            if (!cursor.isNull(8)){
                cursor.getString(8);
            }



        }


        cursor.close();


        // sensor types are packed two bits each; without a blob every type stays 1
        if (sensor_type_blob != null){
            // Byte 0 holds the types of sensors 1 to 4, two bits each from the lowest pair up, and
            // the low four bits of byte 1 hold sensors 5 and 6; for example byte 0 = 27 gives 3,
            // 2, 1 and 0 for sensors 1 to 4. The blob must hold at least two bytes.
            for (int i = 0; i < 9; i++){

                switch (i){
                 case 0:
                     sensor_types[i] =  sensor_type_blob[0] & 3;
                     break;
                 case 1:
                     sensor_types[i] =  (sensor_type_blob[0] & 12) >> 2;
                     break;
                 case 2:
                     sensor_types[i] =  (sensor_type_blob[0] & 48) >> 4;
                     break;
                 case 3:
                     sensor_types[i] =  (sensor_type_blob[0] & 192) >> 6;
                     break;
                 case 4:
                     sensor_types[i] =  sensor_type_blob[1] & 3;
                     break;
                 case 5:
                     sensor_types[i] =  (sensor_type_blob[1] & 12) >> 2;
                     break;
                }

                // keep every type within 1..3
                if (sensor_types[0] < 1)sensor_types[0] = 1;
                // A raw value of 0 ends up as 1; two bits never exceed 3, so the upper bound does
                // not change a decoded value.
                if (sensor_types[0] > 3)sensor_types[0] = 3;
                if (sensor_types[1] < 1)sensor_types[1] = 1;
                if (sensor_types[1] > 3)sensor_types[1] = 3;
                if (sensor_types[2] < 1)sensor_types[2] = 1;
                if (sensor_types[2] > 3)sensor_types[2] = 3;
                if (sensor_types[3] < 1)sensor_types[3] = 1;
                if (sensor_types[3] > 3)sensor_types[3] = 3;
                if (sensor_types[4] < 1)sensor_types[4] = 1;
                if (sensor_types[4] > 3)sensor_types[4] = 3;
                if (sensor_types[5] < 1)sensor_types[5] = 1;
                if (sensor_types[5] > 3)sensor_types[5] = 3;
            }

        }

        if (cancelled){
            errorMessage="\u042d\u043a\u0441\u043f\u043e\u0440\u0442 \u043e\u0442\u043c\u0435\u043d\u0435\u043d \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c";
            return  null;
        }





        // choose the columns to export

        if (cust_print_adc==null){

            // Columns 7 to 9 are the refrigerator values; without explicit choices they follow the
            // boolean extras t1, t2 and t3 of the launching Intent.
            print_adc = new boolean[]{false, false, false, false, false, false, // 1 - 6
                    context.getIntent().getBooleanExtra("t1", false),// 7
                    context.getIntent().getBooleanExtra("t2", false),// 8
                    context.getIntent().getBooleanExtra("t3", false),// 9
            };

            if (has_names) { // print the sensors that have a name
                for (int i = 0; i < 6; i++) {
                    // An empty name leaves that sensor out, so with has_names set, unnamed sensors
                    // are never printed even if they have readings.
                    print_adc[i] = !(sensor_names[i].equals(""));
                }
            } else { // no names stored: print the sensors that have a value in the latest measurement
                    try {
                        cursor = DbOpenHelper.getInstance(context).getDb().rawQuery("SELECT adc1,adc2,adc3,adc4,adc5,adc6,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid FROM data WHERE ts=? AND sn = ?  AND corrupted = 'false'",
                                new String[]{Utils.getDbDateFromMills(last_measure_ts.getTime()), sn});
                    }catch (Exception e){
                        errorMessage = context.getString(R.string.db_error);
                        return  null;
                    }
                    if (cursor.moveToNext()){
                        for (int i = 0; i < 6; i++){
                            print_adc[i]=true;
                            // A sensor whose latest stored value is exactly 72.3 is left out; all
                            // six stay false if the latest row is missing.
                            if (cursor.getDouble(cursor.getColumnIndex("adc"+(i+1))) == 72.3)print_adc[i]=false;
                        }
                    }

                    cursor.close();
            }

        }else{
            print_adc = cust_print_adc;
        }


        if (cancelled){
           errorMessage="\u042d\u043a\u0441\u043f\u043e\u0440\u0442 \u043e\u0442\u043c\u0435\u043d\u0435\u043d \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c";
            return  null;
        }





        // write the .csv into the zip file

        try {
            // Any earlier archive for the same serial number is deleted and then written again
            // from the start.
            String path = Utils.getExtDirectory() + "/" + sn + ".zip";
            String fn = sn + ".csv";
            csvFile=new File(path);
            if (csvFile.exists())csvFile.delete();
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(path));
            ZipEntry zipEntry = new ZipEntry(fn);
            zipOut.putNextEntry(zipEntry);
            fileOut=new OutputStreamWriter(zipOut, Charset.forName("UTF8"));
            // offset of the local time zone from UTC, in whole hours
            int timeshift = (new GregorianCalendar()).getTimeZone().getRawOffset();
            if (timeshift > 0){
                timeshift =  (int)TimeUnit.HOURS.convert(timeshift, TimeUnit.MILLISECONDS);
            }else {
                timeshift = -(int) (TimeUnit.HOURS.convert(-timeshift, TimeUnit.MILLISECONDS));
            }

            // The header has 11 fixed columns, matched one for one by the first 11 fields written
            // for each row below.
            fileOut.write("\"Serial number\";\"S/N set date (GMT:0)\";\"VRN\";\"VRN set date (GMT:0)\";\"Temp unit\";\"Last verification (GMT:0)\";\"Next verification (GMT:0)\";\"Set point zone 1\";\"Set point zone 2\";\"Set point zone 3\";\"Timestamp (GMT:" + (timeshift>0?"+":"")+String.valueOf(timeshift)+")\"");


            // sensor column headers
            for (int i = 1; i <= 9; i++){
                if (print_adc[i-1]){
                    if (i <=6) {
                        if (sensor_names[i - 1] != null && !sensor_names[i - 1].trim().isEmpty()) {
                            // Quotes become apostrophes and semicolons become underscores, so a
                            // name can never close its field or split the column early.
                            fileOut.write(";\"" + sensor_names[i - 1].replace("\"", "'").replace(";","_") + "\"");
                        } else {
                            fileOut.write(";\"Sensor " + i + "\"");
                        }
                    }else{
                        fileOut.write(";\"Refrigerator sensor "+(i-6)+"\"");
                    }
                }
            }

            // Lines end with CR LF, both here and after each data row.
            fileOut.write("\r\n");


            if (with_last_vrn && this_last_vrn != null) {
                try {
                    cursor = DbOpenHelper.getInstance(context).getDb().rawQuery("SELECT ts,adc1,adc2,adc3,adc4,adc5,adc6,connect,mt,mt2,mt3,ts_nvalid,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,connect,sp,sp2,sp3, sn_ts,vrn_ts, check_ts,vrn FROM data WHERE ts>=? AND ts<=?    AND sn = ?    AND vrn=?  AND corrupted = 'false' ORDER BY ts",
                            new String[]{db_from, db_to, sn, this_last_vrn});
                } catch (Exception e) {
                    errorMessage = context.getString(R.string.db_error);
                    return  null;
                }
            } else {
                try{
                    cursor = DbOpenHelper.getInstance(context).getDb().rawQuery("SELECT ts,adc1,adc2,adc3,adc4,adc5,adc6,connect,mt,mt2,mt3,ts_nvalid,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,connect,sp,sp2,sp3, sn_ts,vrn_ts, check_ts,vrn FROM data WHERE ts>=? AND ts<=?    AND sn = ?  AND corrupted = 'false' ORDER BY ts",
                            new String[]{db_from, db_to, sn});
                }catch (Exception e){
                    errorMessage = context.getString(R.string.db_error);
                    return  null;
                }
            }

            // The count is taken before the loop so the progress bar shows processed out of
            // totalRows, e.g. 37 of 500.
            totalRows = cursor.getCount();
            processed = 0;

            while (cursor.moveToNext()) {



                processed++;
                // Called once per row; each call posts the message, and onProgressUpdate reads the
                // counters at that moment.
                publishProgress("\u0424\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u0430");


                if (cancelled){
                    throw new Exception("\u041f\u0440\u0435\u0440\u0430\u0432\u0430\u043d\u043e \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u043c");
                }

                fileOut.write("\""+sn+"\";");

                fileOut.write("\""+cursor.getString(cursor.getColumnIndex("sn_ts"))+"\";");

                fileOut.write("\""+cursor.getString(cursor.getColumnIndex("vrn"))+"\";");

                fileOut.write("\""+cursor.getString(cursor.getColumnIndex("vrn_ts"))+"\";");

                // The unit column is always "C".
                fileOut.write("\"C\";");

                fileOut.write("\""+cursor.getString(cursor.getColumnIndex("check_ts"))+"\";");

                Date check_dt = null;
                try {
                    check_dt = Formatting.formatForSqlDate().parse(cursor.getString(cursor.getColumnIndex("check_ts")));

                } catch (ParseException e) {

                }

                // next verification is due six years after the last one
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // A check_ts that cannot be parsed leaves check_dt null; the resulting exception
                // ends the export through the catch block with csv_gen_err.
                calendar.setTimeInMillis(check_dt.getTime());
                calendar.add(Calendar.YEAR, 6);

                fileOut.write("\""+Utils.getDbDateFromMills(calendar.getTimeInMillis())+"\";");

                Utils.getDbDateFromMills(calendar.getTimeInMillis());



                // When connect is not "true", all three set point columns are "n/a" whatever is
                // stored.
                if (!Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("connect")))){
                    fileOut.write("\"n/a\";");
                    fileOut.write("\"n/a\";");
                    fileOut.write("\"n/a\";");
                } else {


                    double sp1 = cursor.getDouble(cursor.getColumnIndex("sp"));
                    double sp2 = cursor.getDouble(cursor.getColumnIndex("sp2"));
                    double sp3 = cursor.getDouble(cursor.getColumnIndex("sp3"));


                    // A set point of exactly 72.3 is written as "n/a" instead of a number.
                    if (sp1 == 72.3){
                        fileOut.write("\"n/a\";");
                    }else {
                        fileOut.write("\""+temperatureFormat.format(sp1)+"\";");
                    }


                    if (sp2 == 72.3){
                        fileOut.write("\"n/a\";");
                    }else {
                        fileOut.write("\""+temperatureFormat.format(sp2)+"\";");
                    }

                    if (sp3 == 72.3){
                        fileOut.write("\"n/a\";");
                    }else {
                        fileOut.write("\""+temperatureFormat.format(sp3)+"\";");
                    }



                }

                Date ts = null;
                try {
                    ts = Formatting.formatForSqlDate().parse(cursor.getString(cursor.getColumnIndex("ts")));
                } catch (ParseException e) {

                }


                // The time is formatted in the device's default zone, matching the offset in the
                // header; a flagged time gets " (Time ERROR)" appended.
                boolean ts_nvalid=Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("ts_nvalid")));
                if (ts_nvalid){
                    fileOut.write("\""+Formatting.formatForDateTime(TimeZone.getDefault()).format(ts)+" (Time ERROR)\"");
                } else{
                    fileOut.write("\"" + Formatting.formatForDateTime(TimeZone.getDefault()).format(ts) + "\"");
                }

                // for an invalid reading the stored value is an error code


                for (int i = 1; i <=9 ; i++){
                    if (print_adc[i-1]) {
                        if (i <= 6) {
                            double adc = cursor.getDouble(cursor.getColumnIndex("adc" + i));
                            if (Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("adc"+i+"_nvalid")))){
                                // Error codes map as 1 to "> 70", 2 to "< -30", 0 and 1023 to
                                // "n/a", and any other code to "Error" plus its integer part, e.g.
                                // 5 gives "Error5".
                                if (adc == 1){
                                    fileOut.write(";\"> 70\"");
                                }else if (adc == 2){
                                    fileOut.write(";\"< -30\"");
                                }else if (adc == 0){
                                    fileOut.write(";\"n/a\"");
                                }else if (adc == 1023){
                                    fileOut.write(";\"n/a\"");
                                }else {
                                    fileOut.write(";\"Error"+String.valueOf((int)adc)+"\"");
                                }
                            }else {
                                // For a valid reading, 72.3 is written as "n/a" and every other
                                // value through the temperature format.
                                if (adc == 72.3) {
                                    fileOut.write(";\"n/a\"");
                                } else {
                                    fileOut.write(";\"" + temperatureFormat.format(adc) + "\"");
                                }
                            }




                        } else {
                            // refrigerator sensors 7 to 9
                            double mt = 0;
                            switch (i) {
                                case 7:
                                    mt = cursor.getDouble(cursor.getColumnIndex("mt"));
                                    break;
                                case 8:
                                    mt = cursor.getDouble(cursor.getColumnIndex("mt2"));
                                    break;
                                case 9:
                                    mt = cursor.getDouble(cursor.getColumnIndex("mt3"));
                                    break;
                            }
                            // Refrigerator columns use "-" instead of "n/a", both when not
                            // connected and for a value of 72.3.
                            if (!Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("connect")))) {
                                fileOut.write(";\"" + "-" + "\"");
                            } else {
                                if (mt==72.3) {

                                    fileOut.write(";\"" + "-" + "\"");
                                }
                                else{
                                    fileOut.write(";\"" + temperatureFormat.format(mt) + "\"");
                                }
                            }

                        }
                    }
                }


                fileOut.write("\r\n");

            }


            cursor.close();

            fileOut.flush();
            // Closing the writer also closes the zip stream, which writes the archive's directory,
            // so the file is complete only after this.
            fileOut.close();

        } catch (Exception e) {
            // Covers write errors and the cancel exception from the loop; the exception's message,
            // when present, is appended after "; ".
            errorMessage=context.getString(R.string.csv_gen_err);
            if (e.getMessage()!=null){
                errorMessage+="; "+e.getMessage();
            }
            if (cursor!=null&&!cursor.isClosed()){
                cursor.close();
            }

            if (fileOut!=null){
                try {
                    fileOut.close();
                }catch (Exception ce){
                }
            }
            return null;
        }finally {
            // Runs after success and after failure; the checks make closing again harmless when
            // the try or catch already closed the cursor and writer.
            if (cursor!=null&&!cursor.isClosed()){
                cursor.close();

            }
            if (fileOut!=null){
                try {
                    fileOut.close();
                }catch (Exception ce){
                }
            }
        }



        // The returned File is the zip archive, not the .csv entry inside it.
        return  csvFile;
    }
}
