/*
 * Reads a binary module from a chosen Bluetooth device, checks its CRC16 and lets the user save it
 * to a file or share it. onCreateView picks the target device from the hosting activity's intent
 * extras and wires the fetch button and the floating menu. The fetch button starts a command
 * through CommandProcessor with this fragment as listener and opens a progress dialog. The
 * progress and completion callbacks post their UI work with runOnUiThread. A successful reply
 * stores the bytes in moduleData and reveals the menu, so saving and sharing are reachable only
 * after at least one successful read.
 */
package ru.synotor.mobile.device.metrologic;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

public class MetrologicFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener  {

    /**
     * Request codes tell onRequestPermissionsResult which action to resume after the storage
     * permission is granted.
     */
    public static final int REQ_WRITE_FOR_FILE = 3001;
    public static final int REQ_WRITE_FOR_SHARE = 3002;

    private View rootView;

    private ProgressDialog progressDialog;
    private Button fetchButton;
    private TextView  resultText;
    /**
     * Raw payload of the last successful reply; null until the first one arrives, and the only
     * data saveModule writes.
     */
    private byte[] moduleData;

    LinearLayout resumeLayout;
    TextView statusLabel;
    TextView crcText;

    FloatingActionMenu actionMenu;

    private RadioGroup devSelector;
    private TextView devSelectorHeader;
    private RadioButton firstRadio;
    private RadioButton secondRadio;

    private BluetoothDevice firstDevice;
    private BluetoothDevice secondDevice;
    /**
     * Device used by fetch, file naming and sharing; set in onCreateView and kept in sync with the
     * radio buttons.
     */
    private BluetoothDevice selectedDevice;

    /**
     * Looks up a boolean intent extra keyed by "isRegistrator" plus the device address; a null
     * device or a missing extra both give false.
     */
    private boolean isRegistrator(BluetoothDevice device){
        if (null == device){
            return false;
        } else {
            return getActivity().getIntent().getBooleanExtra("isRegistrator" + device.getAddress(), false);
        }
    }

    @Override
    public void onPageSelected() {

    }

    @Override
    public void OnSndProgress(int commandId, int percent) {

    }

    @Override
    public void OnRcvProgress(int commandId, int percent) {
        // getActivity returns null once the fragment is detached, so late callbacks are dropped
        // instead of touching the UI.
        final Activity activity = getActivity();
        if (null == activity){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(percent);
            }
        });
    }

    @Override
    public void OnCommandComplete(final int cmdId, int callbackId, final String cmdResult, final byte[] data,
                                  CommandBase.States state, final Exception error)  {
        final Activity activity = getActivity();
        if (null == activity){
            return;
        }

        // Success is detected only by the exact result string "$RL_OK"; cmdResult must be non-null
        // because equals is called on it. The data is stored before the UI post so save and share
        // use the new bytes.
        if (cmdResult.equals("$RL_OK")){  // get metro module CRC, if success

            moduleData = data;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // fill/show resume
                    resumeLayout.setVisibility(View.VISIBLE);
                    actionMenu.setVisibility(View.VISIBLE);
                    // The CRC16 covers the whole payload. A match with the fixed value 0x60a2
                    // shows the status in blue, and any other value in red. %04x pads to four
                    // lower-case hex digits, e.g. 0x1f becomes "CRC16 = 0x001f".
                    int crc = Utils.crc16(data);

                    if (crc == 0x60a2){
                        statusLabel.setText("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430:");
                        statusLabel.setTextColor(Color.BLUE);
                        crcText.setText(String.format("CRC16 = 0x%04x", crc));
                        crcText.setTextColor(Color.BLUE);
                    }
                    else {
                        statusLabel.setText("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u041d\u0415 \u043f\u0440\u043e\u0439\u0434\u0435\u043d\u0430:");
                        statusLabel.setTextColor(Color.RED);
                        crcText.setText(String.format("CRC16 = 0x%04x", crc));
                        crcText.setTextColor(Color.RED);
                    }

                    // fill result
                    resultText.setVisibility(View.VISIBLE);
                    // The full payload is shown as hex text; the scrolling movement method set in
                    // onCreateView makes long dumps scrollable.
                    resultText.setText(Utils.bytesToHex(data));

                }
            });
        }

        // An exception wins over the result string. If both "$RL_OK" and an error arrive, the
        // success view above is still filled and the error toast is shown too. A null message is
        // replaced by a fixed fallback text.
        if (null != error) {  // if error exists
            activity.runOnUiThread(new Runnable() {  // report error
                @Override
                public void run() {
                    Toast.makeText(activity, "\u041e\u0448\u0438\u0431\u043a\u0430: " +
                            (error.getMessage() == null ? "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e" : error.getMessage()), Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            });

        }
        else if (!cmdResult.equals("$RL_OK")) {  // device responded
            activity.runOnUiThread(new Runnable() {
                // show device response
                @Override
                public void run() {
                    Toast.makeText(activity, "\u041e\u0448\u0438\u0431\u043a\u0430: " + cmdResult,
                            Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
            });
        }
        else   // all is OK!
        {
            // Plain success only needs the dialog closed, since the result view was posted above.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) progressDialog.dismiss();

                }
            });
        }

    }

    private File saveModule(boolean toStatusBar) {

        // The file name comes from the intent extra "sn" plus the selected device address. With sn
        // "123" the file is "123_metrologic.bin" in Utils.getExtDirectory(); a missing serial
        // gives "_metrologic.bin".
        String sn = getActivity().getIntent().getStringExtra("sn" + selectedDevice.getAddress());
        if (null == sn) sn = "";

        try {
            File file = new File(Utils.getExtDirectory() + '/' + sn + "_metrologic.bin");
            // An existing file of the same name is removed first, so each save replaces the
            // previous one.
            if (file.exists()) file.delete();
            FileOutputStream ostr = new FileOutputStream(file);
            ostr.write(moduleData);
            ostr.close();
            // The toast is shown only for a direct save; shareModule passes false because the
            // chooser follows instead.
            if (toStatusBar) {
                Toast.makeText(getActivity(), "\u041c\u0435\u0442\u0440\u043e\u043b\u043e\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u043c\u043e\u0434\u0443\u043b\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d \u0432 \u043a\u0430\u0442\u0430\u043b\u043e\u0433 \u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043f\u043e\u0434 \u0438\u043c\u0435\u043d\u0435\u043c "
                        + file.getName(), Toast.LENGTH_LONG).show();
            }
            return file;
        }
        catch (Exception e){
            Toast.makeText(getActivity(), "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 \u0432 \u0444\u0430\u0439\u043b!", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private void shareModule() {

        File file = saveModule(false);
        if (null == file) return;

        String sn = getActivity().getIntent().getStringExtra("sn" + selectedDevice.getAddress());
        if (null == sn) sn = "";

        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared by the app, or getUriForFile fails.
        Uri uri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getApplicationContext()
                        .getPackageName() + ".fileprovider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Lets the app chosen in the chooser read the content URI without its own storage
        // permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The subject and body embed the same serial number used in the file name, or an empty
        // string when none is present.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "\u041c\u0435\u0442\u0440\u043e\u043b\u043e\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439 \u043c\u043e\u0434\u0443\u043b\u044c IQFR S/N: " + sn);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "\u0417\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435! \u0412 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442\u0441\u044f \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u044b\u0439 \u043c\u0435\u0442\u0440\u043e\u043b\u043e\u0433\u0438\u0447\u0435\u0441\u043a\u0438\u0439" +
                " \u043c\u043e\u0434\u0443\u043b\u044c \u043f\u0440\u0438\u0431\u043e\u0440\u0430 synoTor Registrator S/N: " + sn + "\n\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430 \u043c\u043e\u0434\u0443\u043b\u044f CRC16 \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u0440\u0430\u0432\u043d\u0430 0x60A2");

        startActivity(Intent.createChooser(shareIntent, "\u042d\u043a\u0441\u043f\u043e\u0440\u0442..."));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // An empty result array means the request was interrupted, so nothing is resumed.
        if (grantResults.length == 0) return;

        // Each code resumes only its own action, and only when the single requested permission was
        // granted; a denial does nothing.
        if (requestCode == REQ_WRITE_FOR_FILE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveModule(true);
        }
        if (requestCode == REQ_WRITE_FOR_SHARE && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            shareModule();
        }
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.metrologic);
    }


    /**
     * progressDialog is created only by the fetch button, so it can still be null here; hence the
     * null check before dismissing.
     */
    public void onBtError() {
        final Activity activity = getActivity();
        if (null == activity){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != progressDialog)
                    progressDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_metrologic, container, false);

        devSelector = (RadioGroup) rootView.findViewById(R.id.devSelector);
        devSelectorHeader = (TextView) rootView.findViewById(R.id.devSelectorHearder);
        firstRadio = (RadioButton) rootView.findViewById(R.id.radioButtonFirst);
        secondRadio = (RadioButton) rootView.findViewById(R.id.radioButtonSecond);
        devSelectorHeader = (TextView) rootView.findViewById(R.id.devSelectorHearder);

        // Device choice, traced through the three checks: only the first is a registrator → first;
        // only the second → second; neither → first; both → isTwoReg stays true, the first is the
        // default and the radio group is shown.
        boolean isTwoReg = false;
        firstDevice = getActivity().getIntent().getParcelableExtra("device");
        secondDevice = getActivity().getIntent().getParcelableExtra("second_device");

        if (isRegistrator(firstDevice) && !isRegistrator(secondDevice)){
            selectedDevice = firstDevice;
        } else {
            isTwoReg = true;
        }

        if (isRegistrator(secondDevice) && !isRegistrator(firstDevice)){
            selectedDevice = secondDevice;
            isTwoReg = false;
        }

        if (!isRegistrator(firstDevice) && !isRegistrator(secondDevice)){
            selectedDevice = firstDevice;
            isTwoReg = false;
        }

        if (isTwoReg){
            selectedDevice = firstDevice;
            // The first three characters of each device name are dropped for the labels, so names
            // must be at least three characters long.
            firstRadio.setText(firstDevice.getName().substring(3));
            secondRadio.setText(secondDevice.getName().substring(3));
            devSelector.setVisibility(View.VISIBLE);
            devSelectorHeader.setText(R.string.sel_metro_dev);
            firstRadio.setChecked(true);

            // Keeps selectedDevice matching the checked button; other ids leave it unchanged.
            devSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch(checkedId){
                        case R.id.radioButtonFirst: selectedDevice = firstDevice; break;
                        case R.id.radioButtonSecond: selectedDevice = secondDevice; break;
                    }
                }
            });

        } else {
            // With a single target the selector is hidden and the header shows the trimmed name of
            // the chosen device.
            devSelector.setVisibility(View.GONE);
            devSelectorHeader.setText(selectedDevice.getName().substring(3));
        }

        fetchButton = (Button) rootView.findViewById(R.id.get);
        resultText = (TextView) rootView.findViewById(R.id.text);

        actionMenu = (FloatingActionMenu) rootView.findViewById(R.id.menu);

        View menuToFile = rootView.findViewById(R.id.menu_item_tofile);
        menuToFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                actionMenu.close(true);
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // On API level R and above the save runs without checking the permission. Below
                // that, the permission is requested with REQ_WRITE_FOR_FILE, the code
                // onRequestPermissionsResult checks to resume saving.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    saveModule(true);
                } else {
                    ActivityCompat.requestPermissions( getActivity(),  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                            REQ_WRITE_FOR_FILE);
                }
            }
        });


        View menuToEmail = rootView.findViewById(R.id.menu_item_email);
        menuToEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionMenu.close(true);
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Same check as the file item, but the request code REQ_WRITE_FOR_SHARE makes the
                // permission result resume sharing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    shareModule();
                } else {
                    ActivityCompat.requestPermissions( getActivity(),  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                            REQ_WRITE_FOR_SHARE);
                }
            }
        } );

        // The menu stays hidden until OnCommandComplete gets "$RL_OK", so save and share never run
        // before moduleData is filled.
        actionMenu.setVisibility(View.GONE);

        resultText.setMovementMethod(new ScrollingMovementMethod());
        resultText.setVisibility(View.GONE);

        resumeLayout = (LinearLayout) rootView.findViewById(R.id.resume);
        resumeLayout.setVisibility(View.GONE);
        statusLabel = (TextView) rootView.findViewById(R.id.resume_begin);
        crcText = (TextView) rootView.findViewById(R.id.resume_end);

        fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The device password comes from ExchangeThread.getDevPSW for the current
                // selection. Command id 3 is sent with this fragment as the listener that receives
                // progress and completion.
                String devPsw = ExchangeThread.getDevPSW(getActivity(), selectedDevice);
                CommandProcessor.runCommand(selectedDevice, 3, 0,
                        MetrologicFragment.this, devPsw);
                // A fresh non-cancelable dialog is built for each fetch, so only a completion, an
                // error or onBtError closes it. Hiding the old results keeps a stale CRC from
                // being shown during the new read.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setTitle("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0434\u0430\u043d\u043d\u044b\u0445");
                progressDialog.setProgress(0);
                progressDialog.show();
                resultText.setVisibility(View.GONE);
                resumeLayout.setVisibility(View.GONE);
            }
        });

        return rootView;
    }


}
