/*
 * Holds the state and helpers of the refrigeration-unit configurator screen. A catalogue of
 * ReftypeItem entries ties each REFTYPE_* code to a string resource. Parallel name/value arrays
 * hold the fixed choices for protocols, periods and speeds. Public fields hold widget references
 * and cached settings, each group paired with change flags. Static bridge methods read or write
 * single fields, or forward to instance methods, for a given fragment. Two static helpers stand
 * apart: one compares three-part version strings, and one reads a device's reftype code from the
 * JSON stored in ParamsAdapter.jsons.
 */
package ru.synotor.mobile.device.configurator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.view.IconicsImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synotor.mobile.App;
import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.Keyboard;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * The two interfaces make the instance a receiver of CommandProcessor completion callbacks and of
 * AdapterView item-selection callbacks. All state is kept in public instance fields, so the static
 * bridges below can reach it through a fragment reference.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener,
        AdapterView.OnItemSelectedListener {

    // элемент списка типов рефрижераторов: код и строковый ресурс с названием
    /**
     * Pairs a firmware type id with a string resource id. The id is matched against firmware asset
     * names, and res gives the label shown in the list.
     */
    public static class ReftypeItem {
        public int id;
        public int res;

        public ReftypeItem(int id, int res) {
            this.id = id;
            this.res = res;
        }

        /**
         * Resolves res through App.getAppContext() on every call rather than caching it, so the
         * application context must already exist, and the text follows the current resource
         * configuration.
         * Resolves the label through the application context, so a spinner adapter that calls
         * toString shows the localised name and not the object.
         */
        @Override
        public String toString() {
            return App.getAppContext().getString(res);
        }
    }
    /**
     * Static and non-final, so a change made through one instance is seen by every instance.
     */
    public static String defaultMode = "2";
    /**
     * The codes are plain non-final statics, each value from 1 to 16 used once. reftypes copied
     * their values at class initialisation, so reassigning a code later would not change the
     * catalogue.
     */
    public static int REFTYPE_CARRIER_MICROLINK = 13;
    public static int REFTYPE_CARRIER_SUPRA_MAXIMA = 2;
    public static int REFTYPE_CARRIER_VECTOR = 5;
    public static int REFTYPE_CARRIER_VECTOR_1350 = 7;
    public static int REFTYPE_CARRIER_XARIOS = 9;
    public static int REFTYPE_MITSUBISHI = 6;
    /**
     * Has no initializer, so it holds the default 0, the same code that reftypes[0] uses and that
     * getReftype returns on failure.
     */
    public static int REFTYPE_NONE;
    /**
     * Firmware type ids that getAvailableReftypes always drops from the list it builds, and that
     * populateControls never tries to select.
     * onItemSelected never overwrites reftypeId while it equals 15 or 16, whatever the user picks.
     */
    public static int REFTYPE_SUPERCOOL = 16;
    public static int REFTYPE_SUPERSNOW = 15;
    public static int REFTYPE_THERMAL_MASTER = 4;
    public static int REFTYPE_THERMOKING = 1;
    public static int REFTYPE_THERMOKING_CAN = 12;
    public static int REFTYPE_THERMOKING_SL200 = 8;
    public static int REFTYPE_THERMOKING_SL300 = 11;
    public static int REFTYPE_THERMOKING_T500 = 14;
    public static int REFTYPE_THERMOKING_V = 10;
    public static int REFTYPE_ZANOTTI = 3;
    /**
     * Array position equals each item's id, running 0 through 16 in order, so position 7 holds
     * code 7 (REFTYPE_CARRIER_VECTOR_1350). That equality holds only while this order is kept.
     * Item 0 uses the no_selected resource.
     */
    public static final ReftypeItem[] reftypes = {new ReftypeItem(0, R.string.no_selected),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMOKING, R.string.thermoking_slx_t_ut),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_CARRIER_SUPRA_MAXIMA, R.string.carrier_supra_maxima),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_ZANOTTI, R.string.zanotti),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMAL_MASTER, R.string.thermalmaster),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_CARRIER_VECTOR, R.string.carrier_vector),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_MITSUBISHI, R.string.mitsubishi),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_CARRIER_VECTOR_1350, R.string.carrier_vector_1350),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMOKING_SL200, R.string.thermo_king_sl200),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_CARRIER_XARIOS, R.string.carrier_xarios),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMOKING_V, R.string.thermoking_v),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMOKING_SL300, R.string.thermoking_sl300),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMOKING_CAN, R.string.thermoking_can),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_CARRIER_MICROLINK, R.string.carrier_microlink),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_THERMOKING_T500, R.string.thermoking_t500),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_SUPERSNOW, R.string.supersnow),
            new ReftypeItem(ConfiguratorFragment.REFTYPE_SUPERCOOL, R.string.supercool)};
    // The generic-named fields below (textEditN, numberEditN, optionSpinnerN, paramValueN, textValueN,
    // the flags and counters) repeat the named fields under other names; nothing reads them.
    /**
     * View references have no initializer, so they are null until assigned, and the static getters
     * below return null before then.
     */
    public EditText textEdit2;
    /**
     * nameList and valueList have no initializer, so both start as null arrays.
     */
    public String[] nameList;
    public EditText textEdit3;
    public String[] valueList;
    public EditText textEdit4;
    public EditText textEdit5;
    public EditText textEdit6;
    public EditText textEdit7;
    public EditText textEdit8;
    public EditText textEdit9;
    public Spinner optionSpinner1;
    public EditText numberEdit1;
    public Spinner optionSpinner2;
    public EditText numberEdit2;
    public Spinner optionSpinner3;
    public EditText numberEdit3;
    public Spinner optionSpinner4;
    public EditText numberEdit4;
    public Spinner optionSpinner5;
    public EditText numberEdit5;
    public Spinner optionSpinner6;
    public EditText numberEdit6;
    public Spinner optionSpinner7;
    public EditText numberEdit7;
    public Spinner optionSpinner8;
    public EditText numberEdit8;
    public Spinner optionSpinner9;
    public EditText numberEdit9;
    public Spinner optionSpinner10;
    public EditText numberEdit10;
    public Spinner optionSpinner11;
    public EditText numberEdit11;
    public Spinner optionSpinner12;
    public EditText numberEdit12;
    public Spinner optionSpinner13;
    public TextView valueText1;
    public Spinner optionSpinner14;
    public TextView valueText2;
    public Spinner optionSpinner15;
    public TextView valueText3;
    public Spinner optionSpinner16;
    public TextView valueText4;
    public Spinner optionSpinner17;
    public LinearLayout containerLayout1;
    public LinearLayout containerLayout2;
    public InputFilter firstFilter;
    public LinearLayout containerLayout3;
    public InputFilter secondFilter;
    public LinearLayout containerLayout4;
    /**
     * The device this screen works with; getReftype accepts the same kind of device as its lookup
     * key into ParamsAdapter.jsons.
     */
    public BluetoothDevice device;
    public String configString;
    public String modeString;
    public CheckBox optionCheck1;
    public CheckBox optionCheck2;
    public CheckBox optionCheck3;
    public CheckBox optionCheck4;
    public CheckBox optionCheck5;
    public CheckBox optionCheck6;
    public CheckBox optionCheck7;
    public CheckBox optionCheck8;
    public Button commandButton1;
    public Button commandButton2;
    public Button commandButton3;
    public TextView messageText;
    public LinearLayout contentLayout;
    public EditText textEdit1;
    /**
     * Starts as the empty string rather than null, as do textValue1 to 9 and statusString, so
     * string calls on them are valid before any assignment.
     */
    public String btName = "";
    /**
     * Integer settings start at 0; paramValue2, 7 and 8 have static getters below.
     */
    public int paramValue1 = 0;
    public int paramValue2 = 0;
    public int paramValue3 = 0;
    public int paramValue4 = 0;
    public int paramValue5 = 0;
    public int paramValue6 = 0;
    public String textValue1 = "";
    public String textValue2 = "";
    public String textValue3 = "";
    public int paramValue7 = 0;
    public int paramValue8 = 0;
    public int paramValue9 = 0;
    public String textValue4 = "";
    public String textValue5 = "";
    public String textValue6 = "";
    public String textValue7 = "";
    public String textValue8 = "";
    public String textValue9 = "";
    /**
     * Each modeFlag has a static setter that returns the stored value.
     */
    public boolean modeFlag1 = false;
    public boolean modeFlag2 = false;
    public boolean modeFlag3 = false;
    public boolean modeFlag4 = false;
    /**
     * Two defaults apply: numberValue1 to 6 start at 12.0, and numberValue7 to 12 start at 0.34.
     * Values 4 to 9 have static getter and setter pairs.
     */
    public double numberValue1 = 12.0;
    public double numberValue2 = 12.0;
    public double numberValue3 = 12.0;
    public double numberValue4 = 12.0;
    public double numberValue5 = 12.0;
    public double numberValue6 = 12.0;
    public double numberValue7 = 0.34;
    public double numberValue8 = 0.34;
    public double numberValue9 = 0.34;
    public double numberValue10 = 0.34;
    public double numberValue11 = 0.34;
    public double numberValue12 = 0.34;
    /**
     * Each extraValueN sits beside an extraEnabledN flag; only the three values have static
     * getters.
     */
    public int extraValue1 = 0;
    public boolean extraEnabled1 = false;
    public int extraValue2 = 0;
    public boolean extraEnabled2 = false;
    public int extraValue3 = 0;
    public boolean extraEnabled3 = false;
    /**
     * Unlike the other int fields, the channel settings start at 1, not 0.
     */
    public int channelSetting1 = 1;
    public int channelSetting2 = 1;
    public int channelSetting3 = 1;
    public int channelSetting4 = 1;
    public int channelSetting5 = 1;
    public int channelSetting6 = 1;
    /**
     * Fifteen flags, all false initially; only optionFlag14 has a static setter.
     */
    public boolean optionFlag1 = false;
    public boolean optionFlag2 = false;
    public boolean optionFlag3 = false;
    public boolean optionFlag4 = false;
    public boolean optionFlag5 = false;
    public boolean optionFlag6 = false;
    public boolean optionFlag7 = false;
    public boolean optionFlag8 = false;
    public boolean optionFlag9 = false;
    public boolean optionFlag10 = false;
    public boolean optionFlag11 = false;
    public boolean optionFlag12 = false;
    public boolean optionFlag13 = false;
    public boolean optionFlag14 = false;
    public boolean optionFlag15 = false;
    /**
     * Paired by number with textEditN and textValueN; textChanged3 to 8 have static is/set
     * accessors.
     */
    public boolean textChanged1 = false;
    public boolean textChanged2 = false;
    public boolean textChanged3 = false;
    public boolean textChanged4 = false;
    public boolean textChanged5 = false;
    public boolean textChanged6 = false;
    public boolean textChanged7 = false;
    public boolean textChanged8 = false;
    public boolean textChanged9 = false;
    /**
     * This series starts at 2, so numberEdit1 has no matching numberChanged flag.
     */
    public boolean numberChanged2 = false;
    public boolean numberChanged3 = false;
    public boolean numberChanged4 = false;
    public boolean numberChanged5 = false;
    public boolean numberChanged6 = false;
    public boolean numberChanged7 = false;
    public boolean numberChanged8 = false;
    public boolean numberChanged9 = false;
    public boolean numberChanged10 = false;
    public boolean numberChanged11 = false;
    public boolean numberChanged12 = false;
    /**
     * All thirteen indexes start at 0, the first position of any list.
     */
    public int selectedIndex1 = 0;
    public int selectedIndex2 = 0;
    public int selectedIndex3 = 0;
    public int selectedIndex4 = 0;
    public int selectedIndex5 = 0;
    public int selectedIndex6 = 0;
    public int selectedIndex7 = 0;
    public int selectedIndex8 = 0;
    public int selectedIndex9 = 0;
    public int selectedIndex10 = 0;
    public int selectedIndex11 = 0;
    public int selectedIndex12 = 0;
    public int selectedIndex13 = 0;
    public boolean statusFlag = false;
    public String statusString = "";
    public boolean pendingFlag = false;
    /**
     * Parallel arrays paired by index. Here every value equals its own index (0 to 6), so adding
     * an entry means extending both arrays to the same length.
     */
    public final int[] protocolValues = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Four labels paired with values 0 to 3. The first label is a non-ASCII string; the others are
     * protocol names.
     */
    public final String[] exportProtocolNames = {"\u0425\u041e\u0423", "MODBUS", "JSON", "MAIRCOM"};
    public final int[] exportProtocolValues = {0, 1, 2, 3};
    /**
     * Two entries, paired with values 0 and 1.
     */
    public final String[] busProtocolNames = {"MODBUS", "MAIRCOM"};
    public final int[] busProtocolValues = {0, 1};
    /**
     * Eleven labels paired by index with the eleven periodValues. Every value is a multiple of 15,
     * running from 15 to 21600.
     */
    public final String[] pollIntervalNames = {"15 \u0441\u0435\u043a", "30 \u0441\u0435\u043a", "1 \u043c\u0438\u043d",
            "2 \u043c\u0438\u043d", "5 \u043c\u0438\u043d", "15 \u043c\u0438\u043d", "30 \u043c\u0438\u043d",
            "1 \u0447\u0430\u0441", "2 \u0447\u0430\u0441\u0430", "3 \u0447\u0430\u0441\u0430",
            "6 \u0447\u0430\u0441\u043e\u0432"};
    public final int[] periodValues = {15, 30, 60, 120, 300, 900, 1800, 3600, 7200, 10800, 21600};
    /**
     * Three labels whose leading number equals the value at the same index: 250, 500, 1000.
     */
    public final String[] canSpeedNames = {"250 \u043a\u0431/\u0441\u0435\u043a", "500 \u043a\u0431/\u0441\u0435\u043a",
            "1000 \u043a\u0431/\u0441\u0435\u043a"};
    public final int[] canSpeedValues = {250, 500, 1000};
    /**
     * Thirteen labels whose leading number matches baudRateValues at the same index; for example,
     * index 6 is 9600.
     */
    public final String[] baudNames = {"110 \u043a\u0431/\u0441\u0435\u043a", "300 \u043a\u0431/\u0441\u0435\u043a",
            "600 \u043a\u0431/\u0441\u0435\u043a", "1200 \u043a\u0431/\u0441\u0435\u043a",
            "2400 \u043a\u0431/\u0441\u0435\u043a", "4800 \u043a\u0431/\u0441\u0435\u043a",
            "9600 \u043a\u0431/\u0441\u0435\u043a", "14400 \u043a\u0431/\u0441\u0435\u043a",
            "19200 \u043a\u0431/\u0441\u0435\u043a", "38400 \u043a\u0431/\u0441\u0435\u043a",
            "56000 \u043a\u0431/\u0441\u0435\u043a", "57600 \u043a\u0431/\u0441\u0435\u043a",
            "115200 \u043a\u0431/\u0441\u0435\u043a"};
    public final int[] baudRateValues = {110, 300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 38400, 56000, 57600, 115200};
    /**
     * Two labels paired with 60 and 300, the same labels periodNames uses at indexes 2 and 4.
     */
    public final String[] shortPeriodNames = {"1 \u043c\u0438\u043d", "5 \u043c\u0438\u043d"};
    public final int[] shortPeriodValues = {60, 300};
    /**
     * Unlike the other label arrays, inputModeNames and inputModeValues are not final, so either
     * array can be replaced. The five entries pair with values 0 to 4.
     */
    public String[] doorStateNames = {"\u0411\u0435\u0437 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439",
            "\u0414\u0430\u0442\u0447\u0438\u043a \u0434\u0432\u0435\u0440\u0438 1 (\u043d\u043e\u0440\u043c. \u0437\u0430\u043c\u043a\u043d\u0443\u0442)",
            "\u0414\u0430\u0442\u0447\u0438\u043a \u0434\u0432\u0435\u0440\u0438 2 (\u043d\u043e\u0440\u043c. \u0437\u0430\u043c\u043a\u043d\u0443\u0442)",
            "\u0414\u0430\u0442\u0447\u0438\u043a \u0434\u0432\u0435\u0440\u0438 3 (\u043d\u043e\u0440\u043c. \u0437\u0430\u043c\u043a\u043d\u0443\u0442)",
            "\u0417\u0430\u0436\u0438\u0433\u0430\u043d\u0438\u0435"};
    public int[] inputModeValues = {0, 1, 2, 3, 4};
    /**
     * Repeats the first eight entries of periodNames and periodValues, stopping at 3600.
     */
    public final String[] pollPeriodNames = {"15 \u0441\u0435\u043a", "30 \u0441\u0435\u043a", "1 \u043c\u0438\u043d",
            "2 \u043c\u0438\u043d", "5 \u043c\u0438\u043d", "15 \u043c\u0438\u043d", "30 \u043c\u0438\u043d",
            "1 \u0447\u0430\u0441"};
    public final int[] pollPeriodValues = {15, 30, 60, 120, 300, 900, 1800, 3600};
    /**
     * The step values start at 0; only stepValue1 has a static getter.
     */
    public int stepValue1 = 0;
    public int stepValue2 = 0;
    public int stepValue3 = 0;
    /**
     * Starts false, like every boolean field here.
     */
    public boolean finishedFlag = false;

    /**
     * Static bridges like this one read or write one field of the given fragment. Each setter
     * returns the value it stored, so the call can sit inside an expression. A null fragment makes
     * any of them throw NullPointerException.
     */
    public static boolean setSensor6NameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sensorName6Changed = value;
        return value;
    }

    /**
     * Returns the current reference, which is null if the widget has not been assigned yet.
     */
    public static EditText getCableLength4Edit(ConfiguratorFragment fragment) {
        return fragment.cableLength4Edit;
    }

    public static Spinner getZone4Spinner(ConfiguratorFragment fragment) {
        return fragment.zone4Spinner;
    }

    public static EditText getOwnerNameEdit(ConfiguratorFragment fragment) {
        return fragment.ownerNameEdit;
    }

    /**
     * Reads the change flag paired with cableLength4Edit and cableLength4.
     */
    public static boolean isCableLength4Changed(ConfiguratorFragment fragment) {
        return fragment.cableLength4Changed;
    }

    public static Spinner getZone5Spinner(ConfiguratorFragment fragment) {
        return fragment.zone5Spinner;
    }

    public static String getOwnerName(ConfiguratorFragment fragment) {
        return fragment.ownerName;
    }

    /**
     * Stores the flag and returns it, so a caller can set it and test it in one expression.
     */
    public static boolean setCableLength4Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.cableLength4Changed = value;
        return value;
    }

    public static Spinner getZone6Spinner(ConfiguratorFragment fragment) {
        return fragment.zone6Spinner;
    }

    /**
     * Returns the same String it stored, which may be null if the caller passes null.
     */
    public static String setOwnerName(ConfiguratorFragment fragment, String value) {
        fragment.ownerName = value;
        return value;
    }

    public static double getCableLength4(ConfiguratorFragment fragment) {
        return fragment.cableLength4;
    }

    /**
     * The two check box values and flags can only be set through these bridges; no static getter exists for them.
     */
    public static boolean setSendOnlyRegTemp(ConfiguratorFragment fragment, boolean value) {
        fragment.sendOnlyRegTemp = value;
        return value;
    }

    public static boolean isOwnerNameChanged(ConfiguratorFragment fragment) {
        return fragment.ownerNameChanged;
    }

    /**
     * Stores the double and returns it unchanged.
     */
    public static double setCableLength4(ConfiguratorFragment fragment, double value) {
        fragment.cableLength4 = value;
        return value;
    }

    public static boolean setSendOnlyRegTempChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sendOnlyRegTempChanged = value;
        return value;
    }

    public static boolean setOwnerNameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.ownerNameChanged = value;
        return value;
    }

    public static EditText getCableLength5Edit(ConfiguratorFragment fragment) {
        return fragment.cableLength5Edit;
    }

    public static CheckBox getManageHouCheck(ConfiguratorFragment fragment) {
        return fragment.manageHouCheck;
    }

    public static EditText getSensor1NameEdit(ConfiguratorFragment fragment) {
        return fragment.sensorName1Edit;
    }

    public static boolean isCableLength5Changed(ConfiguratorFragment fragment) {
        return fragment.cableLength5Changed;
    }

    /**
     * The offset of the firmware chunk upload.
     */
    public static int getUploadOffset(ConfiguratorFragment fragment) {
        return fragment.firmwareOffset;
    }

    public static String getSensor1Name(ConfiguratorFragment fragment) {
        return fragment.sensorName1;
    }

    public static boolean setCableLength5Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.cableLength5Changed = value;
        return value;
    }

    public static boolean setManageAllowed(ConfiguratorFragment fragment, boolean value) {
        fragment.manageAllowed = value;
        return value;
    }

    public static String setSensor1Name(ConfiguratorFragment fragment, String value) {
        fragment.sensorName1 = value;
        return value;
    }

    public static double getCableLength5(ConfiguratorFragment fragment) {
        return fragment.cableLength5;
    }

    public static boolean setManageAllowedChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.manageAllowedChanged = value;
        return value;
    }

    /**
     * Returns the fragment's bluetoothDevice field, which getReftype can take as its argument.
     */
    public static BluetoothDevice getBluetoothDevice(ConfiguratorFragment fragment) {
        return fragment.bluetoothDevice;
    }

    public static double setCableLength5(ConfiguratorFragment fragment, double value) {
        fragment.cableLength5 = value;
        return value;
    }

    public static int getRs485Mode(ConfiguratorFragment fragment) {
        return fragment.rs485Mode;
    }

    public static boolean isSensor1NameChanged(ConfiguratorFragment fragment) {
        return fragment.sensorName1Changed;
    }

    /**
     * Forwards to the instance's restartDevice with no added work, giving static callers the same
     * entry point.
     */
    public static void callRestartDevice(ConfiguratorFragment fragment) {
        fragment.restartDevice();
    }

    public static int getRs232Mode1(ConfiguratorFragment fragment) {
        return fragment.rs232Mode1;
    }

    public static boolean setSensor1NameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sensorName1Changed = value;
        return value;
    }

    public static EditText getCableLength6Edit(ConfiguratorFragment fragment) {
        return fragment.cableLength6Edit;
    }

    public static int getRs232Mode2(ConfiguratorFragment fragment) {
        return fragment.rs232Mode2;
    }

    public static EditText getSensor2NameEdit(ConfiguratorFragment fragment) {
        return fragment.sensorName2Edit;
    }

    public static boolean isCableLength6Changed(ConfiguratorFragment fragment) {
        return fragment.cableLength6Changed;
    }

    /**
     * Read-only bridge: reftypeId has no static setter.
     */
    public static int getSelectedRefType(ConfiguratorFragment fragment) {
        return fragment.reftypeId;
    }

    public static String getSensor2Name(ConfiguratorFragment fragment) {
        return fragment.sensorName2;
    }

    public static boolean setCableLength6Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.cableLength6Changed = value;
        return value;
    }

    public static int getFirstInputDoor(ConfiguratorFragment fragment) {
        return fragment.in1ModeValue;
    }

    public static String setSensor2Name(ConfiguratorFragment fragment, String value) {
        fragment.sensorName2 = value;
        return value;
    }

    public static double getCableLength6(ConfiguratorFragment fragment) {
        return fragment.cableLength6;
    }

    public static int getSecondInputDoor(ConfiguratorFragment fragment) {
        return fragment.in2ModeValue;
    }

    public static boolean isSensor2NameChanged(ConfiguratorFragment fragment) {
        return fragment.sensorName2Changed;
    }

    public static double setCableLength6(ConfiguratorFragment fragment, double value) {
        fragment.cableLength6 = value;
        return value;
    }

    public static boolean setSensor2NameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sensorName2Changed = value;
        return value;
    }

    public static EditText getCrossSection1Edit(ConfiguratorFragment fragment) {
        return fragment.crossSection1Edit;
    }

    public static EditText getSensor3NameEdit(ConfiguratorFragment fragment) {
        return fragment.sensorName3Edit;
    }

    public static boolean isCrossSection1Changed(ConfiguratorFragment fragment) {
        return fragment.crossSection1Changed;
    }

    public static String getSensor3Name(ConfiguratorFragment fragment) {
        return fragment.sensorName3;
    }

    public static boolean setCrossSection1Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.crossSection1Changed = value;
        return value;
    }

    public static String setSensor3Name(ConfiguratorFragment fragment, String value) {
        fragment.sensorName3 = value;
        return value;
    }

    public static double getCrossSection1(ConfiguratorFragment fragment) {
        return fragment.crossSection1;
    }

    public static boolean isSensor3NameChanged(ConfiguratorFragment fragment) {
        return fragment.sensorName3Changed;
    }

    public static double setCrossSection1(ConfiguratorFragment fragment, double value) {
        fragment.crossSection1 = value;
        return value;
    }

    public static boolean setSensor3NameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sensorName3Changed = value;
        return value;
    }

    public static EditText getCrossSection2Edit(ConfiguratorFragment fragment) {
        return fragment.crossSection2Edit;
    }

    public static EditText getSensor4NameEdit(ConfiguratorFragment fragment) {
        return fragment.sensorName4Edit;
    }

    public static boolean isCrossSection2Changed(ConfiguratorFragment fragment) {
        return fragment.crossSection2Changed;
    }

    public static String getSensor4Name(ConfiguratorFragment fragment) {
        return fragment.sensorName4;
    }

    public static boolean setCrossSection2Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.crossSection2Changed = value;
        return value;
    }

    public static String setSensor4Name(ConfiguratorFragment fragment, String value) {
        fragment.sensorName4 = value;
        return value;
    }

    public static double getCrossSection2(ConfiguratorFragment fragment) {
        return fragment.crossSection2;
    }

    public static boolean isSensor4NameChanged(ConfiguratorFragment fragment) {
        return fragment.sensorName4Changed;
    }

    public static double setCrossSection2(ConfiguratorFragment fragment, double value) {
        fragment.crossSection2 = value;
        return value;
    }

    public static boolean setSensor4NameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sensorName4Changed = value;
        return value;
    }

    public static EditText getCrossSection3Edit(ConfiguratorFragment fragment) {
        return fragment.crossSection3Edit;
    }

    /**
     * Passes mode through unchanged to the instance's startFirmwareUpdate.
     */
    public static void callStartFirmwareUpdate(ConfiguratorFragment fragment, int mode) {
        fragment.startFirmwareUpdate(mode);
    }

    /**
     * Returns whatever dialog is currently stored, including null.
     */
    public static ProgressDialog getProgressDialog(ConfiguratorFragment fragment) {
        return fragment.progressDialog;
    }

    public static EditText getSensor5NameEdit(ConfiguratorFragment fragment) {
        return fragment.sensorName5Edit;
    }

    public static boolean isCrossSection3Changed(ConfiguratorFragment fragment) {
        return fragment.crossSection3Changed;
    }

    // сравнение версий вида "major.minor.patch", разбитых на части;
    // -1 / 0 / 1 по результату, -2 при некорректных данных
    public static int compareVersions(String[] first, String[] second) {
        // Both arrays need at least three parts. Parts past index 2 are ignored, so
        // {"1","2","3","9"} compares like {"1","2","3"}.
        if (first.length < 3) {
            return -2;
        }
        if (second.length < 3) {
            return -2;
        }
        // Declared before the try so the parsed values remain in scope after it.
        long firstValue;
        int secondHigh;
        int parseInt;
        try {
            // Packs major, minor and patch into one number as major*1000000 + minor*1000 + patch;
            // for {"1","2","3"} that gives 1002003. The arithmetic runs in int before the result
            // is widened to long.
            firstValue = Integer.parseInt(first[0]) * 1000000 + Integer.parseInt(first[1]) * 1000 + Integer.parseInt(first[2]);
            // The second version is built in two pieces, the high part here and the patch below,
            // then summed into secondValue. For {"1","10","0"}, the high part is 1010000.
            secondHigh = Integer.parseInt(second[0]) * 1000000 + Integer.parseInt(second[1]) * 1000;
            parseInt = Integer.parseInt(second[2]);
        } catch (Exception e) {
            return -2;
        }
        // Continuing the example, 1002003 against 1010000 takes the first branch and returns -1.
        long secondValue = secondHigh + parseInt;
        if (firstValue < secondValue) {
            return -1;
        }
        if (firstValue > secondValue) {
            return 1;
        }
        // Reached only when both packed numbers are equal, such as "2.0.1" against "2.0.1".
        return 0;
    }

    public static String getSensor5Name(ConfiguratorFragment fragment) {
        return fragment.sensorName5;
    }

    public static boolean setCrossSection3Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.crossSection3Changed = value;
        return value;
    }

    /**
     * Delegates directly to the class's static isLatinNameChar.
     */
    public static boolean callIsLatinNameChar(int type) {
        return isLatinNameChar(type);
    }

    public static String setSensor5Name(ConfiguratorFragment fragment, String value) {
        fragment.sensorName5 = value;
        return value;
    }

    /**
     * Replaces the stored dialog and returns the new one; the previous dialog is not dismissed
     * here.
     */
    public static ProgressDialog setProgressDialog(ConfiguratorFragment fragment, ProgressDialog dialog) {
        fragment.progressDialog = dialog;
        return dialog;
    }

    /**
     * Delegates directly to the class's static isExtendedNameChar.
     */
    public static boolean callIsExtendedNameChar(int type) {
        return isExtendedNameChar(type);
    }

    public static boolean isSensor5NameChanged(ConfiguratorFragment fragment) {
        return fragment.sensorName5Changed;
    }

    public static double getCrossSection3(ConfiguratorFragment fragment) {
        return fragment.crossSection3;
    }

    /**
     * Forwards to the instance's pollDevice with no added work.
     */
    public static void callPollDevice(ConfiguratorFragment fragment) {
        fragment.pollDevice();
    }

    public static boolean setSensor5NameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.sensorName5Changed = value;
        return value;
    }

    public static double setCrossSection3(ConfiguratorFragment fragment, double value) {
        fragment.crossSection3 = value;
        return value;
    }

    // тип рефрижератора из сохранённого JSON устройства, 0 при ошибке разбора
    public static int getReftype(BluetoothDevice device) {
        // The device object itself is the key into the shared ParamsAdapter.jsons lookup.
        JSONObject object = ParamsAdapter.jsons.get(device);
        try {
            // The reftype is read as a string under the key
            // String.valueOf(ParamsAdapter.Params.REFTYPE), then parsed with Integer.parseInt. A
            // stored "7" yields 7, which equals REFTYPE_CARRIER_VECTOR_1350 and position 7 in
            // reftypes.
            return Integer.parseInt(object.getString(String.valueOf(ParamsAdapter.Params.REFTYPE)));
        } catch (JSONException | NullPointerException | NumberFormatException e) { // no entry yet, or no number
            return 0;
        }
    }

    /**
     * Passes the text through unchanged to the instance's processVersionReply.
     */
    public static void callProcessVersionReply(ConfiguratorFragment fragment, String text) {
        fragment.processVersionReply(text);
    }

    /**
     * Last of the bridges; like the others, it returns null if sensorName6Edit has not been assigned
     * yet.
     */
    public static EditText getSensor6NameEdit(ConfiguratorFragment fragment) {
        return fragment.sensorName6Edit;
    }

    /*
     * Holds the state and reply handling for a device configuration screen: per-channel inputs,
     * spinners, thresholds and coefficients, flags that record which values changed, and fields for a
     * firmware upload. Static helpers take the fragment as an argument and either read a field, assign
     * one and return the assigned value, or forward to an instance method. Device replies arrive
     * through OnCommandComplete and are handled by command code on the activity's UI thread. Value
     * replies are decoded and applied, and write acknowledgements trigger the next write, so writes go
     * out one after another. Code 228 repeats chunk uploads until the firmware size is reached.
     */
    /*
     * Gets command results and send progress as a CommandProcessor.OnCommandCompleteListener, and
     * selection events as an AdapterView.OnItemSelectedListener. All of its fields are public, so
     * other code can touch them directly as well as through the static helpers below.
     */
    // The channel* fields, inputFilter, versionText and message repeat named fields under other
    // names; nothing reads them.
    public EditText channel2Input;
    public EditText channel3Input;
    public Spinner channel1Spinner;
    public EditText channel1ThresholdInput;
    public Spinner channel2Spinner;
    public EditText channel2ThresholdInput;
    public Spinner channel3Spinner;
    public EditText channel3ThresholdInput;
    public EditText channel1CoefficientInput;
    public EditText channel2CoefficientInput;
    public EditText channel3CoefficientInput;
    public InputFilter inputFilter;
    public TextView versionText;
    public EditText channel1Input;
    public String channel1Text = "";
    public String channel2Text = "";
    public String channel3Text = "";
    public String message = "";
    /**
     * Each channel's threshold starts at 12.0 and its coefficient at 0.34. These values stay in
     * place until something assigns a new value, for example the static setters below.
     */
    public double channel1Threshold = 12.0;
    public double channel2Threshold = 12.0;
    public double channel3Threshold = 12.0;
    public double channel1Coefficient = 0.34;
    public double channel2Coefficient = 0.34;
    public double channel3Coefficient = 0.34;
    /**
     * Each threshold and coefficient has its own changed flag per channel. The flags start false
     * and are read and set through the isChannelN…Changed and setChannelN…Changed helpers.
     */
    public boolean channel1ThresholdChanged = false;
    public boolean channel2ThresholdChanged = false;
    public boolean channel3ThresholdChanged = false;
    public boolean channel1CoefficientChanged = false;
    public boolean channel2CoefficientChanged = false;
    public boolean channel3CoefficientChanged = false;
    public int rs485SpeedEvents = 0;
    public int regPeriodEvents = 0;
    public int in1ModeEvents = 0;

    /**
     * The getters return the field as stored, with no copy or check. A fragment whose views were
     * never assigned returns null here.
     */
    public static EditText getCrossSection4Edit(ConfiguratorFragment fragment) {
        return fragment.crossSection4Edit;
    }

    /**
     * The same entry point OnCommandComplete uses for every reply that carries a value. The code
     * tells the callee which setting the CP1251-decoded text belongs to.
     */
    public static void callApplyConfigValue(ConfiguratorFragment fragment, int code, String text) {
        fragment.applyConfigValue(code, text);
    }

    public static String getSensor6Name(ConfiguratorFragment fragment) {
        return fragment.sensorName6;
    }

    public static boolean isCrossSection4Changed(ConfiguratorFragment fragment) {
        return fragment.crossSection4Changed;
    }

    /**
     * Runs after each acknowledged write in OnCommandComplete, which is what moves a
     * multi-parameter write on to its next step.
     */
    public static void callSendNextParam(ConfiguratorFragment fragment) {
        fragment.sendNextParam();
    }

    /**
     * Like every set helper here, it returns the value just assigned, so a caller can use the
     * assignment as an expression, as with Java's own a = b.
     */
    public static String setSensor6Name(ConfiguratorFragment fragment, String value) {
        fragment.sensorName6 = value;
        return value;
    }

    public static boolean setCrossSection4Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.crossSection4Changed = value;
        return value;
    }

    /**
     * Reached when a code-8 command completes with $RL_OK.
     */
    public static void callShowRebootAndFinish(ConfiguratorFragment fragment) {
        fragment.showRebootAndFinish();
    }

    public static EditText getCableLength1Edit(ConfiguratorFragment fragment) {
        return fragment.cableLength1Edit;
    }

    public static double getCrossSection4(ConfiguratorFragment fragment) {
        return fragment.crossSection4;
    }

    /**
     * Called from the code-228 branch while at least one more 200-byte step fits below
     * firmwareSize.
     */
    public static void callUploadNextChunk(ConfiguratorFragment fragment) {
        fragment.uploadNextChunk();
    }

    public static boolean isCableLength1Changed(ConfiguratorFragment fragment) {
        return fragment.cableLength1Changed;
    }

    public static double setCrossSection4(ConfiguratorFragment fragment, double value) {
        fragment.crossSection4 = value;
        return value;
    }

    public static String getDevPassword(ConfiguratorFragment fragment) {
        return fragment.devPassword;
    }

    public static boolean setCableLength1Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.cableLength1Changed = value;
        return value;
    }

    public static EditText getCrossSection5Edit(ConfiguratorFragment fragment) {
        return fragment.crossSection5Edit;
    }

    public static boolean isBtNameChanged(ConfiguratorFragment fragment) {
        return fragment.btNameChanged;
    }

    public static double getCableLength1(ConfiguratorFragment fragment) {
        return fragment.cableLength1;
    }

    public static boolean isCrossSection5Changed(ConfiguratorFragment fragment) {
        return fragment.crossSection5Changed;
    }

    public static boolean setBtNameChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.btNameChanged = value;
        return value;
    }

    public static double setCableLength1(ConfiguratorFragment fragment, double value) {
        fragment.cableLength1 = value;
        return value;
    }

    public static boolean setCrossSection5Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.crossSection5Changed = value;
        return value;
    }

    public static EditText getBtNameEdit(ConfiguratorFragment fragment) {
        return fragment.btNameEdit;
    }

    public static EditText getCableLength2Edit(ConfiguratorFragment fragment) {
        return fragment.cableLength2Edit;
    }

    public static double getCrossSection5(ConfiguratorFragment fragment) {
        return fragment.crossSection5;
    }

    public static String getBtName(ConfiguratorFragment fragment) {
        return fragment.btName;
    }

    public static boolean isCableLength2Changed(ConfiguratorFragment fragment) {
        return fragment.cableLength2Changed;
    }

    public static double setCrossSection5(ConfiguratorFragment fragment, double value) {
        fragment.crossSection5 = value;
        return value;
    }

    public static String setBtName(ConfiguratorFragment fragment, String value) {
        fragment.btName = value;
        return value;
    }

    public static boolean setCableLength2Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.cableLength2Changed = value;
        return value;
    }

    public static EditText getCrossSection6Edit(ConfiguratorFragment fragment) {
        return fragment.crossSection6Edit;
    }

    public static void callSendPassword(ConfiguratorFragment fragment) {
        fragment.sendPassword();
    }

    public static LinearLayout getUpdateLayout(ConfiguratorFragment fragment) {
        return fragment.updateLayout;
    }

    public static boolean isCrossSection6Changed(ConfiguratorFragment fragment) {
        return fragment.crossSection6Changed;
    }

    public static void callUpdateFab(ConfiguratorFragment fragment) {
        fragment.updateFab();
    }

    public static double getCableLength2(ConfiguratorFragment fragment) {
        return fragment.cableLength2;
    }

    public static boolean setCrossSection6Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.crossSection6Changed = value;
        return value;
    }

    public static boolean isVrnChanged(ConfiguratorFragment fragment) {
        return fragment.vrnChanged;
    }

    public static double setCableLength2(ConfiguratorFragment fragment, double value) {
        fragment.cableLength2 = value;
        return value;
    }

    /**
     * Read by the code-228 branch of OnCommandComplete to decide whether another chunk follows or
     * the upload ends.
     */
    public static int getFirmwareSize(ConfiguratorFragment fragment) {
        return fragment.firmwareSize;
    }

    public static boolean setVrnChanged(ConfiguratorFragment fragment, boolean value) {
        fragment.vrnChanged = value;
        return value;
    }

    public static EditText getCableLength3Edit(ConfiguratorFragment fragment) {
        return fragment.cableLength3Edit;
    }

    public static double getCrossSection6(ConfiguratorFragment fragment) {
        return fragment.crossSection6;
    }

    public static EditText getVrnEdit(ConfiguratorFragment fragment) {
        return fragment.vrnEdit;
    }

    public static boolean isCableLength3Changed(ConfiguratorFragment fragment) {
        return fragment.cableLength3Changed;
    }

    public static double setCrossSection6(ConfiguratorFragment fragment, double value) {
        fragment.crossSection6 = value;
        return value;
    }

    public static String getVrn(ConfiguratorFragment fragment) {
        return fragment.vrn;
    }

    public static boolean setCableLength3Changed(ConfiguratorFragment fragment, boolean value) {
        fragment.cableLength3Changed = value;
        return value;
    }

    public static Spinner getZone1Spinner(ConfiguratorFragment fragment) {
        return fragment.zone1Spinner;
    }

    public static String setVrn(ConfiguratorFragment fragment, String value) {
        fragment.vrn = value;
        return value;
    }

    public static double getCableLength3(ConfiguratorFragment fragment) {
        return fragment.cableLength3;
    }

    public static Spinner getZone2Spinner(ConfiguratorFragment fragment) {
        return fragment.zone2Spinner;
    }

    public static boolean isSensor6NameChanged(ConfiguratorFragment fragment) {
        return fragment.sensorName6Changed;
    }

    public static double setCableLength3(ConfiguratorFragment fragment, double value) {
        fragment.cableLength3 = value;
        return value;
    }

    public static Spinner getZone3Spinner(ConfiguratorFragment fragment) {
        return fragment.zone3Spinner;
    }

    /**
     * Called when a command finishes. The command id and the callback code can differ. The
     * exception path runs first, then the status string picks the branch. Only the "$RL_OK" branch
     * switches on code.
     */
    @Override
    public void OnCommandComplete(int commandId, final int code, String status, final byte[] data, CommandBase.States state, Exception e) {
        // Any exception ends handling here, so status and data are not looked at.
        if (e != null) {
            // An exception on code 9 whose message is exactly "Zero wrong" is not reported. It
            // takes the same callRestartDevice path as a successful code 9.
            if (code == 9 && "Zero wrong".equals(e.getMessage())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConfiguratorFragment.callRestartDevice(ConfiguratorFragment.this);
                    }
                });
                // The return keeps this case from falling through to showErrorMessage below.
                return;
            }
            showErrorMessage(e.getMessage());
            return;
        }

        // The exact status "$RL_OK" is required, and the dispatch is posted with runOnUiThread so
        // it runs on the activity's UI thread.
        if (status.equals("$RL_OK")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 1:
                            // The reply to code 1 is decoded from CP1251 bytes into a Java string
                            // before it is passed on. Other charsets would garble Cyrillic text.
                            ConfiguratorFragment.callProcessVersionReply(ConfiguratorFragment.this,
                                    new String(data, Charset.forName("CP1251")));
                            break;

                        // replies carrying a value to show
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 134:
                        case 136:
                        case 137:
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        case 204:
                        case 205:
                        case 213:
                        case 216:
                        case 217:
                        case 220:
                        case 221:
                        case 222:
                        case 225:
                        case 227: {
                            // All these codes share one path: the payload is decoded as CP1251 and
                            // passed with its code, and applyConfigValue decides which setting it
                            // fills.
                            ConfiguratorFragment.callApplyConfigValue(ConfiguratorFragment.this, code,
                                    new String(data, Charset.forName("CP1251")));
                            break;
                        }

                        case 8:
                            // A successful code 8 goes to the reboot-and-finish helper, not to the
                            // next parameter.
                            ConfiguratorFragment.callShowRebootAndFinish(ConfiguratorFragment.this);
                            break;

                        case 9:
                            // A successful code 9 and the "Zero wrong" exception both lead here.
                            ConfiguratorFragment.callRestartDevice(ConfiguratorFragment.this);
                            break;

                        // acknowledged writes
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 121:
                        case 122:
                        case 123:
                        case 124:
                        case 125:
                        case 126:
                        case 127:
                        case 128:
                        case 129:
                        case 130:
                        case 131:
                        case 132:
                        case 133:
                        case 135:
                        case 138:
                        case 139:
                        case 206:
                        case 207:
                        case 208:
                        case 209:
                        case 210:
                        case 211:
                        case 214:
                        case 215:
                        case 218:
                        case 219:
                        case 223:
                        case 224:
                        case 226: {
                            // A write is acknowledged with no payload. Sending the next parameter
                            // only after this acknowledgement keeps at most one write in flight.
                            // If an acknowledgement never arrives, the chain stops there.
                            ConfiguratorFragment.callSendNextParam(ConfiguratorFragment.this);
                            break;
                        }

                        case 228: {
                            // keep sending while firmware data remains beyond the next 200 bytes
                            if (ConfiguratorFragment.getUploadOffset(ConfiguratorFragment.this) + 200
                                    < ConfiguratorFragment.getFirmwareSize(ConfiguratorFragment.this)) {
                                ConfiguratorFragment.callUploadNextChunk(ConfiguratorFragment.this);
                                break;
                            }
                            ConfiguratorFragment.callRestartDevice(ConfiguratorFragment.this);
                            break;
                        }

                        // Any other code with an OK status only closes the progress dialog, and
                        // only if it is showing.
                        default:
                            if (ConfiguratorFragment.getProgressDialog(ConfiguratorFragment.this).isShowing())
                                ConfiguratorFragment.getProgressDialog(ConfiguratorFragment.this).dismiss();
                    }
                }
            });
        } else if (status.equals("$RL_PSW_WRONG")) {
            // A wrong-password status shows the password error. The next branch tests commandId, not code:
            // COMMAND_PUT_DATA with any status other than OK or wrong-password, or COMMAND_PUT_FW with
            // $RL_DATA_OUT_OF_RANGE, reports that the firmware is too large for the free temporary
            // area. These messages are shown straight from the callback, without runOnUiThread.
            showErrorMessage("Неверный пароль!");
        } else if (commandId == CommandProcessor.COMMAND_PUT_DATA || (commandId == CommandProcessor.COMMAND_PUT_FW && status.equals("$RL_DATA_OUT_OF_RANGE")))
            showErrorMessage("Размер прошивки слишком велик, нет свободной временной области!");
        else {
            // Every other status is reported as an unknown error, with the status text appended
            // when it is not null.
            if (status != null)
                showErrorMessage("Неизвестная ошибка! " + status.toString());
            else
                showErrorMessage("Неизвестная ошибка!");
        }
    }

    @Override
    public void OnSndProgress(int commandId, final int progress) {
        // Progress reaches the dialog only for commandId equal to 9, and only while firmwareSize is 0. Any
        // other commandId, or a nonzero size, is ignored.
        if (commandId == 9 && firmwareSize == 0) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress value is captured as a final parameter so the posted Runnable
                    // can set it on the dialog from the UI thread.
                    ConfiguratorFragment.getProgressDialog(ConfiguratorFragment.this).setProgress(progress);
                }
            });
        }
    }

    /*
     * Binds a device-configuration screen's input widgets to the fragment's own state, so that each
     * user edit is stored and then passed on through callUpdateFab. setUpListeners attaches one handler
     * per widget. Text edits copy the widget's text, or its parsed number, into a stored value and
     * raise a matching "changed" flag. Checkboxes enable or disable a group of related widgets and
     * force their flag. Every handler reads and writes state only through static helpers that take the
     * fragment instance, and each ends by calling callUpdateFab. The view fields must be assigned before
     * setUpListeners runs, because it dereferences every one of them.
     */
    /*
     * Also receives command-completion callbacks from CommandProcessor and item-selection events from
     * every spinner that setUpListeners registers.
     */

    public Spinner sensor1Spinner;
    public Spinner sensor2Spinner;
    public Spinner sensor3Spinner;
    public Spinner sensor4Spinner;
    public Spinner sensor5Spinner;
    public Spinner sensor6Spinner;
    public String firmwareVersion = "";
    public double sensor2Threshold = 12.0;
    public double sensor3Threshold = 12.0;
    /**
     * Each event count is paired with a flag recording that it was modified.
     */
    public int zone1Events = 0;
    public boolean channel1EventsChanged = false;
    public int zone2Events = 0;
    public boolean channel2EventsChanged = false;
    public int zone4Events = 0;
    public boolean channel4EventsChanged = false;
    /**
     * Dirty flags: the handlers only ever set them to true, never back to false, so once a value
     * has differed it stays marked as changed through any later edits.
     */
    public boolean deviceNameChanged = false;
    public boolean addressChanged = false;
    public boolean portChanged = false;
    public boolean sensor1NameChanged = false;
    public boolean sensor2NameChanged = false;
    public boolean sensor3NameChanged = false;
    public boolean sensor4NameChanged = false;
    public boolean sensor5NameChanged = false;
    public boolean sensor6NameChanged = false;
    public boolean sensor1ThresholdChanged = false;
    public boolean sensor2ThresholdChanged = false;
    public boolean sensor3ThresholdChanged = false;
    public boolean sensor4ThresholdChanged = false;
    public boolean sensor5ThresholdChanged = false;
    public boolean sensor6ThresholdChanged = false;
    public boolean coefficient1Changed = false;
    public boolean coefficient2Changed = false;
    public boolean coefficient3Changed = false;
    public boolean coefficient4Changed = false;
    public boolean coefficient5Changed = false;
    public boolean coefficient6Changed = false;
    public boolean sensor1ModeChanged = false;
    public boolean sensor2ModeChanged = false;
    public boolean sensor3ModeChanged = false;
    public boolean sensor4ModeChanged = false;
    public boolean sensor5ModeChanged = false;
    public boolean sensor6ModeChanged = false;
    public boolean interfaceChanged = false;
    public boolean parityModeChanged = false;
    public boolean logIntervalChanged = false;
    public boolean canSpeedChanged = false;
    public boolean pollIntervalChanged = false;
    public int logInterval = 0;
    public int canSpeed = 0;
    public int in1Mode = 0;
    public int pollInterval = 0;
    public int stopBits = 0;
    public int dataBits = 0;
    public int flowControl = 0;

    /**
     * Wires every widget to its handler. Each setOn…Listener call replaces any earlier listener,
     * but addTextChangedListener adds one more watcher, so calling this a second time makes every
     * keystroke run two watchers and call callUpdateFab twice.
     */
    public final void setUpListeners() {
        // One listener object, this fragment, handles selections from all these spinners, so each
        // event is told apart only by the AdapterView it carries. Android Spinners also report an
        // initial selection after layout, without any user action.
        zone1Spinner.setOnItemSelectedListener(this);
        zone2Spinner.setOnItemSelectedListener(this);

        rs485ModeSpinner.setOnItemSelectedListener(this);
        rs232Mode1Spinner.setOnItemSelectedListener(this);
        rs232Mode2Spinner.setOnItemSelectedListener(this);
        regPeriodSpinner.setOnItemSelectedListener(this);
        canspeedSpinner.setOnItemSelectedListener(this);
        rs485SpeedSpinner.setOnItemSelectedListener(this);
        in1ModeSpinner.setOnItemSelectedListener(this);
        in2ModeSpinner.setOnItemSelectedListener(this);
        fullframePeriodSpinner.setOnItemSelectedListener(this);

        // The reftype, period and zone 3-6 spinners share the same fragment listener as the setting spinners above.
        reftypeSpinner.setOnItemSelectedListener(this);
        periodSpinner.setOnItemSelectedListener(this);
        zone3Spinner.setOnItemSelectedListener(this);
        zone4Spinner.setOnItemSelectedListener(this);
        zone5Spinner.setOnItemSelectedListener(this);
        zone6Spinner.setOnItemSelectedListener(this);

        // onTextChanged fires after every single character is inserted or deleted, so typing a
        // six-character value runs this body six times and calls callUpdateFab six times.
        btNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The comparison must run before setBtName stores the new text; if the order
                // were swapped, the stored and typed values would always match and the flag would
                // never be raised.
                if (!isBtNameChanged(ConfiguratorFragment.this) && !getBtName(ConfiguratorFragment.this).equals(getBtNameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setBtNameChanged(ConfiguratorFragment.this, true);
                }
                // The stored device name carries the "iQF" prefix
                setBtName(ConfiguratorFragment.this, "iQF" + getBtNameEdit(ConfiguratorFragment.this).getText().toString());
                // Called on every change, including ones that left the dirty flag untouched.
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Same pattern as above: raise the flag only on the first real difference, then store the
        // raw text and call callUpdateFab.
        vrnEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: stored "abc" and typed "abd" raise the flag; typing back to "abc"
                // afterwards leaves it raised, because nothing here clears it.
                if (!isVrnChanged(ConfiguratorFragment.this) && !getVrn(ConfiguratorFragment.this).equals(getVrnEdit(ConfiguratorFragment.this).getText().toString())) {
                    setVrnChanged(ConfiguratorFragment.this, true);
                }
                setVrn(ConfiguratorFragment.this, getVrnEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Applies the compare, store and upload sequence to the port text.
        ownerNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // isOwnerNameChanged and setOwnerNameChanged read and set the same owner-name flag.
                if (!isOwnerNameChanged(ConfiguratorFragment.this) && !getOwnerName(ConfiguratorFragment.this).equals(getOwnerNameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setOwnerNameChanged(ConfiguratorFragment.this, true);
                }
                setOwnerName(ConfiguratorFragment.this, getOwnerNameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Name watchers for the six sensor slots follow one template: compare the stored name with
        // the edit text, raise that slot's name flag on the first difference, store the text and
        // call callUpdateFab.
        sensorName1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // String.equals compares exactly, so a change in letter case or a trailing space
                // counts as a difference.
                if (!isSensor1NameChanged(ConfiguratorFragment.this) && !getSensor1Name(ConfiguratorFragment.this).equals(getSensor1NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor1NameChanged(ConfiguratorFragment.this, true);
                }
                // The text is stored as typed, without trimming; an empty edit stores "".
                setSensor1Name(ConfiguratorFragment.this, getSensor1NameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-2 name slot; the same compare, store and upload order as for slot 1.
        sensorName2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor2NameChanged(ConfiguratorFragment.this) && !getSensor2Name(ConfiguratorFragment.this).equals(getSensor2NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor2NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor2Name(ConfiguratorFragment.this, getSensor2NameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-3 name slot.
        sensorName3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor3NameChanged(ConfiguratorFragment.this) && !getSensor3Name(ConfiguratorFragment.this).equals(getSensor3NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor3NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor3Name(ConfiguratorFragment.this, getSensor3NameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-4 name slot.
        sensorName4Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor4NameChanged(ConfiguratorFragment.this) && !getSensor4Name(ConfiguratorFragment.this).equals(getSensor4NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor4NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor4Name(ConfiguratorFragment.this, getSensor4NameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-5 name slot.
        sensorName5Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor5NameChanged(ConfiguratorFragment.this) && !getSensor5Name(ConfiguratorFragment.this).equals(getSensor5NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor5NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor5Name(ConfiguratorFragment.this, getSensor5NameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-6 name slot.
        sensorName6Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The same sticky rule applies: the flag goes up only when it is false and the
                // stored text differs.
                if (!isSensor6NameChanged(ConfiguratorFragment.this) && !getSensor6Name(ConfiguratorFragment.this).equals(getSensor6NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor6NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor6Name(ConfiguratorFragment.this, getSensor6NameEdit(ConfiguratorFragment.this).getText().toString());
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric watchers follow one template: parse the edit as a double, compare it with the
        // stored number, raise a flag on the first difference, store the number and call
        // callUpdateFab.
        cableLength1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Starts at 0.0, so an empty field and unparseable text both end up as 0.0. For
                // example, "" gives 0.0, "2.5" gives 2.5, and a half-typed "-" or "1e" gives 0.0.
                double newValue = 0.0;
                String newValueText = getCableLength1Edit(ConfiguratorFragment.this).getText().toString();
                // The emptiness check skips the parse for "", where Double.parseDouble would
                // throw; the catch below absorbs every other parse failure.
                if (!getCableLength1Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    // Double.parseDouble accepts leading and trailing whitespace and forms such as
                    // "1e3" (1000.0) or "NaN".
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                // The comparison is exact double inequality. If "NaN" was parsed, NaN != NaN is
                // always true, so the flag is raised even when nothing changed.
                if (!isCableLength1Changed(ConfiguratorFragment.this) && getCableLength1(ConfiguratorFragment.this) != newValue) {
                    setCableLength1Changed(ConfiguratorFragment.this, true);
                }
                // The parsed value is stored even when the text did not parse, so clearing the
                // field overwrites the previous number with 0.0.
                setCableLength1(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Numeric template applied to cableLength2Edit; its flag is the one read by isCableLength2Changed and written
        // by setCableLength2Changed.
        cableLength2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCableLength2Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCableLength2Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCableLength2Changed(ConfiguratorFragment.this) && getCableLength2(ConfiguratorFragment.this) != newValue) {
                    setCableLength2Changed(ConfiguratorFragment.this, true);
                }
                setCableLength2(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for cableLength3Edit; a blank field again stores 0.0.
        cableLength3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCableLength3Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCableLength3Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCableLength3Changed(ConfiguratorFragment.this) && getCableLength3(ConfiguratorFragment.this) != newValue) {
                    setCableLength3Changed(ConfiguratorFragment.this, true);
                }
                setCableLength3(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for cableLength4Edit, reading the text through getCableLength4Edit.
        cableLength4Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCableLength4Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCableLength4Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCableLength4Changed(ConfiguratorFragment.this) && getCableLength4(ConfiguratorFragment.this) != newValue) {
                    setCableLength4Changed(ConfiguratorFragment.this, true);
                }
                setCableLength4(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for the sensor-5 value; an example is "3" giving 3.0, which raises the
        // flag if the stored value was 12.0.
        cableLength5Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCableLength5Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCableLength5Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCableLength5Changed(ConfiguratorFragment.this) && getCableLength5(ConfiguratorFragment.this) != newValue) {
                    setCableLength5Changed(ConfiguratorFragment.this, true);
                }
                setCableLength5(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for the sensor-6 value.
        cableLength6Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCableLength6Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCableLength6Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCableLength6Changed(ConfiguratorFragment.this) && getCableLength6(ConfiguratorFragment.this) != newValue) {
                    setCableLength6Changed(ConfiguratorFragment.this, true);
                }
                setCableLength6(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Coefficient watcher. Typing "0.5" over a stored 0.34 passes through "0" and "0." (both
        // 0.0) and then "0.5", raising the flag on the first keystroke that differs.
        crossSection1Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCrossSection1Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCrossSection1Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                // Once this flag is true, later keystrokes skip the comparison and only store and
                // upload.
                if (!isCrossSection1Changed(ConfiguratorFragment.this) && getCrossSection1(ConfiguratorFragment.this) != newValue) {
                    setCrossSection1Changed(ConfiguratorFragment.this, true);
                }
                setCrossSection1(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Coefficient-2 watcher, same parsing and comparison as coefficient 1.
        crossSection2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCrossSection2Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCrossSection2Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCrossSection2Changed(ConfiguratorFragment.this) && getCrossSection2(ConfiguratorFragment.this) != newValue) {
                    setCrossSection2Changed(ConfiguratorFragment.this, true);
                }
                setCrossSection2(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Coefficient-3 watcher.
        crossSection3Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCrossSection3Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCrossSection3Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCrossSection3Changed(ConfiguratorFragment.this) && getCrossSection3(ConfiguratorFragment.this) != newValue) {
                    setCrossSection3Changed(ConfiguratorFragment.this, true);
                }
                setCrossSection3(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for crossSection4Edit; the parsed number goes to the value behind getCrossSection4
        // and setCrossSection4.
        crossSection4Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCrossSection4Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCrossSection4Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                // The flag here is the one behind isCrossSection4Changed and setCrossSection4Changed; it is raised only on
                // the first differing value.
                if (!isCrossSection4Changed(ConfiguratorFragment.this) && getCrossSection4(ConfiguratorFragment.this) != newValue) {
                    setCrossSection4Changed(ConfiguratorFragment.this, true);
                }
                setCrossSection4(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for crossSection5Edit; its value is stored through setCrossSection5.
        crossSection5Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = 0.0;
                String newValueText = getCrossSection5Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCrossSection5Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        newValue = Double.parseDouble(newValueText);
                    } catch (Exception e) {}
                }
                if (!isCrossSection5Changed(ConfiguratorFragment.this) && getCrossSection5(ConfiguratorFragment.this) != newValue) {
                    setCrossSection5Changed(ConfiguratorFragment.this, true);
                }
                setCrossSection5(ConfiguratorFragment.this, newValue);
                callUpdateFab(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for crossSection6Edit; its value is stored through setCrossSection6 and its
        // flag through setCrossSection6Changed.
        crossSection6Edit.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
             @Override
             public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                 double newValue = 0.0;
                 String newValueText = getCrossSection6Edit(ConfiguratorFragment.this).getText().toString();
                 if (!getCrossSection6Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                     try {
                         newValue = Double.parseDouble(newValueText);
                     } catch (Exception e) {}
                 }
                 if (!isCrossSection6Changed(ConfiguratorFragment.this) && getCrossSection6(ConfiguratorFragment.this) != newValue) {
                     setCrossSection6Changed(ConfiguratorFragment.this, true);
                 }
                 setCrossSection6(ConfiguratorFragment.this, newValue);
                 callUpdateFab(ConfiguratorFragment.this);
             }
             @Override
             public void afterTextChanged(Editable editable) {}
        });

        // Slot-1 checkbox: turns the slot's four controls on or off together and always marks the
        // slot's name as changed, whether or not the text actually changed.
        sensor1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Disabled widgets keep their text; only the name edit is cleared below, and the
                // numeric edits keep their last values.
                getSensor1NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getCableLength1Edit(ConfiguratorFragment.this).setEnabled(b);
                getZone1Spinner(ConfiguratorFragment.this).setEnabled(b);
                getCrossSection1Edit(ConfiguratorFragment.this).setEnabled(b);
                // On check, a name is guaranteed: an empty edit gets a default name before it is
                // stored.
                if (b) {
                    // setText notifies any TextWatcher attached to that edit during the call, so a
                    // watcher may store the name and call callUpdateFab before the explicit store
                    // below runs.
                    if (getSensor1NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor1NameEdit(ConfiguratorFragment.this).setText("Sensor 1");
                    }
                    setSensor1Name(ConfiguratorFragment.this, getSensor1NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    // On uncheck, clearing the name leaves the slot with an empty name; any
                    // watcher on the edit runs at this point and stores "".
                    getSensor1NameEdit(ConfiguratorFragment.this).setText("");
                }
                // The flag is forced to true here, unlike the text watchers, so toggling the box
                // always counts as a change.
                setSensor1NameChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Slot-2 checkbox, same enable, default-name and flag sequence as slot 1.
        sensor2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor2NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getCableLength2Edit(ConfiguratorFragment.this).setEnabled(b);
                getZone2Spinner(ConfiguratorFragment.this).setEnabled(b);
                getCrossSection2Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor2NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor2NameEdit(ConfiguratorFragment.this).setText("Sensor 2");
                    }
                    setSensor2Name(ConfiguratorFragment.this, getSensor2NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor2NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor2NameChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Slot-3 checkbox.
        sensor3Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor3NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getCableLength3Edit(ConfiguratorFragment.this).setEnabled(b);
                getZone3Spinner(ConfiguratorFragment.this).setEnabled(b);
                getCrossSection3Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor3NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor3NameEdit(ConfiguratorFragment.this).setText("Sensor 3");
                    }
                    setSensor3Name(ConfiguratorFragment.this, getSensor3NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor3NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor3NameChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Slot-4 checkbox; the spinner it toggles is the one returned by getZone4Spinner.
        sensor4Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor4NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getCableLength4Edit(ConfiguratorFragment.this).setEnabled(b);
                getZone4Spinner(ConfiguratorFragment.this).setEnabled(b);
                getCrossSection4Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor4NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor4NameEdit(ConfiguratorFragment.this).setText("Sensor 4");
                    }
                    setSensor4Name(ConfiguratorFragment.this, getSensor4NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor4NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor4NameChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Slot-5 checkbox; it toggles the spinner returned by getZone5Spinner and the edit
        // returned by getCrossSection5Edit.
        sensor5Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor5NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getCableLength5Edit(ConfiguratorFragment.this).setEnabled(b);
                getZone5Spinner(ConfiguratorFragment.this).setEnabled(b);
                getCrossSection5Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor5NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor5NameEdit(ConfiguratorFragment.this).setText("Sensor 5");
                    }
                    setSensor5Name(ConfiguratorFragment.this, getSensor5NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor5NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor5NameChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Slot-6 checkbox; the name is stored through setSensor6Name, matching the slot-6 name
        // watcher.
        sensor6Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor6NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getCableLength6Edit(ConfiguratorFragment.this).setEnabled(b);
                getZone6Spinner(ConfiguratorFragment.this).setEnabled(b);
                getCrossSection6Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor6NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor6NameEdit(ConfiguratorFragment.this).setText("Sensor 6");
                    }
                    setSensor6Name(ConfiguratorFragment.this, getSensor6NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor6NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor6NameChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Copies the checked state straight into the stored option, forces its flag to true and
        // calls callUpdateFab, with no confirmation step.
        sendOnlyRegTempCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setSendOnlyRegTemp(ConfiguratorFragment.this, b);
                setSendOnlyRegTempChanged(ConfiguratorFragment.this, true);
                callUpdateFab(ConfiguratorFragment.this);
            }
        });
        // Turning this option on is confirmed through a dialog; turning it off takes effect
        // immediately.
        manageHouCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // While the dialog is open the box already shows as checked, but the stored value
                // is not updated until the user answers.
                if (b) {
                    // Turning the option on requires the service password
                    EditText input = new EditText(getActivity());
                    // AlertDialog.Builder needs a non-null Context, so this runs only while the
                    // fragment is attached; the EditText is created from the host activity.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Пароль")
                            .setView(input)
                            .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // The match ignores surrounding whitespace and letter case,
                                    // because the input is trimmed and lower-cased and the fixed
                                    // value is lower case. For example, a padded upper-case entry
                                    // of the same word passes.
                                    if (input.getText().toString().trim().toLowerCase().equals("service_password")) {
                                        setManageAllowed(ConfiguratorFragment.this, b);
                                        setManageAllowedChanged(ConfiguratorFragment.this, true);
                                        callUpdateFab(ConfiguratorFragment.this);
                                    } else {
                                        // The keyboard is hidden before the message is shown.
                                        Keyboard.hideKeyboard(getActivity());
                                        // The cast requires the host activity to be a
                                        // DeviceActivity; any other host throws
                                        // ClassCastException. The message is attached to that
                                        // activity's pager view.
                                        Snackbar.make(((DeviceActivity) getActivity()).pager, "Пароль не верен", Snackbar.LENGTH_SHORT).show();
                                        // Unchecking from code fires this same listener again with
                                        // b false, which runs the else branch and calls
                                        // callUpdateFab once. The lines after this call then repeat
                                        // the same writes and call callUpdateFab a second time.
                                        getManageHouCheck(ConfiguratorFragment.this).setChecked(false);
                                        setManageAllowed(ConfiguratorFragment.this, false);
                                        setManageAllowedChanged(ConfiguratorFragment.this, true);
                                        callUpdateFab(ConfiguratorFragment.this);
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Cancelling, for example with Back or a tap outside the dialog,
                                // reverts exactly as a wrong entry does, but without the message.
                                @Override
                                public void onCancel(DialogInterface di) {
                                    // As on the wrong-entry path, this re-enters the listener with
                                    // b false, so callUpdateFab runs twice.
                                    getManageHouCheck(ConfiguratorFragment.this).setChecked(false);
                                    setManageAllowed(ConfiguratorFragment.this, false);
                                    setManageAllowedChanged(ConfiguratorFragment.this, true);
                                    callUpdateFab(ConfiguratorFragment.this);
                                }
                            })
                            .show();
                } else {
                    // Unchecking never asks for the password; it stores false, marks the option
                    // changed and calls callUpdateFab.
                    setManageAllowed(ConfiguratorFragment.this, false);
                    setManageAllowedChanged(ConfiguratorFragment.this, true);
                    callUpdateFab(ConfiguratorFragment.this);
                }
            }
        });
    }

    /*
     * Reads a device's configuration over Bluetooth one parameter at a time and shows it in a form of
     * spinners, text fields and check boxes. Each reply arrives in applyConfigValue, which stores the
     * value and picks the next parameter and opcode, then asks CommandProcessor for it. When the chain
     * ends, populateControls copies every stored field into the widgets. processVersionReply runs
     * first: it checks the licence state and compares device and app versions, and only starts polling
     * when they match. The many public fields are the state shared between these steps.
     */
    /*
     * Receives command results from CommandProcessor and spinner selections. Holds the whole
     * configuration in fields between the polling steps and the form.
     */

    public LinearLayout extraLayout;

    public TextView statusText;

    public boolean sendOnlyRegTemp = false;
    /**
     * Each two-bit field is kept in the range 1 to 3, because populateControls selects spinner
     * position value minus one. The default 1 selects the first entry.
     * zone1 to zone6 start at 1 because they hold 1-based sensor numbers, written as
     * position + 1.
     * Integer selections default to 1 rather than 0.
     */
    public int zone1 = 1;
    public int zone2 = 1;
    public int zone3 = 1;
    public int zone4 = 1;
    public int zone5 = 1;
    public int zone6 = 1;
    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public int stateValue = 0;
    public int modeValue = 0;

    /**
     * Value tables whose index equals the matching spinner position. populateControls searches
     * them for the stored value and selects that index.
     * A spinner position indexes straight into these tables, so each adapter must list its entries
     * in the same order and have no more entries than its table, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int[] deviceTypeCodes = {0, 1, 2, 3, 4, 5, 6};

    public final int[] deviceModeCodes = {0, 1, 2, 3};
    public final int[] busCodes = {0, 1};

    /**
     * Interval choices that periodSpinner's positions follow. For example, a stored 300 selects
     * position 4.
     */
    public final int[] intervalOptions = {15, 30, 60, 120, 300, 900, 1800, 3600, 7200, 10800, 21600};
    public final int[] canSpeedOptions = {250, 500, 1000};

    public final int[] baudRateOptions = {110, 300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 38400, 56000, 57600, 115200};

    public final int[] fullframePeriodOptions = {15, 30, 60, 120, 300, 900, 1800, 3600};

    /**
     * Moves the polled values into the widgets. For each list it searches the matching table and
     * selects the first equal entry. If no entry matches, the spinner keeps its current selection.
     * Listeners are attached only at the end, after the programmatic changes.
     */
    public final void populateControls() {
        int i = 0;
        // The types 15 and 16 never appear in the list from getAvailableReftypes, so there is no
        // position to select for them.
        if (reftypeId != REFTYPE_SUPERSNOW && reftypeId != REFTYPE_SUPERCOOL) {
            // Устанавливгем первоеначальное значение списка для выбора типа устройства
            List<ReftypeItem> reftypes = getAvailableReftypes(getActivity());
            for (i = 0; i < reftypes.size(); i++) {
                if (reftypes.get(i).id == reftypeId) {
                    reftypeSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Linear search, for example period 60 gives position 2. A value outside the table
        // leaves the spinner unchanged.
        for (i = 0; i < intervalOptions.length; i++) {
            if (intervalOptions[i] == period) {
                periodSpinner.setSelection(i);
                break;
            }
        }

        for (i = 0; i < busCodes.length; i++) {
            if (busCodes[i] == rs485Mode) {
                rs485ModeSpinner.setSelection(i);
                break;
            }
        }

        // rs232Mode1Spinner follows deviceModeCodes, while rs232Mode2Spinner below follows
        // deviceTypeCodes. Each stored value is matched against its own table.
        for (i = 0; i < deviceModeCodes.length; i++) {
            if (deviceModeCodes[i] == rs232Mode1) {
                rs232Mode1Spinner.setSelection(i);
                break;
            }
        }
        for (i = 0; i < deviceTypeCodes.length; i++) {
            if (deviceTypeCodes[i] == rs232Mode2) {
                rs232Mode2Spinner.setSelection(i);
                break;
            }
        }

        for (i = 0; i < canSpeedOptions.length; i++) {
            if (canSpeedOptions[i] == canSpeedValue) {
                canspeedSpinner.setSelection(i);
                break;
            }
        }
        for (i = 0; i < baudRateOptions.length; i++) {
            if (baudRateOptions[i] == rs485Speed) {
                rs485SpeedSpinner.setSelection(i);
                break;
            }
        }

        // fullframePeriodSpinner is matched against fullframePeriod and regPeriodSpinner against
        // regPeriod. These are the fields filled by parameters 5 and 134.
        for (i = 0; i < fullframePeriodOptions.length; i++) {
            if (fullframePeriodOptions[i] == fullframePeriod) {
                fullframePeriodSpinner.setSelection(i);
                break;
            }
        }

        for (i = 0; i < logIntervals.length; i++) {
            if (logIntervals[i] == regPeriod) {
                regPeriodSpinner.setSelection(i);
                break;
            }
        }

        // Both spinners search the same inModeValues table, one with in1ModeValue and one with
        // in2ModeValue.
        for (i = 0; i < inModeValues.length; i++) {
            if (inModeValues[i] == in1ModeValue) {
                in1ModeSpinner.setSelection(i);
                break;
            }
        }
        for (i = 0; i < inModeValues.length; i++) {
            if (inModeValues[i] == in2ModeValue) {
                in2ModeSpinner.setSelection(i);
                break;
            }
        }

        // This relies on the 1 to 3 clamp from parameter 33. A value of 2 selects position 1.
        zone1Spinner.setSelection(zone1 - 1);
        zone2Spinner.setSelection(zone2 - 1);
        zone3Spinner.setSelection(zone3 - 1);
        zone4Spinner.setSelection(zone4 - 1);
        zone5Spinner.setSelection(zone5 - 1);
        zone6Spinner.setSelection(zone6 - 1);

        // Shows btName without its "iQF" prefix; a reply without it (a "0" for a model
        // without the name) is shown as it is.
        btNameEdit.setText(btName.startsWith("iQF") ? btName.substring(3) : btName);
        vrnEdit.setText(vrn);
        ownerNameEdit.setText(ownerName);
        manageHouCheck.setChecked(manageAllowed);
        sendOnlyRegTempCheck.setChecked(sendOnlyRegTemp);

        // An empty name means the first channel is off. Its check box is cleared and its name,
        // length, bit-field and coefficient inputs are disabled. A non-empty name only ticks the
        // box and fills the text. The next five blocks repeat this for channels 2 to 6, each with
        // its own stored string.
        if (sensorName1.isEmpty()) {
            sensor1Check.setChecked(false);
            sensorName1Edit.setEnabled(false);
            sensorName1Edit.setText("");
            cableLength1Edit.setEnabled(false);
            zone1Spinner.setEnabled(false);
            crossSection1Edit.setEnabled(false);
        } else {
            sensor1Check.setChecked(true);
            sensorName1Edit.setText(sensorName1);
        }

        if (sensorName2.isEmpty()) {
            sensor2Check.setChecked(false);
            sensorName2Edit.setEnabled(false);
            sensorName2Edit.setText("");
            cableLength2Edit.setEnabled(false);
            zone2Spinner.setEnabled(false);
            crossSection2Edit.setEnabled(false);
        } else {
            sensor2Check.setChecked(true);
            sensorName2Edit.setText(sensorName2);
        }

        if (sensorName3.isEmpty()) {
            sensor3Check.setChecked(false);
            sensorName3Edit.setEnabled(false);
            sensorName3Edit.setText("");
            cableLength3Edit.setEnabled(false);
            zone3Spinner.setEnabled(false);
            crossSection3Edit.setEnabled(false);
        } else {
            sensor3Check.setChecked(true);
            sensorName3Edit.setText(sensorName3);
        }

        if (sensorName4.isEmpty()) {
            sensor4Check.setChecked(false);
            sensorName4Edit.setEnabled(false);
            sensorName4Edit.setText("");
            cableLength4Edit.setEnabled(false);
            zone4Spinner.setEnabled(false);
            crossSection4Edit.setEnabled(false);
        } else {
            sensor4Check.setChecked(true);
            sensorName4Edit.setText(sensorName4);
        }

        if (sensorName5.isEmpty()) {
            sensor5Check.setChecked(false);
            sensorName5Edit.setEnabled(false);
            sensorName5Edit.setText("");
            cableLength5Edit.setEnabled(false);
            zone5Spinner.setEnabled(false);
            crossSection5Edit.setEnabled(false);
        } else {
            sensor5Check.setChecked(true);
            sensorName5Edit.setText(sensorName5);
        }

        if (sensorName6.isEmpty()) {
            sensor6Check.setChecked(false);
            sensorName6Edit.setEnabled(false);
            sensorName6Edit.setText("");
            cableLength6Edit.setEnabled(false);
            zone6Spinner.setEnabled(false);
            crossSection6Edit.setEnabled(false);
        } else {
            sensor6Check.setChecked(true);
            sensorName6Edit.setText(sensorName6);
        }

        // Doubles go through String.valueOf, so a whole number such as 12.0 appears as "12.0".
        cableLength1Edit.setText(String.valueOf(cableLength1));
        cableLength2Edit.setText(String.valueOf(cableLength2));
        cableLength3Edit.setText(String.valueOf(cableLength3));
        cableLength4Edit.setText(String.valueOf(cableLength4));
        cableLength5Edit.setText(String.valueOf(cableLength5));
        cableLength6Edit.setText(String.valueOf(cableLength6));

        crossSection1Edit.setText(String.valueOf(crossSection1));
        crossSection2Edit.setText(String.valueOf(crossSection2));
        crossSection3Edit.setText(String.valueOf(crossSection3));
        crossSection4Edit.setText(String.valueOf(crossSection4));
        crossSection5Edit.setText(String.valueOf(crossSection5));
        crossSection6Edit.setText(String.valueOf(crossSection6));

        // Comes after all setSelection and setChecked calls above, so those initial values are set
        // before listeners are attached.
        setUpListeners();
        updateFab();
        Keyboard.hideKeyboard(getActivity());
    }

    /**
     * Offers only the firmware types that have a matching image among the root assets. The list
     * order is the order of reftypes, and getReftypeNames and the reftypeId lookup in
     * populateControls both index it.
     */
    public final List<ReftypeItem> getAvailableReftypes(Context context) {
        // If listing the assets fails, every entry of reftypes is returned as a fixed-size list,
        // and types 15 and 16 are not filtered out.
        try {
            String[] files = context.getAssets().list("");
            List<ReftypeItem> items = new ArrayList<ReftypeItem>();
            for (ReftypeItem item : reftypes) {
                boolean found = false;
                for (String file : files) {
                    // Matches by substring. For id 3 any asset name containing
                    // "encrypt_firmware_3.bin" counts, but "encrypt_firmware_13.bin" does not,
                    // because the underscore must come just before the 3.
                    if (file.contains("encrypt_firmware_"+item.id+".bin")) {
                        found = true;
                        break;
                    }
                }
                // these types are never offered, even when their firmware is present
                if (item.id == REFTYPE_SUPERSNOW || item.id == REFTYPE_SUPERCOOL) {
                    found = false;
                }
                if (found) {
                    items.add(item);
                }
            }
            return items;

        } catch (Exception e) {
            // по каким-то причинам не удалось прочитать ассеты
            return Arrays.asList(reftypes);
        }
    }

    /**
     * Builds the labels in the same order as getAvailableReftypes, so label index and item index
     * line up.
     */
    public final List<String> getReftypeNames(Context context) {
        List<String> names = new ArrayList<String>();
        for (ReftypeItem ref : getAvailableReftypes(context)) {
            names.add(ref.toString());
        }
        return names;
    }

    /**
     * Packs the six two-bit fields into one int, zone1 in bits 0 and 1 up to zone6 in bits
     * 10 and 11. It is the inverse of the decoding for parameter 33. For example, all fields 1
     * gives 1+4+16+64+256+1024 = 1365.
     */
    public final int packBitFields() {
        return ((((((zone6 |
                0) << 2 | zone5) << 2 | zone4) << 2 | zone3) << 2 | zone2) << 2) | zone1;
    }

    /**
     * Handles one reply. The value is stored in the field for paramId, then the next parameter is
     * requested with command 7 and the chosen opcode. If the device model does not support that
     * opcode, the method calls itself with "0" as if the device had answered 0. Numeric steps use
     * Integer.parseInt or Double.parseDouble, which throw NumberFormatException on text that is
     * not a number. An unknown paramId leaves nextParam at 0, so the chain ends and the form is
     * shown.
     */
    public final void applyConfigValue(int paramId, String data) {

        int opcode = 0;
        int nextParam = 0;

        // each reply stores its value and names the next parameter to poll; 0 ends the sequence
        switch (paramId) {
            // The chain runs 221, 2, 3, 4, 225, 5, 136, 137, 6, 213, 227, 222, 217, 216, 7, then
            // 134, 21 to 27, 28 to 32, 200 to 205, 220 and 33.
            case 221:
                metadataVersion = Integer.parseInt(data);
                opcode = 1;
                nextParam = 2;
                break;

            case 2:
                reftypeId = Integer.parseInt(data);
                opcode = 4;
                nextParam = 3;
                break;

            case 3:
                period = Integer.parseInt(data);
                opcode = 6;
                nextParam = 4;
                break;

            case 4:
                canSpeedValue = Integer.parseInt(data);
                opcode = 71;
                nextParam = 225;
                break;

            case 225:
                rs485Speed = Integer.parseInt(data);
                opcode = 5;
                nextParam = 5;
                break;

            case 5:
                fullframePeriod = Integer.parseInt(data);
                opcode = 54;
                nextParam = 136;
                break;

            case 136:
                in1ModeValue = Integer.parseInt(data);
                opcode = 55;
                nextParam = 137;
                break;

            case 137:
                in2ModeValue = Integer.parseInt(data);
                opcode = 11;
                nextParam = 6;
                break;

            case 6:
                btName = data;
                opcode = 60;
                nextParam = 213;
                break;

            case 213:
                ownerName = data;
                opcode = 67;
                nextParam = 227;
                break;

            case 227:
                rs485Mode = Integer.parseInt(data);
                opcode = 65;
                nextParam = 222;
                break;

            case 222:
                rs232Mode1 = Integer.parseInt(data);
                opcode = 66;
                nextParam = 217;
                break;

            case 217:
                rs232Mode2 = Integer.parseInt(data);
                opcode = 61;
                nextParam = 216;
                break;

            case 216:
                manageAllowed = data.equals("1");
                opcode = 15;
                nextParam = 7;
                break;

            case 7:
                // When not a registrator, nextParam stays 0. The chain ends after the VRN is
                // stored, and the channel, threshold, coefficient and bit-field fields keep their
                // defaults. With sensorName1 still "", for example, channel 1 shows as off.
                if (isRegistrator) {
                    opcode = 3;
                    nextParam = 134;
                }
                vrn = data;
                break;

            case 134:
                regPeriod = Integer.parseInt(data);
                opcode = 22;
                nextParam = 21;
                break;

            case 21:
                sensorName1 = data;
                opcode = 23;
                nextParam = 22;
                break;
            case 22:
                sensorName2 = data;
                opcode = 24;
                nextParam = 23;
                break;
            case 23:
                sensorName3 = data;
                opcode = 25;
                nextParam = 24;
                break;
            case 24:
                sensorName4 = data;
                opcode = 26;
                nextParam = 25;
                break;
            case 25:
                sensorName5 = data;
                opcode = 27;
                nextParam = 26;
                break;
            case 26:
                sensorName6 = data;
                opcode = 34;
                nextParam = 27;
                break;
            case 27:
                cableLength1 = Double.parseDouble(data);
                opcode = 35;
                nextParam = 28;
                break;
            case 28:
                cableLength2 = Double.parseDouble(data);
                opcode = 36;
                nextParam = 29;
                break;
            case 29:
                cableLength3 = Double.parseDouble(data);
                opcode = 37;
                nextParam = 30;
                break;
            case 30:
                cableLength4 = Double.parseDouble(data);
                opcode = 38;
                nextParam = 31;
                break;
            case 31:
                cableLength5 = Double.parseDouble(data);
                opcode = 39;
                nextParam = 32;
                break;
            case 32:
                cableLength6 = Double.parseDouble(data);
                opcode = 40;
                nextParam = 200;
                break;
            case 200:
                crossSection1 = Double.parseDouble(data);
                opcode = 41;
                nextParam = 201;
                break;
            case 201:
                crossSection2 = Double.parseDouble(data);
                opcode = 42;
                nextParam = 202;
                break;
            case 202:
                crossSection3 = Double.parseDouble(data);
                opcode = 43;
                nextParam = 203;
                break;
            case 203:
                crossSection4 = Double.parseDouble(data);
                opcode = 44;
                nextParam = 204;
                break;
            case 204:
                crossSection5 = Double.parseDouble(data);
                opcode = 45;
                nextParam = 205;
                break;
            case 205:
                crossSection6 = Double.parseDouble(data);
                opcode = 69;
                nextParam = 220;
                break;

            case 220:
                sendOnlyRegTemp = data.equals("1");
                opcode = 33;
                nextParam = 33;
                break;

            case 33: {
                //жатая запись для битовых полей
                int bits = Integer.parseInt(data);
                // Each field takes two bits. For example, bits 1365 gives 1 in every field, and
                // bits 0 gives 0 everywhere, which the checks below raise to 1.
                zone1 = bits & 0x3;
                zone2 = (bits & 0xC) >> 2;
                zone3 = (bits & 0x30) >> 4;
                zone4 = (bits & 0xC0) >> 6;
                zone5 = (bits & 0x300) >> 8;
                zone6 = (bits & 0xC00) >> 10;

                // Keeps each field within 1 to 3 so that setSelection(value - 1) in
                // populateControls gets 0 to 2.
                if (zone6 < 1) {
                    zone6 = 1;
                } else if (zone6 > 3) {
                    zone6 = 3;
                }

                if (zone5 < 1) {
                    zone5 = 1;
                } else if (zone5 > 3) {
                    zone5 = 3;
                }

                if (zone4 < 1) {
                    zone4 = 1;
                } else if (zone4 > 3) {
                    zone4 = 3;
                }

                if (zone3 < 1) {
                    zone3 = 1;
                } else if (zone3 > 3) {
                    zone3 = 3;
                }

                if (zone2 < 1) {
                    zone2 = 1;
                } else if (zone2 > 3) {
                    zone2 = 3;
                }

                if (zone1 < 1) {
                    zone1 = 1;
                } else if (zone1 > 3) {
                    zone1 = 3;
                }
                break;
            }
        }

        // Zero marks the end of the chain: the form is filled and shown, and configDone is set
        // before updateVisibility runs.
        if (nextParam == 0) {
            populateControls();
            passwordLayout.setVisibility(View.GONE);
            configLayout.setVisibility(View.VISIBLE);
            addDowngradeButtons();
            configDone = true;
            updateVisibility();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            progressDialog.setTitle("Обмен данными");
            // The opcode chosen with nextParam decides both whether the step runs and which label
            // the progress dialog shows.
            if (CommandGetConfig.isConfigSupported(metadataVersion, opcode, deviceModel)) {
                progressDialog.setMessage("Опрос " + getParameterLabel(opcode));
                CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_GET_CONFIG, nextParam, this, devPassword, opcode);
            } else {
                // The recursive call stands in for the reply. String fields then hold "0", a 216
                // or 220 flag becomes false, and numbers become 0. After parameter 33 this zero is
                // clamped to 1 in every bit field.
                applyConfigValue(nextParam, "0");
            }
        }
    }

    public final void processVersionReply(String response) {

        // The reply needs at least four lines, otherwise lines[3] throws
        // ArrayIndexOutOfBoundsException.
        String[] lines = response.split("\n");
        appVersion = currentVersion.split("\\.");
        // Both versions are split on dots into parts for compareVersions. For example, "5.0.001"
        // becomes "5", "0" and "001".
        deviceVersion = lines[1].split("\\.");

        String licState = lines[3];
        if (lines.length - 1 >= 4) {
            deviceName = lines[4];
        } else {
            deviceName = "0";
        }

        // A licence state of "0" stops here with a message. The loading layout stays visible and
        // polling never starts.
        if (licState.equals("0")) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(getActivity(), "На устройстве отсутствует лицензия. Необходимо получить файл с лицензией и активировать устройство", Toast.LENGTH_LONG).show();
            Keyboard.hideKeyboard(getActivity());
        } else {
            passwordLayout.setVisibility(View.GONE);

            // The sign of the comparison picks the branch: negative shows the update panel,
            // positive shows the panel with both versions, and zero starts polling.
            int compare = compareVersions(deviceVersion, appVersion);

            if (compare < 0) {
                devVerText.setText(lines[1]);
                appVerText.setText(currentVersion);
                updateLayout.setVisibility(View.VISIBLE);
                // Within the negative branch, a second comparison against 5.0.001 picks the
                // controls. For a device at 4.9.010, if it compares lower, updateButton is hidden
                // and updateOnlyByDesktopText shown. continueButton is shown in both cases.
                if (compareVersions(deviceVersion, "5.0.001".split("\\.")) < 0) {
                    updateButton.setVisibility(View.GONE);
                    updateOnlyByDesktopText.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.VISIBLE);
                } else {
                    updateButton.setVisibility(View.VISIBLE);
                    updateOnlyByDesktopText.setVisibility(View.GONE);
                    continueButton.setVisibility(View.VISIBLE);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Keyboard.hideKeyboard(getActivity());
            } else if (compare > 0) {
                needUpgradeMobileLayout.setVisibility(View.VISIBLE);
                devVer2Text.setText(lines[1]);
                appVer2Text.setText(currentVersion);
                // updateAppButton is hidden when Google Play services are not available.
                if (!Utils.isGooglePlayServicesAvailable(getActivity())) {
                    updateAppButton.setVisibility(View.GONE);
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Keyboard.hideKeyboard(getActivity());
            } else {
                // Equal versions are the only path that goes on to read the configuration.
                pollDevice();
            }
        }
    }

    /*
     * Shows and edits the configuration of a Bluetooth device, then writes changed values back one at
     * a time. Editing code elsewhere sets the public "changed" flags. updateFab shows the save button
     * only while at least one flag is set. Its click handler validates the form before calling
     * callSendNextParam. sendNextParam clears one flag per call and passes that value to putConfig.
     * When no flag is left, it either starts a firmware update for a changed reftype or calls
     * restartDevice. updateVisibility shows only the rows that CommandGetConfig reports as supported
     * for metadataVersion and deviceModel.
     */
    /*
     * Acts as the listener for command completion and spinner selection. Almost all state is in public
     * mutable fields, so other classes can read and set it directly.
     */

    /**
     * Compared with deviceName in updateVisibility; when they are equal, the sensor 3 to 6 rows
     * are hidden.
     */
    public static String defaultCode = "2";

    /**
     * Must already exist before sendPassword runs, because that method only sets its title and
     * message and shows it. startFirmwareUpdate replaces it with a new horizontal dialog.
     * Also reachable through the static getProgressDialog and setProgressDialog, so code outside
     * the instance can read or replace the dialog.
     */
    public ProgressDialog progressDialog;

    public String deviceName;

    /**
     * Holds version components: startFirmwareUpdate compares this array with "5.3.8" split on
     * dots. Each update decision requires both this array and appVersion to be non-null.
     */
    public String[] deviceVersion;  // массив версий ключа, установленных на устройстве
    /**
     * Also a version split into components; startFirmwareUpdate reads elements 0 to 2, so the
     * array needs at least three entries.
     * Checked together with deviceVersion in addDowngradeButtons; both must be non-null and
     * compareVersions must return 0 for them before any rollback button is added.
     */
    public String[] appVersion;

    /**
     * Selects which settings CommandGetConfig reports as supported. Every visibility decision in
     * updateVisibility is keyed on it.
     * Set from the reply to parameter 221 and then passed with every later support check, so it
     * must be read first in the chain.
     */
    public int metadataVersion = 0;
    /**
     * Compared with the REFTYPE_ constants to lock spinners and hide the reftype row. It is the
     * argument of startFirmwareUpdate when reftypeChanged is pending.
     * The numeric settings and counters start at 0, and the text fields start as empty strings, so
     * they are never null before the first assignment.
     */
    public int reftypeId = 0;  // тип ХОУ на устройстве
    public int period = 0;
    public int canSpeedValue = 0;
    public int rs485Speed = 0;
    public int fullframePeriod = 0;
    public String vrn = "";
    public String ownerName = "";
    public int in1ModeValue = 0;
    public int in2ModeValue = 0;
    public int regPeriod = 0;
    public String sensorName1 = "";
    public String sensorName2 = "";
    public String sensorName3 = "";
    public String sensorName4 = "";
    public String sensorName5 = "";
    public String sensorName6 = "";
    public boolean manageAllowed = false;
    public boolean manageAllowedChanged = false;
    public boolean sendOnlyRegTempChanged = false;
    /**
     * These six values go through Formatting.formatForWireLen before sending, and only for a
     * registrator with their matching flag set.
     * These defaults stay in place when their step is skipped or the chain stops early. A skipped
     * threshold then shows as "12.0" and a skipped coefficient as "0.34".
     */
    public double cableLength1 = 12.0;
    public double cableLength2 = 12.0;
    public double cableLength3 = 12.0;
    public double cableLength4 = 12.0;
    public double cableLength5 = 12.0;
    public double cableLength6 = 12.0;
    /**
     * These six values go through Formatting.formatForWireS instead. Each is sent only when its
     * own flag, crossSection1Changed through crossSection6Changed, is set.
     * Coefficient defaults, replaced by the coefficient watchers in the same way as the values
     * above, with 0.0 for text that does not parse.
     */
    public double crossSection1 = 0.34;
    public double crossSection2 = 0.34;
    public double crossSection3 = 0.34;
    public double crossSection4 = 0.34;
    public double crossSection5 = 0.34;
    public double crossSection6 = 0.34;
    public int rs485Mode = 0;
    public boolean rs485ModeChanged = false;
    public int rs232Mode1 = 0;
    public boolean rs232Mode1Changed = false;
    public int rs232Mode2 = 0;
    public boolean rs232Mode2Changed = false;

    /**
     * The six channel flags are consumed together: any one set causes a single packBitFields value
     * to be sent, and all six are cleared at once.
     */
    public boolean zone1Changed = false;
    public boolean zone2Changed = false;
    public boolean zone3Changed = false;
    public boolean zone4Changed = false;
    public boolean zone5Changed = false;
    public boolean zone6Changed = false;
    public boolean reftypeChanged = false;
    public boolean periodChanged = false;
    public boolean canSpeedValueChanged = false;
    public boolean rs485SpeedChanged = false;

    /**
     * From here through crossSection6Changed, each boolean marks one pending write for sendNextParam
     * of the value it is named after.
     * Each flag pairs with one value in onItemSelected, for example fullframePeriodChanged with fullframePeriod,
     * regPeriodChanged with regPeriod and in1ModeChanged with in1ModeValue. Only the rejected
     * rs232Mode2Spinner choice ever clears one.
     */
    public boolean fullframePeriodChanged = false;
    public boolean btNameChanged = false;
    public boolean in2ModeChanged = false;
    public boolean vrnChanged = false;
    public boolean in1ModeChanged = false;
    public boolean sensorName1Changed = false;
    public boolean sensorName2Changed = false;
    public boolean sensorName3Changed = false;
    public boolean sensorName4Changed = false;
    public boolean sensorName5Changed = false;
    public boolean sensorName6Changed = false;
    public boolean cableLength1Changed = false;
    public boolean cableLength2Changed = false;
    public boolean cableLength3Changed = false;
    public boolean cableLength4Changed = false;
    public boolean cableLength5Changed = false;
    public boolean cableLength6Changed = false;
    public boolean crossSection1Changed = false;
    public boolean crossSection2Changed = false;
    public boolean crossSection3Changed = false;
    public boolean crossSection4Changed = false;
    public boolean crossSection5Changed = false;
    public boolean crossSection6Changed = false;

    /**
     * Gates a whole group of flags in both updateFab and sendNextParam, and hides the registrator
     * section when false.
     * Only when true does the reply to parameter 7 continue the chain to parameter 134 and the
     * channel, threshold and coefficient steps after it.
     */
    public boolean isRegistrator = false;

    /**
     * Until this is true, updateFab hides every button and returns, so no save button can appear.
     * Set to true only after the last reply has been applied and the form is shown.
     */
    public boolean configDone = false;

    // проверка введённого пароля на устройстве
    public final void sendPassword() {
        EditText passwordInput;
        passwordInput = rootView.findViewById(R.id.psw);
        devPassword = passwordInput.getText().toString().trim();
        // The empty check runs on the trimmed text. In that case only a snackbar is shown;
        // nothing is stored or sent.
        if (devPassword.isEmpty()) {
            Keyboard.hideKeyboard(getActivity());
            Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041f\u0430\u0440\u043e\u043b\u044c \u043d\u0435 \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c!", Snackbar.LENGTH_SHORT);
            snackbar.show();
        } else {
            // Trimming and replacing commas give, for example, " ab,c " → "ab_c". The same string
            // is both stored and sent.
            devPassword = devPassword.trim();
            devPassword = devPassword.replace(",", "_");
            // Stores the password for this device before the check command runs, so it is kept
            // even if the device rejects it.
            ExchangeThread.putDevConfPSW(getActivity(), bluetoothDevice, devPassword);
            progressDialog.setTitle("\u041e\u0431\u043c\u0435\u043d \u0434\u0430\u043d\u043d\u044b\u043c\u0438");
            progressDialog.setMessage("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u0430\u0440\u043e\u043b\u044f");
            progressDialog.show();
            // The result arrives asynchronously through the OnCommandCompleteListener this
            // fragment implements.
            CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_GET_INFO, 1, this, devPassword);
        }
    }

    /**
     * Recomputes the save button from scratch each time. It hides all buttons first, so any early
     * return leaves nothing visible.
     */
    public final void updateFab() {

        ((DeviceActivity) getActivity()).hideAllButtons();

        if (! configDone) {
            return;
        }

        // Past this check, the button shows only if at least one pending flag is set. The flags
        // inside the isRegistrator group count only for a registrator, the same gating sendNextParam
        // uses.
        if (! ((DeviceActivity) getActivity()).isFragmentSelected(this)) {
            return;
        }

        // кнопка сохранения видна только при наличии изменённых параметров
        if (! reftypeChanged && ! periodChanged && ! canSpeedValueChanged && ! rs485SpeedChanged && ! fullframePeriodChanged && ! btNameChanged && ! in1ModeChanged && ! in2ModeChanged && ! ownerNameChanged && ! rs485ModeChanged && ! rs232Mode1Changed && ! rs232Mode2Changed && ! manageAllowedChanged && ! vrnChanged && (! isRegistrator || (! sensorName1Changed && ! sensorName2Changed && ! sensorName3Changed && ! sensorName4Changed && ! sensorName5Changed && ! sensorName6Changed && ! cableLength1Changed && ! cableLength2Changed && ! cableLength3Changed && ! cableLength4Changed && ! cableLength5Changed && ! cableLength6Changed && ! crossSection1Changed && ! crossSection2Changed && ! crossSection3Changed && ! crossSection4Changed && ! crossSection5Changed && ! crossSection6Changed && ! zone1Changed && ! zone2Changed && ! zone3Changed && ! zone4Changed && ! zone5Changed && ! zone6Changed && ! regPeriodChanged && ! sendOnlyRegTempChanged))) {

            ((DeviceActivity) getActivity()).hideAllButtons();

        } else {
            ((DeviceActivity) getActivity()).configurator_fab.show();
            ((DeviceActivity) getActivity()).configurator_fab.setOnClickListener(new View.OnClickListener() {
                // The checks run in order, and the first failure shows a snackbar and stops.
                // callSendNextParam is reached only if every check passes.
                @Override
                public void onClick(View view) {

                    // проверить на корректность настройки
                    int errorCount = 0;
                    // Counts how many of the three interface checks match their value. One match
                    // is allowed. For example, if the first returns 1 and the third returns 5,
                    // errorCount is 2 and saving is rejected.
                    if (getRs485Mode(ConfiguratorFragment.this) == 1) {
                        errorCount++;
                    }
                    if (getRs232Mode1(ConfiguratorFragment.this) == 3) {
                        errorCount++;
                    }
                    if (getRs232Mode2(ConfiguratorFragment.this) == 5) {
                        errorCount++;
                    }
                    if (errorCount > 1) {
                        Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "MAIRCOM \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u043e\u0434\u043d\u043e\u043c \u0438\u0437 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u043e\u0432!", Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        return;
                    }

                    // Only non-Lite licences require a reftype: getSelectedRefType returning 0
                    // blocks saving for them, while LIC_LITE skips this check.
                    if (DeviceActivity.getTask(getBluetoothDevice(ConfiguratorFragment.this)).lic != ParamsAdapter.LIC_LITE) {
                        if (getSelectedRefType(ConfiguratorFragment.this) == 0) {
                            Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u0422\u0438\u043f \u0425\u041e\u0423!", Snackbar.LENGTH_SHORT);
                            snackbar.show();
                            return;
                        }
                    }

                    // Whitespace-only text counts as empty here because it is trimmed before
                    // comparison.
                    if (getVrn(ConfiguratorFragment.this).trim().equals("")) {
                        Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041f\u043e\u043b\u0435 \"\u0413\u043e\u0441.\u043d\u043e\u043c\u0435\u0440\" \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u043e\u0441\u0442\u0430\u0432\u0430\u0442\u044c\u0441\u044f \u043f\u0443\u0441\u0442\u044b\u043c!", Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        return;
                    }

                    // одна и та же дверь не может быть привязана к разным цифровым входам
                    if (
                            (getFirstInputDoor(ConfiguratorFragment.this) == 1 && (getSecondInputDoor(ConfiguratorFragment.this) == 1 || getSecondInputDoor(ConfiguratorFragment.this) == 5)) ||
                                    (getFirstInputDoor(ConfiguratorFragment.this) == 2 && (getSecondInputDoor(ConfiguratorFragment.this) == 2 || getSecondInputDoor(ConfiguratorFragment.this) == 6)) ||
                                    (getFirstInputDoor(ConfiguratorFragment.this) == 3 && (getSecondInputDoor(ConfiguratorFragment.this) == 3 || getSecondInputDoor(ConfiguratorFragment.this) == 7)) ||
                                    (getFirstInputDoor(ConfiguratorFragment.this) == 5 && (getSecondInputDoor(ConfiguratorFragment.this) == 5 || getSecondInputDoor(ConfiguratorFragment.this) == 1)) ||
                                    (getFirstInputDoor(ConfiguratorFragment.this) == 6 && (getSecondInputDoor(ConfiguratorFragment.this) == 6 || getSecondInputDoor(ConfiguratorFragment.this) == 2)) ||
                                    (getFirstInputDoor(ConfiguratorFragment.this) == 7 && (getSecondInputDoor(ConfiguratorFragment.this) == 7 || getSecondInputDoor(ConfiguratorFragment.this) == 3))) {

                        // The door condition above treats values 1 and 5, 2 and 6, and 3 and 7 as
                        // the same door. For example, first 2 with second 6 is rejected. Values 0
                        // and 4 match no clause and always pass.
                        Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041e\u0434\u043d\u0430 \u0438 \u0442\u0430 \u0436\u0435 \u0434\u0432\u0435\u0440\u044c \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u0430 \u043a \u0440\u0430\u0437\u043d\u044b\u043c \u0446\u0438\u0444\u0440\u043e\u0432\u044b\u043c \u0432\u0445\u043e\u0434\u0430\u043c!", Snackbar.LENGTH_SHORT);
                        snackbar.show();
                        return;
                    }

                    // Reached only after every validation passes. The button keeps this listener
                    // until updateFab sets a new one.
                    callSendNextParam(ConfiguratorFragment.this);

                }
            });
        }

    }

    /**
     * Reset to 0 before each update that goes through the asset-file path.
     * The size that firmware chunk uploads run up to. The code-228 branch compares the upload
     * offset against it, and OnSndProgress forwards progress only while it is still 0.
     */
    public int firmwareSize = 0;

    // отправить на устройство очередной изменённый параметр
    public final void sendNextParam() {

        // Each call handles at most one pending flag: it clears the flag and returns, so calling
        // repeatedly goes through the flags in the order written here. Clearing the flag before
        // the call means a failed send is not retried by the next call.
        if (periodChanged) {
            periodChanged = false;
            String newText;
            newText = String.valueOf(period);
            putConfig(4, 13, newText);
            return;
        }

        if (canSpeedValueChanged) {
            canSpeedValueChanged = false;
            String newText;
            newText = String.valueOf(canSpeedValue);
            putConfig(6, 14, newText);
            return;
        }

        if (rs485SpeedChanged) {
            rs485SpeedChanged = false;
            String newText;
            newText = String.valueOf(rs485Speed);
            putConfig(71, 224, newText);
            return;
        }

        if (fullframePeriodChanged) {
            fullframePeriodChanged = false;
            String newText;
            newText = String.valueOf(fullframePeriod);
            putConfig(5, 15, newText);
            return;
        }

        if (in1ModeChanged) {
            in1ModeChanged = false;
            String newText;
            newText = String.valueOf(in1ModeValue);
            putConfig(54, 138, newText);
            return;
        }

        if (in2ModeChanged) {
            in2ModeChanged = false;
            String newText;
            newText = String.valueOf(in2ModeValue);
            putConfig(55, 139, newText);
            return;
        }

        if (btNameChanged) {
            btNameChanged = false;
            String newText;
            newText = String.valueOf(btName);
            putConfig(11, 16, newText);
            return;
        }

        if (vrnChanged) {
            vrnChanged = false;
            String newText;
            newText = String.valueOf(vrn);
            putConfig(15, 17, newText);
            return;
        }

        if (ownerNameChanged) {
            ownerNameChanged = false;
            String newText;
            newText = String.valueOf(ownerName);
            putConfig(60, 214, newText);
            return;
        }

        if (rs485ModeChanged) {
            rs485ModeChanged = false;
            String newText;
            newText = String.valueOf(rs485Mode);
            putConfig(67, 226, newText);
            return;
        }

        if (rs232Mode1Changed) {
            rs232Mode1Changed = false;
            String newText;
            newText = String.valueOf(rs232Mode1);
            putConfig(65, 223, newText);
            return;
        }

        if (rs232Mode2Changed) {
            rs232Mode2Changed = false;
            String newText;
            newText = String.valueOf(rs232Mode2);
            putConfig(66, 218, newText);
            return;
        }

        // A flag sent from a checkbox state, not a stored field: it sends "1" if checked and "0"
        // otherwise.
        if (manageAllowedChanged) {
            manageAllowedChanged = false;
            String newText;
            if (manageHouCheck.isChecked()) {
                newText = "1";
            } else {
                newText = "0";
            }
            putConfig(61, 215, newText);
            return;
        }

        // This block is skipped entirely for a device that is not a registrator, so its flags stay
        // set until a later call made for a registrator.
        if (isRegistrator) {

            if (regPeriodChanged) {
                regPeriodChanged = false;
                String newText;
                newText = String.valueOf(regPeriod);
                putConfig(3, 135, newText);
                return;
            }

            if (sendOnlyRegTempChanged) {
                sendOnlyRegTempChanged = false;
                String newText;
                if (sendOnlyRegTempCheck.isChecked()) {
                    newText = "1";
                } else {
                    newText = "0";
                }
                putConfig(69, 219, newText);
                return;
            }

            // When the checkbox is unchecked, an empty string is sent instead of the stored text.
            // The same pattern applies to sensor2Check through sensor6Check below.
            if (sensorName1Changed) {
                sensorName1Changed = false;
                String newText;
                if (sensor1Check.isChecked()) {
                    newText = String.valueOf(sensorName1);
                } else {
                    newText = "";
                }
                putConfig(22, 121, newText);
                return;
            }

            if (sensorName2Changed) {
                sensorName2Changed = false;
                String newText;
                if (sensor2Check.isChecked()) {
                    newText = String.valueOf(sensorName2);
                } else {
                    newText = "";
                }
                putConfig(23, 122, newText);
                return;
            }

            if (sensorName3Changed) {
                sensorName3Changed = false;
                String newText;
                if (sensor3Check.isChecked()) {
                    newText = String.valueOf(sensorName3);
                } else {
                    newText = "";
                }
                putConfig(24, 123, newText);
                return;
            }

            if (sensorName4Changed) {
                sensorName4Changed = false;
                String newText;
                if (sensor4Check.isChecked()) {
                    newText = String.valueOf(sensorName4);
                } else {
                    newText = "";
                }
                putConfig(25, 124, newText);
                return;
            }

            if (sensorName5Changed) {
                sensorName5Changed = false;
                String newText;
                if (sensor5Check.isChecked()) {
                    newText = String.valueOf(sensorName5);
                } else {
                    newText = "";
                }
                putConfig(26, 125, newText);
                return;
            }

            if (sensorName6Changed) {
                sensorName6Changed = false;
                String newText;
                if (sensor6Check.isChecked()) {
                    newText = String.valueOf(sensorName6);
                } else {
                    newText = "";
                }
                putConfig(27, 126, newText);
                return;
            }

            // The numeric fields are turned into strings by the Formatting helpers, not by
            // String.valueOf.
            if (cableLength1Changed) {
                cableLength1Changed = false;
                String newText;
                newText = Formatting.formatForWireLen().format(cableLength1);
                putConfig(34, 127, newText);
                return;
            }

            if (cableLength2Changed) {
                cableLength2Changed = false;
                String newText;
                newText = Formatting.formatForWireLen().format(cableLength2);
                putConfig(35, 128, newText);
                return;
            }

            if (cableLength3Changed) {
                cableLength3Changed = false;
                String newText;
                newText = Formatting.formatForWireLen().format(cableLength3);
                putConfig(36, 129, newText);
                return;
            }

            if (cableLength4Changed) {
                cableLength4Changed = false;
                String newText;
                newText = Formatting.formatForWireLen().format(cableLength4);
                putConfig(37, 130, newText);
                return;
            }

            if (cableLength5Changed) {
                cableLength5Changed = false;
                String newText;
                newText = Formatting.formatForWireLen().format(cableLength5);
                putConfig(38, 131, newText);
                return;
            }

            if (cableLength6Changed) {
                cableLength6Changed = false;
                String newText;
                newText = Formatting.formatForWireLen().format(cableLength6);
                putConfig(39, 132, newText);
                return;
            }

            if (crossSection1Changed) {
                crossSection1Changed = false;
                String newText;
                newText = Formatting.formatForWireS().format(crossSection1);
                putConfig(40, 206, newText);
                return;
            }

            if (crossSection2Changed) {
                crossSection2Changed = false;
                String newText;
                newText = Formatting.formatForWireS().format(crossSection2);
                putConfig(41, 207, newText);
                return;
            }

            if (crossSection3Changed) {
                crossSection3Changed = false;
                String newText;
                newText = Formatting.formatForWireS().format(crossSection3);
                putConfig(42, 208, newText);
                return;
            }

            if (crossSection4Changed) {
                crossSection4Changed = false;
                String newText;
                newText = Formatting.formatForWireS().format(crossSection4);
                putConfig(43, 209, newText);
                return;
            }

            if (crossSection5Changed) {
                crossSection5Changed = false;
                String newText;
                newText = Formatting.formatForWireS().format(crossSection5);
                putConfig(44, 210, newText);
                return;
            }

            if (crossSection6Changed) {
                crossSection6Changed = false;
                String newText;
                newText = Formatting.formatForWireS().format(crossSection6);
                putConfig(45, 211, newText);
                return;
            }

            // All six flags are cleared before packing, so a single packBitFields value carries
            // every channel setting at once.
            if (zone1Changed
                    || zone2Changed
                    || zone3Changed
                    || zone4Changed
                    || zone5Changed
                    || zone6Changed
            ) {
                zone6Changed = false;
                zone5Changed = false;
                zone4Changed = false;
                zone3Changed = false;
                zone2Changed = false;
                zone1Changed = false;

                String newText;
                newText = String.valueOf(packBitFields());
                putConfig(33, 133, newText);
                return;
            }
        }

        // тип ХОУ изменён — отправить на устройство соответствующее ПО
        if (deviceVersion != null && appVersion != null) {
            // A reftype change is acted on only when the two version arrays compare equal.
            // Otherwise reftypeChanged stays set and the method falls through to restartDevice.
            if (compareVersions(deviceVersion, appVersion) == 0 && reftypeChanged) {
                startFirmwareUpdate(reftypeId);
                return;
            }
        }

        // Reached only when no flag was sent and no firmware update was started.
        restartDevice();

    }

    // Обновить видимость параметров настройки устройства в зависимости от поддержки устройством
    public final void updateVisibility() {

        View reftypeLayout = rootView.findViewById(R.id.ll_reftype);

        // Each row is shown only if CommandGetConfig reports its code as supported for
        // metadataVersion; otherwise it is GONE and takes no space.
        rootView.findViewById(R.id.ll_period).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 13) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_canspeed).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 6) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_period_fullframe).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 5) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_btname).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 11) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_vrn).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 15) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_owner_name).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 60) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_in1mode).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 54) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_in2mode).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 55) ? View.VISIBLE : View.GONE);
        // These three rows also depend on deviceModel, so two devices with the same metadataVersion
        // can show different rows.
        rootView.findViewById(R.id.ll_rs485_mode).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 67, deviceModel) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_rs232_1_mode).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 65, deviceModel) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_rs232_2_mode).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 66, deviceModel) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_manage_hou).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 61) ? View.VISIBLE : View.GONE);

        // Read once here, and used later to hide the reftype row for Lite licences.
        boolean isLiteL = DeviceActivity.getTask(bluetoothDevice).lic == ParamsAdapter.LIC_LITE; // лицензия Lite

        // ZANOTTI disables the baud spinner even if code 71 is supported; for other types, support
        // alone decides.
        if (reftypeId == REFTYPE_ZANOTTI) { // для типа ХОУ ZANOTTI выбор скорости интерфейса недоступен
            rs485SpeedSpinner.setEnabled(false);
        } else if (CommandGetConfig.isConfigSupported(metadataVersion, 71)) {  // проверить поддержку "Скорость интерфейса"
            rs485SpeedSpinner.setEnabled(true);
        } else {
            rs485SpeedSpinner.setEnabled(false);
        }

        // The CAN speed spinner is locked for these six types and enabled for any other reftypeId,
        // including 0.
        if (reftypeId == REFTYPE_CARRIER_VECTOR_1350 || reftypeId == REFTYPE_CARRIER_XARIOS || reftypeId == REFTYPE_THERMOKING_T500 || reftypeId == REFTYPE_THERMOKING_CAN || reftypeId == REFTYPE_SUPERSNOW || reftypeId == REFTYPE_SUPERCOOL) {
            canspeedSpinner.setEnabled(false);
        } else {
            canspeedSpinner.setEnabled(true);
        }

        // Returning early here also skips the updateFab call at the end of this method.
        if (!isRegistrator) {
            configRegistratorLayout.setVisibility(View.GONE);
            return;
        }

        rootView.findViewById(R.id.ll_period_reg).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 3) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_sendonlyregtemp).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 69) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.ll_sendonlyregtemp).setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 69) ? View.VISIBLE : View.GONE);

        configRegistratorLayout.setVisibility(View.VISIBLE);

        // If deviceName is null, the equals calls here throw; it must be set before this method
        // runs for a registrator.
        rootView.findViewById(R.id.ll_sensor3).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.ll_sensor4).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.ll_sensor5).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.ll_sensor6).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);

        // The reftype row starts disabled and hidden. It comes back only when both version arrays
        // are present and compare equal.
        reftypeSpinner.setEnabled(false);

        reftypeLayout.setVisibility(View.GONE);

        // если версии совпадают
        if (deviceVersion != null && appVersion != null) {
            if (compareVersions(deviceVersion, appVersion) == 0) {

                reftypeSpinner.setEnabled(true);
                reftypeLayout.setVisibility(CommandGetConfig.isConfigSupported(metadataVersion, 1) ? View.VISIBLE : View.GONE);

                // Each check tests the visibility left by the previous one. So any one of Lite,
                // SUPERSNOW or SUPERCOOL is enough to hide the row.
                if (reftypeLayout.getVisibility() == View.VISIBLE && isLiteL) {
                    reftypeLayout.setVisibility(View.GONE);
                }

                if (reftypeLayout.getVisibility() == View.VISIBLE && reftypeId == REFTYPE_SUPERSNOW) {
                    reftypeLayout.setVisibility(View.GONE);
                }

                if (reftypeLayout.getVisibility() == View.VISIBLE && reftypeId == REFTYPE_SUPERCOOL) {
                    reftypeLayout.setVisibility(View.GONE);
                }

            }
        }
        // The button state depends on the visibility and the flags set above, so it is refreshed
        // last.
        updateFab();
    }

    // отправка ПО для указанного типа ХОУ на устройство
    public final void startFirmwareUpdate(int reftype) {
        // начиная с версии 5.3.8 устройство обновляется отдельной командой
        if (compareVersions(deviceVersion, "5.3.8".split("\\.")) >= 0) {
            // Newer firmware is handled by uploadFirmware with appVersion joined by
            // dots, for example {"5","3","9"} → "5.3.9". This path opens no asset and shows no
            // progress dialog here.
            uploadFirmware(reftype, 0, appVersion[0] + "." + appVersion[1] + "." + appVersion[2]);
            return;
        }
        InputStream stream = null;
        try {
            // The asset name comes from reftype; for example, 7 gives "encrypt_firmware_7.bin".
            stream = getActivity().getAssets().open("encrypt_firmware_" + String.valueOf(reftype) + ".bin");
            firmwareSize = 0;
            // A new non-cancelable dialog with a 0 to 100 horizontal bar replaces the previous
            // progressDialog.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setTitle("\u041e\u0431\u043c\u0435\u043d \u0434\u0430\u043d\u043d\u044b\u043c\u0438");
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u041f\u041e \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e");
            progressDialog.show();
        } catch (Exception e) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Snackbar snackbarError = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438 \u041f\u041e \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435!", Snackbar.LENGTH_LONG);
            snackbarError.show();
            return;
        }
        // Runs after the try block with the opened stream, together with the stored password.
        CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_PUT_DATA, 9, this, devPassword, stream);
    }

    /*
     * Drives a Bluetooth device configuration screen by sending numbered commands through
     * CommandProcessor.runCommand. Each call passes the device password, and the fragment itself is
     * the completion listener. A ProgressDialog tracks each exchange, and errors are reported in a
     * Snackbar on the activity's pager. A firmware upload is chunked: uploadFirmware opens the
     * reftype's asset and records type, offset and size in shared fields, and uploadNextChunk moves
     * the offset forward and calls it again. Restart chooses its command from the stored device
     * version, and addDowngradeButtons adds rollback buttons built from bundled asset folders.
     */

    public int zone3Events = 0;

    public int zone6Events = 0;

    /**
     * Posts to the UI thread so any thread can call it; it hides the keyboard, shows the message
     * and closes the progress dialog if it is open.
     */
    public final void showErrorMessage(final String errMsg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Keyboard.hideKeyboard(getActivity());
                // A null message is replaced with a fixed generic error text, so the Snackbar
                // always has something to show.
                Snackbar.make(((DeviceActivity) getActivity()).pager, errMsg == null ? "Неизвестная ошибка" : errMsg, Snackbar.LENGTH_LONG).show();
                if (getProgressDialog(ConfiguratorFragment.this).isShowing()) {
                    getProgressDialog(ConfiguratorFragment.this).dismiss();
                }
            }
        });
    }

    /**
     * Stores reftype and offset in the shared fields so uploadNextChunk can resume from them,
     * then opens the asset whose name contains the reftype number, for example reftype 3 gives
     * encrypt_firmware_3.bin.
     */
    public final void uploadFirmware(int reftype, int offset, String version) {
        firmwareOffset = offset;
        firmwareType = reftype;
        firmwareSize = 0;
        InputStream reader = null;
        try {
            AssetManager assetManager = getActivity().getAssets();
            reader = assetManager.open("encrypt_firmware_" + String.valueOf(reftype) + ".bin");
            // Read before skip, so firmwareSize counts from the start of the asset and not from
            // the offset.
            firmwareSize = reader.available();
            reader.skip(offset);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A new dialog is built only when none is showing, so later chunk calls keep
                    // the dialog that is already on screen.
                    if (!getProgressDialog(ConfiguratorFragment.this).isShowing()) {
                        setProgressDialog(ConfiguratorFragment.this, new ProgressDialog(getActivity()));
                        getProgressDialog(ConfiguratorFragment.this).setCancelable(false);
                        getProgressDialog(ConfiguratorFragment.this).setTitle("Обмен данными");
                        getProgressDialog(ConfiguratorFragment.this).setMax(getFirmwareSize(ConfiguratorFragment.this));
                        getProgressDialog(ConfiguratorFragment.this).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        getProgressDialog(ConfiguratorFragment.this).setMessage("Отправка прошивки на устройство");
                        getProgressDialog(ConfiguratorFragment.this).show();
                    }
                }
            });
        } catch (Exception ex) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getProgressDialog(ConfiguratorFragment.this).isShowing()) {
                        getProgressDialog(ConfiguratorFragment.this).dismiss();
                    }
                    Snackbar.make(((DeviceActivity) getActivity()).pager, "Ошибка при обновлении ПО на устройстве!", Snackbar.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Sends command 0xE4 with the total size, the offset, the version and the stream already
        // advanced past offset bytes.
        CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_PUT_FW, 0xE4, this, devPassword, firmwareSize, offset, version, reader);
    }

    /**
     * Shows the reconnect notice and calls finishWork(true) before finish(), so the DeviceActivity
     * is cleaned up before it closes.
     */
    public final void showRebootAndFinish() {
        Toast.makeText(getActivity(), "Устройство перезагружено с новой конфигурацией. Требуется переподключение!", Toast.LENGTH_LONG).show();
        ((DeviceActivity) getActivity()).finishWork(true);
        getActivity().finish();
    }

    public final void uploadNextChunk(){
        // The progress bar is updated only when a dialog exists and is visible.
        if (progressDialog != null && progressDialog.isShowing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getProgressDialog(ConfiguratorFragment.this).setProgress(getUploadOffset(ConfiguratorFragment.this));
                }
            });
        // The compound assignment stores the new offset in the field and passes it on, so offsets
        // run 0, 200, 400 and so on, one step per call.
        uploadFirmware(firmwareType, firmwareOffset += 200, currentVersion);
    }

    public final void restartDevice(){
        progressDialog.setTitle("Обмен данными");
        progressDialog.setMessage("Перезагрузка устройства");
        progressDialog.show();
        // The version comes from the intent extra keyed by "ver" plus the device's Bluetooth
        // address, and is split on dots like "3.8.100". When compareVersions returns 0 or less,
        // type 11 is sent and the screen closes at once, without waiting for a callback.
        if (compareVersions(getActivity().getIntent().getStringExtra(("ver" + bluetoothDevice.getAddress())).split("\\."), "3.8.100".split("\\.")) <= 0) {
            CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_REBOOT_OLD, 0x08, this, devPassword);
            showRebootAndFinish();
            return;
        }
        // For other versions, type 9 is sent and the rest is left to the completion listener.
        CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_REBOOT, 0x08, this, devPassword);
    }

    /**
     * Labels the dialog with getParameterLabel(configId), then sends COMMAND_PUT_CONFIG with the
     * caller's callback code, configId and value.
     */
    public final void putConfig(int configId, int callbackId, String value){
        progressDialog.setTitle("Обмен данными");
        progressDialog.setMessage("Установка " + getParameterLabel(configId));
        progressDialog.show();
        CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_PUT_CONFIG, callbackId, this, devPassword, configId, value);
    }

    /**
     * Sends type 7 with command 0xDD and argument 0, matching the getParameterLabel(0) shown in
     * the message.
     */
    public final void pollDevice(){
        progressDialog.setMessage("Опрос " + getParameterLabel(0));
        progressDialog.show();
        CommandProcessor.runCommand(bluetoothDevice, CommandProcessor.COMMAND_GET_CONFIG, 0xDD, this, devPassword, 0);
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.configurator);
    }

    /**
     * Returns early when the fragment has no activity, so a late Bluetooth error after detach does
     * nothing.
     */
    public void onBtError() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getProgressDialog(ConfiguratorFragment.this) != null && getProgressDialog(ConfiguratorFragment.this).isShowing()) {
                    getProgressDialog(ConfiguratorFragment.this).dismiss();
                }
            }
        });
    }

    /**
     * Chunk state shared by uploadFirmware and uploadNextChunk; each uploadFirmware call
     * overwrites it.
     */
    public int firmwareOffset = 0;
    public int firmwareType = 0;

    // Shows rollback buttons for each bundled "downgrade_to_*" asset folder when the versions match
    public final void addDowngradeButtons() {
        if (deviceVersion == null || appVersion == null) return;
        if (compareVersions(deviceVersion, appVersion) != 0) return;
        getActivity().getAssets();
        ArrayList<String> downgradeVersions = new ArrayList<String>();
        try {
            // Lists the root asset names and strips the prefix, so a folder "downgrade_to_3.8.0"
            // becomes "3.8.0". Any listing error leaves the list empty, and the method then
            // returns at the size check.
            String[] files = getResources().getAssets().list("");
            for (String file : Arrays.asList(files))
                if (file.startsWith("downgrade_to_")) {
                    file = file.replace("downgrade_to_", "");
                    downgradeVersions.add(file);
                }
        } catch (Exception e) {
        }
        if (downgradeVersions.size() == 0) return;
        // The experimental block is shown only when at least one rollback version was found.
        final LinearLayout exBlock = rootView.findViewById(R.id.experimental);
        exBlock.setVisibility(View.VISIBLE);
        for (final String version : downgradeVersions) {
            Button btn = new Button(getActivity());
            btn.setText("Откат до версии " + version);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            btn.setLayoutParams(lp);
            // Each listener keeps its own version and opens that folder's firmware file, whose
            // name is chosen by getReftype for the current device.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        getProgressDialog(ConfiguratorFragment.this).setTitle("Обмен данными");
                        getProgressDialog(ConfiguratorFragment.this).setMessage("Отправка прошивки на устройство");
                        getProgressDialog(ConfiguratorFragment.this).show();
                        InputStream reader = null;
                        try {
                            AssetManager assetManager = getActivity().getAssets();
                            reader = assetManager.open("downgrade_to_" + version +  "/encrypt_firmware_" + String.valueOf(getReftype(getBluetoothDevice(ConfiguratorFragment.this))) + ".bin");
                        } catch (Exception ex) {
                            if (getProgressDialog(ConfiguratorFragment.this).isShowing()) {
                                getProgressDialog(ConfiguratorFragment.this).dismiss();
                            }
                            Snackbar.make(((DeviceActivity) getActivity()).pager, "Ошибка при обновлении ПО на устройстве!", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // Sends type 10 with command 0x09, passing getDevPassword and the opened
                        // stream.
                        CommandProcessor.runCommand(getBluetoothDevice(ConfiguratorFragment.this), CommandProcessor.COMMAND_PUT_DATA, 0x09, ConfiguratorFragment.this, getDevPassword(ConfiguratorFragment.this), reader);
                    }
            });
            exBlock.addView(btn);
        }
    }

    /*
     * Builds the device configuration screen for the Bluetooth device passed in the host activity's
     * intent, wiring every view, spinner adapter and input filter once, in onCreateView. The screen
     * opens on the password panel, and both the keyboard Done action and the check button there hand
     * control to callSendPassword. The device firmware version, read from an intent extra keyed by "ver"
     * plus the device address, drives two gates. Versions from 5.0.000 widen the input-mode choices.
     * Versions up to 3.8.100 skip the password panel and show an update panel instead. The version of
     * the bundled firmware asset is read so it can be shown beside the device's version.
     */
    /*
     * Класс конфигурации устройства.
     */

    /**
     * View references are filled in onCreateView and stay null until it runs, so no handler here
     * may touch them earlier.
     */
    public View rootView;
    public LinearLayout passwordLayout;
    public LinearLayout configLayout;
    public LinearLayout configRegistratorLayout;
    public TextView devVerText;
    public TextView appVerText;
    public LinearLayout needUpgradeMobileLayout;
    public TextView devVer2Text;
    public TextView appVer2Text;
    public LinearLayout updateLayout;
    public Button updateButton;
    public TextView updateOnlyByDesktopText;
    public Button updateAppButton;
    public Button continueButton;

    /**
     * Taken from the intent's "device" extra; its address also builds the key of the version
     * extra, so the intent must carry it.
     */
    public BluetoothDevice bluetoothDevice;

    /**
     * Holds the device version string from the intent when that extra exists and stays empty
     * otherwise.
     * Passed to CommandGetConfig.isConfigSupported with each opcode, so it takes part in deciding
     * which parameters are polled.
     * Passed only to the three isConfigSupported checks that take a model argument, the RS485 and
     * RS232 rows.
     */
    public String deviceModel = "";

    public String receivedData = "";
    public double scaleFactor = 0.34;
    public boolean passwordChecked = false;
    public boolean ownerNameChanged = false;
    public boolean registratorMode = false;
    public boolean settingsSaved = false;

    /**
     * Both filters are created in onCreateView and are applied ahead of a 15-character length
     * filter on the text fields.
     */
    public InputFilter latinNameFilter;
    public InputFilter extendedNameFilter;

    /**
     * Labels for rs232Mode2Spinner, the spinner bound to view id rs232_2_mode.
     * Parallel to deviceTypeCodes: the name at index i goes with the code at index i, for example
     * "MODBUS" at index 1 with code 1. Both arrays must keep the same length and order.
     * Listed in a fixed order, so the position of each entry in the array is significant.
     */
    public final String[] deviceTypeNames = new String[]{
            "JSON", "MODBUS", "DATACOLD 500", "DATACOLD 600", "Thermoking Cargo", "MAIRCOM", "TOUCHPRINT"
    };
    /**
     * Labels for rs232Mode1Spinner, bound to view id rs232_1_mode.
     */
    public final String[] protocolNames = new String[]{
            "\u0425\u041E\u0423", "MODBUS", "JSON", "MAIRCOM"
    };
    /**
     * Labels for rs485ModeSpinner, bound to view id rs485_mode.
     */
    public final String[] busNames = new String[]{
            "MODBUS", "MAIRCOM"
    };
    /**
     * Labels for canspeedSpinner.
     */
    public final String[] canSpeeds = new String[]{
            "250 \u043A\u0431/\u0441\u0435\u043A", "500 \u043A\u0431/\u0441\u0435\u043A", "1000 \u043A\u0431/\u0441\u0435\u043A"
    };
    /**
     * Labels for regPeriodSpinner; it has two entries, the same length as logIntervals below.
     */
    public final String[] logPeriodNames = new String[]{
            "1 \u043C\u0438\u043D", "5 \u043C\u0438\u043D"
    };
    /**
     * Has the same two-entry length as logPeriodNames.
     */
    public final int[] logIntervals = new int[]{
            60, 300
    };
    /**
     * Left non-final because onCreateView replaces it with the values 0 to 7 when the device
     * version is at least 5.0.000.
     * Shared by in1ModeSpinner and in2ModeSpinner, which both map positions 0 to 4 onto it.
     * Not final, and shared by in1ModeSpinner and in2ModeSpinner, so changing it changes both
     * lookups.
     */
    public int[] inModeValues = new int[]{
            0, 1, 2, 3, 4
    };
    /**
     * Labels for fullframePeriodSpinner, bound to view id period_fullframe.
     */
    public final String[] fullframePeriods = new String[]{
            "15 \u0441\u0435\u043A", "30 \u0441\u0435\u043A", "1 \u043C\u0438\u043D", "2 \u043C\u0438\u043D",
            "5 \u043C\u0438\u043D", "15 \u043C\u0438\u043D", "30 \u043C\u0438\u043D", "1 \u0447\u0430\u0441"
    };

    /**
     * Several field names differ from their view ids, for example cableLength2Edit is len2, cableLength3Edit is
     * len3 and crossSection4Edit is s4, so check the id in onCreateView before changing one.
     */
    public EditText btNameEdit;
    public EditText vrnEdit;
    public EditText ownerNameEdit;
    public EditText sensorName1Edit;
    public EditText sensorName2Edit;
    public EditText sensorName3Edit;
    public EditText sensorName4Edit;
    public EditText sensorName5Edit;
    public EditText sensorName6Edit;
    public EditText cableLength1Edit;
    public EditText cableLength2Edit;
    public EditText cableLength3Edit;
    public EditText cableLength4Edit;
    public EditText cableLength5Edit;
    public EditText cableLength6Edit;
    public EditText crossSection1Edit;
    public EditText crossSection2Edit;
    public EditText crossSection3Edit;
    public EditText crossSection4Edit;
    public EditText crossSection5Edit;
    public EditText crossSection6Edit;
    public CheckBox sensor1Check;
    public CheckBox sensor2Check;
    public CheckBox sensor3Check;
    public CheckBox sensor4Check;
    public CheckBox sensor5Check;
    public CheckBox sensor6Check;
    public CheckBox manageHouCheck;
    public CheckBox sendOnlyRegTempCheck;
    /**
     * As with the text fields, names and ids differ: periodSpinner is period, rs485ModeSpinner is
     * rs485_mode and zone2Spinner is zone2.
     */
    public Spinner reftypeSpinner;
    public Spinner periodSpinner;
    public Spinner rs485ModeSpinner;
    public Spinner rs232Mode1Spinner;
    public Spinner rs232Mode2Spinner;
    public Spinner canspeedSpinner;
    public Spinner rs485SpeedSpinner;
    public Spinner regPeriodSpinner;
    public Spinner in1ModeSpinner;
    public Spinner in2ModeSpinner;
    public Spinner fullframePeriodSpinner;
    public Spinner zone1Spinner;
    public Spinner zone2Spinner;
    public Spinner zone3Spinner;
    public Spinner zone4Spinner;
    public Spinner zone5Spinner;
    public Spinner zone6Spinner;

    /**
     * Set only on the path for older device versions, from ExchangeThread.getDevPSW; it stays null
     * otherwise.
     * Holds the password after trimming and comma replacement. It is passed again to the firmware
     * command in startFirmwareUpdate.
     */
    public String devPassword;

    public int fullframePeriodEvents = 0;
    public int in2ModeEvents = 0;
    public int retryCount = 0;

    /**
     * Read from the bundled firmware asset in onCreateView; it stays empty if the asset can't be
     * read or has no terminating zero within 100 bytes.
     */
    public String currentVersion = "";

    /**
     * Steps run in a fixed order: inflate, build the filters, set the initial panel visibility,
     * bind the buttons, then fill the spinners. The version gate that may replace doorStateNames
     * comes next, then the input-mode adapters that read it, then the text fields, the firmware
     * version read and the final gate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle bundle) {
        // Inflated without attaching to the container, because the fragment framework adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_configurator, root, false);

        // Per the InputFilter contract, returning an empty string drops the whole inserted chunk
        // and returning null accepts it unchanged. One rejected character therefore discards a
        // whole paste, not just that character.
        latinNameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The check covers only the inserted range from start to end; text already in the field
                // is never re-checked.
                for (int index = start; index < end; index++) {
                    if (!callIsLatinNameChar(source.charAt(index))) return "";
                }
                // Reached only when every inserted character passed callIsLatinNameChar.
                return null;
            }
        };
        // Same all-or-nothing rule as latinNameFilter, but each inserted character is tested with
        // callIsExtendedNameChar.
        extendedNameFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int index = start; index < end; index++) {
                    if (!callIsExtendedNameChar(source.charAt(index)))
                        return "";
                }
                return null;
            }
        };

        // The device's address is used unguarded further down, so this extra is a precondition of
        // the screen.
        bluetoothDevice = getActivity().getIntent().getParcelableExtra("device");

        // The password panel starts visible and both config layouts start gone, so the user always
        // sees the password step first unless the old-version gate below hides it.
        passwordLayout = rootView.findViewById(R.id.llPassword);
        passwordLayout.setVisibility(View.VISIBLE);
        configLayout = rootView.findViewById(R.id.llConfig);
        configLayout.setVisibility(View.GONE);
        configRegistratorLayout = rootView.findViewById(R.id.llConfigRegistrator);
        configRegistratorLayout.setVisibility(View.GONE);

        devVerText = rootView.findViewById(R.id.devVer);
        appVerText = rootView.findViewById(R.id.appVer);

        needUpgradeMobileLayout = rootView.findViewById(R.id.llNeedUpgradeMobile);
        devVer2Text = rootView.findViewById(R.id.devVer2);
        appVer2Text = rootView.findViewById(R.id.appVer2);

        ((EditText) rootView.findViewById(R.id.psw)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is consumed here; returning false for other actions lets
                // the editor apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    callSendPassword(ConfiguratorFragment.this);
                    return true;
                }
                return false;
            }
        });

        // The button and the keyboard Done action both call callSendPassword, so the two ways of
        // submitting the password behave the same.
        rootView.findViewById(R.id.checkPsw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callSendPassword(ConfiguratorFragment.this);
            }
        });

        updateLayout = rootView.findViewById(R.id.llUpdateBtn);
        updateButton = rootView.findViewById(R.id.update);
        // Shown only by the final version gate, for device versions from 5.0.001 that also passed
        // the first gate.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reftype comes from the fragment's device through getBluetoothDevice at the
                // time of the click, not from a value cached earlier.
                callStartFirmwareUpdate(ConfiguratorFragment.this, getReftype(getBluetoothDevice(ConfiguratorFragment.this)));
            }
        });
        updateOnlyByDesktopText = rootView.findViewById(R.id.updateOnlyByDesktop);
        updateAppButton = rootView.findViewById(R.id.update2);
        updateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a VIEW intent on the app's market listing. FLAG_ACTIVITY_NEW_TASK makes
                // the store app start in its own task.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=ru.synotor.mobile"));
                startActivity(intent);
            }
        });
        continueButton = rootView.findViewById(R.id.cont);
        // Dismisses the update panel and carries on with configuration.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden before callPollDevice runs, so whatever callPollDevice
                // shows is not covered by it.
                getUpdateLayout(ConfiguratorFragment.this).setVisibility(View.GONE);
                callPollDevice(ConfiguratorFragment.this);
            }
        });

        ((IconicsImageView) rootView.findViewById(R.id.reftype_img)).setIcon(ParamsAdapter.getIcon("REFTYPE"));
        reftypeSpinner = rootView.findViewById(R.id.reftype);
        // Every spinner below follows the same pattern: find the view, build an ArrayAdapter over
        // a label array with the shared item layout, set the platform dropdown layout, then attach
        // it.
        ArrayAdapter reftypeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, getReftypeNames(getActivity()));
        reftypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reftypeSpinner.setAdapter(reftypeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.period_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.ACTUALITY.toString()));
        periodSpinner = rootView.findViewById(R.id.period);
        // The spinner named periodSpinner is bound to view id period and filled from
        // pollIntervalNames, not from doorStateNames.
        ArrayAdapter periodSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, pollIntervalNames);
        periodSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner.setAdapter(periodSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs485_img)).setIcon("cmd-settings");
        rs485ModeSpinner = rootView.findViewById(R.id.rs485_mode);
        ArrayAdapter rs485ModeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, busNames);
        rs485ModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rs485ModeSpinner.setAdapter(rs485ModeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs232_1_img)).setIcon("cmd-settings");
        rs232Mode1Spinner = rootView.findViewById(R.id.rs232_1_mode);
        ArrayAdapter rs232Mode1SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, protocolNames);
        rs232Mode1SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rs232Mode1Spinner.setAdapter(rs232Mode1SpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs232_2_img)).setIcon("cmd-settings");
        rs232Mode2Spinner = rootView.findViewById(R.id.rs232_2_mode);
        ArrayAdapter rs232Mode2SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, deviceTypeNames);
        rs232Mode2SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rs232Mode2Spinner.setAdapter(rs232Mode2SpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.canspeed_img)).setIcon("cmd-speedometer");
        canspeedSpinner = rootView.findViewById(R.id.canspeed);
        ArrayAdapter canspeedSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, canSpeeds);
        canspeedSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        canspeedSpinner.setAdapter(canspeedSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs485speed_img)).setIcon("cmd-speedometer");
        rs485SpeedSpinner = rootView.findViewById(R.id.rs485speed);
        ArrayAdapter rs485SpeedSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, baudNames);
        rs485SpeedSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rs485SpeedSpinner.setAdapter(rs485SpeedSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.period_reg_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.ACTUALITY.toString()));
        regPeriodSpinner = rootView.findViewById(R.id.period_reg);
        ArrayAdapter regPeriodSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, logPeriodNames);
        regPeriodSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        regPeriodSpinner.setAdapter(regPeriodSpinnerAdapter);
        // This gate must run before in1ModeSpinner and in2ModeSpinner build their adapters,
        // because they read doorStateNames when they are created. Moving it lower would leave them
        // with the old labels.
        if (getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()) != null) {
            deviceModel = getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress());
            // The version and the threshold are split on literal dots, because split takes a
            // regex. The sign of compareVersions is treated as an ordering. For example "5.0.000"
            // against itself gives 0, which passes the >= 0 test below.
            int result = compareVersions(deviceModel.split("\\."), "5.0.000".split("\\."));
            if (result >= 0) {
                // Replaces the labels with eight entries, matching the widened inModeValues set
                // below.
                doorStateNames = new String[] {
                        "\u0411\u0435\u0437 \u0438\u0437\u043C\u0435\u043D\u0435\u043D\u0438\u0439",
                        "\u0414\u0430\u0442\u0447\u0438\u043A \u0434\u0432\u0435\u0440\u0438 1 (\u043D\u043E\u0440\u043C. \u0437\u0430\u043C\u043A\u043D\u0443\u0442)",
                        "\u0414\u0430\u0442\u0447\u0438\u043A \u0434\u0432\u0435\u0440\u0438 2 (\u043D\u043E\u0440\u043C. \u0437\u0430\u043C\u043A\u043D\u0443\u0442)",
                        "\u0414\u0430\u0442\u0447\u0438\u043A \u0434\u0432\u0435\u0440\u0438 3 (\u043D\u043E\u0440\u043C. \u0437\u0430\u043C\u043A\u043D\u0443\u0442)",
                        "\u0417\u0430\u0436\u0438\u0433\u0430\u043D\u0438\u0435",
                        "\u0414\u0430\u0442\u0447\u0438\u043A \u0434\u0432\u0435\u0440\u0438 1 (\u043D\u043E\u0440\u043C. \u0440\u0430\u0437\u043E\u043C\u043A\u043D\u0443\u0442)",
                        "\u0414\u0430\u0442\u0447\u0438\u043A \u0434\u0432\u0435\u0440\u0438 2 (\u043D\u043E\u0440\u043C. \u0440\u0430\u0437\u043E\u043C\u043A\u043D\u0443\u0442)",
                        "\u0414\u0430\u0442\u0447\u0438\u043A \u0434\u0432\u0435\u0440\u0438 3 (\u043D\u043E\u0440\u043C. \u0440\u0430\u0437\u043E\u043C\u043A\u043D\u0443\u0442)"
                };
                // Eight values, 0 to 7, one for each of the eight labels above.
                inModeValues = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
            }
        }
        ((IconicsImageView) rootView.findViewById(R.id.in1mode_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.IN1.toString()));
        // Built after the version gate, so for devices from 5.0.000 it shows the eight-entry label
        // set.
        in1ModeSpinner = rootView.findViewById(R.id.in1mode);
        ArrayAdapter in1ModeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, doorStateNames);
        in1ModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        in1ModeSpinner.setAdapter(in1ModeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.in2mode_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.IN2.toString()));
        in2ModeSpinner = rootView.findViewById(R.id.in2mode);
        ArrayAdapter in2ModeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, doorStateNames);
        in2ModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        in2ModeSpinner.setAdapter(in2ModeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.period_fullframe_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.ACTUALITY.toString()));
        fullframePeriodSpinner = rootView.findViewById(R.id.period_fullframe);
        ArrayAdapter fullframePeriodSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, fullframePeriods);
        fullframePeriodSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fullframePeriodSpinner.setAdapter(fullframePeriodSpinnerAdapter);
        // The six zone spinners share one label array but each gets its own adapter instance.
        final String[] zoneNames = new String[]{
                "1", "2", "3"
        };
        zone1Spinner = rootView.findViewById(R.id.zone1);
        ArrayAdapter zone1SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, zoneNames);
        zone1SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone1Spinner.setAdapter(zone1SpinnerAdapter);
        zone2Spinner = rootView.findViewById(R.id.zone2);
        ArrayAdapter zone2SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, zoneNames);
        zone2SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone2Spinner.setAdapter(zone2SpinnerAdapter);
        zone3Spinner = rootView.findViewById(R.id.zone3);
        ArrayAdapter zone3SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, zoneNames);
        zone3SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone3Spinner.setAdapter(zone3SpinnerAdapter);
        zone4Spinner = rootView.findViewById(R.id.zone4);
        ArrayAdapter zone4SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, zoneNames);
        zone4SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone4Spinner.setAdapter(zone4SpinnerAdapter);
        zone5Spinner = rootView.findViewById(R.id.zone5);
        ArrayAdapter zone5SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, zoneNames);
        zone5SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone5Spinner.setAdapter(zone5SpinnerAdapter);
        zone6Spinner = rootView.findViewById(R.id.zone6);
        ArrayAdapter zone6SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, zoneNames);
        zone6SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zone6Spinner.setAdapter(zone6SpinnerAdapter);
        sensorName1Edit = rootView.findViewById(R.id.name1);
        sensorName2Edit = rootView.findViewById(R.id.name2);
        sensorName3Edit = rootView.findViewById(R.id.name3);
        sensorName4Edit = rootView.findViewById(R.id.name4);
        sensorName5Edit = rootView.findViewById(R.id.name5);
        sensorName6Edit = rootView.findViewById(R.id.name6);
        cableLength1Edit = rootView.findViewById(R.id.len1);
        cableLength2Edit = rootView.findViewById(R.id.len2);
        cableLength3Edit = rootView.findViewById(R.id.len3);
        cableLength4Edit = rootView.findViewById(R.id.len4);
        cableLength5Edit = rootView.findViewById(R.id.len5);
        cableLength6Edit = rootView.findViewById(R.id.len6);
        crossSection1Edit = rootView.findViewById(R.id.s1);
        crossSection2Edit = rootView.findViewById(R.id.s2);
        crossSection3Edit = rootView.findViewById(R.id.s3);
        crossSection4Edit = rootView.findViewById(R.id.s4);
        crossSection5Edit = rootView.findViewById(R.id.s5);
        crossSection6Edit = rootView.findViewById(R.id.s6);
        sensor1Check = rootView.findViewById(R.id.cb1);
        sensor2Check = rootView.findViewById(R.id.cb2);
        sensor3Check = rootView.findViewById(R.id.cb3);
        sensor4Check = rootView.findViewById(R.id.cb4);
        sensor5Check = rootView.findViewById(R.id.cb5);
        sensor6Check = rootView.findViewById(R.id.cb6);
        manageHouCheck = rootView.findViewById(R.id.cb_manage_hou);
        sendOnlyRegTempCheck = rootView.findViewById(R.id.cb_sendonlyregtemp);
        // Created once here and kept for later operations on this screen.
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the back key can't dismiss it while an operation is running.
        progressDialog.setCancelable(false);
        ((IconicsImageView) rootView.findViewById(R.id.btname_img)).setIcon("cmd-bluetooth");
        btNameEdit = rootView.findViewById(R.id.btname);
        ((IconicsImageView) rootView.findViewById(R.id.vrn_img)).setIcon("cmd-information-outline");
        vrnEdit = rootView.findViewById(R.id.vrn);
        ((IconicsImageView) rootView.findViewById(R.id.owner_name_img)).setIcon("cmd-account-card-details");
        ownerNameEdit = rootView.findViewById(R.id.owner_name);

        // Passing an array to setFilters replaces any filters set in the layout, so each field
        // ends up with exactly the filters listed here.
        InputFilter.LengthFilter passwordLengthFilter = new InputFilter.LengthFilter(32);
        InputFilter.LengthFilter default15LengthFilter = new InputFilter.LengthFilter(15);
        ((EditText) rootView.findViewById(R.id.psw)).setFilters(new InputFilter[]{passwordLengthFilter});
        // The character filter runs before the length filter, so rejected input never counts
        // toward the 15-character limit.
        btNameEdit.setFilters(new InputFilter[]{latinNameFilter, default15LengthFilter});
        vrnEdit.setFilters(new InputFilter[]{latinNameFilter, default15LengthFilter});
        // The owner name and the six channel name fields use extendedNameFilter instead of
        // latinNameFilter.
        ownerNameEdit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        sensorName1Edit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        sensorName2Edit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        sensorName3Edit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        sensorName4Edit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        sensorName5Edit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        sensorName6Edit.setFilters(new InputFilter[]{extendedNameFilter, default15LengthFilter});
        // With sign disabled and decimal enabled, the twelve len and coefficient fields accept
        // digits and a decimal point but no minus sign. The single listener instance is shared by
        // all of them.
        DigitsKeyListener digitsKeyListener = new DigitsKeyListener(false, true);
        cableLength1Edit.setKeyListener(digitsKeyListener);
        cableLength2Edit.setKeyListener(digitsKeyListener);
        cableLength3Edit.setKeyListener(digitsKeyListener);
        cableLength4Edit.setKeyListener(digitsKeyListener);
        cableLength5Edit.setKeyListener(digitsKeyListener);
        cableLength6Edit.setKeyListener(digitsKeyListener);
        crossSection1Edit.setKeyListener(digitsKeyListener);
        crossSection2Edit.setKeyListener(digitsKeyListener);
        crossSection3Edit.setKeyListener(digitsKeyListener);
        crossSection4Edit.setKeyListener(digitsKeyListener);
        crossSection5Edit.setKeyListener(digitsKeyListener);
        crossSection6Edit.setKeyListener(digitsKeyListener);

        // The bundled firmware starts with a zero-terminated version string
        InputStream is = null;
        // Any failure while opening or reading the asset is swallowed, leaving currentVersion
        // empty so the screen still builds.
        try {
            is = getActivity().getAssets().open("encrypt_firmware_0.bin");
            // Starts empty and grows by one byte per character read, so only the bytes before the
            // terminator are kept.
            byte[] newArray = new byte[0];
            // The loop reads at most 100 bytes. If no zero byte appears in that span, the loop
            // ends without assigning currentVersion.
            for (int index = 0; index < 100; index++) {
                int b = is.read();
                // The first zero byte ends the string. For example the bytes '4', '.', '2', 0 make
                // "4.2", decoded as CP1251.
                if (b == 0) {
                    currentVersion = new String(newArray, Charset.forName("CP1251"));
                    break;
                }
                // Arrays.copyOf returns a new array one element longer, and the byte just read
                // goes into the last slot.
                newArray = Arrays.copyOf(newArray, newArray.length + 1);
                newArray[newArray.length - 1] = (byte) b;
            }

        } catch (Exception e) {
            // ignored
        } finally {
            // Runs whether the read succeeded or threw; a failure while closing is also ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        // Without a version extra this whole block is skipped and the password panel stays up.
        if (getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()) != null) {
            int result = compareVersions(getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()).split("\\."), "3.8.100".split("\\."));
            // Device versions up to 3.8.100 replace the password step with the update panel,
            // showing the device version beside the bundled firmware version read above.
            if (result <= 0) {
                passwordLayout.setVisibility(View.GONE);

                devVerText.setText(getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()));
                appVerText.setText(currentVersion);

                // The stored device password is fetched here because this path never goes through
                // the password panel.
                devPassword = ExchangeThread.getDevPSW(getActivity(), bluetoothDevice);
                updateLayout.setVisibility(View.VISIBLE);
                // Below 5.0.001 the update button is hidden and only the info text shows. From
                // 5.0.001 the button shows and the text is hidden, so exactly one of the two is
                // visible.
                if (compareVersions(getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()).split("\\."), "5.0.001".split("\\.")) < 0) {
                    updateButton.setVisibility(View.GONE);
                    updateOnlyByDesktopText.setVisibility(View.VISIBLE);

                } else {
                    updateButton.setVisibility(View.VISIBLE);
                    updateOnlyByDesktopText.setVisibility(View.GONE);
                }
            }
        }

        // Returns the fully wired view. All field references set above stay valid only while this
        // view is alive.
        return rootView;
    }

    /*
     * Holds the state of a device configuration form. Each spinner selection is looked up by position
     * in a fixed option table and stored in an int field. A matching flag is set once the stored value
     * first differs and stays set, and the first selection event counted by each counter is dropped.
     * After a handled selection or a page switch, updateFab is called. Static helpers check characters
     * allowed in names, and getParameterLabel turns numeric parameter codes into the Russian phrases
     * used in messages.
     */
    /*
     * Listens both for command completion and for item selection on every spinner of the form, which
     * onItemSelected tells apart by comparing the parent with each spinner field.
     */

    /**
     * Event counters start at 0, so the first increment yields 1 and that event is ignored.
     * reftypeSpinner, periodSpinner, rs485ModeSpinner, rs232Mode1Spinner and rs232Mode2Spinner all share
     * reftypeEvents, so only one event across those five is skipped.
     */
    public int zone5Events = 0, reftypeEvents = 0, canSpeedEvents = 0;
    /**
     * Change flag for the regPeriodSpinner value regPeriod.
     */
    public boolean regPeriodChanged = false;

    /**
     * Receive progress is ignored by this form.
     */
    @Override
    public void OnRcvProgress(int cur, int maxim) {
    }

    /**
     * Shows the registrator settings only for a registrator device.
     */
    public void setIsRegistrator(boolean registrator) {
        // isRegistrator is stored even when the layout is still null, so the rs232Mode2Spinner
        // restriction applies before the view exists.
        isRegistrator = registrator;
        if (null == configRegistratorLayout) {
            return;
        }
        if (isRegistrator) {
            configRegistratorLayout.setVisibility(View.VISIBLE);
        } else {
            configRegistratorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View itemSelected, int position, long id) {
        if (parent == reftypeSpinner) {
            final List<ReftypeItem> items = getAvailableReftypes(getActivity());
            if (++reftypeEvents <= 1) { // skip the first selection event
                return;
            }
            // SUPERSNOW / SUPERCOOL types are kept as they are
            if (reftypeId != REFTYPE_SUPERSNOW && reftypeId != REFTYPE_SUPERCOOL) {
                // The flag is raised only on a real difference. If reftypeId is 3 and the chosen
                // item's id is 3, nothing is flagged.
                if (!reftypeChanged && reftypeId != items.get(position).id) {
                    reftypeChanged = true;
                }
                reftypeId = items.get(position).id;
            }
            updateVisibility();
        }
        if (parent == periodSpinner) {
            if (++reftypeEvents <= 1) { // skip the first selection event
                return;
            }
            // Example: position 2 gives intervalOptions[2] = 60, and periodChanged is set if the
            // stored value was not 60.
            if (!periodChanged && period != intervalOptions[position]) {
                periodChanged = true;
            }
            period = intervalOptions[position];
        }
        if (parent == rs485ModeSpinner) {
            if (++reftypeEvents <= 1) { // skip the first selection event
                return;
            }
            // rs485ModeSpinner can only produce 0 or 1 from busCodes.
            if (!rs485ModeChanged && rs485Mode != busCodes[position]) {
                rs485ModeChanged = true;
            }
            rs485Mode = busCodes[position];
        }
        if (parent == rs232Mode1Spinner) {
            if (++reftypeEvents <= 1) {
                return;
            }
            if (!rs232Mode1Changed && rs232Mode1 != deviceModeCodes[position]) {
                rs232Mode1Changed = true;
            }
            rs232Mode1 = deviceModeCodes[position];
        }
        if (parent == rs232Mode2Spinner) {
            if (++reftypeEvents <= 1) { // skip the first selection event
                return;
            }
            // Codes 2, 3 and 6 are refused while isRegistrator is true. The current rs232Mode2 is
            // found in the table and re-selected, and returning here skips updateFab.
            if (isRegistrator && ( deviceTypeCodes[position] == 2 || deviceTypeCodes[position] == 3 || deviceTypeCodes[position] == 6)) {
                // restore the old item: DATACOLD / TOUCHPRINT are not allowed for a registrator
                for (int i=0; i<deviceTypeCodes.length; i++) {
                    if (deviceTypeCodes[i] == rs232Mode2) {
                        rs232Mode2Spinner.setSelection(i);
                        break;
                    }
                }
                // The flag stays as an earlier accepted choice set it.
                Toast.makeText(
                        getActivity(),
                        "Для регистратора нельзя использовать "
                                + (deviceTypeCodes[position] == 6 ? "TOUCHPRINT" : "DATACOLD"),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // Reached only for allowed codes or when not a registrator.
            if (!rs232Mode2Changed && rs232Mode2 != deviceTypeCodes[position]) {
                rs232Mode2Changed = true;
            }
            rs232Mode2 = deviceTypeCodes[position];
        }
        if (parent == canspeedSpinner) {
            if (++canSpeedEvents <= 1) { // skip the first selection event
                return;
            }
            if (!canSpeedValueChanged && canSpeedValue != canSpeedOptions[position]) {
                canSpeedValueChanged = true;
            }
            // Example: position 1 stores 500.
            canSpeedValue = canSpeedOptions[position];
        }
        if (parent == rs485SpeedSpinner) {
            if (++rs485SpeedEvents <= 1) { // skip the first selection event
                return;
            }
            if (!rs485SpeedChanged && rs485Speed != baudRateOptions[position]) {
                rs485SpeedChanged = true;
            }
            // Example: position 6 stores 9600.
            rs485Speed = baudRateOptions[position];
        }
        if (parent == fullframePeriodSpinner) {
            if (++fullframePeriodEvents <= 1) { // skip the first selection event
                return;
            }
            // fullframePeriodSpinner writes fullframePeriod and marks fullframePeriodChanged.
            if (!fullframePeriodChanged && fullframePeriod != fullframePeriodOptions[position]) {
                fullframePeriodChanged = true;
            }
            fullframePeriod = fullframePeriodOptions[position];
        }
        if (parent == regPeriodSpinner) {
            if (++regPeriodEvents <= 1) { // skip the first selection event
                return;
            }
            if (!regPeriodChanged && regPeriod != logIntervals[position]) {
                regPeriodChanged = true;
            }
            regPeriod = logIntervals[position];
            // Choosing 60 shows a short warning that data is kept for only about two months. This
            // needs the host activity to be a DeviceActivity with a pager.
            if (regPeriod == 60) {
                Snackbar.make(((DeviceActivity) getActivity()).pager,
                        "Выбранный период регистрации позволяет хранить данные только в пределах 2х месяцев!",
                        Snackbar.LENGTH_SHORT).show();
            }
        }
        if (parent == in1ModeSpinner) {
            if (++in1ModeEvents <= 1) { // skip the first selection event
                return;
            }
            if (!in1ModeChanged && in1ModeValue != inModeValues[position]) {
                in1ModeChanged = true;
            }
            // Stores inModeValues[position], which equals the position itself, 0 to 4.
            in1ModeValue = inModeValues[position];
        }
        if (parent == in2ModeSpinner) {
            if (++in2ModeEvents <= 1) { // skip the first selection event
                return;
            }
            if (!in2ModeChanged && in2ModeValue != inModeValues[position]) {
                in2ModeChanged = true;
            }
            in2ModeValue = inModeValues[position];
        }
        if (parent == zone1Spinner) {
            if (++zone1Events <= 1) { // skip the first selection event
                return;
            }
            // spinner positions are zero-based, sensor numbers start at 1
            if (!zone1Changed && zone1 != position + 1) {
                zone1Changed = true;
            }
            zone1 = position + 1;
        }
        if (parent == zone2Spinner) {
            if (++zone2Events <= 1) { // skip the first selection event
                return;
            }
            if (!zone2Changed && zone2 != position + 1) {
                zone2Changed = true;
            }
            zone2 = position + 1;
        }
        if (parent == zone3Spinner) {
            if (++zone3Events <= 1) { // skip the first selection event
                return;
            }
            if (!zone3Changed && zone3 != position + 1) {
                zone3Changed = true;
            }
            zone3 = position + 1;
        }
        if (parent == zone4Spinner) {
            if (++zone4Events <= 1) { // skip the first selection event
                return;
            }
            if (!zone4Changed && zone4 != position + 1) {
                zone4Changed = true;
            }
            zone4 = position + 1;
        }
        if (parent == zone5Spinner) {
            if (++zone5Events <= 1) { // skip the first selection event
                return;
            }
            if (!zone5Changed && zone5 != position + 1) {
                zone5Changed = true;
            }
            zone5 = position + 1;
        }
        if (parent == zone6Spinner) {
            if (++zone6Events <= 1) { // skip the first selection event
                return;
            }
            if (!zone6Changed && zone6 != position + 1) {
                zone6Changed = true;
            }
            zone6 = position + 1;
        }
        // Runs for every event that no branch returned from early, including parents that match no
        // spinner.
        updateFab();
    }

    /**
     * Once set, the dual-connection snackbar is not shown again by this fragment instance.
     */
    public boolean pairSnackbarShown = false;

    @Override
    public void onPageSelected() {
        // Both devices come from the hosting activity's intent extras. The snackbar appears only
        // when both are present.
        BluetoothDevice dev1 = getActivity().getIntent().getParcelableExtra("device");
        BluetoothDevice dev2 = getActivity().getIntent().getParcelableExtra("second_device");
        if (dev1 != null && dev2 != null && !pairSnackbarShown) {
            // substring(3) drops the "iQF" prefix; a name unknown or without it is left out, as in the title.
            Snackbar.make(((DeviceActivity) getActivity()).pager,
                    "При двойном подключении конфигурируется только основное устройство: " + (dev1.getName() != null && dev1.getName().length() > 3 ? dev1.getName().substring(3) : ""),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("Понятно", new View.OnClickListener() {
                        // The action does nothing itself. Clicking it only dismisses the
                        // indefinite snackbar, since Snackbar hides when its action is clicked.
                        @Override
                        public void onClick(View v) {
                        }
                    })
                    .show();
            pairSnackbarShown = true;
        }
        updateFab();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Accepts ASCII letters, digits, space and underscore. For example, '-' (45) falls in no range
     * and returns false.
     */
    public static boolean isLatinNameChar(int key) {
        if (('A' <= key && key <= 'Z') || ('a' <= key && key <= 'z')) {
            return true;
        }
        if ('0' <= key && key <= '9') {
            return true;
        }
        if (' ' == key) {
            return true;
        }
        if ('_' == key) {
            return true;
        }
        return false;
    }

    public static boolean isExtendedNameChar(int key) {
        if (('A' <= key && key <= 'Z') || ('a' <= key && key <= 'z')) {
            return true;
        }
        if ('0' <= key && key <= '9') {
            return true;
        }
        // The ranges run from U+0410 to U+042F and from U+0430 to U+044F, so Ё and ё, at U+0401
        // and U+0451, are rejected.
        if (('А' <= key && key <= 'Я') || ('а' <= key && key <= 'я')) { // Cyrillic letters
            return true;
        }
        if (' ' == key) {
            return true;
        }
        if ('_' == key) {
            return true;
        }
        return false;
    }

    /**
     * Returns a Russian phrase in the genitive case for each known parameter code, and "?" for any
     * other code, so callers always get a non-null label.
     */
    public final String getParameterLabel(int paramcode) {
        switch (paramcode) {
            case 66:
                return "режима работы RS232";
            case 54:
                return "привязки цифр. вх. 1";
            case 55:
                return "привязки цифр. вх. 2";
            case 11:
                return "имени устройства по Bluetooth";
            case 15:
                return "гос.номера транспортного средства";
            case 60:
                return "компании";
            case 61:
                return "возможность управления ХОУ";
            case 0:
                return "версии метаданных";
            case 1:
                return "типа ХОУ";
            case 5:
                return "периодичности опорного кадра";
            case 3:
                return "периода регистрации данных";
            case 4:
                return "периодичности опроса";
            case 6:
                return "скорости CAN шины";
            case 22:
                return "имени датчика 1";
            case 23:
                return "имени датчика 2";
            case 24:
                return "имени датчика 3";
            case 25:
                return "имени датчика 4";
            case 26:
                return "имени датчика 5";
            case 27:
                return "имени датчика 6";
            case 34:
                return "длины кабеля датчика 1";
            case 35:
                return "длины кабеля датчика 2";
            case 36:
                return "длины кабеля датчика 3";
            case 37:
                return "длины кабеля датчика 4";
            case 38:
                return "длины кабеля датчика 5";
            case 39:
                return "длины кабеля датчика 6";
            case 40:
                return "сечения кабеля датчика 1";
            case 41:
                return "сечения кабеля датчика 2";
            case 42:
                return "сечения кабеля датчика 3";
            case 43:
                return "сечения кабеля датчика 4";
            case 44:
                return "сечения кабеля датчика 5";
            case 45:
                return "сечения кабеля датчика 6";
            case 33:
                return "привязок датчиков к зонам";
            case 69:
                return "отправть только зарегистрированные температуры";
            default:
                return "?";
        }
    }

}
