/*
 * Configures a print widget. It restores and saves a read period and a detail step, and it records
 * whether the widget targets the main device. Each selector's radio ids map by position to the
 * numbers in the matching values array. A checked change looks up the index and commits the number
 * under a key that ends in the widget id. On start, the stored numbers are mapped back to ids to
 * check the saved buttons. OK saves the main-device flag and returns the widget id as a successful
 * result.
 */
package ru.synotor.mobile.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.ToggleButtonGroupTableLayout;
import ru.synotor.mobile.utils.Utils;

public class PrintWidgetConfActivity extends AppCompatActivity implements View.OnClickListener{
    public int widgetId;
    public ToggleButtonGroupTableLayout periodSelector, detailsSelector;
    public Button okButton;

    /**
     * Must stay in the same order and length as periodValues: entry i of one matches entry i of
     * the other.
     */
    public final int[] periodIds = {
            R.id.radioButtonPeriodNow,
            R.id.radioButtonPeriod60,
            R.id.radioButtonPeriod180,
            R.id.radioButtonPeriod480,
            R.id.radioButtonPeriod1440,
            R.id.radioButtonPeriod2880,
            R.id.radioButtonPeriod4320,
            R.id.radioButtonPeriod7200,
            R.id.radioButtonPeriod10080,
            R.id.radioButtonPeriod20160,
            R.id.radioButtonPeriod43200,
            R.id.radioButtonPeriod1000000
    };

    public final int[] periodValues = {
            6,
            60,
            180,
            480,
            1440,
            2880,
            4320,
            7200,
            10080,
            20160,
            43200,
            1000000
    };

    /**
     * Parallel to detailValues in the same way, so index 3 (radioButtonDet15) stands for 15.
     */
    public final int[] detailIds = {
            R.id.radioButtonDet1,
            R.id.radioButtonDet5,
            R.id.radioButtonDet10,
            R.id.radioButtonDet15,
            R.id.radioButtonDet30,
            R.id.radioButtonDet45,
            R.id.radioButtonDet60,
            R.id.radioButtonDet120,
            R.id.radioButtonDet240,
            R.id.radioButtonDet1440
    };

    public final int[] detailValues = {
            1,
            5,
            10,
            15,
            30,
            45,
            60,
            120,
            240,
            1440
    };


    /**
     * Writes one int to the shared "settings" file. commit() writes synchronously before
     * returning.
     */
    public final void commitInt(String key, int value) {
        SharedPreferences sPref = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    @Override
    public void onClick(View v) {

        SharedPreferences sPref = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();

        // Only the state of radioButtonMain is read here. The flag is stored as
        // isMainDevice-<widgetId>, for example "isMainDevice-7".
        boolean isMain = ((RadioButton) findViewById(R.id.radioButtonMain)).isChecked();
        editor.putBoolean(String.format("isMainDevice-%d", widgetId), isMain);
        editor.commit();
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_widget_conf);

        // Set first so that backing out cancels widget placement.
        setResult(RESULT_CANCELED);

        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        periodSelector  = (ToggleButtonGroupTableLayout) findViewById(R.id.periodSelector);
        detailsSelector = (ToggleButtonGroupTableLayout) findViewById(R.id.detailsSelector);

        okButton = (Button) findViewById(R.id.buttonOK);
        okButton.setOnClickListener(this);


        SharedPreferences sPref = getSharedPreferences("settings", MODE_PRIVATE);

        periodSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // The checked id is turned into its array position. That position indexes
                // periodValues, so a tap on radioButtonPeriod180 stores 180 under
                // "read_period-<widgetId>".
                int index = Utils.getArrayIndex(periodIds, checkedId);
                commitInt(String.format("read_period-%d", widgetId),periodValues[index]);
            }
        });

        detailsSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                int index = Utils.getArrayIndex(detailIds, checkedId);
                commitInt(String.format("read_details-%d", widgetId),detailValues[index]);
            }
        });

        // With nothing stored, the default is 1440. That sits at index 4, so radioButtonPeriod1440
        // is checked.
        int readPeriod = sPref.getInt(String.format("read_period-%d", widgetId), 1440);
        int readPeriodIndex = Utils.getArrayIndex(periodValues, readPeriod);
        // A stored number missing from the values array gives a negative index, and no button is
        // pre-checked.
        if (readPeriodIndex >= 0) {
            periodSelector.check(periodIds[readPeriodIndex]);
        }

        // The default 15 maps to index 3, radioButtonDet15.
        int readDetails = sPref.getInt(String.format("read_details-%d", widgetId), 15);
        int readDetailsIndex = Utils.getArrayIndex(detailValues, readDetails);
        if (readDetailsIndex >= 0) {
            detailsSelector.check(detailIds[readDetailsIndex]);
        }

    }


}
