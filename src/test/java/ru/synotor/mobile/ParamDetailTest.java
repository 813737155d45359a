/*
 * Tests the detail screen of one parameter, reusing the static state and helpers of ParamsTabTest
 * (start, params, tap, device, reg) and its cleanup. detail opens a row's detail activity and
 * waits until its value is no longer "-". change waits for the control button and returns the
 * dialog it opens. input and enterSetPoint fill that dialog's text field and confirm it. The tests
 * check the description, value format and chart, then follow set point and mode changes to reg.sp
 * and reg.conf. They also check that an out-of-range set point is rejected and that the button is
 * gone when control is forbidden.
 */
package ru.synotor.mobile;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.params.details.ParamDetailActivity;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.standin.AppRun;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.synotor.mobile.ParamsTabTest.reg;

/** The detail view of a parameter: value, history chart and control of the unit. */
@RunWith(RobolectricTestRunner.class)
public class ParamDetailTest {
    /**
     * Label of the set point row, used by several tests.
     */
    static final String SP = "Заданная температура 1";

    @After
    public void leave() throws Exception {
        // Cleanup is delegated to ParamsTabTest, whose static device and reg these tests use, so
        // each test clears device and stops AppRun the same way.
        new ParamsTabTest().leave();
    }

    /** Taps the parameter with this label on the Params tab and waits for its detail page to show a value. */
    static ParamDetailActivity detail(MainActivity main, String label) {
        ListView list = ParamsTabTest.params(main);
        ParamsTabTest.tap(list, label);
        // launch returns the activity started from the device screen. assertNotNull fails if the
        // tap opened nothing.
        ParamDetailActivity detail = AppRun.launch(ParamsTabTest.device);
        assertNotNull(detail);
        // The value view shows "-" until data arrives, so the helper returns only after a real
        // value is displayed.
        assertTrue(AppRun.waitFor(() -> !value(detail).equals("-"), 10000));
        return detail;
    }

    static String value(ParamDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.val)).getText().toString();
    }

    /** Waits until the unit may be controlled, then taps "change". */
    static Dialog change(ParamDetailActivity detail) {
        View change = detail.findViewById(R.id.change);
        // The change button becomes visible only when control is allowed, so the helper waits up
        // to 10 s before clicking.
        assertTrue(AppRun.waitFor(() -> change.getVisibility() == View.VISIBLE, 10000));
        change.performClick();
        AppRun.idle();
        // The dialog opened by the click is the most recent one Robolectric has seen.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first EditText under v. It returns null if there is none. For a
     * view that is not a ViewGroup, the loop condition fails at once. A matching child is searched
     * twice, once to test and once to return.
     */
    static EditText input(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (input(((ViewGroup) v).getChildAt(i)) != null)
                return input(((ViewGroup) v).getChildAt(i));
        return null;
    }

    static void enterSetPoint(Dialog dialog, String value) {
        // The dialog's decor view is searched, so the field is found however the dialog nests it.
        // With no EditText this throws NullPointerException.
        input(dialog.getWindow().getDecorView()).setText(value);
        User.pressDialog(Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void aNumericParameterShowsItsDescriptionValueAndHistory() throws Exception {
        ParamDetailActivity detail = detail(ParamsTabTest.start(), "Температура 1");
        ViewPager pager = detail.findViewById(R.id.pager);
        // The pager has a single page, for the main device only, titled with the serial number.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("R-1234567", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Температура в кузове, основная зона",
                ((TextView) detail.findViewById(R.id.desc)).getText().toString());
        // The pattern accepts an optional minus, digits, one decimal and " °C", as in "-18.0 °C".
        assertTrue(value(detail).matches("-?\\d+\\.\\d °C"));
        LineChart chart = detail.findViewById(R.id.chart);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // A one-element array lets the lambda record the count, since captured locals must be
        // effectively final.
        int[] size = new int[1];
        assertTrue(AppRun.waitFor(() -> {
            // The chart's data is read through reflection from its "data" field.
            List<ILineDataSet> sets = ((LineData) ReflectionHelpers.getField(chart, "data")).getDataSets();
            size[0] = sets.get(1).getEntries().size();
            // Two data sets are expected, with the second holding at least 3 entries.
            return sets.size() == 2 && size[0] >= 3; // set point and air, growing with each packet
        }, 10000));
    }

    @Test
    public void changingTheSetPointReachesTheUnit() throws Exception {
        ParamDetailActivity detail = detail(ParamsTabTest.start(), SP);
        assertEquals("-18.0 °C", value(detail));
        enterSetPoint(change(detail), "-20");
        // reg.sp is the set point held by the registrator. The wait passes once the command has
        // reached it.
        assertTrue(AppRun.waitFor(() -> reg.sp == -20, 10000));
        assertTrue(AppRun.waitFor(() -> "Команда отправлена!".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppRun.waitFor(() -> value(detail).equals("-20.0 °C"), 10000));
    }

    @Test
    public void changingTheModeReachesTheUnit() throws Exception {
        ParamDetailActivity detail = detail(ParamsTabTest.start(), "Режим работы");
        assertEquals("Start/Stop", value(detail));
        change(detail);
        User.pressDialog(Dialog.BUTTON_POSITIVE);
        // Confirming the mode dialog must set reg.conf to 2, after which the displayed mode
        // changes from Start/Stop to Continuous.
        assertTrue(AppRun.waitFor(() -> reg.conf == 2, 10000));
        assertTrue(AppRun.waitFor(() -> value(detail).equals("Continuous"), 10000));
    }

    @Test
    public void aSetPointOutOfRangeIsNotSent() throws Exception {
        ParamDetailActivity detail = detail(ParamsTabTest.start(), SP);
        enterSetPoint(change(detail), "40");
        assertEquals("Не корректное число!", ShadowToast.getTextOfLatestToast());
        // The condition is always false, so this only waits 1.5 s, leaving time for any command
        // before reg.sp is checked.
        AppRun.waitFor(() -> false, 1500);
        // The set point is still -18, with a tolerance of 0.
        assertEquals(-18, reg.sp, 0);
    }

    @Test
    public void noChangeButtonWhenTheUnitForbidsControl() throws Exception {
        MainActivity main = ParamsTabTest.start();
        // The config slot is changed before the detail opens, so the configuration read for this
        // session carries "0".
        reg.cfg[CommandGetConfig.CONFIG_ALLOW_MANAGE_ID] = "0";
        ParamDetailActivity detail = detail(main, SP);
        // The wait is on the exchange thread reporting ManageStates.No. idle then lets the UI
        // apply it before the button's visibility is checked.
        assertTrue(AppRun.waitFor(() -> DeviceActivity.taskMain.allowManage == ExchangeThread.ManageStates.No, 10000));
        AppRun.idle();
        assertEquals(View.GONE, detail.findViewById(R.id.change).getVisibility());
    }
}
