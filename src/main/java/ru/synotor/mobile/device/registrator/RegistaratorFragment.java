/*
 * Drives one data pull from a Bluetooth recorder, chosen from the one or two devices passed in the
 * activity intent, using the period and detail settings the user picks. For a print, save or
 * export, startReading opens a per-device dump file. It may first run a print-config exchange,
 * then readArchive has the ExchangeThread stream the archive into that file. writeRecordsToDb then
 * parses the file on a worker thread into the SQLite data table, and printOrShare acts on the
 * result. The flags cancelled and reading, the outputStream, selectedDevice and widgetId are
 * shared between the UI thread, the exchange callbacks and that worker thread. Status for a
 * home-screen widget goes out as PrintWidget broadcasts.
 */
package ru.synotor.mobile.device.registrator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gordonwong.materialsheetfab.MaterialSheetFab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import ru.synotor.mobile.App;
import ru.synotor.mobile.R;
import ru.synotor.mobile.archive.ArchiveActivity;
import ru.synotor.mobile.archive.stepper.StepperActivity;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.ToggleButtonGroupTableLayout;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.ReadArchiveListener;
import ru.synotor.mobile.utils.comproc.ReadPrintConfigsListener;
import ru.synotor.mobile.utils.regrecords.BasicRecord;
import ru.synotor.mobile.utils.regrecords.HeadRecord;
import ru.synotor.mobile.widgets.PrintWidget;

/**
 * onCreateView must run first: it compiles insertStatement and binds every view field that the
 * later methods dereference.
 */
public class RegistaratorFragment extends CustomFragment {
    /**
     * Both dialogs are indeterminate and are handed to StepperActivity.Print and Share; onResume
     * treats a visible printDialog as a print still running.
     */
    public ProgressDialog printDialog;
    public ProgressDialog exportDialog;
    /**
     * These four items come from the activity's own layout, not from rootView, so they are looked
     * up through getActivity().
     */
    public LinearLayout itemPrint;
    public LinearLayout itemSave;
    public LinearLayout itemExport;
    public LinearLayout itemArchive;
    /**
     * Shown instead of contentLayout whenever neither device is a registrator.
     */
    public TextView notSupportedText;
    public RadioGroup deviceRadioGroup;
    public ToggleButtonGroupTableLayout periodSelector;
    public ToggleButtonGroupTableLayout detailsSelector;
    public TextView devSelectorHeader;
    public RadioButton firstDeviceButton;
    public RadioButton secondDeviceButton;
    public LinearLayout contentLayout;
    /**
     * Holds the period, detail and device selectors; it is swapped with progressLayout while a
     * read runs, and onResume uses its visibility to tell whether a read is in progress.
     */
    public LinearLayout radioContentLayout;
    public LinearLayout progressLayout;
    public TextView progressHeader;
    public ProgressBar progressBar;
    public Button progressCancelButton;
    /**
     * Set by the cancel button and by onBtError, and reset by onReadCancelled. It is polled in the
     * publishProgress callbacks, which return !cancelled, and after every record slot in
     * writeRecordsToDb.
     */
    public boolean cancelled = false;
    /**
     * True from the moment startReading switches to the progress view until onReadCancelled; it
     * keeps the sheet FAB hidden and gates onBtError.
     */
    public boolean reading = false;
    /**
     * Read from the intent extras "device" and "second_device"; either may be null, which
     * isRegistratorDevice treats as not a registrator.
     */
    public BluetoothDevice firstDevice;
    public BluetoothDevice secondDevice;
    /**
     * Parallel to periodValues by index, so index 4 pairs radioButtonPeriod1440 with 1440. The
     * values are minutes, turned into milliseconds with *60L*1000L wherever a time window is
     * built.
     */
    public final int[] periodRadioIds = new int[]{
            R.id.radioButtonPeriodNow,
            R.id.radioButtonPeriod60,
            R.id.radioButtonPeriod180,
            R.id.radioButtonPeriod480,
            R.id.radioButtonPeriod1440,
            R.id.radioButtonPeriod2880,
            R.id.radioButtonPeriod4320,
            R.id.radioButtonPeriod7200,
            R.id.radioButtonPeriod10080,
            R.id.radioButtonPeriod20160,
            R.id.radioButtonPeriod43200,
            R.id.radioButtonPeriod1000000
    };
    public final int[] periodValues = new int[]{6, 60, 180, 480, 1440, 2880, 4320, 7200, 10080, 20160, 43200, 1000000};
    /**
     * Parallel to detailValues by index; the chosen value is saved as read_details and passed to
     * StepperActivity.Print.
     */
    public final int[] detailRadioIds = new int[]{
            R.id.radioButtonDet1,
            R.id.radioButtonDet5,
            R.id.radioButtonDet10,
            R.id.radioButtonDet15,
            R.id.radioButtonDet30,
            R.id.radioButtonDet45,
            R.id.radioButtonDet60,
            R.id.radioButtonDet120,
            R.id.radioButtonDet240,
            R.id.radioButtonDet1440
    };
    public final int[] detailValues = new int[]{1, 5, 10, 15, 30, 45, 60, 120, 240, 1440};
    /**
     * Stays null until onCreateView; UpdateContent returns early while it is null.
     */
    public View rootView = null;
    /**
     * Compiled once and reused for every record by bindRecord. INSERT OR IGNORE makes SQLite skip
     * a row that breaks a table constraint instead of failing the whole transaction.
     */
    public SQLiteStatement insertStatement;
    /**
     * The device every read, archive query and dump file name is based on; UpdateContent and
     * onWidgetPrint set it, and the device radio group changes it.
     */
    public BluetoothDevice selectedDevice = null;
    /**
     * 1 comes from the save item, 2 from export (Share), 3 from print and 4 from archive; all but
     * 4 are persisted as read_action.
     */
    public int readAction = 3;
    /**
     * Owned here and handed to the exchange thread through ReadArchiveListener.getFs; startReading
     * and onReadCancelled close it and set it to null.
     */
    public FileOutputStream outputStream;
    public static final int REQ_WRITE_FOR_GETDATA = 1001;

    /**
     * -1 means no widget-initiated print is in progress; onWidgetPrint stores the widget id, and
     * the manual print, export and archive items reset it.
     */
    public int widgetId = -1;

    /**
     * A device counts as a registrator only if DeviceActivity has an ExchangeThread for it and
     * that thread reports isRegistrator.
     */
    public final boolean isRegistratorDevice(BluetoothDevice device) {

        if (device == null)
            return false;

        final ExchangeThread task = DeviceActivity.getTask(device);
        return task != null && task.isRegistrator;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.registrator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_registarator, container, false);
        try {
            insertStatement = DbOpenHelper.getInstance(getActivity()).getDb()
                    .compileStatement("INSERT OR IGNORE INTO data (k,sn,vrn,ver,reftype,ts,i1,i2,adc1,adc2,adc3,adc4,adc5,adc6,f,connect,mt,mt2,mt3,sp,sp2,sp3,dr,dr2,dr3,rpm,conf,conf2,conf3,state,state2,state3,batv,afzt,alcnt,al1,al2,al3,ts_nvalid,adc1_nvalid,adc2_nvalid,adc3_nvalid,adc4_nvalid,adc5_nvalid,adc6_nvalid,f_nvalid,check_ts,sn_ts,vrn_ts,ver_ts,reftype_ts,offset,corrupted,reboot) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        } catch (Exception ex) {
            Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.db_error, Snackbar.LENGTH_SHORT).show();
            getActivity().finish();
            return null;
        }

        notSupportedText = (TextView)rootView.findViewById(R.id.not_supported);
        contentLayout = (LinearLayout)rootView.findViewById(R.id.content);
        radioContentLayout = (LinearLayout)rootView.findViewById(R.id.radiocontent);
        progressLayout = (LinearLayout)rootView.findViewById(R.id.progress);
        progressHeader = (TextView)rootView.findViewById(R.id.progress_header);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress_progress);
        progressCancelButton = (Button)rootView.findViewById(R.id.progress_cancel);
        // The button only raises the flag; the read stops when the exchange thread or the write
        // loop next checks it.
        progressCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
            }
        });

        deviceRadioGroup = (RadioGroup)rootView.findViewById(R.id.devSelector);
        periodSelector = (ToggleButtonGroupTableLayout) rootView.findViewById(R.id.periodSelector);
        detailsSelector = (ToggleButtonGroupTableLayout) rootView.findViewById(R.id.detailsSelector);
        devSelectorHeader = (TextView)rootView.findViewById(R.id.devSelectorHearder);

        firstDeviceButton = (RadioButton)rootView.findViewById(R.id.radioButtonFirst);
        secondDeviceButton = (RadioButton)rootView.findViewById(R.id.radioButtonSecond);

        devSelectorHeader = (TextView)rootView.findViewById(R.id.devSelectorHearder);
        // Starts in the unsupported state; UpdateContent switches to the content once a
        // registrator is found.
        notSupportedText.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int index;
        // Restores the saved choice through the parallel arrays: the default 1440 gives index 4
        // and checks radioButtonPeriod1440. A stored value missing from the array gives a negative
        // index and leaves the selector unchecked.
        index = Utils.getArrayIndex(periodValues, pref.getInt("read_period", 1440));
        if (index >= 0)
            periodSelector.check(periodRadioIds[index]);
        index = Utils.getArrayIndex(detailValues, pref.getInt("read_details", 15));
        if (index >= 0)
            detailsSelector.check(detailRadioIds[index]);
        // Registered after the restore above, so restoring the buttons does not run the saving
        // code.
        periodSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Maps the checked button id back to its array index, then saves the value at that
                // index in the parallel array.
                final int index = Utils.getArrayIndex(RegistaratorFragment.this.periodRadioIds, checkedId);
                savePreferenceValue("read_period", RegistaratorFragment.this.periodValues[index]);
            }
        });

        detailsSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                final int index = Utils.getArrayIndex(RegistaratorFragment.this.detailRadioIds, checkedId);
                savePreferenceValue("read_details", RegistaratorFragment.this.detailValues[index]);
            }
        });

        firstDevice = getActivity().getIntent().getParcelableExtra("device");
        secondDevice = getActivity().getIntent().getParcelableExtra("second_device");

        // The last persisted action is loaded; the click handlers below overwrite it before any
        // read.
        readAction = pref.getInt("read_action", 3);

        printDialog = new ProgressDialog(getActivity());
        printDialog.setIndeterminate(true);
        printDialog.setTitle(getString(R.string.print));

        exportDialog = new ProgressDialog(getActivity());
        exportDialog.setIndeterminate(true);
        exportDialog.setTitle(getString(R.string.export));

        itemPrint = (LinearLayout)getActivity().findViewById(R.id.item_print);
        itemSave = (LinearLayout)getActivity().findViewById(R.id.item_save);
        itemExport = (LinearLayout)getActivity().findViewById(R.id.item_export);
        itemArchive = (LinearLayout)getActivity().findViewById(R.id.item_archive);

        // Print, export and archive clear widgetId so a manual run is not reported to a widget;
        // save leaves it unchanged.
        itemPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetId = -1;
                requestReadWithPermission(3);
            }
        });
        itemSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestReadWithPermission(1);
            }
        });
        itemExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetId = -1;
                requestReadWithPermission(2);
            }
        });
        itemArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetId = -1;
                requestReadWithPermission(4);
            }
        });
        return rootView;
    }

    /**
     * Below Android R without storage permission, it broadcasts PrintWidget.ACTION_ASK for the
     * current widgetId and asks for the permission. The read resumes in onRequestPermissionsResult
     * with the readAction stored here. From R on, the read starts directly.
     */
    public final void requestReadWithPermission(int action) {
        readAction = action;
        int storagePermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && (storagePermission != PackageManager.PERMISSION_GRANTED)) {
            Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
            printIntent.setAction(PrintWidget.ACTION_ASK);
            printIntent.putExtra("widget_id", widgetId);
            App.getAppContext().sendBroadcast(printIntent);
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_FOR_GETDATA);
        } else {
            startReading(action);
        }
    }

    /**
     * Prepares the dump file and progress UI for a device read and picks the exchange path; action
     * 4 only opens the local archive.
     */
    public final void startReading(int action) {
        readAction = action;

        // The archive view uses data already in the database; no device exchange happens and the
        // action is not persisted.
        if (action == 4) {
            showArchive();
            return;
        }

        // commit() writes synchronously, so read_action is stored before the read begins.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("read_action", action);
        editor.commit();

        // Captured so the exchange task is looked up for the device chosen at this moment.
        final BluetoothDevice currentDevice = selectedDevice;

        final Date date = new Date();
        long timeLimit = date.getTime() + pref.getInt("read_period", 1440)*60L*1000L;

        // For a print, a true result from CheckPrinters ends the call before any file or UI state
        // changes.
        if ((readAction == 3)) {
            if (StepperActivity.CheckPrinters(getActivity()))
                return;
        }


        // Closes a stream left from an earlier read before a new one is opened on the same file.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
            }
            outputStream = null;
        }


        // The dump lives in the app's private files directory under the MAC address with colons
        // replaced, for example AA:BB:CC:DD:EE:FF becomes AA_BB_CC_DD_EE_FF.bin. writeRecordsToDb
        // rebuilds the same name to read it back.
        File file = getActivity().getFileStreamPath(selectedDevice.getAddress().replace(":", "_") + ".bin");


        if (file.exists()) {
            file.delete();
        }

        // If the file cannot be opened, only the widget is told, through ACTION_ASK with an error
        // text, and the UI stays in the options view.
        try {
            outputStream = new FileOutputStream(file);
        } catch (Exception ex) {
            Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
            printIntent.setAction(PrintWidget.ACTION_ASK);
            printIntent.putExtra("widget_id", widgetId);
            printIntent.putExtra("result", "Ошибка при работе с файлом выгрузки");
            App.getAppContext().sendBroadcast(printIntent);
            return;
        }
        ((DeviceActivity) getActivity()).hideAllButtons();
        radioContentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        progressHeader.setText("Подготовка");
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        cancelled = false;
        reading = true;

        // Falls back to DeviceActivity.taskMain when no task is registered for this device.
        ExchangeThread task = DeviceActivity.getTask(currentDevice);
        if (task == null) {
            task = DeviceActivity.taskMain;
        }
        final ExchangeThread readTask = task;
        // The print-config exchange runs first only when the task has no ownerName and
        // is_params_allow_reading is set. Its success chains into readArchive on the same task;
        // otherwise readArchive is called at once.
        if ((readTask.ownerName == null) && (readTask.is_params_allow_reading)) {
            task.setReadPrintConfigsListener(new ReadPrintConfigsListener() {
                @Override
                public void onReadingComplete(final Exception ex) {
                    // A failed config read ends the whole read: the UI shows the cancel or error
                    // message and is restored on the UI thread, and the widget gets the same text
                    // through ACTION_ASK.
                    if (ex != null) {
                        // The callback arrives from the exchange thread, so the fragment may
                        // already be detached; the UI part is skipped then.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (cancelled)
                                        Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.read_cancel_message, Snackbar.LENGTH_SHORT).show();
                                    else
                                        Snackbar.make(((DeviceActivity)getActivity()).pager, "Ошибка: " + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
                                    onReadCancelled();
                                }
                            });
                        Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
                        printIntent.setAction(PrintWidget.ACTION_ASK);
                        printIntent.putExtra("widget_id", widgetId);
                        if (cancelled)
                            printIntent.putExtra("result", getString(R.string.read_cancel_message));
                        else
                            printIntent.putExtra("result", "Ошибка: " + ex.getMessage());
                        App.getAppContext().sendBroadcast(printIntent);
                        return;
                    }
                    readArchive(readTask);
                }

                @Override
                public boolean publishProgress(final String str) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHeader.setText(str);
                        }
                    });
                    return !cancelled;
                }
            });
        } else {
            readArchive(task);
        }
    }

    /**
     * Finds the newest and oldest valid timestamps stored for the device's serial, then the vrn at
     * the newest one, and opens ArchiveActivity with sn, vrn, from and to. Rows with ts_nvalid or
     * corrupted set, and rows not below Utils.getTSLimit(), are left out.
     */
    public final void showArchive() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Cursor c = null;
        try {
            c = DbOpenHelper.getInstance(getActivity()).getDb().rawQuery("SELECT max(ts) FROM data WHERE " +
                    " sn = ? AND ts_nvalid = 'false' AND ts<?  AND corrupted = 'false' ", new String[]{DeviceActivity.getTask(selectedDevice).sn, Utils.getTSLimit()});
        } catch (Exception ex) {
            Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.db_error, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Date dateTo = null;
        // An aggregate returns one row even when nothing matches, with NULL in the column; that
        // case shows the no-data message and stops.
        while (c.moveToNext()) {
            try {
                if (c.isNull(0)) {
                    Snackbar.make(((DeviceActivity)getActivity()).pager, "Нет данных!", Snackbar.LENGTH_SHORT).show();
                    c.close();
                    return;
                }
                dateTo = Formatting.formatForSqlDate().parse(c.getString(0));
            } catch (ParseException ex) {
                dateTo = null;
            }
        }
        c.close();

        try {
            c = DbOpenHelper.getInstance(getActivity()).getDb().rawQuery("SELECT min(ts) FROM data WHERE " +
                    " sn = ? AND ts_nvalid = 'false' AND ts<?  AND corrupted = 'false' ", new String[]{DeviceActivity.getTask(selectedDevice).sn, Utils.getTSLimit()});
        } catch (Exception ex) {
            Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.db_error, Snackbar.LENGTH_SHORT).show();
            return;
        }
        Date dateFrom = null;
        // Same as the max query; here a NULL result is reported with a Toast instead of a
        // Snackbar.
        while (c.moveToNext()) {
            try {
                if (c.isNull(0)) {
                    Toast.makeText(getActivity(), "Нет данных!", Toast.LENGTH_SHORT).show();
                    c.close();
                    return;
                }
                dateFrom = Formatting.formatForSqlDate().parse(c.getString(0));
            } catch (ParseException ex) {
                dateFrom = null;
            }
        }
        c.close();

        String vrn = null;
        try {
            // Matches the exact newest timestamp string, so its format must equal the one
            // bindRecord stores through Utils.getDbDateFromMills.
            c = DbOpenHelper.getInstance(getActivity()).getDb().rawQuery("SELECT vrn FROM data WHERE " +
                    "ts=? AND sn = ?  AND corrupted = 'false' ", new String[]{Utils.getDbDateFromMills(dateTo.getTime()), DeviceActivity.getTask(selectedDevice).sn});
        } catch (Exception ex) {
            Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.db_error, Snackbar.LENGTH_SHORT).show();
            return;
        }
        // vrn stays null if no uncorrupted row has that timestamp.
        if (c.moveToNext())
            vrn = c.getString(0);

        c.close();

        final Intent intent = new Intent(getActivity(), ArchiveActivity.class);
        intent.putExtra("sn", DeviceActivity.getTask(selectedDevice).sn);
        intent.putExtra("vrn", vrn);
        // Only dateFrom can still be null here. Then putExtra("from") throws first, so neither
        // from nor to is set and ArchiveActivity starts without them.
        try {
            intent.putExtra("from", dateFrom.getTime());
            intent.putExtra("to", dateTo.getTime());
        } catch (Exception ex) {
        }

        startActivity(intent);
        return;
    }

    /**
     * Fetches the device password once, then registers the listener the exchange thread calls for
     * the output stream, the read window, the password, progress and completion.
     */
    public final void readArchive(ExchangeThread task) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final String psw = ExchangeThread.getDevPSW(getActivity(), task.current_dev);

        task.setReadArchiveListener(new ReadArchiveListener() {
            @Override
            public FileOutputStream getFs() {
                return outputStream;
            }

            // Read from preferences on each call; with the default 1440 the device is asked for
            // one day of minutes.
            @Override
            public long getMinutes() {
                return pref.getInt("read_period", 1440);
            }

            @Override
            public String getPsw() {
                return psw;
            }

            @Override
            public void onReadingComplete(final Exception ex, long timeOffset) {
                if (ex != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled)
                                Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.read_cancel_message, Snackbar.LENGTH_SHORT).show();
                            else
                                Snackbar.make(((DeviceActivity)getActivity()).pager, "Ошибка: " + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
                            onReadCancelled();
                        }
                    });
                    Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
                    printIntent.setAction(PrintWidget.ACTION_ASK);
                    printIntent.putExtra("widget_id", widgetId);
                    if (cancelled)
                        printIntent.putExtra("result", getString(R.string.read_cancel_message));
                    else
                        printIntent.putExtra("result", "Ошибка: " + ex.getMessage());
                    App.getAppContext().sendBroadcast(printIntent);
                    return;
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // writeRecordsToDb returns its failure instead of throwing, and uses the
                        // same file name that startReading wrote.
                        final Exception ex = writeRecordsToDb(RegistaratorFragment.this.selectedDevice, timeOffset);
                        if ((ex != null)) {
                            final boolean wasCancelled = cancelled; // onReadCancelled resets it
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onReadCancelled();
                                    if (wasCancelled)
                                        Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.read_cancel_message, Snackbar.LENGTH_SHORT).show();
                                    else
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.warning)
                                                .setMessage("Ошибка: " + ex.getMessage())
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                }
                            });
                            // After a cancel the widget gets the cancel text; other write errors
                            // send ACTION_ASK without a result.
                            if (wasCancelled) {
                                Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
                                printIntent.setAction(PrintWidget.ACTION_ASK);
                                printIntent.putExtra("widget_id", getCurPrintWidgetID());
                                printIntent.putExtra("result", getString(R.string.read_cancel_message));
                                App.getAppContext().sendBroadcast(printIntent);
                            } else {
                                Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
                                printIntent.setAction(PrintWidget.ACTION_ASK);
                                printIntent.putExtra("widget_id", getCurPrintWidgetID());
                                App.getAppContext().sendBroadcast(printIntent);
                            }
                            return;
                        }
                        // onReadCancelled also serves as the normal end of a read: it closes the
                        // stream and restores the options view before printOrShare runs.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.read_successfull, Snackbar.LENGTH_SHORT).show();
                                onReadCancelled();
                                printOrShare();
                            }
                        });
                    }
                });
                thread.start();
            }

            @Override
            public boolean publishProgress(final String str) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHeader.setText(str);
                    }
                });
                return !cancelled;
            }

            @Override
            public boolean publishProgress(final int percentage) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.isIndeterminate()) {
                            progressHeader.setText("Чтение данных с устройства");
                            progressBar.setIndeterminate(false);
                        }
                        int p = percentage * 50 / 100;
                        progressHeader.setText(getString(R.string.read_data_fr_dev) + p + "%");
                        progressBar.setProgress(p);
                    }
                });
                return !cancelled;
            }
        });
    }

    /**
     * Ends a read whether it succeeded, failed or was cancelled. It touches views, so every caller
     * posts it through runOnUiThread.
     */
    public final void onReadCancelled() {
        cancelled = false;
        reading = false;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
            }
            outputStream = null;
        }
        progressLayout.setVisibility(View.GONE);
        radioContentLayout.setVisibility(View.VISIBLE);

        // Refreshes the device selection and FAB only if this fragment is the pager's current
        // page.
        final int pos = ((DeviceActivity) getActivity()).pager.getCurrentItem();
        final CustomFragment fragment = ((DeviceActivity) getActivity()).devicePagerAdapter.getItem(pos);
        if (fragment instanceof RegistaratorFragment)
            onPageSelected();
    }

    /**
     * Decides which device is used and whether the device chooser is shown, based on which of the
     * two devices are registrators.
     */
    public void UpdateContent() {
        if (rootView == null)
            return;

        // With no registrator, selectedDevice is cleared and the activity's action buttons are
        // hidden.
        if ((!isRegistratorDevice(firstDevice)) && (!isRegistratorDevice(secondDevice))) {
            selectedDevice = null;
            notSupportedText.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            if (getActivity() instanceof DeviceActivity)
                ((DeviceActivity) getActivity()).hideAllButtons();
            return;
        }

        // Exactly one registrator selects it and hides the chooser; with two, a previous selection
        // is kept, or firstDevice is used.
        boolean doubleDevice = true;

        if ((isRegistratorDevice(firstDevice)) && (!isRegistratorDevice(secondDevice))) {
            selectedDevice = firstDevice;
            doubleDevice = false;
        }

        if ((isRegistratorDevice(secondDevice)) && (!isRegistratorDevice(firstDevice))) {
            selectedDevice = secondDevice;
            doubleDevice = false;
        }

        if (doubleDevice) {
            if (selectedDevice == null)
                selectedDevice = firstDevice;
            // The buttons show each Bluetooth name minus its first three characters, so a name
            // "ABC123" is shown as "123".
            firstDeviceButton.setText(firstDevice.getName().substring(3));
            secondDeviceButton.setText(secondDevice.getName().substring(3));
            deviceRadioGroup.setVisibility(View.VISIBLE);
            devSelectorHeader.setVisibility(View.VISIBLE);
            // The check state is derived from MAC addresses, so it matches selectedDevice even
            // when it came from a widget.
            firstDeviceButton.setChecked(selectedDevice.getAddress().equals(firstDevice.getAddress()));
            secondDeviceButton.setChecked(selectedDevice.getAddress().equals(secondDevice.getAddress()));
            // Replaced on every refresh; a button id outside the two cases leaves selectedDevice
            // unchanged.
            deviceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radioButtonFirst:
                            selectedDevice = RegistaratorFragment.this.firstDevice;
                            break;
                        case R.id.radioButtonSecond:
                            selectedDevice = RegistaratorFragment.this.secondDevice;
                            break;
                    }
                }
            });
        } else {
            deviceRadioGroup.setVisibility(View.GONE);
            devSelectorHeader.setVisibility(View.GONE);
        }
        notSupportedText.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        if (!(getActivity() instanceof DeviceActivity))
            return;

        // The FAB is only shown when DeviceActivity reports this fragment as the selected one.
        if (((DeviceActivity)getActivity()).isFragmentSelected(this))
            showSheetFab();
    }

    /**
     * The FAB stays hidden during a read, and is not shown over an open sheet.
     */
    public final void showSheetFab() {
        if (reading)
            return;

        MaterialSheetFab fab = ((DeviceActivity)getActivity()).registrator_fam;
        if (!fab.isSheetVisible())
            fab.showFab();
    }

    /**
     * Acts on the data just stored: action 2 shares and action 3 prints; action 1 stops once the
     * data is in the database.
     */
    public final void printOrShare() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The serial is taken from an intent extra keyed by "sn" plus the device address.
        final String  sn = getActivity().getIntent().getStringExtra("sn" + selectedDevice.getAddress());

        final Date endDate = new Date();
        // The window ends now and starts read_period minutes earlier; 1440 gives 1440*60*1000 =
        // 86,400,000 ms.
        final Date startDate = new Date(endDate.getTime() - pref.getInt("read_period", 1440)*60L*1000L);

        switch (readAction) {
            case 2:
                StepperActivity.Share(getActivity(), sn, pref.getInt("read_period", 1440)*60L*1000L, startDate.getTime(), endDate.getTime(),
                        null, false, true, exportDialog);
                break;
            case 3:
                StepperActivity.Print(getActivity(), sn, pref.getInt("read_period", 1440)*60L*1000L, startDate.getTime(), endDate.getTime(),
                        pref.getInt("read_details", 15), null, false, true, printDialog);
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_WRITE_FOR_GETDATA)
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startReading(readAction);
    }

    /**
     * Parses the dump as 4096-byte blocks, each starting with a 64-byte head record followed by
     * 32-byte records. All inserts run in one transaction that is marked successful only if every
     * block is processed. A cancel or any other exception returns the exception, and
     * endTransaction then rolls back every insert.
     */
    public final Exception writeRecordsToDb(BluetoothDevice currentDevice, long timeOffset) {
        File file = getActivity().getFileStreamPath(currentDevice.getAddress().replace(":", "_") + ".bin");
        if (!file.exists()) {
            return new Exception("file not found!");
        }
        FileInputStream inp = null;
        try {
            inp = new FileInputStream(file);
        } catch (Exception ex) {
            return new Exception("file inp stream not open!");
        }

        DbOpenHelper.getInstance(getActivity()).getDb().beginTransaction();
        try {
            try {
                // available() on a local file stream serves as the file size for both the block
                // count and the progress figures.
                final int size = inp.available();
                int offset = 0;
                int blockEnd = 4096;
                // Integer division: a 10000-byte file gives 2 blocks and its last 1808 bytes are
                // not parsed.
                int blockCount = size / 4096;

                // After a 64-byte head, each block holds (4096 - 64) / 32 = 126 record slots.
                for (int i = 0; i < blockCount; i++) {
                    HeadRecord headRecord = null;
                    BasicRecord basicRecord = null;

                    // corrupted head records are skipped; unreadable ones only up to the block end
                    while (headRecord == null) {
                        try {
                            byte[] block = new byte[64];
                            inp.read(block);
                            // The head record is built with the offset of its first byte, before
                            // offset is advanced.
                            headRecord = new HeadRecord(offset, block);
                            offset += 64;
                            final int progress = offset;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The write phase maps offset onto 50 to 100 percent: with
                                    // size 8192 and offset 4096, 50 + 409600 / 8192 / 2 = 50 + 25
                                    // = 75.
                                    final int p = 50 + progress * 100 / size / 2;
                                    progressHeader.setText(getString(R.string.wrie_to_db) + p + "%");
                                    progressBar.setProgress(p);
                                }
                            });
                            if (headRecord.isCorrupted())
                                headRecord = null;
                        } catch (Exception ex) {
                            offset += 64;
                            final int progress = offset;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final int p = 50 + progress * 100 / size / 2;
                                    progressHeader.setText(getString(R.string.write_to_db) + p + "%");
                                    progressBar.setProgress(p);
                                }
                            });
                            if (offset >= blockEnd)
                                break;
                        }
                    }

                    // If no readable head turned up before the block end, the whole block's
                    // records are skipped and parsing moves to the next block.
                    if (headRecord != null) {
                        for (; offset < blockEnd; ) {
                            try {
                                byte[] block = new byte[32];
                                inp.read(block);
                                // A record's time value is its file offset plus the device's
                                // timeOffset, reduced once by 0x400000 when it is larger: 0x400010
                                // becomes 0x10.
                                long rmills = (long) offset + timeOffset;
                                if (rmills > 0x400000)
                                    rmills -= 0x400000;

                                // a record of all 0xFF bytes is empty
                                boolean allFF = true;
                                for (int ii = 0; ii < block.length; ++ii)
                                    if (block[ii] != (byte) 0xFF) {
                                        allFF = false;
                                        break;
                                    }
                                if (!allFF)
                                    basicRecord = new BasicRecord((int) rmills, headRecord, block);
                                else
                                    basicRecord = null;
                                // offset moves before the empty check, so an empty slot still
                                // counts toward blockEnd.
                                offset += 32;
                                if (basicRecord == null) {
                                    final int progress = offset;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final int p = 50 + progress * 100 / size / 2;
                                            progressHeader.setText(getString(R.string.write_to_db) + p + "%");
                                            progressBar.setProgress(p);
                                        }
                                    });
                                    // An empty slot with more slots left goes straight to the next
                                    // one; the last slot falls through with nothing to bind.
                                    if (offset < blockEnd)
                                        continue;
                                }
                            } catch (Exception ex) {
                                offset += 32;
                                final int progress = offset;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final int p = 50 + progress * 100 / size / 2;
                                        progressHeader.setText(getString(R.string.write_to_db) + p + "%");
                                        progressBar.setProgress(p);
                                    }
                                });
                                // A slot that fails to parse is skipped the same way; on the last
                                // slot basicRecord is cleared so the record from the previous slot
                                // is not bound again.
                                if (offset < blockEnd)
                                    continue;
                                basicRecord = null;
                            }
                            if (basicRecord != null) {
                                bindRecord(basicRecord, insertStatement);
                            }
                            final int progress = offset;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final int p = 50 + progress * 100 / size / 2;
                                    progressHeader.setText(getString(R.string.write_to_db) + p + "%");
                                    progressBar.setProgress(p);
                                }
                            });
                            // Checked after every slot; the thrown exception reaches the catch
                            // below and the transaction is not marked successful.
                            if (cancelled)
                                throw new Exception("Cancel");
                        }
                    }
                    blockEnd += 4096;
                }
                DbOpenHelper.getInstance(getActivity()).getDb().setTransactionSuccessful();
                return null;
            } catch (Exception ex) {
                Snackbar.make(((DeviceActivity)getActivity()).pager, R.string.db_error, Snackbar.LENGTH_SHORT).show();
                // The exception is returned rather than thrown, so the worker thread in
                // readArchive picks the message.
                return ex;
            }
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise every row
            // inserted from this file is discarded.
            try {
                inp.close();
            } catch (IOException ex) {
            }
            DbOpenHelper.getInstance(getActivity()).getDb().endTransaction();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHeader.setText(R.string.write_to_db_100);
                    progressBar.setProgress(100);
                }
            });
        }
    }

    /**
     * Any failure while formatting the six timestamps skips the record without binding or
     * inserting, so one bad record does not end the read.
     */
    public final void bindRecord(BasicRecord r, SQLiteStatement stmt) {
        String tsAsString;
        String checkTsAsString;
        String snTsAsString;
        String vrnTsAsString;
        String verTsAsString;
        String reftypeTsAsString;

        try {
            tsAsString = Utils.getDbDateFromMills(r.getTIMESTAMP().getTime());
            checkTsAsString = Utils.getDbDateFromMills(r.getCHECK_TS().getTime());
            snTsAsString = Utils.getDbDateFromMills(r.getSN_TS().getTime());
            vrnTsAsString = Utils.getDbDateFromMills(r.getVRN_TS().getTime());
            verTsAsString = Utils.getDbDateFromMills(r.getVER_TS().getTime());
            reftypeTsAsString = Utils.getDbDateFromMills(r.getREFTYPE_TS().getTime());
        } catch (Exception ex){
            return;
        }

        // The k column joins the formatted timestamp and the serial, so a second read of the same
        // moment and device makes the same key.
        stmt.bindString(1, tsAsString + r.getSN());
        stmt.bindString(2, r.getSN());
        stmt.bindString(3, r.getVRN());
        stmt.bindString(4, r.getVER());
        stmt.bindString(5, String.valueOf(r.getREFTYPE()));
        stmt.bindString(6, tsAsString);
        stmt.bindString(7, String.valueOf(r.getI1()));
        stmt.bindString(8, String.valueOf(r.getI2()));
        stmt.bindString(9, String.valueOf(r.getADC1()));
        stmt.bindString(10, String.valueOf(r.getADC2()));
        stmt.bindString(11, String.valueOf(r.getADC3()));
        stmt.bindString(12, String.valueOf(r.getADC4()));
        stmt.bindString(13, String.valueOf(r.getADC5()));
        stmt.bindString(14, String.valueOf(r.getADC6()));
        stmt.bindString(15, String.valueOf(r.getF()));
        stmt.bindString(16, String.valueOf(r.getCONNECT()));
        stmt.bindString(17, String.valueOf(r.getMT()));
        stmt.bindString(18, String.valueOf(r.getMT2()));
        stmt.bindString(19, String.valueOf(r.getMT3()));
        stmt.bindString(20, String.valueOf(r.getSP()));
        stmt.bindString(21, String.valueOf(r.getSP2()));
        stmt.bindString(22, String.valueOf(r.getSP3()));
        stmt.bindString(23, String.valueOf(r.getDR()));
        stmt.bindString(24, String.valueOf(r.getDR2()));
        stmt.bindString(25, String.valueOf(r.getDR3()));
        stmt.bindString(26, String.valueOf(r.getRPM()));
        stmt.bindString(27, String.valueOf(r.getCONF()));
        stmt.bindString(28, String.valueOf(r.getCONF2()));
        stmt.bindString(29, String.valueOf(r.getCONF3()));
        stmt.bindString(30, String.valueOf(r.getSTATE()));
        stmt.bindString(31, String.valueOf(r.getSTATE2()));
        stmt.bindString(32, String.valueOf(r.getSTATE3()));
        stmt.bindString(33, String.valueOf(r.getBATV()));
        stmt.bindString(34, String.valueOf(r.getAFZT()));
        stmt.bindString(35, String.valueOf(r.getALCNT()));
        stmt.bindString(36, String.valueOf(r.getAL1()));
        stmt.bindString(37, String.valueOf(r.getAL2()));
        stmt.bindString(38, String.valueOf(r.getAL3()));
        // Booleans are bound through String.valueOf as "true" or "false"; showArchive's filters
        // such as ts_nvalid = 'false' rely on this text form.
        stmt.bindString(39, String.valueOf(r.getTS_NVALID()));
        stmt.bindString(40, String.valueOf(r.getADC1_NVALID()));
        stmt.bindString(41, String.valueOf(r.getADC2_NVALID()));
        stmt.bindString(42, String.valueOf(r.getADC3_NVALID()));
        stmt.bindString(43, String.valueOf(r.getADC4_NVALID()));
        stmt.bindString(44, String.valueOf(r.getADC5_NVALID()));
        stmt.bindString(45, String.valueOf(r.getADC6_NVALID()));
        stmt.bindString(46, String.valueOf(r.getF_NVALID()));
        stmt.bindString(47, checkTsAsString);
        stmt.bindString(48, snTsAsString);
        stmt.bindString(49, vrnTsAsString);
        stmt.bindString(50, verTsAsString);
        stmt.bindString(51, reftypeTsAsString);
        // offset is the record's own value from BasicRecord, not the file position used in
        // writeRecordsToDb.
        stmt.bindString(52, String.valueOf(r.getOffset()));
        stmt.bindString(53, String.valueOf(r.isCorrupted()));
        stmt.bindString(54, String.valueOf(r.wasReboot()));

        // All 54 placeholders are rebound on every call, so nothing from the previous record is
        // left on the reused statement.
        stmt.executeInsert();
    }


    @Override
    public void onPageSelected() {
        UpdateContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (radioContentLayout == null)
            return;

        boolean needEndPrint = !((printDialog != null) && (printDialog.isShowing()));
        if ((radioContentLayout != null) && (radioContentLayout.getVisibility() != View.VISIBLE))
            needEndPrint = false;
        if (needEndPrint) {
            Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
            printIntent.setAction(PrintWidget.ACTION_ENDPRINT);
            App.getAppContext().sendBroadcast(printIntent);
            resetCurPrintWidgetID();
        }
    }

    /**
     * Writes synchronously with commit(), so the value is readable as soon as this returns.
     */
    public final void savePreferenceValue(String prefName, int prefValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(prefName, prefValue);
        editor.commit();
    }

    public int getCurPrintWidgetID() {return widgetId;}

    public void resetCurPrintWidgetID() { widgetId = -1;}

    /**
     * Runs a print started from a home-screen widget; only one widget print runs at a time. A
     * different widget gets ACTION_ENDPRINT with a busy text, and a repeat from the same widget is
     * ignored.
     */
    public void onWidgetPrint(int wid) {
        if (widgetId != -1) {
            if (wid != widgetId) {
                Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
                printIntent.setAction(PrintWidget.ACTION_ENDPRINT);
                printIntent.putExtra("widget_id", wid);
                printIntent.putExtra("result", "В данный момент уже выполняется печать!");
                App.getAppContext().sendBroadcast(printIntent);
            }
            return;
        }

        // Without an attached activity the request is dropped and the widget is not notified.
        if (getActivity() == null)
            return;
        SharedPreferences sharedPref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Per-widget settings use the widget id in the key: widget 7 reads isMainDevice-7,
        // read_period-7 and read_details-7. The period and detail values are copied into the
        // global keys the read uses.
        boolean isMainDevice = sharedPref.getBoolean(String.format("isMainDevice-%d", wid), true);
        int period = sharedPref.getInt(String.format("read_period-%d", wid), 1440);
        int details = sharedPref.getInt(String.format("read_details-%d", wid), 15);
        savePreferenceValue("read_period", period);
        savePreferenceValue("read_details", details);
        // With no registrator connected, the widget is ended with a message and widgetId is
        // cleared, so the next widget request is not refused as busy.
        if ((!isRegistratorDevice(firstDevice)) && (!isRegistratorDevice(secondDevice))) {
            selectedDevice = null;
            notSupportedText.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            if (getActivity() instanceof DeviceActivity)
                ((DeviceActivity) getActivity()).hideAllButtons();
            Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
            printIntent.setAction(PrintWidget.ACTION_ENDPRINT);
            printIntent.putExtra("widget_id", wid);
            printIntent.putExtra("result", "Нет ни одного подключенного регистратора!");
            App.getAppContext().sendBroadcast(printIntent);
            widgetId = -1;
            return;
        }

        boolean doubleDevice = true;

        if ((isRegistratorDevice(firstDevice)) && (!isRegistratorDevice(secondDevice))) {
            selectedDevice = firstDevice;
            doubleDevice = false;
        }

        if ((isRegistratorDevice(secondDevice)) && (!isRegistratorDevice(firstDevice))) {
            selectedDevice = secondDevice;
            doubleDevice = false;
        }
        // With two registrators, the widget's isMainDevice setting picks the first or the second
        // device and checks the matching radio button.
        if (doubleDevice) {
            if (isMainDevice) {
                firstDeviceButton.setChecked(true);
                secondDeviceButton.setChecked(false);
                selectedDevice = firstDevice;
            } else {
                firstDeviceButton.setChecked(false);
                secondDeviceButton.setChecked(true);
                selectedDevice = secondDevice;
            }
        }

        // Set before the read starts, so the broadcasts the read sends, including a permission
        // request, carry this widget's id.
        widgetId = wid;
        Intent printIntent = new Intent(App.getAppContext(), PrintWidget.class);
        printIntent.setAction(PrintWidget.ACTION_STARTPRINT);
        printIntent.putExtra("widget_id", wid);
        App.getAppContext().sendBroadcast(printIntent);

        requestReadWithPermission(3);
    }

    /**
     * Posted to the UI thread. It only raises cancelled while a read runs, so the next progress
     * callback or write-loop check stops that read; outside a read it does nothing.
     */
    public void onBtError() {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (reading) {
                    cancelled = true;
                }
            }
        });
    }

}
