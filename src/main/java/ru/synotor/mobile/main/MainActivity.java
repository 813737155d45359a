/*
 * Main screen that asks for the runtime permissions it needs, one at a time, and builds its
 * interface only once all of them are granted. Each granted startup request restarts the activity,
 * so onCreate checks the list again from the top. initUi then sets up the toolbar, the pager with
 * its tabs, the storage and database warnings and the cleanup task. Mode flags are kept as boolean
 * extras on the activity's own intent and read later by the settings menu item. Lifecycle,
 * Bluetooth and discovery events are forwarded to the pager adapter, which exists only after
 * initUi has run.
 */
package ru.synotor.mobile.main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.TimeZone;

import ru.synotor.mobile.R;
import ru.synotor.mobile.about.AboutActivity;
import ru.synotor.mobile.device.DeviceActivity;
import ru.synotor.mobile.device.debug.DebugFragment;
import ru.synotor.mobile.main.devlist.DeviceListFragment;
import ru.synotor.mobile.settings.LocalSettingsActivity;
import ru.synotor.mobile.settings.Settings;
import ru.synotor.mobile.utils.ClearGarbageTask;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.GPS;
import ru.synotor.mobile.utils.Log;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.bluetooth.ExchangeThread;

import unnamed.MainPagerAdapter;

/**
 * 
 * Main activity. Hosts the pager with device lists and tabs, checks permissions on start.
 *
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * Tag passed to Log.d in checkStorageSpace.
	 */
	private static String logTag = "MainActivity";
	/**
	 * From Android 12 (S) on, the Bluetooth scan and connect runtime permissions are needed as
	 * well as fine location; older versions ask only for fine location.
	 */
	String[] requiredPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} :
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
	/**
	 * Parallel to requiredPermissions: entry i is shown before permission i is requested, so both
	 * arrays must keep the same length and order.
	 */
	String[] permissionRationales = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{
			"Для подключения к FrostLink устройствам с новыми версиями Андроид требуется разрешение на получение доступа к местоположению пользователя",
			"Для обнаружения устройств FrostLink требуется разрешение на сканирование устройств Bluetooth",
			"Для подключения к устройствам FrostLink требуется разрешение на подключение Bluetooth"
	} : new String[]{"Для подключения к FrostLink устройствам с новыми версиями Андроид требуется разрешение на получение доступа к местоположению пользователя"};
	/**
	 * Set when onCreate starts a startup request; it makes onRequestPermissionsResult restart the
	 * activity instead of forwarding the result to the pager adapter.
	 */
	boolean permissionRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestFeature has to be called before any content is set, so it comes before
		// super.onCreate and before setContentView in initUi.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		super.onCreate(savedInstanceState);

		// The loop stops at the first missing permission. It shows that permission's rationale and
		// returns without building the UI. For example, on S with location granted but scan
		// missing, this pass asks for scan, the restart asks for connect, and the third instance
		// reaches initUi.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			for(int i = 0; i < requiredPermissions.length; i++) {
				final String permission = requiredPermissions[i];
				final String rationale = permissionRationales[i];
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					permissionRequested = true;
					new AlertDialog.Builder(this)
							.setTitle("Внимание")
							.setMessage(rationale)
							.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Request code 0 is not checked later; the permissionRequested
									// flag identifies the result instead.
									ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, 0);
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling the dialog closes the activity, because no UI has
									// been built yet.
									finish();
								}
							})
							.show();
					return;
				}
			}
		}

		// Reached only when every listed permission is already granted, or on versions below
		// JELLY_BEAN_MR2, where the check is skipped.
		initUi();
	}

	private void initUi() {
		Settings.init(this);
		setContentView(R.layout.activity_main);

		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Tapping the toolbar 5 times within 3 seconds between taps shows a password dialog for the debug section
		toolbar.setOnTouchListener(new View.OnTouchListener()
		{
			// Always returns false, so the toolbar still receives and handles its touches
			// normally.
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{

					// The very first tap starts the count at 1.
					if (lastTapTime == null)
					{
						tapCount = 1;
						lastTapTime = new Date();
						return false;
					}

					// if event date exists and between now and last
					// event is more then 3 seconds -> drop and start over
					Date now = new Date();
					// The gap is measured from the previous tap, not from the first, so taps at 0,
					// 2.5, 5, 7.5 and 10 seconds still reach five.
					if (now.getTime() - lastTapTime.getTime() > 3000)
					{
						tapCount = 1;
						lastTapTime = new Date();
						return false;
					}

					// everything is fine, actual tap - set lastTapTime to now
					// and rise tap count
					lastTapTime = new Date();
					tapCount++;

					// it's 5 taps -> show the password dialog
					if (tapCount >= 5)
					{
						// Resetting to 0 means the next dialog needs five more taps, whether the
						// next tap comes within 3 seconds or after a longer gap.
						tapCount = 0;

						showDebugPasswordDialog();
					}
				}
				return false;
			}
		});

		TextView asterisk = ((TextView) findViewById(R.id.asterisk));
		asterisk.setTypeface(CustomFonts.getTypefaseForAsterisk(this));
		TextView logo = (TextView) findViewById(R.id.logo);
		logo.setTypeface(CustomFonts.getTypefaseForLogo(this));

		// The adapter is created before the Bluetooth check, and the listener notifies it whenever
		// page index 1 is selected.
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					pagerAdapter.onSecondPageSelected();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Without a Bluetooth adapter the activity closes, and the rest of the setup is skipped.
		if (!checkBluetoothSupport()) {
			finish();
			return;
		}

		pagerAdapter.setup(this);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tl);
		tabLayout.setupWithViewPager(pager);
		// The low-space toast is shown before the database warning dialog.
		checkStorageSpace();

		checkDatabaseWarnings();

		// The cleanup runs through execute with its own progress dialog.
		new ClearGarbageTask(this, new ProgressDialog(this)).execute();

		// The stored setting turns on the same "wialonMode" extra that the password dialog can
		// set.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("settings_wialon_enable", false)) {
			getIntent().putExtra("wialonMode", true);
		}
	}

	private void checkDatabaseWarnings() {
		// warns about devices whose last valid, not corrupted data is older than the limit
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// From Android R on, the storage permission is not checked; on older versions the warning
		// is skipped silently unless that permission is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			String message = "";
			try
			{
				DbOpenHelper h = DbOpenHelper.getInstance(this);
				// For each sn, the query takes the latest ts among rows that are neither marked
				// invalid nor corrupted. A device is kept only if that time is below both
				// Utils.getTSLimit() and the current time minus a fixed offset. Results are
				// ordered newest first. Dates are compared as strings in the formatForSqlDate
				// format.
				Cursor c = h.getDb().rawQuery("SELECT max(ts) AS t,  sn,  sn as _id,  vrn FROM data WHERE ts_nvalid = 'false'    AND ts<? AND ts<?     AND corrupted = 'false' GROUP BY sn ORDER BY  max(ts) DESC", new String[] { Utils.getTSLimit(), Formatting.formatForSqlDate().format(new Date(new Date().getTime() - 6480000000L)) });

				int count = 0;
				// Each row appends a line "vrn (s/n: sn) - date", and a ";" is added before every
				// row except the first.
				String SNs = ""; // string "12345 - 01.01.2018; 5678 - 2.02.2018"
				String date = "";
				Date parsedDate;
				while (c.moveToNext())
				{
					count++;
					if (!SNs.equals(""))
						SNs += ";";
					parsedDate = Formatting.formatForSqlDate().parse(c.getString(c.getColumnIndex("t")));
					// The date shown to the user is the last data time plus a fixed offset.
					parsedDate = new Date(parsedDate.getTime() + 6912000000L);
					date = Formatting.formatForDate(TimeZone.getDefault()).format(parsedDate);
					SNs += c.getString(c.getColumnIndex("vrn")) + " (s/n: " + c.getString(c.getColumnIndex("sn")) + ")" + " - " + date + "\n";
				}

				// With one device the message carries only its date, which is the date from the
				// last loop pass; with more devices it carries the whole list. With none, no
				// dialog is shown.
				if (count == 1)
				{
					message = "В целях обеспечения непрерывности данных рекомендуется опросить устройство FrostLink* до " + date;
				} else if (count > 1)
				{
					message = "В целях обеспечения непрерывности данных рекомендуется опросить следующие устройства до указанных дат: " + SNs;
				}
				if (count > 0) {
					new AlertDialog.Builder(this)
							.setTitle("Предупреждение:")
							.setMessage(message)
							.setPositiveButton("ОК", null)
							.show();
				}
			}
			catch(Exception ex)
			{
				// Any failure, from the query or from date parsing, ends with a short
				// database-error toast and no dialog.
				Toast.makeText(this, R.string.db_error, Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	private void checkStorageSpace()
	{
		// Free space in the data directory is measured in megabytes, and anything under 100
		// triggers the toast.
		float avail = Utils.getMegabytesAvailable(Environment.getDataDirectory());
		Log.d(logTag, String.format("Space avaliable %f mb", avail));
		if (avail < 100)
		{
			String message = "Для работы с архивом данных рекомендуется не менее 100 Мб свободного пространства в памяти";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Check is Bluetooth supported by this device. If not - show a message and return false.
	 */
	private boolean checkBluetoothSupport()
	{
		// getDefaultAdapter returns null when the device has no Bluetooth hardware.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (adapter == null)
		{
			Toast.makeText(this, R.string.bt_not_support, Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	private void showDebugPasswordDialog()
	{
		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editText.setHint("Пароль");
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Режим отладки").setView(editText)
				.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The four checks are independent, and the entered text is compared with
						// fixed strings. The first two raise pageCount to 3 and call
						// notifyDataSetChanged so the pager shows a third page. Each match sets a
						// boolean extra on the activity's intent, and text that matches none
						// changes nothing.
						if (editText.getText().toString().equals("<DEBUG_PASSWORD>"))
						{
							pagerAdapter.pageCount = 3;
							pagerAdapter.notifyDataSetChanged();
							getIntent().putExtra("debugMode", true);
							Toast.makeText(MainActivity.this, "Дебаг режим активирован", Toast.LENGTH_SHORT).show();
						}
						if (editText.getText().toString().equals("<PARTNER_DEBUG_PASSWORD>"))
						{
							pagerAdapter.pageCount = 3;
							pagerAdapter.notifyDataSetChanged();
							getIntent().putExtra("quartaMode", true);
							Toast.makeText(MainActivity.this, "Дебаг режим активирован", Toast.LENGTH_SHORT).show();
						}
						if (editText.getText().toString().equals("<CONTROL_PASSWORD>"))
						{
							getIntent().putExtra("controlMode", true);
							Toast.makeText(MainActivity.this, "Режим управления активирован", Toast.LENGTH_SHORT).show();
						}
						if (editText.getText().toString().equals("<WIALON_PASSWORD>"))
						{
							getIntent().putExtra("wialonMode", true);
							Toast.makeText(MainActivity.this, "Режим работы с wialon активирован", Toast.LENGTH_SHORT).show();
						}
					}
				}).create();
		dlg.show();
	}

	/**
	 * Requests enabling Bluetooth if it is disabled, otherwise updates the pager.
	 */
	public void needUpdate()
	{
        boolean enabled = DeviceListFragment.checkBtEnable();

        if (!enabled)
		{
			if (pagerAdapter != null) {
				// When Bluetooth is off, the adapter is told that discovery has finished before
				// the system enable dialog opens. Because the request code is negative, no result
				// comes back through onActivityResult.
				pagerAdapter.onDiscoveryFinished();
			}

			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, -1);
		} else {
			if (pagerAdapter != null) {
				pagerAdapter.update();
			}
		}
	}

	//region Menu
	/**
	 * Show menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Menu item selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Actions clicks in ActionBar will be processed here.
		switch (item.getItemId())
		{
			case R.id.action_settings:
				Intent intent = new Intent(MainActivity.this, LocalSettingsActivity.class);
				// The settings screen gets wialonMode as true if any of the three mode extras is
				// set; the non-short-circuit | evaluates all three.
				intent.putExtra("wialonMode", getIntent().getBooleanExtra("wialonMode", false) | getIntent().getBooleanExtra("debugMode", false) | getIntent().getBooleanExtra("quartaMode", false));
				startActivity(intent);
				break;
			case R.id.action_about:
				startActivity(new Intent(MainActivity.this, AboutActivity.class));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	// endregion

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

        // Only the database-selection result is handled, and only when it is RESULT_OK.
        if (requestCode == DebugFragment.REQUEST_DB_SELECT)
		{
			if (resultCode == RESULT_OK)
			{
                DebugFragment.onDbSelect(this, data);
			}
		}
	}

	/**
	 * Called when bluetooth device discovery starts.
	 */
	public void onDscoveryStarted()
	{
		// The null check covers calls made while permission dialogs are pending or after a failed
		// Bluetooth check, when initUi has not created the adapter.
		if (pagerAdapter != null)
			pagerAdapter.onDiscoveryStarted();
	}

	/**
	 * Called when bluetooth device discovery finished.
	 */
	public void onDscoveryFinished()
	{
		if (pagerAdapter != null)
			pagerAdapter.onDiscoveryFinished();
	}

	public void onBtEnabled()
	{
		// There is no null check here, so this relies on initUi having created the adapter.
		pagerAdapter.onBtEnabled();
	}

	public void onBtDisabled()
	{
		pagerAdapter.onBtDisabled();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (pagerAdapter != null)
			pagerAdapter.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (pagerAdapter != null)
		{
			pagerAdapter.onResume();
		}

		// The static DeviceActivity tasks are reinitialised every time this screen resumes.
		if (DeviceActivity.taskMain != null)
		{
			DeviceActivity.taskMain.reinit();
		}

		if (DeviceActivity.taskSecond != null) {
			DeviceActivity.taskSecond.reinit();
		}

		// GPS tracking is stopped whenever the main screen comes back to the foreground.
		GPS.stopTracking();

		String message = getIntent().getStringExtra("message");
		if (message != null)
		{
			// The extra is removed before the dialog is shown, so the message appears only on one
			// resume.
			getIntent().removeExtra("message");

			new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.warning).setMessage(message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).show();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The widgets are updated with null before the activity is torn down.
		ExchangeThread.UpdateWidgets(getApplicationContext(), null);

		super.onDestroy();
	}

	/**
	 * Together with tapCount, this holds the toolbar tap-counter state used by the touch listener.
	 */
	public Date lastTapTime;

	private MainPagerAdapter pagerAdapter;
	private ViewPager pager;
	private int tapCount;

	/**
	 * Restarts the activity after the startup permission request, otherwise passes the result to the pager adapter.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
	{
		// Each startup request covers one permission, so only the first result is examined.
		// Granting it starts a fresh instance, whose onCreate checks the remaining permissions;
		// refusing it closes the activity.
		if (permissionRequested) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				finish();
			}
			return;
		}
		// Any other permission result, not started by onCreate, goes to the pager adapter.
		pagerAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
