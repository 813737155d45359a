/*
 * Runs a home-screen widget with one print button whose work is done by broadcasts between the
 * widget and the rest of the app. A tap reaches onReceive through a pending intent whose action
 * carries the widget id. If DeviceActivity is at the top of a running task, a REQPRINT broadcast
 * goes out. Otherwise the app opens with a warning. STARTPRINT shows the progress bar. ENDPRINT
 * hides it on every print widget and can show a toast. ASK swaps in an alert button, and ASKCLICK
 * swaps the print button back and opens the app. Each update builds a fresh RemoteViews, so each
 * one sets the button's click again.
 */
package ru.synotor.mobile.widgets;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;

public class PrintWidget extends AppWidgetProvider {

    /**
     * Used as a prefix: the widget id is appended, so each widget gets its own action and its own
     * pending intent even though all use request code 0.
     */
    public static String ACTION_CLICK = "ru.synotor.mobile.widgets.PRINTWIDGET_CLICK_";
    public static String ACTION_REQPRINT = "ru.synotor.mobile.widgets.PRINTWIDGET_REQPRINT";
    public static String ACTION_STARTPRINT = "ru.synotor.mobile.widgets.PRINTWIDGET_STARTPRINT";

    public static String ACTION_ENDPRINT = "ru.synotor.mobile.widgets.PRINTWIDGET_ENDPRINT";

    public static String ACTION_ASK = "ru.synotor.mobile.widgets.PRINTWIDGET_ASK";
    public static String ACTION_ASKCLICK = "ru.synotor.mobile.widgets.PRINTWIDGET_ASKCLICK";

    /**
     * Draws the print layout with its button wired for this widget. The options are fetched when
     * absent but not used further.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,  int widgetID, Bundle options) {

        Log.d("PrintWidget", "updateWidget appWidgetId=" + widgetID);
        if (options==null)
            options = appWidgetManager.getAppWidgetOptions(widgetID);

        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.widget_print);

        widgetView.setOnClickPendingIntent(R.id.button, null );
        setClick(context, widgetView, widgetID);

        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    // the print button of the widget sends its click to this provider
    static void setClick(Context context, RemoteViews widgetView, int widgetID) {
        // An explicit intent, so the click comes back to this provider whatever its action string
        // is.
        Intent intent = new Intent(context, PrintWidget.class);
        intent.setAction(ACTION_CLICK + String.valueOf(widgetID));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent,PendingIntent.FLAG_IMMUTABLE );
        widgetView.setOnClickPendingIntent(R.id.button, pendingIntent );
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetID, Bundle newOptions) {

        updateWidget(context, appWidgetManager, widgetID, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the ask, start and end broadcasts carry this extra. The click sends the id inside
        // its action instead.
        int widgetID = intent.getIntExtra("widget_id", -1);

        Log.d("PrintWidget", "onReceive - " + intent.getAction() + ", widget_id="+widgetID);
        Log.d("PrintWidget", "onReceive extras - " + ((intent.getExtras() == null) ? "null" : intent.getExtras().toString()));

        // System broadcasts, and any other action without a widget id except click and end, go
        // straight to the base class. So STARTPRINT, ASK and ASKCLICK do nothing without
        // "widget_id".
        if (widgetID ==-1 && !intent.getAction().startsWith(ACTION_CLICK) && !intent.getAction().startsWith(ACTION_ENDPRINT) ) {
            super.onReceive(context, intent);
            return;
        }

        if (intent.getAction().startsWith(ACTION_CLICK)) {

            // For an action ending in "_12" the replace leaves "12", which parses to widget 12.
            int wID = Integer.parseInt(intent.getAction().replace(ACTION_CLICK,""));

            // Printing needs the device screen to be open. Without it, the app's launcher intent
            // is started with a warning in the "message" extra.
            if (!isConnectedActivityRunning(context)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("ru.synotor.mobile");
                launchIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


                launchIntent.putExtra("message", "Печать из виджета возможна только после подключения к устройству!");
                context.startActivity(launchIntent);
                Log.d("PrintWidget", "Открыли приложение с предупреждением");

            } else {
                // This is an implicit broadcast with only the action and the widget id. Whatever
                // listens for ACTION_REQPRINT does the printing.
                Intent intentPrint = new Intent();
                intentPrint.setAction(ACTION_REQPRINT);
                intentPrint.putExtra("widget_id", wID);
                context.sendBroadcast(intentPrint);
                Log.d("PrintWidget", "Отправили команду на печать");
            }
        } else if (intent.getAction().equals(ACTION_STARTPRINT)) {

            // Обновим прогресбар
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(),  R.layout.widget_print);
            widgetView.setViewVisibility(R.id.progressBar, View.VISIBLE);
            // the update replaces the whole view set: it keeps the print button's click
            setClick(context, widgetView, widgetID);

            appWidgetManager.updateAppWidget(widgetID, widgetView);

            Log.d("PrintWidget", "Сделали progressBar видимый");

        } else if (intent.getAction().equals(ACTION_ENDPRINT)) {


            // Обновим прогресбар
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(),  R.layout.widget_print);
            widgetView.setViewVisibility(R.id.progressBar, View.GONE);
            // Надо обновить всех
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PrintWidget.class));

            if (appWidgetIds != null) {
                for (int i = 0; i < appWidgetIds.length; i++) {
                    // The same RemoteViews is reused in the loop. Setting the click again before
                    // each update points the button at that widget's own action.
                    setClick(context, widgetView, appWidgetIds[i]);
                    appWidgetManager.updateAppWidget(appWidgetIds[i], widgetView);
                }
            }

            Log.d("PrintWidget", "Закончили печать с result = " + ((intent.getStringExtra("result")==null)?"null":intent.getStringExtra("result")));

            // The optional "result" extra is shown as a short toast only when present.
            if (intent.getStringExtra("result") != null) {
                Toast.makeText(context, intent.getStringExtra("result"), Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getAction().equals(ACTION_ASK)) {

            // Покажем кнопку с предупреждением
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(),  R.layout.widget_print);
            // The print button is hidden and the alert button shown. Its click comes back as
            // ACTIONASKCLICK with the widget id in the extras.
            widgetView.setViewVisibility(R.id.progressBar, View.INVISIBLE);
            widgetView.setViewVisibility(R.id.buttonAlert, View.VISIBLE);
            widgetView.setViewVisibility(R.id.button, View.INVISIBLE);


            Intent intentAsk = new Intent(context, PrintWidget.class);
            intentAsk.setAction(ACTION_ASKCLICK);
            intentAsk.putExtra("widget_id",widgetID);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intentAsk,PendingIntent.FLAG_IMMUTABLE );
            widgetView.setOnClickPendingIntent(R.id.buttonAlert,pendingIntent);

            appWidgetManager.updateAppWidget(widgetID, widgetView);
            Log.d("PrintWidget", "Показали кнопку предупреждения");

        } else if (intent.getAction().equals(ACTION_ASKCLICK)) {

            // Вернем обратно кнопку печати
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(),  R.layout.widget_print);

            widgetView.setViewVisibility(R.id.buttonAlert, View.INVISIBLE);
            widgetView.setViewVisibility(R.id.button, View.VISIBLE);
            // The click is wired again because the fresh view set has no pending intents.
            setClick(context, widgetView, widgetID);

            appWidgetManager.updateAppWidget(widgetID, widgetView);

            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("ru.synotor.mobile");
            launchIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launchIntent);
            Log.d("PrintWidget", "Запустили приложуху с режимом возврата из фонового состояния");

        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // each print widget gets its button's click, as at the end of a print
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, PrintWidget.class))) {
            updateWidget(context, appWidgetManager, appWidgetId, null);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Looks through up to 1000 running tasks and returns true as soon as one has DeviceActivity as
     * its top activity. It returns false when the list is null or no task matches.
     */
    public static boolean isConnectedActivityRunning(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1000);

        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.topActivity.getClassName().equals(DeviceActivity.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
