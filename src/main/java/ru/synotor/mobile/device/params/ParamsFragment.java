/*
 * Pager page that lists device parameters through a ParamsAdapter and reacts to taps and pinch
 * zoom. Tapping the serial number copies it, tapping the time row starts the background clock-sync
 * chain, and tapping a numeric parameter opens its detail screen. The zoom factor is shared with
 * the adapter and saved in default preferences. init must run before the view is created, because
 * the list, the click handler and the scale listener all use the adapter.
 */
package ru.synotor.mobile.device.params;

import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.params.details.ParamDetailActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.NonScrollListView;

public class ParamsFragment extends CustomFragment {

    public NonScrollListView listView;
    public ParamsAdapter adapter;
    public ScaleGestureDetector scaleDetector;
    /**
     * Text zoom applied to the adapter, kept between 1 and getMaxScale(), and reloaded from
     * preferences in onCreateView.
     */
    public float scaleFactor = 1.f;

    /**
     * Runs the NTP request and the version checks off the UI thread; dev2 may be null, and
     * SyncTimeTask skips null devices.
     */
    public final void startTimeSync(final ParamsAdapter adapter, final int position, final BluetoothDevice dev1, final BluetoothDevice dev2) {
        new Thread(new SyncTimeTask(this, dev1, dev2, adapter, position)).start();
    }

    public void init(Context context) {
        adapter = new ParamsAdapter(context);
    }

    public void onBtError() {
        try{
            // The lost-link message is shown only when this setting is on. Any exception from the
            // lookup, the cast or the adapter is caught and dropped.
            if((boolean)Settings.get("settings_disconnect_is_problem_enable")){
                adapter.onPizdets("Связь с устройством FrostLink потеряна!");
            }
        }catch (Exception e){}
    }

    /*  UI set  */

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.params);
    }

    @Override
    public void onPageSelected() {
        if (!(getActivity() instanceof DeviceActivity)) return;
        ((DeviceActivity) getActivity()).hideAllButtons();
    }

    /*  lifecycle  */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online, container, false);
        listView = (NonScrollListView) view.findViewById(R.id.lvParams);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // The first device comes from the host activity's "device" extra and is used by
                // every branch below.
                final BluetoothDevice dev1 = getActivity().getIntent().getParcelableExtra("device");
                // Rows are handled by key: serial number, then time, then numeric parameters. Any
                // other key does nothing.
                if (adapter.getKey(position).equals(ParamsAdapter.Params.SN.toString())) {
                    ClipboardManager myClipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip;
                    // Copies the value this row shows for the first device as plain text labeled
                    // S/N.
                    myClip = ClipData.newPlainText("S/N", adapter.getVal(getActivity(), position, dev1));
                    myClipboard.setPrimaryClip(myClip);
                    Snackbar.make(((DeviceActivity) getActivity()).pager, "Серийный номер скопирован в буфер обмена", Snackbar.LENGTH_SHORT).show();
                } else if (adapter.getKey(position).equals(ParamsAdapter.Params.TIME.toString())) {
                    // If the second-device extra is absent, getParcelableExtra gives null, which
                    // SyncTimeTask skips.
                    startTimeSync(adapter, position, dev1, (BluetoothDevice) getActivity().getIntent().getParcelableExtra("second_device"));
                }else{
                    if(!ParamsAdapter.isNumericParam(adapter.getKey(position))) return;
                    Intent intent = new Intent(getActivity(), ParamDetailActivity.class);
                    BluetoothDevice dev2 = null;
                    // The extra is read only when present, so dev2 is passed as null when the
                    // intent has no second device.
                    if(getActivity().getIntent().hasExtra("second_device")){
                        dev2 = getActivity().getIntent().getParcelableExtra("second_device");
                    }
                    intent.putExtra("dev1", dev1);
                    intent.putExtra("dev2", dev2);
                    intent.putExtra("key", adapter.getKey(position));
                    startActivity(intent);
                }
            }
        });
        listView.setAdapter(adapter);
        scaleDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // handles item clicks while the detector only watches for pinches.
                return false;
            }
        });
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        scaleFactor = sp.getFloat("scale_factor", 1.f);
        if(adapter != null) adapter.setScaleFactor(scaleFactor);
        return view;
    }

    public final float getMaxScale(){
        return 2.f;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in this event's relative change, then clamps to the range 1 to 2. For
            // example, 1.8 times 1.25 gives 2.25, which is stored as 2.0.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(1.f, Math.min(scaleFactor, getMaxScale()));
            // Pushes the new factor to the adapter and saves it at once with commit, so the next
            // onCreateView restores it.
            adapter.setScaleFactor(scaleFactor);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor ed = prefs.edit();
            ed.putFloat("scale_factor", scaleFactor);
            ed.commit();
            return true;
        }
    }

    /**
     * Passes disposal to the adapter. Like Update and changeSoundEnabled, it needs init to have
     * created the adapter.
     */
    public void OnDispose(){
        adapter.onDispose();
    }

    public void Update(BluetoothDevice dev, String answer){
        adapter.Update(dev, answer);
    }

    public void changeSoundEnabled(){
        adapter.changeSoundEnabled();
    }
}
