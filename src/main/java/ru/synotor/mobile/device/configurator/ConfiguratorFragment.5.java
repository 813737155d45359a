/*
 * Shows and edits the configuration of a Bluetooth device, then writes changed values back one at
 * a time. Editing code elsewhere sets the public "changed" flags. updateFab shows the save button
 * only while at least one flag is set. Its click handler validates the form before calling
 * finishStep. sendNextParam clears one flag per call and passes that value to installFirmware.
 * When no flag is left, it either starts a firmware update for a changed reftype or calls
 * restartDevice. updateVisibility shows only the rows that CommandGetConfig reports as supported
 * for configReftype and deviceModel.
 */
package ru.synotor.mobile.device.configurator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.support.design.widget.Snackbar;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import java.io.InputStream;
import ru.synotor.mobile.R;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.Keyboard;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Acts as the listener for command completion and spinner selection. Almost all state is in public
 * mutable fields, so other classes can read and set it directly.
 */
public class ConfiguratorFragment extends CustomFragment implements CommandProcessor.OnCommandCompleteListener, AdapterView.OnItemSelectedListener {

	/**
	 * Compared with deviceName in updateVisibility; when they are equal, the sensor 3 to 6 rows
	 * are hidden.
	 */
	public static String defaultCode = "2";

	public View rootView;
	public BluetoothDevice bluetoothDevice;
	/**
	 * Must already exist before sendPassword runs, because that method only sets its title and
	 * message and shows it. startFirmwareUpdate replaces it with a new horizontal dialog.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Holds the password after trimming and comma replacement. It is passed again to the firmware
	 * command in startFirmwareUpdate.
	 */
	public String devPassword;            // пароль для обмена данными
	public String deviceName;

	public LinearLayout configLayout;
	public EditText keyEdit;
	public LinearLayout configRegistratorLayout;
	public EditText fourthEdit;
	public CheckBox sendOnlyRegTempCheck;
	public CheckBox enableFlagCheck;
	public EditText coefficient1Input;
	public EditText coefficient6Input;
	public EditText len4Input;
	public EditText len5Input;
	public EditText len6Input;
	public CheckBox alarmCheck;
	public CheckBox cfgCheck2;
	public CheckBox cfgCheck3;
	public CheckBox cfgCheck4;
	public CheckBox cfgCheck5;
	public CheckBox cfgCheck6;

	public InputFilter cyrillicCharFilter;

	public InputFilter addressFilter;
	public Spinner baudRateSpinner;
	public Spinner canspeedSpinner;
	public Spinner reftypeSpinner;

	/**
	 * Holds version components: startFirmwareUpdate compares this array with "5.3.8" split on
	 * dots. Each update decision requires both this array and dataModeNames to be non-null.
	 */
	public String[] baudRateNames;  // массив версий ключа, установленных на устройстве
	/**
	 * Also a version split into components; startFirmwareUpdate reads elements 0 to 2, so the
	 * array needs at least three entries.
	 */
	public String[] dataModeNames;

	/**
	 * Passed only to the three isConfigSupported checks that take a model argument, the RS485 and
	 * RS232 rows.
	 */
	public String deviceModel = "";
	/**
	 * Selects which settings CommandGetConfig reports as supported. Every visibility decision in
	 * updateVisibility is keyed on it.
	 */
	public int configReftype = 0;
	/**
	 * Compared with the REFTYPE_ constants to lock spinners and hide the reftype row. It is the
	 * argument of startFirmwareUpdate when reftypeChanged is pending.
	 */
	public int reftypeId = 0;  // тип ХОУ на устройстве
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
	public boolean isBusy = false;
	public boolean passwordOk = false;
	/**
	 * These six values go through Formatting.formatForWireLen before sending, and only while
	 * connected and their matching flag is set.
	 */
	public double pauseSeconds = 12.0;
	public double sensor1Threshold = 12.0;
	public double delaySeconds = 12.0;
	public double sensor4Threshold = 12.0;
	public double sensor5Threshold = 12.0;
	public double sensor6Threshold = 12.0;
	/**
	 * These six values go through Formatting.formatForWireS instead. Each is sent only when its
	 * own flag, sensor4ScaleChanged through writeLocked, is set.
	 */
	public double coefficient1 = 0.34;
	public double coefficient2 = 0.34;
	public double coefficient3 = 0.34;
	public double coefficient4 = 0.34;
	public double coefficient5 = 0.34;
	public double coefficient6 = 0.34;
	public int repeatValue = 0;
	public boolean repeatChanged = false;
	public int interfaceType = 0;
	public boolean sectionChanged = false;
	public int parityMode = 0;
	public boolean registratorTypeChanged = false;

	/**
	 * The six channel flags are consumed together: any one set causes a single packBitFields value
	 * to be sent, and all six are cleared at once.
	 */
	public boolean channel1Changed = false;
	public boolean channel2Changed = false;
	public boolean channel3Changed = false;
	public boolean channel4Changed = false;
	public boolean channel5Changed = false;
	public boolean channel6Changed = false;
	public boolean reftypeChanged = false;
	public boolean intervalChanged = false;
	public boolean digitalBindingChanged = false;
	public boolean baudRateChanged = false;

	/**
	 * From here through writeLocked, each boolean marks one pending write for sendNextParam; the
	 * name does not always match the value it sends. For example, locked sends fileName, and
	 * flashing sends pauseSeconds.
	 */
	public boolean needsReset = false;
	public boolean autoRetry = false;
	public boolean configLoaded = false;
	public boolean verifying = false;
	public boolean logVisible = false;
	public boolean sensorModeChanged = false;
	public boolean paused = false;
	public boolean locked = false;
	public boolean skipErase = false;
	public boolean busy2 = false;
	public boolean readOnly = false;
	public boolean sent = false;
	public boolean allowed = false;
	public boolean flashing = false;
	public boolean keepAlive = false;
	public boolean bufferReady = false;
	public boolean enabled = false;
	public boolean sensor4ScaleField = false;
	public boolean gpsEnabled = false;
	public boolean sensor4ScaleChanged = false;
	public boolean doorOpen1 = false;
	public boolean doorOpen2 = false;
	public boolean finished = false;
	public boolean dialogShown = false;
	public boolean writeLocked = false;

	/**
	 * Gates a whole group of flags in both updateFab and sendNextParam, and hides the registrator
	 * section when false.
	 */
	public boolean connected = false;

	/**
	 * Compared only with reftypeId. They are plain static fields, not final, so any code can
	 * reassign them.
	 */
	public static int REFTYPE_ZANOTTI = 3;
	public static int REFTYPE_CARRIER_VECTOR_1350 = 7;
	public static int REFTYPE_CARRIER_XARIOS = 9;
	public static int REFTYPE_THERMOKING_T500 = 14;
	public static int REFTYPE_THERMOKING_CAN = 12;
	public static int REFTYPE_SUPERSNOW = 15;
	public static int REFTYPE_SUPERCOOL = 16;


	public String currentVersion = "";

	/**
	 * Until this is true, updateFab hides every button and returns, so no save button can appear.
	 */
	public boolean configDone = false;


	// проверка введённого пароля на устройстве
	public final void sendPassword() {
		EditText passwordInput;
		passwordInput = rootView.findViewById(R.id.psw);
		devPassword = passwordInput.getText().toString();
		// The empty check runs on the raw text before trim. In that case only a snackbar is shown;
		// nothing is stored or sent.
		if (devPassword.isEmpty()) {
			Keyboard.hideKeyboard(getActivity());
			Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041f\u0430\u0440\u043e\u043b\u044c \u043d\u0435 \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c!", Snackbar.LENGTH_SHORT);
			snackbar.show();
		} else {
			// Trimming and replacing commas give, for example, " ab,c " → "ab_c". The same string
			// is both stored and sent.
			devPassword = devPassword.trim();
			devPassword = devPassword.replace(",", "_");
			// Stores the password for this device before the check command runs, so it is kept
			// even if the device rejects it.
			ExchangeThread.putDevConfPSW(getActivity(), bluetoothDevice, devPassword);
			progressDialog.setTitle("\u041e\u0431\u043c\u0435\u043d \u0434\u0430\u043d\u043d\u044b\u043c\u0438");
			progressDialog.setMessage("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043f\u0430\u0440\u043e\u043b\u044f");
			progressDialog.show();
			// The result arrives asynchronously through the OnCommandCompleteListener this
			// fragment implements.
			CommandProcessor.runCommand(bluetoothDevice, 6, 1, this, devPassword);
		}
	}


	/**
	 * Recomputes the save button from scratch each time. It hides all buttons first, so any early
	 * return leaves nothing visible.
	 */
	public final void updateFab() {

		((DeviceActivity) getActivity()).hideAllButtons();

		if (! configDone) {
			return;
		}

		// Past this check, the button shows only if at least one pending flag is set. The flags
		// inside the connected group count only while connected, the same gating sendNextParam
		// uses.
		if (! ((DeviceActivity) getActivity()).isFragmentSelected(this)) {
			return;
		}


		// кнопка сохранения видна только при наличии изменённых параметров
		if (! reftypeChanged && ! intervalChanged && ! digitalBindingChanged && ! baudRateChanged && ! needsReset && ! autoRetry && ! sensorModeChanged && ! verifying && ! configLoaded && ! repeatChanged && ! sectionChanged && ! registratorTypeChanged && ! isBusy && ! logVisible && (! connected || (! locked && ! skipErase && ! busy2 && ! readOnly && ! sent && ! allowed && ! flashing && ! keepAlive && ! bufferReady && ! enabled && ! sensor4ScaleField && ! gpsEnabled && ! sensor4ScaleChanged && ! doorOpen1 && ! doorOpen2 && ! finished && ! dialogShown && ! writeLocked && ! channel1Changed && ! channel2Changed && ! channel3Changed && ! channel4Changed && ! channel5Changed && ! channel6Changed && ! paused && ! passwordOk))) {

			((DeviceActivity) getActivity()).hideAllButtons();

		} else {
			((DeviceActivity) getActivity()).configurator_fab.show();
			((DeviceActivity) getActivity()).configurator_fab.setOnClickListener(new View.OnClickListener() {
				// The checks run in order, and the first failure shows a snackbar and stops.
				// finishStep is reached only if every check passes.
				@Override
				public void onClick(View view) {

					// проверить на корректность настройки
					int errorCount = 0;
					// Counts how many of the three interface checks match their value. One match
					// is allowed. For example, if the first returns 1 and the third returns 5,
					// errorCount is 2 and saving is rejected.
					if (getFirstInterfaceProtocol(ConfiguratorFragment.this) == 1) {
						errorCount++;
					}
					if (getSecondInterfaceProtocol(ConfiguratorFragment.this) == 3) {
						errorCount++;
					}
					if (getThirdInterfaceProtocol(ConfiguratorFragment.this) == 5) {
						errorCount++;
					}
					if (errorCount > 1) {
						Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "MAIRCOM \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d \u0442\u043e\u043b\u044c\u043a\u043e \u043d\u0430 \u043e\u0434\u043d\u043e\u043c \u0438\u0437 \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u043e\u0432!", Snackbar.LENGTH_SHORT);
						snackbar.show();
						return;
					}


					// Only non-Lite licences require a reftype: getSelectedRefType returning 0
					// blocks saving for them, while LIC_LITE skips this check.
					if (DeviceActivity.getTask(getBluetoothDevice(ConfiguratorFragment.this)).lic != ParamsAdapter.LIC_LITE) {
						if (getSelectedRefType(ConfiguratorFragment.this) == 0) {
							Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u0422\u0438\u043f \u0425\u041e\u0423!", Snackbar.LENGTH_SHORT);
							snackbar.show();
							return;
						}
					}

					// Whitespace-only text counts as empty here because it is trimmed before
					// comparison.
					if (getVersionText(ConfiguratorFragment.this).trim().equals("")) {
						Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041f\u043e\u043b\u0435 \"\u0413\u043e\u0441.\u043d\u043e\u043c\u0435\u0440\" \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u043e\u0441\u0442\u0430\u0432\u0430\u0442\u044c\u0441\u044f \u043f\u0443\u0441\u0442\u044b\u043c!", Snackbar.LENGTH_SHORT);
						snackbar.show();
						return;
					}


					// одна и та же дверь не может быть привязана к разным цифровым входам
					if (
							(getFirstInputDoor(ConfiguratorFragment.this) == 1 && (getSecondInputDoor(ConfiguratorFragment.this) == 1 || getSecondInputDoor(ConfiguratorFragment.this) == 5)) ||
									(getFirstInputDoor(ConfiguratorFragment.this) == 2 && (getSecondInputDoor(ConfiguratorFragment.this) == 2 || getSecondInputDoor(ConfiguratorFragment.this) == 6)) ||
									(getFirstInputDoor(ConfiguratorFragment.this) == 3 && (getSecondInputDoor(ConfiguratorFragment.this) == 3 || getSecondInputDoor(ConfiguratorFragment.this) == 7)) ||
									(getFirstInputDoor(ConfiguratorFragment.this) == 5 && (getSecondInputDoor(ConfiguratorFragment.this) == 5 || getSecondInputDoor(ConfiguratorFragment.this) == 1)) ||
									(getFirstInputDoor(ConfiguratorFragment.this) == 6 && (getSecondInputDoor(ConfiguratorFragment.this) == 6 || getSecondInputDoor(ConfiguratorFragment.this) == 2)) ||
									(getFirstInputDoor(ConfiguratorFragment.this) == 7 && (getSecondInputDoor(ConfiguratorFragment.this) == 7 || getSecondInputDoor(ConfiguratorFragment.this) == 3))) {

						// The door condition above treats values 1 and 5, 2 and 6, and 3 and 7 as
						// the same door. For example, first 2 with second 6 is rejected. Values 0
						// and 4 match no clause and always pass.
						Snackbar snackbar = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041e\u0434\u043d\u0430 \u0438 \u0442\u0430 \u0436\u0435 \u0434\u0432\u0435\u0440\u044c \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u0438\u0432\u044f\u0437\u0430\u043d\u0430 \u043a \u0440\u0430\u0437\u043d\u044b\u043c \u0446\u0438\u0444\u0440\u043e\u0432\u044b\u043c \u0432\u0445\u043e\u0434\u0430\u043c!", Snackbar.LENGTH_SHORT);
						snackbar.show();
						return;
					}


					// Reached only after every validation passes. The button keeps this listener
					// until updateFab sets a new one.
					finishStep(ConfiguratorFragment.this);

				}
			});
		}


	}

	/**
	 * Listed in a fixed order, so the position of each entry in the array is significant.
	 */
	public final String[] deviceTypeNames = { // массив названий протоколов обмена
			"JSON", "MODBUS", "DATACOLD 500", "DATACOLD 600", "Thermoking Cargo", "MAIRCOM", "TOUCHPRINT"};
	/**
	 * Reset to 0 before each update that goes through the asset-file path.
	 */
	public int firmwareSize = 0;

	// отправить на устройство очередной изменённый параметр
	public final void sendNextParam() {

		// Each call handles at most one pending flag: it clears the flag and returns, so calling
		// repeatedly goes through the flags in the order written here. Clearing the flag before
		// the call means a failed send is not retried by the next call.
		if (intervalChanged) {
			intervalChanged = false;
			String newText;
			newText = String.valueOf(intervalValue);
			installFirmware(4, 13, newText);
			return;
		}

		if (digitalBindingChanged) {
			digitalBindingChanged = false;
			String newText;
			newText = String.valueOf(digitalBindingValue);
			installFirmware(6, 14, newText);
			return;
		}

		if (baudRateChanged) {
			baudRateChanged = false;
			String newText;
			newText = String.valueOf(baudRate);
			installFirmware(71, 224, newText);
			return;
		}


		if (needsReset) {
			needsReset = false;
			String newText;
			newText = String.valueOf(errorCode);
			installFirmware(5, 15, newText);
			return;
		}

		if (sensorModeChanged) {
			sensorModeChanged = false;
			String newText;
			newText = String.valueOf(modbusAddress);
			installFirmware(54, 138, newText);
			return;
		}

		if (verifying) {
			verifying = false;
			String newText;
			newText = String.valueOf(dataFormat);
			installFirmware(55, 139, newText);
			return;
		}

		if (autoRetry) {
			autoRetry = false;
			String newText;
			newText = String.valueOf(responseText);
			installFirmware(11, 16, newText);
			return;
		}

		if (logVisible) {
			logVisible = false;
			String newText;
			newText = String.valueOf(modelName);
			installFirmware(15, 17, newText);
			return;
		}

		if (configLoaded) {
			configLoaded = false;
			String newText;
			newText = String.valueOf(hardwareVersion);
			installFirmware(60, 214, newText);
			return;
		}


		if (repeatChanged) {
			repeatChanged = false;
			String newText;
			newText = String.valueOf(repeatValue);
			installFirmware(67, 226, newText);
			return;
		}

		if (sectionChanged) {
			sectionChanged = false;
			String newText;
			newText = String.valueOf(interfaceType);
			installFirmware(65, 223, newText);
			return;
		}

		if (registratorTypeChanged) {
			registratorTypeChanged = false;
			String newText;
			newText = String.valueOf(parityMode);
			installFirmware(66, 218, newText);
			return;
		}

		// A flag sent from a checkbox state, not a stored field: it sends "1" if checked and "0"
		// otherwise.
		if (isBusy) {
			isBusy = false;
			String newText;
			if (enableFlagCheck.isChecked()) {
				newText = "1";
			} else {
				newText = "0";
			}
			installFirmware(61, 215, newText);
			return;
		}


		// This block is skipped entirely while disconnected, so its flags stay set until a later
		// call made while connected.
		if (connected) {

			if (paused) {
				paused = false;
				String newText;
				newText = String.valueOf(chunkIndex);
				installFirmware(3, 135, newText);
				return;
			}


			if (passwordOk) {
				passwordOk = false;
				String newText;
				if (sendOnlyRegTempCheck.isChecked()) {
					newText = "1";
				} else {
					newText = "0";
				}
				installFirmware(69, 219, newText);
				return;
			}


			// When the checkbox is unchecked, an empty string is sent instead of the stored text.
			// The same pattern applies to cfgCheck2 through cfgCheck6 below.
			if (locked) {
				locked = false;
				String newText;
				if (alarmCheck.isChecked()) {
					newText = String.valueOf(fileName);
				} else {
					newText = "";
				}
				installFirmware(22, 121, newText);
				return;
			}

			if (skipErase) {
				skipErase = false;
				String newText;
				if (cfgCheck2.isChecked()) {
					newText = String.valueOf(channelValue1);
				} else {
					newText = "";
				}
				installFirmware(23, 122, newText);
				return;
			}

			if (busy2) {
				busy2 = false;
				String newText;
				if (cfgCheck3.isChecked()) {
					newText = String.valueOf(channelValue2);
				} else {
					newText = "";
				}
				installFirmware(24, 123, newText);
				return;
			}

			if (readOnly) {
				readOnly = false;
				String newText;
				if (cfgCheck4.isChecked()) {
					newText = String.valueOf(aliasText);
				} else {
					newText = "";
				}
				installFirmware(25, 124, newText);
				return;
			}

			if (sent) {
				sent = false;
				String newText;
				if (cfgCheck5.isChecked()) {
					newText = String.valueOf(channelValue4);
				} else {
					newText = "";
				}
				installFirmware(26, 125, newText);
				return;
			}


			if (allowed) {
				allowed = false;
				String newText;
				if (cfgCheck6.isChecked()) {
					newText = String.valueOf(aliasSaved);
				} else {
					newText = "";
				}
				installFirmware(27, 126, newText);
				return;
			}


			// The numeric fields are turned into strings by the Formatting helpers, not by
			// String.valueOf.
			if (flashing) {
				flashing = false;
				String newText;
				newText = Formatting.formatForWireLen().format(pauseSeconds);
				installFirmware(34, 127, newText);
				return;
			}

			if (keepAlive) {
				keepAlive = false;
				String newText;
				newText = Formatting.formatForWireLen().format(sensor1Threshold);
				installFirmware(35, 128, newText);
				return;
			}

			if (bufferReady) {
				bufferReady = false;
				String newText;
				newText = Formatting.formatForWireLen().format(delaySeconds);
				installFirmware(36, 129, newText);
				return;
			}


			if (enabled) {
				enabled = false;
				String newText;
				newText = Formatting.formatForWireLen().format(sensor4Threshold);
				installFirmware(37, 130, newText);
				return;
			}

			if (sensor4ScaleField) {
				sensor4ScaleField = false;
				String newText;
				newText = Formatting.formatForWireLen().format(sensor5Threshold);
				installFirmware(38, 131, newText);
				return;
			}

			if (gpsEnabled) {
				gpsEnabled = false;
				String newText;
				newText = Formatting.formatForWireLen().format(sensor6Threshold);
				installFirmware(39, 132, newText);
				return;
			}


			if (sensor4ScaleChanged) {
				sensor4ScaleChanged = false;
				String newText;
				newText = Formatting.formatForWireS().format(coefficient1);
				installFirmware(40, 206, newText);
				return;
			}

			if (doorOpen1) {
				doorOpen1 = false;
				String newText;
				newText = Formatting.formatForWireS().format(coefficient2);
				installFirmware(41, 207, newText);
				return;
			}

			if (doorOpen2) {
				doorOpen2 = false;
				String newText;
				newText = Formatting.formatForWireS().format(coefficient3);
				installFirmware(42, 208, newText);
				return;
			}


			if (finished) {
				finished = false;
				String newText;
				newText = Formatting.formatForWireS().format(coefficient4);
				installFirmware(43, 209, newText);
				return;
			}

			if (dialogShown) {
				dialogShown = false;
				String newText;
				newText = Formatting.formatForWireS().format(coefficient5);
				installFirmware(44, 210, newText);
				return;
			}

			if (writeLocked) {
				writeLocked = false;
				String newText;
				newText = Formatting.formatForWireS().format(coefficient6);
				installFirmware(45, 211, newText);
				return;
			}

			// All six flags are cleared before packing, so a single packBitFields value carries
			// every channel setting at once.
			if (channel1Changed
					|| channel2Changed
					|| channel3Changed
					|| channel4Changed
					|| channel5Changed
					|| channel6Changed
			) {
				channel6Changed = false;
				channel5Changed = false;
				channel4Changed = false;
				channel3Changed = false;
				channel2Changed = false;
				channel1Changed = false;

				String newText;
				newText = String.valueOf(packBitFields());
				installFirmware(33, 133, newText);
				return;
			}
		}


		// тип ХОУ изменён — отправить на устройство соответствующее ПО
		if (baudRateNames != null && dataModeNames != null) {
			// A reftype change is acted on only when the two version arrays compare equal.
			// Otherwise reftypeChanged stays set and the method falls through to restartDevice.
			if (compareVersions(baudRateNames, dataModeNames) == 0 && reftypeChanged) {
				startFirmwareUpdate(reftypeId);
				return;
			}
		}


		// Reached only when no flag was sent and no firmware update was started.
		restartDevice();

	}

	// Обновить видимость параметров настройки устройства в зависимости от поддержки устройством
	public final void updateVisibility() {

		View reftypeLayout = rootView.findViewById(R.id.ll_reftype);


		// Each row is shown only if CommandGetConfig reports its code as supported for
		// configReftype; otherwise it is GONE and takes no space.
		rootView.findViewById(R.id.ll_period).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 13) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_canspeed).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 6) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_period_fullframe).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 5) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_btname).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 11) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_vrn).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 15) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_owner_name).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 60) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_in1mode).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 54) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_in2mode).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 55) ? View.VISIBLE : View.GONE);
		// These three rows also depend on deviceModel, so two devices with the same configReftype
		// can show different rows.
		rootView.findViewById(R.id.ll_rs485_mode).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 67, deviceModel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_rs232_1_mode).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 65, deviceModel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_rs232_2_mode).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 66, deviceModel) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_manage_hou).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 61) ? View.VISIBLE : View.GONE);

		// Read once here, and used later to hide the reftype row for Lite licences.
		boolean isLiteL = DeviceActivity.getTask(bluetoothDevice).lic == ParamsAdapter.LIC_LITE; // лицензия Lite

		// ZANOTTI disables the baud spinner even if code 71 is supported; for other types, support
		// alone decides.
		if (reftypeId == REFTYPE_ZANOTTI) { // для типа ХОУ ZANOTTI выбор скорости интерфейса недоступен
			baudRateSpinner.setEnabled(false);
		} else if (CommandGetConfig.isConfigSupported(configReftype, 71)) {  // проверить поддержку "Скорость интерфейса"
			baudRateSpinner.setEnabled(true);
		} else {
			baudRateSpinner.setEnabled(false);
		}

		// The CAN speed spinner is locked for these six types and enabled for any other reftypeId,
		// including 0.
		if (reftypeId == REFTYPE_CARRIER_VECTOR_1350 || reftypeId == REFTYPE_CARRIER_XARIOS || reftypeId == REFTYPE_THERMOKING_T500 || reftypeId == REFTYPE_THERMOKING_CAN || reftypeId == REFTYPE_SUPERSNOW || reftypeId == REFTYPE_SUPERCOOL) {
			canspeedSpinner.setEnabled(false);
		} else {
			canspeedSpinner.setEnabled(true);
		}


		// Returning early here also skips the updateFab call at the end of this method.
		if (!connected) {
			configRegistratorLayout.setVisibility(View.GONE);
			return;
		}


		rootView.findViewById(R.id.ll_period_reg).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 3) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_sendonlyregtemp).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 69) ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_sendonlyregtemp).setVisibility(CommandGetConfig.isConfigSupported(configReftype, 69) ? View.VISIBLE : View.GONE);

		configRegistratorLayout.setVisibility(View.VISIBLE);

		// If deviceName is null, the equals calls here throw; it must be set before this method
		// runs while connected.
		rootView.findViewById(R.id.ll_sensor3).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.ll_sensor4).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.ll_sensor5).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.ll_sensor6).setVisibility(deviceName.equals(defaultCode) ? View.GONE : View.VISIBLE);

		// The reftype row starts disabled and hidden. It comes back only when both version arrays
		// are present and compare equal.
		reftypeSpinner.setEnabled(false);

		reftypeLayout.setVisibility(View.GONE);


		// если версии совпадают
		if (baudRateNames != null && dataModeNames != null) {
			if (compareVersions(baudRateNames, dataModeNames) == 0) {

				reftypeSpinner.setEnabled(true);
				reftypeLayout.setVisibility(CommandGetConfig.isConfigSupported(configReftype, 1) ? View.VISIBLE : View.GONE);

				// Each check tests the visibility left by the previous one. So any one of Lite,
				// SUPERSNOW or SUPERCOOL is enough to hide the row.
				if (reftypeLayout.getVisibility() == View.VISIBLE && isLiteL) {
					reftypeLayout.setVisibility(View.GONE);
				}

				if (reftypeLayout.getVisibility() == View.VISIBLE && reftypeId == REFTYPE_SUPERSNOW) {
					reftypeLayout.setVisibility(View.GONE);
				}

				if (reftypeLayout.getVisibility() == View.VISIBLE && reftypeId == REFTYPE_SUPERCOOL) {
					reftypeLayout.setVisibility(View.GONE);
				}

			}
		}
		// The button state depends on the visibility and the flags set above, so it is refreshed
		// last.
		updateFab();
	}


	// отправка ПО для указанного типа ХОУ на устройство
	public final void startFirmwareUpdate(int reftype) {
		// начиная с версии 5.3.8 устройство обновляется отдельной командой
		if (compareVersions(baudRateNames, "5.3.8".split("\\.")) >= 0) {
			// Newer firmware is handled by requestFirmwareUpdate with dataModeNames joined by
			// dots, for example {"5","3","9"} → "5.3.9". This path opens no asset and shows no
			// progress dialog here.
			requestFirmwareUpdate(reftype, 0, dataModeNames[0] + "." + dataModeNames[1] + "." + dataModeNames[2]);
			return;
		}
		InputStream stream = null;
		try {
			// The asset name comes from reftype; for example, 7 gives "encrypt_firmware_7.bin".
			stream = getActivity().getAssets().open("encrypt_firmware_" + String.valueOf(reftype) + ".bin");
			firmwareSize = 0;
			// A new non-cancelable dialog with a 0 to 100 horizontal bar replaces the previous
			// progressDialog.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setTitle("\u041e\u0431\u043c\u0435\u043d \u0434\u0430\u043d\u043d\u044b\u043c\u0438");
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u041f\u041e \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e");
			progressDialog.show();
		} catch (Exception e) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Snackbar snackbarError = Snackbar.make(((DeviceActivity) getActivity()).pager, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438 \u041f\u041e \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435!", Snackbar.LENGTH_LONG);
			snackbarError.show();
		}
		// Runs after the try block with whatever stream was opened, together with the stored
		// password.
		CommandProcessor.runCommand(bluetoothDevice, 10, 9, this, devPassword, stream);
	}


}
