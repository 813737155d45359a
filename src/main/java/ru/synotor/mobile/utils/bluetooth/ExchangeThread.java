package ru.synotor.mobile.utils.bluetooth;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.device.params.ParamsAdapter;
import ru.synotor.mobile.integrations.Wialon;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.Log;
import ru.synotor.mobile.utils.SntpClient;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.comproc.CommandBase;
import ru.synotor.mobile.utils.comproc.CommandGetConfig;
import ru.synotor.mobile.utils.comproc.CommandGetMemoryActiveSector;
import ru.synotor.mobile.utils.comproc.CommandGetMemoryData;
import ru.synotor.mobile.utils.comproc.CommandProcessor;
import ru.synotor.mobile.utils.comproc.CommandWaitListener;
import ru.synotor.mobile.utils.comproc.ReadAllowManageListener;
import ru.synotor.mobile.utils.comproc.ReadArchiveListener;
import ru.synotor.mobile.utils.comproc.ReadPrintConfigsListener;
import ru.synotor.mobile.widgets.TemperatureWidget;

public class ExchangeThread implements CommandProcessor.OnCommandCompleteListener {
	public static final int CORRECT_TIME = 1234;
	public static final String ACTION_BTCONNECTED = "ru.synotor.connected";
	public static final String ACTION_BTDATA = "ru.synotor.btdata";
	public static final String ACTION_BTERROR = "ru.synotor.bterror";
	public static final String ACTION_BTREFCONNECT = "ru.synotor.refconnect";
	public static final String ACTION_BT_NEEDPSW = "ru.synotor.needpsw";
	public static final String ACTION_BT_PSWOK = "ru.synotor.pswok";
	public static final String ACTION_FW_IS_OLD = "ru.synotor.fw_is_old";
	public static final String ACTION_FW_IS_TOO_OLD = "ru.synotor.fw_is_too_old";

	public String sn = "";
	public String ver = "";
	public String time_from_dev = "";
	public Date time_get_data = new Date();

	/**
	 * Имя владельца оборудования
	 */
	public String ownerName = null;
	public enum ManageStates
	{
		Unknown,
		Yes,
		No;
	}

	public String btName = null;
	public int lic = ParamsAdapter.LIC_LITE;
	public ManageStates allowManage = ManageStates.Unknown;
	public Thread thread;
	/**
	 * Признак, что уставки локальные
	 */
	public boolean is_settings_local = false;
	public boolean is_params_allow_reading = true;

	public String[] sensorNames;
	public int devtype = -1;
	public int metadata_ver = -1;
	/**
	 * Это регистратор?
	 */
	public boolean isRegistrator = false;
	/**
	 * Нужно ли отладочное окно
	 */
	public boolean isNeedDebug = false;
	/**
	 * Нужно ли вкладка метрологии
	 */
	public boolean isNeedMetrology = false;
	public Context context;
	/**
	 * Это HEX информация по датчикам
	 */
	public byte[] sensorInfo;
	public OutputStream output;
	public InputStream input;
	public Wialon wialon;
	public BluetoothConnector.BluetoothSocketWrapper socket;
	public BluetoothDevice current_dev;
	/**
	 * В эту переменную сохраняется текущее состояние для отправки, при получении результата по уставками
	 */
	public Bundle pendingData;
	/**
	 * Размер шага для пакетной перадчи между блютуз устройством к телефона в байтах
	 */
	public int mtu = 1024;

	public ExchangeThread(Context context)
	{
		this.context = context;
	}

	public static void UpdateWidgets(Context context, String json)
	{
		Intent intent = new Intent(context, TemperatureWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("json", json);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, TemperatureWidget.class));
		if (ids != null && ids.length > 0) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(intent);
		}
	}

	public static String getDevConfPSW(Activity context, BluetoothDevice device)
	{
		String ret = context.getIntent().getStringExtra("conf_psw" + device.getAddress());
		if (ret == null)
			return "12345";
		return ret;
	}

	public static String getDevPSW(Context context, BluetoothDevice device)
	{
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("psw" + device.getAddress(), "12345");
	}

	/**
	 * Эта функция ждет появления данных в in в течении timeout милиекунд. Используется после отправки запроса, читает ответ.
	 * @param in in поток, куда посылался запрос и из куда читает ответ
	 * @param len Сколько байт нужно считать
	 * @param timeout В каджлй момент проверяет, сколько времени прошло с момента получения даных, а не с момента начала ожидания.
	 * @return Прочитанные байты
	 * @throws Exception Если данные не пришли за timeout мс
	 */
	public static byte[] readBytes(InputStream in, int len, int timeout) throws Exception {
		long lstart = new Date().getTime();
		int currentlen = len;
		byte[] buf = new byte[len];
		while (((new Date()).getTime() - lstart) <= timeout) {
			if (in.available() == 0) {
				Thread.sleep(1);
			} else {
				currentlen -= in.read(buf, len - currentlen, currentlen);
				lstart = new Date().getTime();
			}
			if (currentlen <= 0) {
				return buf;
			}
		}
		throw new Exception("readBytes Timeout");
	}

	public static String readLine(InputStream in, int timeout) throws IOException, InterruptedException {
		long currentTime = new Date().getTime();
		ArrayList<Byte> bytes = new ArrayList<>();
		int i = -1;
		do {
			if (new Date().getTime() - currentTime > timeout)
				return new String(toByteArray(bytes), Charset.forName("CP1251"));
			if (in.available() == 0)
			{
				Thread.sleep(10);
				continue;
			}
			i = in.read();
			bytes.add((byte) i);
			currentTime = new Date().getTime();
		}
		while ((i != '\n') && (i != '\r') && (i != 0));
		return new String(toByteArray(bytes), Charset.forName("CP1251"));
	}

	public static void putDevConfPSW(Activity context, BluetoothDevice device, String psw)
	{
		context.getIntent().putExtra("conf_psw" + device.getAddress(), psw);
	}

	public static byte[] toByteArray(List<Byte> in) {
		final int n = in.size();
		byte ret[] = new byte[n];
		for (int i = 0; i < n; i++) {
			ret[i] = in.get(i);
		}
		return ret;
	}

	/**
	 * Время последнего подключения к устройству. Нужно для контроля подключения к устройству, чтобы не подключались быстро
	 */
	public static Hashtable<String, Long> lastConnectTimes;

	/**
	 * Ждет минимальный таймаут между коннектами к одному устройству
	 * @param device Устройство
	 */
	public final void waitReconnectDelay(BluetoothDevice device)
	{
		// Ждем 5 секунд между соединениями с одним устройством
		if (lastConnectTimes == null)
			lastConnectTimes = new Hashtable<>();
		if (lastConnectTimes.containsKey(device.getAddress()))
		{
			while ((new Date().getTime() - lastConnectTimes.get(device.getAddress())) < 5000)
			{
				SystemClock.sleep(100);
			}
			lastConnectTimes.remove(device.getAddress());
		}
		lastConnectTimes.put(device.getAddress(), new Date().getTime());
	}

	public final void connect(BluetoothDevice device) {
		if (device == null)
			return;
		socket = null;
		// Ждем 5 секунд между соединениями с одним устройством
		waitReconnectDelay(device);
		current_dev = device;
		try {
			if (Thread.currentThread().isInterrupted())
				return;
			final BluetoothConnector connector = new BluetoothConnector(device, false, BluetoothAdapter.getDefaultAdapter(), null, context, new Handler(Looper.getMainLooper()));
			if (!Thread.currentThread().isInterrupted())
				socket = connector.connect(false);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			isRegistrator = false;
			isNeedDebug = false;
			isNeedMetrology = false;
			resetDeviceState();
			String firstLine = waitForLine(input, new String[]{"CONNECTED", "synoTor\n", "synoTor Registrator\n", "iQFr\n", "iQFR\n", "AT+JSCR\n", "DDoS Prevention"}, 10000);
			if (firstLine.equals("DDoS Prevention"))
			{
				// Если DDoS prevention, то закрываем соединение
				sendBroadcast(context, ACTION_BTERROR, null, current_dev);
				closeStreams(socket);
				return;
			}
			else if (firstLine.equals("AT+JSCR\n"))
			{
				// Отвечаем модулю, что все нормально
				output.write("OK\n".getBytes(Charset.forName("CP1251")));
				output.flush();
				// Теперь ждем новую версию
				firstLine = waitForLine(input, new String[]{"CONNECTED", "synoTor\n", "synoTor Registrator\n", "iQFr\n", "iQFR\n"}, 10000);
			}
			// Читаем версию
			if (firstLine.equals("synoTor\n") || firstLine.equals("synoTor Registrator\n") || firstLine.equals("iQFr\n") || firstLine.equals("iQFR\n"))
			{
				ver = readLine(input, 100).replace("\n", "");
			}

			if (firstLine.equals("synoTor Registrator\n") || firstLine.equals("iQFR\n"))
			{
				isRegistrator = true;
			}
			if (firstLine.equals("CONNECTED"))
			{
				sendBroadcast(context, ACTION_FW_IS_TOO_OLD, null, current_dev);
				closeStreams(socket);
				socket = null;
				return;
			}
			if (!ver.equals("") && ConfiguratorFragment.compareVersions(ver.split("\\."), new String[]{"3", "5", "9"}) < 0)
			{
				sendBroadcast(context, ACTION_FW_IS_OLD, null, current_dev);
				// Тут только обрабатываем запросы, пока поток не прервут
				for (; ; ) {
					if (Thread.currentThread().isInterrupted()) {
						closeStreams(socket);
						socket = null;
						return;
					}
					if (hasPendingRequest())
						processPendingRequest(context, output, input);
					Thread.sleep(1);
				}
			}
			if ((!ver.equals("")) && (ConfiguratorFragment.compareVersions(ver.split("\\."), new String[]{"5", "1", "24"}) >= 0) && (ConfiguratorFragment.compareVersions(ver.split("\\."), new String[]{"5", "8", "2"}) < 0))
				mtu = 256;

			Bundle bundle = new Bundle();
			bundle.putString("ver", ver);
			sendBroadcast(context, ACTION_BTCONNECTED, bundle, current_dev);

			if (firstLine.equals("iQFR\n") || firstLine.equals("iQFr\n")) {
				// Отправляем пароль, иначе не сможем работать
				String psw = "psw=" + getDevPSW(context, device) + "\n";
				output.write(Utils.concat(psw.getBytes(Charset.forName("CP1251")), new byte[]{0}));
				output.flush();
				// Ожидаем ответ
				if (waitForLine(input, new String[]{"$RL_OK", "$RL_PSW_WRONG"}, 10000).equals("$RL_PSW_WRONG"))
				{
					sendBroadcast(context, ACTION_BT_NEEDPSW, null, current_dev);
					socket.close();
					return;
				}
			}

			sendBroadcast(context, ACTION_BT_PSWOK, null, current_dev);

			boolean isFirst = true;
			for (; ; )
			{
				if (Thread.currentThread().isInterrupted())
					return;
				String response = null;
				try {
					// Читаем JSON
					response = readJson(input, output, 300000);
					if (response != null)
						if (response.contains("Sertif"))
							isNeedMetrology = true;
					// Пишем, что все нормально, продляем для устройства connection
					Log.d("ExchangeThread", "$RL_PING");
					output.write(Utils.concat("$RL_PING".getBytes(Charset.forName("CP1251")), new byte[]{0}));
					output.flush();
					bundle = new Bundle();
					bundle.putString("json", response);
					bundle.putString("ver", ver);
					bundle.putBoolean("isRegistrator", isRegistrator);
					bundle.putBoolean("isNeedDebug", isNeedDebug);
					bundle.putBoolean("isNeedMetrology", isNeedMetrology);
					if (isFirst) {
						try {
							// При первом подключении надо получить данные об устройстве. Каждое устройсво
							// имеет уникальный серийный номер - он нам и нужен
							String dt = Formatting.formatForSqlDate().format(new Date());
							JSONObject json = new JSONObject(response);
							sn = json.getString(ParamsAdapter.Params.SN.toString());
							if (json.has(ParamsAdapter.Params.DEVTYPE.toString()))
								devtype = (int) Double.parseDouble(json.getString(ParamsAdapter.Params.DEVTYPE.toString()));
							if (json.has(ParamsAdapter.Params.LIC.toString()))
								lic = (int) Double.parseDouble(json.getString(ParamsAdapter.Params.LIC.toString()));
							if (json.has(ParamsAdapter.Params.TIME.toString()))
								time_from_dev = json.getString(ParamsAdapter.Params.TIME.toString());
							btName = current_dev.getName().substring(3);
							wialon = new Wialon(sn, context, device);
							wialon.update(response);
							try {
								DbOpenHelper.getInstance(context).getDb().execSQL("INSERT OR IGNORE INTO devinfo (sn,lastconnect,ver,devtype) VALUES (?, ?, ?, ?)", new String[]{sn, dt, ver, String.valueOf(devtype)});
								DbOpenHelper.getInstance(context).getDb().execSQL("UPDATE devinfo SET lastconnect=?, ver=?, btname=?, devtype=? WHERE sn=?", new String[]{dt, ver, btName, String.valueOf(devtype), sn});
							} catch (Exception e) {
								Log.e("ExchangeThread", "Ошибка:", e);
							}
						} catch (Exception e) {
							Log.e("ExchangeThread", e.getMessage());
						}
						isFirst = false;
						pendingData = bundle;
						// Запрашиваем уставки
						String[] verArr = ver.split("\\.");
						// С версии 4.1.006 есть комманда получения уставок
						if (ConfiguratorFragment.compareVersions(verArr, new String[]{"4", "1", "006"}) >= 0) {
							requestSettings(device);
						}
						else
						{
							finishWithLocalSettings();
						}
					} else {
						// После первого пакета сразу отсылаем данные
						sendBroadcast(context, ACTION_BTDATA, bundle, current_dev);
						if (wialon != null)
							wialon.update(response);
					}
				} catch (final Exception e) {
					if (!hasPendingRequest())
						throw e;
					processPendingRequest(context, output, input);
					continue;
				}
				if (DeviceActivity.taskMain == this)
					UpdateWidgets(context, response);
			}
		} catch (final Exception e) {
			if (DeviceActivity.taskMain == this)
				UpdateWidgets(context, null);
			if (thread != null) {
				sendBroadcast(context, ACTION_BTERROR, null, current_dev);
				if (wialon != null)
					wialon.registerDisconnect();
			}
		} finally {
			if (socket != null)
			{
				closeStreams(socket);
			}
		}
	}

	/**
	 * Закрывает Stream-ы и сокет. Можно вызвать много раз, чтобы не городить иф-ов.
	 * В случае ошибки подавляет.
	 * @param socket Сокет. Если равен null, то не закрывается
	 */
	public final void closeStreams(BluetoothConnector.BluetoothSocketWrapper socket)
	{
		if (input != null) {
			try {
				input.close();
				input = null;
			} catch (final Exception e) {
			}
		}
		if (output != null) {
			try {
				output.close();
				output = null;
			} catch (final Exception e) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (final Exception e) {
			}
		}
	}

	public static void connectFromThread(ExchangeThread instance, BluetoothDevice device)
	{
		instance.connect(device);
	}

	/**
	 * Отсылает команду в out и читает ответ из in
	 * @param commandID ID команды
	 * @param callBackID ID колбека для рассылки статистики и завершения и пр.
	 * @param context Это context
	 * @param out В этот поток мы пишем команду
	 * @param in Из этого читаем результат
	 */
	public final void sendCommand(int commandID, int callBackID, Context context, OutputStream out, InputStream in)
	{
		Log.d("CommandProcessor", String.format("ID=%d, CallBackID=%d %s", commandID, callBackID, "Начало команды"));
		try
		{
			final byte[] arr = commandWaitListener.getCommand(commandID);
			int i = 0;
			while (i < arr.length)
			{
				// Отправляем блоками по 200 байт
				int len = 200;
				if ((arr.length - i) < len)
					len = arr.length - i;
				out.write(arr, i, len);
				out.flush();
				commandWaitListener.sendProgress(callBackID, 100 * (len + i) / arr.length);
				i += len;
			}
			Log.d("CommandProcessor", "Sending request: " + new String(arr, Charset.forName("CP1251")) + " (HEX:" + Utils.bytesToHex(arr) + ")");
			Log.d("CommandProcessor", String.format("ID=%d, CallBackID=%d %s", commandID, callBackID, "Команда отправлена (" + new String(arr, Charset.forName("CP1251")).replace("\n", "-").replace("\0", "") + ")"));
			boolean needExit = false;
			if (commandWaitListener.needAnswer())
			{
				Log.d("CommandProcessor", "Read result: ");
				byte[] buffer = new byte[2048];
				long currentTime = new Date().getTime();
				// Нужно прерываться, когда приняли весь пакет, а не когда приняли первый байт ответа
				do {
					if (in.available() > 0)
					{
						int count = in.read(buffer);
						Log.d("CommandProcessor", String.format("ID=%d, CallBackID=%d Прочитали %d байт", commandID, callBackID, count));
						if (count != 0)
						{
							Log.d("CommandProcessor", new String(Arrays.copyOfRange(buffer, 0, count), Charset.forName("CP1251")) + " (HEX:" + Utils.bytesToHex(Arrays.copyOfRange(buffer, 0, count)) + ")");
							currentTime = new Date().getTime();
							for (int k = 0; k < count; k++)
								// Обрываем, если текущая команда больше не ожидает ответа
								if (!commandWaitListener.onReadByte(commandID, buffer[k], null)) {
									needExit = true;
									break;
								}
						}
						else if (!Thread.currentThread().isInterrupted())
							// Если мы не получили символ, то нельзя жрать CPU - спим
							Thread.sleep(1);
						if (needExit)
							return;
					}
					else if (!Thread.currentThread().isInterrupted())
						// Если мы не получили символ, то нельзя жрать CPU - спим
						Thread.sleep(1);
				} while ((new Date().getTime() - currentTime) <= 10000);
				Log.e("CommandProcessor", String.format("ID=%d, CallBackID=%d %s", commandID, callBackID, "Timeout при выполнении команды"));
				throw new Exception("Timeout");
			}
			else
				commandWaitListener.onReadByte(commandID, (byte) 0, new Exception("No answer need"));
		} catch (Exception e) {
			commandWaitListener.onReadByte(commandID, (byte) -1, e);
		}
	}

	@Override
	public void OnSndProgress(int commandCallbackID, int percent) {
		// Тут нам ничего не нужно делать
	}

	@Override
	public void OnRcvProgress(int commandCallbackID, int percent) {
		// Тут нам ничего не нужно делать
	}

	/**
	 * Обрабатывает запросы (если они были)
	 * @param context Контекст
	 * @param output Поток, в который мы пишем команду
	 * @param input Поток, из которого мы читаем
	 */
	public final void processPendingRequest(Context context, OutputStream output, InputStream input) {
		if (archiveListener != null) {
			readArchive(archiveListener, output, input, mtu);
			archiveListener = null;
			return;
		}
		if (printConfigsListener != null) {
			readPrintConfigs(printConfigsListener, output, input);
			printConfigsListener = null;
			return;
		}
		if (allowManageListener != null) {
			readAllowManage(allowManageListener, output, input);
			allowManageListener = null;
			return;
		}
		if (commandWaitListener != null) {
			final int commandToRun = commandWaitListener.hasCommad();
			if (commandToRun != 0)
				sendCommand(commandToRun, commandWaitListener.getCallBackID(), context, output, input);
		}
	}

	/**
	 * Проверяет, есть ли ждущие запросы
	 * @return true, если есть хотя бы одна команда или false - если нет таких команд
	 */
	public final boolean hasPendingRequest() {
		if (archiveListener != null) {
			return true;
		}
		if (printConfigsListener != null) {
			return true;
		}
		if (allowManageListener != null) {
			return true;
		}
		if (commandWaitListener != null) {
			if (commandWaitListener.hasCommad() != 0)
				return true;
		}
		return false;
	}

	public void setCommandWaitListener(CommandWaitListener commandWaitListener) {
		this.commandWaitListener = commandWaitListener;
	}

	public void setReadArchiveListener(ReadArchiveListener listener) {
		this.archiveListener = listener;
	}

	public void setReadPrintConfigsListener(ReadPrintConfigsListener listener) {
		this.printConfigsListener = listener;
	}

	public void setReadAllowManageListener(ReadAllowManageListener listener) {
		this.allowManageListener = listener;
	}

	public CommandWaitListener commandWaitListener = null;

	/**
	 * Сигнализирует о завершении чтения архива
	 */
	public ReadArchiveListener archiveListener = null;
	public ReadPrintConfigsListener printConfigsListener = null;
	public ReadAllowManageListener allowManageListener = null;

	/**
	 * Запускает поток, который постоянно читает данные и только иногда выполняет команды, если они есть
	 * @param device Устройство
	 */
	public void start(final BluetoothDevice... device) {
		while (thread != null)
			reinit();

		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				connectFromThread(ExchangeThread.this, device[0]);
			}
		});

		thread.start();
	}

	/**
	 * Читает архив с устройства.
	 * @param listener Класс, который сигнализирует о ходе чтения
	 * @param output Поток, в который мы пишем команду
	 * @param input Поток, из которого мы читаем
	 * @param mtu Размер блока чтения в байтах
	 */
	public final void readArchive(ReadArchiveListener listener, OutputStream output, InputStream input, int mtu) {
		final long minutes = listener.getMinutes();
		final String psw = listener.getPsw();
		FileOutputStream fs = listener.getFs();
		CommandGetMemoryActiveSector activeSectorCommand = new CommandGetMemoryActiveSector();
		CommandGetMemoryData memoryDataCommand = new CommandGetMemoryData();
		try {
			Log.d("ExchangeThread", String.format("readArchive Начало, MTU is %d", mtu));
			if (!listener.publishProgress("Определение размера архива"))
				throw new Exception("cancel");
			output.write(activeSectorCommand.genRequest(psw));
			output.flush();
			if (!new String(readBytes(input, 7, 5000), Charset.forName("CP1251")).startsWith("$RL_OK"))
				throw new Exception("Read active sector error!");
			long activeSector = Long.parseLong(readLine(input, 5000).replace("\0", ""));
			// Проверяем сектор после активного. Если он не пустой, то архив уже заполнялся по кругу
			if (!listener.publishProgress("Поиск данных"))
				throw new Exception("cancel");

			long testAdr = activeSector + 8192;

			output.write(memoryDataCommand.genRequest(psw, testAdr, (long) mtu));
			output.flush();
			if (!new String(readBytes(input, 7, 5000), Charset.forName("CP1251")).startsWith("$RL_OK"))
				throw new Exception("Read test sector error!");
			final int len = Integer.parseInt(readLine(input, 5000).replace("\n", ""));
			if (len != mtu) {
				Log.d("ExchangeThread", String.format("Read test sector len error - %d", len));
				throw new Exception("Read test sector len error!");
			}
			byte[] buf = readBytes(input, len, 5000);
			readBytes(input, 1, 5000);
			boolean isTestFull = false;
			// Проверим, что массив не полностью забит FF
			for (int i = 0; i < mtu; i++) {
				// Ищем первый байт, в котором нет FF
				if ((buf[i] & 0xff) != 0xff) {
					isTestFull = true;
					break;
				}
			}

			if (!listener.publishProgress("Подготовка к скачиванию"))
				throw new Exception("cancel");
			// Адрес начала чтения: по 4096 байт на каждые 126 минут, отсчитывая назад от конца активного сектора
			long lastFlashPage = activeSector + 4096 - ((minutes / 126) + 1) * 4096;
			if (lastFlashPage < 0) {
				if (isTestFull) {
					lastFlashPage += 4096 * 1024;
					if (lastFlashPage < testAdr)
						lastFlashPage = testAdr;
				} else
					lastFlashPage = 0;
			}
			long maxCurrent = ((lastFlashPage > activeSector) ?
					((4096 * 1024) - lastFlashPage) + activeSector :
					(activeSector - lastFlashPage)) + 4096;
			long current = 0;
			long address;

			if (lastFlashPage > activeSector) {
				for (long baseAdr = lastFlashPage; baseAdr < 4096 * 1024; ) {
					int currentLen = 0;
					output.write(memoryDataCommand.genRequest(psw, baseAdr, (long) mtu));
					output.flush();
					if (!new String(readBytes(input, 7, 5000), Charset.forName("CP1251")).startsWith("$RL_OK"))
						throw new Exception("Read begin circle error!");
					currentLen = Integer.parseInt(readLine(input, 5000).replace("\n", ""));
					if (currentLen != mtu)
						throw new Exception("Read begin circle len error!");
					buf = readBytes(input, mtu, 5000);
					readBytes(input, 1, 5000);

					fs.write(buf);
					current += mtu;
					baseAdr += mtu;
					if (!listener.publishProgress((int) (current * 100 / maxCurrent)))
						throw new Exception("cancel");
				}
				address = 0;
			} else {
				address = lastFlashPage;
			}
			Log.d("ExchangeThread", String.format("readArchive Читаем основную часть"));
			int errCount = 0;
			for (; address < activeSector + 4096; address += mtu) {
				output.write(memoryDataCommand.genRequest(psw, address, (long) mtu));
				output.flush();
				if (!new String(readBytes(input, 7, 5000), Charset.forName("CP1251")).startsWith("$RL_OK"))
					throw new Exception("Read begin circle error!");
				final int currentLen = Integer.parseInt(readLine(input, 5000).replace("\n", ""));
				if (currentLen != mtu)
					throw new Exception("Read begin circle len error!");
				try {
					buf = readBytes(input, currentLen, 5000);
					readBytes(input, 1, 5000);
				} catch (final Exception e) {
					if ((errCount++) > 3)
						throw new Exception("readArchive Error read main archive");
					Log.d("ExchangeThread", String.format("readArchive Main part block read error, try again  %d", address));
					// Повторяем чтение того же блока
					address -= mtu;
					continue;
				}

				fs.write(buf);
				current += mtu;
				errCount = 0;
				if (!listener.publishProgress((int) (current * 100 / maxCurrent)))
					throw new Exception("cancel");

			}
			fs.close();
			listener.onReadingComplete(null, lastFlashPage);
		} catch (Exception e) {
			Log.e("ExchangeThread", String.format("readArchive Крякнули с ошибкой " + e.getMessage()));
			listener.onReadingComplete(e, 0);
			return;
		}
	}

	/**
	 * Эта функция ждет появления JSON в in в течении timeout мс и возвращает его. Пока JSON не начался, периодически шлет пинг.
	 *
	 * @param in Поток для чтения
	 * @param out Поток для отправки пинга
	 * @param timeout Таймаут в мс
	 * @return Прочитанный JSON
	 * @throws Exception При таймауте или если появился ждущий запрос
	 */
	public final String readJson(InputStream in, OutputStream out, int timeout) throws Exception {
		Log.d("ExchangeThread", "readJSON");
		long currentTime = new Date().getTime();
		long pingTime = currentTime + 5000;
		String ret = "";
		boolean isBegin = false;
		for (; ; ) {
			if ((new Date().getTime() - currentTime) > timeout)
				throw new Exception("readJSON timeout");
			if (hasPendingRequest())
				// В случае запроса обрываем тут, чтобы сразу выйти из ожидания и начать запрос
				throw new Exception("readJSON timeout");
			if (in.available() == 0) {
				if (((!isBegin) && ((new Date().getTime() - pingTime) > 0))) {
					Log.d("ExchangeThread", "$RL_PING");
					out.write(Utils.concat("$RL_PING".getBytes(Charset.forName("CP1251")), new byte[]{0}));
					out.flush();
					pingTime = new Date().getTime() + 5000;
				}
				Thread.sleep(1);
				continue;
			}
			final String s = Character.toString((char) in.read());
			if ((!isBegin) && (s.equals("{")))
				isBegin = true;
			currentTime = new Date().getTime();
			if (isBegin) {
				ret += s;
				if (s.equals("}"))
					return ret;
			}
		}
	}

	/**
	 * Запрашивает уставки
	 *
	 * @param device Устройство
	 */
	public final void requestSettings(BluetoothDevice device) {
		// Очистка настроек нужна только для нашей задачи
		if (DeviceActivity.taskMain == this)
			Settings.holder.clear();
		CommandProcessor.runCommand(device, CommandProcessor.COMMAND_GET_CONFIG_BINARY, 56, this, getDevPSW(context, device), CommandGetConfig.CONFIG_MOBILESETTINGS_ID);
	}

	/**
	 * Получает надписи для каналов
	 *
	 * @param listener Класс, который сигнализирует о ходе чтения
	 * @param output   Поток, в который мы пишем команду
	 * @param input    Поток, из которого мы читаем
	 */
	public final void readPrintConfigs(ReadPrintConfigsListener listener, OutputStream output, InputStream input) {
		if (listener == null)
			return;
		CommandGetConfig getConfigCommand = new CommandGetConfig();
		try {
			// Это читаем только для регистратора
			if (isRegistrator) {
				String names[] = new String[]{"", "", "", "", "", ""};
				for (int j = 1; j <= 6; j++) {
					if (!listener.publishProgress("Опрос имени датчика " + j))
						throw new Exception("cancel");
					output.write(getConfigCommand.genRequest(getDevPSW(context, current_dev), CommandGetConfig.CONFIG_SENSOR1_NAME_ID + j - 1));
					output.flush();
					byte[] answer = readBytes(input, 7, 5000);
					if (!new String(answer, Charset.forName("CP1251")).startsWith("$RL_OK"))
						throw new Exception("readPrintConfig CONFIG_SENSOR" + j + "_NAME_ID read error! " + new String(answer, Charset.forName("CP1251")));
					String s = readLine(input, 5000).replace("\0", "");
					names[j - 1] = s;
					DbOpenHelper.getInstance(context).getDb().execSQL("UPDATE devinfo SET sensor_name" + j + "=? WHERE sn=?", new String[]{s, sn});
				}
				try {
					if (!listener.publishProgress("Опрос конфигурации RS485"))
						throw new Exception("cancel");
					output.write(getConfigCommand.genRequest(getDevPSW(context, current_dev), CommandGetConfig.CONFIG_RS485_MODE_ID));
					output.flush();
					byte[] answer = readBytes(input, 7, 5000);
					if (!new String(answer, Charset.forName("CP1251")).startsWith("$RL_OK"))
						throw new Exception("readPrintConfig CONFIG_RS485_MODE_ID read error! " + new String(answer, Charset.forName("CP1251")));
					String s = readLine(input, 5000).replace("\0", "");
					if (s.equals("1")) {
						for (int i = 2; i < 6; i++) {
							String name = "MAIRCOM " + (i - 1);
							names[i] = name;
							DbOpenHelper.getInstance(context).getDb().execSQL("UPDATE devinfo SET sensor_name" + (i + 1) + "=? WHERE sn=?", new String[]{name, sn});
						}
					} else {
						if (!listener.publishProgress("Опрос конфигурации RS232_2"))
							throw new Exception("cancel");
						output.write(getConfigCommand.genRequest(getDevPSW(context, current_dev), CommandGetConfig.CONFIG_RS232_2_MODE_ID));
						output.flush();
						answer = readBytes(input, 7, 5000);
						if (!new String(answer, Charset.forName("CP1251")).startsWith("$RL_OK"))
							throw new Exception("readPrintConfig CONFIG_RS232_2_MODE_ID read error! " + new String(answer, Charset.forName("CP1251")));
						s = readLine(input, 5000).replace("\0", "");
						if (s.equals("5"))
							for (int i = 2; i < 6; i++) {
								String name = "MAIRCOM " + (i - 1);
								names[i] = name;

								DbOpenHelper.getInstance(context).getDb().execSQL("UPDATE devinfo SET sensor_name" + (i + 1) + "=? WHERE sn=?", new String[]{name, sn});
							}
						else {
							if (!listener.publishProgress("Опрос конфигурации RS232_1"))
								throw new Exception("cancel");
							output.write(getConfigCommand.genRequest(getDevPSW(context, current_dev), CommandGetConfig.CONFIG_RS232_1_MODE_ID));
							output.flush();
							answer = readBytes(input, 7, 5000);
							if (!new String(answer, Charset.forName("CP1251")).startsWith("$RL_OK"))
								throw new Exception("readPrintConfig CONFIG_RS232_2_MODE_ID read error! " + new String(answer, Charset.forName("CP1251")));
							s = readLine(input, 5000).replace("\0", "");
							if (s.equals("3"))
								for (int i = 2; i < 6; i++) {
									String name = "MAIRCOM " + (i - 1);
									names[i] = name;
									DbOpenHelper.getInstance(context).getDb().execSQL("UPDATE devinfo SET sensor_name" + (i + 1) + "=? WHERE sn=?", new String[]{name, sn});
								}
						}
					}
				} catch (final Exception ignored) {
				}

				// Сохраняем в sensorNames только если мы прочитали всю конфигурацию.
				// Последние 4 канала под MAIRCOM меняются динамически
				try {
					if (sensorNames.length == 0)
						sensorNames = new String[]{"", "", "", "", "", ""};
					for (int i = 0; i < 6; i++)
						sensorNames[i] = names[i];
				} catch (final Exception e) {
					throw e;
				}
			}

			if (!listener.publishProgress("Опрос имени владельца"))
				throw new Exception("cancel");
			output.write(getConfigCommand.genRequest(getDevPSW(context, current_dev), CommandGetConfig.CONFIG_OWNER_NAME_ID));
			output.flush();
			byte[] answer = readBytes(input, 7, 5000);
			if (!new String(answer, Charset.forName("CP1251")).startsWith("$RL_OK"))
				throw new Exception("readPrintConfig CONFIG_OWNER_NAME_ID read error! " + new String(answer, Charset.forName("CP1251")));
			ownerName = readLine(input, 5000).replace("\0", "");
			DbOpenHelper.getInstance(context).getDb().execSQL("UPDATE devinfo SET owner_name=? WHERE sn=?", new String[]{ownerName, sn});
			listener.onReadingComplete(null);
		} catch (final Exception e) {
			sensorNames = new String[]{};
			ownerName = null;
			Log.e("ExchangeThread", String.format("readPrintConfig Крякнули с ошибкой " + e.getMessage()));
			listener.onReadingComplete(e);
			return;
		}
	}

	public final void resetDeviceState() {
		sensorNames = new String[]{};
		devtype = -1;
		byte[] tmp = ByteBuffer.allocate(4).putInt(1365).array();
		sensorInfo = new byte[2];
		sensorInfo[1] = tmp[2];
		sensorInfo[0] = tmp[3];
		metadata_ver = -1;
	}

	/**
	 * Спрашивает, можно ли управлять ХОУ (актуально только для Carrier Supra/Maxima и Vector)
	 * @param listener Класс, который сигнализирует о ходе чтения
	 * @param output   Поток, в который мы пишем команду
	 * @param input    Поток, из которого мы читаем
	 */
	public final void readAllowManage(ReadAllowManageListener listener, OutputStream output, InputStream input) {
		if (listener == null)
			return;
		if ((listener.getReftype() != ConfiguratorFragment.REFTYPE_CARRIER_SUPRA_MAXIMA) && (listener.getReftype() != ConfiguratorFragment.REFTYPE_CARRIER_VECTOR)) {
			allowManage = ManageStates.No;
			listener.onReadingComplete(null);
			return;
		}
		CommandGetConfig getConfigCommand = new CommandGetConfig();
		try {
			if (!listener.publishProgress("Опрос разрешения на управление ХОУ"))
				throw new Exception("cancel");
			output.write(getConfigCommand.genRequest(getDevPSW(context, current_dev), CommandGetConfig.CONFIG_ALLOW_MANAGE_ID));
			output.flush();
			byte[] answer = readBytes(input, 7, 5000);
			if (!new String(answer, Charset.forName("CP1251")).startsWith("$RL_OK"))
				throw new Exception("readAllowManage  read error! " + new String(answer, Charset.forName("CP1251")));
			String s = readLine(input, 5000).replace("\0", "");
			allowManage = s.equals("1") ? ManageStates.Yes : ManageStates.No;
			listener.onReadingComplete(null);
		} catch (final Exception e) {
			allowManage = ManageStates.Unknown;
			Log.e("ExchangeThread", String.format("readAllowManage Крякнули с ошибкой " + e.getMessage()));
			listener.onReadingComplete(e);
			return;
		}
	}

	/**
	 * Ждет появления в потоке одной из строк
	 * @param input Поток для чтения
	 * @param checkList Список ожидаемых строк
	 * @param timout Таймаут в мс
	 * @return Найденная строка из checkList
	 * @throws Exception Если не получили строку в течении timout мс.
	 */
	public final String waitForLine(InputStream input, String[] checkList, int timout) throws Exception {
		long currentTime = new Date().getTime();
		int i;
		String s = "";
		while ((new Date().getTime() - currentTime) <= timout) {
			if (input.available() == 0)
			{
				Thread.sleep(10);
				continue;
			}
			i = input.read();
			s += Character.toString((char) i);
			for (String sub: checkList)
				if (s.contains(sub))
					return sub;
		}
		throw new Exception("waitLineAlternative timeout");
	}

	public void reinit()
	{
		if (wialon != null) {
			wialon.stop();
			wialon = null;
		}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void OnCommandComplete(int commandID, int callBackID, String result, byte[] bytearray, CommandBase.States runType, Exception error) {
		if (callBackID == 56) {
			if (error != null)
			{
				if (ConfiguratorFragment.compareVersions(ver.split("\\."), new String[]{"5", "3", "8"}) >= 0)
				{
					sendBroadcast(context, ACTION_BTERROR, null, current_dev);
					closeStreams(socket);
					return;
				}
				finishWithLocalSettings();
				try {
					// Забиваем канал байтами 0xFF
					final byte[] tmp = new byte[200];
					for (int i = 0; i < tmp.length; i++) {
						tmp[i] = (byte) 0xFF;
					}
					if (output != null) {
						int i = 0;
						for (; i < 500; i++)
							output.write(tmp);
						output.flush();
					}
				} catch (Exception ignored) {

				}
				return;
			}

			is_settings_local = false;
			if (!result.equals("$RL_OK"))
				finishWithLocalSettings();
			else {
				try {
					if (ExchangeThread.this == DeviceActivity.taskMain) {
						Settings.holder.load(bytearray);
						// Если это локальные настройки, то читаем из локального кэша
						if (Settings.holder.isAllDeafault())
						{
							is_settings_local = true;
							Settings.readFromLocalCache();
						}
						if (((Integer) Settings.get("settings_where_hold")) == 0)
						{
							is_settings_local = true;
							Settings.readFromLocalCache();
						}
						Settings.loadToLocal();
					}
					// Не важно, локальные у нас настройки или нет - в базу записываем то, что получили
					final SQLiteStatement stmt = DbOpenHelper.getInstance(context).getDb().compileStatement("UPDATE devinfo SET mobile_settings=? WHERE sn=?");
					stmt.clearBindings();
					stmt.bindBlob(1, bytearray);
					stmt.bindString(2, sn);
					stmt.executeUpdateDelete();

				} catch (Exception e) {
					// При ошибке для нашей задачи переходим на локальные настройки
					if (ExchangeThread.this == DeviceActivity.taskMain) {
						is_settings_local = true;
						Settings.readFromLocalCache();
						try {
							Settings.loadToLocal();
						} catch (Exception ignored)
						{
						}
					}
				} finally {
					CommandProcessor.runCommand(current_dev, CommandProcessor.COMMAND_GET_CONFIG, 33, this, getDevPSW(context, current_dev), CommandGetConfig.CONFIG_SENSORS_INFO_ID);
				}
			}
		}

		if (callBackID == 33) {
			try {
				// Если успешно закончили, то сохраняем информацию по датчикам
				if (result.equals("$RL_OK")) {
					int sensor_info = 0x555;
					try {
						sensor_info = Integer.parseInt(new String(bytearray, Charset.forName("CP1251")));
					} catch (Exception ignored) {
					}
					// sensor_info конвертируем в массив и пишем
					byte[] tmp = ByteBuffer.allocate(4).putInt(sensor_info).array();
					sensorInfo = new byte[2];
					sensorInfo[1] = tmp[2];
					sensorInfo[0] = tmp[3];
					final SQLiteStatement stmt = DbOpenHelper.getInstance(context).getDb().compileStatement("UPDATE devinfo SET sensor_info=? WHERE sn=?");
					stmt.clearBindings();
					stmt.bindBlob(1, sensorInfo);
					stmt.bindString(2, sn);
					stmt.executeUpdateDelete();
				}
			} catch (Exception ignored) {
			} finally
			{
				if (pendingData != null) {
					sendBroadcast(context, ACTION_BTDATA, pendingData, current_dev);
					pendingData = null;
				}
				// Время надо сверять только для регистратора и версии 5.1.12 и выше
				if ((isRegistrator) && (ConfiguratorFragment.compareVersions(ver.split("\\."), new String[]{"5", "1", "12"}) >= 0)) {
					SntpClient client = new SntpClient();
					// Если время удалось получить, то проверяем
					if (client.requestTime("0.centos.pool.ntp.org", 500)) {
						// Берем время от устройства
						Log.d("ExchangeThread", "time_from_dev = " + time_from_dev);
						// Берем время от телефона
						long phoneTime = new Date().getTime();
						// Берем время от интернета
						Date ntpTime = new java.util.Date(client.getNtpTime());
						// Вычисляем разницу, если более 15 минут, то показываем предупреждение
						try {
							java.text.DateFormat sdf = Formatting.formatForHumanDate(TimeZone.getTimeZone("UTC"));
							Date deviceTime = sdf.parse(time_from_dev);
							if (Math.abs(deviceTime.getTime() - ntpTime.getTime() + (phoneTime - time_get_data.getTime())) >= (15 * 60000)) {
								((Activity)context).runOnUiThread(new Runnable() {   public void run() {
									if (getContext(ExchangeThread.this) instanceof DeviceActivity)
										Snackbar.make(((DeviceActivity) getContext(ExchangeThread.this)).pager, "Время регистратора существенно отличается от актуального!", Snackbar.LENGTH_SHORT).show();
								} });
							}
						}
						catch (Exception ignored)
						{
						}
					}
				}
			}
		}
	}

	public static Context getContext(ExchangeThread exchangeThread) {
		return exchangeThread.context;
	}

	/**
	 * Переходит на работу с локальными настройками и отсылает отложенные данные
	 */
	public final void finishWithLocalSettings()
	{
		is_params_allow_reading = false;
		is_settings_local = true;
		if (ExchangeThread.this == DeviceActivity.taskMain) {
			Settings.readFromLocalCache();
			try
			{
				Settings.loadToLocal();
			}
			catch (Exception ignored)
			{
			}
		}
		if (pendingData != null) {
			sendBroadcast(context, ACTION_BTDATA, pendingData, current_dev);
			pendingData = null;
		}
	}

	public static void sendBroadcast(Context context, String action, Bundle bundle, BluetoothDevice device) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(context.getPackageName());
		if (bundle != null)
			intent.putExtra("data", bundle);
		if (device != null)
			intent.putExtra("device", device);
		context.sendBroadcast(intent);
	}
}
