/*
 * Reads a device's configuration over Bluetooth one parameter at a time and shows it in a form of
 * spinners, text fields and check boxes. Each reply arrives in applyConfigValue, which stores the
 * value and picks the next parameter and opcode, then asks CommandProcessor for it. When the chain
 * ends, populateControls copies every stored field into the widgets. processVersionReply runs
 * first: it checks the licence state and compares device and app versions, and only starts polling
 * when they match. The many public fields are the state shared between these steps.
 */
package ru.synotor.mobile.device.configurator;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.synotor.mobile.App;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Keyboard;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Receives command results from CommandProcessor and spinner selections. Holds the whole
 * configuration in fields between the polling steps and the form.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener, AdapterView.OnItemSelectedListener {

    /**
     * Firmware type ids that getAvailableReftypes always drops from the list it builds, and that
     * populateControls never tries to select.
     */
    public static int REFTYPE_SUPERSNOW = 15;
    public static int REFTYPE_SUPERCOOL = 16;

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
         * Resolves the label through the application context, so a spinner adapter that calls
         * toString shows the localised name and not the object.
         */
        @Override
        public String toString() {
            return App.getAppContext().getString(res);
        }
    }

    public BluetoothDevice bluetoothDevice;
    public String devPassword;

    public LinearLayout loadingLayout;
    public LinearLayout containerLayout;
    public LinearLayout configLayout;
    public LinearLayout bottomLayout;
    public LinearLayout extraLayout;

    public ProgressDialog progressDialog;

    public Spinner reftypeSpinner;
    public Spinner intervalSpinner;
    public Spinner canspeedSpinner;
    public Spinner interfaceSpinner;
    public Spinner baudRateSpinner;
    public Spinner repeatSpinner;
    public Spinner pollIntervalSpinner;
    public Spinner logIntervalSpinner;
    public Spinner in1ModeSpinner;
    public Spinner dataFormatSpinner;
    public Spinner bitField1Spinner;
    public Spinner bitField2Spinner;
    public Spinner bitField3Spinner;
    public Spinner bitField4Spinner;
    public Spinner bitField5Spinner;
    public Spinner bitField6Spinner;
    public Spinner parityModeSpinner;

    public EditText idEdit;
    public EditText addressEdit;
    public EditText portEdit;
    public EditText keyEdit;
    public EditText fourthEdit;
    public EditText channelInput1;
    public EditText channelInput2;
    public EditText channelInput3;
    public EditText channelInput4;
    public EditText channelInput5;
    public EditText len1Input;
    public EditText len4Input;
    public EditText len5Input;
    public EditText len6Input;
    public EditText name1Input;
    public EditText addressEdit2;
    public EditText coefficient1Input;
    public EditText coefficient2Input;
    public EditText coefficient3Input;
    public EditText coefficient5Input;
    public EditText coefficient6Input;

    public CheckBox alarmCheck;
    public CheckBox cfgCheck2;
    public CheckBox cfgCheck3;
    public CheckBox cfgCheck4;
    public CheckBox cfgCheck5;
    public CheckBox cfgCheck6;
    public CheckBox autoStartCheck;
    public CheckBox enableFlagCheck;

    public Button applyButton;
    public Button actionButton;
    public Button resetButton;

    public TextView statusText;
    public TextView infoText;
    public TextView devVer2Text;
    public TextView appVer2Text;
    public TextView appVerText;

    public String[] appVersion;
    public String[] devVersion;

    /**
     * Passed to CommandGetConfig.isConfigSupported with each opcode, so it takes part in deciding
     * which parameters are polled.
     */
    public String deviceModel = "";
    public String deviceName;

    /**
     * Set from the reply to parameter 221 and then passed with every later support check, so it
     * must be read first in the chain.
     */
    public int configReftype = 0;
    public int reftypeId = 0;
    public int intervalValue = 0;
    public int digitalBindingValue = 0;
    public int baudRate = 0;
    public int errorCode = 0;
    public String responseText = "";
    public String modelName = "";
    public String hardwareVersion = "";
    public int modbusAddress = 0;
    public int dataFormat = 0;
    public int chunkIndex = 0;
    public String fileName = "";
    public String channelValue1 = "";
    public String channelValue2 = "";
    public String aliasText = "";
    public String channelValue4 = "";
    public String aliasSaved = "";
    public boolean aliasChanged = false;
    public boolean enableFlag = false;
    /**
     * These defaults stay in place when their step is skipped or the chain stops early. A skipped
     * threshold then shows as "12.0" and a skipped coefficient as "0.34".
     */
    public double pauseSeconds = 12.0;
    public double sensor1Threshold = 12.0;
    public double delaySeconds = 12.0;
    public double sensor4Threshold = 12.0;
    public double sensor5Threshold = 12.0;
    public double sensor6Threshold = 12.0;
    public double coefficient1 = 0.34;
    public double coefficient2 = 0.34;
    public double coefficient3 = 0.34;
    public double coefficient4 = 0.34;
    public double coefficient5 = 0.34;
    public double coefficient6 = 0.34;
    public int repeatValue = 0;
    public int interfaceType = 0;
    public int parityMode = 0;
    /**
     * Each two-bit field is kept in the range 1 to 3, because populateControls selects spinner
     * position value minus one. The default 1 selects the first entry.
     */
    public int bitField1 = 1;
    public int bitField2 = 1;
    public int bitField3 = 1;
    public int bitField4 = 1;
    public int bitField5 = 1;
    public int bitField6 = 1;
    public boolean stateFlag = false;
    public boolean modeFlag = false;
    public int stateValue = 0;
    public int modeValue = 0;
    /**
     * Only when true does the reply to parameter 7 continue the chain to parameter 134 and the
     * channel, threshold and coefficient steps after it.
     */
    public boolean connected = false;

    public String currentVersion = "";
    /**
     * Set to true only after the last reply has been applied and the form is shown.
     */
    public boolean configDone = false;

    /**
     * Value tables whose index equals the matching spinner position. populateControls searches
     * them for the stored value and selects that index.
     */
    public final int[] deviceTypeCodes = {0, 1, 2, 3, 4, 5, 6};
    public final String[] protocolNames = {"ХОУ", "MODBUS", "JSON", "MAIRCOM"};

    public final int[] deviceModeCodes = {0, 1, 2, 3};
    public final int[] busCodes = {0, 1};

    /**
     * Interval choices that intervalSpinner's positions follow. For example, a stored 300 selects
     * position 4.
     */
    public final int[] intervalOptions = {15, 30, 60, 120, 300, 900, 1800, 3600, 7200, 10800, 21600};
    public final int[] digitalBindingOptions = {250, 500, 1000};

    public final int[] baudRateOptions = {110, 300, 600, 1200, 2400, 4800, 9600, 14400, 19200, 38400, 56000, 57600, 115200};
    public final int[] logIntervals = {60, 300};

    /**
     * Not final, and shared by in1ModeSpinner and dataFormatSpinner, so changing it changes both
     * lookups.
     */
    public int[] addressValues = {0, 1, 2, 3, 4};
    public final int[] pollIntervalOptions = {15, 30, 60, 120, 300, 900, 1800, 3600};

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

        // Linear search, for example intervalValue 60 gives position 2. A value outside the table
        // leaves the spinner unchanged.
        for (i = 0; i < intervalOptions.length; i++) {
            if (intervalOptions[i] == intervalValue) {
                intervalSpinner.setSelection(i);
                break;
            }
        }

        for (i = 0; i < busCodes.length; i++) {
            if (busCodes[i] == repeatValue) {
                repeatSpinner.setSelection(i);
                break;
            }
        }

        // interfaceSpinner follows deviceModeCodes, while parityModeSpinner below follows
        // deviceTypeCodes. Each stored value is matched against its own table.
        for (i = 0; i < deviceModeCodes.length; i++) {
            if (deviceModeCodes[i] == interfaceType) {
                interfaceSpinner.setSelection(i);
                break;
            }
        }
        for (i = 0; i < deviceTypeCodes.length; i++) {
            if (deviceTypeCodes[i] == parityMode) {
                parityModeSpinner.setSelection(i);
                break;
            }
        }

        for (i = 0; i < digitalBindingOptions.length; i++) {
            if (digitalBindingOptions[i] == digitalBindingValue) {
                canspeedSpinner.setSelection(i);
                break;
            }
        }
        for (i = 0; i < baudRateOptions.length; i++) {
            if (baudRateOptions[i] == baudRate) {
                baudRateSpinner.setSelection(i);
                break;
            }
        }

        // pollIntervalSpinner is matched against errorCode and logIntervalSpinner against
        // chunkIndex. These are the fields filled by parameters 5 and 134.
        for (i = 0; i < pollIntervalOptions.length; i++) {
            if (pollIntervalOptions[i] == errorCode) {
                pollIntervalSpinner.setSelection(i);
                break;
            }
        }

        for (i = 0; i < logIntervals.length; i++) {
            if (logIntervals[i] == chunkIndex) {
                logIntervalSpinner.setSelection(i);
                break;
            }
        }

        // Both spinners search the same addressValues table, one with modbusAddress and one with
        // dataFormat.
        for (i = 0; i < addressValues.length; i++) {
            if (addressValues[i] == modbusAddress) {
                in1ModeSpinner.setSelection(i);
                break;
            }
        }
        for (i = 0; i < addressValues.length; i++) {
            if (addressValues[i] == dataFormat) {
                dataFormatSpinner.setSelection(i);
                break;
            }
        }

        // This relies on the 1 to 3 clamp from parameter 33. A value of 2 selects position 1.
        bitField1Spinner.setSelection(bitField1 - 1);
        bitField2Spinner.setSelection(bitField2 - 1);
        bitField3Spinner.setSelection(bitField3 - 1);
        bitField4Spinner.setSelection(bitField4 - 1);
        bitField5Spinner.setSelection(bitField5 - 1);
        bitField6Spinner.setSelection(bitField6 - 1);

        // Shows responseText without its first three characters, so that text needs at least three
        // characters here.
        idEdit.setText(responseText.substring(3));
        addressEdit.setText(modelName);
        portEdit.setText(hardwareVersion);
        autoStartCheck.setChecked(aliasChanged);
        enableFlagCheck.setChecked(enableFlag);

        // An empty name means the first channel is off. Its check box is cleared and its name,
        // length, bit-field and coefficient inputs are disabled. A non-empty name only ticks the
        // box and fills the text. The next five blocks repeat this for channels 2 to 6, each with
        // its own stored string.
        if (fileName.isEmpty()) {
            alarmCheck.setChecked(false);
            name1Input.setEnabled(false);
            name1Input.setText("");
            len1Input.setEnabled(false);
            bitField1Spinner.setEnabled(false);
            coefficient1Input.setEnabled(false);
        } else {
            alarmCheck.setChecked(true);
            name1Input.setText(fileName);
        }

        if (channelValue1.isEmpty()) {
            cfgCheck2.setChecked(false);
            channelInput1.setEnabled(false);
            channelInput1.setText("");
            keyEdit.setEnabled(false);
            bitField2Spinner.setEnabled(false);
            coefficient2Input.setEnabled(false);
        } else {
            cfgCheck2.setChecked(true);
            channelInput1.setText(channelValue1);
        }

        if (channelValue2.isEmpty()) {
            cfgCheck3.setChecked(false);
            channelInput2.setEnabled(false);
            channelInput2.setText("");
            fourthEdit.setEnabled(false);
            bitField3Spinner.setEnabled(false);
            coefficient3Input.setEnabled(false);
        } else {
            cfgCheck3.setChecked(true);
            channelInput2.setText(channelValue2);
        }

        if (aliasText.isEmpty()) {
            cfgCheck4.setChecked(false);
            channelInput3.setEnabled(false);
            channelInput3.setText("");
            len4Input.setEnabled(false);
            bitField4Spinner.setEnabled(false);
            addressEdit2.setEnabled(false);
        } else {
            cfgCheck4.setChecked(true);
            channelInput3.setText(aliasText);
        }

        if (channelValue4.isEmpty()) {
            cfgCheck5.setChecked(false);
            channelInput4.setEnabled(false);
            channelInput4.setText("");
            len5Input.setEnabled(false);
            bitField5Spinner.setEnabled(false);
            coefficient5Input.setEnabled(false);
        } else {
            cfgCheck5.setChecked(true);
            channelInput4.setText(channelValue4);
        }

        if (aliasSaved.isEmpty()) {
            cfgCheck6.setChecked(false);
            channelInput5.setEnabled(false);
            channelInput5.setText("");
            len6Input.setEnabled(false);
            bitField6Spinner.setEnabled(false);
            coefficient6Input.setEnabled(false);
        } else {
            cfgCheck6.setChecked(true);
            channelInput5.setText(aliasSaved);
        }

        // Doubles go through String.valueOf, so a whole number such as 12.0 appears as "12.0".
        len1Input.setText(String.valueOf(pauseSeconds));
        keyEdit.setText(String.valueOf(sensor1Threshold));
        fourthEdit.setText(String.valueOf(delaySeconds));
        len4Input.setText(String.valueOf(sensor4Threshold));
        len5Input.setText(String.valueOf(sensor5Threshold));
        len6Input.setText(String.valueOf(sensor6Threshold));

        coefficient1Input.setText(String.valueOf(coefficient1));
        coefficient2Input.setText(String.valueOf(coefficient2));
        coefficient3Input.setText(String.valueOf(coefficient3));
        addressEdit2.setText(String.valueOf(coefficient4));
        coefficient5Input.setText(String.valueOf(coefficient5));
        coefficient6Input.setText(String.valueOf(coefficient6));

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
     * Packs the six two-bit fields into one int, bitField1 in bits 0 and 1 up to bitField6 in bits
     * 10 and 11. It is the inverse of the decoding for parameter 33. For example, all fields 1
     * gives 1+4+16+64+256+1024 = 1365.
     */
    public final int packBitFields() {
        return ((((((bitField6 |
                0) << 2 | bitField5) << 2 | bitField4) << 2 | bitField3) << 2 | bitField2) << 2) | bitField1;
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
                configReftype = Integer.parseInt(data);
                opcode = 1;
                nextParam = 2;
                break;

            case 2:
                reftypeId = Integer.parseInt(data);
                opcode = 4;
                nextParam = 3;
                break;

            case 3:
                intervalValue = Integer.parseInt(data);
                opcode = 6;
                nextParam = 4;
                break;

            case 4:
                digitalBindingValue = Integer.parseInt(data);
                opcode = 71;
                nextParam = 225;
                break;

            case 225:
                baudRate = Integer.parseInt(data);
                opcode = 5;
                nextParam = 5;
                break;

            case 5:
                errorCode = Integer.parseInt(data);
                opcode = 54;
                nextParam = 136;
                break;

            case 136:
                modbusAddress = Integer.parseInt(data);
                opcode = 55;
                nextParam = 137;
                break;

            case 137:
                dataFormat = Integer.parseInt(data);
                opcode = 11;
                nextParam = 6;
                break;

            case 6:
                responseText = data;
                opcode = 60;
                nextParam = 213;
                break;

            case 213:
                hardwareVersion = data;
                opcode = 67;
                nextParam = 227;
                break;

            case 227:
                repeatValue = Integer.parseInt(data);
                opcode = 65;
                nextParam = 222;
                break;

            case 222:
                interfaceType = Integer.parseInt(data);
                opcode = 66;
                nextParam = 217;
                break;

            case 217:
                parityMode = Integer.parseInt(data);
                opcode = 61;
                nextParam = 216;
                break;

            case 216:
                aliasChanged = data.equals("1");
                opcode = 15;
                nextParam = 7;
                break;

            case 7:
                // When not connected, nextParam stays 0. The chain ends after the model name is
                // stored, and the channel, threshold, coefficient and bit-field fields keep their
                // defaults. With fileName still "", for example, channel 1 shows as off.
                if (connected) {
                    opcode = 3;
                    nextParam = 134;
                }
                modelName = data;
                break;

            case 134:
                chunkIndex = Integer.parseInt(data);
                opcode = 22;
                nextParam = 21;
                break;

            case 21:
                fileName = data;
                opcode = 23;
                nextParam = 22;
                break;
            case 22:
                channelValue1 = data;
                opcode = 24;
                nextParam = 23;
                break;
            case 23:
                channelValue2 = data;
                opcode = 25;
                nextParam = 24;
                break;
            case 24:
                aliasText = data;
                opcode = 26;
                nextParam = 25;
                break;
            case 25:
                channelValue4 = data;
                opcode = 27;
                nextParam = 26;
                break;
            case 26:
                aliasSaved = data;
                opcode = 34;
                nextParam = 27;
                break;
            case 27:
                pauseSeconds = Double.parseDouble(data);
                opcode = 35;
                nextParam = 28;
                break;
            case 28:
                sensor1Threshold = Double.parseDouble(data);
                opcode = 36;
                nextParam = 29;
                break;
            case 29:
                delaySeconds = Double.parseDouble(data);
                opcode = 37;
                nextParam = 30;
                break;
            case 30:
                sensor4Threshold = Double.parseDouble(data);
                opcode = 38;
                nextParam = 31;
                break;
            case 31:
                sensor5Threshold = Double.parseDouble(data);
                opcode = 39;
                nextParam = 32;
                break;
            case 32:
                sensor6Threshold = Double.parseDouble(data);
                opcode = 40;
                nextParam = 200;
                break;
            case 200:
                coefficient1 = Double.parseDouble(data);
                opcode = 41;
                nextParam = 201;
                break;
            case 201:
                coefficient2 = Double.parseDouble(data);
                opcode = 42;
                nextParam = 202;
                break;
            case 202:
                coefficient3 = Double.parseDouble(data);
                opcode = 43;
                nextParam = 203;
                break;
            case 203:
                coefficient4 = Double.parseDouble(data);
                opcode = 44;
                nextParam = 204;
                break;
            case 204:
                coefficient5 = Double.parseDouble(data);
                opcode = 45;
                nextParam = 205;
                break;
            case 205:
                coefficient6 = Double.parseDouble(data);
                opcode = 69;
                nextParam = 220;
                break;

            case 220:
                enableFlag = data.equals("1");
                opcode = 33;
                nextParam = 33;
                break;

            case 33: {
                //жатая запись для битовых полей
                int bits = Integer.parseInt(data);
                // Each field takes two bits. For example, bits 1365 gives 1 in every field, and
                // bits 0 gives 0 everywhere, which the checks below raise to 1.
                bitField1 = bits & 0x3;
                bitField2 = (bits & 0xC) >> 2;
                bitField3 = (bits & 0x30) >> 4;
                bitField4 = (bits & 0xC0) >> 6;
                bitField5 = (bits & 0x300) >> 8;
                bitField6 = (bits & 0xC00) >> 10;

                // Keeps each field within 1 to 3 so that setSelection(value - 1) in
                // populateControls gets 0 to 2.
                if (bitField6 < 1) {
                    bitField6 = 1;
                } else if (bitField6 > 3) {
                    bitField6 = 3;
                }

                if (bitField5 < 1) {
                    bitField5 = 1;
                } else if (bitField5 > 3) {
                    bitField5 = 3;
                }

                if (bitField4 < 1) {
                    bitField4 = 1;
                } else if (bitField4 > 3) {
                    bitField4 = 3;
                }

                if (bitField3 < 1) {
                    bitField3 = 1;
                } else if (bitField3 > 3) {
                    bitField3 = 3;
                }

                if (bitField2 < 1) {
                    bitField2 = 1;
                } else if (bitField2 > 3) {
                    bitField2 = 3;
                }

                if (bitField1 < 1) {
                    bitField1 = 1;
                } else if (bitField1 > 3) {
                    bitField1 = 3;
                }
                break;
            }
        }

        // Zero marks the end of the chain: the form is filled and shown, and configDone is set
        // before updateVisibility runs.
        if (nextParam == 0) {
            populateControls();
            loadingLayout.setVisibility(View.GONE);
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
            if (CommandGetConfig.isConfigSupported(configReftype, opcode, deviceModel)) {
                progressDialog.setMessage("Опрос " + getParameterLabel(opcode));
                CommandProcessor.runCommand(bluetoothDevice, 7, nextParam, this, devPassword, opcode);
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
        devVersion = lines[1].split("\\.");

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
            loadingLayout.setVisibility(View.GONE);

            // The sign of the comparison picks the branch: negative shows the update panel,
            // positive shows the panel with both versions, and zero starts polling.
            int compare = compareVersions(devVersion, appVersion);

            if (compare < 0) {
                statusText.setText(lines[1]);
                appVerText.setText(currentVersion);
                bottomLayout.setVisibility(View.VISIBLE);
                // Within the negative branch, a second comparison against 5.0.001 picks the
                // controls. For a device at 4.9.010, if it compares lower, actionButton is hidden
                // and infoText shown. resetButton is shown in both cases.
                if (compareVersions(devVersion, "5.0.001".split("\\.")) < 0) {
                    actionButton.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    resetButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.GONE);
                    resetButton.setVisibility(View.VISIBLE);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Keyboard.hideKeyboard(getActivity());
            } else if (compare > 0) {
                containerLayout.setVisibility(View.VISIBLE);
                devVer2Text.setText(lines[1]);
                appVer2Text.setText(currentVersion);
                // applyButton is hidden when Google Play services are not available.
                if (!Utils.isGooglePlayServicesAvailable(getActivity())) {
                    applyButton.setVisibility(View.GONE);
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
}
