/*
 * Shows one device parameter: its icon, description, current value, an optional extra line and a
 * history chart. The parameter key comes from the hosting activity's "key" intent extra. UpdateVal
 * redraws the view on the UI thread. For SP and CONF keys it also starts a status request once per
 * device, and while the thread's allow-manage state is Unknown a dialog shows until
 * AllowManageListener reports back. startAsModbus then reveals a change button that sends a
 * setpoint or configuration through DebugFragment. Each chart point's X is the sample's index in
 * the device history, and the sample's date is kept in the point's data for axis labels.
 */
package ru.synotor.mobile.device.params.details;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mikepenz.iconics.view.IconicsImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.debug.DebugFragment;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DetailFragment extends Fragment {
    /**
     * Set in onCreate from the "paramDevice" argument; it stays null when the fragment has no
     * arguments.
     */
    private BluetoothDevice device;
    private TextView val;
    private LineChart chart;
    private TextView extra;
    private Button change;

    public DetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DetailFragment.
     */
    public static DetailFragment newInstance(BluetoothDevice device) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads back.
        args.putParcelable("paramDevice", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            device=getArguments().getParcelable("paramDevice");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_detail, container, false);
        IconicsImageView img = v.findViewById(R.id.img);
        img.setIcon(ParamsAdapter.getIcon(getParamName()));
        TextView desc = v.findViewById(R.id.desc);
        // The description is read from the device JSON only here, at view creation; later
        // refreshes through UpdateVal do not change it.
        desc.setText(ParamsAdapter.getDesc(getActivity(), getParamName(),ParamsAdapter.getJson(device)));
        val = v.findViewById(R.id.val);
        chart = v.findViewById(R.id.chart);
        extra = v.findViewById(R.id.extra);
        change = v.findViewById(R.id.change);
        // The button stays hidden unless startAsModbus finds that management is allowed.
        change.setVisibility(View.GONE);
        UpdateVal();
        return v;
    }

    //Обновление значения
    public void UpdateVal(){
        // Returns when the fragment is not attached, because the runnable below needs the
        // activity.
        if(getActivity()==null){return;}
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject json=ParamsAdapter.getJson(device);//загрузка всех параметров устройства из json
                val.setText(ParamsAdapter.getVal(getActivity(),getParamName(),json));
                String extraText=ParamsAdapter.getExtra(getActivity(),getParamName(),json,device);
                // An empty string hides the extra line and resets its color. Otherwise
                // ParamsAdapter supplies both the text and the color.
                if(extraText.equals("")){
                    extra.setTextColor(Color.BLACK);
                    extra.setVisibility(View.GONE);
                }else {
                    extra.setText(extraText);
                    extra.setTextColor(ParamsAdapter.getColor(getContext(), getParamName(), json, device));
                    extra.setVisibility(View.VISIBLE);
                }
                // The chart is made visible first, and may be hidden again below when the
                // parameter needs no chart or has no history.
                chart.setVisibility(View.VISIBLE);
                if(getParamName().startsWith("SP")||getParamName().startsWith("CONF")){
                    // addDeviceToList is true only on the first call for a device, so later
                    // refreshes do not open another polling dialog.
                    if(addDeviceToList(device)){
                        //запрос статуса
                        startRequestParams(device);
                    }
                }
                // Parameters without a chart hide it and return before any dataset is built.
                if(!ParamsAdapter.needChart(getParamName())){
                    chart.setVisibility(View.INVISIBLE);
                    return;
                }
                //достаем все значения из истории для каждого параметра
                //начинаем с дополнительных параметров
                List<Entry> entries=null;
                List<ILineDataSet> dataSets = new ArrayList<>();
                // MT and SP share one chart, with the setpoint in red and the measured value in
                // blue; a series is added only when its history has points. The SP2/T2 and SP3/T3
                // pairs below follow the same pattern.
                if(getParamName().equals("MT")||getParamName().equals("SP")) {
                    entries = getLineEntry("SP");
                    if(entries.size()!=0){
                        dataSets.add(newLineDataSet("SP", entries, Color.RED));
                    }
                    entries = getLineEntry("MT");
                    if(entries.size()!=0){
                        dataSets.add(newLineDataSet("MT", entries, Color.BLUE));
                    }
                }
                else if(getParamName().equals("T2")||getParamName().equals("SP2")) {
                    entries = getLineEntry("SP2");
                    if(entries.size()!=0){
                        dataSets.add(newLineDataSet("SP2", entries, Color.RED));
                    }
                    entries = getLineEntry("T2");
                    if(entries.size()!=0){
                        dataSets.add(newLineDataSet("T2", entries, Color.BLUE));
                    }
                }
                else if(getParamName().equals("T3")||getParamName().equals("SP3")) {
                    entries = getLineEntry("SP3");
                    if(entries.size()!=0){
                        dataSets.add(newLineDataSet("SP3", entries, Color.RED));
                    }
                    entries = getLineEntry("T3");
                    if(entries.size()!=0){
                        dataSets.add(newLineDataSet("T3", entries, Color.BLUE));
                    }
                }
                else {
                    // Any other parameter gets a single blue line, and the chart is hidden when
                    // its history has no points.
                    entries = getLineEntry(getParamName());
                    if(entries.size()!=0){
                        chart.setVisibility(View.VISIBLE);
                        dataSets.add(newLineDataSet(getParamName(), entries, Color.BLUE));
                    }else {
                        chart.setVisibility(View.INVISIBLE);
                    }
                }

                LineData lineData = new LineData(dataSets);
                chart.clear();

                // This is the series fetched last (the blue one for paired keys), and the X-axis
                // labels are looked up in it.
                final List<Entry> finalEntries = entries;
                chart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                        try {
                            // the axis value is the history index the entry was made at
                            for (Entry entry : finalEntries) {
                                // The float axis value is truncated before the match, so 4.7 finds
                                // the entry at X 4; its data is shown as HH:mm:ss, and a value
                                // with no matching entry shows "?".
                                if ((int) entry.getX() == (int) value)
                                    return sdf.format(new Date((long) entry.getData()));
                            }
                        }catch (Exception e){}
                        return "?";
                    }

                    @Override
                    public int getDecimalDigits() {
                        return 0;
                    }
                });
                // Labels are turned 45 degrees so the time strings fit.
                chart.getXAxis().setLabelRotationAngle(45);
                chart.getDescription().setText("");
                chart.setData(lineData);
                chart.invalidate();
            }
        });
    }

    private String getParamName() {
        // Reads the key again on every call, so it needs an attached activity.
        return getActivity().getIntent().getStringExtra("key");
    }

    /**
     * Holds the devices whose status request has already started. It is created on first use and
     * is not cleared anywhere in this class.
     */
    private ArrayList<BluetoothDevice> devicesWaitingForList=null;
    private boolean addDeviceToList(BluetoothDevice device){
        if(devicesWaitingForList==null){
            devicesWaitingForList=new ArrayList<>();
        }
        // Duplicates are found with BluetoothDevice.equals.
        if(devicesWaitingForList.contains(device)){
            return false;
        }
        devicesWaitingForList.add(device);
        return true;
    }

    private void startRequestParams(final BluetoothDevice device) {
        // Uses the exchange thread registered for this device, or DeviceActivity.taskMain when
        // there is none.
        ExchangeThread task= DeviceActivity.getTask(device);
        if (task==null) {
            task = DeviceActivity.taskMain;
        }
        // While the answer is Unknown, a dialog is shown and a listener is set; its completion
        // closes the dialog and calls startAsModbus. When the answer is already known, setup runs
        // at once.
        if (task.allowManage == ExchangeThread.ManageStates.Unknown) {
            final AlertDialog progress = new AlertDialog.Builder(getContext()).setTitle("Опрос устройства").setMessage("Идет опрос устройства...").create();
            progress.show();
            task.setReadAllowManageListener(new AllowManageListener(this,device,progress,task));
        } else {
            startAsModbus(task,device);
        }
    }

    void startAsModbus(ExchangeThread task,final BluetoothDevice device){
        // For any state other than Yes, nothing happens and the change button stays hidden.
        if(task.allowManage == ExchangeThread.ManageStates.Yes) {
            // Each key starting with SP gets a button that writes a setpoint.
            if (getParamName().startsWith("SP")) {
                change.setTag(getParamName());
                change.setVisibility(View.VISIBLE);
                change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The setpoint index comes from the key: SP2 gives 2, SP3 gives 3, and SP
                        // or any other SP key gives 1.
                        int n = 1;
                        if (getParamName().equals("SP2")) {
                            n = 2;
                        } else if (getParamName().equals("SP3")) {
                            n = 3;
                        }
                        // The device password from ExchangeThread.getDevPSW is trimmed before it
                        // is sent. The progress callbacks below are left empty.
                        DebugFragment.setSP(ExchangeThread.getDevPSW(getActivity(), device).trim(), getActivity(), device, new CommandProcessor.OnCommandCompleteListener() {
                            @Override
                            public void OnRcvProgress(int count, int full) {
                            }

                            @Override
                            public void OnSndProgress(int count, int full) {
                            }

                            @Override
                            public void OnCommandComplete(int commandId, int callbackId, String resultReason, byte[] data, CommandBase.States state, Exception e) {
                                // The result reason goes to DebugFragment.genAnswerForRefControl
                                // whatever the state or exception is.
                                DebugFragment.genAnswerForRefControl(DetailFragment.this, resultReason);
                            }
                        }, n);
                    }
                });
            }

            // CONF keys work the same way, but with setCONF; CONF2 gives index 2, CONF3 gives 3,
            // and any other CONF key gives 1.
            if (getParamName().startsWith("CONF")) {
                change.setTag(getParamName());
                change.setVisibility(View.VISIBLE);
                change.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int n = 1;
                        if (getParamName().equals("CONF2")) {
                            n = 2;
                        } else if (getParamName().equals("CONF3")) {
                            n = 3;
                        }
                        DebugFragment.setCONF(ExchangeThread.getDevPSW(getActivity(), device).trim(), getActivity(), device, new CommandProcessor.OnCommandCompleteListener() {
                            @Override
                            public void OnRcvProgress(int count, int full) {
                            }

                            @Override
                            public void OnSndProgress(int count, int full) {
                            }

                            @Override
                            public void OnCommandComplete(int commandId, int callbackId, String resultReason, byte[] data, CommandBase.States state, Exception e) {
                                DebugFragment.genAnswerForRefControl(DetailFragment.this, resultReason);
                            }
                        }, n);
                    }
                });
            }
        }
    }

    private LineDataSet newLineDataSet(String paramName,List<Entry> entries,int color){
        // The legend uses the parameter's short name. Circles and value labels are turned off, so
        // only the line is drawn.
        LineDataSet set=new LineDataSet(entries,ParamsAdapter.getShortName(getActivity(),paramName));
        set.setColor(color);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Scans the device history in order and returns an empty list when there is no history.
     */
    private List<Entry> getLineEntry(String paramName) {
        List<Entry> entries = new ArrayList<>();
        ArrayList<Hashtable> history = ParamsAdapter.getHistory(device);
        if (history == null) {
            return new ArrayList<>();
        }
        for (int i = 0; i < history.size(); i++) {
            Hashtable<String, String> sample = history.get(i);
            // A sample is used only when it holds the key and passes checkOnOvf. X is the index in
            // the whole history, so skipped samples leave gaps: with three samples where only the
            // first and third hold T2, the points are at X 0 and 2.
            if (sample.containsKey(paramName)&& checkOnOvf(sample,paramName)) {
                //check on OVF
                float val=0;
                // A value that cannot be parsed is plotted as 0.
                try {
                    val = Float.parseFloat(sample.get(paramName));
                    }catch (Exception e){}
                try {
                    // The entry keeps the sample's "date" as a Long. If that field is missing or
                    // not a number, Long.valueOf throws and the sample is dropped.
                    entries.add(new Entry(i,val, Long.valueOf(sample.get("date"))));
                }catch (Exception e){}
            }
        }
        return entries;
    }

    /**
     * Only ADC keys are filtered. A value starting with "ERR" is rejected, and so is a companion
     * key equal to "1"; for example, ADC1 is excluded when ADC1ERR is "1".
     */
    private boolean checkOnOvf(Hashtable<String, String> sample,String paramName) {
        if(paramName.startsWith("ADC")){
            if(sample.get(paramName).startsWith("ERR")){
                return false;
            }
            if(sample.containsKey(paramName+"ERR")&&sample.get(paramName+"ERR").equals("1")){
                return false;
            }
        }
        return true;
    }
}
