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

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synotor.mobile.App;
import ru.synotor.mobile.R;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * The two interfaces make the instance a receiver of CommandProcessor completion callbacks and of
 * AdapterView item-selection callbacks. All state is kept in public instance fields, so the static
 * bridges below can reach it through a fragment reference.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener,
        AdapterView.OnItemSelectedListener {

    // элемент списка типов рефрижераторов: код и строковый ресурс с названием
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
    /**
     * Also reachable through the static getProgressDialog and setProgressDialog, so code outside
     * the instance can read or replace the dialog.
     */
    public ProgressDialog progressDialog;
    public Spinner optionSpinner16;
    public TextView valueText4;
    public View rootView;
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
    public String responseText = "";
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
    public final String[] protocolNames = {"JSON", "MODBUS", "DATACOLD 500", "DATACOLD 600", "Thermoking Cargo", "MAIRCOM",
            "TOUCHPRINT"};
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
    public final String[] periodNames = {"15 \u0441\u0435\u043a", "30 \u0441\u0435\u043a", "1 \u043c\u0438\u043d",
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
    public final String[] baudRateNames = {"110 \u043a\u0431/\u0441\u0435\u043a", "300 \u043a\u0431/\u0441\u0435\u043a",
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
    public String[] inputModeNames = {"\u0411\u0435\u0437 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439",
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
    public static boolean setOptionFlag14(ConfiguratorFragment fragment, boolean value) {
        fragment.optionFlag14 = value;
        return value;
    }

    /**
     * Returns the current reference, which is null if the widget has not been assigned yet.
     */
    public static EditText getNumberEdit4(ConfiguratorFragment fragment) {
        return fragment.numberEdit4;
    }

    public static Spinner getOptionSpinner4(ConfiguratorFragment fragment) {
        return fragment.optionSpinner4;
    }

    public static EditText getTextEdit3(ConfiguratorFragment fragment) {
        return fragment.textEdit3;
    }

    /**
     * Reads the change flag paired with numberEdit4 and numberValue4.
     */
    public static boolean isNumberChanged4(ConfiguratorFragment fragment) {
        return fragment.numberChanged4;
    }

    public static Spinner getOptionSpinner5(ConfiguratorFragment fragment) {
        return fragment.optionSpinner5;
    }

    public static String getTextValue3(ConfiguratorFragment fragment) {
        return fragment.textValue3;
    }

    /**
     * Stores the flag and returns it, so a caller can set it and test it in one expression.
     */
    public static boolean setNumberChanged4(ConfiguratorFragment fragment, boolean value) {
        fragment.numberChanged4 = value;
        return value;
    }

    public static Spinner getOptionSpinner6(ConfiguratorFragment fragment) {
        return fragment.optionSpinner6;
    }

    /**
     * Returns the same String it stored, which may be null if the caller passes null.
     */
    public static String setTextValue3(ConfiguratorFragment fragment, String value) {
        fragment.textValue3 = value;
        return value;
    }

    public static double getNumberValue4(ConfiguratorFragment fragment) {
        return fragment.numberValue4;
    }

    /**
     * modeFlag1 to 4 can only be set through these bridges; no static getter exists for them.
     */
    public static boolean setModeFlag3(ConfiguratorFragment fragment, boolean value) {
        fragment.modeFlag3 = value;
        return value;
    }

    public static boolean isTextChanged3(ConfiguratorFragment fragment) {
        return fragment.textChanged3;
    }

    /**
     * Stores the double and returns it unchanged.
     */
    public static double setNumberValue4(ConfiguratorFragment fragment, double value) {
        fragment.numberValue4 = value;
        return value;
    }

    public static boolean setModeFlag4(ConfiguratorFragment fragment, boolean value) {
        fragment.modeFlag4 = value;
        return value;
    }

    public static boolean setTextChanged3(ConfiguratorFragment fragment, boolean value) {
        fragment.textChanged3 = value;
        return value;
    }

    public static EditText getNumberEdit5(ConfiguratorFragment fragment) {
        return fragment.numberEdit5;
    }

    public static CheckBox getOptionCheck7(ConfiguratorFragment fragment) {
        return fragment.optionCheck7;
    }

    public static EditText getTextEdit4(ConfiguratorFragment fragment) {
        return fragment.textEdit4;
    }

    public static boolean isNumberChanged5(ConfiguratorFragment fragment) {
        return fragment.numberChanged5;
    }

    /**
     * Only stepValue1 of the three step values is exposed statically.
     */
    public static int getStepValue1(ConfiguratorFragment fragment) {
        return fragment.stepValue1;
    }

    public static String getTextValue4(ConfiguratorFragment fragment) {
        return fragment.textValue4;
    }

    public static boolean setNumberChanged5(ConfiguratorFragment fragment, boolean value) {
        fragment.numberChanged5 = value;
        return value;
    }

    public static boolean setModeFlag1(ConfiguratorFragment fragment, boolean value) {
        fragment.modeFlag1 = value;
        return value;
    }

    public static String setTextValue4(ConfiguratorFragment fragment, String value) {
        fragment.textValue4 = value;
        return value;
    }

    public static double getNumberValue5(ConfiguratorFragment fragment) {
        return fragment.numberValue5;
    }

    public static boolean setModeFlag2(ConfiguratorFragment fragment, boolean value) {
        fragment.modeFlag2 = value;
        return value;
    }

    /**
     * Returns the fragment's device field, which getReftype can take as its argument.
     */
    public static BluetoothDevice getDevice(ConfiguratorFragment fragment) {
        return fragment.device;
    }

    public static double setNumberValue5(ConfiguratorFragment fragment, double value) {
        fragment.numberValue5 = value;
        return value;
    }

    public static int getExtraValue1(ConfiguratorFragment fragment) {
        return fragment.extraValue1;
    }

    public static boolean isTextChanged4(ConfiguratorFragment fragment) {
        return fragment.textChanged4;
    }

    /**
     * Forwards to the instance's updateState with no added work, giving static callers the same
     * entry point.
     */
    public static void callUpdateState(ConfiguratorFragment fragment) {
        fragment.updateState();
    }

    public static int getExtraValue2(ConfiguratorFragment fragment) {
        return fragment.extraValue2;
    }

    public static boolean setTextChanged4(ConfiguratorFragment fragment, boolean value) {
        fragment.textChanged4 = value;
        return value;
    }

    public static EditText getNumberEdit6(ConfiguratorFragment fragment) {
        return fragment.numberEdit6;
    }

    public static int getExtraValue3(ConfiguratorFragment fragment) {
        return fragment.extraValue3;
    }

    public static EditText getTextEdit5(ConfiguratorFragment fragment) {
        return fragment.textEdit5;
    }

    public static boolean isNumberChanged6(ConfiguratorFragment fragment) {
        return fragment.numberChanged6;
    }

    /**
     * Read-only bridge: paramValue2 has no static setter.
     */
    public static int getParamValue2(ConfiguratorFragment fragment) {
        return fragment.paramValue2;
    }

    public static String getTextValue5(ConfiguratorFragment fragment) {
        return fragment.textValue5;
    }

    public static boolean setNumberChanged6(ConfiguratorFragment fragment, boolean value) {
        fragment.numberChanged6 = value;
        return value;
    }

    public static int getParamValue7(ConfiguratorFragment fragment) {
        return fragment.paramValue7;
    }

    public static String setTextValue5(ConfiguratorFragment fragment, String value) {
        fragment.textValue5 = value;
        return value;
    }

    public static double getNumberValue6(ConfiguratorFragment fragment) {
        return fragment.numberValue6;
    }

    public static int getParamValue8(ConfiguratorFragment fragment) {
        return fragment.paramValue8;
    }

    public static boolean isTextChanged5(ConfiguratorFragment fragment) {
        return fragment.textChanged5;
    }

    public static double setNumberValue6(ConfiguratorFragment fragment, double value) {
        fragment.numberValue6 = value;
        return value;
    }

    public static boolean setTextChanged5(ConfiguratorFragment fragment, boolean value) {
        fragment.textChanged5 = value;
        return value;
    }

    public static EditText getNumberEdit7(ConfiguratorFragment fragment) {
        return fragment.numberEdit7;
    }

    public static EditText getTextEdit6(ConfiguratorFragment fragment) {
        return fragment.textEdit6;
    }

    public static boolean isNumberChanged7(ConfiguratorFragment fragment) {
        return fragment.numberChanged7;
    }

    public static String getTextValue6(ConfiguratorFragment fragment) {
        return fragment.textValue6;
    }

    public static boolean setNumberChanged7(ConfiguratorFragment fragment, boolean value) {
        fragment.numberChanged7 = value;
        return value;
    }

    public static String setTextValue6(ConfiguratorFragment fragment, String value) {
        fragment.textValue6 = value;
        return value;
    }

    public static double getNumberValue7(ConfiguratorFragment fragment) {
        return fragment.numberValue7;
    }

    public static boolean isTextChanged6(ConfiguratorFragment fragment) {
        return fragment.textChanged6;
    }

    public static double setNumberValue7(ConfiguratorFragment fragment, double value) {
        fragment.numberValue7 = value;
        return value;
    }

    public static boolean setTextChanged6(ConfiguratorFragment fragment, boolean value) {
        fragment.textChanged6 = value;
        return value;
    }

    public static EditText getNumberEdit8(ConfiguratorFragment fragment) {
        return fragment.numberEdit8;
    }

    public static EditText getTextEdit7(ConfiguratorFragment fragment) {
        return fragment.textEdit7;
    }

    public static boolean isNumberChanged8(ConfiguratorFragment fragment) {
        return fragment.numberChanged8;
    }

    public static String getTextValue7(ConfiguratorFragment fragment) {
        return fragment.textValue7;
    }

    public static boolean setNumberChanged8(ConfiguratorFragment fragment, boolean value) {
        fragment.numberChanged8 = value;
        return value;
    }

    public static String setTextValue7(ConfiguratorFragment fragment, String value) {
        fragment.textValue7 = value;
        return value;
    }

    public static double getNumberValue8(ConfiguratorFragment fragment) {
        return fragment.numberValue8;
    }

    public static boolean isTextChanged7(ConfiguratorFragment fragment) {
        return fragment.textChanged7;
    }

    public static double setNumberValue8(ConfiguratorFragment fragment, double value) {
        fragment.numberValue8 = value;
        return value;
    }

    public static boolean setTextChanged7(ConfiguratorFragment fragment, boolean value) {
        fragment.textChanged7 = value;
        return value;
    }

    public static EditText getNumberEdit9(ConfiguratorFragment fragment) {
        return fragment.numberEdit9;
    }

    /**
     * Passes mode through unchanged to the instance's applyMode.
     */
    public static void callApplyMode(ConfiguratorFragment fragment, int mode) {
        fragment.applyMode(mode);
    }

    /**
     * Returns whatever dialog is currently stored, including null.
     */
    public static ProgressDialog getProgressDialog(ConfiguratorFragment fragment) {
        return fragment.progressDialog;
    }

    public static EditText getTextEdit8(ConfiguratorFragment fragment) {
        return fragment.textEdit8;
    }

    public static boolean isNumberChanged9(ConfiguratorFragment fragment) {
        return fragment.numberChanged9;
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

    public static String getTextValue8(ConfiguratorFragment fragment) {
        return fragment.textValue8;
    }

    public static boolean setNumberChanged9(ConfiguratorFragment fragment, boolean value) {
        fragment.numberChanged9 = value;
        return value;
    }

    /**
     * Delegates directly to the class's static isFirstGroupType.
     */
    public static boolean callIsFirstGroupType(int type) {
        return isFirstGroupType(type);
    }

    public static String setTextValue8(ConfiguratorFragment fragment, String value) {
        fragment.textValue8 = value;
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
     * Delegates directly to the class's static isSecondGroupType.
     */
    public static boolean callIsSecondGroupType(int type) {
        return isSecondGroupType(type);
    }

    public static boolean isTextChanged8(ConfiguratorFragment fragment) {
        return fragment.textChanged8;
    }

    public static double getNumberValue9(ConfiguratorFragment fragment) {
        return fragment.numberValue9;
    }

    /**
     * Forwards to the instance's refreshViews with no added work.
     */
    public static void callRefreshViews(ConfiguratorFragment fragment) {
        fragment.refreshViews();
    }

    public static boolean setTextChanged8(ConfiguratorFragment fragment, boolean value) {
        fragment.textChanged8 = value;
        return value;
    }

    public static double setNumberValue9(ConfiguratorFragment fragment, double value) {
        fragment.numberValue9 = value;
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
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Passes the text through unchanged to the instance's handleText.
     */
    public static void callHandleText(ConfiguratorFragment fragment, String text) {
        fragment.handleText(text);
    }

    /**
     * Last of the bridges; like the others, it returns null if textEdit9 has not been assigned
     * yet.
     */
    public static EditText getTextEdit9(ConfiguratorFragment fragment) {
        return fragment.textEdit9;
    }
}
