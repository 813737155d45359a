/*
 * Hosts the settings fragment under a toolbar with an up arrow, and routes the permission and
 * activity results that arrive at the activity. The fragment is added only on first creation;
 * after recreation, the instance restored by the fragment manager is looked up again so the field
 * refers to it. Location results go to GPS, and other permission results are passed on to the
 * fragment.
 */
package ru.synotor.mobile.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.GPS;

/**
 * Экран настроек: показывает SettingsFragment, который сам читает из интента режим (mode)
 * и признак блокировки (is_mobilesettings_locked)
 */
public class SettingsActivity extends AppCompatActivity {

    public SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adding the fragment again after recreation would place a second fragment on top of the
        // restored one.
        if (savedInstanceState == null) {
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settings_container, fragment).commit();
        } else {
            fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // разрешения запрашиваются от имени активности: 31416 (геолокация) ждет GPS, остальные (31418) - фрагмент
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 31416) {
            // An empty result array, which happens when the request is interrupted, counts as
            // denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // GPS receives the permission answer as RESULT_OK or RESULT_CANCELED, so it handles it
            // in the same way as an activity result.
            GPS.onActivityResult(this, requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
        } else if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ответ на включение геолокации (31415)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to GPS; requestCode is not checked here.
        GPS.onActivityResult(this, requestCode, resultCode, data);
    }
}
