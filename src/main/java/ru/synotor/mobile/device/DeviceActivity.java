/*
 * Runs a session with one or two Bluetooth devices. onCreate reads the devices from intent extras,
 * builds the tabbed pager and starts the static exchange thread for the main device. The on-Bt
 * methods take reports about a device: connected, data, error, password needed or old firmware.
 * They swap between the status panel and the pager. Per-device facts are kept as intent extras
 * keyed by prefix plus MAC address, so both devices' flags can be combined. finishWork stops the
 * threads and disposes the adapter, and with a full reset it also blanks the autoconnect
 * preferences.
 */
package ru.synotor.mobile.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.mikepenz.iconics.view.IconicsImageView;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.debug.DebugFragment;
import ru.synotor.mobile.device.mobsettings.MobsettingsFragment;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.settings.SettingsFragment;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.FloatingActionMenu;
import ru.synotor.mobile.utils.GPS;
import ru.synotor.mobile.utils.TypefaceSpan;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;

public class DeviceActivity extends AppCompatActivity {

    /**
     * Static, so the exchange threads outlive a single activity instance; onCreate and onBtError
     * reuse an existing one through reinit rather than creating a new thread each time.
     */
    public static ExchangeThread taskMain;
    /**
     * Created lazily, only in onBtConnected or onBtError, and only when a second device is
     * involved; stays null for single-device sessions.
     */
    public static ExchangeThread taskSecond;
    public BluetoothDevice mainDevice;
    public BluetoothDevice secondDevice;
    public DevicePagerAdapter devicePagerAdapter;
    public ViewPager pager;
    public TabLayout tl;
    public LinearLayout infoPanel;
    public TextView statusText;
    /**
     * Counts password prompts in onBtNeedPsw, which ends the session on the fourth; onCreate
     * resets it to 0.
     */
    public int passwordAttempts = 0;
    public Button deviceMissing;
    public IconicsImageView soundIcon;
    public IconicsImageView alertIcon;
    public DeviceReciever receiver;
    /**
     * Set when the launch intent has no "device" extra; startTask then calls start() with no
     * device argument.
     */
    public boolean useCurrentDevice = false;
    public MaterialSheetFab registrator_fam;
    public FloatingActionButton configurator_fab;
    public FloatingActionButton mobsettings_fab;

    /**
     * Matches threads by MAC address rather than object identity. A null device yields taskMain.
     * An address matching neither thread's current_dev yields null, so callers must handle that.
     */
    public static ExchangeThread getTask(BluetoothDevice dev) {
        if (dev == null) return taskMain;
        if (taskMain != null && taskMain.current_dev != null && dev.getAddress().equals(taskMain.current_dev.getAddress()))
            return taskMain;
        if (taskSecond != null && taskSecond.current_dev!=null && dev.getAddress().equals(taskSecond.current_dev.getAddress()))
            return taskSecond;
        return null;
    }

    public void UpdateTitle() {
        String name = "";
        // substring(3) drops the first three characters, e.g. "ABC123" gives "123"; names of three
        // characters or fewer add nothing. The second name is prefixed with a newline, so a title
        // with only a second device starts with a blank line.
        if (mainDevice != null && mainDevice.getName() != null && mainDevice.getName().length() > 3) {
            name = name + mainDevice.getName().substring(3);
        }
        if (secondDevice != null && secondDevice.getName() != null && secondDevice.getName().length() > 3) {
            name = name + "\n" + secondDevice.getName().substring(3);
        }
        SpannableString title = new SpannableString(name);
        // The span covers the whole string; with an empty name it spans 0..0 and the title is
        // blank.
        title.setSpan(new TypefaceSpan(this, CustomFonts.getTypefaseForText(this)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView nameView = this.findViewById(R.id.name);
        nameView.setText(title);
    }

    /**
     * Reinitialises each existing thread, blocking the calling thread for 100 ms after each, then
     * disposes the adapter. An interrupted sleep is swallowed so shutdown still completes. Callers
     * usually follow with finish().
     */
    public void finishWork(boolean full_reset) {
        if (taskMain != null) {
            taskMain.reinit();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (taskSecond != null) {
            taskSecond.reinit();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        this.devicePagerAdapter.OnDispose();
        //Если происходит очистка настроек, то устройство будет сброшено и при повторной попытке подключения будет вот такое - "", но не null!
        if (full_reset) {
            // commit writes synchronously, so the blanked autoconnect values are stored before the
            // activity finishes.
            SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putString("autoconnect_device", "");
            edit.putString("autoconnect_second_device", "");
            edit.commit();
        }
    }

    /**
     * Returns -1 while the adapter has not been built yet.
     */
    public int getCurPrintWidgetID() {
        if (devicePagerAdapter == null) return -1;
        return devicePagerAdapter.getCurPrintWidgetID();
    }

    public void hideAllButtons() {
        // The registrator sheet closes before its fab hides; the other two fabs are hidden only if
        // currently visible.
        this.registrator_fam.hideSheetThenFab();
        if (this.configurator_fab.getVisibility() == View.VISIBLE)
            this.configurator_fab.hide();
        if (this.mobsettings_fab.getVisibility() == View.VISIBLE)
            this.mobsettings_fab.hide();
    }

    /**
     * Compares the page at the pager's current index with the given fragment using equals; returns
     * false until both adapter and pager exist.
     */
    public boolean isFragmentSelected(Fragment fragment) {
        if (devicePagerAdapter == null) return false;
        if (pager == null) return false;
        //Выбранный MobsettingsFragment считается выбранным SettingsFragment
        if (devicePagerAdapter.getItem(pager.getCurrentItem()) instanceof MobsettingsFragment && fragment instanceof SettingsFragment)
            return true;
        return devicePagerAdapter.getItem(pager.getCurrentItem()).equals(fragment);
    }

    public final void initReceiver() {
        receiver = new DeviceReciever(this);
    }

    public final void updateSoundIcon() {
        // soundEnabled defaults to true when never set. The snackbar warns when sound is on but
        // app-wide notifications are disabled in Settings.
        SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
        if (sp.getBoolean("soundEnabled", true)) {
            soundIcon.setIcon("cmd-volume-high");
            if (Settings.isNotificationDisabled(this)) {
                Snackbar.make(pager, "Звуковые оповещения не будут работать, так как в настройках приложения все оповещения отключены!", Snackbar.LENGTH_SHORT).show();
            }
        } else
            soundIcon.setIcon("cmd-volume-off");
    }

    /**
     * Routes by address: a null device or one whose address equals mainDevice's goes to taskMain,
     * and anything else goes to taskSecond. A non-null device therefore needs mainDevice to be
     * set. With useCurrentDevice the thread is started without a device argument.
     */
    public final void startTask(BluetoothDevice device) {
        if (device == null || device.getAddress().equals(this.mainDevice.getAddress())) {
            if (useCurrentDevice) {
                taskMain.start();
            } else {
                taskMain.start(device);
            }
        } else {
            if (useCurrentDevice) {
                taskSecond.start();
            } else {
                taskSecond.start(device);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful DB selection goes to DebugFragment; every other result, including a
        // cancelled DB selection, is passed to GPS.
        if (requestCode == DebugFragment.REQUEST_DB_SELECT && resultCode == RESULT_OK) {
            DebugFragment.onDbSelect(this, data);
        } else {
            GPS.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (registrator_fam != null) {
            if (registrator_fam.isSheetVisible()) {
                registrator_fam.hideSheet();
                return;
            }
        }
        if (pager != null && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            finishWork(true);
            super.onBackPressed();
        }
    }

    /**
     * Reports from the second device are ignored here, so only the main device's connection drives
     * the status text. Its version is stored as "ver"+address and defaults to "1.0.0" when null.
     * The second device's thread is started only after this point, so the two devices are polled
     * one after the other.
     */
    public void onBtConnected(BluetoothDevice device, String ver) {
        if (device.equals(secondDevice)) {
            return;
        }

        if (ver != null) {
            statusText.setText(String.format(getString(R.string.ask_device), ver.trim()));
            this.getIntent().putExtra("ver" + device.getAddress(), ver);
        } else {
            statusText.setText(String.format(getString(R.string.ask_device), "?"));
            this.getIntent().putExtra("ver" + device.getAddress(), "1.0.0");
        }

        if (secondDevice != null) {
            if (taskSecond == null)
                taskSecond = new ExchangeThread(this);
            else taskSecond.reinit();

            startTask(secondDevice);
            statusText.setText("Опрос второго устройства...");
        }
        // The pager stays hidden until onUpdate reveals it.
        tl.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
    }

    public void onBtData(BluetoothDevice device, String json, boolean isRegistrator, boolean needDebug, boolean needMetrology, String ver) {
        boolean reg1 = false;
        boolean reg2 = false;
        boolean debugMode = false;

        // Flags are stored per address so the next lines can merge both devices' values. The
        // registrator mode applies if either device is a registrator. Metrology stays on once any
        // device has reported it.
        this.getIntent().putExtra("isRegistrator" + device.getAddress(), isRegistrator);
        this.getIntent().putExtra("ver" + device.getAddress(), ver);

        if (mainDevice != null) {
            reg1 = this.getIntent().getBooleanExtra("isRegistrator" + mainDevice.getAddress(), false);
        }
        if (secondDevice != null) {
            reg2 = this.getIntent().getBooleanExtra("isRegistrator" + secondDevice.getAddress(), false);
        }
        devicePagerAdapter.setIsRegistrator(reg1 || reg2);
        devicePagerAdapter.setIsNeedMetrology(needMetrology || devicePagerAdapter.needMetrology); // one device of a pair with the module is enough

        // Debug pages are enabled either by the device or by the "debugMode" or "quartaMode"
        // launch extras.
        if (needDebug) {
            debugMode = true;
        } else {
            debugMode = getIntent().getBooleanExtra("debugMode", false) || getIntent().getBooleanExtra("quartaMode", false);
        }
        devicePagerAdapter.setIsNeedDebug(debugMode);
        devicePagerAdapter.Update(device, json);

        onBtRefConnect(device);
    }

    /**
     * Puts the status panel back, hides all buttons and restarts the exchange thread of the failed
     * device. Any exception during recovery ends the session with a full reset instead.
     */
    public void onBtError(BluetoothDevice device) {
        statusText.setText("Восстановление связи...");
        pager.setVisibility(View.GONE);
        tl.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
        hideAllButtons();

        try {
            devicePagerAdapter.onBtError();
            //Если устройство отвалилось еще на стадии передачи устройства..
            if (device == null) {
                finishWork(true);
                finish();
                return;
            }

            // A null mainDevice (current-device mode) also takes the main branch, so taskMain is
            // restarted.
            if (this.mainDevice == null || device.getAddress().equals(this.mainDevice.getAddress())) {
                if (taskMain == null) {
                    taskMain = new ExchangeThread(this);
                } else taskMain.reinit();
                startTask(mainDevice);
            } else {
                if (taskSecond == null) {
                    taskSecond = new ExchangeThread(this);
                } else taskSecond.reinit();
                startTask(secondDevice);
            }
        } catch (Exception e) {
            finishWork(true);
            finish();
        }
    }

    /**
     * The counter is incremented before the check. Prompts 1 to 3 show the dialog, and prompts 2
     * and 3 also show a "wrong password" snackbar. Prompt 4 ends the session with a full reset.
     */
    public void onBtNeedPsw(final BluetoothDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Требуется пароль");
        passwordAttempts++;
        if (passwordAttempts > 3) {
            Toast.makeText(this, "Пароль не верный!", Toast.LENGTH_SHORT).show();
            finishWork(true);
            finish();
            return;
        }
        if (passwordAttempts > 1)
            Snackbar.make(pager, "Пароль не верный! Повторите попытку", Snackbar.LENGTH_SHORT).show();
        final EditText passwordField = new EditText(this);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filters = new InputFilter[1];
        // Limits the entered password to 32 characters.
        filters[0] = new InputFilter.LengthFilter(32);
        passwordField.setFilters(filters);
        builder.setView(passwordField);
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // The trimmed password is stored per device address, so each device in a pair
                // keeps its own password. apply writes asynchronously, and then the exchange
                // restarts for this device.
                edit.putString("psw" + device.getAddress(), passwordField.getText().toString().trim());
                edit.apply();
                startExchange(DeviceActivity.this, device);
            }
        });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel and dismissal both end the session with a full reset, so closing the
                // dialog never leaves a half-connected screen.
                dialog.cancel();
                finishWork(true);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.cancel();
                finishWork(true);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static entry point that lets the dialog listener restart the exchange through the activity
     * reference.
     */
    public static void startExchange(DeviceActivity activity, BluetoothDevice device) {
        activity.startTask(device);
    }

    public void onBtRefConnect(BluetoothDevice device) {
        statusText.setText("Подключение установлено, обработка данных...");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean deviceGone = false;
        // The content-transitions feature is requested before any content is set, as Window
        // requires.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        // getName throwing is taken as the device having vanished; either device failing ends the
        // session with a full reset before any layout is built.
        try {
            if (mainDevice != null)
                mainDevice.getName();
        } catch (Exception e) {
            deviceGone = true;
        }
        try {
            if (secondDevice != null)
                secondDevice.getName();
        } catch (Exception e) {
            deviceGone = true;
        }
        if (deviceGone) {
            finishWork(true);
            finish();
            return;
        }
        passwordAttempts = 0;
        setContentView(R.layout.activity_device);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The "second_device" extra is only read when a "device" extra is present.
        if (!getIntent().hasExtra("device"))
            useCurrentDevice = true;
        else {
            mainDevice = getIntent().getParcelableExtra("device");
            if (getIntent().hasExtra("second_device")) {
                secondDevice = getIntent().getParcelableExtra("second_device");
            }
        }
        UpdateTitle();
        statusText = findViewById(R.id.info);
        statusText.setText("Подключение к устройству...");

        if (secondDevice != null)
            statusText.setText("Подключение к устройствам...");

        TextView asterisk = findViewById(R.id.asterisk);
        asterisk.setTypeface(CustomFonts.getTypefaseForAsterisk(this));
        TextView logo = findViewById(R.id.logo);
        logo.setTypeface(CustomFonts.getTypefaseForLogo(this));
        asterisk.setTypeface(CustomFonts.getTypefaseForText(this));
        // Registered here and unregistered in onDestroy, both guarded by a null check.
        initReceiver();
        if (receiver != null)
            registerReceiver(receiver, receiver.getIntentFilter());

        devicePagerAdapter = new DevicePagerAdapter(getSupportFragmentManager(), this);
        pager = findViewById(R.id.pager);
        pager.setAdapter(devicePagerAdapter);
        // Keeps up to six pages on each side of the current one alive, so their fragments are not
        // destroyed while swiping.
        pager.setOffscreenPageLimit(6);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Forwards the selection so the adapter can react to the newly visible page.
                devicePagerAdapter.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tl = findViewById(R.id.tl);
        tl.setupWithViewPager(pager);

        infoPanel = findViewById(R.id.info_panel);
        deviceMissing = findViewById(R.id.deviceMissing);

        // The session starts on the status panel; onUpdate swaps to the tabs and pager once data
        // is processed.
        pager.setVisibility(View.GONE);
        tl.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);

        alertIcon = findViewById(R.id.alert);
        alertIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(pager, R.string.warning_message, Snackbar.LENGTH_SHORT).show();
            }
        });

        // Both branches start the main exchange; an existing static thread is reinitialised first
        // instead of being replaced.
        if (taskMain == null) {
            taskMain = new ExchangeThread(this);
            startTask(mainDevice);
        } else {
            taskMain.reinit();
            startTask(mainDevice);
        }

        soundIcon = findViewById(R.id.sound);
        updateSoundIcon();
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap flips the sound flag through the adapter and then refreshes the icon from
                // the stored value.
                devicePagerAdapter.changeSoundEnabled();
                updateSoundIcon();
            }
        });

        // A long press toggles the app-wide notification setting and brings the sound flag into
        // line with it. Disabling notifications also mutes sound if it is on, and enabling them
        // unmutes sound if it is off.
        soundIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!Settings.isNotificationDisabled(DeviceActivity.this)) {
                    new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle("Вопрос:")
                            .setMessage("Отключить все оповещения?")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
                                    if (sp.getBoolean("soundEnabled", true)) {
                                        devicePagerAdapter.changeSoundEnabled();
                                        updateSoundIcon();
                                    }
                                    // The global flag lives in the default preferences, separately
                                    // from the "settings" file that holds soundEnabled.
                                    SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                                    SharedPreferences.Editor spe = sp2.edit();
                                    spe.putBoolean("settings_no_notifications", true);
                                    spe.commit();

                                    Snackbar.make(pager, "Оповещения отключены", Snackbar.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                } else {
                    new AlertDialog.Builder(DeviceActivity.this)
                            .setTitle("Вопрос:")
                            .setMessage("Включить оповещения?")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SharedPreferences sp = getSharedPreferences("settings", Activity.MODE_PRIVATE);
                                    if (!sp.getBoolean("soundEnabled", true)) {
                                        devicePagerAdapter.changeSoundEnabled();
                                        updateSoundIcon();
                                    }
                                    SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(DeviceActivity.this);
                                    SharedPreferences.Editor spe = sp2.edit();
                                    spe.putBoolean("settings_no_notifications", false);
                                    spe.commit();

                                    Snackbar.make(pager, "Оповещения включены", Snackbar.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                }
                return true; // consumed: the tap's mute doesn't run too
            }
        });

        FloatingActionMenu fab = this.findViewById(R.id.registrator_fam);
        View sheetView = this.findViewById(R.id.fab_sheet);
        View overlay = this.findViewById(R.id.overlay);
        int sheetColor = getResources().getColor(R.color.colorPrimary);
        int fabColor = getResources().getColor(R.color.colorAccent);
        // The registrator menu opens as a sheet over an overlay, with the primary colour for the
        // sheet and the accent colour for the fab.
        registrator_fam = new MaterialSheetFab<>(fab, sheetView, overlay,
                sheetColor, fabColor);

        configurator_fab = this.findViewById(R.id.configurator_fab);
        mobsettings_fab = this.findViewById(R.id.mobsettings_fab);

        // All action buttons start hidden.
        hideAllButtons();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered after super.onDestroy; the static exchange threads are left
        // as they are.
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    /**
     * Adopts the reported device as mainDevice and shows the old-firmware message on the status
     * panel. The deviceMissing button is revealed only when the activity was launched with
     * debugMode.
     */
    public void onFwIsOld(BluetoothDevice device) {

        this.mainDevice = device;
        statusText.setText(R.string.old_soft);
        tl.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
        hideAllButtons();

        if (getIntent().getBooleanExtra("debugMode", false)) {
            deviceMissing.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Same as onFwIsOld but with a different message and no deviceMissing button.
     */
    public void onFwIsTooOld(BluetoothDevice device) {
        this.mainDevice = device;
        statusText.setText(R.string.very_old_soft);
        tl.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        infoPanel.setVisibility(View.VISIBLE);
        hideAllButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards permission results to the adapter; this requires onCreate to have built the
        // adapter.
        devicePagerAdapter.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reveals tabs and pager and re-sends the current page selection, because the page-change
     * listener fires only on a change and the first page would otherwise never be announced.
     */
    public void onUpdate() {
        tl.setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);
        devicePagerAdapter.onPageSelected(pager.getCurrentItem());
        infoPanel.setVisibility(View.GONE);
    }

    public void onWialonMessage(String msg, BluetoothDevice device) {
        // The snackbar stays until the user closes it; the empty action still dismisses it, since
        // tapping a Snackbar action closes it.
        Snackbar.make(pager, msg, Snackbar.LENGTH_INDEFINITE)
                .setAction("Закрыть", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                })
                .show();
    }

    /**
     * Does nothing before the adapter exists.
     */
    public void onWidgetPrint(int widget_id) {
        if (devicePagerAdapter == null) return;
        devicePagerAdapter.onWidgetPrint(widget_id);
    }

    public void resetCurPrintWidgetID() {
        // Safe to call before onCreate builds the adapter; the null check skips the reset then.
        if (devicePagerAdapter != null)
            devicePagerAdapter.resetCurPrintWidgetID();
    }
}
