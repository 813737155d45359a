/*
 * Binds a device-configuration screen's input widgets to the fragment's own state, so that each
 * user edit is stored and then passed on through startUpload. setUpListeners attaches one handler
 * per widget. Text edits copy the widget's text, or its parsed number, into a stored value and
 * raise a matching "changed" flag. Checkboxes enable or disable a group of related widgets and
 * force their flag. Every handler reads and writes state only through static helpers that take the
 * fragment instance, and each ends by calling startUpload. The view fields must be assigned before
 * setUpListeners runs, because it dereferences every one of them.
 */
package ru.synotor.mobile.device.configurator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Keyboard;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Also receives command-completion callbacks from CommandProcessor and item-selection events from
 * every spinner that setUpListeners registers.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener, AdapterView.OnItemSelectedListener {

    /**
     * Widget references are public and start out null; setUpListeners calls a method on each one,
     * so any field still null when it runs throws a NullPointerException.
     */
    public EditText addressEdit;
    public EditText portEdit;
    public EditText name1Input;
    public EditText channelInput1;
    public EditText channelInput2;
    public EditText channelInput3;
    public EditText channelInput4;
    public EditText channelInput5;
    public Spinner sensor1Spinner;
    public EditText len1Input;
    public Spinner sensor2Spinner;
    public EditText keyEdit;
    public Spinner sensor3Spinner;
    public EditText fourthEdit;
    public Spinner sensor4Spinner;
    public EditText len4Input;
    public Spinner sensor5Spinner;
    public EditText len5Input;
    public Spinner sensor6Spinner;
    public EditText len6Input;
    public Spinner bitField1Spinner;
    public EditText coefficient1Input;
    public Spinner baudSpinner;
    public EditText coefficient2Input;
    public Spinner canspeedSpinner;
    public EditText coefficient3Input;
    public Spinner baudRateSpinner;
    public EditText addressEdit2;
    public Spinner pollIntervalSpinner;
    public EditText coefficient5Input;
    public Spinner logIntervalSpinner;
    public EditText coefficient6Input;
    public Spinner in1ModeSpinner;
    public Spinner dataFormatSpinner;
    public Spinner repeatSpinner;
    public Spinner interfaceSpinner;
    public Spinner parityModeSpinner;
    public CheckBox alarmCheck;
    public CheckBox cfgCheck2;
    public CheckBox cfgCheck3;
    public CheckBox cfgCheck4;
    public CheckBox cfgCheck5;
    public CheckBox cfgCheck6;
    public CheckBox autoStartCheck;
    public CheckBox enableFlagCheck;
    public Button applyButton;
    public Button resetButton;
    public TextView infoText;
    public LinearLayout containerLayout;
    public EditText idEdit;
    /**
     * String and integer state with empty or zero defaults; the text watchers below overwrite
     * their matching values on every keystroke.
     */
    public String hardwareVersion = "";
    public int modbusAddress = 0;
    public int dataFormat = 0;
    public int elapsed = 0;
    public String aliasText = "";
    public String aliasSaved = "";
    public String channelValue2 = "";
    public String channelValue4 = "";
    public String firmwareVersion = "";
    /**
     * Plain boolean state, false until a handler sets it; for the checkbox-backed options, the
     * stored value follows the box's checked state.
     */
    public boolean enableFlag = false;
    public boolean flashing = false;
    public boolean keepAlive = false;
    public boolean enabled = false;
    /**
     * Numeric values start at 12.0 and may be replaced by whatever the numeric text watchers
     * parse; an empty or unparseable edit replaces them with 0.0.
     */
    public double sensor1Threshold = 12.0;
    public double sensor2Threshold = 12.0;
    public double sensor3Threshold = 12.0;
    public double sensor4Threshold = 12.0;
    public double sensor5Threshold = 12.0;
    public double sensor6Threshold = 12.0;
    /**
     * Coefficient defaults, replaced by the coefficient watchers in the same way as the values
     * above, with 0.0 for text that does not parse.
     */
    public double coefficient1 = 0.34;
    public double coefficient2 = 0.34;
    public double coefficient3 = 0.34;
    public double coefficient4 = 0.34;
    public double coefficient5 = 0.34;
    /**
     * Each event count is paired with a flag recording that it was modified.
     */
    public int channel1Events = 0;
    public boolean channel1EventsChanged = false;
    public int channel2Events = 0;
    public boolean channel2EventsChanged = false;
    public int channel4Events = 0;
    public boolean channel4EventsChanged = false;
    /**
     * Integer selections default to 1 rather than 0.
     */
    public int bitField1 = 1;
    public int bitField2 = 1;
    public int bitField3 = 1;
    public int bitField4 = 1;
    public int bitField5 = 1;
    public int bitField6 = 1;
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
    public boolean repeatChanged = false;
    public boolean interfaceChanged = false;
    public boolean parityModeChanged = false;
    public boolean logIntervalChanged = false;
    public boolean canSpeedChanged = false;
    public boolean baudRateChanged = false;
    public boolean pollIntervalChanged = false;
    /**
     * Integer settings for the spinner-driven options, all starting at 0.
     */
    public int repeatValue = 0;
    public int interfaceType = 0;
    public int parityMode = 0;
    public int logInterval = 0;
    public int canSpeed = 0;
    public int baudRate = 0;
    public int in1Mode = 0;
    public int pollInterval = 0;
    public int stopBits = 0;
    public int dataBits = 0;
    public int flowControl = 0;

    /**
     * Wires every widget to its handler. Each setOn…Listener call replaces any earlier listener,
     * but addTextChangedListener adds one more watcher, so calling this a second time makes every
     * keystroke run two watchers and call startUpload twice.
     */
    public final void setUpListeners() {
        // One listener object, this fragment, handles selections from all these spinners, so each
        // event is told apart only by the AdapterView it carries. Android Spinners also report an
        // initial selection after layout, without any user action.
        bitField1Spinner.setOnItemSelectedListener(this);
        baudSpinner.setOnItemSelectedListener(this);

        repeatSpinner.setOnItemSelectedListener(this);
        interfaceSpinner.setOnItemSelectedListener(this);
        parityModeSpinner.setOnItemSelectedListener(this);
        logIntervalSpinner.setOnItemSelectedListener(this);
        canspeedSpinner.setOnItemSelectedListener(this);
        baudRateSpinner.setOnItemSelectedListener(this);
        in1ModeSpinner.setOnItemSelectedListener(this);
        dataFormatSpinner.setOnItemSelectedListener(this);
        pollIntervalSpinner.setOnItemSelectedListener(this);

        // The six sensor spinners share the same fragment listener as the setting spinners above.
        sensor1Spinner.setOnItemSelectedListener(this);
        sensor2Spinner.setOnItemSelectedListener(this);
        sensor3Spinner.setOnItemSelectedListener(this);
        sensor4Spinner.setOnItemSelectedListener(this);
        sensor5Spinner.setOnItemSelectedListener(this);
        sensor6Spinner.setOnItemSelectedListener(this);

        // onTextChanged fires after every single character is inserted or deleted, so typing a
        // six-character value runs this body six times and calls startUpload six times.
        idEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The comparison must run before setResponseText stores the new text; if the order
                // were swapped, the stored and typed values would always match and the flag would
                // never be raised.
                if (!isAutoRetry(ConfiguratorFragment.this) && !getResponseText(ConfiguratorFragment.this).equals(getSerialEdit(ConfiguratorFragment.this).getText().toString())) {
                    setAutoRetry(ConfiguratorFragment.this, true);
                }
                // The stored device name carries the "iQF" prefix
                setResponseText(ConfiguratorFragment.this, "iQF" + getSerialEdit(ConfiguratorFragment.this).getText().toString());
                // Called on every change, including ones that left the dirty flag untouched.
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Same pattern as above: raise the flag only on the first real difference, then store the
        // raw text and call startUpload.
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: stored "abc" and typed "abd" raise the flag; typing back to "abc"
                // afterwards leaves it raised, because nothing here clears it.
                if (!isRebooting(ConfiguratorFragment.this) && !getVersionText(ConfiguratorFragment.this).equals(getPinEdit(ConfiguratorFragment.this).getText().toString())) {
                    setRebooting(ConfiguratorFragment.this, true);
                }
                setVersionText(ConfiguratorFragment.this, getPinEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Applies the compare, store and upload sequence to the port text.
        portEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The guard reads one boolean helper (isVerifying) but sets a different one
                // (setPollingEnabled), so the flag written here is not the one that is tested.
                if (!isVerifying(ConfiguratorFragment.this) && !getPortText(ConfiguratorFragment.this).equals(getPortEdit(ConfiguratorFragment.this).getText().toString())) {
                    setPollingEnabled(ConfiguratorFragment.this, true);
                }
                setPortText(ConfiguratorFragment.this, getPortEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Name watchers for the six sensor slots follow one template: compare the stored name with
        // the edit text, raise that slot's name flag on the first difference, store the text and
        // call startUpload.
        name1Input.addTextChangedListener(new TextWatcher() {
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
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-2 name slot; the same compare, store and upload order as for slot 1.
        channelInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor2NameChanged(ConfiguratorFragment.this) && !getSensor2Name(ConfiguratorFragment.this).equals(getSensor2NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor2NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor2Name(ConfiguratorFragment.this, getSensor2NameEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-3 name slot.
        channelInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor3NameChanged(ConfiguratorFragment.this) && !getSensor3Name(ConfiguratorFragment.this).equals(getSensor3NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor3NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor3Name(ConfiguratorFragment.this, getSensor3NameEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-4 name slot.
        channelInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor4NameChanged(ConfiguratorFragment.this) && !getSensor4Name(ConfiguratorFragment.this).equals(getSensor4NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor4NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor4Name(ConfiguratorFragment.this, getSensor4NameEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-5 name slot.
        channelInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!isSensor5NameChanged(ConfiguratorFragment.this) && !getSensor5Name(ConfiguratorFragment.this).equals(getSensor5NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor5NameChanged(ConfiguratorFragment.this, true);
                }
                setSensor5Name(ConfiguratorFragment.this, getSensor5NameEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Sensor-6 name slot; its value is stored through the getImageName and setImageName
        // helpers rather than sensor-named ones.
        channelInput5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The same sticky rule applies: the flag goes up only when it is false and the
                // stored text differs.
                if (!isSensor6NameChanged(ConfiguratorFragment.this) && !getImageName(ConfiguratorFragment.this).equals(getSensor6NameEdit(ConfiguratorFragment.this).getText().toString())) {
                    setSensor6NameChanged(ConfiguratorFragment.this, true);
                }
                setImageName(ConfiguratorFragment.this, getSensor6NameEdit(ConfiguratorFragment.this).getText().toString());
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric watchers follow one template: parse the edit as a double, compare it with the
        // stored number, raise a flag on the first difference, store the number and call
        // startUpload.
        len1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Starts at 0.0, so an empty field and unparseable text both end up as 0.0. For
                // example, "" gives 0.0, "2.5" gives 2.5, and a half-typed "-" or "1e" gives 0.0.
                double nowSec = 0.0;
                String nowSecString = getLengthEdit(ConfiguratorFragment.this).getText().toString();
                // The emptiness check skips the parse for "", where Double.parseDouble would
                // throw; the catch below absorbs every other parse failure.
                if (!getLengthEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    // Double.parseDouble accepts leading and trailing whitespace and forms such as
                    // "1e3" (1000.0) or "NaN".
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                // The comparison is exact double inequality. If "NaN" was parsed, NaN != NaN is
                // always true, so the flag is raised even when nothing changed.
                if (!isFlashing(ConfiguratorFragment.this) && getPauseSeconds(ConfiguratorFragment.this) != nowSec) {
                    setFlashing(ConfiguratorFragment.this, true);
                }
                // The parsed value is stored even when the text did not parse, so clearing the
                // field overwrites the previous number with 0.0.
                setPauseSeconds(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Numeric template applied to keyEdit; its flag is the one read by isKeepAlive and written
        // by setKeepAlive.
        keyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getThirdEdit(ConfiguratorFragment.this).getText().toString();
                if (!getThirdEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isKeepAlive(ConfiguratorFragment.this) && getWaitSeconds(ConfiguratorFragment.this) != nowSec) {
                    setKeepAlive(ConfiguratorFragment.this, true);
                }
                setWaitSeconds(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for fourthEdit; a blank field again stores 0.0.
        fourthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getFourthEdit(ConfiguratorFragment.this).getText().toString();
                if (!getFourthEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isBufferReady(ConfiguratorFragment.this) && getDelaySeconds(ConfiguratorFragment.this) != nowSec) {
                    setBufferReady(ConfiguratorFragment.this, true);
                }
                setDelaySeconds(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for len4Input, reading the text through getPollEdit.
        len4Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getPollEdit(ConfiguratorFragment.this).getText().toString();
                if (!getPollEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isAlarmActive(ConfiguratorFragment.this) && getPollValue(ConfiguratorFragment.this) != nowSec) {
                    setAlarmActive(ConfiguratorFragment.this, true);
                }
                setPollValue(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for the sensor-5 value; an example is "3" giving 3.0, which raises the
        // flag if the stored value was 12.0.
        len5Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getSensor5ValueEdit(ConfiguratorFragment.this).getText().toString();
                if (!getSensor5ValueEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isSensor5ValueChanged(ConfiguratorFragment.this) && getSensor5Value(ConfiguratorFragment.this) != nowSec) {
                    setSensor5ValueChanged(ConfiguratorFragment.this, true);
                }
                setSensor5Value(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for the sensor-6 value.
        len6Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getSensor6ValueEdit(ConfiguratorFragment.this).getText().toString();
                if (!getSensor6ValueEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isSensor6ValueChanged(ConfiguratorFragment.this) && getSensor6Value(ConfiguratorFragment.this) != nowSec) {
                    setSensor6ValueChanged(ConfiguratorFragment.this, true);
                }
                setSensor6Value(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Coefficient watcher. Typing "0.5" over a stored 0.34 passes through "0" and "0." (both
        // 0.0) and then "0.5", raising the flag on the first keystroke that differs.
        coefficient1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getCoefficient1Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCoefficient1Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                // Once this flag is true, later keystrokes skip the comparison and only store and
                // upload.
                if (!isCoefficient1Changed(ConfiguratorFragment.this) && getCoefficient1(ConfiguratorFragment.this) != nowSec) {
                    setCoefficient1Changed(ConfiguratorFragment.this, true);
                }
                setCoefficient1(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Coefficient-2 watcher, same parsing and comparison as coefficient 1.
        coefficient2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getCoefficient2Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCoefficient2Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isCoefficient2Changed(ConfiguratorFragment.this) && getCoefficient2(ConfiguratorFragment.this) != nowSec) {
                    setCoefficient2Changed(ConfiguratorFragment.this, true);
                }
                setCoefficient2(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Coefficient-3 watcher.
        coefficient3Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getCoefficient3Edit(ConfiguratorFragment.this).getText().toString();
                if (!getCoefficient3Edit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isCoefficient3Changed(ConfiguratorFragment.this) && getCoefficient3(ConfiguratorFragment.this) != nowSec) {
                    setCoefficient3Changed(ConfiguratorFragment.this, true);
                }
                setCoefficient3(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for addressEdit2; the parsed number goes to the value behind getRatioA
        // and setRatioA.
        addressEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getAddressEdit(ConfiguratorFragment.this).getText().toString();
                if (!getAddressEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                // The flag here is the one behind isFinished and setFinished; it is raised only on
                // the first differing value.
                if (!isFinished(ConfiguratorFragment.this) && getRatioA(ConfiguratorFragment.this) != nowSec) {
                    setFinished(ConfiguratorFragment.this, true);
                }
                setRatioA(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for coefficient5Input; its value is stored through setRatioB.
        coefficient5Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double nowSec = 0.0;
                String nowSecString = getPortEdit2(ConfiguratorFragment.this).getText().toString();
                if (!getPortEdit2(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                    try {
                        nowSec = Double.parseDouble(nowSecString);
                    } catch (Exception e) {}
                }
                if (!isDialogShown(ConfiguratorFragment.this) && getRatioB(ConfiguratorFragment.this) != nowSec) {
                    setDialogShown(ConfiguratorFragment.this, true);
                }
                setRatioB(ConfiguratorFragment.this, nowSec);
                startUpload(ConfiguratorFragment.this);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Numeric template for coefficient6Input; its value is stored through setRatioC and its
        // flag through setWriteLocked.
        coefficient6Input.addTextChangedListener(new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
             @Override
             public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                 double nowSec = 0.0;
                 String nowSecString = getTimeoutEdit(ConfiguratorFragment.this).getText().toString();
                 if (!getTimeoutEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                     try {
                         nowSec = Double.parseDouble(nowSecString);
                     } catch (Exception e) {}
                 }
                 if (!isWriteLocked(ConfiguratorFragment.this) && getRatioC(ConfiguratorFragment.this) != nowSec) {
                     setWriteLocked(ConfiguratorFragment.this, true);
                 }
                 setRatioC(ConfiguratorFragment.this, nowSec);
                 startUpload(ConfiguratorFragment.this);
             }
             @Override
             public void afterTextChanged(Editable editable) {}
        });

        // Slot-1 checkbox: turns the slot's four controls on or off together and always marks the
        // slot's name as changed, whether or not the text actually changed.
        alarmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Disabled widgets keep their text; only the name edit is cleared below, and the
                // numeric edits keep their last values.
                getSensor1NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getLengthEdit(ConfiguratorFragment.this).setEnabled(b);
                getFirstSpinner(ConfiguratorFragment.this).setEnabled(b);
                getCoefficient1Edit(ConfiguratorFragment.this).setEnabled(b);
                // On check, a name is guaranteed: an empty edit gets a default name before it is
                // stored.
                if (b) {
                    // setText notifies any TextWatcher attached to that edit during the call, so a
                    // watcher may store the name and call startUpload before the explicit store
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
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Slot-2 checkbox, same enable, default-name and flag sequence as slot 1.
        cfgCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor2NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getThirdEdit(ConfiguratorFragment.this).setEnabled(b);
                getSecondSpinner(ConfiguratorFragment.this).setEnabled(b);
                getCoefficient2Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor2NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor2NameEdit(ConfiguratorFragment.this).setText("Sensor 2");
                    }
                    setSensor2Name(ConfiguratorFragment.this, getSensor2NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor2NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor2NameChanged(ConfiguratorFragment.this, true);
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Slot-3 checkbox.
        cfgCheck3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor3NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getFourthEdit(ConfiguratorFragment.this).setEnabled(b);
                getThirdSpinner(ConfiguratorFragment.this).setEnabled(b);
                getCoefficient3Edit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor3NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor3NameEdit(ConfiguratorFragment.this).setText("Sensor 3");
                    }
                    setSensor3Name(ConfiguratorFragment.this, getSensor3NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor3NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor3NameChanged(ConfiguratorFragment.this, true);
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Slot-4 checkbox; the spinner it toggles is the one returned by getDataBitsSpinner.
        cfgCheck4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor4NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getPollEdit(ConfiguratorFragment.this).setEnabled(b);
                getDataBitsSpinner(ConfiguratorFragment.this).setEnabled(b);
                getAddressEdit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor4NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor4NameEdit(ConfiguratorFragment.this).setText("Sensor 4");
                    }
                    setSensor4Name(ConfiguratorFragment.this, getSensor4NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor4NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor4NameChanged(ConfiguratorFragment.this, true);
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Slot-5 checkbox; it toggles the spinner returned by getStopBitsSpinner and the edit
        // returned by getPortEdit2.
        cfgCheck5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor5NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getSensor5ValueEdit(ConfiguratorFragment.this).setEnabled(b);
                getStopBitsSpinner(ConfiguratorFragment.this).setEnabled(b);
                getPortEdit2(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor5NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor5NameEdit(ConfiguratorFragment.this).setText("Sensor 5");
                    }
                    setSensor5Name(ConfiguratorFragment.this, getSensor5NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor5NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor5NameChanged(ConfiguratorFragment.this, true);
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Slot-6 checkbox; the name is stored through setImageName, matching the slot-6 name
        // watcher.
        cfgCheck6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getSensor6NameEdit(ConfiguratorFragment.this).setEnabled(b);
                getSensor6ValueEdit(ConfiguratorFragment.this).setEnabled(b);
                getFlowSpinner(ConfiguratorFragment.this).setEnabled(b);
                getTimeoutEdit(ConfiguratorFragment.this).setEnabled(b);
                if (b) {
                    if (getSensor6NameEdit(ConfiguratorFragment.this).getText().toString().isEmpty()) {
                        getSensor6NameEdit(ConfiguratorFragment.this).setText("Sensor 6");
                    }
                    setImageName(ConfiguratorFragment.this, getSensor6NameEdit(ConfiguratorFragment.this).getText().toString());
                } else {
                    getSensor6NameEdit(ConfiguratorFragment.this).setText("");
                }
                setSensor6NameChanged(ConfiguratorFragment.this, true);
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Copies the checked state straight into the stored option, forces its flag to true and
        // calls startUpload, with no confirmation step.
        enableFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setOptionFlag(ConfiguratorFragment.this, b);
                setOptionFlagChanged(ConfiguratorFragment.this, true);
                startUpload(ConfiguratorFragment.this);
            }
        });
        // Turning this option on is confirmed through a dialog; turning it off takes effect
        // immediately.
        autoStartCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
                                        setAutoStart(ConfiguratorFragment.this, b);
                                        setAutoStartChanged(ConfiguratorFragment.this, true);
                                        startUpload(ConfiguratorFragment.this);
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
                                        // startUpload once. The lines after this call then repeat
                                        // the same writes and call startUpload a second time.
                                        getAutoStartCheck(ConfiguratorFragment.this).setChecked(false);
                                        setAutoStart(ConfiguratorFragment.this, false);
                                        setAutoStartChanged(ConfiguratorFragment.this, true);
                                        startUpload(ConfiguratorFragment.this);
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Cancelling, for example with Back or a tap outside the dialog,
                                // reverts exactly as a wrong entry does, but without the message.
                                @Override
                                public void onCancel(DialogInterface di) {
                                    // As on the wrong-entry path, this re-enters the listener with
                                    // b false, so startUpload runs twice.
                                    getAutoStartCheck(ConfiguratorFragment.this).setChecked(false);
                                    setAutoStart(ConfiguratorFragment.this, false);
                                    setAutoStartChanged(ConfiguratorFragment.this, true);
                                    startUpload(ConfiguratorFragment.this);
                                }
                            })
                            .show();
                } else {
                    // Unchecking never asks for the password; it stores false, marks the option
                    // changed and calls startUpload.
                    setAutoStart(ConfiguratorFragment.this, false);
                    setAutoStartChanged(ConfiguratorFragment.this, true);
                    startUpload(ConfiguratorFragment.this);
                }
            }
        });
    }
}
