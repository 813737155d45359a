/*
 * Holds the state of a device configuration form. Each spinner selection is looked up by position
 * in a fixed option table and stored in an int field. A matching flag is set once the stored value
 * first differs and stays set, and the first selection event counted by each counter is dropped.
 * After a handled selection or a page switch, updateFab is called. Static helpers check characters
 * allowed in names, and getParameterLabel turns numeric parameter codes into the Russian phrases
 * used in messages.
 */
package ru.synotor.mobile.device.configurator;
import android.bluetooth.BluetoothDevice;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;

import ru.synotor.mobile.App;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.CustomFragment;
import ru.synotor.mobile.utils.comproc.CommandProcessor;

/**
 * Listens both for command completion and for item selection on every spinner of the form, which
 * onItemSelected tells apart by comparing the parent with each spinner field.
 */
public class ConfiguratorFragment extends CustomFragment
		implements CommandProcessor.OnCommandCompleteListener, AdapterView.OnItemSelectedListener {

	/**
	 * bitField1 to bitField6 start at 1 because they hold 1-based sensor numbers, written as
	 * selItemId + 1.
	 */
	public int reftypeId = 0, intervalValue = 0, digitalBindingValue = 0, baudRate = 0,
			errorCode = 0, modbusAddress = 0, dataFormat = 0, chunkIndex = 0, repeatValue = 0,
			interfaceType = 0, parityMode = 0,
			bitField1 = 1, bitField2 = 1, bitField3 = 1, bitField4 = 1, bitField5 = 1, bitField6 = 1;
	/**
	 * Each flag pairs with one value in onItemSelected, for example needsReset with errorCode,
	 * paused with chunkIndex and logVisible with modbusAddress. Only the rejected
	 * parityModeSpinner choice ever clears one.
	 */
	public boolean repeatChanged = false, sectionChanged = false, registratorTypeChanged = false, channel1Changed = false,
			channel2Changed = false, channel3Changed = false, channel4Changed = false, channel5Changed = false,
			channel6Changed = false, reftypeChanged = false, intervalChanged = false, digitalBindingChanged = false,
			baudRateChanged = false, needsReset = false, logVisible = false, sensorModeChanged = false, connected = false;
	/**
	 * onItemSelected never overwrites reftypeId while it equals 15 or 16, whatever the user picks.
	 */
	public static int REFTYPE_SUPERSNOW = 0xf, REFTYPE_SUPERCOOL = 0x10;
	/**
	 * Event counters start at 0, so the first increment yields 1 and that event is ignored.
	 * reftypeSpinner, doorSpinner, repeatSpinner, interfaceSpinner and parityModeSpinner all share
	 * reftypeEvents, so only one event across those five is skipped.
	 */
	public int channel1Events = 0, channel2Events = 0, attempts = 0, channel4Events = 0, channel5Events = 0,
			channel6Events = 0, reftypeEvents = 0, digitalBindingEvents = 0, baudRateEvents = 0, nextStep = 0,
			elapsed = 0, sensor5Stored = 0, offset = 0;
	/**
	 * A spinner position indexes straight into these tables, so each adapter must list its entries
	 * in the same order and have no more entries than its table, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int [] deviceTypeCodes = {0,1,2,3,4,5,6},
			deviceModeCodes = {0,1,2,3},
			busCodes = {0,1},
			intervalOptions = {15,30,60,120,300,900,1800,3600,2*3600,3*3600,6*3600},
			digitalBindingOptions = {250,500,1000},
			baudRateOptions = {110,300,600,1200,2400,4800,9600,14400,19200,38400,56000,57600,115200},
			logIntervals = {60,300};
	/**
	 * Shared by in1ModeSpinner and dataFormatSpinner, which both map positions 0 to 4 onto it.
	 */
	public int [] addressValues = {0,1,2,3,4};
	public final int [] pollIntervalOptions = {15,30,60,120,300,900,1800,3600};
	public LinearLayout configLayout, configRegistratorLayout;
	public Spinner reftypeSpinner, doorSpinner, canspeedSpinner, repeatSpinner, baudRateSpinner, in1ModeSpinner,
			dataFormatSpinner, interfaceSpinner, parityModeSpinner, bitField1Spinner, baudSpinner,
			bitField3Spinner, bitField4Spinner, bitField5Spinner, bitField6Spinner, pollIntervalSpinner, logIntervalSpinner;
	public EditText addressEdit2;
	public TextView statusText, appVerText, devVer2Text;
	/**
	 * Change flag for the logIntervalSpinner value chunkIndex.
	 */
	public boolean paused = false;

	/**
	 * Receive progress is ignored by this form.
	 */
	@Override
	public void OnRcvProgress(int cur, int maxim) {
	}

	/**
	 * toString resolves res through the application context, so an adapter that shows items by
	 * toString displays the localised label while id carries the code.
	 */
	public static class ReftypeItem {
		public int id;
		public int res;
		public ReftypeItem(int reftypeId, int resource) {
			id = reftypeId; res = resource;
		}
		@Override
		public String toString() {
			return App.getAppContext().getString(res);
		}
	};

	/**
	 * Shows the registrator settings only for a registrator device.
	 */
	public void setIsRegistrator(boolean val) {
		// connected is stored even when the layout is still null, so the parityModeSpinner
		// restriction applies before the view exists.
		connected = val;
		if (null == configRegistratorLayout) {
			return;
		}
		if (connected) {
			configRegistratorLayout.setVisibility(View.VISIBLE);
		} else {
			configRegistratorLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View itemSelected, int selItemId, long selId) {
		if (parent == reftypeSpinner) {
			final List<ReftypeItem> items = getAvailableReftypes(getActivity());
			if (++reftypeEvents <= 1) { // skip the first selection event
				return;
			}
			// SUPERSNOW / SUPERCOOL types are kept as they are
			if (reftypeId != REFTYPE_SUPERSNOW && reftypeId != REFTYPE_SUPERCOOL) {
				// The flag is raised only on a real difference. If reftypeId is 3 and the chosen
				// item's id is 3, nothing is flagged.
				if (!reftypeChanged && reftypeId != items.get(selItemId).id) {
					reftypeChanged = true;
				}
				reftypeId = items.get(selItemId).id;
			}
			updateVisibility();
		}
		if (parent == doorSpinner) {
			if (++reftypeEvents <= 1) { // skip the first selection event
				return;
			}
			// Example: position 2 gives intervalOptions[2] = 60, and intervalChanged is set if the
			// stored value was not 60.
			if (!intervalChanged && intervalValue != intervalOptions[selItemId]) {
				intervalChanged = true;
			}
			intervalValue = intervalOptions[selItemId];
		}
		if (parent == repeatSpinner) {
			if (++reftypeEvents <= 1) { // skip the first selection event
				return;
			}
			// repeatSpinner can only produce 0 or 1 from busCodes.
			if (!repeatChanged && repeatValue != busCodes[selItemId]) {
				repeatChanged = true;
			}
			repeatValue = busCodes[selItemId];
		}
		if (parent == interfaceSpinner) {
			if (++reftypeEvents <= 1) {
				return;
			}
			if (!sectionChanged && interfaceType != deviceModeCodes[selItemId]) {
				sectionChanged = true;
			}
			interfaceType = deviceModeCodes[selItemId];
		}
		if (parent == parityModeSpinner) {
			if (++reftypeEvents <= 1) { // skip the first selection event
				return;
			}
			// Codes 2, 3 and 6 are refused while connected is true. The current parityMode is
			// found in the table and re-selected, and returning here skips updateFab.
			if (connected && ( deviceTypeCodes[selItemId] == 2 || deviceTypeCodes[selItemId] == 3 || deviceTypeCodes[selItemId] == 6)) {
				// restore the old item: DATACOLD / TOUCHPRINT are not allowed for a registrator
				for (int i=0; i<deviceTypeCodes.length; i++) {
					if (deviceTypeCodes[i] == parityMode) {
						parityModeSpinner.setSelection(i);
						break;
					}
				}
				// Clears the flag even if an earlier accepted choice had set it.
				registratorTypeChanged = false;
				Toast.makeText(
						getActivity(),
						"Для регистратора нельзя использовать "
								+ (deviceTypeCodes[selItemId] == 6 ? "TOUCHPRINT" : "DATACOLD"),
						Toast.LENGTH_LONG
				).show();
				return;
			}
			// Reached only for allowed codes or when not connected.
			if (!registratorTypeChanged && parityMode != deviceTypeCodes[selItemId]) {
				registratorTypeChanged = true;
			}
			parityMode = deviceTypeCodes[selItemId];
		}
		if (parent == canspeedSpinner) {
			if (++digitalBindingEvents <= 1) { // skip the first selection event
				return;
			}
			if (!digitalBindingChanged && digitalBindingValue != digitalBindingOptions[selItemId]) {
				digitalBindingChanged = true;
			}
			// Example: position 1 stores 500.
			digitalBindingValue = digitalBindingOptions[selItemId];
		}
		if (parent == baudRateSpinner) {
			if (++baudRateEvents <= 1) { // skip the first selection event
				return;
			}
			if (!baudRateChanged && baudRate != baudRateOptions[selItemId]) {
				baudRateChanged = true;
			}
			// Example: position 6 stores 9600.
			baudRate = baudRateOptions[selItemId];
		}
		if (parent == pollIntervalSpinner) {
			if (++nextStep <= 1) { // skip the first selection event
				return;
			}
			// pollIntervalSpinner writes errorCode and marks needsReset.
			if (!needsReset && errorCode != pollIntervalOptions[selItemId]) {
				needsReset = true;
			}
			errorCode = pollIntervalOptions[selItemId];
		}
		if (parent == logIntervalSpinner) {
			if (++elapsed <= 1) { // skip the first selection event
				return;
			}
			if (!paused && chunkIndex != logIntervals[selItemId]) {
				paused = true;
			}
			chunkIndex = logIntervals[selItemId];
			// Choosing 60 shows a short warning that data is kept for only about two months. This
			// needs the host activity to be a DeviceActivity with a pager.
			if (chunkIndex == 60) {
				Snackbar.make(((DeviceActivity) getActivity()).pager,
						"Выбранный период регистрации позволяет хранить данные только в пределах 2х месяцев!",
						Snackbar.LENGTH_SHORT).show();
			}
		}
		if (parent == in1ModeSpinner) {
			if (++sensor5Stored <= 1) { // skip the first selection event
				return;
			}
			if (!logVisible && modbusAddress != addressValues[selItemId]) {
				logVisible = true;
			}
			// Stores addressValues[position], which equals the position itself, 0 to 4.
			modbusAddress = addressValues[selItemId];
		}
		if (parent == dataFormatSpinner) {
			if (++offset <= 1) { // skip the first selection event
				return;
			}
			if (!sensorModeChanged && dataFormat != addressValues[selItemId]) {
				sensorModeChanged = true;
			}
			dataFormat = addressValues[selItemId];
		}
		if (parent == bitField1Spinner) {
			if (++channel1Events <= 1) { // skip the first selection event
				return;
			}
			// spinner positions are zero-based, sensor numbers start at 1
			if (!channel1Changed && bitField1 != selItemId + 1) {
				channel1Changed = true;
			}
			bitField1 = selItemId + 1;
		}
		if (parent == baudSpinner) {
			if (++channel2Events <= 1) { // skip the first selection event
				return;
			}
			if (!channel2Changed && bitField2 != selItemId + 1) {
				channel2Changed = true;
			}
			bitField2 = selItemId + 1;
		}
		if (parent == bitField3Spinner) {
			// bitField3Spinner counts its events in attempts, not in a channel counter.
			if (++attempts <= 1) { // skip the first selection event
				return;
			}
			if (!channel3Changed && bitField3 != selItemId + 1) {
				channel3Changed = true;
			}
			bitField3 = selItemId + 1;
		}
		if (parent == bitField4Spinner) {
			if (++channel4Events <= 1) { // skip the first selection event
				return;
			}
			if (!channel4Changed && bitField4 != selItemId + 1) {
				channel4Changed = true;
			}
			bitField4 = selItemId + 1;
		}
		if (parent == bitField5Spinner) {
			if (++channel5Events <= 1) { // skip the first selection event
				return;
			}
			if (!channel5Changed && bitField5 != selItemId + 1) {
				channel5Changed = true;
			}
			bitField5 = selItemId + 1;
		}
		if (parent == bitField6Spinner) {
			if (++channel6Events <= 1) { // skip the first selection event
				return;
			}
			if (!channel6Changed && bitField6 != selItemId + 1) {
				channel6Changed = true;
			}
			bitField6 = selItemId + 1;
		}
		// Runs for every event that no branch returned from early, including parents that match no
		// spinner.
		updateFab();
	}


	/**
	 * Once set, the dual-connection snackbar is not shown again by this fragment instance.
	 */
	public boolean busy = false;

	@Override
	public void onPageSelected() {
		// Both devices come from the hosting activity's intent extras. The snackbar appears only
		// when both are present.
		BluetoothDevice dev1 = getActivity().getIntent().getParcelableExtra("device");
		BluetoothDevice dev2 = getActivity().getIntent().getParcelableExtra("second_device");
		if (dev1 != null && dev2 != null && !busy) {
			// substring(3) drops the first three characters of the name, so a null name or one
			// shorter than three characters throws here.
			Snackbar.make(((DeviceActivity) getActivity()).pager,
					"При двойном подключении конфигурируется только основное устройство: " + dev1.getName().substring(3),
					Snackbar.LENGTH_INDEFINITE)
					.setAction("Понятно", new View.OnClickListener() {
						// The action does nothing itself. Clicking it only dismisses the
						// indefinite snackbar, since Snackbar hides when its action is clicked.
						@Override
						public void onClick(View v) {
						}
					})
					.show();
			busy = true;
		}
		updateFab();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Accepts ASCII letters, digits, space and underscore. For example, '-' (45) falls in no range
	 * and returns false.
	 */
	public static boolean isLatinNameChar(int key) {
		if (('A' <= key && key <= 'Z') || ('a' <= key && key <= 'z')) {
			return true;
		}
		if ('0' <= key && key <= '9') {
			return true;
		}
		if (' ' == key) {
			return true;
		}
		if ('_' == key) {
			return true;
		}
		return false;
	}

	public static boolean isExtendedNameChar(int key) {
		if (('A' <= key && key <= 'Z') || ('a' <= key && key <= 'z')) {
			return true;
		}
		if ('0' <= key && key <= '9') {
			return true;
		}
		// The ranges run from U+0410 to U+042F and from U+0430 to U+044F, so Ё and ё, at U+0401
		// and U+0451, are rejected.
		if (('А' <= key && key <= 'Я') || ('а' <= key && key <= 'я')) { // Cyrillic letters
			return true;
		}
		if (' ' == key) {
			return true;
		}
		if ('_' == key) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a Russian phrase in the genitive case for each known parameter code, and "?" for any
	 * other code, so callers always get a non-null label.
	 */
	public final String getParameterLabel(int paramcode) {
		switch (paramcode) {
			case 66:
				return "режима работы RS232";
			case 54:
				return "привязки цифр. вх. 1";
			case 55:
				return "привязки цифр. вх. 2";
			case 11:
				return "имени устройства по Bluetooth";
			case 15:
				return "гос.номера транспортного средства";
			case 60:
				return "компании";
			case 61:
				return "возможность управления ХОУ";
			case 0:
				return "версии метаданных";
			case 1:
				return "типа ХОУ";
			case 5:
				return "периодичности опорного кадра";
			case 3:
				return "периода регистрации данных";
			case 4:
				return "периодичности опроса";
			case 6:
				return "скорости CAN шины";
			case 22:
				return "имени датчика 1";
			case 23:
				return "имени датчика 2";
			case 24:
				return "имени датчика 3";
			case 25:
				return "имени датчика 4";
			case 26:
				return "имени датчика 5";
			case 27:
				return "имени датчика 6";
			case 34:
				return "длины кабеля датчика 1";
			case 35:
				return "длины кабеля датчика 2";
			case 36:
				return "длины кабеля датчика 3";
			case 37:
				return "длины кабеля датчика 4";
			case 38:
				return "длины кабеля датчика 5";
			case 39:
				return "длины кабеля датчика 6";
			case 40:
				return "сечения кабеля датчика 1";
			case 41:
				return "сечения кабеля датчика 2";
			case 42:
				return "сечения кабеля датчика 3";
			case 43:
				return "сечения кабеля датчика 4";
			case 44:
				return "сечения кабеля датчика 5";
			case 45:
				return "сечения кабеля датчика 6";
			case 33:
				return "привязок датчиков к зонам";
			case 69:
				return "отправть только зарегистрированные температуры";
			default:
				return "?";
		}
	}

}
