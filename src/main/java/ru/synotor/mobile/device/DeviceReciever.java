/*
 * Listens for the app's own device broadcasts and for Bluetooth adapter state changes, then
 * forwards each one to a DeviceActivity method. getIntentFilter builds the matching filter once
 * and caches it. onReceive casts the context it gets to DeviceActivity, so the receiver must be
 * registered from that activity. The print-request action is checked outside the main if-else
 * chain.
 */
package ru.synotor.mobile.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.synotor.mobile.widgets.PrintWidget;

public class DeviceReciever extends BroadcastReceiver {
    /**
     * Built on the first getIntentFilter call and returned unchanged afterwards.
     */
    public IntentFilter intentFilter;

    /**
     * The context passed here is not stored; onReceive uses the context it is given instead.
     */
    public DeviceReciever(Context context) {
    }

    public IntentFilter getIntentFilter() {
        if (intentFilter != null)
            return intentFilter;
        intentFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);

        // Each string added here must equal one compared in onReceive. An action that is filtered
        // but not compared is received and then ignored.
        intentFilter.addAction("ru.synotor.bterror");
        intentFilter.addAction("ru.synotor.connected");
        intentFilter.addAction("ru.synotor.btdata");
        intentFilter.addAction("ru.synotor.refconnect");
        intentFilter.addAction("ru.synotor.needpsw");
        intentFilter.addAction("ru.synotor.fw_is_old");
        intentFilter.addAction("ru.synotor.fw_is_too_old");
        intentFilter.addAction("ru.synotor.needupdate");

        intentFilter.addAction("ru.synotor.mobile.integrations.ACTION_WIALON_MESSAGE");

        intentFilter.addAction(PrintWidget.ACTION_REQPRINT);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Most branches read the Bluetooth device from the parcelable extra "device" and pass it
        // on.
        if ("ru.synotor.bterror".equals(action)) { // BT нет
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onBtError(device);
        } else if ("ru.synotor.connected".equals(action)) { // BT подключён
            // A connected broadcast must carry a "data" bundle with "ver".
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onBtConnected(device, intent.getBundleExtra("data").getString("ver"));
        } else if ("ru.synotor.btdata".equals(action)) { // BT получил данные
            BluetoothDevice device = intent.getParcelableExtra("device");
            // All values come from the "data" bundle: json, ver and three flags. A flag key that
            // is missing reads as false, since Bundle.getBoolean defaults to false.
            boolean isRegistrator = intent.getBundleExtra("data").getBoolean("isRegistrator");
            ((DeviceActivity) context).onBtData(device, intent.getBundleExtra("data").getString("json"), isRegistrator, intent.getBundleExtra("data").getBoolean("isNeedDebug"), intent.getBundleExtra("data").getBoolean("isNeedMetrology"), intent.getBundleExtra("data").getString("ver"));
        } else if ("ru.synotor.refconnect".equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onBtRefConnect(device);
        } else if ("ru.synotor.needpsw".equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onBtNeedPsw(device);
        } else if ("ru.synotor.fw_is_old".equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onFwIsOld(device);
        } else if ("ru.synotor.fw_is_too_old".equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onFwIsTooOld(device);
        } else if ("ru.synotor.needupdate".equals(action)) {
            ((DeviceActivity) context).onUpdate();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) { // BT выключен
            // Only STATE_OFF is handled; other states, or a missing EXTRA_STATE (read as -1), fall
            // through. finishWork(false) runs before finish() so the activity ends its work before
            // closing.
            DeviceActivity activity = (DeviceActivity) context;
            activity.finishWork(false);
            activity.finish();
        } else if ("ru.synotor.mobile.integrations.ACTION_WIALON_MESSAGE".equals(action)) {
            // The status text travels under the extra key "Message", along with the device.
            String status = intent.getStringExtra("Message");
            BluetoothDevice device = intent.getParcelableExtra("device");
            ((DeviceActivity) context).onWialonMessage(status, device);
        }
        // This check stands apart from the chain above, but an action can equal only one string,
        // so it never runs together with another branch.
        if (PrintWidget.ACTION_REQPRINT.equals(action)) {
            // A missing widget id arrives as -1 and is still passed on.
            int widgetID = intent.getIntExtra("widget_id", -1);
            ((DeviceActivity) context).onWidgetPrint(widgetID);
        }
    }
}
