/*
 * Fragment page whose floating button on the host DeviceActivity applies the edited settings copy
 * (Settings.holder_edit) to the active copy (Settings.holder), the connected device, or both. The
 * click handler chooses one of three paths by comparing each copy's "settings_where_hold" value
 * with the two location codes below. Each path ends by calling finishWork(false) and finishing the
 * activity, either at once or in the device command's completion callback on the UI thread.
 * onPageSelected, also run from onResume, shows the button only while the two copies differ.
 */
package ru.synotor.mobile.device.mobsettings;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

public class MobsettingsFragment extends CustomFragment {

    /**
     * Location code for settings kept in the app; as an unset static int it is 0, so a stored
     * "settings_where_hold" of 0 means local.
     */
    public static int whereLocal;
    /**
     * Location code for settings kept on the device, compared with the same "settings_where_hold"
     * key.
     */
    public static int whereDevice = 1;

    public static int getWhereLocal() {
        return whereLocal;
    }
    public static int getWhereDevice() {
        return whereDevice;
    }

    public View rootView;
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.mobsettings);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The click listener is attached to a button owned by the activity, so each call of
        // onCreateView replaces the previous listener.
        rootView = inflater.inflate(R.layout.fragment_mobsettings, container, false);
        ((DeviceActivity)getActivity()).mobsettings_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity(); // the device's reply may come after the tab has left it
                // Fetched before any command is sent, so the completion callback can write the
                // cache without calling getActivity() again.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                try {
                    // Both the active and the edited copy say local. Nothing is sent to the
                    // device; the edited bytes become the active settings and are cached as Base64
                    // under "local_settings_cache".
                    if ((Settings.holder.getInt("settings_where_hold") == MobsettingsFragment.getWhereLocal()) &&
                            (Settings.holder_edit.getInt("settings_where_hold") == MobsettingsFragment.getWhereLocal())) {
                        //меняем приложеньку локально
                        byte[] data = Settings.holder_edit.serialize();
                        // The same serialized bytes are loaded and cached, so the active copy and
                        // the stored cache hold identical data.
                        Settings.holder.load(data);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("local_settings_cache",
                                Base64.encodeToString(data, Base64.DEFAULT));
                        editor.commit();
                        // The cast is guarded because finishWork exists only on DeviceActivity.
                        if(getActivity() instanceof DeviceActivity) {
                            ((DeviceActivity) getActivity()).finishWork(false);
                        }
                        Toast.makeText(getActivity(), "Настройки успешно сохранены в памяти приложения, переподключаемся...", Toast.LENGTH_LONG).show();
                        // Finishing the activity makes the app reconnect, as the toast announces.
                        getActivity().finish();
                    } else if ((Settings.holder.getInt("settings_where_hold") == MobsettingsFragment.getWhereDevice()) &&
                            (Settings.holder_edit.getInt("settings_where_hold") == MobsettingsFragment.getWhereLocal())) {
                        //меняем устройство, потом приложение
                        final byte[] data = Settings.holder_edit.serialize();
                        // Active copy on the device, edited copy local. The app's own settings
                        // change only after the device accepts the upload, so a rejected upload
                        // leaves them untouched.
                        CommandProcessor.runCommand(DeviceActivity.taskMain.current_dev,
                                CommandProcessor.COMMAND_PUT_CONFIG_BINARY,
                                0,
                                new CommandProcessor.OnCommandCompleteListener() {
                                    @Override
                                    public void OnCommandComplete(int worktype, int rcv_frames, String cmdType, byte[] commandOut, CommandBase.States state, Exception e) {
                                        // The callback may run off the UI thread, so toasts and
                                        // finish() are posted through the activity captured before
                                        // sending.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Anything other than a reply type of exactly
                                                // "$RL_OK" with no exception counts as failure,
                                                // including a null reply.
                                                if(e != null || cmdType == null || !cmdType.equals("$RL_OK")) {
                                                    Toast.makeText(activity, "Ошибка при сохранении настроек, переподключаемся...", Toast.LENGTH_LONG).show();
                                                } else {
                                                    try {
                                                        // A failure in load or in the cache write still
                                                        // reaches the finish below, because it is caught
                                                        // just after and only changes the toast.
                                                        Settings.holder.load(data);
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("local_settings_cache",
                                                                Base64.encodeToString(data, Base64.DEFAULT));
                                                        editor.commit();
                                                        Toast.makeText(activity, "Настройки успешно сохранены в памяти приложения, переподключаемся...", Toast.LENGTH_LONG).show();
                                                    } catch(Exception ex) {
                                                        Toast.makeText(activity, "Ошибка при сохранении настроек, переподключаемся...", Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                                // Runs after both success and failure, so the
                                                // activity always closes once the device has
                                                // answered.
                                                if(activity instanceof DeviceActivity) {
                                                    ((DeviceActivity) activity).finishWork(false);
                                                }
                                                activity.finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void OnSndProgress(int done, int total) {
                                        //nothing
                                    }

                                    @Override
                                    public void OnRcvProgress(int done, int total) {
                                        //nothing
                                    }
                                },
                                ExchangeThread.getDevConfPSW(getActivity(), DeviceActivity.taskMain.current_dev),
                                56, data);
                    } else {
                        //меняем приложение и устройство
                        final byte[] data = Settings.holder_edit.serialize();
                        // All other combinations, such as an edited copy marked device. Here the
                        // active copy is replaced before sending, so it keeps the new values
                        // whatever the device replies, and no local cache is written.
                        Settings.holder.load(data);
                        CommandProcessor.runCommand(DeviceActivity.taskMain.current_dev,
                                CommandProcessor.COMMAND_PUT_CONFIG_BINARY,
                                0,
                                new CommandProcessor.OnCommandCompleteListener() {
                                    @Override
                                    public void OnCommandComplete(int worktype, int rcv_frames, String cmdType, byte[] commandOut, CommandBase.States state, Exception e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Same success test as the other path, but success
                                                // writes nothing locally and only reports the save
                                                // to the device.
                                                if(e != null || cmdType == null || !cmdType.equals("$RL_OK")) {
                                                    Toast.makeText(activity, "Ошибка при сохранении настроек, переподключаемся...", Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(activity, "Настройки успешно сохранены в памяти устройства synoTor, переподключаемся...", Toast.LENGTH_LONG).show();
                                                }
                                                if(activity instanceof DeviceActivity) {
                                                    ((DeviceActivity) activity).finishWork(false);
                                                }
                                                activity.finish();
                                            }
                                        });
                                    }

                                    @Override
                                    public void OnSndProgress(int done, int total) {
                                        //nothing
                                    }

                                    @Override
                                    public void OnRcvProgress(int done, int total) {
                                        //nothing
                                    }
                                },
                                ExchangeThread.getDevConfPSW(getActivity(), DeviceActivity.taskMain.current_dev),
                                56, data);

                    }
                }catch(Exception e) {};
            }
        });
        return rootView;
    }

    /**
     * Instance field, so the dual-connection notice appears once per fragment instance and can
     * show again after the fragment is recreated.
     */
    public boolean snackbarShown = false;
    @Override
    public void onPageSelected() {
        // Both extras come from the intent that started the activity; only when both are present
        // is a dual connection in effect.
        BluetoothDevice mainDevice = getActivity().getIntent().getParcelableExtra("device");
        BluetoothDevice secondDevice = getActivity().getIntent().getParcelableExtra("second_device");
        if(mainDevice != null && secondDevice != null) {
            if(!snackbarShown) {
                // The name shown drops its first three characters. substring(3) throws if the name
                // is shorter than three characters. An indefinite snackbar stays up until
                // dismissed, and the empty action only gives the user a button to close it.
                Snackbar.make(((DeviceActivity) getActivity()).pager, "При двойном подключении настройки мобильного приложения используются только с основного устройства: " + mainDevice.getName().substring(3), Snackbar.LENGTH_INDEFINITE)
                        .setAction("Понятно", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //nothing
                            }
                        })
                        .show();
                snackbarShown = true;
            }
        }
        // The notice above is handled even for an unselected page, but the button state is changed
        // only for the selected one, so a background page cannot hide or show the shared button.
        if(!((DeviceActivity) getActivity()).isFragmentSelected(this)) {
            return;
        }
        // The save button appears only while there are unsaved edits. Once the copies match, every
        // action button is hidden.
        if(!Settings.areHoldersEqual()) {
            ((DeviceActivity) getActivity()).mobsettings_fab.show();
        } else {
            ((DeviceActivity) getActivity()).hideAllButtons();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the button and notice logic when the activity returns to the foreground,
        // because the copies may have changed while away.
        onPageSelected();
    }
}
