/*
 * Decides, once a print task reports its result, whether and how to run the real receipt print.
 * onTaskCompleted reads the result as an integer measured against
 * StepperActivity.getDotsPerMetre(): zero ends the flow, a value above that threshold asks the
 * user through an AlertDialog, and any other value prints at once. Both print paths reach
 * startPrint, which clears params.only_calc_len and runs a POSPrintTask whose result goes to a
 * PrintResultHandler built from this object. When the activity is a DeviceActivity, broadcasts to
 * PrintWidget carry its current widget id.
 */
package ru.synotor.mobile.archive.stepper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.OnTaskCompleted;
import ru.synotor.mobile.utils.printing.POSPrintTask;
import ru.synotor.mobile.widgets.PrintWidget;

public class PrintCompletion implements OnTaskCompleted {

    //region Fields
    public final Activity activity;
    /**
     * The same progress dialog is handed to each POSPrintTask and its PrintResultHandler.
     */
    public final ProgressDialog dialog;
    /**
     * When true, every path that ends without printing (zero result, No, cancel) finishes the
     * activity.
     */
    public final boolean finishWhenDone;
    public final POSPrintTask.POSPrintTaskParams params;
    //endregion

    //region Constructor
    public PrintCompletion(POSPrintTask.POSPrintTaskParams params, Activity activity, boolean finishWhenDone,
                           ProgressDialog dialog) {
        super();
        this.params = params;
        this.activity = activity;
        this.finishWhenDone = finishWhenDone;
        this.dialog = dialog;
    }
    //endregion

    //region Public Methods
    @Override
    public void onTaskCompleted(Object result) {
        // A null result would throw NullPointerException on unboxing, and a non-Integer result a
        // ClassCastException.
        int roundSteps = (Integer) result;

        // Cleared before branching so the shared params describe a real print on every later path;
        // startPrint clears it again for callers that reach it directly.
        params.only_calc_len = false;

        // Zero means nothing to print: the widget is told via ACTION_ASK, and no POSPrintTask is
        // started.
        if (roundSteps == 0) {
            if (this.activity instanceof DeviceActivity) {
                Intent broadcastPrinted = new Intent(this.activity, PrintWidget.class);
                broadcastPrinted.setAction(PrintWidget.ACTION_ASK);
                broadcastPrinted.putExtra("widget_id",
                        ((DeviceActivity) this.activity).getCurPrintWidgetID());
                this.activity.sendBroadcast(broadcastPrinted);
            }

            if (finishWhenDone) this.activity.finish();

            return;
        }

        // The comparison is strict, so a value exactly equal to one metre's dots prints without
        // asking.
        if (roundSteps > StepperActivity.getDotsPerMetre()) {
            // Receipt is longer than the threshold: ask the user before printing.

            if (this.activity instanceof DeviceActivity) {
                Intent broadcastPrinted = new Intent(this.activity, PrintWidget.class);
                broadcastPrinted.setAction(PrintWidget.ACTION_ASK);
                broadcastPrinted.putExtra("widget_id",
                        ((DeviceActivity) this.activity).getCurPrintWidgetID());
                this.activity.sendBroadcast(broadcastPrinted);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("Предупреждение");
            // If getDotsPerMetre() returned 8000 and roundSteps were 12000, the message would show
            // 1.5 metres in the formatForSum format.
            builder.setMessage("Длина чека будет около " +
                            Formatting.formatForSum().format(roundSteps / (double)StepperActivity.getDotsPerMetre()) +
                            " метров. Продолжить?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if(activity instanceof DeviceActivity) {
                                Intent broadcastPrinted = new Intent(activity, PrintWidget.class);
                                broadcastPrinted.setAction(PrintWidget.ACTION_STARTPRINT);
                                broadcastPrinted.putExtra("widget_id", ((DeviceActivity) activity).getCurPrintWidgetID());
                                activity.sendBroadcast(broadcastPrinted);
                            }
                            // Confirmed prints start with one retry, as the direct path does.
                            runPrint(PrintCompletion.this, params, PrintCompletion.this.dialog, 1);
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Declining starts no print; params keep only_calc_len false.
                            if(finishWhenDone) activity.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog without a button is handled like No.
                            if(finishWhenDone) activity.finish();
                        }
                    })
                    .show();

        } else {
            startPrint(params, dialog, 1);
        }
    }
    //endregion

    //region Print Methods
    public static void runPrint(PrintCompletion pc, POSPrintTask.POSPrintTaskParams params, ProgressDialog progressDialog,
                                int retriesLeft) {

        // Thin static wrapper so the anonymous listener can start the print through the enclosing
        // instance.
        pc.startPrint(params, progressDialog, retriesLeft);
    }

    public final void startPrint(POSPrintTask.POSPrintTaskParams params, ProgressDialog progressDialog, int retriesLeft)
    {
        params.only_calc_len = false;

        // The handler gets this object, the retry count, params and dialog, so it has what it
        // needs to call startPrint again.
        POSPrintTask pt = new POSPrintTask(new PrintResultHandler(this, retriesLeft, params, progressDialog));
        // The progress dialog must be attached before execute so the task can use it while
        // running.
        pt.setProgress(progressDialog);
        pt.execute(params);
    }
    //endregion
}
