/*
 * Hosts a pager of parameter pages for up to two Bluetooth devices passed as the "dev1" and "dev2"
 * intent extras. A broadcast receiver listens for the "ru.synotor.needupdate" action and compares
 * the "device_adr" extra with each device's address. When they match, the pager adapter is told to
 * update that device's pages. The receiver is registered in onResume and unregistered in onPause,
 * so updates arrive only while the activity is in the foreground.
 */
package ru.synotor.mobile.device.params.details;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.synotor.mobile.R;

import unnamed.ParamPagerAdapter;

public class ParamDetailActivity extends AppCompatActivity {

    private BroadcastReceiver receiver;
    private ParamPagerAdapter pagerAdapter;

    /**
     * Passes the refresh on to the pager adapter, which owns the pages.
     */
    private void refreshDevice(BluetoothDevice device) {
        pagerAdapter.updateDevice(device);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Either extra may be missing and leave its device null; the receiver checks for null
        // before comparing addresses.
        final BluetoothDevice device = getIntent().getParcelableExtra("dev1");
        final BluetoothDevice device2 = getIntent().getParcelableExtra("dev2");
        pagerAdapter = new ParamPagerAdapter
                (getSupportFragmentManager(), this, device,device2);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String adr=intent.getStringExtra("device_adr");
                // Both checks always run, so when both devices have the same address, each is
                // refreshed.
                if(device!=null&&device.getAddress().equals(adr)){
                    refreshDevice(device);
                }
                if(device2!=null&&device2.getAddress().equals(adr)){
                    refreshDevice(device2);
                }
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button finishes the activity and returns to the screen that started it.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiver != null) {
            // Paired with the registration in onResume, so the receiver is registered only between
            // onResume and onPause.
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (receiver != null) {
            registerReceiver(receiver, new IntentFilter("ru.synotor.needupdate"));
        }
    }

}
