/*
 * Hosts a four-step wizard that collects a period and options for a device's archive, then prints
 * the archive on a receipt printer or exports it as a zip to share or to save. onCompleted reads
 * the wizard's answers back from the activity's intent extras, builds a column mask and hands off
 * to the static Print or export helpers. These helpers are public and take their own dialog and
 * finish flag, so other screens can call them directly. Printing first runs POSPrintTask in
 * length-only mode and passes its result to PrintCompletion. Export picks the PDF or CSV task from
 * a preference, and both tasks end in a single callback.
 */
package ru.synotor.mobile.archive.stepper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;
import com.stepstone.stepper.adapter.AbstractStepAdapter;

import java.io.File;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.ExportCSVTask;
import ru.synotor.mobile.utils.ExportPDFTask;
import ru.synotor.mobile.utils.OnTaskCompleted;
import ru.synotor.mobile.utils.printing.POSPrintTask;

// Мастер печати / экспорта архива: период, параметры, детализация, формат; режим (extra "mode"): print, share или file
public class StepperActivity extends AppCompatActivity implements StepperLayout.StepperListener {

    // длина чека (в точках принтера 203 dpi) на метр ленты: чек длиннее печатается только после подтверждения
    public static int getDotsPerMetre() {
        return 8000;
    }

    /**
     * Whole hours are shown in hours and anything else stays in minutes: 90 gives "90 мин.", 120
     * gives "2 ч.", and 0 gives "0 ч." because 0 % 60 is 0.
     */
    public static String get_detalization_str_localized(int minutes) {
        if (minutes % 60 != 0) return minutes + " мин.";
        return (minutes / 60) + " ч.";
    }

    // true - печатать не на чем (пользователю показано сообщение)
    public static boolean CheckPrinters(Activity activity) {
        // Returns false as soon as getPrinter finds a printer; the toast appears only when none is
        // found.
        if (POSPrintTask.getPrinter(activity) != null) return false;
        Toast.makeText(activity, R.string.printer_not_found, Toast.LENGTH_LONG).show();
        return true;
    }

    // сначала считаем длину чека, дальше печатью управляет PrintCompletion
    public static void Print(Activity activity, String sn, long last, long from, long to, int details, boolean[] print_adc,
                             boolean finishWhenDone, boolean with_last_vrn, ProgressDialog dialog) {
        // only_calc_len makes this first pass measure the receipt without sending anything to the
        // printer; PrintCompletion receives the measured length and is given this params object
        // and the dialog.
        POSPrintTask.POSPrintTaskParams params = new POSPrintTask.POSPrintTaskParams();
        params.context = activity;
        params.sn = sn;
        params.last = last;
        params.from = from;
        params.to = to;
        params.details = details;
        params.print_adc = print_adc;
        params.with_last_vrn = with_last_vrn;
        params.only_calc_len = true;
        POSPrintTask task = new POSPrintTask(new PrintCompletion(params, activity, finishWhenDone, dialog));
        // The task shows this dialog in onPreExecute and dismisses it in onPostExecute.
        task.setProgress(dialog);
        task.execute(params);
    }

    public static void Share(Activity activity, String sn, long last, long from, long to, boolean[] print_adc,
                             boolean finishWhenDone, boolean with_last_vrn, ProgressDialog dialog) {
        // Share is export with share set to true; the file mode in onCompleted calls export with
        // false.
        export(activity, sn, last, from, to, print_adc, finishWhenDone, with_last_vrn, dialog, true);
    }

    // выгрузка в zip (CSV или PDF по настройке settings_export_format), затем отправка или сообщение, где лежит файл
    public static void export(final Activity activity, String sn, long last, long from, long to, boolean[] print_adc,
                              final boolean finishWhenDone, boolean with_last_vrn, ProgressDialog dialog, final boolean share) {
        // One callback serves both the PDF and the CSV task. A null result means no file was made,
        // so nothing is sent or shown, but the activity is still finished when finishWhenDone is
        // set.
        OnTaskCompleted done = new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Object result) {
                if (result != null) {
                    File file = (File) result;
                    if (share) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        // The receiving app gets read access to the content URI only through this
                        // flag; getUriForFile needs a FileProvider registered under exactly this
                        // authority.
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.setType("application/zip");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "ru.synotor.mobile.fileprovider", file));
                        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.export)));
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.file_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    }
                }
                if (finishWhenDone) activity.finish();
            }
        };
        // Any value other than "1", including a missing preference that falls back to "0", selects
        // CSV.
        if ("1".equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_export_format", "0"))) {
            ExportPDFTask.ExportPDFTaskParams params = new ExportPDFTask.ExportPDFTaskParams();
            params.context = activity;
            params.sn = sn;
            params.last = last;
            params.from = from;
            params.to = to;
            params.print_adc = print_adc;
            params.with_last_vrn = with_last_vrn;
            ExportPDFTask task = new ExportPDFTask(done);
            task.setProgress(dialog);
            task.execute(params);
        } else {
            ExportCSVTask.ExportCSVTaskParams params = new ExportCSVTask.ExportCSVTaskParams();
            params.context = activity;
            params.sn = sn;
            params.last = last;
            params.from = from;
            params.to = to;
            params.print_adc = print_adc;
            params.with_last_vrn = with_last_vrn;
            ExportCSVTask task = new ExportCSVTask(done);
            task.setProgress(dialog);
            task.execute(params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stepper);

        // The listener set here gets onCompleted when the last step is completed and onError when
        // a step's verification fails.
        StepperLayout stepperLayout = (StepperLayout) findViewById(R.id.stepperLayout);
        stepperLayout.setListener(this);
        stepperLayout.setAdapter(new AbstractStepAdapter<Fragment>(getSupportFragmentManager()) {
            @Override
            public Fragment createStep(int position) {
                // Positions 0 to 2 map to the first three steps; any other position, which with a
                // count of 4 can only be 3, gives the format step.
                switch (position) {
                    case 0:
                        return new StepFragmentSelectPeriod();
                    case 1:
                        return new StepFragmentSelectParams();
                    case 2:
                        return new StepFragmentSelectDetails();
                    default:
                        return new StepFragmentSelectFormat();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        });
    }

    @Override
    public void onCompleted(View completeButton) {
        Intent intent = getIntent();
        // выбранные колонки: датчики adc1..adc6 и температуры t1..t3; ничего не выбрано - выбирает экспорт / печать
        boolean[] print_adc = new boolean[9];
        boolean selected = false;
        for (int i = 0; i < 9; i++) {
            // Indexes 0 to 5 read the extras adc1..adc6 and indexes 6 to 8 read t1..t3; for
            // example, i = 7 reads "t2".
            print_adc[i] = intent.getBooleanExtra(i < 6 ? "adc" + (i + 1) : "t" + (i - 5), false);
            selected |= print_adc[i];
        }
        if (!selected) print_adc = null;

        String sn = intent.getStringExtra("sn");
        // Missing extras make both ends of the period 0 milliseconds.
        long from = intent.getLongExtra("from", 0L);
        long to = intent.getLongExtra("to", 0L);
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        // Any mode other than "print", including a missing one, exports; among those, only "share"
        // sends the file and the rest save it.
        if ("print".equals(intent.getStringExtra("mode"))) {
            // CheckPrinters returns true when there is no printer; the dialog is then never shown
            // and the wizard stays open.
            if (CheckPrinters(this)) return;
            dialog.setTitle(R.string.print);
            // last = 0 makes the task use from and to as given, finishWhenDone = true closes the
            // wizard afterwards, and with_last_vrn = false prints rows for every vrn. A missing
            // details extra means 60 minutes.
            Print(this, sn, 0, from, to, intent.getIntExtra("details", 60), print_adc, true, false, dialog);
        } else {
            dialog.setTitle(R.string.export);
            export(this, sn, 0, from, to, print_adc, true, false, dialog, "share".equals(intent.getStringExtra("mode")));
        }
    }

    @Override
    public void onError(VerificationError verificationError) {
        // Shows the failing step's own verification message briefly.
        Toast.makeText(this, verificationError.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }
}
