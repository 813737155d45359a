/*
 * Builds one of six preference screens for device and application settings, choosing the screen in
 * onCreate from the launching intent's "mode" extra, and sends each edit through validation, a
 * summary refresh and a shared edit buffer. On the device-related screens, accepted changes are
 * copied into Settings.holder_edit by put_preference_to_edit. DeviceActivity's save button is
 * shown while holder_edit differs from Settings.holder. Most main-screen edits are gated by the
 * intent extra is_mobilesettings_locked, which askPassword clears once the current device answers
 * $RL_OK to the password command. Child screens open as new SettingsActivity instances that carry
 * a mode value and the current lock flag.
 */
package ru.synotor.mobile.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import java.io.File;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.integrations.Wialon;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.GPS;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Implements the change-listener interface so that switches and lists can register the fragment
 * itself; that shared handler refuses changes while locked and otherwise writes them into
 * holder_edit and updates the save button.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {

    /**
     * Values of the "mode" intent extra that onCreate maps to one loader method each; the child
     * screens are launched with these same values, so a new screen needs both a constant here and
     * a case in onCreate.
     */
    public static final int SCREEN_ROOT = 0;
    public static final int SCREEN_PARAMS_LIST = 1;
    public static final int SCREEN_TEMPCONTROL = 2;
    public static final int SCREEN_SENSCONTROL = 3;
    public static final int SCREEN_LOCAL = 4;
    public static final int SCREEN_WIALON = 5;

    /**
     * Six per-sensor categories assigned only by loadSensControlPreferences; setSectionVisibility
     * adds and removes the tolerance, minimum and maximum entries inside them. On other screens
     * these fields stay null, and updateSummary's identity comparisons then never match them.
     */
    public PreferenceCategory sens1Category;
    public PreferenceCategory sens2Category;
    public PreferenceCategory sens3Category;
    public PreferenceCategory sens4Category;
    public PreferenceCategory sens5Category;
    public PreferenceCategory sens6Category;

    /**
     * Per-sensor mode lists; the value is parsed as a double and truncated to int, so "2" and
     * "2.0" both mean mode 2. That number chooses the visible entries and indexes
     * temp_control_cases_txt for the summary.
     */
    public ListPreference sens1ModePref;
    public ListPreference sens2ModePref;
    public ListPreference sens3ModePref;
    public ListPreference sens4ModePref;
    public ListPreference sens5ModePref;
    public ListPreference sens6ModePref;

    /**
     * Tolerance entries, visible only in mode 1; updateSummary shows them as "+/- value°C", and
     * numericChangeListener checks that the input parses as a number.
     */
    public EditTextPreference sens1Dopusk;
    public EditTextPreference sens2Dopusk;
    public EditTextPreference sens3Dopusk;
    public EditTextPreference sens4Dopusk;
    public EditTextPreference sens5Dopusk;
    public EditTextPreference sens6Dopusk;

    /**
     * Lower-bound entries, visible only in mode 2; checkValueRange rejects a new minimum that is
     * above the stored maximum of the same sensor.
     */
    public EditTextPreference sens1Min;
    public EditTextPreference sens2Min;
    public EditTextPreference sens3Min;
    public EditTextPreference sens4Min;
    public EditTextPreference sens5Min;
    public EditTextPreference sens6Min;

    /**
     * Upper-bound entries, visible only in mode 2; checkValueRange rejects a new maximum that is
     * below the stored minimum of the same sensor.
     */
    public EditTextPreference sens1Max;
    public EditTextPreference sens2Max;
    public EditTextPreference sens3Max;
    public EditTextPreference sens4Max;
    public EditTextPreference sens5Max;
    public EditTextPreference sens6Max;

    /**
     * Main-screen entries that open child SettingsActivity screens; while the screen is locked, a
     * click opens the password dialog instead and no child screen is started.
     */
    public Preference paramsListPref;
    public Preference tempControlPref;
    public Preference sensControlPref;

    /**
     * Numeric limits on the main screen; their listeners check the lock first and only then
     * delegate to numericChangeListener, while their summaries come from updateAfztSummary,
     * updateBatvSummary and updateWarningDelaySummary.
     */
    public EditTextPreference afztMaxPref;
    public EditTextPreference batvMinPref;
    public EditTextPreference warningDelayPref;


    /**
     * Fields from the main, local, temperature-control and Wialon screens are mixed in this block;
     * each is assigned only by the loader of its own screen, so on any other screen it stays null.
     */
    public PreferenceCategory section1Category;
    public ListPreference whereHoldPref;
    public PreferenceCategory section2Category;
    public SwitchPreference noConnectProblemPref;
    public PreferenceCategory section3Category;
    public SwitchPreference disconnectProblemPref;
    public ListPreference section1ModePref;
    public SwitchPreference drSignalPref;
    public ListPreference section2ModePref;
    public Preference printModePref;
    public ListPreference section3ModePref;
    public Preference exportFormatPref;
    public EditTextPreference section1Dopusk;
    public Preference cleanDaysPref;
    public EditTextPreference section2Dopusk;
    public Preference wialonPref;
    public EditTextPreference section3Dopusk;
    public Preference printDatePref;
    public EditTextPreference section1Min;
    public SwitchPreference wialonSendGpsPref;
    public EditTextPreference section2Min;
    public PreferenceCategory wialonConnectionCategory;
    public EditTextPreference section3Min;
    public PreferenceCategory wialonOtherCategory;
    public EditTextPreference section1Max;
    public PreferenceCategory wialonDebugCategory;
    public EditTextPreference section2Max;
    public PreferenceScreen wialonRootScreen;
    public EditTextPreference section3Max;
    public SwitchPreference wialonEnablePref;

    // Validates a numeric value, stores it for editing and refreshes the summary
    public Preference.OnPreferenceChangeListener numericChangeListener = new Preference.OnPreferenceChangeListener() {
        // Steps run in a fixed order: number check, min/max range check, forwarding to the shared
        // handler, then a summary refresh. Returning false from either check leaves the stored
        // preference unchanged, and the user sees a toast explaining the rejection.
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Anything Double.parseDouble accepts passes here, so "1e3" counts as 1000.0 and
            // surrounding spaces are allowed, while "12,5" is rejected as non-numeric.
            if (!isNumeric(newValue.toString())) {
                Toast.makeText(getActivity(), "Не числовое значение!", Toast.LENGTH_SHORT).show();
                return false;
            }
            else {
                // For min and max keys the value is compared with the stored partner bound. E.g.
                // entering 10 as the section 1 minimum while the stored maximum is 8 gives 10 > 8,
                // so a toast is shown and the change is refused.
                if (!checkValueRange(preference, Double.parseDouble(newValue.toString())))
                    return false;
                // Forwarding lets the shared handler copy the value into holder_edit and show or
                // hide the save button. Its boolean result is not used here, so this listener
                // still returns true whenever both checks pass.
                SettingsFragment.this.onPreferenceChange(preference, newValue);

                // When holder_edit knows the key, the summary is built from the value read back
                // out of holder_edit rather than from the raw input; if that read throws, the
                // summary is left as it was.
                if (Settings.holder_edit.hasName(preference.getKey()))
                    try {
                        updatePreferenceSummary(SettingsFragment.this, preference, Settings.holder_edit.get(preference.getKey()));
                    } catch (Exception e) {
                    }
                else updatePreferenceSummary(SettingsFragment.this, preference, newValue);
            }
            return true;
        }
    };

    /**
     * Screen chosen in onCreate; onResume reads it to decide which summaries to rebuild when the
     * user returns from a child screen. It holds SCREEN_ROOT until onCreate has run.
     */
    public int screenMode = SCREEN_ROOT;

    /**
     * Builds the application-only screen from settings_local. Its list listeners only refresh
     * summaries and never call the shared handler, so these values neither enter holder_edit nor
     * depend on the password lock.
     */
    public final void loadLocalPreferences() {
        addPreferencesFromResource(R.xml.settings_local);

        printModePref = findPreference("settings_print_mode");
        exportFormatPref = findPreference("settings_export_format");
        cleanDaysPref = findPreference("settings_clean_days");
        wialonPref = findPreference("settings_wialon");
        printDatePref = findPreference("settings_print_date");
        // Every value is accepted; switching on only shows an informational dialog, and the
        // preference is saved either way because the listener returns true.
        printDatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The instanceof check guards the cast, so a value of any other type is accepted
                // silently without a dialog.
                if (newValue instanceof Boolean) {
                    Boolean b = (Boolean) newValue;
                    if (b) {
                        new android.support.v7.app.AlertDialog.Builder(getContext())
                                .setTitle("Предупреждение")
                                .setMessage("Вывод даты в чек возможен при использовании не более 4х датчиков температуры")
                                .setPositiveButton("ОК", null).show();

                    }
                }
                return true;
            }
        });

        printModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary is built from newValue because a change listener runs before the new
                // value is stored, so reading the preferences here would still give the old value.
                updatePreferenceSummary(SettingsFragment.this, getPrintModePref(SettingsFragment.this), newValue);
                return true;
            }
        });

        exportFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updatePreferenceSummary(SettingsFragment.this, getExportFormatPref(SettingsFragment.this), newValue);
                return true;
            }
        });

        cleanDaysPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updatePreferenceSummary(SettingsFragment.this, getCleanDaysPref(SettingsFragment.this), newValue);
                return true;
            }
        });

        // A null value makes updateSummary read the current stored value. For wialonPref the
        // summary depends on settings_wialon_enable instead of the preference's own value.
        updateSummary(printModePref, null);
        updateSummary(exportFormatPref, null);
        updateSummary(cleanDaysPref, null);
        updateSummary(wialonPref, null);

        // The Wialon settings open as a separate SettingsActivity in SCREEN_WIALON mode; this
        // screen's onResume refreshes the wialonPref summary when the user comes back.
        wialonPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class); //fork activity to child
                intent.putExtra("mode", SCREEN_WIALON);
                startActivity(intent);
                return true;
            }
        });

        // The Wialon entry stays only when the launching intent has wialonMode set to true. If
        // removing it leaves the integration category empty, the whole category is removed from
        // the root so that no empty header is shown.
        if (!getActivity().getIntent().getBooleanExtra("wialonMode", false))
            ((PreferenceCategory)findPreference("settings_integration")).removePreference(wialonPref);
        if ( ((PreferenceCategory)findPreference("settings_integration")).getPreferenceCount() == 0 )
            ((PreferenceScreen)findPreference("settings_root")).removePreference(findPreference("settings_integration"));
    }

    /**
     * With dataLoaded true the main screen already exists, so only the switch states and summaries
     * are refreshed; both where-hold reload paths use this after replacing the settings. With
     * false the XML is inflated, every listener is attached, the initial lock is set and
     * holder_edit is cloned from holder.
     */
    public final void loadMainPreferences(boolean dataLoaded) {
        if (dataLoaded) {
            refreshSwitchStates();
            return;
        }

            // From here on the main-screen fields are assigned; refreshSwitchStates and the
            // dataLoaded path depend on them being non-null.
            addPreferencesFromResource(R.xml.settings_main);

            // The three problem switches share one pattern: while locked, the shared change
            // listener refuses the toggle and this click listener opens the password dialog with a
            // null callback. After the password is accepted, the user has to toggle the switch
            // again.
            noConnectProblemPref = (SwitchPreference) findPreference("settings_no_connect_is_problem_enable");
            noConnectProblemPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A missing extra counts as locked, so without an explicit false the user is
                    // asked for a password.
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked) {
                        requestPasswordThen(SettingsFragment.this, null);
                        return true;
                    } else return false;
                }
            });
            noConnectProblemPref.setOnPreferenceChangeListener(this);
            disconnectProblemPref = (SwitchPreference) findPreference("settings_disconnect_is_problem_enable");
            disconnectProblemPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked) {
                        requestPasswordThen(SettingsFragment.this, null);
                        return true;
                    } else return false;
                }
            });
            disconnectProblemPref.setOnPreferenceChangeListener(this);
            drSignalPref = (SwitchPreference) findPreference("settings_dr_signal_enable");
            drSignalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked) {
                        requestPasswordThen(SettingsFragment.this, null);
                        return true;
                    } else return false;
                }
            });
            drSignalPref.setOnPreferenceChangeListener(this);
            // Changing where settings are held never updates the list directly. The listener
            // always returns false, and the value is set only after a confirmation dialog, an
            // accepted password and a successful reload.
            whereHoldPref = (ListPreference) findPreference("settings_where_hold");
            whereHoldPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // Value "1" reloads the settings from the device and any other value reloads
                    // them from the application cache. Both paths end by setting the list value,
                    // refreshing the screen with dataLoaded true and forwarding the value to the
                    // shared handler.
                    if (newValue.equals("1")) {
                        new android.support.v7.app.AlertDialog
                                .Builder(getActivity())
                                .setTitle("Предупреждение")
                                .setMessage("Текущие настройки будут замещены настройками, хранящимися в памяти устройства. Продолжить?")
                                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The device is read only after the password is accepted;
                                        // command 0x10 is sent with the arguments 56, the stored
                                        // device password and 56 again, exactly as written.
                                        requestPasswordThen(SettingsFragment.this, new onPasswordAcceptedCallback() {
                                            @Override
                                            public void onPasswordAccepted() {
                                                // read the settings stored on the device
                                                CommandProcessor.runCommand(DeviceActivity.taskMain.current_dev, 0x10, 56, new CommandProcessor.OnCommandCompleteListener() {
                                                    // Send and receive progress are ignored; only the
                                                    // completion result decides what happens next.
                                                    @Override
                                                    public void OnSndProgress(int cur, int count) {

                                                    }

                                                    @Override
                                                    public void OnRcvProgress(int cur, int count) {

                                                    }

                                                    @Override
                                                    public void OnCommandComplete(int Command, int PSW, String CommandText, final byte[] cmd_data, CommandBase.States State, Exception err) {
                                                        // Success needs a null error and the exact reply
                                                        // text $RL_OK; only then is cmd_data treated as a
                                                        // settings image to load.
                                                        if (err == null && CommandText != null && CommandText.equals("$RL_OK")) {
                                                            // Preference and Snackbar updates are posted through
                                                            // runOnUiThread from the completion callback.
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        // Order matters: holder_edit is loaded from the
                                                                        // device bytes, marked as device-held with value 1,
                                                                        // and passed to Settings.loadToLocal before the
                                                                        // screen is refreshed from the stored preferences.
                                                                        Settings.holder_edit.load(cmd_data);
                                                                        Settings.holder_edit.putInt("settings_where_hold", 1);
                                                                        Settings.loadToLocal(Settings.holder_edit);
                                                                    getWhereHoldPref(SettingsFragment.this).setSummary(getResources().getStringArray(R.array.where_hold_cases_txt)[1]);
                                                                    getWhereHoldPref(SettingsFragment.this).setValue("1");
                                                                    reloadMainPreferences(SettingsFragment.this, true);
                                                                    // Forwarding "1" to the shared handler records it in
                                                                    // holder_edit and updates the save button. This is
                                                                    // needed because the list listener returned false,
                                                                    // so the normal change path never stored the value.
                                                                    SettingsFragment.this.onPreferenceChange(getWhereHoldPref(SettingsFragment.this), "1");
                                                                    } catch (Exception ex) {
                                                                        // Any exception while loading or applying the data
                                                                        // shows one read-failure message; steps that had
                                                                        // already run before the exception are not undone.
                                                                        Snackbar.make(((DeviceActivity) getActivity()).pager, "Не удалось прочитать настройки с устройства", Snackbar.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Snackbar.make(((DeviceActivity) getActivity()).pager, "Не удалось прочитать настройки с устройства", Snackbar.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, ExchangeThread.getDevPSW(getActivity(), DeviceActivity.taskMain.current_dev), 56);
                                            }
                                        });
                                    }
                                }).show();
                    } else {
                        new android.support.v7.app.AlertDialog
                                .Builder(getActivity())
                                .setTitle("Предупреждение")
                                .setMessage("Текущие настройки будут замещены настройками, хранящимися в памяти приложения. Продолжить?")
                                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The local branch sends no settings command, but it still
                                        // needs the device to accept a password before the cache
                                        // is applied.
                                        requestPasswordThen(SettingsFragment.this, new onPasswordAcceptedCallback() {
                                            @Override
                                            public void onPasswordAccepted() {
                                                //Local data
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // Reads the cached copy into holder_edit and then
                                                            // calls the no-argument loadToLocal, unlike the
                                                            // device path, which passes holder_edit explicitly.
                                                            Settings.readFromLocalCache(Settings.holder_edit);
                                                            Settings.loadToLocal();
                                                            getWhereHoldPref(SettingsFragment.this).setValue("0");
                                                            getWhereHoldPref(SettingsFragment.this).setSummary(getResources().getStringArray(R.array.where_hold_cases_txt)[0]);
                                                            reloadMainPreferences(SettingsFragment.this, true);
                                                            SettingsFragment.this.onPreferenceChange(getWhereHoldPref(SettingsFragment.this), "0");
                                                        } catch (Exception ex) {
                                                            Snackbar.make(((DeviceActivity) getActivity()).pager, "Не удалось прочитать настройки с памяти приоложения", Snackbar.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }).show();
                    }
                    // Returning false keeps the old list value until one of the reload paths calls
                    // setValue on success.
                    return false;
                }
            });
            // Each child screen is a new SettingsActivity that receives its mode and the current
            // lock flag, so the child's shared handler sees the same locked or unlocked state as
            // this screen.
            paramsListPref = findPreference("paramslist");
            paramsListPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked)
                    {
                        requestPasswordThen(SettingsFragment.this, null);
                        return true;
                    }
                    else {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class); //fork activity to child
                    intent.putExtra("mode", SCREEN_PARAMS_LIST);
                    intent.putExtra("is_mobilesettings_locked", getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true));
                    startActivity(intent);
                    return true;
                    }
                }
            });
            // Opens the temperature-control child screen when unlocked, following the same
            // lock-then-launch pattern as the parameter list.
            tempControlPref = findPreference("tempcontrol");
            tempControlPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked)
                    {
                        requestPasswordThen(SettingsFragment.this, null);
                        return true;
                    }
                    else {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class); //fork activity to child
                    intent.putExtra("mode", SCREEN_TEMPCONTROL);
                    intent.putExtra("is_mobilesettings_locked", getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true));
                    startActivity(intent);
                    return true;
                    }
                }
            });
            // Opens the sensor-control child screen when unlocked, following the same
            // lock-then-launch pattern.
            sensControlPref = findPreference("senscontrol");
            sensControlPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked)
                    {
                        requestPasswordThen(SettingsFragment.this, null);
                        return true;
                    }
                    else {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class); //fork activity to child
                        intent.putExtra("mode", SCREEN_SENSCONTROL); //sensors
                        intent.putExtra("is_mobilesettings_locked", getActivity().getIntent().
                                getBooleanExtra("is_mobilesettings_locked", true));
                        startActivity(intent);
                        return true;
                    }
                }
            });
            // Numeric limits check the lock in their change listener and return false while
            // locked, so the typed value is discarded. Once a password is accepted, the user
            // enters it again and it goes through numericChangeListener.
            afztMaxPref = (EditTextPreference) findPreference("settings_afzt_max");
            afztMaxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked)
                    {
                        requestPasswordThen(SettingsFragment.this, null);
                        return false;
                    }
                    else return numericChangeListener.onPreferenceChange(preference, newValue);
                }
            });

        // Same lock-then-validate chain as the other two limits; its summary shows the value
        // followed by a minutes unit.
        warningDelayPref = (EditTextPreference) findPreference("settings_warning_delay");
        warningDelayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean mobilesettings_locked = getActivity().getIntent().
                        getBooleanExtra("is_mobilesettings_locked", true);

                if (mobilesettings_locked) {
                    requestPasswordThen(SettingsFragment.this, null);
                    return false;
                } else return numericChangeListener.onPreferenceChange(preference, newValue);
            }
        });

            // Same lock-then-validate chain; its summary falls back to "8.0" when nothing is
            // stored.
            batvMinPref = (EditTextPreference) findPreference("settings_batv_min");
            batvMinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean mobilesettings_locked = getActivity().getIntent().
                            getBooleanExtra("is_mobilesettings_locked", true);

                    if (mobilesettings_locked)
                    {
                        requestPasswordThen(SettingsFragment.this, null);
                        return false;
                    }
                    else return numericChangeListener.onPreferenceChange(preference, newValue);
                }
            });
            // The lock is reset each time the main screen is built: device-held settings start
            // locked and local settings start unlocked. The where-hold summary uses index 1 for
            // the device and index 0 for local storage.
            if (!isLocalSettings()) {
                getActivity().getIntent().putExtra("is_mobilesettings_locked", true);
                whereHoldPref.setSummary(getResources().getStringArray(R.array.where_hold_cases_txt)[1]);
            } else {
                getActivity().getIntent().putExtra("is_mobilesettings_locked", false);
                whereHoldPref.setSummary(getResources().getStringArray(R.array.where_hold_cases_txt)[0]);
            }
            // Sets the three switches from the stored booleans, using holder_edit metadata
            // defaults for missing keys, and rebuilds the main summaries.
            refreshSwitchStates();
            try {
                // holder_edit becomes a copy of holder through serialize and load, so later edits
                // change only the copy and areHoldersEqual can compare the two. If cloning throws,
                // every editable main entry is disabled and a message explains why.
                Settings.holder_edit.load(Settings.holder.serialize()); //clone
            } catch (Exception e) {
                noConnectProblemPref.setEnabled(false);
                disconnectProblemPref.setEnabled(false);
                drSignalPref.setEnabled(false);
                whereHoldPref.setEnabled(false);
                paramsListPref.setEnabled(false);
                tempControlPref.setEnabled(false);
                sensControlPref.setEnabled(false);
                afztMaxPref.setEnabled(false);
                batvMinPref.setEnabled(false);
                warningDelayPref.setEnabled(false);
                Snackbar.make(((DeviceActivity) getActivity()).pager, "Ошибка при формировании кеша настроек, редактирование заблокировано", Snackbar.LENGTH_LONG).show();
            }

        // The where-hold choice is removed unless the current ExchangeThread allows reading
        // parameters; outside a DeviceActivity, or with no thread, it is always removed.
        if (!isParamsReadAllowed())
        {
            ((PreferenceScreen) findPreference("root")).removePreference(findPreference("root_settings_where_hold"));
        }

    }

    /**
     * Every switch on the parameter list uses the fragment's shared handler, so each toggle is
     * refused while locked and otherwise copied into holder_edit with a save-button update. No
     * summaries are set on this screen.
     */
    public final void loadParamsListPreferences() {
        addPreferencesFromResource(R.xml.settings_paramslist);
        findPreference("settings_no_connect_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_actuality_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_reftype_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_vrn_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_alcount_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_al1_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_al2_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_al3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_al4_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_al5_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_al6_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_mt_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_sp_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_t2_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_sp2_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_t3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_sp3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_dr_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_afzt_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_rpm_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_conf_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_conf2_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_conf3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_state_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_state2_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_state3_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_batv_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_bata_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ambt_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_hm_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_hme_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_hmt_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_trsn_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_refsn_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_sn_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ver_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_in1_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_in2_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_adc1_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_adc2_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_adc3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_adc4_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_adc5_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_adc6_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_hs_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_mver_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_time_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_uptime_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_lic_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_devtype_enable").setOnPreferenceChangeListener(this);

        findPreference("settings_as3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_as4_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_as5_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_as6_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ah3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ah4_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ah5_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ah6_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ab3_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ab4_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ab5_enable").setOnPreferenceChangeListener(this);
        findPreference("settings_ab6_enable").setOnPreferenceChangeListener(this);

    }

    /**
     * Builds the six-sensor screen: each sensor has a mode list plus tolerance, minimum and
     * maximum fields in its own category. Visibility is applied from the stored modes before
     * summaries and listeners are attached, so the first view already matches each mode.
     */
    public final void loadSensControlPreferences() {
        addPreferencesFromResource(R.xml.settings_senscontrol);
        sens1Category = (PreferenceCategory) findPreference("sens1");
        sens2Category = (PreferenceCategory) findPreference("sens2");
        sens3Category = (PreferenceCategory) findPreference("sens3");
        sens4Category = (PreferenceCategory) findPreference("sens4");
        sens5Category = (PreferenceCategory) findPreference("sens5");
        sens6Category = (PreferenceCategory) findPreference("sens6");
        sens1Dopusk = (EditTextPreference) findPreference("settings_senscontrol1dopusk");
        sens2Dopusk = (EditTextPreference) findPreference("settings_senscontrol2dopusk");
        sens3Dopusk = (EditTextPreference) findPreference("settings_senscontrol3dopusk");
        sens4Dopusk = (EditTextPreference) findPreference("settings_senscontrol4dopusk");
        sens5Dopusk = (EditTextPreference) findPreference("settings_senscontrol5dopusk");
        sens6Dopusk = (EditTextPreference) findPreference("settings_senscontrol6dopusk");
        sens1Min = (EditTextPreference) findPreference("settings_senscontrol1min");
        sens2Min = (EditTextPreference) findPreference("settings_senscontrol2min");
        sens3Min = (EditTextPreference) findPreference("settings_senscontrol3min");
        sens4Min = (EditTextPreference) findPreference("settings_senscontrol4min");
        sens5Min = (EditTextPreference) findPreference("settings_senscontrol5min");
        sens6Min = (EditTextPreference) findPreference("settings_senscontrol6min");
        sens1Max = (EditTextPreference) findPreference("settings_senscontrol1max");
        sens2Max = (EditTextPreference) findPreference("settings_senscontrol2max");
        sens3Max = (EditTextPreference) findPreference("settings_senscontrol3max");
        sens4Max = (EditTextPreference) findPreference("settings_senscontrol4max");
        sens5Max = (EditTextPreference) findPreference("settings_senscontrol5max");
        sens6Max = (EditTextPreference) findPreference("settings_senscontrol6max");

        sens1ModePref = (ListPreference) findPreference("settings_senscontrol1mode");
        sens2ModePref = (ListPreference) findPreference("settings_senscontrol2mode");
        sens3ModePref = (ListPreference) findPreference("settings_senscontrol3mode");
        sens4ModePref = (ListPreference) findPreference("settings_senscontrol4mode");
        sens5ModePref = (ListPreference) findPreference("settings_senscontrol5mode");
        sens6ModePref = (ListPreference) findPreference("settings_senscontrol6mode");

        // Modes are stored as strings and parsed as doubles, so "2.0" also works; a missing key
        // falls back to "0", which hides all three value entries.
        SharedPreferences settingsMap = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // E.g. a stored settings_senscontrol1mode of "1" keeps only the tolerance entry in sens1
        // and removes its minimum and maximum.
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_senscontrol1mode", "0")),
                sens1Category, sens1Dopusk, sens1Min, sens1Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_senscontrol2mode", "0")),
                sens2Category, sens2Dopusk, sens2Min, sens2Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_senscontrol3mode", "0")),
                sens3Category, sens3Dopusk, sens3Min, sens3Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_senscontrol4mode", "0")),
                sens4Category, sens4Dopusk, sens4Min, sens4Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_senscontrol5mode", "0")),
                sens5Category, sens5Dopusk, sens5Min, sens5Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_senscontrol6mode", "0")),
                sens6Category, sens6Dopusk, sens6Min, sens6Max);


        // Summaries are set on every entry, including those just removed from view, so they are
        // already correct when a later mode change adds an entry back.
        updateSummary(sens1ModePref, null);
        updateSummary(sens2ModePref, null);
        updateSummary(sens3ModePref, null);
        updateSummary(sens4ModePref, null);
        updateSummary(sens5ModePref, null);
        updateSummary(sens6ModePref, null);
        updateSummary(sens1Dopusk, null);
        updateSummary(sens2Dopusk, null);
        updateSummary(sens3Dopusk, null);
        updateSummary(sens4Dopusk, null);
        updateSummary(sens5Dopusk, null);
        updateSummary(sens6Dopusk, null);
        updateSummary(sens1Min, null);
        updateSummary(sens2Min, null);
        updateSummary(sens3Min, null);
        updateSummary(sens4Min, null);
        updateSummary(sens5Min, null);
        updateSummary(sens6Min, null);
        updateSummary(sens1Max, null);
        updateSummary(sens2Max, null);
        updateSummary(sens3Max, null);
        updateSummary(sens4Max, null);
        updateSummary(sens5Max, null);
        updateSummary(sens6Max, null);
        // On a mode change the summary and the visible entries follow newValue immediately, and
        // only then does the shared handler record it. The listener returns true regardless of the
        // shared handler's result, so the list value itself is always saved.
        sens1ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSens1Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSens1Category(SettingsFragment.this),
                        getSens1Dopusk(SettingsFragment.this), getSens1Min(SettingsFragment.this),
                        getSens1Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        // Sensors 2 to 6 repeat the sensor 1 pattern, each reaching its own fields through the
        // static getters.
        sens2ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSens2Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSens2Category(SettingsFragment.this),
                        getSens2Dopusk(SettingsFragment.this), getSens2Min(SettingsFragment.this),
                        getSens2Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        sens3ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSens3Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSens3Category(SettingsFragment.this),
                        getSens3Dopusk(SettingsFragment.this), getSens3Min(SettingsFragment.this),
                        getSens3Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        sens4ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSens4Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSens4Category(SettingsFragment.this),
                        getSens4Dopusk(SettingsFragment.this), getSens4Min(SettingsFragment.this),
                        getSens4Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        sens5ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSens5Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSens5Category(SettingsFragment.this),
                        getSens5Dopusk(SettingsFragment.this), getSens5Min(SettingsFragment.this),
                        getSens5Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        sens6ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSens6Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSens6Category(SettingsFragment.this),
                        getSens6Dopusk(SettingsFragment.this), getSens6Min(SettingsFragment.this),
                        getSens6Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        // All tolerance and bound entries share numericChangeListener, which checks the number
        // format and the min/max order before recording the value.
        sens1Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        sens2Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        sens3Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        sens4Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        sens5Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        sens6Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        sens1Min.setOnPreferenceChangeListener(numericChangeListener);
        sens2Min.setOnPreferenceChangeListener(numericChangeListener);
        sens3Min.setOnPreferenceChangeListener(numericChangeListener);
        sens4Min.setOnPreferenceChangeListener(numericChangeListener);
        sens5Min.setOnPreferenceChangeListener(numericChangeListener);
        sens6Min.setOnPreferenceChangeListener(numericChangeListener);
        sens1Max.setOnPreferenceChangeListener(numericChangeListener);
        sens2Max.setOnPreferenceChangeListener(numericChangeListener);
        sens3Max.setOnPreferenceChangeListener(numericChangeListener);
        sens4Max.setOnPreferenceChangeListener(numericChangeListener);
        sens5Max.setOnPreferenceChangeListener(numericChangeListener);
        sens6Max.setOnPreferenceChangeListener(numericChangeListener);
    }

    /**
     * Same layout and flow as the sensor screen, but for three zones keyed
     * settings_tempcontrol_section<n>; stored modes decide visibility before listeners are
     * attached.
     */
    public final void loadTempControlPreferences() {
        addPreferencesFromResource(R.xml.settings_tempcontrol);
        section1Category = (PreferenceCategory) findPreference("section1");
        section2Category = (PreferenceCategory) findPreference("section2");
        section3Category = (PreferenceCategory) findPreference("section3");
        section1Dopusk = (EditTextPreference) findPreference("settings_tempcontrol_section1dopusk");
        section2Dopusk = (EditTextPreference) findPreference("settings_tempcontrol_section2dopusk");
        section3Dopusk = (EditTextPreference) findPreference("settings_tempcontrol_section3dopusk");
        section1Min = (EditTextPreference) findPreference("settings_tempcontrol_section1min");
        section2Min = (EditTextPreference) findPreference("settings_tempcontrol_section2min");
        section3Min = (EditTextPreference) findPreference("settings_tempcontrol_section3min");
        section1Max = (EditTextPreference) findPreference("settings_tempcontrol_section1max");
        section2Max = (EditTextPreference) findPreference("settings_tempcontrol_section2max");
        section3Max = (EditTextPreference) findPreference("settings_tempcontrol_section3max");
        section1ModePref = (ListPreference) findPreference("settings_tempcontrol_section1mode");
        section2ModePref = (ListPreference) findPreference("settings_tempcontrol_section2mode");
        section3ModePref = (ListPreference) findPreference("settings_tempcontrol_section3mode");
        SharedPreferences settingsMap = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // E.g. a stored section 1 mode of "2" shows the minimum and maximum and removes the
        // tolerance entry.
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_tempcontrol_section1mode", "0")),
                section1Category, section1Dopusk, section1Min, section1Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_tempcontrol_section2mode", "0")),
                section2Category, section2Dopusk, section2Min, section2Max);
        setSectionVisibility((int) Double.parseDouble(settingsMap.getString("settings_tempcontrol_section3mode", "0")),
                section3Category, section3Dopusk, section3Min, section3Max);

        updateSummary(section1ModePref, null);
        updateSummary(section1Dopusk, null);
        updateSummary(section1Min, null);
        updateSummary(section1Max, null);

        updateSummary(section2ModePref, null);
        updateSummary(section2Dopusk, null);
        updateSummary(section2Min, null);
        updateSummary(section2Max, null);

        updateSummary(section3ModePref, null);
        updateSummary(section3Dopusk, null);
        updateSummary(section3Min, null);
        updateSummary(section3Max, null);

        // Zone mode listeners match the sensor ones: summary, visibility, then the shared handler,
        // always returning true.
        section1ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSection1Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSection1Category(SettingsFragment.this), getSection1Dopusk(SettingsFragment.this), getSection1Min(SettingsFragment.this), getSection1Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        section2ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSection2Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSection2Category(SettingsFragment.this),
                        getSection2Dopusk(SettingsFragment.this), getSection2Min(SettingsFragment.this),
                        getSection2Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        section3ModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int val = (int) Double.parseDouble(newValue.toString());
                updatePreferenceSummary(SettingsFragment.this, getSection3Mode(SettingsFragment.this), newValue);
                setSectionVisibilityFor(SettingsFragment.this, val, getSection3Category(SettingsFragment.this),
                        getSection3Dopusk(SettingsFragment.this), getSection3Min(SettingsFragment.this),
                        getSection3Max(SettingsFragment.this));
                SettingsFragment.this.onPreferenceChange(preference, newValue);
                return true;
            }
        });
        // The nine zone value entries share numericChangeListener, so zone minimums and maximums
        // are checked against each other the same way sensor bounds are.
        section1Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        section1Min.setOnPreferenceChangeListener(numericChangeListener);
        section1Max.setOnPreferenceChangeListener(numericChangeListener);
        section2Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        section2Min.setOnPreferenceChangeListener(numericChangeListener);
        section2Max.setOnPreferenceChangeListener(numericChangeListener);
        section3Dopusk.setOnPreferenceChangeListener(numericChangeListener);
        section3Min.setOnPreferenceChangeListener(numericChangeListener);
        section3Max.setOnPreferenceChangeListener(numericChangeListener);
    }

    /**
     * Log actions on the Wialon screen; both work on the file path held in
     * Wialon.wialon_log_file_name.
     */
    public Preference deleteLogPref;
    public Preference exportLogPref;
    /**
     * Builds the Wialon screen. The enable switch shows or hides the connection, other and debug
     * categories, the GPS switch starts location tracking, and two actions delete or share the log
     * file. None of these listeners calls the shared handler, so the password lock does not apply
     * here.
     */
    public final void loadWialonPreferences() {
        addPreferencesFromResource(R.xml.settings_wialon);

        //Main section
        wialonEnablePref = (SwitchPreference)findPreference("settings_wialon_enable");
        // The GPS switch and the three categories are kept in fields because listeners and
        // setWialonVisibility change them after loading.
        wialonSendGpsPref = (SwitchPreference)findPreference("settings_wialon_sendgps");
        wialonConnectionCategory = (PreferenceCategory)findPreference("settings_wialon_connection");
        wialonOtherCategory = (PreferenceCategory)findPreference("settings_wialon_other");
        wialonDebugCategory = (PreferenceCategory)findPreference("settings_wialon_debug");
        wialonRootScreen = (PreferenceScreen)findPreference("settings_wialon_root");

        deleteLogPref = findPreference("settings_wialon_delete_log");
        exportLogPref = findPreference("settings_wialon_export_log");

        // Enabling may be deferred: without the storage permission on the affected Android
        // versions, the change is refused and a permission request is made with code 31418.
        // onRequestPermissionsResult then calls enableWialonAfterPermission if the request is
        // granted.
        wialonEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The permission is checked on every change, but its result only matters when
                // enabling.
                int permission = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Boolean enabled = (Boolean) newValue;
                // the storage permission is requested only below Android 11
                if (enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        && permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            31418);
                    // Returning false keeps the switch off while the system permission dialog is
                    // open.
                    return false;
                }

                // Turning the switch off always succeeds and hides the dependent categories at
                // once.
                setWialonVisibility(enabled);
                return true;
            }
        });

        // Turning the switch off is accepted immediately. Turning it on returns false, and the
        // switch is turned on only by the asynchronous tracking callback, unless tracking is
        // already running.
        wialonSendGpsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean enabled = (Boolean)newValue;
                if (!enabled) {
                    return true;
                }
                else {
                    // Without GPS support on this device the switch stays off and a toast explains
                    // why.
                    if( !GPS.isSupported(getActivity()) ) {
                        Toast.makeText(getActivity(), "На текущем устройстве не поддерживаются сервисы Google Play!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // If tracking is already running, the change is accepted directly without
                    // starting tracking again.
                    if ( GPS.isIsTrackingIsStartedNow())
                        return true;

                    // the switch is turned on once tracking has started
                    GPS.startTracking(getActivity(), 10000L, 5000L, 10.0f, new GPS.StartTrackingResultListener() {
                        @Override
                        public void onStartTrackingResult(boolean success, boolean located) {
                            // A result with located false stops tracking even when success is
                            // true; success alone decides whether the switch and the stored value
                            // turn on.
                            if (!located) GPS.stopTracking();
                            if (success) {
                                // The value is written and committed here because the listener
                                // already returned false, so the preference framework does not
                                // store this change itself.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor prefEdit = preferences.edit();
                                prefEdit.putBoolean("settings_wialon_sendgps", true);
                                prefEdit.commit();
                                getWialonSendGpsPref(SettingsFragment.this).setChecked(true);
                            }
                        }
                    });

                }

                // Returning false on the enable path means the switch changes only through the
                // tracking callback.
                return false;
            }
        });


        // A missing file only shows a toast. A false return from delete() and a thrown exception
        // each produce their own failure message, and the click is consumed in every case.
        deleteLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                File wialon_log_file = new File(Wialon.wialon_log_file_name);
                if (!wialon_log_file.exists()) {
                    Toast.makeText(getActivity(), "Файл с логом отуствует!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                try {
                    if (wialon_log_file.delete())
                        Toast.makeText(getActivity(), "Файл с логом удален!", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), "Не удалось удалить файл с логом", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Не удалось удалить файл с логом: " +e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        // The log is shared as text through a FileProvider URI with the authority packageName +
        // ".fileprovider", and read access is granted to the chosen app. getUriForFile throws if
        // no provider with that authority covers the file's location.
        exportLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final File wialon_log_file = new File(Wialon.wialon_log_file_name);
                if (!wialon_log_file.exists()) {
                    Toast.makeText(getActivity(), "Файл с логом отуствует!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                Uri logUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".fileprovider", wialon_log_file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_STREAM, logUri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Лог работы приложения ChillTrack по протоколу Wialon");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Лог работы приложения ChillTrack по протоколу Wialon");
                getActivity().startActivity(Intent.createChooser(shareIntent, "Экспорт..."));
                return true;
            }
        });

        // Initial category visibility follows the stored switch state when the screen opens.
        setWialonVisibility(wialonEnablePref.isChecked());

    }

    /**
     * Runs after the storage permission is granted. It commits settings_wialon_enable directly
     * because the switch listener had refused the change, then checks the switch and shows the
     * categories. wialonEnablePref is assigned only by loadWialonPreferences, so this needs the
     * Wialon screen.
     */
    public final void enableWialonAfterPermission(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefEdit = sp.edit();
        prefEdit.putBoolean("settings_wialon_enable", true);
        prefEdit.commit();
        wialonEnablePref.setChecked(true);
        setWialonVisibility(true);
    }
    /**
     * Picks the summary format by comparing pref against the fields by identity, so only an
     * instance held in a field of this screen matches. For lists, the value is found in a value
     * array and the text at the same index is used; if nothing matches, the summary stays
     * unchanged.
     */
    public final void updateSummary(Preference pref, Object obj) {
        if (pref == null) return;
        // a null value is read from the shared preferences
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (obj == null) {
            // getAll() returns the stored object whatever its type, and toString gives the text
            // that is matched against the value arrays; a missing key becomes an empty string.
            Object storedValue = appSharedPrefs.getAll().get(pref.getKey());
            if (storedValue == null) obj = "";
            else obj = storedValue.toString();
        }

        // E.g. if the value equals clean_days_cases_val[2], the summary becomes
        // clean_days_cases_txt[2], so both arrays must list their cases in the same order.
        if (pref == cleanDaysPref) {
            String[] allValues = getResources().getStringArray(R.array.clean_days_cases_val);
            for (int i = 0; i < allValues.length; i++) {
                if (obj.equals(allValues[i])) {
                    pref.setSummary(getResources().getStringArray(R.array.clean_days_cases_txt)[i]);
                    return;
                }
            }
        }

        if (pref == printModePref) {
            String[] allValues = getResources().getStringArray(R.array.printmode_cases_val);
            for (int i = 0; i < allValues.length; i++) {
                if (obj.equals(allValues[i])) {
                    pref.setSummary(getResources().getStringArray(R.array.printmode_cases_txt)[i]);
                    return;
                }
            }
        }

        if (pref == exportFormatPref) {
            String[] allValues = getResources().getStringArray(R.array.export_format_cases_val);
            for (int i = 0; i < allValues.length; i++) {
                if (obj.equals(allValues[i])) {
                    pref.setSummary(getResources().getStringArray(R.array.export_format_cases_txt)[i]);
                    return;
                }
            }
        }

        if (pref == section1Dopusk || pref == section2Dopusk
                || pref == section3Dopusk) {
            // Tolerance, minimum and maximum summaries show the raw value with a Celsius suffix;
            // e.g. "2" becomes "+/- 2°C" for a tolerance and "2°C" for a bound.
            pref.setSummary("+/- " + obj.toString() + "°C");
        }
        if (pref == section1Min || pref == section2Min
                || pref == section3Min) {
            pref.setSummary(obj.toString() + "°C");
        }
        if (pref == section1Max || pref == section2Max
                || pref == section3Max) {
            pref.setSummary(obj.toString() + "°C");
        }
        if (pref == section1ModePref || pref == section2ModePref
                || pref == section3ModePref) {
            // The mode text is parsed as a double and truncated into an array index, so "2.0"
            // selects entry 2; an empty or non-numeric value makes parseDouble throw
            // NumberFormatException.
            pref.setSummary(getResources().getStringArray(R.array.temp_control_cases_txt)[(int) Double.parseDouble(obj.toString())]);
        }

        if (pref == sens1Dopusk || pref == sens2Dopusk
                || pref == sens3Dopusk || pref == sens4Dopusk
                || pref == sens5Dopusk || pref == sens6Dopusk) {
            pref.setSummary("+/- " + obj.toString() + "°C");
        }
        if (pref == sens1Min || pref == sens2Min
                || pref == sens3Min || pref == sens4Min
                || pref == sens5Min || pref == sens6Min) {
            pref.setSummary(obj.toString() + "°C");
        }
        if (pref == sens1Max || pref == sens2Max
                || pref == sens3Max || pref == sens4Max
                || pref == sens5Max || pref == sens6Max) {
            pref.setSummary(obj.toString() + "°C");
        }
        if (pref == sens1ModePref || pref == sens2ModePref
                || pref == sens3ModePref || pref == sens4ModePref
                || pref == sens5ModePref || pref == sens6ModePref) {
            pref.setSummary(getResources().getStringArray(R.array.temp_control_cases_txt)[(int) Double.parseDouble(obj.toString())]);
        }

        // obj is never null at this point, so these methods use the passed text rather than their
        // own stored-value fallback.
        if (pref == afztMaxPref) {
                updateAfztSummary(obj.toString());
        }

        if (pref == batvMinPref) {
            updateBatvSummary(obj.toString());
        }

        if (pref == warningDelayPref) {
            updateWarningDelaySummary(obj.toString());

        }

        // The Wialon entry ignores obj and reflects settings_wialon_enable, which lets onResume
        // refresh it with a null value after the child screen changes that key.
        if (pref == wialonPref) {
            boolean wialonEnabled = appSharedPrefs.getBoolean("settings_wialon_enable", false);
            if (wialonEnabled)
                wialonPref.setSummary("Указаны параметры обмена данными");
            else
                wialonPref.setSummary("Не передавать данные");

        }


    }

    /**
     * Follow-up action run after the device accepts a password; a null callback only unlocks the
     * screen.
     */
    public interface onPasswordAcceptedCallback {
        void onPasswordAccepted();
    }
    /**
     * Static value passed as the third argument of CommandProcessor.runCommand when askPassword
     * sends the password command.
     */
    public static int passwordCallbackId = 1;
    public static int getPasswordCallbackId() { return passwordCallbackId; }
    /**
     * Shows a password dialog, then sends the trimmed text to the current device with command 6.
     * Only an error-free reply of $RL_OK unlocks the screen, stores the password for the device
     * and runs the callback; any other result shows a rejection message.
     */
    public final void askPassword(final onPasswordAcceptedCallback callback) {
        final EditText input = new EditText(getActivity());
        input.setHint("Пароль");
        // Input is capped at 32 characters and masked as a password.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle("Ввод пароля")
                .setView(input)
                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means leading and trailing spaces are never part of the
                        // password that is sent or stored.
                        final String pass = input.getText().toString().trim();
                        CommandProcessor.runCommand(DeviceActivity.taskMain.current_dev, 6, SettingsFragment.getPasswordCallbackId(), new CommandProcessor.OnCommandCompleteListener() {
                            @Override
                            public void OnSndProgress(int cur, int count) {

                            }

                            @Override
                            public void OnRcvProgress(int cur, int count) {

                            }

                            @Override
                            public void OnCommandComplete(int Command, int PSW, String CommandText, byte[] cmd_data, CommandBase.States State, Exception err) {
                                if (err == null && CommandText != null && CommandText.equals("$RL_OK")) {

                                    // The lock lives in the activity intent's extras, so every
                                    // listener that reads getIntent() sees the change at once, and
                                    // child screens launched later inherit it.
                                    SettingsFragment.this.getActivity().getIntent().putExtra("is_mobilesettings_locked", false);
                                    Snackbar.make(((DeviceActivity)SettingsFragment.this.getActivity()).pager, "Пароль принят", Snackbar.LENGTH_SHORT).show();
                                    // Stores the accepted password for the current device through
                                    // ExchangeThread.putDevConfPSW.
                                    ExchangeThread.putDevConfPSW(getActivity(), DeviceActivity.taskMain.current_dev, pass);
                                    if (callback != null)
                                        callback.onPasswordAccepted();
                                } else {
                                    // On rejection the lock is not changed and the callback does
                                    // not run.
                                    Snackbar.make(((DeviceActivity)SettingsFragment.this.getActivity()).pager, "Пароль не принят", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }, pass);
                    }
                }).show();
    }

    /**
     * With null the value is read from the stored string, defaulting to "110.0"; e.g. newval "95"
     * gives a summary containing 95 followed by the °C unit.
     */
    public final void updateAfztSummary(String newval) {
        findPreference("settings_afzt_max").setSummary("не выше " + (newval==null?PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("settings_afzt_max", "110.0"):newval) + " °C");
    }

    /**
     * Same pattern with a stored-value default of "8.0" and a volts unit.
     */
    public final void updateBatvSummary(String newval) {
            findPreference("settings_batv_min").setSummary("не менее " + (newval==null?PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("settings_batv_min", "8.0"):newval) + " В");
    }

    /**
     * Sets the three problem switches from the stored booleans; a missing key falls back to
     * holder_edit metadata, where a non-zero defVal means on. It then rebuilds every main-screen
     * summary, so the main fields must already be assigned.
     */
    public final void refreshSwitchStates()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        noConnectProblemPref.setChecked(
                sharedPrefs.getBoolean("settings_no_connect_is_problem_enable",
                        Settings.holder_edit.getMetadataByName("settings_no_connect_is_problem_enable").defVal!=0));
        disconnectProblemPref.setChecked(
                sharedPrefs.getBoolean("settings_disconnect_is_problem_enable",
                        Settings.holder_edit.getMetadataByName("settings_disconnect_is_problem_enable").defVal!=0));
        drSignalPref.setChecked(
                sharedPrefs.getBoolean("settings_dr_signal_enable",
                        Settings.holder_edit.getMetadataByName("settings_dr_signal_enable").defVal!=0));

        updateTempSummary();
        updateSensSummary();

        updateAfztSummary(null);
        updateBatvSummary(null);
        updateWarningDelaySummary(null);
    }

    /**
     * Builds a six-line summary with one line per sensor; the null check lets it run on screens
     * that have no senscontrol entry. Unlike the zone summary, every line here, including the
     * last, ends with a newline.
     */
    public final void updateSensSummary()
    {
        Preference pref = findPreference("senscontrol");
        if (pref != null) {
            pref.setSummary(buildSensSummaryText(getActivity(), "Датчик 1:", 1) + "\n" +
                    buildSensSummaryText(getActivity(), "Датчик 2:", 2) + "\n" +
                    buildSensSummaryText(getActivity(), "Датчик 3:", 3) + "\n" +
                    buildSensSummaryText(getActivity(), "Датчик 4:", 4) + "\n" +
                    buildSensSummaryText(getActivity(), "Датчик 5:", 5) + "\n" +
                    buildSensSummaryText(getActivity(), "Датчик 6:", 6) + "\n");
        }
    }

    /**
     * Builds a three-line summary, one line per zone, with no trailing newline; it does nothing
     * when the tempcontrol entry is absent.
     */
    public final void updateTempSummary()
    {
        Preference pref = findPreference("tempcontrol");
        if (pref != null) {
            pref.setSummary(buildTempSummaryText(getActivity(), "Основная зона:", 1) + "\n" +
                    buildTempSummaryText(getActivity(), "Зона 2:", 2) + "\n" +
                    buildTempSummaryText(getActivity(), "Зона 3:", 3));
        }
    }

    /**
     * With null the stored value is used, defaulting to "0", followed by a minutes unit.
     */
    public final void updateWarningDelaySummary(String newval) {
        findPreference("settings_warning_delay").setSummary((newval==null?PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("settings_warning_delay", "0"):newval) + " мин");
    }

    /**
     * The "mode" extra decides the screen; without it, a LocalSettingsActivity gets SCREEN_LOCAL
     * and any other activity gets SCREEN_ROOT. An unknown mode builds nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenMode = getActivity().getIntent().getIntExtra("mode", getActivity() instanceof LocalSettingsActivity?SCREEN_LOCAL:SCREEN_ROOT);
        switch (screenMode) {
            case SCREEN_ROOT:
                loadMainPreferences(false);
                break;
            case SCREEN_PARAMS_LIST:
                loadParamsListPreferences();
                break;
            case SCREEN_TEMPCONTROL:
                loadTempControlPreferences();
                break;
            case SCREEN_SENSCONTROL:
                loadSensControlPreferences();
                break;
            case SCREEN_LOCAL:
                loadLocalPreferences();
                break;
            case SCREEN_WIALON:
                loadWialonPreferences();
                break;
            default:
                break;
        }
    }


    /**
     * True exactly when Double.parseDouble accepts the text, so "NaN", "Infinity" and "1e3" count
     * as numeric. A null string makes parseDouble throw NullPointerException, which is not caught
     * here.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Left empty because onCreate builds the hierarchy for the selected mode.
     */
    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * While locked, every change is refused. Otherwise the value goes into holder_edit, and if
     * this fragment is the selected page of a DeviceActivity, the save button is shown when the
     * holders differ and hidden when they match again. Any unlocked change returns true, even for
     * a key holder_edit does not know.
     */
    @Override
    public boolean onPreferenceChange(final Preference pref, Object newValue) {
        boolean mobilesettings_locked = getActivity().getIntent().
                getBooleanExtra("is_mobilesettings_locked", true);

        if (mobilesettings_locked) {
            return false;
        } else {
            boolean now_modified = put_preference_to_edit(pref, newValue);
            if (getActivity() instanceof DeviceActivity) {
                if ( ((DeviceActivity) getActivity()).isFragmentSelected(this)) {
                    // E.g. switching a switch on and then off again makes the holders equal, so
                    // the second change hides the button.
                    if ( now_modified) {
                        ((DeviceActivity) getActivity()).mobsettings_fab.show();
                    } else
                    if ( ((DeviceActivity) getActivity()).mobsettings_fab.getVisibility() == View.VISIBLE) {
                        ((DeviceActivity) getActivity()).mobsettings_fab.hide();
                    }

                }
            }
            return true;
        }
    }

    /**
     * Only request code 31418 from the Wialon enable switch is handled; a denied request, or one
     * with empty results, leaves the switch off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 31418) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableWialonAfterPermission();
            }
        }
    }

    /**
     * Root summaries are rebuilt because child screens edit the same shared preferences that
     * buildTempSummaryText and buildSensSummaryText read. The local screen refreshes the Wialon
     * summary for the same reason.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.screenMode == SCREEN_ROOT)
        {
            updateTempSummary();
            updateSensSummary();
        }
        if (this.screenMode == SCREEN_LOCAL)
        {
            updateSummary(wialonPref, null);
        }
    }

    /**
     * Removes the list's padding so the preference rows reach the edges of the view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getListView() != null) {
            getListView().setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Returns true only if the key exists in holder_edit, the put succeeds and holder_edit then
     * differs from holder. An unknown key or a throwing put returns false, which the shared
     * handler treats as unmodified and uses to hide the save button.
     */
    public boolean put_preference_to_edit(Preference preferenceChanged, Object newValue) {
        if (Settings.holder_edit.hasName(preferenceChanged.getKey())) {
                try {
                    Settings.holder_edit.put(preferenceChanged.getKey(), newValue);
                } catch (Exception ex) {
                    return false;
                }
        }
        else return false;
        if (!Settings.areHoldersEqual())
            return true;
        else
        return false;
    }


    /**
     * Used by the where-hold reload paths to refresh the already built main screen, passing
     * dataLoaded true.
     */
    public static void reloadMainPreferences(SettingsFragment fragment, boolean dataLoaded) {
        fragment.loadMainPreferences(dataLoaded);
    }

    /**
     * Single entry point for the password prompts in this class; it passes the callback straight
     * to askPassword.
     */
    public static void requestPasswordThen(SettingsFragment fragment, onPasswordAcceptedCallback callback)
    {
        fragment.askPassword(callback);
    }

    /**
     * Builds one summary line from the stored mode of sensor sensIndex: 1 gives the tolerance, 2
     * the range from minimum to maximum, and 0 a no-control text; any other mode leaves just the
     * label. Missing values default to "3", "-3" and "3", passed through
     * Formatting.normalize_number with argument 1.
     */
    public final String buildSensSummaryText(Context context, String s, int sensIndex) {
        String ret = s + " ";
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = 0;
        // E.g. a stored mode of "2.0" truncates to 2, so the minimum and maximum keys of this
        // sensor are read.
        mode = (int) Double.parseDouble(appSharedPrefs.getString("settings_senscontrol" + sensIndex + "mode", "0"));
        if (mode == 1) {
            ret += "+/- " + Formatting.normalize_number(appSharedPrefs.getString("settings_senscontrol" + sensIndex + "dopusk", "3"), 1) + "°C от заданной";
        }
        if (mode == 2) {
            ret += "от " + Formatting.normalize_number(appSharedPrefs.getString("settings_senscontrol" + sensIndex + "min", "-3"), 1) + "°C до ";
            ret += Formatting.normalize_number(appSharedPrefs.getString("settings_senscontrol" + sensIndex + "max", "3"), 1) + "°C";
        }
        if (mode == 0)
            ret += "не контролировать";
        return ret;
    }

    /**
     * Same rules as the sensor line, but keyed by settings_tempcontrol_section<sectionIndex>.
     */
    public final String buildTempSummaryText(Context context, String s, int sectionIndex) {
        String ret = s + " ";
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = 0;
        mode = (int) Double.parseDouble(appSharedPrefs.getString("settings_tempcontrol_section" + sectionIndex + "mode", "0"));
        if (mode == 1) {
            ret += "+/- " + Formatting.normalize_number(appSharedPrefs.getString("settings_tempcontrol_section" + sectionIndex + "dopusk", "3"), 1) + "°C от заданной";
        }
        if (mode == 2) {
            ret += "от " + Formatting.normalize_number(appSharedPrefs.getString("settings_tempcontrol_section" + sectionIndex + "min", "-3"), 1) + "°C до ";
            ret += Formatting.normalize_number(appSharedPrefs.getString("settings_tempcontrol_section" + sectionIndex + "max", "3"), 1) + "°C";
        }
        if (mode == 0)
            ret += "не контролировать";
        return ret;
    }

    /**
     * Settings count as local whenever the fragment is not in a DeviceActivity or there is no
     * ExchangeThread; otherwise taskMain.is_settings_local decides. loadMainPreferences uses the
     * result to set the initial lock.
     */
    public final boolean isLocalSettings() {
        ExchangeThread taskMain = DeviceActivity.taskMain;
        if (getActivity() instanceof DeviceActivity)
            if (taskMain != null)
                if (taskMain.is_settings_local) return true;
                else return false;
            else return true;
        else return true;
    }

    // Rejects a minimum above the stored maximum and a maximum below the stored minimum
    public final boolean checkValueRange(Preference preference, double d) {
        // The partner key is made by swapping min and max in the key, and its value comes from the
        // stored string or, if absent, from holder_edit's default. E.g. settings_senscontrol2min =
        // 5 with a stored maximum of "3" gives 5 > 3, so the change is rejected; equal values
        // pass.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keys that match neither prefix, or that end in neither min nor max, pass unchecked.
        if (preference.getKey().startsWith("settings_tempcontrol_section") && preference.getKey().endsWith("min"))
            if (d > Double.parseDouble(appSharedPrefs.getString(preference.getKey().replace("min", "max"),
                    String.valueOf(Settings.holder_edit.getMetadataByName(preference.getKey().replace("min", "max")).defVal))))
            {
                Toast.makeText(getActivity(), "Минимальное значение не может быть больше максимального!", Toast.LENGTH_SHORT).show();
                return false;
            }
        if (preference.getKey().startsWith("settings_tempcontrol_section") && preference.getKey().endsWith("max"))
            if (d < Double.parseDouble(appSharedPrefs.getString(preference.getKey().replace("max", "min"),
                    String.valueOf(Settings.holder_edit.getMetadataByName(preference.getKey().replace("max", "min")).defVal))))
            {
                Toast.makeText(getActivity(), "Максимальное значение не может быть меньше минимального!", Toast.LENGTH_SHORT).show();
                return false;
            }

        if (preference.getKey().startsWith("settings_senscontrol") && preference.getKey().endsWith("min"))
            if (d > Double.parseDouble(appSharedPrefs.getString(preference.getKey().replace("min", "max"),
                    String.valueOf(Settings.holder_edit.getMetadataByName(preference.getKey().replace("min", "max")).defVal))))
            {
                Toast.makeText(getActivity(), "Минимальное значение не может быть больше максимального!", Toast.LENGTH_SHORT).show();
                return false;
            }
        if (preference.getKey().startsWith("settings_senscontrol") && preference.getKey().endsWith("max"))
            if (d < Double.parseDouble(appSharedPrefs.getString(preference.getKey().replace("max", "min"),
                    String.valueOf(Settings.holder_edit.getMetadataByName(preference.getKey().replace("max", "min")).defVal))))
            {
                Toast.makeText(getActivity(), "Максимальное значение не может быть меньше минимального!", Toast.LENGTH_SHORT).show();
                return false;
            }
        return true;
    }

    /**
     * Uses the opposite default from isLocalSettings: outside a DeviceActivity, or without an
     * ExchangeThread, reading is not allowed, so the where-hold entry is removed.
     */
    public final boolean isParamsReadAllowed() {
        ExchangeThread taskMain = DeviceActivity.taskMain;
        if (getActivity() instanceof DeviceActivity)
            if (taskMain != null)
                if (taskMain.is_params_allow_reading) return true;
                else return false;
            else return false;
        else return false;
    }

    // mode 0: nothing shown, 1: tolerance only, 2: min and max
    public final void setSectionVisibility(int mode, PreferenceCategory category, EditTextPreference tolerance, EditTextPreference min, EditTextPreference max) {
        // Entries are removed from and added to the category, so a hidden entry keeps its listener
        // and value and can be shown again. A mode other than 0, 1 or 2 changes nothing.
        switch (mode) {
            case 0:
                category.removePreference(tolerance);
                category.removePreference(min);
                category.removePreference(max);
                break;
            case 1:
                category.removePreference(min);
                category.removePreference(max);
                category.addPreference(tolerance);
                break;
            case 2:
                category.addPreference(min);
                category.addPreference(max);
                category.removePreference(tolerance);
        }
    }

    /**
     * Adds or removes the three dependent categories on the Wialon root; it is called at load
     * time, on each toggle of the enable switch and after the permission is granted.
     */
    public final void setWialonVisibility(boolean mode) {
        if(mode) {
            wialonRootScreen.addPreference(wialonConnectionCategory);
            wialonRootScreen.addPreference(wialonOtherCategory);
            wialonRootScreen.addPreference(wialonDebugCategory);
        } else {
            wialonRootScreen.removePreference(wialonConnectionCategory);
            wialonRootScreen.removePreference(wialonOtherCategory);
            wialonRootScreen.removePreference(wialonDebugCategory);
        }
    }



    /**
     * Static wrappers like this one and the getters below take the fragment explicitly; the
     * anonymous listeners use them to reach the fragment's current fields.
     */
    public static void setSectionVisibilityFor(SettingsFragment fragment, int mode, PreferenceCategory category, EditTextPreference tolerance, EditTextPreference min, EditTextPreference max) {
        fragment.setSectionVisibility(mode, category, tolerance, min, max);
    }

    public static PreferenceCategory getSection2Category(SettingsFragment fragment) {
        return fragment.section2Category;
    }

    public static EditTextPreference getSection2Min(SettingsFragment fragment) {
        return fragment.section2Min;
    }

    public static EditTextPreference getSection2Dopusk(SettingsFragment fragment) {
        return fragment.section2Dopusk;
    }

    public static EditTextPreference getSection2Max(SettingsFragment fragment) {
        return fragment.section2Max;
    }

    public static ListPreference getSection3Mode(SettingsFragment fragment) {
        return fragment.section3ModePref;
    }

    public static PreferenceCategory getSection3Category(SettingsFragment fragment) {
        return fragment.section3Category;
    }

    public static EditTextPreference getSection3Dopusk(SettingsFragment fragment) {
        return fragment.section3Dopusk;
    }

    public static EditTextPreference getSection3Min(SettingsFragment fragment) {
        return fragment.section3Min;
    }

    public static EditTextPreference getSection3Max(SettingsFragment fragment) {
        return fragment.section3Max;
    }

    public static ListPreference getSens1Mode(SettingsFragment fragment) {
        return fragment.sens1ModePref;
    }

    public static PreferenceCategory getSens1Category(SettingsFragment fragment) {
        return fragment.sens1Category;
    }

    public static EditTextPreference getSens1Dopusk(SettingsFragment fragment) {
        return fragment.sens1Dopusk;
    }

    public static EditTextPreference getSens1Min(SettingsFragment fragment) {
        return fragment.sens1Min;
    }

    public static EditTextPreference getSens1Max(SettingsFragment fragment) {
        return fragment.sens1Max;
    }

    public static ListPreference getSens2Mode(SettingsFragment fragment) {
        return fragment.sens2ModePref;
    }

    public static PreferenceCategory getSens2Category(SettingsFragment fragment) {
        return fragment.sens2Category;
    }

    public static EditTextPreference getSens2Dopusk(SettingsFragment fragment) {
        return fragment.sens2Dopusk;
    }

    public static EditTextPreference getSens2Min(SettingsFragment fragment) {
        return fragment.sens2Min;
    }

    public static EditTextPreference getSens2Max(SettingsFragment fragment) {
        return fragment.sens2Max;
    }

    public static ListPreference getSens3Mode(SettingsFragment fragment) {
        return fragment.sens3ModePref;
    }

    public static PreferenceCategory getSens3Category(SettingsFragment fragment) {
        return fragment.sens3Category;
    }

    public static EditTextPreference getSens3Dopusk(SettingsFragment fragment) {
        return fragment.sens3Dopusk;
    }

    public static EditTextPreference getSens3Min(SettingsFragment fragment) {
        return fragment.sens3Min;
    }

    public static EditTextPreference getSens3Max(SettingsFragment fragment) {
        return fragment.sens3Max;
    }

    public static ListPreference getSens4Mode(SettingsFragment fragment) {
        return fragment.sens4ModePref;
    }

    public static PreferenceCategory getSens4Category(SettingsFragment fragment) {
        return fragment.sens4Category;
    }

    public static EditTextPreference getSens4Dopusk(SettingsFragment fragment) {
        return fragment.sens4Dopusk;
    }

    public static EditTextPreference getSens4Min(SettingsFragment fragment) {
        return fragment.sens4Min;
    }

    public static EditTextPreference getSens4Max(SettingsFragment fragment) {
        return fragment.sens4Max;
    }

    public static ListPreference getSens5Mode(SettingsFragment fragment) {
        return fragment.sens5ModePref;
    }

    public static PreferenceCategory getSens5Category(SettingsFragment fragment) {
        return fragment.sens5Category;
    }

    public static EditTextPreference getSens5Dopusk(SettingsFragment fragment) {
        return fragment.sens5Dopusk;
    }

    public static EditTextPreference getSens5Min(SettingsFragment fragment) {
        return fragment.sens5Min;
    }

    public static EditTextPreference getSens5Max(SettingsFragment fragment) {
        return fragment.sens5Max;
    }

    public static ListPreference getSens6Mode(SettingsFragment fragment) {
        return fragment.sens6ModePref;
    }

    public static PreferenceCategory getSens6Category(SettingsFragment fragment) {
        return fragment.sens6Category;
    }

    public static EditTextPreference getSens6Dopusk(SettingsFragment fragment) {
        return fragment.sens6Dopusk;
    }

    public static EditTextPreference getSens6Min(SettingsFragment fragment) {
        return fragment.sens6Min;
    }

    public static EditTextPreference getSens6Max(SettingsFragment fragment) {
        return fragment.sens6Max;
    }

    public static EditTextPreference getSection1Dopusk(SettingsFragment fragment) {
        return fragment.section1Dopusk;
    }

    public static ListPreference getSection1Mode(SettingsFragment fragment) {
        return fragment.section1ModePref;
    }

    public static EditTextPreference getSection1Min(SettingsFragment fragment) {
        return fragment.section1Min;
    }

    public static PreferenceCategory getSection1Category(SettingsFragment fragment) {
        return fragment.section1Category;
    }

    public static ListPreference getSection2Mode(SettingsFragment fragment) {
        return fragment.section2ModePref;
    }

    public static EditTextPreference getSection1Max(SettingsFragment fragment) {
        return fragment.section1Max;
    }

    /**
     * Used by the local screen's clean-days listener to refresh its summary from the new value.
     */
    public static Preference getCleanDaysPref(SettingsFragment fragment) {
        return fragment.cleanDaysPref;
    }

    /**
     * Used by the where-hold reload paths to set the list value and summary after a successful
     * reload.
     */
    public static ListPreference getWhereHoldPref(SettingsFragment fragment) {
        return fragment.whereHoldPref;
    }

    /**
     * Lets listeners refresh a summary from newValue, because the stored value has not yet changed
     * during a change callback.
     */
    public static void updatePreferenceSummary(SettingsFragment fragment, Preference preference, Object newValue) {
        fragment.updateSummary(preference, newValue);
    }

    public static Preference getExportFormatPref(SettingsFragment fragment) {
        return fragment.exportFormatPref;
    }

    public static Preference getPrintModePref(SettingsFragment fragment) {
        return fragment.printModePref;
    }

    /**
     * Static form of the range check; inside this class numericChangeListener calls the instance
     * method directly.
     */
    public static boolean checkValueRange(SettingsFragment fragment, Preference preference, double d)
    {
        return fragment.checkValueRange(preference, d);
    }

    /**
     * Static form of setWialonVisibility; inside this class the listeners call the instance method
     * directly.
     */
    public static void applyWialonVisibility(SettingsFragment fragment, boolean b) {
        fragment.setWialonVisibility(b);
    }

    /**
     * Used by the GPS tracking callback to check the switch once tracking has started
     * successfully.
     */
    public static SwitchPreference getWialonSendGpsPref(SettingsFragment settingsFragment) {
        return settingsFragment.wialonSendGpsPref;
    }


}
