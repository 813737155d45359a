/*
 * Builds the device configuration screen for the Bluetooth device passed in the host activity's
 * intent, wiring every view, spinner adapter and input filter once, in onCreateView. The screen
 * opens on the password panel, and both the keyboard Done action and the check button there hand
 * control to resumeUpload. The device firmware version, read from an intent extra keyed by "ver"
 * plus the device address, drives two gates. Versions from 5.0.000 widen the input-mode choices.
 * Versions up to 3.8.100 skip the password panel and show an update panel instead. The version of
 * the bundled firmware asset is read so it can be shown beside the device's version.
 */
package ru.synotor.mobile.device.configurator;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.iconics.view.IconicsImageView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import ru.synotor.mobile.R;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Класс конфигурации устройства.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener, AdapterView.OnItemSelectedListener {

    /**
     * View references are filled in onCreateView and stay null until it runs, so no handler here
     * may touch them earlier.
     */
    public View rootView;
    public LinearLayout loadingLayout;
    public LinearLayout configLayout;
    public LinearLayout configRegistratorLayout;
    public TextView devVer2Text;
    public TextView appVerText;
    public LinearLayout containerLayout;
    public TextView devVer2Text2;
    public TextView appVer2Text;
    public LinearLayout bottomLayout;
    public Button actionButton;
    public TextView infoText;
    public Button applyButton;
    public Button resetButton;

    /**
     * Taken from the intent's "device" extra; its address also builds the key of the version
     * extra, so the intent must carry it.
     */
    public BluetoothDevice bluetoothDevice;

    /**
     * Holds the device version string from the intent when that extra exists and stays empty
     * otherwise.
     */
    public String deviceModel = "";

    public int configReftype = 0;

    public String receivedData = "";
    public double scaleFactor = 0.34;
    public boolean passwordChecked = false;
    public boolean configLoaded = false;
    public boolean registratorMode = false;
    public boolean settingsSaved = false;

    /**
     * Both filters are created in onCreateView and are applied ahead of a 15-character length
     * filter on the text fields.
     */
    public InputFilter addressFilter;
    public InputFilter cyrillicCharFilter;

    /**
     * Labels for parityModeSpinner, the spinner bound to view id rs232_2_mode.
     */
    public final String[] deviceTypeNames = new String[]{
            "JSON", "MODBUS", "DATACOLD 500", "DATACOLD 600", "Thermoking Cargo", "MAIRCOM", "TOUCHPRINT"
    };
    /**
     * Labels for interfaceSpinner, bound to view id rs232_1_mode.
     */
    public final String[] protocolNames = new String[]{
            "\u0425\u041E\u0423", "MODBUS", "JSON", "MAIRCOM"
    };
    /**
     * Labels for repeatSpinner, bound to view id rs485_mode.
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
     * Labels for logIntervalSpinner; it has two entries, the same length as logIntervals below.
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
     */
    public int[] addressValues = new int[]{
            0, 1, 2, 3, 4
    };
    /**
     * Labels for pollIntervalSpinner, bound to view id period_fullframe.
     */
    public final String[] fullframePeriods = new String[]{
            "15 \u0441\u0435\u043A", "30 \u0441\u0435\u043A", "1 \u043C\u0438\u043D", "2 \u043C\u0438\u043D",
            "5 \u043C\u0438\u043D", "15 \u043C\u0438\u043D", "30 \u043C\u0438\u043D", "1 \u0447\u0430\u0441"
    };

    /**
     * Several field names differ from their view ids, for example keyEdit is len2, fourthEdit is
     * len3 and addressEdit2 is s4, so check the id in onCreateView before changing one.
     */
    public EditText idEdit;
    public EditText addressEdit;
    public EditText portEdit;
    public EditText name1Input;
    public EditText channelInput1;
    public EditText channelInput2;
    public EditText channelInput3;
    public EditText channelInput4;
    public EditText channelInput5;
    public EditText len1Input;
    public EditText keyEdit;
    public EditText fourthEdit;
    public EditText len4Input;
    public EditText len5Input;
    public EditText len6Input;
    public EditText coefficient1Input;
    public EditText coefficient2Input;
    public EditText coefficient3Input;
    public EditText addressEdit2;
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
    /**
     * As with the text fields, names and ids differ: doorSpinner is period, repeatSpinner is
     * rs485_mode and baudSpinner is zone2.
     */
    public Spinner reftypeSpinner;
    public Spinner doorSpinner;
    public Spinner repeatSpinner;
    public Spinner interfaceSpinner;
    public Spinner parityModeSpinner;
    public Spinner canspeedSpinner;
    public Spinner baudRateSpinner;
    public Spinner logIntervalSpinner;
    public Spinner in1ModeSpinner;
    public Spinner dataFormatSpinner;
    public Spinner pollIntervalSpinner;
    public Spinner bitField1Spinner;
    public Spinner baudSpinner;
    public Spinner bitField3Spinner;
    public Spinner bitField4Spinner;
    public Spinner bitField5Spinner;
    public Spinner bitField6Spinner;

    /**
     * Set only on the path for older device versions, from ExchangeThread.getDevPSW; it stays null
     * otherwise.
     */
    public String devPassword;

    public int nextStep = 0;
    public int offset = 0;
    public int retryCount = 0;

    public ProgressDialog progressDialog;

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
        addressFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int i, int i2, Spanned spanned, int i3, int i4) {
                // The check covers only the inserted range from i to i2; text already in the field
                // is never re-checked.
                for (int index = i; index < i2; index++) {
                    if (!isVersionOne((int) source.charAt(index))) return "";
                }
                // Reached only when every inserted character passed isVersionOne.
                return null;
            }
        };
        // Same all-or-nothing rule as addressFilter, but each inserted character is tested with
        // isVersionTwo.
        cyrillicCharFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int i3, int i4) {
                for (int index = start; index < end; index++) {
                    if (!isVersionTwo((int) source.charAt(index)))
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
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.llPassword);
        loadingLayout.setVisibility(View.VISIBLE);
        configLayout = (LinearLayout) rootView.findViewById(R.id.llConfig);
        configLayout.setVisibility(View.GONE);
        configRegistratorLayout = (LinearLayout) rootView.findViewById(R.id.llConfigRegistrator);
        configRegistratorLayout.setVisibility(View.GONE);

        devVer2Text = (TextView) rootView.findViewById(R.id.devVer);
        appVerText = (TextView) rootView.findViewById(R.id.appVer);

        containerLayout = (LinearLayout) rootView.findViewById(R.id.llNeedUpgradeMobile);
        devVer2Text2 = (TextView) rootView.findViewById(R.id.devVer2);
        appVer2Text = (TextView) rootView.findViewById(R.id.appVer2);

        ((EditText) rootView.findViewById(R.id.psw)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is consumed here; returning false for other actions lets
                // the editor apply its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resumeUpload(ConfiguratorFragment.this);
                    return true;
                }
                return false;
            }
        });

        // The button and the keyboard Done action both call resumeUpload, so the two ways of
        // submitting the password behave the same.
        rootView.findViewById(R.id.checkPsw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resumeUpload(ConfiguratorFragment.this);
            }
        });

        bottomLayout = (LinearLayout) rootView.findViewById(R.id.llUpdateBtn);
        actionButton = (Button) rootView.findViewById(R.id.update);
        // Shown only by the final version gate, for device versions from 5.0.001 that also passed
        // the first gate.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reftype comes from the fragment's device through getBluetoothDevice at the
                // time of the click, not from a value cached earlier.
                refreshPanel(ConfiguratorFragment.this, getReftype(getBluetoothDevice(ConfiguratorFragment.this)));
            }
        });
        infoText = (TextView) rootView.findViewById(R.id.updateOnlyByDesktop);
        applyButton = (Button) rootView.findViewById(R.id.update2);
        applyButton.setOnClickListener(new View.OnClickListener() {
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
        resetButton = (Button) rootView.findViewById(R.id.cont);
        // Dismisses the update panel and carries on with configuration.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden before refreshSettings runs, so whatever refreshSettings
                // shows is not covered by it.
                getBottomLayout(ConfiguratorFragment.this).setVisibility(View.GONE);
                refreshSettings(ConfiguratorFragment.this);
            }
        });

        ((IconicsImageView) rootView.findViewById(R.id.reftype_img)).setIcon(ParamsAdapter.getIcon("REFTYPE"));
        reftypeSpinner = (Spinner) rootView.findViewById(R.id.reftype);
        // Every spinner below follows the same pattern: find the view, build an ArrayAdapter over
        // a label array with the shared item layout, set the platform dropdown layout, then attach
        // it.
        ArrayAdapter reftypeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, getReftypeNames(getActivity()));
        reftypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reftypeSpinner.setAdapter(reftypeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.period_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.ACTUALITY.toString()));
        doorSpinner = (Spinner) rootView.findViewById(R.id.period);
        // The spinner named doorSpinner is bound to view id period and filled from
        // pollIntervalNames, not from doorStateNames.
        ArrayAdapter periodSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, pollIntervalNames);
        periodSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        doorSpinner.setAdapter(periodSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs485_img)).setIcon("cmd-settings");
        repeatSpinner = (Spinner) rootView.findViewById(R.id.rs485_mode);
        ArrayAdapter rs485SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, busNames);
        rs485SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(rs485SpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs232_1_img)).setIcon("cmd-settings");
        interfaceSpinner = (Spinner) rootView.findViewById(R.id.rs232_1_mode);
        ArrayAdapter rs232SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, protocolNames);
        rs232SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interfaceSpinner.setAdapter(rs232SpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs232_2_img)).setIcon("cmd-settings");
        parityModeSpinner = (Spinner) rootView.findViewById(R.id.rs232_2_mode);
        ArrayAdapter parityModeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, deviceTypeNames);
        parityModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        parityModeSpinner.setAdapter(parityModeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.canspeed_img)).setIcon("cmd-speedometer");
        canspeedSpinner = (Spinner) rootView.findViewById(R.id.canspeed);
        ArrayAdapter canspeedSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, canSpeeds);
        canspeedSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        canspeedSpinner.setAdapter(canspeedSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.rs485speed_img)).setIcon("cmd-speedometer");
        baudRateSpinner = (Spinner) rootView.findViewById(R.id.rs485speed);
        ArrayAdapter baudRateSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, baudNames);
        baudRateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudRateSpinner.setAdapter(baudRateSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.period_reg_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.ACTUALITY.toString()));
        logIntervalSpinner = (Spinner) rootView.findViewById(R.id.period_reg);
        ArrayAdapter logIntervalSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, logPeriodNames);
        logIntervalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logIntervalSpinner.setAdapter(logIntervalSpinnerAdapter);
        // This gate must run before in1ModeSpinner and dataFormatSpinner build their adapters,
        // because they read doorStateNames when they are created. Moving it lower would leave them
        // with the old labels.
        if (getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()) != null) {
            deviceModel = getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress());
            // The version and the threshold are split on literal dots, because split takes a
            // regex. The sign of compareVersions is treated as an ordering. For example "5.0.000"
            // against itself gives 0, which passes the >= 0 test below.
            int result = compareVersions(deviceModel.split("\\."), "5.0.000".split("\\."));
            if (result >= 0) {
                // Replaces the labels with eight entries, matching the widened addressValues set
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
                addressValues = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
            }
        }
        ((IconicsImageView) rootView.findViewById(R.id.in1mode_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.IN1.toString()));
        // Built after the version gate, so for devices from 5.0.000 it shows the eight-entry label
        // set.
        in1ModeSpinner = (Spinner) rootView.findViewById(R.id.in1mode);
        ArrayAdapter in1ModeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, doorStateNames);
        in1ModeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        in1ModeSpinner.setAdapter(in1ModeSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.in2mode_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.IN2.toString()));
        dataFormatSpinner = (Spinner) rootView.findViewById(R.id.in2mode);
        ArrayAdapter dataFormatSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, doorStateNames);
        dataFormatSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataFormatSpinner.setAdapter(dataFormatSpinnerAdapter);
        ((IconicsImageView) rootView.findViewById(R.id.period_fullframe_img)).setIcon(ParamsAdapter.getIcon(ParamsAdapter.Params.ACTUALITY.toString()));
        pollIntervalSpinner = (Spinner) rootView.findViewById(R.id.period_fullframe);
        ArrayAdapter pollIntervalSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, fullframePeriods);
        pollIntervalSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pollIntervalSpinner.setAdapter(pollIntervalSpinnerAdapter);
        // The six zone spinners share one label array but each gets its own adapter instance.
        final String[] bitFieldNames = new String[]{
                "1", "2", "3"
        };
        bitField1Spinner = (Spinner) rootView.findViewById(R.id.zone1);
        ArrayAdapter bitField1SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, bitFieldNames);
        bitField1SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitField1Spinner.setAdapter(bitField1SpinnerAdapter);
        baudSpinner = (Spinner) rootView.findViewById(R.id.zone2);
        ArrayAdapter baudSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, bitFieldNames);
        baudSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        baudSpinner.setAdapter(baudSpinnerAdapter);
        bitField3Spinner = (Spinner) rootView.findViewById(R.id.zone3);
        ArrayAdapter bitField3SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, bitFieldNames);
        bitField3SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitField3Spinner.setAdapter(bitField3SpinnerAdapter);
        bitField4Spinner = (Spinner) rootView.findViewById(R.id.zone4);
        ArrayAdapter bitField4SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, bitFieldNames);
        bitField4SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitField4Spinner.setAdapter(bitField4SpinnerAdapter);
        bitField5Spinner = (Spinner) rootView.findViewById(R.id.zone5);
        ArrayAdapter bitField5SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, bitFieldNames);
        bitField5SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitField5Spinner.setAdapter(bitField5SpinnerAdapter);
        bitField6Spinner = (Spinner) rootView.findViewById(R.id.zone6);
        ArrayAdapter bitField6SpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, bitFieldNames);
        bitField6SpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitField6Spinner.setAdapter(bitField6SpinnerAdapter);
        name1Input = (EditText) rootView.findViewById(R.id.name1);
        channelInput1 = (EditText) rootView.findViewById(R.id.name2);
        channelInput2 = (EditText) rootView.findViewById(R.id.name3);
        channelInput3 = (EditText) rootView.findViewById(R.id.name4);
        channelInput4 = (EditText) rootView.findViewById(R.id.name5);
        channelInput5 = (EditText) rootView.findViewById(R.id.name6);
        len1Input = (EditText) rootView.findViewById(R.id.len1);
        keyEdit = (EditText) rootView.findViewById(R.id.len2);
        fourthEdit = (EditText) rootView.findViewById(R.id.len3);
        len4Input = (EditText) rootView.findViewById(R.id.len4);
        len5Input = (EditText) rootView.findViewById(R.id.len5);
        len6Input = (EditText) rootView.findViewById(R.id.len6);
        coefficient1Input = (EditText) rootView.findViewById(R.id.s1);
        coefficient2Input = (EditText) rootView.findViewById(R.id.s2);
        coefficient3Input = (EditText) rootView.findViewById(R.id.s3);
        addressEdit2 = (EditText) rootView.findViewById(R.id.s4);
        coefficient5Input = (EditText) rootView.findViewById(R.id.s5);
        coefficient6Input = (EditText) rootView.findViewById(R.id.s6);
        alarmCheck = (CheckBox) rootView.findViewById(R.id.cb1);
        cfgCheck2 = (CheckBox) rootView.findViewById(R.id.cb2);
        cfgCheck3 = (CheckBox) rootView.findViewById(R.id.cb3);
        cfgCheck4 = (CheckBox) rootView.findViewById(R.id.cb4);
        cfgCheck5 = (CheckBox) rootView.findViewById(R.id.cb5);
        cfgCheck6 = (CheckBox) rootView.findViewById(R.id.cb6);
        autoStartCheck = (CheckBox) rootView.findViewById(R.id.cb_manage_hou);
        enableFlagCheck = (CheckBox) rootView.findViewById(R.id.cb_sendonlyregtemp);
        // Created once here and kept for later operations on this screen.
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the back key can't dismiss it while an operation is running.
        progressDialog.setCancelable(false);
        ((IconicsImageView) rootView.findViewById(R.id.btname_img)).setIcon("cmd-bluetooth");
        idEdit = (EditText) rootView.findViewById(R.id.btname);
        ((IconicsImageView) rootView.findViewById(R.id.vrn_img)).setIcon("cmd-information-outline");
        addressEdit = (EditText) rootView.findViewById(R.id.vrn);
        ((IconicsImageView) rootView.findViewById(R.id.owner_name_img)).setIcon("cmd-account-card-details");
        portEdit = (EditText) rootView.findViewById(R.id.owner_name);

        // Passing an array to setFilters replaces any filters set in the layout, so each field
        // ends up with exactly the filters listed here.
        InputFilter.LengthFilter passwordLengthFilter = new InputFilter.LengthFilter(32);
        InputFilter.LengthFilter default15LengthFilter = new InputFilter.LengthFilter(15);
        ((EditText) rootView.findViewById(R.id.psw)).setFilters(new InputFilter[]{passwordLengthFilter});
        // The character filter runs before the length filter, so rejected input never counts
        // toward the 15-character limit.
        idEdit.setFilters(new InputFilter[]{addressFilter, default15LengthFilter});
        addressEdit.setFilters(new InputFilter[]{addressFilter, default15LengthFilter});
        // The owner name and the six channel name fields use cyrillicCharFilter instead of
        // addressFilter.
        portEdit.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        name1Input.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        channelInput1.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        channelInput2.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        channelInput3.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        channelInput4.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        channelInput5.setFilters(new InputFilter[]{cyrillicCharFilter, default15LengthFilter});
        // With sign disabled and decimal enabled, the twelve len and coefficient fields accept
        // digits and a decimal point but no minus sign. The single listener instance is shared by
        // all of them.
        DigitsKeyListener digitsKeyListener = new DigitsKeyListener(false, true);
        len1Input.setKeyListener(digitsKeyListener);
        keyEdit.setKeyListener(digitsKeyListener);
        fourthEdit.setKeyListener(digitsKeyListener);
        len4Input.setKeyListener(digitsKeyListener);
        len5Input.setKeyListener(digitsKeyListener);
        len6Input.setKeyListener(digitsKeyListener);
        coefficient1Input.setKeyListener(digitsKeyListener);
        coefficient2Input.setKeyListener(digitsKeyListener);
        coefficient3Input.setKeyListener(digitsKeyListener);
        addressEdit2.setKeyListener(digitsKeyListener);
        coefficient5Input.setKeyListener(digitsKeyListener);
        coefficient6Input.setKeyListener(digitsKeyListener);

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
                loadingLayout.setVisibility(View.GONE);

                devVer2Text.setText(getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()));
                appVerText.setText(currentVersion);

                // The stored device password is fetched here because this path never goes through
                // the password panel.
                devPassword = ExchangeThread.getDevPSW(getActivity(), bluetoothDevice);
                bottomLayout.setVisibility(View.VISIBLE);
                // Below 5.0.001 the update button is hidden and only the info text shows. From
                // 5.0.001 the button shows and the text is hidden, so exactly one of the two is
                // visible.
                if (compareVersions(getActivity().getIntent().getStringExtra("ver" + bluetoothDevice.getAddress()).split("\\."), "5.0.001".split("\\.")) < 0) {
                    actionButton.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);

                } else {
                    actionButton.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.GONE);
                }
            }
        }

        // Returns the fully wired view. All field references set above stay valid only while this
        // view is alive.
        return rootView;
    }

}
