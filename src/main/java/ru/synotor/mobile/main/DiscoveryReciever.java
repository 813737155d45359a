/*
 * Receives Bluetooth adapter and device broadcasts and passes them on to the hosting activity and
 * to the discovery list adapter. getIntentFilter builds the filter for the six actions that
 * onReceive handles. Adapter power changes close a DeviceActivity or update a MainActivity.
 * Discovery start and finish are forwarded to MainActivity. Found or renamed devices whose name
 * starts with "iQF" are added to the adapter with their signal strength. startServiceDiscovery
 * separately asks one device for its service UUIDs through a reflected method call.
 */
package ru.synotor.mobile.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.devlist.BtDiscoveryAdapter;
import ru.synotor.mobile.utils.Log;

public class DiscoveryReciever extends BroadcastReceiver {

    public DiscoveryReciever(BtDiscoveryAdapter btDiscoveryAdapter) {
        this.adapter = btDiscoveryAdapter;
    }

    public static String tag = "DiscoveryReciever";
    public final BtDiscoveryAdapter adapter;

    // fetchUuidsWithSdp is looked up by reflection
    public static void startServiceDiscovery(BluetoothDevice device){
        // Each reflection step logs its failure and moves on, so a missing class or method makes
        // the whole call a silent no-op.
        Class clsBluetoothDevice = null;
        try {
            clsBluetoothDevice = Class.forName("android.bluetooth.BluetoothDevice");
        } catch (ClassNotFoundException e) {
            Log.e(tag, "android.bluetooth.BluetoothDevice not found.");
        }

        Method method = null;
        if(clsBluetoothDevice != null) {
            try {
                // getMethod finds only a public method with no parameters under this name.
                method = clsBluetoothDevice.getMethod("fetchUuidsWithSdp");
            } catch (NoSuchMethodException e) {
                Log.e(tag, "fetchUuidsWithSdp not found.");
            }
        }else{
            return;
        }

        if(method != null){
            try {
                // The device is the receiver of the call, and the returned value is ignored. Any
                // exception thrown by the invoked method is caught and logged.
                method.invoke(device);
            } catch (Exception e) {
                Log.e(tag, "Failed to invoke fetchUuidsWithSdp method.");
            }
        }
    }

    public IntentFilter intentFilter;
    public IntentFilter getIntentFilter() {
        // The filter is built on the first call and cached, so every later call returns the same
        // instance.
        if(intentFilter != null)
            return intentFilter;

        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
            // The -1 default is neither STATE_OFF nor STATE_ON, so an intent without EXTRA_STATE
            // matches neither branch, and other states such as turning on or off are ignored.
            if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    -1) == BluetoothAdapter.STATE_OFF){
                if(context instanceof DeviceActivity)
                    ((DeviceActivity)context).finish();
                if(context instanceof MainActivity) {
                    ((MainActivity)context).onBtDisabled();
                    ((MainActivity)context).onDscoveryFinished();
                }
            }
            if(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    -1) == BluetoothAdapter.STATE_ON){
                // Switching the adapter on also finishes a DeviceActivity, just as switching it
                // off does.
                if(context instanceof DeviceActivity)
                    ((DeviceActivity)context).finish();
                if(context instanceof MainActivity)
                    ((MainActivity)context).onBtEnabled();
            }
        }
        else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
            // This branch assumes the context is a MainActivity, since it casts without the
            // instanceof check used above.
            MainActivity mainActivity =
                    (MainActivity) context;
            mainActivity.onDscoveryStarted();
        }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            MainActivity mainActivity = (MainActivity) context;
            // onDscoveryFinished is called first and onBtEnabled second.
            mainActivity.onDscoveryFinished();
            mainActivity.onBtEnabled();
        }else if(BluetoothDevice.ACTION_NAME_CHANGED.equals(action)){
            // Short.MIN_VALUE (-32768) stays as the RSSI when the intent carries no EXTRA_RSSI.
            short rssi = Short.MIN_VALUE;
            BluetoothDevice device = (BluetoothDevice)
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, rssi);

            if(device == null)
                return;
            if(device.getName() == null) {return;}
            // A device whose name was still null when ACTION_FOUND arrived is skipped there. It
            // can be added here once a name starting with "iQF" arrives.
            if(!device.getName().startsWith("iQF")){return;}
            if(adapter != null) {
                adapter.addDevice(device, rssi);
                // The whole list is refreshed after every single added device.
                adapter.notifyDataSetChanged();
            }
        }else if(BluetoothDevice.ACTION_FOUND.equals(action)){
            short rssi = Short.MIN_VALUE;
            BluetoothDevice device = (BluetoothDevice)
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if(device == null)
                return;
            if(device.getName() == null) {return;}
            if(!device.getName().startsWith("iQF")){return;}

            if(adapter != null) {
                // Unlike the name-change branch, the RSSI is read only when an adapter is present
                // to receive it.
                rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, rssi);
                adapter.addDevice(device, rssi);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
