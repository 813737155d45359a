/*
 * Receives the result of one print attempt and decides whether to retry or to finish. A failed
 * attempt with retries left starts another run through PrintCompletion with the same parameters
 * and dialog and one retry fewer. Otherwise it closes the dialog, broadcasts the end of printing
 * to PrintWidget and, if asked, finishes the activity.
 */
package ru.synotor.mobile.archive.stepper;

import android.app.ProgressDialog;
import android.content.Intent;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.OnTaskCompleted;
import ru.synotor.mobile.utils.printing.POSPrintTask;
import ru.synotor.mobile.widgets.PrintWidget;

// Конец печати чека: при ошибке печатаем ещё раз, пока остались попытки (retriesLeft), затем закрываем диалог,
// сообщаем виджету печати об окончании и при необходимости закрываем экран
public class PrintResultHandler implements OnTaskCompleted {

    public final PrintCompletion pc;
    public final int retriesLeft;
    public final POSPrintTask.POSPrintTaskParams params;
    public final ProgressDialog dialog;

    public PrintResultHandler(PrintCompletion pc, int retriesLeft, POSPrintTask.POSPrintTaskParams params, ProgressDialog dialog) {
        this.pc = pc;
        this.retriesLeft = retriesLeft;
        this.params = params;
        this.dialog = dialog;
    }

    @Override
    public void onTaskCompleted(Object result) {
        // The task result is the receipt length in printer dots, so any positive value counts as
        // printed and 0 counts as a failure.
        boolean printed = (Integer) result > 0;
        if (!printed && retriesLeft > 0) {
            // Returning here skips the dismiss and the broadcast, so the widget is told about the
            // end only after the final attempt.
            PrintCompletion.runPrint(pc, params, dialog, retriesLeft - 1);
            return;
        }

        if (dialog != null && dialog.isShowing()) dialog.dismiss();

        Intent broadcastPrinted = new Intent(pc.activity, PrintWidget.class);
        broadcastPrinted.setAction(PrintWidget.ACTION_ENDPRINT);
        if (pc.activity instanceof DeviceActivity) {
            // The widget id is added only when printing came from DeviceActivity; a broadcast from
            // any other activity carries no id.
            broadcastPrinted.putExtra("widget_id", ((DeviceActivity) pc.activity).getCurPrintWidgetID());
        }
        // A successful print sends no result extra; only a failure adds the error text.
        if (!printed) broadcastPrinted.putExtra("result", "Ошибка печати");
        pc.activity.sendBroadcast(broadcastPrinted);

        if (pc.finishWhenDone) pc.activity.finish();
    }
}
