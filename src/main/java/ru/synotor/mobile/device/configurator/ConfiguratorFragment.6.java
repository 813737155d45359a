/*
 * Drives a Bluetooth device configuration screen by sending numbered commands through
 * CommandProcessor.runCommand. Each call passes the device password, and the fragment itself is
 * the completion listener. A ProgressDialog tracks each exchange, and errors are reported in a
 * Snackbar on the activity's pager. A firmware upload is chunked: uploadFirmware opens the
 * protocol's asset and records type, offset and size in shared fields, and uploadNextChunk moves
 * the offset forward and calls it again. Restart chooses its command from the stored device
 * version, and addDowngradeButtons adds rollback buttons built from bundled asset folders.
 */
package ru.synotor.mobile.device.configurator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.AssetManager;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Keyboard;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener, AdapterView.OnItemSelectedListener {

    /**
     * Checked together with baudRateNames in addDowngradeButtons; both must be non-null and
     * compareVersions must return 0 for them before any rollback button is added.
     */
    public String[] dataModeNames;
    public String[] baudRateNames;
    public String modelName = "";
    public double coefficient3 = 0.34;
    public boolean busy2 = false;
    public int attempts = 0;

    public TextView statusText;

    public ProgressDialog progressDialog;
    public EditText channelInput4;
    public LinearLayout bottomLayout;
    public BluetoothDevice bluetoothDevice;
    public View rootView;
    public Button actionButton;

    public int channel6Events = 0;

    public String currentVersion = "";
    public String deviceName;
    public String devPassword;
    public boolean configDone = false;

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
     * Stores protocol and offset in the shared fields so uploadNextChunk can resume from them,
     * then opens the asset whose name contains the protocol number, for example protocol 3 gives
     * encrypt_firmware_3.bin.
     */
    public final void uploadFirmware(int protocol, int offset, String version) {
        firmwareOffset = offset;
        firmwareType = protocol;
        firmwareSize = 0;
        InputStream reader = null;
        try {
            AssetManager assetManager = getActivity().getAssets();
            reader = assetManager.open("encrypt_firmware_" + String.valueOf(protocol) + ".bin");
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
                        getProgressDialog(ConfiguratorFragment.this).setMax(getRetryLimit(ConfiguratorFragment.this));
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
        }
        // Sends command 0xE4 with the total size, the offset, the version and the stream already
        // advanced past offset bytes.
        CommandProcessor.runCommand(bluetoothDevice, 22, 0xE4, this, devPassword, firmwareSize, offset, version, reader);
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
                    getProgressDialog(ConfiguratorFragment.this).setProgress(getSelectedProtocol(ConfiguratorFragment.this));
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
            CommandProcessor.runCommand(bluetoothDevice, 11, 0x08, this, devPassword);
            showRebootAndFinish();
            return;
        }
        // For other versions, type 9 is sent and the rest is left to the completion listener.
        CommandProcessor.runCommand(bluetoothDevice, 9, 0x08, this, devPassword);
    }

    /**
     * Labels the dialog with getParameterLabel(colorCode), then sends type 8 with the caller's
     * command code, colorCode and commandName.
     */
    public final void installFirmware(int colorCode, int command, String commandName){
        progressDialog.setTitle("Обмен данными");
        progressDialog.setMessage("Установка " + getParameterLabel(colorCode));
        progressDialog.show();
        CommandProcessor.runCommand(bluetoothDevice, 8, command, this, devPassword, colorCode, commandName);
    }

    /**
     * Sends type 7 with command 0xDD and argument 0, matching the getParameterLabel(0) shown in
     * the message.
     */
    public final void pollDevice(){
        progressDialog.setMessage("Опрос " + getParameterLabel(0));
        progressDialog.show();
        CommandProcessor.runCommand(bluetoothDevice, 7, 0xDD, this, devPassword, 0);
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
     * Parallel to deviceTypeCodes: the name at index i goes with the code at index i, for example
     * "MODBUS" at index 1 with code 1. Both arrays must keep the same length and order.
     */
    public final String[] deviceTypeNames = new String[]{"JSON", "MODBUS", "DATACOLD 500", "DATACOLD 600", "Thermoking Cargo", "MAIRCOM", "TOUCHPRINT"};
    public final int[] deviceTypeCodes = new int[]{0, 1, 2, 3,  4, 5, 6};
    public final String[]protocolNames = new String[]{"ХОУ", "MODBUS", "JSON", "MAIRCOM"};

    /**
     * Chunk state shared by uploadFirmware and uploadNextChunk; each uploadFirmware call
     * overwrites it.
     */
    public int firmwareOffset = 0;
    public int firmwareType = 0;
    public int firmwareSize = 0;

    // Shows rollback buttons for each bundled "downgrade_to_*" asset folder when the versions match
    public final void addDowngradeButtons() {
        if (baudRateNames == null || dataModeNames == null) return;
        if (compareVersions(baudRateNames, dataModeNames) != 0) return;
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
        final LinearLayout exBlock = (LinearLayout) rootView.findViewById(R.id.experimental);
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
                        }
                        // Sends type 10 with command 0x09, passing getFirmwarePath and the opened
                        // stream.
                        CommandProcessor.runCommand(getBluetoothDevice(ConfiguratorFragment.this), 10, 0x09, ConfiguratorFragment.this, getFirmwarePath(ConfiguratorFragment.this), reader);
                    }
            });
            exBlock.addView(btn);
        }
    }
}
