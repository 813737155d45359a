/*
 * Runs one request/response exchange at a time with a Bluetooth device. runCommand resets the
 * shared static buffer, progress and result, then installs a CommandWaitListener on the device's
 * ExchangeThread, or on DeviceActivity.taskMain if there is none. That listener asks the
 * registered CommandBase for the request bytes. Each received byte then goes through feedByte into
 * handleReadByte, which parses it by the command's current state and appends payload to buffer.
 * When parsing returns false or throws, the listener reports 100% progress and calls
 * OnCommandComplete. Because all state is static, starting a command discards the data of the one
 * before it.
 */
package ru.synotor.mobile.utils.comproc;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.support.v4.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.utils.Log;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;

/**
 * Обработчик команд. Состояние хранится статически: новая команда сбрасывает
 * буфер, прогресс и результат предыдущей.
 */
public class CommandProcessor
{
	/**
	 * Command IDs. findCommand matches them against each registered command's getID(), and
	 * getCommandName maps the same numbers to text.
	 */
	public final static int COMMAND_GET_MEMORY_ACTIVE_SECTOR = 1;
	public final static int COMMAND_GET_MEMORY_DATA = 2;
	public final static int COMMAND_GET_METROLOGIC_MODULE = 3;
	public final static int COMMAND_CALIBRATE_ADC = 4;
	public final static int COMMAND_FULL_MEMORY_ERASE = 5;
	public final static int COMMAND_GET_INFO = 6;
	public final static int COMMAND_GET_CONFIG = 7;
	public final static int COMMAND_PUT_CONFIG = 8;
	public final static int COMMAND_REBOOT = 9;
	public final static int COMMAND_REBOOT_OLD = 11;
	public final static int COMMAND_PUT_DATA = 10;
	public final static int COMMAND_SET_TIME = 12;
	public final static int COMMAND_GET_TIME = 13;
	public final static int COMMAND_GET_4K = 14;
	public final static int COMMAND_EX_CHANNEL = 15;
	public final static int COMMAND_GET_CONFIG_BINARY = 16;
	public final static int COMMAND_PUT_CONFIG_BINARY = 17;
	public final static int COMMAND_REF_CONTROL = 18;
	public final static int COMMAND_READ_ARCHIVE = 19;
	public final static int COMMAND_LOG = 20;
	public final static int COMMAND_CORR_TIME = 21;
	public final static int COMMAND_PUT_FW = 22;

	/**
	 * Progress value last passed to OnRcvProgress; it is compared with progress so that reports
	 * are sent only on jumps of more than one percent.
	 */
	public static int lastProgress = 0;

	/**
	 * Receive progress in percent. It is computed during READ_RAW_DATA and forced to 100 when a
	 * command ends.
	 */
	public static int progress = 0;

	/**
	 * Byte count the counted states wait for: the length parsed in READ_LEN_WITH_DIVIDER for
	 * READ_RAW_DATA, then 2 for READ_CRC16.
	 */
	public static int expectedLength = 0;

	/**
	 * Bytes consumed against expectedLength; set back to 0 whenever expectedLength is set.
	 */
	public static int readCount = 0;

	public static int getLastProgress() { return lastProgress; }

	/**
	 * Returns the value just assigned, so it can be used inline.
	 */
	public static int setLastProgress(int value) { return lastProgress = value; }

	public static int getProgress() { return progress; }

	public static int setProgress(int value) { return progress = value; }

	/** Буфер принятых данных */
	public static ByteArrayOutputStream buffer;

	/** Получить буфер принятых данных */
	public static ByteArrayOutputStream getBuffer() { return buffer; }

	/** Команды, поддерживаемые системой на данный момент! */
	public static final CommandBase[] commands = {
			new CommandGetInfo(),
			new CommandPutConfig(),
			new CommandGetConfig(),
			new CommandGetMemoryActiveSector(),
			new CommandGetMemoryData(),
			new CommandGetMetrologicModule(),
			new CommandCalibrateADC(),
			new CommandFullMemoryErase(),
			new CommandReboot(),
			new CommandRebootOld(),
			new CommandPutData(),
			new CommandSetTime(),
			new CommandGetTime(),
			new CommandGet4K(),
			new CommandExChannel(),
			new CommandGetConfigBinary(),
			new CommandPutConfigBinary(),
			new CommandRefControl(),
			new CommandLog(),
			new CommandCorrTime(),
			new CommandPutFW(),
	};

	/** Последний полученный результат */
	public static String lastResult = "";

	/**
	 * Linear search by getID(). Returns the first match, or null when no registered command has
	 * that ID.
	 */
	public static CommandBase findCommand(int commandID)
	{
		for (CommandBase cmd: commands)
			if (cmd.getID() == commandID)
				return cmd;

		return null;
	}

	/**
	 * Обработать очередной принятый байт ответа
	 * @param commandID ИД команды
	 * @param b принятый байт
	 * @return false, если ответ закончился или пришел код ошибки
	 * @throws Exception при неверном формате ответа
	 */
	public static boolean handleReadByte(int commandID, int b) throws Exception
	{
		// buffer is created only by runCommand, so before the first command every byte is rejected
		// with false.
		if (buffer == null) return false; //Значит нет листенера
		CommandBase currentCommand = findCommand(commandID);
		// The command object holds the parsing state, so which branch runs depends on how far its
		// States sequence has advanced.
		switch (currentCommand.getState())
		{
			case READ_RESULT:
			{
				buffer.write(b);

				// The whole buffer is decoded again on every byte so that a status token can be
				// matched at its end. For example, after the bytes '$','R','L','_','O','K' the
				// text ends with "$RL_OK".
				String outputString = new String(buffer.toByteArray(), Charset.forName("CP1251"));

				// Only $RL_OK lets the command go on. The buffer is cleared so it later holds only
				// payload, and the value of nexState() decides whether reading continues.
				if (outputString.endsWith("$RL_OK"))
				{
					lastResult = "$RL_OK";
					buffer.reset();
					Log.d("CommandProcessor", "READ_RESULT - $RL_OK");
					return currentCommand.nexState();
				}
				else if (outputString.endsWith("$RL_NOT_SUPPORTED"))
				{
					lastResult = "$RL_NOT_SUPPORTED";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_NOT_SUPPORTED");

					return false;
				}
				else if (outputString.endsWith("$RL_ERR"))
				{
					lastResult = "$RL_ERR";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_ERR");

					return false;
				}
				else if (outputString.endsWith("$RL_BUSY"))
				{
					lastResult = "$RL_BUSY";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_BUSY");

					return false;
				}
				else if (outputString.endsWith("$RL_PSW_WRONG"))
				{
					lastResult = "$RL_PSW_WRONG";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_PSW_WRONG");

					return false;
				}
				else if (outputString.endsWith("$RL_DATA_OUT_OF_RANGE"))
				{
					lastResult = "$RL_DATA_OUT_OF_RANGE";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_DATA_OUT_OF_RANGE");

					return false;
				}
				else if (outputString.endsWith("$RL_DATA_LEN_NULL"))
				{
					lastResult = "$RL_DATA_LEN_NULL";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_DATA_LEN_NULL");

					return false;
				}
				else if (outputString.endsWith("$RL_DATA_FF_ERR"))
				{
					lastResult = "$RL_DATA_FF_ERR";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_DATA_FF_ERR");

					return false;
				}
				else if (outputString.endsWith("$RL_DATA_WRITE_ERR"))
				{
					lastResult = "$RL_DATA_WRITE_ERR";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_DATA_WRITE_ERR");

					return false;
				}
				else if (outputString.endsWith("$RL_RESET_OK"))
				{
					lastResult = "$RL_RESET_OK";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_RESET_OK");

					return false;
				}
				else if (outputString.endsWith("$RL_NOT_SUPPORTED"))
				{
					lastResult = "$RL_NOT_SUPPORTED";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_NOT_SUPPORTED");

					return false;
				}
				else if (outputString.endsWith("$RL_WRONG_REFTYPE"))
				{
					lastResult = "$RL_WRONG_REFTYPE";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_WRONG_REFTYPE");

					return false;
				}
				else if (outputString.endsWith("$RL_WRONG_BOOTLOADER"))
				{
					lastResult = "$RL_WRONG_BOOTLOADER";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_WRONG_BOOTLOADER");

					return false;
				}
				else if (outputString.endsWith("$RL_WRONG_OFFSET"))
				{
					lastResult = "$RL_WRONG_OFFSET";
					buffer.reset();
					currentCommand.reset();

					Log.d("CommandProcessor", "READ_RESULT - $RL_WRONG_OFFSET");

					return false;
				} else {
					// If no known token has appeared after more than 1000 characters, the reply is
					// treated as malformed. The exception reaches the listener's catch block,
					// which reports it through OnCommandComplete.
					if (outputString.length() > 1000)
					{
						buffer.reset();
						currentCommand.reset();

						throw new Exception("Answer not detected: " + outputString);
					}
				}
				// The token is not complete yet, so reading continues.
				return true;
			}
			///////////// Еще не пришел разделитель
			case READ_DIVIDER:
			{
				// The buffer is emptied before the check, so the following states start from an
				// empty buffer.
				buffer.reset();

				// Only a line feed (0x0A) is accepted as the divider. Any other byte resets the
				// command and aborts.
				if (b != 0x0A)
				{
					currentCommand.reset();
					throw new Exception("Divider wrong");
				}
				Log.d("CommandProcessor", "READ_DIVIDER");

				return currentCommand.nexState();
			}
			///////////// Еще не пришел ноль
			case READ_ZERO:
			{
				// Exactly one zero byte is required here; in the put and reboot commands it
				// follows the status token.
				if (b != 0)
				{
					buffer.reset();
					currentCommand.reset();
					throw new Exception("Zero wrong");
				}
				Log.d("CommandProcessor", "READ_ZERO");
				return currentCommand.nexState();
			}
			///////////// Еще не пришел разделитель
			case READ_LEN_WITH_DIVIDER:
			{
				// The size check runs before the new byte is stored. Up to seven digits can be
				// ended by a line feed; after an eighth digit the next byte is rejected.
				if (buffer.size() > 7)
				{
					buffer.reset();
					currentCommand.reset();
					throw new Exception("Length on result more than 7 digits");
				}

				// Accepts only ASCII digits 0x30–0x39 or the line feed that ends the length.
				if (b != 0x0A && !(b >= 0x30 && b <= 0x39))
				{
					currentCommand.reset();
					buffer.reset();
					throw new Exception("Length on result contain not a digit!");
				}
				if (b == 0x0A)
				{
					// The digits are parsed as a decimal length. For example, '1','2','8' then
					// 0x0A give expectedLength 128. A line feed with no digits gives an empty
					// string, and parseInt throws.
					String s = new String(buffer.toByteArray(), Charset.forName("CP1251"));

					expectedLength = Integer.parseInt(s.replace("\n", ""));

					readCount = 0;
					buffer.reset();

					// A zero length makes the state advance twice, ignoring the first return
					// value, so the state after the next one is entered directly; a READ_CRC16
					// there waits for its two bytes, as after READ_RAW_DATA.
					if (expectedLength == 0) {
						expectedLength = 2;
						currentCommand.nexState();
					}

					Log.d("CommandProcessor", "READ_LEN_WITH_DIVIDER");
					return currentCommand.nexState();
				} else
					buffer.write(b);

				return true;
			}
			////////////// Ждем кол-во rawdata байт
			case READ_RAW_DATA:
			{
				// Each payload byte is stored and counted. Once readCount reaches expectedLength,
				// the counters are set up for the CRC.
				buffer.write(b);
				readCount++;
				if (expectedLength - readCount <= 0)
				{
					// READ_CRC16 reuses the same counters to read exactly two bytes.
					expectedLength = 2;
					readCount = 0;
					Log.d("CommandProcessor", "READ_RAW_DATA");
					return currentCommand.nexState();
				}
				// For example, 64 of 256 bytes read gives progress 25.
				if(expectedLength != 0)
					progress = (readCount * 100) / expectedLength;

				return true;
			}
			///////////// Ждем 0 и завершаем
			case READ_RAWZEROEND:
			{
				// Bytes are collected until a zero terminator, which is not stored.
				if (b == 0)
				{
					Log.d("CommandProcessor", "READ_RAWZEROEND");
					return currentCommand.nexState();
				}
				else
					buffer.write(b);

				return true;
			}
			///////////// Ждем два байта CRC16 (последние)
			case READ_CRC16:
			{
				// The CRC bytes are appended after the payload without a reset, so
				// OnCommandComplete receives them at the end of the buffer.
				buffer.write(b);
				readCount++;
				if (expectedLength - readCount  <= 0)
				{
					Log.d("CommandProcessor","READ_CRC16");
					return currentCommand.nexState();
				}
				return true;
			}
		}
		// Reached for any state not handled above, which ends the exchange.
		return false;
	}

	//если ошибок нет вернет true
	public static boolean noErrors(String err, Exception e, final FragmentActivity activity, final ProgressDialog pDialog)
	{
		// True only when no exception was passed and err is exactly "$RL_OK". On failure the
		// dialog is dismissed through runOnUiThread, because Android dialogs must be handled on
		// the UI thread.
		boolean result = true;

		if (e != null)
			result = false;

		if (!err.equals("$RL_OK"))
			result = false;

		if (pDialog != null && !result && activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (pDialog.isShowing())
					{
						pDialog.dismiss();
					}
				}
			});
		}
		return result;
	}

	/** Текстовое описание результата выполнения команды */
	public static String ErrorExplain(int Command, String Err, CommandBase.States lastState, Exception e)
	{
		// Builds a text such as "GET_MEMORY_DATA , state=… Result is $RL_ERR". Only the first five
		// command IDs have names here; all others give UNKNOWN_COMMAND.
		String errorexpl = "";
		errorexpl += "";

		switch (Command)
		{
			case COMMAND_GET_MEMORY_ACTIVE_SECTOR:
				errorexpl += "GET_MEMORY_ACTIVE_SECTOR ";
				break;
			case COMMAND_GET_MEMORY_DATA:
				errorexpl += "GET_MEMORY_DATA ";
				break;
			case COMMAND_GET_METROLOGIC_MODULE:
				errorexpl += "GET_METROLOGIC_MODULE ";
				break;
			case COMMAND_CALIBRATE_ADC:
				errorexpl += "CALIBRATE_ADC ";
				break;
			case COMMAND_FULL_MEMORY_ERASE:
				errorexpl += "FULL_MEMORY_ERASE ";
				break;
			default:
				errorexpl += "UNKNOWN_COMMAND ";

				break;
		}
		errorexpl += ", state=" + lastState.toString();

		boolean result = true;

		if (e == null)
			result = true;
		else
			result = false;

		if (!Err.equals("$RL_OK"))
			result = false;

		// A non-OK Err is reported before the exception, so exception text appears only when Err
		// is "$RL_OK".
		if (result)
			errorexpl += " All is ok!";
		else if (!Err.equals("$RL_OK"))
			errorexpl += " Result is " + Err;
		else if (e != null)
			errorexpl += " Exception: " + (e.getMessage() == null ? "null" : e.getMessage());
		else
			errorexpl += " Unknown error";
		return errorexpl;
	}

	/**
	 * Получить результат последней команды
	 * @return код результата
	 */
	public static String getLastResult()
	{
		return lastResult;
	}

	/**
	 * Слушатель выполнения команды
	 */
	public interface OnCommandCompleteListener
	{
		/**
		 * Команда выполнена (удачно или нет)
		 * @param cmdID ИД команды
		 * @param callbackID ИД коллбека
		 * @param result код результата
		 * @param buffer принятые данные
		 * @param lastState состояние команды
		 * @param error исключение, если оно возникло
		 */
		void OnCommandComplete(int cmdID, int callbackID, String result, byte[] buffer, CommandBase.States lastState, Exception error);

		/**
		 * Отметка о том что пошел прогресс (то что находится в буфере)
		 * @param cmdID ИД текущей комманды
		 * @param ProgressValue Значение прогресса [0 - 100%]
		 */
		void OnRcvProgress(int cmdID, int ProgressValue);

		/**
		 * Прогресс отправки данных
		 * @param cmdID Идетификатор комманды
		 * @param ProgressValue Значение прогресса
		 */
		void OnSndProgress(int cmdID, int ProgressValue);
	}

	/**
	 * The same lookup as findCommand. The listener uses it to build requests and to read the final
	 * state.
	 */
	public static CommandBase getCommand2(int CommandID)
	{
		return findCommand(CommandID);
	}

	/**
	 * Отправляет команду в устройство (если для устройства нет своего потока, используется DeviceActivity.taskMain)
	 * @param btd Bluetooth устройство
	 * @param commandID ИД комманды
	 * @param callbackID ИД коллбека (IDTask)
	 * @param completeListener Слушатель событий ( Завершение получения данных/Прогресс получения данных/Отправка данных )
	 * @param params параметры запроса команды
	 */
	public static void runCommand(final BluetoothDevice btd, final int commandID, final int callbackID, final OnCommandCompleteListener completeListener, final Object... params)
	{
		Log.d("CommandProcessor", String.format("ID=%d (%s), CallBackID=%d %s", commandID, getCommandName(commandID), callbackID, "Команда размещаеся в командном процессоре"));

		// These resets run before the btd check, so even a call with no device clears the previous
		// command's buffer, progress and result.
		if (buffer == null)
			buffer = new ByteArrayOutputStream();
		else
			buffer.reset();

		lastProgress = 0;
		progress = 0;
		lastResult = "";

		// With no device nothing is sent and no listener is installed, so completeListener is
		// never called.
		if (btd == null)
		{
			return;
		}

		final ExchangeThread communicateTask = DeviceActivity.getTask(btd);

		// The exchange thread for this device is used if one exists; DeviceActivity.taskMain is
		// the fallback.
		ExchangeThread taskMain = communicateTask == null ? DeviceActivity.taskMain : communicateTask;

		taskMain.setCommandWaitListener(new CommandWaitListener()
		{
			// Returned by hasCommad and set to 0 once the exchange ends.
			public int command = commandID;

			@Override
			public boolean needAnswer()
			{
				// COMMAND_REBOOT_OLD gets no reply, which matches its empty state list.
				return command != COMMAND_REBOOT_OLD;
			}

			@Override
			public int hasCommad() 
			{
				return command;
			}

			@Override
			public byte[] getCommand(int CommandID) throws Exception
			{
				// Request bytes are generated from params only when the exchange thread asks for
				// them, so a wrong param count throws at that point.
				return getCommand2(CommandID).genRequest(params);
			}

			@Override
			public int getCallBackID() {
				return callbackID;
			}
			@Override
			public void sendProgress(int CommandID, int value)
			{
				if (completeListener != null)
					completeListener.OnSndProgress(CommandID, value);
			}

			@Override
			public boolean onReadByte(int CommandID, int value, Exception e)
			{
				try
				{
					if (e == null)
					{
						// False from the parser means the reply is complete or ended with a status
						// token. The final state and the buffered bytes are then handed to the
						// listener.
						if (!feedByte(CommandID, value))
						{
							Log.d("CommandProcessor", String.format("ID=%d (%s), CallBackID=%d %s", commandID, getCommandName(commandID), callbackID, "Команда закончилась, посылаем на обработку"));
							command = 0;

							progress = 100;
							lastProgress = progress;

							if (completeListener != null)
							{
								completeListener.OnRcvProgress(CommandID, getProgress());
								completeListener.OnCommandComplete(CommandID, callbackID, getLastResult(), buffer.toByteArray(), getCommand2(CommandID).getState(), null);
							}
							Log.d("CommandProcessor", String.format("ID=%d (%s), CallBackID=%d %s", commandID, getCommandName(commandID), callbackID, "Команда обработана"));
							return false;
						}
						else
						{
							// Receive progress is throttled. With lastProgress 10, a progress of
							// 11 is not reported, but 12 is.
							if (getProgress() - getLastProgress() > 1)
							{
								if (completeListener != null)
									completeListener.OnRcvProgress(CommandID, getProgress());

								lastProgress = progress;
							}
						}

						return true;
					}
					else
					{
						// A read error from the exchange thread ends the command with an empty
						// result string and the given exception.
						command = 0;

						progress = 100;
						lastProgress = progress;

						if (completeListener != null) 
						{
							completeListener.OnRcvProgress(CommandID, getProgress());
							completeListener.OnCommandComplete(CommandID, callbackID, "", buffer.toByteArray(), getCommand2(CommandID).getState(), e);
						}

						return false;
					}
				}
				catch (Exception ex)
				{
					// A parser exception ends the command the same way. It passes lastResult,
					// which may be empty or "$RL_OK" if that token was already seen.
					command = 0;

					progress = 100;
					lastProgress = progress;

					if (completeListener != null)
					{
						completeListener.OnRcvProgress(CommandID, getProgress());
						completeListener.OnCommandComplete(CommandID, callbackID, getLastResult(), buffer.toByteArray(), getCommand2(CommandID).getState(), ex);
					}

					return false;
				}
			}
		});

		Log.d("CommandProcessor", String.format("ID=%d (%s), CallBackID=%d %s", commandID, getCommandName(commandID), callbackID, "Команде назначен листенер"));

	}

	/**
	 * Same numbers as the COMMAND_ constants; any other ID gives "?".
	 */
	public static String getCommandName(int commandID)
	{
		switch (commandID)
		{
			case COMMAND_GET_MEMORY_ACTIVE_SECTOR:
				return "GET_MEMORY_ACTIVE_SECTOR";
			case COMMAND_GET_MEMORY_DATA:
				return "GET_MEMORY_DATA";
			case COMMAND_GET_METROLOGIC_MODULE:
				return "GET_METROLOGIC_MODULE";
			case COMMAND_CALIBRATE_ADC:
				return "CALIBRATE_ADC";
			case COMMAND_FULL_MEMORY_ERASE:
				return "FULL_MEMORY_ERASE";
			case COMMAND_GET_INFO:
				return "GET_INFO";
			case COMMAND_GET_CONFIG:
				return "GET_CONFIG";
			case COMMAND_PUT_CONFIG:
				return "PUT_CONFIG";
			case COMMAND_REBOOT:
				return "REBOOT";
			case COMMAND_PUT_DATA:
				return "PUT_DATA";
			case COMMAND_REBOOT_OLD:
				return "REBOOT_OLD";
			case COMMAND_SET_TIME:
				return "SET_TIME";
			case COMMAND_GET_TIME:
				return "GET_TIME";
			case COMMAND_GET_4K:
				return "GET_4K";
			case COMMAND_EX_CHANNEL:
				return "EX_CHANNEL";
			case COMMAND_GET_CONFIG_BINARY:
				return "GET_CONFIG_BINARY";
			case COMMAND_PUT_CONFIG_BINARY:
				return "PUT_CONFIG_BINARY";
			case COMMAND_REF_CONTROL:
				return "REF_CONTROL";
			case COMMAND_READ_ARCHIVE:
				return "READ_ARCHIVE";
			case COMMAND_LOG:
				return "LOG";
			case COMMAND_CORR_TIME:
				return "CORR_TIME";
			case COMMAND_PUT_FW:
				return "PUT_FW";
		}
		return "?";
	}

	/**
	 * Entry point used by the listener; all parsing happens in handleReadByte.
	 */
	public static boolean feedByte(int commandID, int lastRead) throws Exception
	{
		return handleReadByte(commandID, lastRead);
	}
}
