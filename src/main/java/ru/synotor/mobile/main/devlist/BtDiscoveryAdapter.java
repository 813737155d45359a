/*
 * List adapter for Bluetooth discovery results. It keeps its own DeviceEntry list, deduplicated by
 * address, instead of ArrayAdapter's storage, and getCount and getDevice read that list. The
 * "second_pos" int extra on the host MainActivity's intent is shared with the fragment that drives
 * this adapter. It holds the position chosen as the first device of a pair, with -1 meaning none.
 * getView highlights that position and clear resets it, so the context must be a MainActivity.
 */
package ru.synotor.mobile.main.devlist;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.synotor.mobile.R;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.utils.CustomFonts;

public class BtDiscoveryAdapter extends ArrayAdapter<BluetoothDevice> {

    /**
     * Backing store for every row. Positions here are the ones stored in "second_pos".
     */
    public final ArrayList<DeviceEntry> devices;

    public BtDiscoveryAdapter(Context context) {
        super(context, -1);
        devices = new ArrayList<>();
    }

    /**
     * Adds a device once per address. For a known address it only updates the signal strength, and
     * only when the new reading is not Short.MIN_VALUE, which stands for an unknown RSSI. A known
     * value is therefore never replaced by unknown.
     */
    public void addDevice(BluetoothDevice device, short rssi) {
        int idx = findInList(device);
        if (idx == -1) {
            devices.add(new DeviceEntry(device, rssi));
        } else {
            if (rssi != Short.MIN_VALUE) {
                devices.get(idx).rssi = rssi;
            }
        }
    }

    /**
     * Empties only the local list without calling the superclass. It also drops any pending pair
     * selection, because stored positions would no longer match.
     */
    @Override
    public void clear() {
        devices.clear();
        ((MainActivity) getContext()).getIntent().putExtra("second_pos", -1);
    }

    /**
     * Linear search by MAC address string, returning the index or -1.
     */
    public int findInList(BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).device.getAddress().equals(device.getAddress())) return i;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position).device;
    }

    public static class ViewHolder {
        public TextView asterisk;
        public TextView name;
        public TextView mac;
        public TextView rssi;
        public ImageView level;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.device_item, parent, false);

            holder = new ViewHolder();
            holder.asterisk = convertView.findViewById(R.id.asterisk);
            holder.asterisk.setTypeface(CustomFonts.getTypefaseForAsterisk(getContext()));

            holder.name = convertView.findViewById(R.id.name);
            holder.name.setTypeface(CustomFonts.getTypefaseForLogo(getContext()));

            holder.rssi = convertView.findViewById(R.id.rssi);
            holder.level = convertView.findViewById(R.id.level);
            holder.mac = convertView.findViewById(R.id.mac);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.asterisk.setText("*");
        // The row picked as the first device of a pair gets a blue asterisk, and every other row
        // gets a black one.
        if (((MainActivity) getContext()).getIntent().getIntExtra("second_pos", -1) == position) {
            holder.asterisk.setTextColor(Color.BLUE);
        } else {
            holder.asterisk.setTextColor(Color.BLACK);
        }

        String name = devices.get(position).device.getName();

        if (name == null) {
            holder.name.setText("");
        } else {
            // Shows the name without its first three characters, so "ABCdev" is shown as "dev".
            holder.name.setText(name.substring(3));
        }

        String addr = devices.get(position).device.getAddress();

        if (addr == null) {
            holder.mac.setText("");
        } else {
            holder.mac.setText(addr);
        }

        short rssi = devices.get(position).rssi;
        if (rssi != Short.MIN_VALUE) {

            // Maps dBm to a level icon: -50 gives amazing, -60 good, -67 ok, -70 notgood (the ok
            // test is strictly greater than -70), and -85 bad.
            if (rssi >= -50) {
                holder.level.setImageResource(R.drawable.bt_level_amazing);
            } else if (rssi >= -65) {
                holder.level.setImageResource(R.drawable.bt_level_good);
            } else if (rssi > -70) {
                holder.level.setImageResource(R.drawable.bt_level_ok);
            } else if (rssi >= -80) {
                holder.level.setImageResource(R.drawable.bt_level_notgood);
            } else {
                holder.level.setImageResource(R.drawable.bt_level_bad);
            }

            holder.rssi.setText(String.valueOf(rssi) + " dBm");

        } else {
            // An unknown RSSI is shown with the lowest icon and an "unknown" label instead of a
            // number.
            holder.level.setImageResource(R.drawable.bt_level_bad);
            holder.rssi.setText("неизвестно");
        }

        return convertView;
    }

    public class DeviceEntry {
        public BluetoothDevice device;
        public short rssi;

        public DeviceEntry(BluetoothDevice device, short rssi) {
            this.device = device;
            this.rssi = rssi;
        }
    }
}
