package ru.synotor.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.SettingsHolder;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.standin.bt.StandIns;
import ru.synotor.mobile.widgets.ConfigurationActivity;
import ru.synotor.mobile.widgets.PrintWidget;
import ru.synotor.mobile.widgets.PrintWidgetConfActivity;
import ru.synotor.mobile.widgets.TemperatureWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets: temperature and print. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    @After
    public void reset() throws Exception {
        // JUnit runs this after every test, whether it passed or failed, so each test's
        // AppRun.start is paired with a stop.
        AppRun.stop();
    }

    /** The launcher places a widget and starts its configuration screen. */
    static <T extends Activity> T place(Activity from, Class<? extends android.appwidget.AppWidgetProvider> provider,
                                        int layout, Class<T> config) {
        // The shadow's createWidget binds a new widget of this provider and layout and returns its
        // id. The configure intent carries that id in EXTRA_APPWIDGET_ID, which is how the
        // configuration activity knows which widget it sets up.
        int id = shadowOf(AppWidgetManager.getInstance(from)).createWidget(provider, layout);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(from, config)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume, so its views exist before
        // callers click them.
        return Robolectric.buildActivity(config, intent).setup().get();
    }

    static int colour(Activity a, int id) {
        // Looks up the image view in the view the shadow renders for widget id. Its drawable must
        // be a BitmapDrawable, or the cast below throws ClassCastException.
        ImageView image = shadowOf(AppWidgetManager.getInstance(a)).getViewFor(id).findViewById(R.id.imageView);
        Bitmap tile = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Samples x = 5 on the middle row. The OR forces full alpha so the pixel compares with the
        // opaque Color constants: 0x0000FF00 becomes 0xFF00FF00, which is Color.GREEN.
        return tile.getPixel(5, tile.getHeight() / 2) | 0xFF000000;
    }

    /** Places the temperature widget and picks the parameter at this position (0 MT, 7 T2). */
    static int temperatureWidget(MainActivity main, int position) {
        ConfigurationActivity conf = place(main, TemperatureWidget.class, R.layout.widget_temperature, ConfigurationActivity.class);
        GridView grid = conf.findViewById(R.id.gridView);
        // Passes the cell view the adapter builds for that position, so the click reaches the
        // grid's item-click listener as a tap would; position also serves as the item id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // The activity must have set RESULT_OK, which is the result a launcher reads as the widget
        // being kept.
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        return conf.widgetId;
    }

    @Test
    public void temperatureWidgetShowsTheChosenValueAndOpensTheApp() throws Exception {
        MainActivity main = AppRun.start();
        int id = temperatureWidget(main, 0);
        // No device is connected yet, so the tile must be grey.
        assertEquals(Color.GRAY, colour(main, id));
        User.openDevice(main, StandIns.REGISTRATOR);
        assertTrue("value shown", AppRun.waitFor(() -> colour(main, id) == Color.GREEN, 5000));
        AppWidgetManager.getInstance(main).updateAppWidgetOptions(id, new Bundle()); // the user resizes it
        assertEquals("the value stays", Color.GREEN, colour(main, id));

        // Tapping the tile must start MainActivity; getNextStartedActivity returns the next start
        // recorded by the shadow application.
        shadowOf(AppWidgetManager.getInstance(main)).getViewFor(id).findViewById(R.id.imageView).performClick();
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void temperatureWidgetIsRedOutOfLimitsAndGreyForAValueTheDeviceLacks() throws Exception {
        MainActivity main = AppRun.start();
        main.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("soundEnabled", false).commit();
        // These settings go into the default preferences as Base64 under local_settings_cache
        // before either widget is placed. They set section 1 to mode 2 with limits of -40 and -25.
        SettingsHolder kept = new SettingsHolder();
        kept.resetToDefault();
        kept.putInt("settings_tempcontrol_section1mode", 2);
        kept.putDouble("settings_tempcontrol_section1min", -40);
        kept.putDouble("settings_tempcontrol_section1max", -25);
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("local_settings_cache", Base64.encodeToString(kept.serialize(), Base64.DEFAULT)).commit();
        int id = temperatureWidget(main, 0);
        int t2 = temperatureWidget(main, 7);
        User.openDevice(main, StandIns.REGISTRATOR);
        // The MT tile must turn red, since the test expects its value to lie outside the -40 to
        // -25 limits stored above.
        assertTrue("alarm shown", AppRun.waitFor(() -> colour(main, id) == Color.RED, 5000));
        assertEquals(Color.GRAY, colour(main, t2));
    }

    /** Places the print widget, picks 60 min by 5 min for the main device; the launcher lays it out. */
    static int printWidget(MainActivity main) {
        PrintWidgetConfActivity conf = place(main, PrintWidget.class, R.layout.widget_print, PrintWidgetConfActivity.class);
        conf.findViewById(R.id.radioButtonPeriod60).performClick();
        conf.findViewById(R.id.radioButtonDet5).performClick();
        conf.findViewById(R.id.buttonOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        AppWidgetManager.getInstance(main).updateAppWidgetOptions(conf.widgetId, new Bundle());
        return conf.widgetId;
    }

    static View widget(Activity a, int id, int view) {
        return shadowOf(AppWidgetManager.getInstance(a)).getViewFor(id).findViewById(view);
    }

    /** Whether the app has sent a broadcast with this action since they were cleared (the widget shows each as it comes). */
    static boolean sent(String action) {
        // getBroadcastIntents holds every intent broadcast since the last clearBroadcastIntents.
        // action.equals keeps an intent with a null action from matching.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void printWidgetPrintsTheArchiveThroughTheOpenDeviceScreen() throws Exception {
        MainActivity main = AppRun.start();
        DeviceActivity device = User.openDevice(main, StandIns.REGISTRATOR);
        int id = printWidget(main);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = device.getComponentName(); // the device screen is open
        // setTasks makes the shadowed ActivityManager report only this one task, whose top
        // activity is the open device screen.
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        // Cleared so that sent() sees only the broadcasts caused by the click below.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        widget(main, id, R.id.button).performClick();
        StandIns.Printer printer = (StandIns.Printer) StandIns.find(StandIns.PRINTER);
        // Printing an archive is given up to 60000 ms to end.
        assertTrue("printed", AppRun.waitFor(() -> sent(PrintWidget.ACTION_ENDPRINT), 60000));
        AppRun.idle();
        // After idle, the start broadcast must also have been sent, and the progress bar must be
        // hidden again.
        assertTrue("progress shown", sent(PrintWidget.ACTION_STARTPRINT));
        assertEquals(View.GONE, widget(main, id, R.id.progressBar).getVisibility());
        // The printer bytes are decoded as CP1251 so the Russian receipt lines compare as text.
        // They must hold the serial number and the 5-minute detail chosen in printWidget.
        String receipt = new String(printer.printed(), "CP1251");
        assertTrue(receipt, receipt.contains("Серийный номер: 1234567") && receipt.contains("Детализация: 5 мин."));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // Rebuilds the widget view as after a rotation; the button must still send ACTION_CLICK
        // followed by the widget id, e.g. ACTION_CLICK + 3 for widget 3.
        shadowOf(AppWidgetManager.getInstance(main)).reconstructWidgetViewAsIfPhoneWasRotated(id);
        widget(main, id, R.id.button).performClick();
        assertTrue("the button prints again", sent(PrintWidget.ACTION_CLICK + id));
    }

    @Test
    public void printWidgetButtonWorksAsSoonAsItIsPlaced() throws Exception {
        MainActivity main = AppRun.start();
        PrintWidgetConfActivity conf = place(main, PrintWidget.class, R.layout.widget_print, PrintWidgetConfActivity.class);
        // OK is pressed without choosing a period or detail, and the button must still work at
        // once.
        conf.findViewById(R.id.buttonOK).performClick();
        widget(main, conf.widgetId, R.id.button).performClick();
        assertTrue(sent(PrintWidget.ACTION_CLICK + conf.widgetId));
    }

    @Test
    public void printWidgetWithoutAConnectedDeviceOpensTheAppWithAWarning() throws Exception {
        MainActivity main = AppRun.start();
        int id = printWidget(main);
        widget(main, id, R.id.button).performClick();
        AppRun.idle();
        // With no device connected, the click must lead back into the app, whose latest dialog
        // then warns that printing from the widget needs a connection to the device.
        AppRun.launch(main);
        assertEquals("Печать из виджета возможна только после подключения к устройству!",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
