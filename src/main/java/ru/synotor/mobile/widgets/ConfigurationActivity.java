/*
 * Lets the user pick the reading a temperature widget will show and saves that choice for the
 * widget. onCreate reads the widget id from the launching intent and fills a grid from
 * ConfigAdapter. A tap on a grid cell stores the item's text under "id-<widgetId>" in the
 * "settings" preferences, draws the widget once through TemperatureWidget.updateWidget and returns
 * the id as a successful result.
 */
package ru.synotor.mobile.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import ru.synotor.mobile.R;

import unnamed.ConfigAdapter;

public  class ConfigurationActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener {
    public int widgetId;
    public ConfigAdapter adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        // With a cancelled result set first, leaving the screen any way other than a grid tap
        // reports the configuration as not done.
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

        adapter = new ConfigAdapter(this);

        // Attach the adapter to a GridView
        GridView gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {


        SharedPreferences.Editor editor = getSharedPreferences("settings",MODE_PRIVATE).edit();
        // For widget 7 the key is "id-7"; TemperatureWidget.createWidgetBitmap reads the same key
        // to choose its title and value.
        editor.putString(String.format("id-%d", widgetId), adapter.getItem(position).toString());
        editor.apply();

        // No JSON is passed, so the first drawing has no snapshot data.
        TemperatureWidget.updateWidget(this, AppWidgetManager.getInstance(this), widgetId,null,null);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
