/*
 * Drives the device-list screen. Bluetooth discovery fills BtDiscoveryAdapter through a
 * DiscoveryReciever, and a tap or long-press launches DeviceActivity with one device or a pair.
 * The chosen addresses are saved in the "settings" preferences so that reConnect can later skip
 * discovery and connect straight away. init must run before onCreateView, because the list view is
 * bound to the adapter it creates. onResumeFragment and onPauseFragment register and unregister
 * the receiver. onBTon and onBToff switch between the list and the Bluetooth-off panel. The
 * discoveryPending flag allows one scan per resume or Bluetooth-off cycle. Scan start and end are
 * reported to MainActivity.
 */
package ru.synotor.mobile.main.devlist;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.main.DiscoveryReciever;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.utils.NonScrollListView;

public class DeviceListFragment extends Fragment {

    public NonScrollListView listView;
    public BtDiscoveryAdapter adapter;

    public SwipeRefreshLayout swipeRefresh;
    public TextView statusText;
    public LinearLayout btOffLayout;
    public LinearLayout listLayout;

    public DiscoveryReciever receiver;
    /**
     * Tracks registration so the receiver is registered and unregistered at most once per
     * resume/pause pair.
     */
    public boolean receiverRegistered = false;

    /**
     * True means a scan should start the next time Bluetooth is seen on. onBTon clears it after
     * starting one.
     */
    public boolean discoveryPending = true;

    // the low-energy scan is stopped with the callback it was started with
    public BluetoothAdapter.LeScanCallback leScanCallback;

    // подключение к выбранному устройству (или к паре устройств)
    public final void connectDevice(final View view, int position) {

        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Intent i = new Intent(getActivity(), DeviceActivity.class);
        i.putExtra("device", adapter.getDevice(position));
        editor.putString("autoconnect_device", adapter.getDevice(position).getAddress());

        // In pair mode the earlier long-pressed row becomes "device" and the tapped row becomes
        // "second_device". Both addresses replace the single autoconnect entry.
        if (getActivity().getIntent().getIntExtra("second_pos", -1) != -1) {
            i.putExtra("device", adapter.getDevice(getActivity().getIntent().getIntExtra("second_pos", -1)));
            i.putExtra("second_device", adapter.getDevice(position));
            editor.putString("autoconnect_device", adapter.getDevice(getActivity().getIntent().getIntExtra("second_pos", -1)).getAddress());
            editor.putString("autoconnect_second_device", adapter.getDevice(position).getAddress());
        }

        BluetoothDevice device1 = i.getParcelableExtra("device");

        BluetoothDevice device2 = i.getParcelableExtra("second_device");
        // Tapping the row already chosen as first, for example with second_pos 2 and a tap on row
        // 2, only cancels the selection and redraws. Nothing is launched.
        if(device1 != null && device2 != null && device1.getAddress().equals(device2.getAddress())) {
            getActivity().getIntent().putExtra("second_pos", -1);
            adapter.notifyDataSetInvalidated();
            return;
        }

        i.putExtra("debugMode", getActivity().getIntent().getBooleanExtra("debugMode", false));
        i.putExtra("quartaMode", getActivity().getIntent().getBooleanExtra("quartaMode", false));
        i.putExtra("controlMode", getActivity().getIntent().getBooleanExtra("controlMode", false));

        // Committed synchronously so the saved addresses are stored before the other activity
        // starts.
        editor.commit();

        ((MainActivity) getActivity()).onDscoveryFinished();

        // Rows' name and asterisk views are passed as shared elements for the transition on API 21
        // and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Pair<View, String> p1 = Pair.create(view.findViewById(R.id.name), "name");
            Pair<View, String> p2 = Pair.create(view.findViewById(R.id.asterisk), "asterisk");
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1, p2);
            startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }
    }

    public final void setupListView(View rootView) {
        listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                connectDevice(view, position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on the selected row deselects it. With another row already selected
                // it connects the pair. Otherwise it selects this row as the first device.
                if (getActivity().getIntent().getIntExtra("second_pos", -1) == position) {
                    getActivity().getIntent().putExtra("second_pos", -1);

                } else if (getActivity().getIntent().getIntExtra("second_pos", -1) != -1) {
                    connectDevice(view, position);
                    return true;

                } else {
                    getActivity().getIntent().putExtra("second_pos", position);
                    Toast.makeText(getActivity(), "Первое устройство для двойного подключения выбрано", Toast.LENGTH_SHORT).show();
                }

                adapter.notifyDataSetInvalidated();
                return true;
            }
        });
        listView.setEmptyView(rootView.findViewById(R.id.textViewEmpty));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_list, container, false);

        listLayout = rootView.findViewById(R.id.llLv);
        setupListView(rootView);

        statusText = rootView.findViewById(R.id.status);

        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((MainActivity)getActivity()).needUpdate();
            }
        });

        btOffLayout = rootView.findViewById(R.id.btOff);

        // Shows the matching panel at once. When Bluetooth is on, this may also auto-reconnect or
        // start a scan.
        if (checkBtEnable()) {
            onBTon();
        } else {
            onBToff();
        }


        Button btnOnBt = rootView.findViewById(R.id.btnOnBt);
        btnOnBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, Activity.RESULT_OK);
            }
        });

        return rootView;
    }

    // ищем недавно подключенного - если находим - сразу подключаемся
    public boolean reConnect() {
        // Returns false, and so lets onBTon scan, when there is no activity, Bluetooth is off or
        // no address was saved. The second device is added only if one was saved with the first.
        // Returning true means DeviceActivity was started.
        if(getActivity() == null) return false;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String address = preferences.getString("autoconnect_device", "");

        if (!address.equals("")) {
            Intent intent = new Intent(getActivity(), DeviceActivity.class);
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            intent.putExtra("device", device);

            address = preferences.getString("autoconnect_second_device", "");
            if (!address.equals("")) {
                BluetoothDevice device2 = bluetoothAdapter.getRemoteDevice(address);
                intent.putExtra("second_device", device2);
            }

            intent.putExtra("debugMode", getActivity().getIntent().getBooleanExtra("debugMode", false));
            intent.putExtra("quartaMode", getActivity().getIntent().getBooleanExtra("quartaMode", false));
            intent.putExtra("controlMode", getActivity().getIntent().getBooleanExtra("controlMode", false));

            ((MainActivity) getActivity()).onDscoveryFinished();

            startActivity(intent);
            return true;
        }

        return false;
    }

    public final void initReceiver() {
        if (receiver == null) {
            receiver = new DiscoveryReciever(adapter);
        }
    }

    /**
     * Creates the adapter and receiver. The upgrade check runs only when "send_statistic" is true,
     * which is its default.
     */
    public void init(final Context context) {
        adapter = new BtDiscoveryAdapter(context);
        initReceiver();
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean sendStat = preferences.getBoolean("send_statistic", true);
        if (!sendStat) {
            return;
        }

        if (checkAppUpgrade(context)) return;
    }


    /**
     * Compares the "versionCode" preference (default -1) with the installed version. If it is
     * greater, for example 12 against 10, it opens the store page and finishes MainActivity, and
     * the context must be a MainActivity. A missing value never triggers this.
     */
    public final boolean checkAppUpgrade(final Context context) {
        boolean result = false;

        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int newVersion = preferences.getInt("versionCode", -1);

        if (newVersion > getVersionCode(context)) {
            result = true;

            Toast.makeText(context, R.string.need_to_upgrade, Toast.LENGTH_LONG).show();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=ru.synotor.mobile"));
            startActivity(intent);
            ((MainActivity)context).finish();
        }

        return result;
    }

    /**
     * Returns -1 when the package cannot be found.
     */
    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return -1;
    }

    public static boolean checkBtEnable() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The network provider is queried only when GPS is off. An exception leaves both flags false,
     * so the result is false.
     */
    public boolean areLocationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (gps_enabled || network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    public void requestBlePermissions(Activity activity, int request_code) {
        ActivityCompat.requestPermissions(
                activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }, request_code);
    }

    /**
     * True only when both location permissions appear in the result as granted. Fine granted with
     * coarse denied counts 1 and gives false. An empty result, meaning the request was cancelled,
     * also gives false.
     */
    public boolean checkGrantResults(String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            int permGranted = 0;
            for(int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permGranted++;
                    }
                }
            }

            if(permGranted == 2) return true;
        }

        return false;
    }

    /**
     * Does nothing without an adapter and does not restart a scan already running. MainActivity is
     * told a scan started only while Bluetooth is enabled.
     */
    public void startDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) return;

        if (!bluetoothAdapter.isDiscovering()) {
            try{
                // Above API 27 a low-energy scan runs alongside classic discovery. Its exceptions
                // are swallowed so that classic discovery still starts.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    bluetoothAdapter.startLeScan(leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                        }
                    });
                }
            } catch(Exception e) {
            }
            bluetoothAdapter.startDiscovery();
        }

        Activity activity = getActivity();
        if(activity != null && activity instanceof MainActivity && bluetoothAdapter.isEnabled()) {
            ((MainActivity) activity).onDscoveryStarted();
        }
    }

    /**
     * Acts only while classic discovery is running, and stops the low-energy scan with the same
     * callback object it was started with.
     */
    public final void stopDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.isDiscovering()){
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } catch(Exception e) {
            }
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Clears the list, which also resets any pair selection, and re-arms discoveryPending so that
     * onBTon below can scan again.
     */
    public void onResumeFragment(Context context) {

        discoveryPending = true;

        if(adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        initReceiver();

        // register the Broadcast receiver
        if(receiver != null && !receiverRegistered) {
            // The receiver uses its own filter and feeds found devices into the adapter it was
            // built with.
            context.registerReceiver(receiver, receiver.getIntentFilter());
            receiverRegistered = true;
        }

        if (checkBtEnable()) {
            onBTon();
        } else {
            onBToff();
        }
    }

    /**
     * Any exception from unregistering or stopping is ignored, so pausing never fails here.
     */
    public void onPauseFragment() {
        if(receiver != null) {
            try {
                if(receiverRegistered) {
                    getActivity().unregisterReceiver(receiver);
                    receiverRegistered = false;
                }

                stopDiscovery();
            } catch(Exception ignored) {}
        }
    }

    /**
     * Stops scanning and empties the list. discoveryPending is re-armed so the next onBTon scans
     * again.
     */
    public void onBToff() {
        if (btOffLayout != null)
            btOffLayout.setVisibility(View.VISIBLE);

        if (listLayout != null)
            listLayout.setVisibility(View.GONE);

        stopDiscovery();
        discoveryPending = true;

        if(adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    public void onBTon() {
        if (btOffLayout != null)
            btOffLayout.setVisibility(View.GONE);

        if (listLayout != null) {
            listLayout.setVisibility(View.VISIBLE);
        }

        // An auto-reconnect takes priority. A scan starts only when none happened and one is still
        // pending, so repeated calls start at most one scan.
        if(!reConnect() && discoveryPending) {
            startDiscovery();
            discoveryPending = false;
        }
    }

    /**
     * Posted to the refresh view's queue, so the indicator changes once the view can handle it.
     */
    public void onDiscoveryStarted() {
        if(swipeRefresh != null) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    statusText.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Unlike onDiscoveryStarted, this changes the views directly, so it has to be called on the UI
     * thread.
     */
    public void onDiscoveryFinished() {
        if(swipeRefresh != null) {
            statusText.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }

}
