/*
 * Provides a debug screen that sends service commands to one Bluetooth device and shares local
 * data files. onCreateView reads the target device from the host activity's intent, wires each
 * button to a CommandProcessor.runCommand call or a file export, and hides buttons by host
 * activity and the "quartaMode" extra. Replies come back through OnCommandComplete, which switches
 * on the command id and posts a toast, or for record data fills the RecordsAdapter and closes the
 * progress dialog. Static helpers setSP and the setCONF overloads build set-point and
 * configuration commands from the cached ParamsAdapter JSON, so other screens can send them with
 * their own listener.
 */
package ru.synotor.mobile.device.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

import unnamed.RecordsAdapter;

/**
 * Implements OnCommandCompleteListener, so every command started here passes DebugFragment.this
 * and its reply, progress and errors come back to this instance.
 */
public class DebugFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener
{

    /**
     * Public static request-code constant; nothing in this class reads it.
     */
    public static int REQUEST_DB_SELECT = 314;
    /**
     * Target device for every command button, set in onCreateView from the "device" intent extra;
     * null if the extra is missing.
     */
    public BluetoothDevice device;
    public ListView listView;
    /**
     * Created in onCreateView and filled by parseRecords when a reply in the final branch of
     * OnCommandComplete reads exactly "$RL_OK".
     */
    public RecordsAdapter adapter;
    /**
     * Horizontal, non-cancelable dialog built in onCreateView; the final branch of
     * OnCommandComplete and onBtError only dismiss it when it is showing, and OnRcvProgress
     * updates its percent.
     */
    public ProgressDialog progressDialog;

    /**
     * Error hook that closes the progress dialog on the UI thread so a failed transfer does not
     * leave the non-cancelable dialog on screen.
     */
    public void onBtError()
    {
        final Activity activity = getActivity();
        // A detached fragment has no activity to post to, so the call does nothing then.
        if(activity == null) return;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(progressDialog != null)
                {
                    if(progressDialog.isShowing()) progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the view, binds every button, sets up the list and progress dialog, then hides
     * controls; button handlers run later, so they use the device field as it stands at click
     * time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_debug, container, false);
        getActivity();
        // All command buttons share this one device; the same extra is read again in some handlers
        // only to look up the password.
        device = getActivity().getIntent().getParcelableExtra("device");
        v.findViewById(R.id.delDevice).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Device deletion needs a confirm step: only the positive button sends command 5,
                // and the negative one just closes the dialog.
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle("Подтверждение")
                    .setMessage("Ты шо, сдурел?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The password comes from ExchangeThread.getDevPSW for this device;
                            // the reply is shown by the commandId 5 branch of OnCommandComplete.
                            CommandProcessor.runCommand(device, 5, R.id.delDevice, DebugFragment.this, ExchangeThread.getDevPSW(getActivity(), device));
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        });
        v.findViewById(R.id.delMobile).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Deletes every row of the local "data" table through the shared DbOpenHelper;
                    // any exception, not just SQL errors, ends in the db_error toast.
                    ru.synotor.mobile.utils.DbOpenHelper.getInstance(getActivity()).getDb().execSQL("DELETE FROM data");
                    Toast.makeText(getActivity(),"Готово!",Toast.LENGTH_SHORT).show();
                } catch (Exception e)
                {
                    Toast.makeText(getActivity(),R.string.db_error,Toast.LENGTH_SHORT).show();
                }
            }
        });
        v.findViewById(R.id.enableLog).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Command 20 with "START" and "1000"; the disable button sends the same command
                // with "STOP", and both replies go to the commandId 20 branch.
                CommandProcessor.runCommand(device, 20, R.id.enableLog, DebugFragment.this, ExchangeThread.getDevPSW(getActivity(), device), "START", "1000");
            }
        });
        v.findViewById(R.id.disableLog).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CommandProcessor.runCommand(device, 20, R.id.enableLog, DebugFragment.this, ExchangeThread.getDevPSW(getActivity(), device), "STOP", "1000");
            }
        });
        v.findViewById(R.id.sharedb).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                java.io.InputStream in = null;
                ZipOutputStream out = null;
                try
                {
                    // The zip name and the entry name are built from the same SQL-style date
                    // format, with colons and spaces turned into underscores so the text can serve
                    // as a file name.
                    String zipFilePath = ru.synotor.mobile.utils.Utils.getExtDirectory() + "/iqfr_" + ru.synotor.mobile.utils.Formatting.formatForSqlDate().format(new Date()).replace(":", "_").replace(" ", "_") + ".zip";
                    String zipFileNameEntry = "iqfr_" + ru.synotor.mobile.utils.Formatting.formatForSqlDate().format(new Date()).replace(":", "_").replace(" ", "_") + ".db";
                    // zipFile both clears an older zip with the same name and later serves as the
                    // File handed to FileProvider.
                    File zipFile = new File(zipFilePath);
                    if (zipFile.exists()) zipFile.delete();
                    in = new java.io.FileInputStream(ru.synotor.mobile.utils.DbOpenHelper.getPath(getActivity()));
                    out = new ZipOutputStream(new FileOutputStream(zipFilePath));
                    out.putNextEntry(new ZipEntry(zipFileNameEntry));
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies the database file in 1024-byte chunks; read returns -1 at end of
                    // file, which stops the loop.
                    while ((len = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, len);
                    }
                    // Both streams are closed here so the zip is complete before it is shared; the
                    // finally block closes them again and ignores any error from that.
                    in.close();
                    out.close();
                    // The authority is the package name plus ".fileprovider", so it must match the
                    // FileProvider declared for the app, or getUriForFile throws and the error
                    // toast is shown.
                    Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", zipFile);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    // The read-grant flag lets the app picked in the chooser open the content URI
                    // without storage permission.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.db));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.db));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.export)));
                } catch (Exception e)
                {

                    // Any failure, from opening the database to starting the chooser, ends here
                    // with the exception message in a long toast.
                    Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                } finally
                {
                    // Runs after success as well, so the streams may be closed twice; close
                    // exceptions are swallowed so they cannot hide the result.
                    if(in != null) try
                    {
                        in.close();
                    } catch (Exception e2)
                    {

                    }
                    if(out != null) try
                    {
                        out.close();
                    } catch (Exception e2)
                    {

                    }
                }

            }
        });

        v.findViewById(R.id.opendb).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        v.findViewById(R.id.calibrate).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Calibration asks two questions in a row: the ADC number first, then, from that
                // dialog's OK handler, the accuracy.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle(R.string.input_adc_number);

                final EditText input = new EditText(getActivity());
                input.setHint(R.string.adc_number_1_dig_without_spaces);


                builderSingle.setView(input);

                builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Read before the second dialog opens, so the value is held while the
                        // accuracy is entered.
                        final String adc = input.getText().toString();

                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                        builderSingle.setTitle(R.string.input_acuracy);

                        final EditText input = new EditText(getActivity());
                        input.setHint(R.string.float_with_point_without_spaces);

                        builderSingle.setView(input);

                        builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final String acuracy = input.getText().toString();

                                // Both answers are sent as raw strings with no parsing or checks
                                // here, using the configuration password from getDevConfPSW rather
                                // than getDevPSW.
                                CommandProcessor.runCommand(device,
                                        4,
                                        R.id.calibrate,
                                        DebugFragment.this,
                                        ExchangeThread.getDevConfPSW(getActivity(), device),
                                        adc,
                                        acuracy
                                );

                            }
                        });
                        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });

                        builderSingle.create().show();
                    }
                });
                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

                builderSingle.create().show();
            }
        });
        v.findViewById(R.id.getActiveSector).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The device is re-read from the intent only for the password lookup, while the
                // command itself goes to the device field.
                BluetoothDevice intentDevice = getActivity().getIntent().getParcelableExtra("device");
                CommandProcessor.runCommand(device, 1, R.id.getActiveSector, DebugFragment.this, ExchangeThread.getDevPSW(getActivity(), intentDevice));
            }
        });
        v.findViewById(R.id.getAddress).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle("Укажите адрес");

                final EditText input = new EditText(getActivity());
                input.setHint("Адрес");

                builderSingle.setView(input);

                builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Address and length are collected as text over two dialogs and only
                        // turned into numbers on the final OK.
                        final String address = input.getText().toString();

                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                        builderSingle.setTitle("Укажите длину");

                        final EditText input = new EditText(getActivity());
                        input.setHint("Длина");

                        builderSingle.setView(input);
                        // Captured when the length dialog is built, so the password lookup on OK
                        // uses the intent's device at that moment.
                        final BluetoothDevice intentDevice = getActivity().getIntent().getParcelableExtra("device");
                        builderSingle.setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                final String length = input.getText().toString();
                                // Long.parseLong turns both strings into longs for command 2; text
                                // such as "12a" or an empty field sends nothing and shows a toast.
                                try
                                {
                                    CommandProcessor.runCommand(device, 2, R.id.getAddress, DebugFragment.this, ExchangeThread.getDevPSW(getActivity(), intentDevice), Long.parseLong(address), Long.parseLong(length));
                                } catch (NumberFormatException e)
                                {
                                    Toast.makeText(getActivity(), "Не корректное число!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                            }
                        });

                        builderSingle.create().show();
                    }
                });
                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

                builderSingle.create().show();
            }
        });
        v.findViewById(R.id.settime).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Command 21 sends the serial number from the DeviceActivity task for this device
                // and the current time in Unix seconds from Utils.getUnixsecs.
                CommandProcessor.runCommand(device,
                        21,
                        R.id.settime,
                        DebugFragment.this,
                        ExchangeThread.getDevPSW(getActivity(), device),
                        DeviceActivity.getTask(device).sn,
                        Utils.getUnixsecs(new Date())
                );
            }
        });
        v.findViewById(R.id.gettime).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Command 13 uses the configuration password; its reply bytes are decoded as
                // CP1251 in the commandId 13 branch of OnCommandComplete.
                CommandProcessor.runCommand(device,
                        13,
                        R.id.gettime,
                        DebugFragment.this,
                        ExchangeThread.getDevConfPSW(getActivity(), device)
                );

            }
        });
        v.findViewById(R.id.reboot).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Command 9 with the configuration password; its reply reaches the commandId 9
                // branch, which reports the reboot result.
                CommandProcessor.runCommand(device,
                        9,
                        R.id.gettime,
                        DebugFragment.this,
                        ExchangeThread.getDevConfPSW(getActivity(), device)
                );
            }
        });
        v.findViewById(R.id.reboot_old).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Command 11 uses getDevPSW rather than the configuration password; 11 has no
                // branch of its own, so its reply goes through the final branch of
                // OnCommandComplete.
                CommandProcessor.runCommand(device,
                        11,
                        R.id.gettime,
                        DebugFragment.this,
                        ExchangeThread.getDevPSW(getActivity(), device)
                );
            }
        });
        v.findViewById(R.id.sendRaw).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only files ending in ".bin" in the app's internal files directory are collected.
                String[] list = getActivity().getFilesDir().list(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        return name.endsWith(".bin");
                    }
                });
                // With no .bin files there is nothing to pack, so a toast is shown and no zip is
                // made or shared.
                if(list.length == 0)
                {
                    Toast.makeText(getActivity(), "Нет данных к отправке!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The names from list() are turned into absolute paths through getFileStreamPath,
                // the form passed to Utils.zip.
                String[] paths = new String[list.length];
                int i = 0;
                for(String fileName : list)
                {
                    paths[i] = getActivity().getFileStreamPath(fileName).getAbsolutePath();
                    i ++;
                }
                // A fixed name in the external directory; an older rawdata.zip is deleted first so
                // the new archive holds only the current files.
                File fOut = new File(ru.synotor.mobile.utils.Utils.getExtDirectory() + "/rawdata.zip");
                if(fOut.exists()) fOut.delete();
                ru.synotor.mobile.utils.Utils.zip(paths, fOut.getAbsolutePath());
                // Shared through the same FileProvider authority and read grant as the database
                // export.
                Uri contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", fOut);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "C\u044b\u0440\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Сырые данные");
                startActivity(Intent.createChooser(sendIntent, "Отправка сырых данных..."));
            }
        });
        // The list and progress dialog are set up after the buttons; handlers only touch them when
        // replies arrive, by which time both exist.
        adapter = new RecordsAdapter(getActivity());
        listView = (ListView)v.findViewById(R.id.list);
        listView.setAdapter(adapter);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so only the code that dismisses it in OnCommandComplete or onBtError can
        // close it.
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Получение данных");
        progressDialog.setProgress(0);
        // Visibility depends on two things: the host activity and the "quartaMode" extra, which
        // counts as true when absent. Example: in MainActivity with quartaMode true only sharedb,
        // opendb and sendRaw remain; in another activity with quartaMode true, enableLog,
        // disableLog and reboot also remain.
        if(getActivity() instanceof MainActivity)
        {
            v.findViewById(R.id.delDevice).setVisibility(View.GONE);
            v.findViewById(R.id.calibrate).setVisibility(View.GONE);
            v.findViewById(R.id.getActiveSector).setVisibility(View.GONE);
            v.findViewById(R.id.getAddress).setVisibility(View.GONE);
            v.findViewById(R.id.settime).setVisibility(View.GONE);
            v.findViewById(R.id.gettime).setVisibility(View.GONE);
            v.findViewById(R.id.enableLog).setVisibility(View.GONE);
            v.findViewById(R.id.disableLog).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // Runs only inside the MainActivity branch; the block below hides an overlapping set
            // again for any host.
            if(getActivity().getIntent().getBooleanExtra("quartaMode", true))
            {
                v.findViewById(R.id.delMobile).setVisibility(View.GONE);
                v.findViewById(R.id.reboot).setVisibility(View.GONE);
                v.findViewById(R.id.reboot_old).setVisibility(View.GONE);
            }
        }
        // Applies whatever the host is, so hiding here adds to what the MainActivity block hid and
        // never shows anything again.
        if(getActivity().getIntent().getBooleanExtra("quartaMode", true))
        {
            v.findViewById(R.id.delDevice).setVisibility(View.GONE);
            v.findViewById(R.id.calibrate).setVisibility(View.GONE);
            v.findViewById(R.id.getActiveSector).setVisibility(View.GONE);
            v.findViewById(R.id.getAddress).setVisibility(View.GONE);
            v.findViewById(R.id.settime).setVisibility(View.GONE);
            v.findViewById(R.id.gettime).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            v.findViewById(R.id.delMobile).setVisibility(View.GONE);
            v.findViewById(R.id.reboot_old).setVisibility(View.GONE);
        }
        return v;
    }

    public static void onDbSelect(Context context, Intent data)
    {
    }

    /**
     * Replies arrive on a non-UI thread, so every toast is posted with runOnUiThread; the ids
     * handled here must match the command numbers passed to runCommand above and in the static
     * helpers.
     */
    @Override
    public void OnCommandComplete(int commandId, int callbackId, String resultReason, byte[] answerBytes, CommandBase.States state, Exception exception)
    {
        // Command 15 is handled on its own and returns at once, so it never reaches the chain
        // below.
        if(commandId == 15)
        {
            // Only callback ids 1, 2 and 3 produce a toast, with the reply bytes in hex; any other
            // id is dropped without notice.
            if(callbackId == 1 || callbackId == 2 || callbackId == 3)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getActivity(), "Команда ушла, результат - " + resultReason + ", ответ: " + ru.synotor.mobile.utils.Utils.bytesToHex(answerBytes), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        else
        if(commandId == 18)
        {
            // Command 18 only gets this toast; the chain below is for the other ids.
            genAnswerForRefControl(this, resultReason);
        }
        // Ids 4, 5, 12 and 8 only show resultReason; 1 and 13 add the reply bytes decoded as
        // CP1251.
        else
        if(commandId == 4)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 5)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 12)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 8)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 1)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // answerBytes is decoded in CP1251, so the device text is expected in that
                    // Windows Cyrillic code page.
                    Toast.makeText(getActivity(), resultReason + "\n" + new String(answerBytes, Charset.forName("CP1251")), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 13)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), resultReason + "\n" + new String(answerBytes, Charset.forName("CP1251")), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 10)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), "Результат заливки: " + resultReason + ", ребутаю девайс", Toast.LENGTH_LONG).show();
                }
            });
            // After command 10 finishes, a reboot is chained as command 9 with the configuration
            // password, and callbackId is passed as the third argument; the reboot reply then
            // arrives in the commandId 9 branch.
            CommandProcessor.runCommand(
                    device,
                    9,
                    callbackId,
                    this,
                    ExchangeThread.getDevConfPSW(getActivity(), device)
            );
        }
        else
        if(commandId == 9)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), "Результат ребута: " + resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 21)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), "Результат корректировки часов: " + resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        if(commandId == 20)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getActivity(), "Результат команды: " + resultReason, Toast.LENGTH_LONG).show();
                }
            });
        }
        else
        {
            // The final branch takes every id not listed above (for example 11); a
            // transport exception wins over resultReason and closes the progress dialog.
            if(exception != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getActivity(), "Ошибка: State = " + state.toString() + " " + (exception.getMessage() == null ? "Неизвестно" : exception.getMessage()), Toast.LENGTH_SHORT).show();
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
                return;
            }
            // Requires the reply to be exactly "$RL_OK", while genAnswerForRefControl only checks
            // the prefix; any other text is shown as an error together with the state.
            if(resultReason.equals("$RL_OK"))
            {
                // Parsed on the calling thread; only the dialog dismissal is posted to the UI
                // thread.
                adapter.parseRecords(answerBytes);
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            } else
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getActivity(), "Ошибка: State = " + state.toString() + " " + resultReason, Toast.LENGTH_SHORT).show();
                        if(progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * Static so other fragments can reuse the reply-to-toast mapping; prefixes are tested in order
     * $RL_OK, $RL_NOT_SUPPORTED, $RL_PSW_WRONG, and anything else gets the generic error toast.
     */
    public static void genAnswerForRefControl(final Fragment fragment, final String resultReason)
    {
        // startsWith lets replies that carry extra text after the status code still match.
        if(resultReason.startsWith("$RL_OK"))
        {
            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(fragment.getActivity(), "Команда отправлена!", Toast.LENGTH_LONG).show();
                }
            });
        } else
        if(resultReason.startsWith("$RL_NOT_SUPPORTED"))
        {
            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(fragment.getActivity(), "Команда не поддерживается на этом типе ХОУ!", Toast.LENGTH_LONG).show();
                }
            });
        } else
        if(resultReason.startsWith("$RL_PSW_WRONG"))
        {
            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(fragment.getActivity(), "Пароль не корректный!", Toast.LENGTH_LONG).show();
                }
            });
        } else
        {
            fragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(fragment.getActivity(), "Ошибка!", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Reads the refrigeration type from the device's cached JSON and offers a mode choice only
     * when REFTYPE parses to 2; other types get a toast and return.
     */
    public static void setCONF(final String password, final Context context, final BluetoothDevice device, final CommandProcessor.OnCommandCompleteListener listener)
    {
        // ParamsAdapter.jsons is keyed by device, so parameters must already be loaded for this
        // device before the call.
        JSONObject json = ParamsAdapter.jsons.get(device);
        int refType = 1;
        try
        {
            refType = Integer.parseInt(json.getString(String.valueOf(ParamsAdapter.Params.REFTYPE)));
            // Example: REFTYPE "3" shows the "only supported" toast and no dialog; a missing key
            // throws JSONException and shows "Ошибка!".
            if(refType != 2)
            {
                Toast.makeText(context, "Пока поддерживаем только для Supra/Maxima!", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException je)
        {
            Toast.makeText(context, "Ошибка!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog offers two modes, one per button; nothing is sent to the device from here.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Какой режим установить?");
        builder.setPositiveButton("Старт/Стоп", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        })
        .setNegativeButton("Непрерывный", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for a new value of one of three set points and sends all three together as command 18
     * with "SETPOINT", using the given password and listener.
     */
    public static void setSP(final String password, final Context context, final BluetoothDevice device, final CommandProcessor.OnCommandCompleteListener listener, final int setPointNumber)
    {
        // Any set-point number other than 1, 2 or 3 returns at once without a dialog.
        if(setPointNumber != 1 && setPointNumber != 2 && setPointNumber != 3) return;
        // Read once when the dialog is built; the current set points are taken from it only on OK.
        final JSONObject json = ParamsAdapter.jsons.get(device);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Введите значение Set point");

        final EditText input = new EditText(context);

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                double newVal = 0;
                try
                {
                    // Parse failures and values outside the open range (-30, 32) both end in the
                    // same toast. Example: 31.5 passes, while 32 and -30 are rejected.
                    newVal = Double.parseDouble(String.valueOf(input.getText()));
                    if(newVal > -30D && newVal < 32D) { }
                    else
                    {
                        throw new Exception("Wrong number");
                    }
                } catch (Exception e)
                {
                    Toast.makeText(context, "Не корректное число!", Toast.LENGTH_SHORT).show();
                    return;
                }
                double SP = 0;
                double SP2 = 0;
                double SP3 = 0;
                // SP is required, so a missing key throws JSONException and aborts; SP2 and SP3
                // are optional and stay 0 when absent.
                try
                {
                    SP = Double.parseDouble(json.getString(String.valueOf(ParamsAdapter.Params.SP)));
                    if(json.has(String.valueOf(ParamsAdapter.Params.SP2))) SP2 = Double.parseDouble(json.getString(String.valueOf(ParamsAdapter.Params.SP2)));
                    if(json.has(String.valueOf(ParamsAdapter.Params.SP3))) SP3 = Double.parseDouble(json.getString(String.valueOf(ParamsAdapter.Params.SP3)));
                } catch (JSONException jE)
                {
                    Toast.makeText(context, "Ошибка!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the chosen set point is replaced; the other two go out with their current
                // values, or 0 if missing.
                switch (setPointNumber)
                {
                    case 1:
                    {
                        SP = newVal;
                        break;
                    }
                    case 2:
                    {
                        SP2 = newVal;
                        break;
                    }
                    case 3:
                    {
                        SP3 = newVal;
                        break;
                    }
                }
                // The third argument is 1 and the reply goes to the caller's listener; in this
                // fragment that is the commandId 18 branch.
                CommandProcessor.runCommand(device, 18, 1, listener, password, "SETPOINT", SP, SP2, SP3);
            }
        });

        builder.create().show();
    }

    /**
     * Toggles one of three configuration values: it reads the current value, asks ParamsAdapter
     * for the value it changes to, confirms it with the user, and sends all three as command 18
     * with "CONF".
     */
    public static void setCONF(final String password, Context context, final BluetoothDevice device, final CommandProcessor.OnCommandCompleteListener listener, final int numConf)
    {
        // Any numConf other than 1, 2 or 3 returns at once.
        if(numConf != 1 && numConf != 2 && numConf != 3) return;
        final JSONObject json = ParamsAdapter.jsons.get(device);
        // One-element arrays let the anonymous click handler change the values it captures, which
        // a plain final int would not allow.
        final int[] conf = new int[] {0};
        final int[] conf2 = new int[] {0};
        final int[] conf3 = new int[] {0};
        int refType = 1;
        try
        {
            refType = Integer.parseInt(json.getString(String.valueOf(ParamsAdapter.Params.REFTYPE)));
            conf[0] = Integer.parseInt(json.getString(String.valueOf(ParamsAdapter.Params.CONF)));
            if(json.has(String.valueOf(ParamsAdapter.Params.CONF2))) conf2[0] = Integer.parseInt(json.getString(String.valueOf(ParamsAdapter.Params.CONF2)));
            if(json.has(String.valueOf(ParamsAdapter.Params.CONF3))) conf3[0] = Integer.parseInt(json.getString(String.valueOf(ParamsAdapter.Params.CONF3)));
        } catch (JSONException je)
        {
            Toast.makeText(context, "Ошибка!", Toast.LENGTH_SHORT).show();
            return;
        }
        String str = "";
        if(numConf == 2 || numConf == 3)
        {
            str = "CONF" + String.valueOf(numConf);
        }
        // Picks the current value for numConf; an optional CONF2 or CONF3 missing from the JSON
        // counts as 0.
        int actVal;
        if(numConf == 1)
            actVal = conf[0];
        else
        if(numConf == 2)
            actVal = conf2[0];
        else
            actVal = conf3[0];
        // The new value depends on the refrigeration type and the current value, as decided by
        // ParamsAdapter.getValForChangedConf.
        final int newval = ParamsAdapter.getValForChangedConf(String.valueOf(refType), String.valueOf(actVal));
        // The title shows both values through ParamsAdapter.getValForCONF, so the user sees the
        // readable old and new settings rather than raw numbers.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Сменить значение " + ParamsAdapter.getValForCONF(String.valueOf(refType), String.valueOf(actVal)) + " на " + ParamsAdapter.getValForCONF(String.valueOf(refType), String.valueOf(newval)) + " ?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the chosen slot gets the new value; the others keep what was read
                        // from the JSON.
                        if(numConf == 1)
                            conf[0] = newval;
                        else
                        if(numConf == 2)
                            conf2[0] = newval;
                        else
                        if(numConf == 3)
                            conf3[0] = newval;
                        // The password goes in the fifth argument, as in the other runCommand
                        // calls, and the three values are widened to double in the same order as
                        // in setSP.
                        CommandProcessor.runCommand(device,
                                18,
                                1,
                                listener,
                                password,
                                "CONF",
                                (double) conf[0],
                                (double) conf2[0],
                                (double) conf3[0]
                        );
                    }
                })
                .setNegativeButton("Нет", null)
                .create();
        dialog.show();
    }

    /**
     * Passes the receive percent from CommandProcessor straight to the progress dialog.
     */
    @Override
    public void OnRcvProgress(int commandId, int percent)
    {
        progressDialog.setProgress(percent);
    }

    /**
     * Each send-progress report becomes its own short toast on the UI thread, so a long send shows
     * a run of "Snd:" toasts.
     */
    @Override
    public void OnSndProgress(int commandId, int percent)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                Toast.makeText(getActivity(), "Snd: " + percent, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Page title comes from the debug string resource of the given context.
     */
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.debug);
    }

    /**
     * When shown inside DeviceActivity, the activity's action buttons are hidden because this page
     * has its own controls; other hosts are left alone.
     */
    @Override
    public void onPageSelected()
    {
        if(getActivity() instanceof DeviceActivity)
        {
            ((DeviceActivity)getActivity()).hideAllButtons();
        }

    }

    /**
     * Copies src to dest byte for byte; dest is created or overwritten, and I/O errors go to the
     * caller.
     */
    public static void copy(File src, File dest) throws IOException
    {
        InputStream in = new FileInputStream(src);
        // The nested try/finally blocks close the output stream and then the input stream even
        // when reading or writing throws.
        try
        {
            OutputStream out = new FileOutputStream(dest);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which stops the loop; each pass writes only
                // the len bytes just read.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }
    }
}
