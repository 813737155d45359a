/*
 * Turns JSON telemetry messages from one or two Bluetooth devices into rows of a list view and
 * raises alarms when values break configured limits. Update parses each message and stores it in a
 * static per-device map. It copies the enabled keys into ParamEntry rows kept in Params
 * declaration order, then checks every stored message with getColor. It records a history snapshot
 * and broadcasts that new data arrived. getView renders each row through the static formatters
 * getParamLabel, getVal, getIcon and getColor. The siren player, message map and history are
 * static and shared by all instances, so onDispose must stop the one-second refresh timer and
 * clear them.
 */
package ru.synotor.mobile.device.params;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.integrations.Wialon;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.Log;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;

import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_CARRIER_MICROLINK;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_CARRIER_SUPRA_MAXIMA;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_CARRIER_VECTOR;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_CARRIER_VECTOR_1350;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_CARRIER_XARIOS;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_MITSUBISHI;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_SUPERCOOL;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_SUPERSNOW;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMAL_MASTER;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMOKING;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMOKING_CAN;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMOKING_SL200;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMOKING_SL300;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMOKING_T500;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_THERMOKING_V;
import static ru.synotor.mobile.device.configurator.ConfiguratorFragment.REFTYPE_ZANOTTI;

/**
 * A list adapter with one row per parameter name and one value column per device. The constructor
 * casts its context to DeviceActivity, and the alarm methods cast it to Activity to find the alert
 * icon, so it can only be used inside that screen.
 */
public class ParamsAdapter extends BaseAdapter {
	/**
	 * Action of the broadcast sent at the very end of each successful Update. The extra device_adr
	 * carries the address of the device whose message was applied, so a receiver can reload only
	 * what concerns that device.
	 */
	public static final String ACTION_NEEDUPDATE = "ru.synotor.needupdate";
	
	public static String TAG = "ParamsAdapter";
	/**
	 * getView ranks these colors for the icon and label of a row: COLOR_ALARM if either device's
	 * value is alarmed, else COLOR_WARNING if either is warned, else black. Update also compares
	 * getColor results against COLOR_ALARM to decide whether a notification is due.
	 */
	public static final int COLOR_ALARM = Color.RED;
	public static final int COLOR_WARNING = Color.BLUE;
	/**
	 * Static, so one looping siren is shared by every adapter instance in the process. stopSiren
	 * releases it and sets the field to null, and playSiren builds a new player from the raw
	 * resource whenever the field is null or idle.
	 */
	public static MediaPlayer sirenPlayer;

    /**
     * Recomputed at the start of every Update from two boolean intent extras of the launching
     * activity; while true, each raw message string is shown as a long toast before it is parsed.
     */
    public boolean debugMode;
    /**
     * Cleared at the start of the alarm scan in each Update and set only when some row has stayed
     * alarmed for at least the configured warning delay. changeSoundEnabled reads it to decide
     * whether switching sound back on should restart the siren.
     */
    public boolean alertActive = false;
    /**
     * Read once from the intent extras device and second_device. The second one may be null;
     * getView then shows a single value column and skips the second color, and getParamLabel gets
     * a null second message.
     */
    public BluetoothDevice primaryDevice, secondaryDevice;
    /**
     * Latest parsed message per device. Being static, it also holds messages stored by other
     * adapter instances, and the alarm scan in Update walks all of them, so an alarm can come from
     * a device this list does not show until onDispose clears the map.
     */
    public static Hashtable<BluetoothDevice, JSONObject> jsons = new Hashtable<BluetoothDevice, JSONObject>();
    /**
     * Per-device list of snapshots, each a table mapping Params keys found in one message, plus
     * the six sensor error flags and a date in milliseconds, to raw strings. Update trims each
     * list so it never holds more than 501 records.
     */
    public static Hashtable<BluetoothDevice, ArrayList<Hashtable> > history = new Hashtable<BluetoothDevice, ArrayList<Hashtable> >();

    /**
     * One list row: a parameter name plus the last value received from each device. Values are raw
     * strings from the message; formatting happens later in getVal. A device absent from the table
     * has no value for this row.
     */
    public class ParamEntry {
        public Hashtable<BluetoothDevice, String> valuesByDevice;
        public String name;
        public ParamEntry(String name) {
            this.name = name;
            valuesByDevice = new Hashtable<>();
        }
        /**
         * Overwrites any earlier value for the same device, so a row always holds only the newest
         * message's string.
         */
        public void setValue(BluetoothDevice device, String value) {
            valuesByDevice.put(device, value);
        }

        /**
         * Returns null both when the device never sent this key and after clearValue removed it;
         * the instance getVal turns a null actuality value into the unknown text.
         */
        public String getValue(BluetoothDevice device) {
            if (valuesByDevice.containsKey(device)) {
                return valuesByDevice.get(device);
            } else {
                return null;
            }
        }

        /**
         * Called for every row before a new message is applied, so a key that disappears from a
         * device's newer message leaves the row without a value for that device instead of showing
         * a stale one.
         */
        public void clearValue(BluetoothDevice device) {
            valuesByDevice.remove(device);
        }
    }

    /**
     * Cached child views of one param_item row, stored as the row view's tag so that recycled rows
     * skip the findViewById calls and the typeface setup done on inflation.
     */
    public static class ViewHolder {
        public IconicsImageView icon;
        public TextView nameView;
        public TextView descView;
        public TextView val1View;
        public TextView val2View;
    }

    public Context context;
    /**
     * Multiplier applied in getView to the 12 and 14 sp text sizes and to the 16 dp icon. It
     * starts at 1 and changes only through setScaleFactor, which forces all rows to be rebuilt.
     */
    public float scaleFactor = 1.f;

    /**
     * Rows in display order. Only names accepted by isParamEnabled are added, and that method
     * accepts only Params constants, which is what lets sortEntries call Params.valueOf on every
     * name without an exception.
     */
    public ArrayList<ParamEntry> entries = new ArrayList<>();
    /**
     * Started in the constructor and stopped only by onDispose; while it runs it holds a reference
     * to the activity through the scheduled task.
     */
    public Timer refreshTimer = null;
    /**
     * Keyed by the device address followed by the parameter name. The value is the time an alarm
     * was first seen, or, after it has fired, that time shifted back by the warning delay. The key
     * is removed when the scan finds the value no longer alarmed.
     */
    public Hashtable<String, Long> lastWarningTimes = new Hashtable<>();

	/**
	 * License codes as sent in the LIC key. getVal compares the raw string with String.valueOf of
	 * these fields, so 1 shows as PRO, 2 as STD and 3 as LITE; any other value is shown unchanged.
	 */
	public static int LIC_PRO = 1;
	public static int LIC_STD = 2;
	public static int LIC_LITE = 3;

    /**
     * Known parameter keys. Declaration order is the row order, since sortEntries compares
     * ordinals, and Update records history keys by iterating this list. isParamEnabled rejects any
     * message key missing here, so a new key needs a constant before it can appear; reordering
     * constants reorders the screen.
     */
    public enum Params {
        NO_CONNECT,
        ACTUALITY,
        REFTYPE,
        DEVTYPE,
        VRN,
        ALCOUNT,
        AL1,
        AL2,
        AL3,
        AL4,
        AL5,
        AL6,
        MT,
        SP,
        T2,
        SP2,
        T3,
        SP3,
        DR,
        DR2,
        DR3,
        AFZT,
        RPM,
        CONF,
        CONF2,
        CONF3,
        STATE,
        STATE2,
        STATE3,
        BATV,
        BATA,
        AMBT,
        HM,
        HME,
        HMT,
        TRSN,
        REFSN,
        SN,
        VER,
        IN,
        TEMP_PROBE,
        IN1,
        IN2,
        ADC1,
        ADC2,
        ADC3,
        AH3,
        AB3,
        AS3,
        ADC4,
        AH4,
        AB4,
        AS4,
        ADC5,
        AH5,
        AB5,
        AS5,
        ADC6,
        AH6,
        AB6,
        AS6,
        HS,
        MVER,
        TIME,
        UPTIME,
        LIC,
        WIALON
    }

    /**
     * The context must be a DeviceActivity, because it is cast to read the device extras; any
     * other Activity throws ClassCastException here rather than later.
     */
    public ParamsAdapter(final Context context) {
        super();
        this.context = context;

		// The static siren may still be looping from an earlier adapter whose screen closed
		// without onDispose; stopping it first means a fresh list starts silent.
		stopSiren();
		primaryDevice = ((DeviceActivity)context).getIntent().getParcelableExtra("device");
		secondaryDevice = ((DeviceActivity)context).getIntent().getParcelableExtra("second_device");
		// Fires first after one second and then every second, so the relative times shown for the
		// actuality and integration rows keep counting up between messages. A data change
		// notification is enough because getView recomputes every value text on each call.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // refresh the list on the UI thread
                                    notifyDataSetChanged();
                                }
                            });

                        }
                    }, 1000, 1000);
    }

    /**
     * Returns COLOR_ALARM when the value of name breaks one of the rules below, else black. The
     * rules mirror getExtra check for check, and Update asks getExtra for text only after this
     * method alarms, so both must change together. A null message, and any exception from parsing
     * or from the casts of Settings values, give black.
     */
    public static int getColor(Context context, String name, JSONObject json, BluetoothDevice device) {
        if (json == null)
            return Color.BLACK;
        try {
            // Температура груза
            int section1Mode = (Integer) Settings.get("settings_tempcontrol_section1mode");
            if (section1Mode == 1 && (name.equals("MT") || name.equals("SP"))) {
                if (json.has("MT") && json.has("SP")) {
                    if ((Boolean) Settings.get("settings_sp_enable") && (Boolean) Settings.get("settings_mt_enable")) {
                        // Независимый
                        double MT = Double.parseDouble(json.getString("MT"));
                        double SP = Double.parseDouble(json.getString("SP"));
                        // The tolerance test is strict, so a difference exactly equal to the
                        // tolerance stays black.
                        if (Math.abs(MT - SP) > (double) Settings.get("settings_tempcontrol_section1dopusk"))
                            return COLOR_ALARM;
                    }
                }
            } else if (section1Mode == 2 && name.equals("MT")) {
                // Фиксированный
                if (json.has("MT")) {
                    if ((Boolean) Settings.get("settings_mt_enable")) {
                        double MT = Double.parseDouble(json.getString("MT"));
                        // Both bounds are exclusive: a value equal to the maximum or the minimum
                        // is not an alarm. Example: with a maximum of -10, a reading of -10 stays
                        // black while -9.9 turns red.
                        if (MT > (double) Settings.get("settings_tempcontrol_section1max"))
                            return COLOR_ALARM;
                        if (MT < (double) Settings.get("settings_tempcontrol_section1min"))
                            return COLOR_ALARM;
                    }
                }
            }

            // T2
            int section2Mode = (Integer) Settings.get("settings_tempcontrol_section2mode");
            if (section2Mode == 1 && (name.equals("T2") || name.equals("SP2"))) {
                if (json.has("T2") && json.has("SP2")) {
                    if ((Boolean) Settings.get("settings_sp2_enable") && (Boolean) Settings.get("settings_t2_enable")) {
                        // Независимый
                        double MT = Double.parseDouble(json.getString("T2"));
                        double SP = Double.parseDouble(json.getString("SP2"));
                        if (Math.abs(MT - SP) > (double) Settings.get("settings_tempcontrol_section2dopusk"))
                            return COLOR_ALARM;
                    }
                }
            } else if (section2Mode == 2 && name.equals("T2")) {
                // Фиксированный
                if (json.has("T2")) {
                    if ((Boolean) Settings.get("settings_t2_enable")) {
                        double MT = Double.parseDouble(json.getString("T2"));
                        if (MT > (double) Settings.get("settings_tempcontrol_section2max"))
                            return COLOR_ALARM;
                        if (MT < (double) Settings.get("settings_tempcontrol_section2min"))
                            return COLOR_ALARM;
                    }
                }
            }

            // T3
            int section3Mode = (Integer) Settings.get("settings_tempcontrol_section3mode");
            if (section3Mode == 1 && (name.equals("T3") || name.equals("SP3"))) {
                if (json.has("T3") && json.has("SP3")) {
                    if ((Boolean) Settings.get("settings_sp3_enable") && (Boolean) Settings.get("settings_t3_enable")) {
                        // Независимый
                        double MT = Double.parseDouble(json.getString("T3"));
                        double SP = Double.parseDouble(json.getString("SP3"));
                        if (Math.abs(MT - SP) > (double) Settings.get("settings_tempcontrol_section3dopusk"))
                            return COLOR_ALARM;
                    }
                }
            } else if (section3Mode == 2 && name.equals("T3")) {
                // Фиксированный
                if (json.has("T3")) {
                    if ((Boolean) Settings.get("settings_t3_enable")) {
                        double MT = Double.parseDouble(json.getString("T3"));
                        if (MT > (double) Settings.get("settings_tempcontrol_section3max"))
                            return COLOR_ALARM;
                        if (MT < (double) Settings.get("settings_tempcontrol_section3min"))
                            return COLOR_ALARM;
                    }
                }
            }

            // Датчики
            if (name.startsWith("ADC")) {
                if (json.has(name)) {
                    // если есть ошибка, подсветим красным
                    if (getVal(context, name, json).startsWith("ERR")) {
                        return COLOR_ALARM;
                    }
                }
                // Only the index whose name matches does any work; the loop maps ADC1 to ADC6 onto
                // the settings keys carrying the same number, such as settings_senscontrol3mode
                // for ADC3.
                for (int sensorIndex = 1; sensorIndex <= 6; sensorIndex++) {
                    if (name.equals("ADC" + sensorIndex) && json.has("ADC" + sensorIndex)) {
                        int sensorMode = (Integer) Settings.get("settings_senscontrol" + sensorIndex + "mode");
                        // Mode 1 needs the device because the zone, which picks the setpoint to
                        // compare against, comes from the sensorInfo bytes of that device's
                        // exchange task; with no task the zone stays 1.
                        if (sensorMode == 1 && (Boolean) Settings.get("settings_ADC" + sensorIndex + "_enable") && device != null) {
                            // Независимый
                            int zone = 1;
                            ExchangeThread task = DeviceActivity.getTask(device);
                            if (task != null) {
                                zone = getZoneForAdc(sensorIndex, task.sensorInfo);
                            }
                            double MT = Double.parseDouble(json.getString("ADC" + sensorIndex));
                            // Zone 1 maps to the key SP, zones 2 and 3 to SP2 and SP3. Example: a
                            // sensor in zone 2 reading -12 against SP2 of -18 with a tolerance of
                            // 4 differs by 6 and turns red. If the message lacks that setpoint,
                            // mode 1 leaves the row black.
                            String SPName = "SP" + zone;
                            if (SPName.equals("SP1"))
                                SPName = "SP";
                            if (json.has(SPName)) {
                                double SP = Double.parseDouble(json.getString(SPName));
                                if (Math.abs(MT - SP) > (double) Settings.get("settings_senscontrol" + sensorIndex + "dopusk"))
                                    return COLOR_ALARM;
                            }
                        }
                        // Mode 2 uses the same exclusive minimum and maximum tests as the
                        // temperature sections, read from settings keyed by the sensor index.
                        if (sensorMode == 2 && (Boolean) Settings.get("settings_adc" + sensorIndex + "_enable")) {
                            // Фиксированный
                            double MT = Double.parseDouble(json.getString("ADC" + sensorIndex));
                            if (MT > (double) Settings.get("settings_senscontrol" + sensorIndex + "max"))
                                return COLOR_ALARM;
                            if (MT < (double) Settings.get("settings_senscontrol" + sensorIndex + "min"))
                                return COLOR_ALARM;
                        }
                    }
                }
            }

            // This temperature has only an upper limit; any value at or below settings_afzt_max
            // stays black.
            if (name.equals("AFZT")) {
                if (json.has("AFZT")) {
                    double dblVal = Double.parseDouble(json.getString("AFZT"));
                    if (dblVal > (double) Settings.get("settings_afzt_max"))
                        return COLOR_ALARM;
                }
            }
            if (name.equals("NO_CONNECT")) {
                if (json.has("NO_CONNECT")) {
                    // Only the exact integer 1 alarms, and only while the matching setting is on;
                    // a value that is not an integer throws and the outer catch returns black.
                    if ((Boolean) Settings.get("settings_no_connect_is_problem_enable")) {
                        int intVal = Integer.parseInt(json.getString("NO_CONNECT"));
                        if (intVal == 1)
                            return COLOR_ALARM;
                    }
                }
            }
            // Battery voltage has only a lower limit; a value equal to settings_batv_min is not an
            // alarm.
            if (name.equals("BATV")) {
                if (json.has("BATV")) {
                    double dblVal = Double.parseDouble(json.getString("BATV"));
                    if (dblVal < (double) Settings.get("settings_batv_min"))
                        return COLOR_ALARM;
                }
            }
            // Every key starting with AL is tested, which includes ALCOUNT, so a nonzero error
            // count colors its row just like a nonzero AL1 to AL6 code does.
            if (name.startsWith("AL")) {
                if (json.has(name)) {
                    double alVal = Double.parseDouble(json.getString(name));
                    if (alVal > 0)
                        return COLOR_ALARM;
                }
            }
            // Any positive door value counts as open and alarms, but only while the door signal
            // setting is enabled.
            if (name.equals("DR") || name.equals("DR2") || name.equals("DR3")) {
                if (json.has(name)) {
                    if ((Boolean) Settings.get("settings_dr_signal_enable")) {
                        double doorVal = Double.parseDouble(json.getString(name));
                        if (doorVal > 0)
                            return COLOR_ALARM;
                    }
                }
            }
            // The device clock is parsed as UTC and alarms when it differs from the phone clock by
            // more than 10 × 60 × 1000 = 600000 ms, in either direction. A string the formatter
            // cannot parse also alarms, through the inner catch.
            if (name.equals("TIME")) {
                if (json.has(name)) {
                    try {
                        Date dateRef = Formatting.formatForHumanDate(TimeZone.getTimeZone("UTC")).parse(json.getString(name));
                        Date dateCur = new Date();
                        if (Math.abs(dateRef.getTime() - dateCur.getTime()) > 10 * 60 * 1000)
                            return COLOR_ALARM;
                    } catch (Exception ex) {
                        return COLOR_ALARM;
                    }
                }
            }
        } catch (Exception ex) {
            return Color.BLACK;
        }
        return Color.BLACK;
    }

    /**
     * Maps a key to its label resource. Unknown keys, and any key that matches no branch, return
     * the name itself. Both messages matter only for the ADC3 to ADC6 labels, whose wording
     * depends on the sensor type each device reports.
     */
    public static String getParamLabel(Context context, String name, JSONObject primaryDeviceJson, JSONObject secondaryDeviceJson) {
        if (name.equals(Params.WIALON.toString()))
            return context.getString(R.string.wialon);
        else if (name.equals(Params.ACTUALITY.toString()))
            return context.getString(R.string.actuality);
        else if (name.equals("SN"))
            return context.getString(R.string.sn);
        else if (name.equals("REFTYPE"))
            return context.getString(R.string.reftype);
        else if (name.equals("DEVTYPE"))
            return context.getString(R.string.devtype);
        else if (name.equals("VRN"))
            return context.getString(R.string.vrn);
        else if (name.equals("VER"))
            return context.getString(R.string.ver);
        else if (name.equals("MVER"))
            return context.getString(R.string.mver);
        else if (name.equals("MT"))
            return context.getString(R.string.mt);
        else if (name.equals("AMBT"))
            return context.getString(R.string.ambt);
        else if (name.equals("SP"))
            return context.getString(R.string.sp);
        else if (name.equals("CONF"))
            return context.getString(R.string.conf);
        else if (name.equals("CONF2"))
            return context.getString(R.string.conf2);
        else if (name.equals("CONF3"))
            return context.getString(R.string.conf3);
        else if (name.equals("RPM"))
            return context.getString(R.string.rpm);
        else if (name.equals("DR"))
            return context.getString(R.string.dr);
        else if (name.equals("DR2"))
            return context.getString(R.string.dr2);
        else if (name.equals("DR3"))
            return context.getString(R.string.dr3);
        else if (name.equals("BATV"))
            return context.getString(R.string.batv);
        else if (name.equals("BATA"))
            return context.getString(R.string.bata);
        else if (name.equals("BATRF"))
            return context.getString(R.string.batrf);
        else if (name.equals("AFZT"))
            return context.getString(R.string.afzt);
        else if (name.equals("STATE"))
            return context.getString(R.string.state);
        else if (name.equals("STATE2"))
            return context.getString(R.string.state2);
        else if (name.equals("STATE3"))
            return context.getString(R.string.state3);
        else if (name.equals("HM"))
            return context.getString(R.string.hm);
        else if (name.equals("HME"))
            return context.getString(R.string.hme);
        else if (name.equals("HMT"))
            return context.getString(R.string.hmt);
        else if (name.equals("TRSN"))
            return context.getString(R.string.trsn);
        else if (name.equals("REFSN"))
            return context.getString(R.string.refsn);
        else if (name.equals("ALCOUNT"))
            return context.getString(R.string.alcount);
        else if (name.equals("AL1"))
            return context.getString(R.string.al1);
        else if (name.equals("AL2"))
            return context.getString(R.string.al2);
        else if (name.equals("AL3"))
            return context.getString(R.string.al3);
		else if (name.equals("AL4"))
            return context.getString(R.string.al4);
        else if (name.equals("AL5"))
            return context.getString(R.string.al5);
        else if (name.equals("AL6"))
            return context.getString(R.string.al6);
        else if (name.equals("NO_CONNECT"))
            return context.getString(R.string.no_connect);
        else if (name.equals("SP2"))
            return context.getString(R.string.sp2);
        else if (name.equals("SP3"))
            return context.getString(R.string.sp3);
        else if (name.equals("T2"))
            return context.getString(R.string.t2);
        else if (name.equals("T3"))
            return context.getString(R.string.t3);
        else if (name.equals("BATA"))
            return context.getString(R.string.bata);
        else if (name.equals("IN"))
            return context.getString(R.string.in);
        else if (name.equals("TEMP_PROBE"))
            return context.getString(R.string.temp_probe);
        else if (name.equals("NO_CONNECT"))
            return context.getString(R.string.no_connect);
        else if (name.equals("IN1"))
            return context.getString(R.string.in1);
        else if (name.equals("IN2"))
            return context.getString(R.string.in2);
        else if (name.equals("ADC1"))
            return context.getString(R.string.adc1);
        else if (name.equals("ADC2"))
            return context.getString(R.string.adc2);
        else if (name.equals("ADC3") || name.equals("ADC4") || name.equals("ADC5") || name.equals("ADC6")) {
            // The digit after ADC, for example 4 for ADC4; it selects the AT key with the same
            // number and also drives the sensor number in the label.
            String sensorNum = name.substring(3);
            // это может быть датчик мйркома, если в параметрах есть AT3, AT4, AT5, AT6 и они ненулевые
            try {
                // A type of 0 means no typed sensor. When the second message is null its type
                // copies the first, so with a single device the label follows that device's own
                // type.
                int at1 = 0;
                if (primaryDeviceJson != null)
                    if (primaryDeviceJson.has("AT" + sensorNum)) {
                        at1 = Integer.parseInt(primaryDeviceJson.getString("AT" + sensorNum));
                    }
                int at2 = 0;
                if (secondaryDeviceJson != null) {
                    if (secondaryDeviceJson.has("AT" + sensorNum)) {
                        at2 = Integer.parseInt(secondaryDeviceJson.getString("AT" + sensorNum));
                    }
                } else {
                    at2 = at1;
                }
                // Equal nonzero types give one label numbered sensorNum minus 2, so ADC3 is sensor
                // 1 and ADC6 is sensor 4. Different nonzero types list both type texts, first
                // device first. A zero on either side, or a parse failure, falls through to the
                // plain sensor label.
                if (at1 == at2 && at1 != 0) {
                    // одинаковые
                    return context.getString(R.string.maircom_sensor) + (Integer.parseInt(sensorNum) - 2) + ": " + getMaircomText(context, at1);
                } else if (at1 != at2 && at1 != 0 && at2 != 0) {
                    return context.getString(R.string.maircom_sensor) + (Integer.parseInt(sensorNum) - 2) + ": " + getMaircomText(context, at1) + " / " + getMaircomText(context, at2);
                }
            } catch (Exception ex) {}
            if (sensorNum.equals("3"))
                return context.getString(R.string.adc3);
            if (sensorNum.equals("4"))
                return context.getString(R.string.adc4);
            if (sensorNum.equals("5"))
                return context.getString(R.string.adc5);
            if (sensorNum.equals("6"))
                return context.getString(R.string.adc6);
        }
        else if (name.equals("LIC"))
            return context.getString(R.string.lic);
        else if (name.equals("HS"))
            return context.getString(R.string.hs);
        else if (name.equals("UPTIME"))
            return context.getString(R.string.uptime);
        else if (name.equals("TIME"))
            return context.getString(R.string.time);
        else if (name.equals("AB3"))
            return context.getString(R.string.ab3);
        else if (name.equals("AB4"))
            return context.getString(R.string.ab4);
        else if (name.equals("AB5"))
            return context.getString(R.string.ab5);
        else if (name.equals("AB6"))
            return context.getString(R.string.ab6);
        else if (name.equals("AS3"))
            return context.getString(R.string.as3);
        else if (name.equals("AS4"))
            return context.getString(R.string.as4);
        else if (name.equals("AS5"))
            return context.getString(R.string.as5);
        else if (name.equals("AS6"))
            return context.getString(R.string.as6);
        else if (name.equals("AH3"))
            return context.getString(R.string.ah3);
        else if (name.equals("AH4"))
            return context.getString(R.string.ah4);
        else if (name.equals("AH5"))
            return context.getString(R.string.ah5);
        else if (name.equals("AH6"))
            return context.getString(R.string.ah6);
        // Reached for keys without a label resource, so such rows show the raw key.
        return name;
    }

    /**
     * Linear search of the configurator's reftype list by id, returning the item's own text; an id
     * missing from that list shows as ?.
     */
    public static String getReftypeName(int reftype) {
        for (ConfiguratorFragment.ReftypeItem reftypeItem : ConfiguratorFragment.reftypes) {
            if (reftypeItem.id == reftype)
                return reftypeItem.toString();
        }
        return "?";
    }

    /**
     * Short labels used in compact views and as the second step of getNameForWidget; keys without
     * a short label return unchanged.
     */
    public static String getShortName(Context context, String name) {
        if (name.equals("MT"))
            return context.getString(R.string.mt_short);
        else if (name.equals("T2"))
            return context.getString(R.string.t2_short);
        else if (name.equals("T3"))
            return context.getString(R.string.t3_short);
        else if (name.equals("AMBT"))
            return context.getString(R.string.ambt_short);
        else if (name.equals("SP"))
            return context.getString(R.string.sp_short);
        else if (name.equals("SP2"))
            return context.getString(R.string.sp2_short);
        else if (name.equals("SP3"))
            return context.getString(R.string.sp3_short);
        else if (name.equals("CONF"))
            return context.getString(R.string.conf_short);
        else if (name.equals("CONF2"))
            return context.getString(R.string.conf_short2);
        else if (name.equals("CONF3"))
            return context.getString(R.string.conf_short3);
        else if (name.equals("RPM"))
            return context.getString(R.string.rpm_short);
        else if (name.equals("DR"))
            return context.getString(R.string.dr_short);
        else if (name.equals("DR2"))
            return context.getString(R.string.dr2_short);
        else if (name.equals("DR3"))
            return context.getString(R.string.dr3_short);
        else if (name.equals("BATV"))
            return context.getString(R.string.batv_short);
        else if (name.equals("BATA"))
            return context.getString(R.string.bata_short);
        else if (name.equals("AFZT"))
            return context.getString(R.string.afzt_short);
        else if (name.equals("STATE"))
            return context.getString(R.string.state_short);
        else if (name.equals("STATE2"))
            return context.getString(R.string.state_short2);
        else if (name.equals("STATE3"))
            return context.getString(R.string.state_short3);
        else if (name.equals("HM"))
            return context.getString(R.string.hm_short);
        else if (name.equals("HME"))
            return context.getString(R.string.hme_short);
        else if (name.equals("HMT"))
            return context.getString(R.string.hmt_short);
        else if (name.equals("ALCOUNT"))
            return context.getString(R.string.alcount_short);
        else if (name.equals("NO_CONNECT"))
            return context.getString(R.string.noconnect_short);
        else if (name.equals("IN"))
            return context.getString(R.string.in_short);
        else if (name.equals("TEMP_PROBE"))
            return context.getString(R.string.temp_probe_short);
        else if (name.equals("IN1"))
            return context.getString(R.string.in1_short);
        else if (name.equals("IN2"))
            return context.getString(R.string.in2_short);
        else if (name.equals("ADC1"))
            return context.getString(R.string.adc1_short);
        else if (name.equals("ADC2"))
            return context.getString(R.string.adc2_short);
        else if (name.equals("ADC3"))
            return context.getString(R.string.adc3_short);
        else if (name.equals("ADC4"))
            return context.getString(R.string.adc4_short);
        else if (name.equals("ADC5"))
            return context.getString(R.string.adc5_short);
        else if (name.equals("ADC6"))
            return context.getString(R.string.adc6_short);
        else if (name.equals("LIC"))
            return context.getString(R.string.lic);
        else if (name.equals("HS"))
            return context.getString(R.string.hs_short);
        else if (name.equals("UPTIME"))
            return context.getString(R.string.uptime_short);
        else if (name.equals("TIME"))
            return context.getString(R.string.time_short);
        return name;
    }

    /**
     * Widget labels exist only for the temperatures, setpoints and sensors; every other key falls
     * back to getShortName and, if that has nothing, to the raw key.
     */
    public static String getNameForWidget(Context context, String name) {
        if (name.equals("MT"))
            return context.getString(R.string.mt_widget);
        else if (name.equals("ADC1"))
            return context.getString(R.string.adc1_widget);
        else if (name.equals("ADC2"))
            return context.getString(R.string.adc2_widget);
        else if (name.equals("ADC3"))
            return context.getString(R.string.adc3_widget);
        else if (name.equals("ADC4"))
            return context.getString(R.string.adc4_widget);
        else if (name.equals("ADC5"))
            return context.getString(R.string.adc5_widget);
        else if (name.equals("ADC6"))
            return context.getString(R.string.adc6_widget);
        else if (name.equals("T2"))
            return context.getString(R.string.t2_widget);
        else if (name.equals("T3"))
            return context.getString(R.string.t3_widget);
        else if (name.equals("SP"))
            return context.getString(R.string.sp_widget);
        else if (name.equals("SP2"))
            return context.getString(R.string.sp2_widget);
        else if (name.equals("SP3"))
            return context.getString(R.string.sp3_widget);
        return getShortName(context, name);
    }

    /**
     * Unit appended by getVal to values it does not translate. Exact keys are matched before the
     * ADC, AH and AB prefix rules, so the order of branches decides units. Unknown keys get an
     * empty string and show the bare value.
     */
    public static String getUnitSuffix(Context context, String name) {
        if (name.equals("MT"))
            return " °C";
        else if (name.equals("T2"))
            return " °C";
        else if (name.equals("T3"))
            return " °C";
        else if (name.equals("SP"))
            return " °C";
        else if (name.equals("SP2"))
            return " °C";
        else if (name.equals("SP3"))
            return " °C";
        else if (name.equals("AMBT"))
            return " °C";
        else if (name.equals("AFZT"))
            return " °C";
        else if (name.equals("BATA"))
            return " А";
        else if (name.equals("RPM"))
            return " RPM";
        else if (name.equals("BATV"))
            return context.getString(R.string.volts);
        else if (name.equals("BATRF"))
            return context.getString(R.string.volts);
        else if (name.equals("HM"))
            return context.getString(R.string.hours);
        else if (name.equals("HME"))
            return context.getString(R.string.hours);
        else if (name.equals("HMT"))
            return context.getString(R.string.hours);
        else if (name.equals("UPTIME"))
            return " с";
        else if (name.startsWith("ADC"))
            return " °C";
        else if (name.startsWith("AH"))
            return " %";
        else if (name.startsWith("AB"))
            return context.getString(R.string.volts);
        return "";
    }

    /**
     * Turns the raw string of one key into display text. A null message or a missing key gives -.
     * Coded keys (connection, reftype, device type, error count, doors, sensor errors, CONF,
     * STATE, RPM, LIC) are translated first; anything left falls through to the trimmed raw value
     * plus its unit suffix.
     */
    public static String getVal (Context context, String name, JSONObject json) {
        if (json == null)
            return "-";

        String val = "-";

        try {
            if (json.has(name)) {
                // Trimmed so that the exact comparisons below, such as equals with "1", still
                // match values sent with surrounding spaces.
                val = json.getString(name).trim();
            } else {
                return "-";
            }
        } catch (Exception ex) {
        }

        // Only the exact string 1 counts as no connection; every other value, including an empty
        // one, shows the connected text.
        if (name.equals("NO_CONNECT")) {
            if (val.equals("1"))
                return context.getString(R.string.noconnect_to_ref);
            else
                return context.getString(R.string.hasconnect_to_ref);
        } else if (name.equals("REFTYPE")) {
            // Expects an integer string; a value that is not one throws NumberFormatException out
            // of this method instead of showing ?.
            return getReftypeName(Integer.parseInt(val));
        } else if (name.equals("DEVTYPE")) {
            return getDevTypeText(context, val);
        } else if (name.equals("ALCOUNT")) {
            // A zero count shows the no-errors text; other counts fall through and are shown as
            // the number with no suffix.
            if (val.equals("0"))
                return context.getString(R.string.noerrors);
        } else if (name.equals("DR") || name.equals("DR2") || name.equals("DR3")) {
            // Door values other than exactly 0 and 1 fall through and are shown as sent.
            if (val.equals("0"))
                return context.getString(R.string.close);
            if (val.equals("1"))
                return context.getString(R.string.open);
        } else if (name.startsWith("ADC")) {
            // The separate nameERR flag is read only when the value is not already an error
            // string. Flag 1 turns the value into an error code from its integer part, so 2.7
            // becomes ERR 2. Otherwise a sensor whose AT type is 1 is shown as a switch: open when
            // the value starts with 1, closed otherwise.
            if (!val.startsWith("ERR") && json.has(name + "ERR")) {
                try {
                    String ERR = json.getString(name + "ERR");
                    if (ERR.equals( "1"))
                        val = "ERR " + (int)Double.parseDouble(val);
                    else if (json.has("AT" + name.substring(3))) {
                        String sensorType = json.getString("AT" + name.substring(3));
                        if (sensorType.equals("1")) {
                            // дискретный
                            if (val.startsWith("1"))
                                return context.getString(R.string.open);
                            else
                                return context.getString(R.string.close);
                        }
                    }
                } catch (Exception ex) {}
            }
            // Code 1 shows as above 70 °C and code 2 as below -30 °C; all other codes keep the ERR
            // text, which getColor and getExtra detect by its prefix.
            if (val.startsWith("ERR")) {
                // The prefix is removed with its trailing space, so ERR 5 parses as 5; an error
                // string in another spelling throws out of this method.
                int errorCode = (int) Double.parseDouble(val.replace("ERR ", ""));
                if (errorCode == 1)
                    return "> 70 °C";
                else if (errorCode == 2)
                    return "< -30 °C";
                else
                    return val;
            }
        }

        // Stays ? when the message has no REFTYPE, so none of the type-specific tables below match
        // and STATE and RPM values are shown raw with their suffix.
        String REFTYPE = "?";
        try {
            REFTYPE = json.getString("REFTYPE");
        } catch (Exception ex) {

        }

        // CONF rows are always translated, so an unknown reftype or code shows ? rather than the
        // number.
        if (name.equals("CONF") || name.equals("CONF2") || name.equals("CONF3")) {
            return getValForCONF(REFTYPE, val);
        }

        // Reftype tests compare exact strings built from the int constants, so a value sent as 5.0
        // would not match 5. Each table treats STATE, STATE2 and STATE3 alike, and unlisted state
        // codes return ? instead of the number.
        if (REFTYPE.equals("" + REFTYPE_THERMOKING_V) && (name.equals("STATE") || name.equals("STATE2") || name.equals("STATE3"))) {
            if (val.equals("0"))
                return "OFF";
            else if (val.equals("1"))
                return "HEAT";
            else if (val.equals("2"))
                return "COOL";
            else if (val.equals("4"))
                return "CYCLE";
            else if (val.equals("7"))
                return "DEFROST";
            else if (val.equals("8"))
                return "IDLE_C";
            else if (val.equals("9"))
                return "IDLE_H";
            else if (val.equals("10"))
                return "WINTER DEFROST";
            else if (val.equals("255"))
                return "Zone 1/2 Disable";
            else
                return "?";
        } else if ((REFTYPE.equals("" + REFTYPE_THERMOKING) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL200) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_T500) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL300) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL200) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_CAN)) && (name.equals("STATE") || name.equals("STATE2") || name.equals("STATE3"))) {
            // For this group codes 1 to 42 map to short status words and anything else gives ?.
            // The checks run top to bottom and return on the first match, so the first three tests
            // decide codes 1 to 3.
            if (val.equals("1"))
                return "INVAL";
            if (val.equals("2"))
                return "COOL";
            if (val.equals("3"))
                return "NULL";
            if (val.equals("1"))
                return "INVAL";
            if (val.equals("2"))
                return "COOL ";
            if (val.equals("3"))
                return "NULL ";
            if (val.equals("4"))
                return "HEAT ";
            if (val.equals("5"))
                return "DFRST";
            if (val.equals("6"))
                return "SHTDN";
            if (val.equals("7"))
                return "LKCOL";
            if (val.equals("8"))
                return "FACOL";
            if (val.equals("9"))
                return "FANUL";
            if (val.equals("10"))
                return "PULUP";
            if (val.equals("11"))
                return "PULDN";
            if (val.equals("12"))
                return "STABL";
            if (val.equals("13"))
                return "PMPDN";
            if (val.equals("14"))
                return "OVLSH";
            if (val.equals("15"))
                return "DSABL";
            if (val.equals("16"))
                return "LPTRP";
            if (val.equals("17"))
                return "SPTRP";
            if (val.equals("18"))
                return "NORML";
            if (val.equals("19"))
                return "PWROF";
            if (val.equals("20"))
                return "WSTRT";
            if (val.equals("21"))
                return "RACTL";
            if (val.equals("22"))
                return "DACTL";
            if (val.equals("23"))
                return "FACTL";
            if (val.equals("24"))
                return "DSANP";
            if (val.equals("25"))
                return "FACHI";
            if (val.equals("26"))
                return "FACLO";
            if (val.equals("27"))
                return "COOLH";
            if (val.equals("28"))
                return "DSCHK";
            if (val.equals("29"))
                return "RRACL";
            if (val.equals("30"))
                return "OTCTL";
            if (val.equals("31"))
                return "SLEEP";
            if (val.equals("32"))
                return "EVAC";
            if (val.equals("33"))
                return "SERVICE";
            if (val.equals("34"))
                return "RLYBD";
            if (val.equals("35"))
                return "TEMP CTL";
            if (val.equals("36"))
                return "ENGSTRT";
            if (val.equals("37"))
                return "MOTSTRT";
            if (val.equals("38"))
                return "EM FLASH";
            if (val.equals("39"))
                return "NO ZONE";
            if (val.equals("40"))
                return "Countdown Logging";
            if (val.equals("41"))
                return "Conservative Logging";
            if (val.equals("42"))
                return "Profile Upload";
            else
                return "?";
        } else if (REFTYPE.equals("" + REFTYPE_CARRIER_XARIOS) && (name.equals("STATE") || name.equals("STATE2") || name.equals("STATE3")) && val.equals("0")) {
            // State 0 of this type has its own text, and this branch must stay ahead of the next
            // one, which also covers this type and would turn 0 into ?.
            return context.getString(R.string.xarois_to_defrost);
        } else if ((REFTYPE.equals("" + REFTYPE_CARRIER_SUPRA_MAXIMA) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_VECTOR) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_VECTOR_1350) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_XARIOS) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_MICROLINK) ||
                REFTYPE.equals("" + REFTYPE_ZANOTTI)) && (name.equals("STATE") || name.equals("STATE2") || name.equals("STATE3"))) {
            // Codes 1 to 4 map to stop, heat, cool and defrost text; any other code shows ?.
            if (val.equals("1"))
                return context.getString(R.string.stop);
            if (val.equals("2"))
                return context.getString(R.string.heat);
            if (val.equals("3"))
                return context.getString(R.string.cool);
            if (val.equals("4"))
                return context.getString(R.string.defrost);
            return "?";
        } else if ((REFTYPE.equals("" + REFTYPE_CARRIER_SUPRA_MAXIMA) ||
                REFTYPE.equals("" + REFTYPE_ZANOTTI) ||
                REFTYPE.equals("" + REFTYPE_THERMAL_MASTER)) && name.equals("RPM")) {
            // For these types RPM carries a speed mode rather than a speed. Integer and
            // two-decimal spellings are both accepted, and unlisted values fall through to the
            // number with the RPM suffix.
            if (val.equals("1") || val.equals("1.00"))
                return context.getString(R.string.engoff);
            if (val.equals("2") || val.equals("2.00"))
                return context.getString(R.string.low);
            if (val.equals("3") || val.equals("3.00"))
                return context.getString(R.string.high);
            if (val.equals("4") || val.equals("4.00"))
                return context.getString(R.string.fromnet);
        } else if (REFTYPE.equals("" + REFTYPE_MITSUBISHI) && (name.equals("STATE") || name.equals("STATE2") || name.equals("STATE3"))) {

            // Accepts both 1 and 1.0 spellings of each code; values without an entry, 9 among
            // them, show ?.
            if (val.equals("1") || val.equals("1.0"))
                return context.getString(R.string.mitsubishi_state_shutdown);
            else if (val.equals("2") || val.equals("2.0"))
                return context.getString(R.string.mitsubishi_state_irregular_shutdown);
            else if (val.equals("3") || val.equals("3.0"))
                return context.getString(R.string.mitsubishi_state_itsd);
            else if (val.equals("4") || val.equals("4.0"))
                return context.getString(R.string.mitsubishi_state_thermostat_off);
            else if (val.equals("5") || val.equals("5.0"))
                return context.getString(R.string.mitsubishi_state_defrost);
            else if (val.equals("6") || val.equals("6.0"))
                return context.getString(R.string.mitsubishi_state_heating);
            else if (val.equals("7") || val.equals("7.0"))
                return context.getString(R.string.mitsubishi_state_cooling);
            else if (val.equals("8") || val.equals("8.0"))
                return context.getString(R.string.mitsubishi_state_compulsory_shut_down);
            else if (val.equals("10") || val.equals("10.0"))
                return context.getString(R.string.mitsubishi_state_pti_operation);
            else if (val.equals("11") || val.equals("11.0"))
                return context.getString(R.string.mitsubishi_state_compulsory_thermostat_off);
            else if (val.equals("12") || val.equals("12.0"))
                return context.getString(R.string.mitsubishi_state_null);
            else
                return "?";
        } else if ((REFTYPE.equals("" + REFTYPE_SUPERSNOW) ||
                REFTYPE.equals("" + REFTYPE_SUPERCOOL))) {
            // For these two types STATE codes 0 to 10 map to mode texts and RPM values 0 and 1 map
            // to low and high; other RPM values fall through to the raw number.
            if (name.equals("STATE") || name.equals("STATE2") || name.equals("STATE3")) {
                if (val.equals("0"))
                    return context.getString(R.string.cool);
                else if (val.equals("1"))
                    return context.getString(R.string.heat);
                else if (val.equals("2"))
                    return context.getString(R.string.defrost);
                else if (val.equals("3"))
                    return "Sleep";
                else if (val.equals("4"))
                    return "Start up";
                else if (val.equals("5"))
                    return "Failure";
                else if (val.equals("6"))
                    return "Precheck";
                else if (val.equals("7"))
                    return "Normal shutdown (standby)";
                else if (val.equals("8"))
                    return "-";
                else if (val.equals("9"))
                    return "Shutdown";
                else if (val.equals("10"))
                    return "Status unknown";
                else
                    return "?";
            } else if (name.equals("RPM")) {
                if (val.equals("0.00") || val.equals("0"))
                    return context.getString(R.string.low);
                if (val.equals("1.00") || val.equals("1"))
                    return context.getString(R.string.high);
            }
        }

		// License codes other than the three constants fall through and show the raw value.
		if (name.equals("LIC")) {
			if (val.equals(String.valueOf(LIC_PRO)))
				return "PRO";
			else if (val.equals(String.valueOf(LIC_STD)))
				return "STD";
			else if (val.equals(String.valueOf(LIC_LITE)))
				return "LITE";
		}

        // Example: MT sent as -18.5 becomes -18.5 °C, and BATV gets the volts resource; a key with
        // no suffix shows its trimmed value as sent.
        return val + getUnitSuffix(context, name);
    }

    /**
     * Translates a CONF code for the reftype group it belongs to. Groups are tested in order and
     * the first matching code returns; an unknown reftype, or a code missing from its group,
     * returns ?.
     */
    public static String getValForCONF(String REFTYPE, String val) {
        if (REFTYPE.equals("" + REFTYPE_THERMOKING_V)) {
            if (val.equals("0"))
                return "Diesel, Turned off by the key";
            else if (val.equals("1"))
                return "Diesel, Evacuation mode";
            else if (val.equals("2"))
                return "Diesel, Manual off";
            else if (val.equals("3"))
                return "Diesel, Alarm off";
            else if (val.equals("4"))
                return "Diesel, OFF in Null mode";
            else if (val.equals("5"))
                return "Diesel, ON in heat/cool";
            else if (val.equals("6"))
                return "Diesel, Defrost";
            else if (val.equals("7"))
                return "Diesel, Winter defrost";

            else if (val.equals("8"))
                return "Electric, Turned off by the key";
            else if (val.equals("9"))
                return "Electric, Evacuation mode";
            else if (val.equals("10"))
                return "Electric, Manual off";
            else if (val.equals("11"))
                return "Electric, Alarm off";
            else if (val.equals("12"))
                return "Electric, OFF in Null mode";
            else if (val.equals("13"))
                return "Electric, ON in heat/cool";
            else if (val.equals("14"))
                return "Electric, Defrost";
            else if (val.equals("15"))
                return "Electric, Winter defrost";
        }

        // In this group codes 1 to 28 follow a repeating pattern of diesel and electric, cycle and
        // continuous modes, so several codes share one text.
        if (REFTYPE.equals("" + REFTYPE_THERMOKING) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL200) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_T500) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL300) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_CAN)) {
            if (val.equals("1"))
                return "Diesel, Cycle-Sentry";
            else if (val.equals("2"))
                return "Diesel, Cycle-Sentry";
            else if (val.equals("3"))
                return "Diesel, Continuous";
            else if (val.equals("4"))
                return "Diesel, Continuous";

            else if (val.equals("5"))
                return "Electric, Cycle-Sentry";
            else if (val.equals("6"))
                return "Electric, Cycle-Sentry";
            else if (val.equals("7"))
                return "Electric, Continuous";
            else if (val.equals("8"))
                return "Electric, Continuous";

            else if (val.equals("9"))
                return "Diesel, Cycle-Sentry";
            else if (val.equals("10"))
                return "Diesel, Cycle-Sentry";
            else if (val.equals("11"))
                return "Diesel, Continuous";
            else if (val.equals("12"))
                return "Diesel, Continuous";

            else if (val.equals("13"))
                return "Electric, Cycle-Sentry";
            else if (val.equals("14"))
                return "Electric, Cycle-Sentry";
            else if (val.equals("15"))
                return "Electric, Continuous";
            else if (val.equals("16"))
                return "Electric, Continuous";

            else if (val.equals("17"))
                return "Diesel, Cycle-Sentry";
            else if (val.equals("18"))
                return "Diesel, Cycle-Sentry";
            else if (val.equals("19"))
                return "Diesel, Continuous";
            else if (val.equals("20"))
                return "Diesel, Continuous";

            else if (val.equals("21"))
                return "Electric, Cycle-Sentry";
            else if (val.equals("22"))
                return "Electric, Cycle-Sentry";
            else if (val.equals("23"))
                return "Electric, Continuous";
            else if (val.equals("24"))
                return "Electric, Continuous";

            else if (val.equals("25"))
                return "Diesel, Continuous";
            else if (val.equals("26"))
                return "Diesel, Continuous";

            else if (val.equals("27"))
                return "Electric, Continuous";
            else if (val.equals("28"))
                return "Electric, Continuous";
        }

        // These six types share one two-code table: 1 is start/stop and 2 is continuous.
        if (REFTYPE.equals("" + REFTYPE_CARRIER_SUPRA_MAXIMA) ||
                REFTYPE.equals("" + REFTYPE_THERMAL_MASTER) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_VECTOR) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_VECTOR_1350) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_MICROLINK) ||
                REFTYPE.equals("" + REFTYPE_MITSUBISHI)) {
            if (val.equals("1"))
                return "Start/Stop";
            else if (val.equals("2"))
                return "Continuous";
        }

        if (REFTYPE.equals("" + REFTYPE_ZANOTTI)) {
            if (val.equals("1"))
                return "Automatic";
            else if (val.equals("2"))
                return "Continuous";
        }

        // For these two types codes start at 0, unlike the other groups.
        if (REFTYPE.equals("" + REFTYPE_SUPERSNOW) ||
                REFTYPE.equals("" + REFTYPE_SUPERCOOL)) {
            if (val.equals("0"))
                return "Engine, Start-Stop";
            else if (val.equals("1"))
                return "Engine, Continuous";
            else if (val.equals("2"))
                return "Electrical, Start-Stop";
            else if (val.equals("3"))
                return "Electrical, Continuous";
        }
        // Reached for any reftype or code not handled above.
        return "?";
    }


    /**
     * Maps a CONF code to another numeric code for two reftype groups; anything unmatched,
     * including unknown reftypes and codes, gives 1. Example: in the first group 5 maps to 8 and 3
     * maps to 1. The second block runs after the first, so a reftype listed in both would take the
     * second mapping.
     */
    public static int getValForChangedConf(String REFTYPE, String val) {
        int result = 1;
        if (REFTYPE.equals("" + REFTYPE_THERMOKING) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL200) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_V) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_T500) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_SL300) ||
                REFTYPE.equals("" + REFTYPE_THERMOKING_CAN)) {
            if (val.equals("1"))
                result = 3;
            else if (val.equals("2"))
                result = 4;
            else if (val.equals("3"))
                result = 1;
            else if (val.equals("4"))
                result = 2;
            else if (val.equals("5"))
                result = 8;
            else if (val.equals("6"))
                result = 9;
            else if (val.equals("7"))
                result = 5;
            else if (val.equals("8"))
                result = 6;
        }
        if (REFTYPE.equals("" + REFTYPE_CARRIER_SUPRA_MAXIMA) ||
                REFTYPE.equals("" + REFTYPE_THERMAL_MASTER) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_VECTOR) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_VECTOR_1350) ||
                REFTYPE.equals("" + REFTYPE_CARRIER_MICROLINK) ||
                REFTYPE.equals("" + REFTYPE_MITSUBISHI)) {
            // In this group codes 1 and 2 swap; other codes keep the default 1.
            if (val.equals("1"))
                result = 2;
            else if (val.equals("2"))
                result = 1;
        }
        return result;
    }

    /**
     * Returns null for a device that has sent no valid message since the static map was last
     * cleared.
     */
    static public ArrayList<Hashtable> getHistory(BluetoothDevice device) {
        return history.get(device);
    }

    /**
     * Returns null for a device with no stored message; the static getVal then shows - for every
     * key.
     */
    static public JSONObject getJson(BluetoothDevice device) {
        return jsons.get(device);
    }

    /**
     * Only 1, 2 and 3 have texts; anything else, including a padded or decimal spelling, gives ?.
     */
    static public String getDevTypeText(Context context, String val) {
        if (val.equals("1"))
            return context.getString(R.string.devtype_1);
        if (val.equals("2"))
            return context.getString(R.string.devtype_2);
        if (val.equals("3"))
            return context.getString(R.string.devtype_3);
        return "?";
    }

    /**
     * Builds the text for one alarm code: usually the code label resource, the number, then a
     * description resource. Type groups are tested in order and return on the first match. An
     * unknown type, or a code not listed for its type, returns an empty string, so callers show
     * only their own prefix.
     */
    static public String getErrorText(Context context, int REFTYPE, int ERROR) {
        if (REFTYPE == REFTYPE_THERMOKING_V) {
            switch (ERROR) {
                case 0:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_0);
                case 1:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_1);
                case 2:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_2);
                case 3:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_3);
                case 4:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_4);
                case 5:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_5);
                case 6:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_6);
                case 7:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_7);
                case 8:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_8);
                case 9:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_9);
                case 10:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_10);
                case 11:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_11);
                case 12:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_12);
                case 13:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_13);
                case 14:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_14);
                case 15:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_v_err_code_15);
            }
        }
        if (REFTYPE == REFTYPE_THERMOKING ||
                REFTYPE == REFTYPE_THERMOKING_T500 ||
                REFTYPE == REFTYPE_THERMOKING_SL200 ||
                REFTYPE == REFTYPE_THERMOKING_CAN||
                REFTYPE == REFTYPE_THERMOKING_SL300) {
            // Codes outside the switch below are handled first. 254 returns only its description,
            // without the code label or number.
            if (ERROR == 98)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_98);
            if (ERROR == 99)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_99);
            if (ERROR == 161)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_161);
            if (ERROR == 188)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_188);
            if (ERROR == 216)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_216);
            if (ERROR == 250)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_250);
            if (ERROR == 254)
                return context.getString(R.string.tk_err_code_254);
            if (ERROR == 203)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_203);
            if (ERROR == 204)
                return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_204);

            switch (ERROR) {
                case 1:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_1);
                case 2:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_2);
                case 3:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_3);
                case 4:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_4);
                case 5:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_5);
                case 6:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_6);
                case 7:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_7);
                case 8:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_8);
                case 9:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_9);
                case 10:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_10);
                case 11:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_11);
                case 12:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_12);
                case 13:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_13);
                case 14:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_14);
                case 15:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_15);
                case 16:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_16);
                case 17:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_17);
                case 18:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_18);
                case 19:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_19);
                case 20:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_20);
                case 21:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_21);
                case 22:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_22);
                case 23:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_23);
                case 24:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_24);
                case 25:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_25);
                case 26:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_26);
                case 28:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_28);
                case 29:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_29);
                case 30:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_30);
                case 31:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_31);
                case 32:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_32);
                case 33:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_33);
                case 34:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_34);
                case 35:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_35);
                case 36:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_36);
                case 37:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_37);
                case 38:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_38);
                case 39:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_39);
                case 40:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_40);
                case 41:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_41);
                case 42:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_42);
                case 43:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_43);
                case 44:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_44);
                case 45:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_45);
                case 46:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_46);
                case 47:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_47);
                case 48:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_48);
                case 49:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_49);
                case 50:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_50);
                case 51:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_51);
                case 52:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_52);
                case 53:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_53);
                case 54:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_54);
                case 55:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_55);
                case 56:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_56);
                case 57:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_57);
                case 58:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_58);
                case 59:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_59);
                case 60:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_60);
                case 61:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_61);
                case 62:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_62);
                case 63:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_63);
                case 64:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_64);
                case 65:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_65);
                case 66:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_66);
                case 67:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_67);
                case 68:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_68);
                case 69:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_69);
                case 70:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_70);
                case 71:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_71);
                case 72:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_72);
                case 73:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_73);
                case 74:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_74);
                case 75:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_75);
                case 76:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_76);
                case 77:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_77);
                case 78:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_78);
                case 79:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_79);
                case 80:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_80);
                case 81:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_81);
                case 82:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_82);
                case 83:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_83);
                case 84:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_84);
                case 85:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_85);
                case 86:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_86);
                case 87:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_87);
                case 89:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_89);
                case 90:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_90);
                case 91:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_91);
                case 92:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_92);
                case 93:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_93);
                case 94:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_94);
                case 95:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_95);
                case 96:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_96);
                case 104:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_104);
                case 105:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_105);
                case 106:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_106);
                case 107:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_107);
                case 108:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_108);
                case 109:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_109);
                case 110:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_110);
                case 111:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_111);
                case 112:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_112);
                case 113:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_113);
                case 114:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_114);
                case 115:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_115);
                case 116:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_116);
                case 117:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_117);
                case 118:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_118);
                case 120:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_120);
                case 121:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_121);
                case 122:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_122);
                case 123:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_123);
                case 124:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_124);
                case 125:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_125);
                case 126:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_126);
                case 127:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_127);
                case 128:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_128);
                case 129:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_129);
                case 130:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_130);
                case 131:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_131);
                case 132:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_132);
                case 133:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_133);
                case 134:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_134);
                case 135:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_135);
                case 136:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_136);
                case 137:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_137);
                case 138:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_138);
                case 139:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_139);
                case 141:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_141);
                case 142:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_142);
                case 143:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_143);
                case 144:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_144);
                case 145:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_145);
                case 146:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_146);
                case 147:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_147);
                case 148:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_148);
                case 150:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_150);
                case 151:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_151);
                case 152:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_152);
                case 153:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_153);
                case 154:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_154);
                case 155:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_155);
                case 156:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.tk_err_code_156);
            }
        }
        if (REFTYPE == REFTYPE_CARRIER_SUPRA_MAXIMA) {
            switch (ERROR) {
                case 1:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_1);
                case 2:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_2);
                case 3:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_3);
                case 4:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_4);
                case 5:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_5);
                case 6:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_6);
                case 7:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_7);
                case 8:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_8);
                case 11:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_11);
                case 12:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_12);
                case 13:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_13);
                case 14:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_14);
                case 15:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_15);
                case 16:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_16);
                case 17:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_17);
                case 18:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_18);
                case 19:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_19);
                case 20:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_20);
                case 21:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_21);
                case 22:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.supra_err_code_22);
            }
        }
        // Only code 1 has a text for this type, and it is a literal rather than a resource, so it
        // does not follow the app's language.
        if (REFTYPE == REFTYPE_ZANOTTI) {
            switch (ERROR) {
                case 1:
                    return context.getString(R.string.code) + ERROR + ": Прочие ошибки";
            }
        }
        // These three texts are literals as well, so they stay the same in every locale.
        if (REFTYPE == REFTYPE_THERMAL_MASTER) {
            switch (ERROR) {
                case 1:
                    return context.getString(R.string.code) + ERROR + ": Engine is stop by battery problem";
                case 2:
                    return context.getString(R.string.code) + ERROR + ": Engine is stop by LOW IOL problem";
                case 3:
                    return context.getString(R.string.code) + ERROR + ": Engine is stop by coolant problem";
            }
        }
        // The two listed types share one table.
        if (REFTYPE == REFTYPE_CARRIER_VECTOR || REFTYPE == REFTYPE_CARRIER_VECTOR_1350) {
            switch (ERROR) {
                case 1:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_01);
                case 2:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_02);
                case 3:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_03);
                case 4:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_04);
                case 5:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_05);
                case 11:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_11);
                case 12:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_12);
                case 13:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_13);
                case 14:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_14);
                case 15:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_15);
                case 16:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_16);
                case 17:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_17);
                case 18:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_18);
                case 19:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_19);
                case 20:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_20);
                case 21:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_21);
                case 22:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_22);
                case 23:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_23);
                case 24:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_24);
                case 26:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_26);
                case 27:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_27);
                case 28:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_28);
                case 29:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_29);
                case 30:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_30);
                case 31:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_31);
                case 32:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_32);
                case 33:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_33);
                case 34:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_34);
                case 35:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_35);
                case 36:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_36);
                case 37:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_37);
                case 38:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_38);
                case 39:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_39);
                case 40:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_40);
                case 41:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_41);
                case 51:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_51);
                case 52:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_52);
                case 53:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_53);
                case 54:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_54);
                case 55:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_55);
                case 56:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_56);
                case 57:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_57);
                case 58:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_58);
                case 59:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_59);
                case 60:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_60);
                case 61:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_61);
                case 62:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_62);
                case 63:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_63);
                case 66:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_66);
                case 71:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_71);
                case 72:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_72);
                case 73:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_73);
                case 74:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_74);
                case 75:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_75);
                case 76:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_76);
                case 77:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_77);
                case 78:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_78);
                case 79:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_79);
                case 80:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_80);
                case 81:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_81);
                case 82:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_82);
                case 83:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_83);
                case 84:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_84);
                case 85:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_85);
                case 86:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_86);
                case 87:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_87);
                case 88:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_88);
                case 89:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_89);
                case 90:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_90);
                case 91:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_91);
                case 92:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_92);
                case 93:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_93);
                case 94:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_94);
                case 95:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_95);
                case 96:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_96);
                case 97:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_97);
                case 98:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_98);
                case 99:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_99);
                case 100:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_100);
                case 101:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_101);
                case 102:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_102);
                case 103:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_103);
                case 104:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_104);
                case 105:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_105);
                case 106:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_106);
                case 107:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_107);
                case 108:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_108);
                case 109:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_109);
                case 110:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_110);
                case 111:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_111);
                case 121:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_121);
                case 122:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_122);
                case 123:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_123);
                case 124:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_124);
                case 125:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_125);
                case 126:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_126);
                case 127:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_127);
                case 128:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_128);
                case 129:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_129);
                case 130:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_130);
                case 131:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_131);
                case 132:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_132);
                case 133:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_133);
                case 134:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_134);
                case 135:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_135);
                case 136:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_136);
                case 137:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_137);
                case 138:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_138);
                case 139:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_139);
                case 140:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_140);
                case 141:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_141);
                case 143:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_143);
                case 144:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_144);
                case 145:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_145);
                case 146:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_146);
                case 147:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_147);
                case 148:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_148);
                case 149:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_149);
                case 150:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_150);
                case 151:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_151);
                case 152:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_152);
                case 153:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_153);
                case 154:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_154);
                case 155:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_155);
                case 156:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_156);
                case 157:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_157);
                case 158:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_158);
                case 159:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_159);
                case 160:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_160);
                case 161:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_161);
                case 163:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_163);
                case 164:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_164);
                case 165:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_165);
                case 166:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_166);
                case 167:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_167);
                case 168:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_168);
                case 169:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_169);
                case 170:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_170);
                case 171:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_171);
                case 172:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_172);
                case 173:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_173);
                case 174:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_174);
                case 175:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_175);
                case 176:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_176);
                case 177:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_177);
                case 178:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_178);
                case 180:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_180);
                case 181:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_181);
                case 182:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_182);
                case 183:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_183);
                case 184:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_184);
                case 185:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_185);
                case 186:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_186);
                case 187:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_187);
                case 188:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_188);
                case 189:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_189);
                case 190:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_190);
                case 191:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_191);
                case 192:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_192);
                case 194:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_194);
                case 195:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_195);
                case 196:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_196);
                case 197:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_197);
                case 198:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_198);
                case 200:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_200);
                case 201:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_201);
                case 202:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_202);
                case 203:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_203);
                case 204:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_204);
                case 205:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_205);
                case 206:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_206);
                case 207:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_207);
                case 208:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_208);
                case 209:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_209);
                case 210:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_210);
                case 211:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_211);
                case 212:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_212);
                case 223:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_223);
                case 224:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_224);
                case 225:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_225);
                case 226:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_226);
                case 227:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_227);
                case 228:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_228);
                case 229:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_229);
                case 230:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_230);
                case 232:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_232);
                case 233:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_233);
                case 234:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_234);
                case 235:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_235);
                case 236:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_236);
                case 237:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_237);
                case 238:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_238);
                case 239:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_239);
                case 240:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_240);
                case 241:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_241);
                case 242:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_242);
                case 243:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_243);
                case 244:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_244);
                case 245:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_245);
                case 246:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_246);
                case 247:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_247);
                case 248:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_248);
                case 249:
                    return context.getString(R.string.code) + ERROR + context.getString(R.string.vector_err_code_249);
            }
        }
        // Codes get an E before the number. From 101 up the shown number is the code plus 100, so
        // 101 appears as E201, while codes up to 99 appear as sent.
        if (REFTYPE == REFTYPE_MITSUBISHI) {
            if (ERROR == 1)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_1);
            else if (ERROR == 2)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_2);
            else if (ERROR == 3)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_3);
            else if (ERROR == 4)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_4);
            else if (ERROR == 6)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_6);
            else if (ERROR == 9)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_9);
            else if (ERROR == 10)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_10);
            else if (ERROR == 11)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_11);
            else if (ERROR == 13)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_13);
            else if (ERROR == 14)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_14);
            else if (ERROR == 15)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_15);
            else if (ERROR == 16)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_16);
            else if (ERROR == 17)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_17);
            else if (ERROR == 20)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_20);
            else if (ERROR == 21)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_21);
            else if (ERROR == 23)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_23);
            else if (ERROR == 24)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_24);
            else if (ERROR == 27)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_27);
            else if (ERROR == 29)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_29);
            else if (ERROR == 30)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_30);
            else if (ERROR == 31)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_31);
            else if (ERROR == 32)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_32);
            else if (ERROR == 33)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_33);
            else if (ERROR == 36)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_36);
            else if (ERROR == 39)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_39);
            else if (ERROR == 40)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_40);
            else if (ERROR == 41)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_41);
            else if (ERROR == 42)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_42);
            else if (ERROR == 48)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_48);
            else if (ERROR == 50)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_50);
            else if (ERROR == 54)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_54);
            else if (ERROR == 57)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_57);
            else if (ERROR == 60)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_60);
            else if (ERROR == 63)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_63);
            else if (ERROR == 67)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_67);
            else if (ERROR == 70)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_70);
            else if (ERROR == 73)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_73);
            else if (ERROR == 75)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_75);
            else if (ERROR == 81)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_81);
            else if (ERROR == 87)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_87);
            else if (ERROR == 99)
                return context.getString(R.string.code) + "E" + ERROR + context.getString(R.string.mitsubishi_err_code_99);

            else if (ERROR == 101)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_101);
            else if (ERROR == 102)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_102);
            else if (ERROR == 103)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_103);
            else if (ERROR == 104)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_104);
            else if (ERROR == 105)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_105);
            else if (ERROR == 110)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_110);

            else if (ERROR == 120)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_120);
            else if (ERROR == 121)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_121);
            else if (ERROR == 122)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_122);
            else if (ERROR == 123)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_123);
            else if (ERROR == 150)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_150);
            else if (ERROR == 152)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_152);
            else if (ERROR == 153)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_153);
            else if (ERROR == 156)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_156);

            else if (ERROR == 160)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_160);
            else if (ERROR == 161)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_161);
            else if (ERROR == 163)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_163);
            else if (ERROR == 164)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_164);
            else if (ERROR == 165)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_165);
            else if (ERROR == 166)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_166);
            else if (ERROR == 168)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_168);
            else if (ERROR == 169)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_169);
            else if (ERROR == 170)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_170);
            else if (ERROR == 171)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_171);
            else if (ERROR == 172)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_172);
            else if (ERROR == 173)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_173);
            else if (ERROR == 174)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_174);
            else if (ERROR == 175)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_175);
            else if (ERROR == 180)
                return context.getString(R.string.code) + "E" + (ERROR + 100) + context.getString(R.string.mitsubishi_err_code_180);
        }
        // These descriptions are returned without the code label or number.
        if (REFTYPE == REFTYPE_CARRIER_XARIOS) {
            switch (ERROR) {

                case 249:
                    return context.getString(R.string.xarios_err_code_249);
                case 250:
                    return context.getString(R.string.xarios_err_code_250);
                case 251:
                    return context.getString(R.string.xarios_err_code_251);
                case 252:
                    return context.getString(R.string.xarios_err_code_252);
                case 253:
                    return context.getString(R.string.xarios_err_code_253);
                case 254:
                    return context.getString(R.string.xarios_err_code_254);
            }
        }
        if (REFTYPE == REFTYPE_CARRIER_MICROLINK) {
            if (ERROR == 254)
                return context.getString(R.string.microlink_err_code_254);
        }
        // For these two types any code gets a literal label with the number, so they never fall
        // through to the empty result.
        if (REFTYPE == REFTYPE_SUPERSNOW ||
                REFTYPE == REFTYPE_SUPERCOOL) {
            return "Код ошибки: " + ERROR;
        }
        // Empty when the type or code is unknown; getExtra then shows only its alarm prefix.
        return "";
    }

    /**
     * Longer description for the row's second line. Keys without one fall back to getParamLabel
     * with no second message, so sensor labels here follow only the given message's type.
     */
    public static String getDesc(Context context, String name, JSONObject json) {
        if (name.equals("SN"))
            return context.getString(R.string.sn);
        else if (name.equals("MT"))
            return context.getString(R.string.mt_desc);
        else if (name.equals("T2"))
            return context.getString(R.string.t2_desc);
        else if (name.equals("T3"))
            return context.getString(R.string.t3_desc);
        else if (name.equals("AMBT"))
            return context.getString(R.string.ambt_desc);
        else if (name.equals("SP"))
            return context.getString(R.string.sp_desc);
        else if (name.equals("SP2"))
            return context.getString(R.string.sp2_desc);
        else if (name.equals("SP3"))
            return context.getString(R.string.sp3_desc);
        else if (name.equals("CONF"))
            return context.getString(R.string.conf_desc);
        else if (name.equals("CONF2"))
            return context.getString(R.string.conf2_desc);
        else if (name.equals("CONF3"))
            return context.getString(R.string.conf3_desc);
        else if (name.equals("RPM"))
            return context.getString(R.string.rpm_desc);
        else if (name.equals("DR"))
            return context.getString(R.string.dr_desc);
        else if (name.equals("DR2"))
            return context.getString(R.string.dr2_desc);
        else if (name.equals("DR3"))
            return context.getString(R.string.dr3_desc);
        else if (name.equals("BATV"))
            return context.getString(R.string.batv_desc);
        else if (name.equals("BATA"))
            return context.getString(R.string.bata_desc);
        else if (name.equals("AFZT"))
            return context.getString(R.string.afzt_desc);
        else if (name.equals("ALCOUNT"))
            return context.getString(R.string.alcount_desc);
        else if (name.equals("AL1"))
            return context.getString(R.string.alpr1_desc);
        else if (name.equals("AL2"))
            return context.getString(R.string.alpr2_desc);
        else if (name.equals("AL3"))
            return context.getString(R.string.alpr3_desc);
        else if (name.equals("AL4"))
            return context.getString(R.string.alpr4_desc);
        else if (name.equals("AL5"))
            return context.getString(R.string.alpr5_desc);
        else if (name.equals("AL6"))
            return context.getString(R.string.alpr6_desc);
        else if (name.equals("LIC"))
            return context.getString(R.string.lic_desc);
        else if (name.equals("NO_CONNECT"))
            return context.getString(R.string.noconnect_desc);
        else if (name.equals("IN"))
            return context.getString(R.string.in_desc);
        else if (name.equals("TEMP_PROBE"))
            return context.getString(R.string.temp_probe_desc);
        return getParamLabel(context, name, json, null);
    }

    /**
     * Returns an icon identifier for IconicsImageView. Any key starting with ADC shares one icon,
     * and keys not listed get the information icon.
     */
    public static String getIcon(String name) {
        if (name.equals("VER"))
            return "cmd-information-outline";
        else if (name.equals("MVER"))
            return "cmd-information-outline";
        else if (name.equals("UPTIME"))
            return "cmd-timer";
        else if (name.equals("TIME"))
            return "cmd-timer";
        else if (name.equals("MT"))
            return "cmd-temperature-celsius";
        else if (name.equals("T2"))
            return "cmd-temperature-celsius";
        else if (name.equals("T3"))
            return "cmd-temperature-celsius";
        else if (name.equals("AMBT"))
            return "cmd-weather-partlycloudy";
        else if (name.equals("SP"))
            return "cmd-thermometer";
        else if (name.equals("SP2"))
            return "cmd-thermometer";
        else if (name.equals("SP3"))
            return "cmd-thermometer";
        else if (name.equals("CONF"))
            return "cmd-clock-start";
        else if (name.equals("CONF2"))
            return "cmd-clock-start";
        else if (name.equals("CONF3"))
            return "cmd-clock-start";
        else if (name.equals("RPM"))
            return "cmd-engine-outline";
        else if (name.equals("DR"))
            return "cmd-glassdoor";
        else if (name.equals("DR2"))
            return "cmd-glassdoor";
        else if (name.equals("DR3"))
            return "cmd-glassdoor";
        else if (name.equals("BATV"))
            return "cmd-car-battery";
        else if (name.equals("BATA"))
            return "cmd-battery-charging-40";
        else if (name.equals("AFZT"))
            return "cmd-oil-temperature";
        else if (name.equals("STATE"))
            return "cmd-fan";
        else if (name.equals("STATE2"))
            return "cmd-fan";
        else if (name.equals("STATE3"))
            return "cmd-fan";
        else if (name.equals("HM"))
            return "cmd-engine-outline";
        else if (name.equals("HME"))
            return "cmd-power-socket";
        else if (name.equals("HMT"))
            return "cmd-power-socket";
        else if (name.equals("ALCOUNT"))
            return "cmd-alert";
        else if (name.equals("AL1"))
            return "cmd-alert";
        else if (name.equals("AL2"))
            return "cmd-alert";
        else if (name.equals("AL3"))
            return "cmd-alert";
        else if (name.equals("AL4"))
            return "cmd-alert";
        else if (name.equals("AL5"))
            return "cmd-alert";
        else if (name.equals("AL6"))
            return "cmd-alert";
        else if (name.equals("NO_CONNECT"))
            return "cmd-power";
        else if (name.equals("REFTYPE"))
            return "cmd-truck";
        else if (name.equals("DEVTYPE"))
            return "cmd-settings";
        else if (name.equals("VRN"))
            return "cmd-truck";
        else if (name.equals("SUCT"))
            return "cmd-format-paragraph";
        else if (name.equals("BATRF"))
            return "cmd-battery-minus";
        else if (name.equals("TRSN"))
            return "cmd-truck-delivery";
        else if (name.startsWith("ADC"))
            return "cmd-auto-fix";
        else if (name.equals(ParamsAdapter.Params.ACTUALITY.toString()))
            return "cmd-timer";
        else if (name.equals(ParamsAdapter.Params.WIALON.toString()))
            return "cmd-timer";
        return "cmd-information-outline";
    }

    /**
     * Only sensor types 1 and 2 have texts; any other type code shows ?.
     */
    public static String getMaircomText(Context context, int code) {
        String text = "?";
        switch (code) {
            case 1:
                text = context.getString(R.string.maircom_door);
                break;
            case 2:
                text = context.getString(R.string.maircom_temp);
                break;
        }
        return text;
    }

    /**
     * Reads the setpoint zone of sensor adcIndex from packed two-bit fields: ADC1 to ADC4 use bits
     * 0-1, 2-3, 4-5 and 6-7 of byte 0, and ADC5 and ADC6 use bits 0-1 and 2-3 of byte 1. Example:
     * byte 0 equal to 0b00100100 gives zone 1 for ADC2 and zone 2 for ADC3.
     */
    public static int getZoneForAdc(int adcIndex, byte[] sensorInfo) {
        int result = 1;
        if (sensorInfo == null)
            return result;
        if (sensorInfo.length == 0)
            return result;
        // Keeps the read of byte 1 in bounds for sensors 5 and 6 when only one byte was received.
        if (adcIndex > 4 && sensorInfo.length < 2)
            return result;
        switch (adcIndex) {
            case 1 : {
                result = sensorInfo[0] & 0b00000011; break;
            }
            case 2 : {
                result = (sensorInfo[0] & 0b00001100) >> 2; break;
            }
            case 3 : {
                result = (sensorInfo[0] & 0b00110000) >> 4; break;
            }
            case 4 : {
                // Masking before the shift keeps only bits 6-7, so the sign extension of the byte
                // to int does not leak into the result, which stays within 0 to 3.
                result = (sensorInfo[0] & 0b11000000) >> 6; break;
            }
            case 5 : {
                result = sensorInfo[1] & 0b00000011; break;
            }
            case 6 : {
                result = (sensorInfo[1] & 0b00001100) >> 2; break;
            }
        }
        // A field of 0, or an index outside 1 to 6, ends up as zone 1, the key SP in the callers;
        // the clamp keeps the result within the three setpoint zones.
        if (result < 1) result = 1;
        if (result > 3) result = 3;
        return result;
    }

    /**
     * The listed keys hold text, counts or identifiers and return false. Every other Params key
     * returns true, and so does any name valueOf rejects, since the exception is caught and the
     * method falls through.
     */
    public static boolean isNumericParam(String paramName) {
        try {
            switch (Params.valueOf(paramName)) {
                case WIALON:
                case ACTUALITY:
                case REFTYPE:
                case DEVTYPE:
                case VRN:
                case ALCOUNT:
                case TRSN:
                case REFSN:
                case SN:
                case VER:
                case MVER:
                case UPTIME:
                case TIME:
                case IN:
                case TEMP_PROBE:
                case IN1:
                case IN2:
				case LIC:
                    return false;
            }
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Only the listed keys get a chart; unknown names return false because valueOf throws and the
     * catch falls through.
     */
    public static boolean needChart(String name) {
        try {
            switch (Params.valueOf(name)) {
                case MT:
                case T2:
                case SP:
                case SP2:
                case T3:
                case SP3:
                case AFZT:
                case RPM:
                case BATV:
                case BATA:
                case AMBT:
                case ADC1:
                case ADC2:
                case ADC3:
                case ADC4:
                case ADC5:
                case ADC6:
                case HS:
                    return true;
            }
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Returns the warning text for an alarmed value: a resource prefix followed by the limit it
     * broke, such as the prefix then 5 °C! for a maximum of 5. It repeats getColor's checks in the
     * same order; a null message, any exception, or no broken rule gives an empty string, which
     * Update replaces with a generic text.
     */
    public static String getExtra(Context context, String name, JSONObject json, BluetoothDevice device) {
        if (json == null)
            return "";
        try {
            // Температура груза
            int section1Mode = (Integer) Settings.get("settings_tempcontrol_section1mode");
            if (section1Mode == 1 && (name.equals("MT") || name.equals("SP"))) {
                if (json.has("MT") && json.has("SP")) {
                    if ((Boolean) Settings.get("settings_sp_enable") && (Boolean) Settings.get("settings_mt_enable")) {
                        // Независимый
                        double MT = Double.parseDouble(json.getString("MT"));
                        double SP = Double.parseDouble(json.getString("SP"));
                        // The message shows the tolerance itself, not the measured difference.
                        if (Math.abs(MT - SP) > (double) Settings.get("settings_tempcontrol_section1dopusk"))
                            return context.getString(R.string.danger_1) + Settings.get("settings_tempcontrol_section1dopusk") + " °C!";
                    }
                }
            } else if (section1Mode == 2 && name.equals("MT")) {
                // Фиксированный
                if (json.has("MT")) {
                    if ((Boolean) Settings.get("settings_mt_enable")) {
                        double MT = Double.parseDouble(json.getString("MT"));
                        if (MT > (double) Settings.get("settings_tempcontrol_section1max"))
                            return context.getString(R.string.denger_2) + Settings.get("settings_tempcontrol_section1max") + " °C!";
                        if (MT < (double) Settings.get("settings_tempcontrol_section1min"))
                            return context.getString(R.string.denger_3) + Settings.get("settings_tempcontrol_section1min") + " °C!";
                    }
                }
            }

            // Температура груза
            int section2Mode = (Integer) Settings.get("settings_tempcontrol_section2mode");
            if (section2Mode == 1 && (name.equals("T2") || name.equals("SP2"))) {
                if (json.has("T2") && json.has("SP2")) {
                    if ((Boolean) Settings.get("settings_sp2_enable") && (Boolean) Settings.get("settings_t2_enable")) {
                        // Независимый
                        double MT = Double.parseDouble(json.getString("T2"));
                        double SP = Double.parseDouble(json.getString("SP2"));
                        if (Math.abs(MT - SP) > (double) Settings.get("settings_tempcontrol_section2dopusk"))
                            return context.getString(R.string.danger_4) + Settings.get("settings_tempcontrol_section2dopusk") + " °C!";
                    }
                }
            } else if (section2Mode == 2 && name.equals("T2")) {
                // Фиксированный
                if (json.has("T2")) {
                    if ((Boolean) Settings.get("settings_t2_enable")) {
                        double MT = Double.parseDouble(json.getString("T2"));
                        if (MT > (double) Settings.get("settings_tempcontrol_section2max"))
                            return context.getString(R.string.danger_5) + Settings.get("settings_tempcontrol_section2max") + " °C!";
                        if (MT < (double) Settings.get("settings_tempcontrol_section2min"))
                            return context.getString(R.string.danger_6) + Settings.get("settings_tempcontrol_section2min") + " °C!";
                    }
                }
            }

            // Температура груза
            int section3Mode = (Integer) Settings.get("settings_tempcontrol_section3mode");
            if (section3Mode == 1 && (name.equals("T3") || name.equals("SP3"))) {
                if (json.has("T3") && json.has("SP3")) {
                    if ((Boolean) Settings.get("settings_sp3_enable") && (Boolean) Settings.get("settings_t3_enable")) {
                        // Независимый
                        double MT = Double.parseDouble(json.getString("T3"));
                        double SP = Double.parseDouble(json.getString("SP3"));
                        if (Math.abs(MT - SP) > (double) Settings.get("settings_tempcontrol_section3dopusk"))
                            return context.getString(R.string.danger_7) + Settings.get("settings_tempcontrol_section3dopusk") + " °C!";
                    }
                }
            } else if (section3Mode == 2 && name.equals("T3")) {
                // Фиксированный
                if (json.has("T3")) {
                    if ((Boolean) Settings.get("settings_t3_enable")) {
                        double MT = Double.parseDouble(json.getString("T3"));
                        if (MT > (double) Settings.get("settings_tempcontrol_section3max"))
                            return context.getString(R.string.danger_8) + Settings.get("settings_tempcontrol_section3max") + " °C!";
                        if (MT < (double) Settings.get("settings_tempcontrol_section3min"))
                            return context.getString(R.string.danger_9) + Settings.get("settings_tempcontrol_section3min") + " °C!";
                    }
                }
            }

            // Датчики
            if (name.startsWith("ADC")) {
                if (json.has(name)) {
                    // Goes through getVal so the separate nameERR flag is applied; codes 1 and 2
                    // have already become range text there, so only other codes reach the error
                    // texts below.
                    String adcVal = getVal(context, name, json);
                    // если есть ошибка, вернём её описание
                    if (adcVal.startsWith("ERR")) {
                        // Codes 0, 3, 4 and 5 have dedicated texts and every other code gets the
                        // generic sensor-error text, so a new code never yields an empty message.
                        int errorCode = (int) Double.parseDouble(adcVal.replace("ERR ", ""));
                        if (errorCode == 0)
                            return context.getString(R.string.hw_problem);
                        if (errorCode == 3)
                            return context.getString(R.string.sensor_empty);
                        if (errorCode == 4)
                            return context.getString(R.string.short_circut);
                        if (errorCode == 5)
                            return context.getString(R.string.sensor_hw_problem);
                        return context.getString(R.string.sensor_works_with_errors);
                    }
                }
                for (int sensorIndex = 1; sensorIndex <= 6; sensorIndex++) {
                    // Unlike getColor, the mode is read for every index before the name test, so a
                    // failed cast of any of the six mode settings ends in the outer catch and an
                    // empty text.
                    int sensorMode = (Integer) Settings.get("settings_senscontrol" + sensorIndex + "mode");
                    if (sensorMode == 1 && name.equals("ADC" + sensorIndex) && json.has("ADC" + sensorIndex)) {
                        if ((Boolean) Settings.get("settings_ADC" + sensorIndex + "_enable")) {
                            // Независимый
                            int zone = 1;
                            // Mode 1 here does not need a device: without one the zone stays 1 and
                            // SP is used, whereas getColor skips mode 1 entirely when device is
                            // null.
                            if (device != null) {
                                ExchangeThread task = DeviceActivity.getTask(device);
                                if (task != null) {
                                    zone = getZoneForAdc(sensorIndex, task.sensorInfo);
                                }
                            }
                            double MT = Double.parseDouble(json.getString("ADC" + sensorIndex));
                            String SPName = "SP" + zone;
                            if (SPName.equals("SP1"))
                                SPName = "SP";
                            if (json.has(SPName)) {
                                double SP = Double.parseDouble(json.getString(SPName));
                                // The text names the zone between its two resource parts, then
                                // gives the tolerance, so zone 2 with a tolerance of 3 reads the
                                // first part, 2, the second part, then 3 °C!.
                                if (Math.abs(MT - SP) > (double) Settings.get("settings_senscontrol" + sensorIndex + "dopusk"))
                                    return context.getString(R.string.danger_10_1) + zone + context.getString(R.string.danger_10_2) + Settings.get("settings_senscontrol" + sensorIndex + "dopusk") + " °C!";
                            }
                        }
                    }
                    if (sensorMode == 2 && name.equals("ADC" + sensorIndex) && json.has("ADC" + sensorIndex)) {
                        if ((Boolean) Settings.get("settings_ADC" + sensorIndex + "_enable")) {
                            // Фиксированный
                            double MT = Double.parseDouble(json.getString("ADC" + sensorIndex));
                            // Exclusive bounds, matching getColor, so both methods agree on which
                            // readings alarm.
                            if (MT > (double) Settings.get("settings_senscontrol" + sensorIndex + "max"))
                                return context.getString(R.string.danger_11) + Settings.get("settings_senscontrol" + sensorIndex + "max") + " °C!";
                            if (MT < (double) Settings.get("settings_senscontrol" + sensorIndex + "min"))
                                return context.getString(R.string.danger_12) + Settings.get("settings_senscontrol" + sensorIndex + "min") + " °C!";
                        }
                    }
                }
            }

            if (name.equals("AFZT")) {
                if (json.has("AFZT")) {
                    double dblVal = Double.parseDouble(json.getString("AFZT"));
                    if (dblVal > (double) Settings.get("settings_afzt_max"))
                        return context.getString(R.string.danger_13) + Settings.get("settings_afzt_max") + " °C!";
                }
            }
            if (name.equals("NO_CONNECT")) {
                if (json.has("NO_CONNECT")) {
                    if ((Boolean) Settings.get("settings_no_connect_is_problem_enable")) {
                        // Only the exact integer 1 produces the no-connection text, and only while
                        // the setting is on.
                        int intVal = Integer.parseInt(json.getString("NO_CONNECT"));
                        if (intVal == 1)
                            return context.getString(R.string.danger_14);
                    }
                }
            }
            if (name.equals("BATV")) {
                if (json.has("BATV")) {
                    double dblVal = Double.parseDouble(json.getString("BATV"));
                    if (dblVal < (double) Settings.get("settings_batv_min"))
                        return context.getString(R.string.danger_15) + Settings.get("settings_batv_min") + " В!";
                }
            }
            // Any AL key, ALCOUNT included, yields a message for any value, because Update calls
            // this only after getColor found the value nonzero. REFTYPE defaults to -1 when
            // missing or not an integer, and getErrorText chooses its table by that value.
            if (name.startsWith("AL")) {
                if (json.has(name)) {
                    double alVal = Double.parseDouble(json.getString(name));
                    int REFTYPE = -1;
                    try {
                        REFTYPE = Integer.valueOf(json.getString("REFTYPE"));
                    } catch (Exception ex) {
                    }
                    // The value is cut to its integer part before lookup, so 12.0 is treated as
                    // code 12.
                    return context.getString(R.string.danger_16) + getErrorText(context, REFTYPE, (int) alVal);
                }
            }
            if (name.equals("DR") || name.equals("DR2") || name.equals("DR3")) {
                if (json.has(name)) {
                    if ((Boolean) Settings.get("settings_dr_signal_enable")) {
                        double doorVal = Double.parseDouble(json.getString(name));
                        if (doorVal > 0)
                            return context.getString(R.string.danger_17);
                    }
                }
            }
            // Same ten-minute test as getColor, but a clock drift and an unparsable time give two
            // different texts.
            if (name.equals("TIME")) {
                if (json.has(name)) {
                    try {
                        Date dateRef = Formatting.formatForHumanDate(TimeZone.getTimeZone("UTC")).parse(json.getString(name));
                        Date dateCur = new Date();
                        if (Math.abs(dateRef.getTime() - dateCur.getTime()) > 10 * 60 * 1000)
                            return context.getString(R.string.danger_18);
                    } catch (Exception ex) {
                        return context.getString(R.string.danger_19);
                    }
                }
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }

    /**
     * Toggles soundEnabled in the settings preferences, whose default is true. Turning sound off
     * stops the siren at once; turning it on restarts it only while an alarm is active and
     * notifications are not disabled, otherwise the next alarm starts it.
     */
    public void changeSoundEnabled() {
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean soundEnabled = sp.getBoolean("soundEnabled", true);
        if (soundEnabled)
            stopSiren();
        else
            if (alertActive && !Settings.isNotificationDisabled(context))
                playSiren();

        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("soundEnabled", !soundEnabled);
        ed.apply();
    }

    /**
     * Decides whether a message key becomes a row. One status key is read from the default shared
     * preferences with default false; other Params keys come from Settings under settings_ plus
     * the lowercase key plus _enable. Names outside Params, and any exception such as a failed
     * cast, return false.
     */
    public final boolean isParamEnabled(String paramName) {
        try {
            if (paramName.equals(ParamsAdapter.Params.WIALON.toString())) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                return defaultSharedPreferences.getBoolean("settings_" + paramName.toLowerCase() + "_enable", false);
            }
            if (paramName.equals(ParamsAdapter.Params.ACTUALITY.toString()))
                return (Boolean) Settings.get("settings_" + paramName.toLowerCase() + "_enable");

            // Matching against Params here is what guarantees that every row name is a Params
            // constant, which sortEntries relies on.
            for (ParamsAdapter.Params item : ParamsAdapter.Params.values()) {
                if (item.toString().equals(paramName))
                    return (Boolean) Settings.get("settings_" + paramName.toLowerCase() + "_enable");
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Counts whole seconds by integer division, so a 4500 ms gap shows 4; a time later than now
     * returns - instead of a negative count.
     */
    public static String formatTimeAgo(Context context, long dateTime, long now) {
        if (dateTime > now)
            return "-";
        int seconds = (int)((now - dateTime) / 1000);

        return String.format(context.getString(R.string.sec_before_format), seconds);
    }

    /**
     * Clears only this device's values; rows stay in the list even if no device has a value for
     * them anymore.
     */
    public final void clearDeviceValues(BluetoothDevice device) {
        for (ParamEntry entry : entries) {
            entry.clearValue(device);
        }
    }

    /**
     * Linear search by name. entries never holds two rows with one name, because Update adds a row
     * only after this lookup fails.
     */
    public final ParamEntry findEntry(String name) {
        for (ParamEntry entry : entries) {
            if (entry.name.equals(name))
                return entry;
        }
        return null;
    }

    /**
     * Applies one message string from device. A parse failure leaves the stored message as it was
     * and only refreshes the list. On success it replaces the stored message, rebuilds the
     * device's row values, runs the alarm scan over all stored messages, records history and
     * broadcasts ACTION_NEEDUPDATE, in that order.
     */
    public void Update(BluetoothDevice device, final String json_str) {
        if (context instanceof DeviceActivity) {
            DeviceActivity deviceActivity = (DeviceActivity)context;
            deviceActivity.UpdateTitle();
        }
        JSONObject json;
        // Read on every call, so the intent extras can change between messages and the toast
        // follows them.
        debugMode = ((Activity) context).getIntent().getBooleanExtra("debugMode", false) || ((Activity) context).getIntent().getBooleanExtra("quartaMode", false);
        try {
            if (debugMode) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, json_str, Toast.LENGTH_LONG).show();
                    }
                });
            }
            json = new JSONObject(json_str);
            // Storing the new message before the rows are rebuilt means getView and the alarm scan
            // below already read it; clearing the device's values drops keys this message no
            // longer sends.
            jsons.remove(device);
            jsons.put(device, json);
            clearDeviceValues(device);
            // The serial number is cached on the activity's intent under sn plus the device
            // address, and only when the message also carries VER.
            if (json.has("SN") && json.has("VER")) {
                ((AppCompatActivity)context).getIntent().putExtra("sn" + device.getAddress(), json.getString("SN"));
            }
        } catch (Exception e) {
            notifyDataSetChanged();
            return;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Log.d(TAG, "IsKeySupported for key " + name + " is " + isParamEnabled(name));
            // Disabled and unknown keys are skipped here, so they never get a row; a key disabled
            // later keeps its existing row but receives no new values.
            if (!isParamEnabled(name))
                continue;

            ParamEntry entry = findEntry(name);
            if (entry == null) {
                entry = new ParamEntry(name);
                entries.add(entry);
            }

            try {
                entry.setValue(device, json.getString(name));
            } catch (JSONException e) {
            }
        }

        // The actuality row stores the current time in milliseconds; the instance getVal later
        // shows its age, and the one-second timer keeps that age counting.
        if (isParamEnabled(ParamsAdapter.Params.ACTUALITY.toString())) {
            ParamEntry entry = findEntry(ParamsAdapter.Params.ACTUALITY.toString());
            if (entry == null) {
                entry = new ParamEntry(ParamsAdapter.Params.ACTUALITY.toString());
                entries.add(entry);
            }
            entry.setValue(device, String.valueOf(new Date().getTime()));
        }

        // This row stores only an empty value; its text is computed at display time from the
        // integration class.
        if (isParamEnabled(ParamsAdapter.Params.WIALON.toString())) {
            ParamEntry entry = findEntry(ParamsAdapter.Params.WIALON.toString());
            if (entry == null) {
                entry = new ParamEntry(ParamsAdapter.Params.WIALON.toString());
                entries.add(entry);
            }
            entry.setValue(device, "");
        }

        // New rows are appended at the end above, so sorting restores the Params order after every
        // message.
        sortEntries(entries);

        // Scans every stored message, not only this device's, and stops at the first row whose
        // alarm has lasted the configured warning delay. That row's getExtra text becomes the
        // notification body.
        alertActive = false;
        String alertText = "";
        for (BluetoothDevice dev : jsons.keySet()) {
            JSONObject dev_json = jsons.get(dev);
            for (ParamEntry entry : entries) {
                String entryKey = dev.getAddress() + entry.name;
                int color = getColor(context, entry.name, dev_json, dev);
                if (color == COLOR_ALARM) {
                    long curTime = new Date().getTime();
                    if (!lastWarningTimes.containsKey(entryKey))
                        lastWarningTimes.put(entryKey, curTime);
                    // A row fires only after it has stayed alarmed for the whole warning delay
                    // since it was first seen; shorter alarms produce no notification.
                    if (curTime - lastWarningTimes.get(entryKey) >= Settings.getWarningDelayInMils()) {
                        // Если интервал периода показа предупреждений прошел - покажем
                        lastWarningTimes.put(entryKey, curTime - Settings.getWarningDelayInMils());
                        alertActive = true;
                        alertText = getExtra(context, entry.name, dev_json, dev);
                        // Leaving at the first firing row means rows after it in this scan keep
                        // their stored times unchanged until a later scan reaches them.
                        break;
                    }
                } else {
                    // Leaving the alarm state resets the timer, so a new alarm on the same row
                    // must again last the full delay.
                    if (lastWarningTimes.containsKey(entryKey))
                        lastWarningTimes.remove(entryKey);
                }
            }
            if (alertActive)
                break;
        }

        // May be null when the current layout has no alert icon; both branches below check before
        // using it.
        final IconicsImageView alertView = (IconicsImageView) ((Activity) context).findViewById(R.id.alert);

        if (alertActive) {
            String sirenText = "";

            // An empty getExtra text, such as an error code with no description, is replaced by
            // the generic deviation text.
            if (alertText == null || alertText.equals(""))
                sirenText = context.getString(R.string.otklonen);
            else
                sirenText = alertText;

            onPizdets(sirenText);
        } else {
            // With no firing row the icon hides and the siren stops; a notification already posted
            // stays in the tray.
            if (alertView != null)
                alertView.setVisibility(View.INVISIBLE);
            stopSiren();
        }

        // Обновим список в любом случае
        notifyDataSetChanged();

        // Caps each list at 501 snapshots: a list with more than 500 drops its oldest record
        // before the new one is added, so it goes from 501 to 500 and back to 501.
        if (history.containsKey(device)) {
            if (history.get(device).size() > 500)
                history.get(device).remove(0);
        } else {
            history.put(device, new ArrayList<Hashtable>());
        }
        Hashtable record = new Hashtable();
        record.put("date", Long.toString(new Date().getTime()));
        // Only keys named in Params and the six ADCnERR flags are recorded, each as its raw
        // string, so other message keys never reach the history.
        for (Params param : ParamsAdapter.Params.values()) {
            try {
                if (json.has(param.name())) {
                    record.put(param.name(), json.getString(param.name()));
                }
            } catch (Exception ex) {}
        }
        for (int i = 1; i <= 6; i++) {
            try {
                if (json.has("ADC" + i + "ERR")) {
                    record.put("ADC" + i + "ERR", json.getString("ADC" + i + "ERR"));
                }
            } catch (Exception ex) {}
        }
        history.get(device).add(record);

        Intent broadcast = new Intent();
        broadcast.setAction(ParamsAdapter.ACTION_NEEDUPDATE);
        broadcast.putExtra("device_adr", device.getAddress());
        // Sent after the rows and history are updated, so receivers that read getJson or
        // getHistory already see this message.
        context.sendBroadcast(broadcast);
    }

    /**
     * Sorts by Params declaration order. A name that is not a Params constant would make valueOf
     * throw IllegalArgumentException here, which the filtering in Update prevents.
     */
    public final void sortEntries(ArrayList<ParamEntry> entries) {
        Collections.sort(entries, new Comparator<ParamEntry>() {
            @Override
            public int compare(ParamEntry lhs, ParamEntry rhs) {
                return ParamsAdapter.Params.valueOf(lhs.name).compareTo(ParamsAdapter.Params.valueOf(rhs.name));
            }
        });
    }

    /**
     * Posts a notification that opens MainActivity as a launcher tap would. The fixed id 0 makes
     * each new alarm replace the previous notification rather than add another one.
     */
    public final void showNotification(String bodyText) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
        // FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE keeps the receiving
        // side from changing it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri notifyUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id alarm must match the channel created below; the title adds the current
        // local date and time so repeated alarms can be told apart.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "alarm")
                .setSmallIcon(R.drawable.ic_alert_outline)
                .setContentTitle("synoTor " + Formatting.formatForLocDate().format(new Date()))
                .setContentText(bodyText)
                .setAutoCancel(true)
                .setSound(notifyUri)
                .setVibrate(new long[]{0, 100, 200, 300})
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(resultPendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // с Android 8 уведомление без канала не показывается
            mNotifyMgr.createNotificationChannel(new NotificationChannel("alarm", "Аварии", NotificationManager.IMPORTANCE_HIGH));
        SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (sp.getBoolean("soundEnabled", true)) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        // Posted after the channel exists, since on Android 8 and later a notification for a
        // missing channel is dropped.
        mNotifyMgr.notify(0, notificationBuilder.build());
    }

    /**
     * Returns at once when no player exists, so repeated calls do nothing. After release the
     * static field is cleared, which makes the next playSiren build a new player.
     */
    public final void stopSiren() {
        if (ParamsAdapter.sirenPlayer == null)
            return;
        if (ParamsAdapter.sirenPlayer.isPlaying()) {
            ParamsAdapter.sirenPlayer.stop();
        }
        ParamsAdapter.sirenPlayer.reset();
        ParamsAdapter.sirenPlayer.release();
        ParamsAdapter.sirenPlayer = null;
    }

    /**
     * Must be called when the owning screen closes: it stops the refresh timer, silences the siren
     * and empties the static message and history maps, which every instance shares.
     */
    public void onDispose() {
        refreshTimer.cancel();
        stopSiren();
        alertActive = false;
        if (jsons != null)
            jsons.clear();
        if (history != null)
            history.clear();
    }

    /**
     * Shows the notification, the alert icon and, if sound is on, the siren. With notifications
     * disabled in Settings nothing at all happens; sound starts only when the current layout has
     * the alert icon.
     */
    public void onPizdets(String pizdetsText) {
        if (Settings.isNotificationDisabled(context))
            return;

        showNotification(pizdetsText);

        final IconicsImageView alertView = (IconicsImageView) ((Activity) context).findViewById(R.id.alert);

        if (alertView != null) {
            alertView.setVisibility(View.VISIBLE);
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean soundEnabled = sp.getBoolean("soundEnabled", true);
            if (soundEnabled) {
                playSiren();
            }
        }
    }

    /**
     * A siren that is already playing is left alone, so repeated alarms do not restart the sound;
     * an idle player is released first and a new looping one is started.
     */
    public final void playSiren() {
        if (sirenPlayer != null) {
            if (sirenPlayer.isPlaying())
                return;
            stopSiren();
        }
        sirenPlayer = MediaPlayer.create(context, R.raw.siren);
        sirenPlayer.setLooping(true);
        sirenPlayer.start();
    }

    /**
     * notifyDataSetInvalidated rather than a change notice, so every visible row is rebuilt and
     * takes the new text and icon sizes.
     */
    public void setScaleFactor(float newScaleFactor) {
        scaleFactor = newScaleFactor;

        notifyDataSetInvalidated();
    }


    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    /**
     * The row's raw key, in the same sorted order as getItem.
     */
    public String getKey(int position) {
        return entries.get(position).name;
    }

    /**
     * Row ids are positions, so a row's id changes when sorting places a new row before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Value text of the row at position for one device. The actuality row shows the age of its
     * stored timestamp; the integration row shows status, traffic and the age of the last send;
     * all others go through the static getVal with that device's message, which gives - when none
     * is stored.
     */
    public String getVal(Context context, int position, BluetoothDevice device) {
        String key = entries.get(position).name;
        if (key.equals(Params.ACTUALITY.toString())) {
            String valueOfActualityParam = entries.get(position).getValue(device);
            Date lastAlive = null;
            try {
                // A missing value is null here; parseLong then throws and the row shows the
                // unknown text.
                lastAlive = new Date(Long.parseLong(valueOfActualityParam));
            } catch (Exception ex) {
            }
            if (lastAlive == null)
                return context.getString(R.string.unknown);
            else
                return formatTimeAgo(context, lastAlive.getTime(), System.currentTimeMillis());
        } else if (key.equals(ParamsAdapter.Params.WIALON.toString())) {
            String wialonStatus = "";
            wialonStatus += context.getString(Wialon.isOnline(device) ? R.string.online : R.string.offline);
            wialonStatus += "; ";
            // Formatted as a byte size, so 1536 bytes shows as about 1.5 kB in the user's locale.
            wialonStatus += Formatter.formatFileSize(context, Wialon.getTrafficForSN(device));
            wialonStatus += "; ";
            Date lastAlive = null;
            try {
                // Any failure while reading the last send time is treated as no time and shown as
                // unknown.
                lastAlive = Wialon.getLastSendDateForSN(device);
            } catch (Exception ex) {
            }
            if (lastAlive == null)
                wialonStatus += context.getString(R.string.unknown);
            else
                wialonStatus += formatTimeAgo(context, lastAlive.getTime(), System.currentTimeMillis());
            return wialonStatus;
        } else {
            return getVal(context, key, jsons.get(device));
        }
    }

    /**
     * Binds one row: the icon and label take the worse color of the two devices, while each value
     * column keeps its own device's color.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder viewHolder;

        final int layout = R.layout.param_item;

        // A new view is inflated only when no recycled one is passed; recycled rows carry their
        // ViewHolder as the tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layout, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.icon = (IconicsImageView) v.findViewById(R.id.img);
            viewHolder.nameView = (TextView) v.findViewById(R.id.name);
            viewHolder.nameView.setTypeface(CustomFonts.getTypefaseForText(context));
            viewHolder.descView = (TextView) v.findViewById(R.id.desc);
            viewHolder.descView.setTypeface(CustomFonts.getTypefaseForText(context));
            viewHolder.val1View = (TextView) v.findViewById(R.id.val1);
            viewHolder.val1View.setTypeface(CustomFonts.getTypefaseForText(context));
            viewHolder.val2View = (TextView) v.findViewById(R.id.val2);
            viewHolder.val2View.setTypeface(CustomFonts.getTypefaseForText(context));

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // 16 dp converted to pixels and scaled; for example a density of 2 and a scale of 1.5 give
        // 48 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        viewHolder.icon.getLayoutParams().height = (int)(16 * density * scaleFactor);
        viewHolder.icon.getLayoutParams().width = (int)(16 * density * scaleFactor);

        viewHolder.nameView.setTextSize(14 * scaleFactor);
        viewHolder.descView.setTextSize(12 * scaleFactor);
        viewHolder.val1View.setTextSize(14 * scaleFactor);
        viewHolder.val2View.setTextSize(14 * scaleFactor);

        String name = entries.get(position).name;
        // Each device is colored with its own message, so one device can alarm while the other
        // stays black.
        int val1Color = getColor(context, name, jsons.get(primaryDevice), primaryDevice);
        int val2Color = Color.BLACK;
        if (secondaryDevice != null)
            val2Color = getColor(context, name, jsons.get(secondaryDevice), secondaryDevice);

        int resultColor = Color.BLACK;
        // Alarm is tested last so it overrides a warning from the other device.
        if (val1Color == COLOR_WARNING || val2Color == COLOR_WARNING)
            resultColor = COLOR_WARNING;
        if (val1Color == COLOR_ALARM || val2Color == COLOR_ALARM)
            resultColor = COLOR_ALARM;

        viewHolder.icon.setIcon(getIcon(name));
        viewHolder.icon.setColor(resultColor);

        // The label gets both messages, so sensor labels can list two different sensor types.
        viewHolder.nameView.setText(getParamLabel(context, name, jsons.get(primaryDevice), secondaryDevice != null?jsons.get(secondaryDevice):null));
        viewHolder.nameView.setTextColor(resultColor);

        viewHolder.val1View.setText(getVal(context, position, primaryDevice));
        viewHolder.val1View.setTextColor(val1Color);

        // Without a second device the second column is GONE and takes no space in the row.
        if (secondaryDevice != null) {
            viewHolder.val2View.setText(getVal(context, position, secondaryDevice));
            viewHolder.val2View.setTextColor(val2Color);
            viewHolder.val2View.setVisibility(View.VISIBLE);
        } else
            viewHolder.val2View.setVisibility(View.GONE);

        return v;
    }
}
