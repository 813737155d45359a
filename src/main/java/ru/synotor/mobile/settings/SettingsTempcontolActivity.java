/*
 * Shows the tempcontol settings screen by setting its layout as content, with no other logic here.
 */
package ru.synotor.mobile.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.synotor.mobile.R;

public class SettingsTempcontolActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tempcontol);
    }
}
