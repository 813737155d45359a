/*
 * Deletes old rows from the data and wialon tables on a background thread, with an optional
 * ProgressDialog shown before the work and dismissed after it. The data cutoff comes from the
 * settings_clean_days preference and the wialon cutoff from settings_wialon_timetocollect, each
 * counted in days back from now.
 */
package ru.synotor.mobile.utils;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.util.Date;

import ru.synotor.mobile.R;

public class ClearGarbageTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = "ClearGarbageTask";
    public SharedPreferences prefs;
    public ProgressDialog progressDialog;
    public Context context;
    public ClearGarbageTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // A null dialog is allowed; the task then runs with no UI.
        if (progressDialog == null) {
          return;
        }
        progressDialog.setTitle("Оптимизация данных");
        progressDialog.setMessage("Чистка записей ранее " + prefs.getString("settings_clean_days", "30") + " дней");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public Void doInBackground(Void... voids) {
        int clean_days = 30;
        String sDay = prefs.getString("settings_clean_days", "30");
        // "0" turns cleaning off entirely, so wialon rows are kept as well.
        if (sDay.equals("0")) {
            return null;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Below Android 11, when the database is not internal and write permission is missing,
        // both deletions are skipped.
        if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && (permissionCheck != PackageManager.PERMISSION_GRANTED)
                && !prefs.getString("dbstorage", "internal").equals("internal") ) {
            return null;
        }

        // Parsed outside any try block, so the preference must hold an integer string.
        clean_days = Integer.parseInt(sDay);

        // Cutoff is now minus the days in milliseconds; the long literals avoid int overflow,
        // since 30 days is 2592000000 ms.
        Date delDate = new Date(new Date().getTime() - clean_days * 1000L * 3600L * 24L);
        try {
            // Deletes rows whose ts is earlier than the cutoff formatted for SQL; a failure is
            // only logged, so the wialon cleanup still runs.
            DbOpenHelper.getInstance(context).getDb().execSQL("DELETE FROM data WHERE ts<?", new String[]{Formatting.formatForSqlDate().format(delDate)});
        } catch (Exception e) {
            Log.e(TAG, context.getString(R.string.db_error) + ": " + (e.getMessage() == null ? "" : e.getMessage()));
        }

        int wialon_clean_days = Integer.parseInt(prefs.getString("settings_wialon_timetocollect", "7"));
        Date wialonDelDate = new Date(new Date().getTime() - wialon_clean_days * 1000L * 3600L * 24L);
        try {
            DbOpenHelper.getInstance(context).getDb().execSQL("DELETE FROM wialon WHERE ts<?", new String[]{Formatting.formatForSqlDate().format(wialonDelDate)});
        } catch (Exception e) {
            Log.e(TAG, context.getString(R.string.db_error) + ": " + (e.getMessage() != null ? e.getMessage() : ""));
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
