/*
 * Drives the main screen's pager: the device list and archive pages, plus a debug page when the
 * activity intent carries debugMode or quartaMode. The three fragments are created once in the
 * constructor and returned by getItem, so setup has to clear any fragments the FragmentManager
 * restored before the pager attaches its pages. The activity forwards Bluetooth discovery events,
 * pause and resume, and permission results through the adapter, and the discovery and Bluetooth
 * events reach the device list fragment. Selecting the archive page either asks for storage
 * permission, with the answer routed back to the archive fragment, or shows the archive at once.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import ru.synotor.mobile.R;
import ru.synotor.mobile.device.debug.DebugFragment;
import ru.synotor.mobile.main.MainActivity;
import ru.synotor.mobile.main.archive.ArchiveFragment;
import ru.synotor.mobile.main.devlist.DeviceListFragment;

/**
 * Страницы главного экрана: устройства, архив и, в режиме отладки, отладка
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    // запрос разрешения на запись для архива (обрабатывается в ArchiveFragment)
    public static final int REQUEST_ARCHIVE_STORAGE = 1;

    /**
     * Cast to Activity in the constructor and in onSecondPageSelected, so it has to be an
     * Activity.
     */
    public final Context context;
    /**
     * The same manager the base adapter uses; setup removes its restored fragments.
     */
    public final FragmentManager fm;
    public final DeviceListFragment deviceListFragment;
    public final ArchiveFragment archiveFragment;
    public final DebugFragment debugFragment;
    /**
     * 3 in debug or quarta mode, otherwise 2; getCount reports it, so position 2 exists only in
     * those modes.
     */
    public int pageCount;

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fm = fm;
        this.context = context;
        deviceListFragment = new DeviceListFragment();
        archiveFragment = new ArchiveFragment();
        debugFragment = new DebugFragment();
        // режим отладки хранится в интенте активности и переживает её пересоздание
        Activity activity = (Activity) context;
        pageCount = activity.getIntent().getBooleanExtra("debugMode", false) || activity.getIntent().getBooleanExtra("quartaMode", false) ? 3 : 2;
    }

    /**
     * Готовит страницы до создания их видов
     */
    public void setup(MainActivity activity) {
        // после пересоздания активности восстановленные страницы не прошли init: заменяем их своими
        FragmentTransaction transaction = fm.beginTransaction();
        // commitNow applies the removal synchronously, so the manager is already empty when the
        // pager next asks getItem for pages.
        for (Fragment f : fm.getFragments())
            transaction.remove(f);
        transaction.commitNow();

        // Runs after the cleanup, so the device list fragment the pager attaches is the one that
        // was initialised.
        deviceListFragment.init(activity);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return deviceListFragment;
            case 1:
                return archiveFragment;
            // Every position from 2 up maps to the debug page; it can only be reached when
            // pageCount is 3.
            default:
                return debugFragment;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.page_devices);
            case 1:
                return context.getString(R.string.page_archive);
            default:
                return debugFragment.getTitle(context);
        }
    }

    /**
     * Архив открыт: ниже Android 11 база данных требует разрешения на запись
     */
    public void onSecondPageSelected() {
        // Example: on API 29 without the grant, the request goes out with code 1 and onShow waits
        // for onRequestPermissionsResult; on API 30 or later onShow runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_ARCHIVE_STORAGE);
        } else {
            archiveFragment.onShow();
        }
    }

    // обновление по жесту: очищаем список и ищем устройства заново
    public void update() {
        // The flag is set first, so it is already in place whichever branch below restarts
        // discovery.
        deviceListFragment.discoveryPending = true;
        // The adapter is null until the list fragment has built its view; once it exists, the
        // visible list is emptied at once.
        if (deviceListFragment.adapter != null) {
            deviceListFragment.adapter.clear();
            deviceListFragment.adapter.notifyDataSetChanged();
        }
        // идущий поиск останавливаем: по его окончании DiscoveryReciever вызовет onBtEnabled и поиск начнётся снова
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
            deviceListFragment.stopDiscovery();
        else
            deviceListFragment.onBTon();
    }

    /**
     * This and the Bluetooth and pause callbacks below are passed unchanged to the device list
     * fragment.
     */
    public void onDiscoveryStarted() {
        deviceListFragment.onDiscoveryStarted();
    }

    public void onDiscoveryFinished() {
        deviceListFragment.onDiscoveryFinished();
    }

    public void onBtEnabled() {
        deviceListFragment.onBTon();
    }

    public void onBtDisabled() {
        deviceListFragment.onBToff();
    }

    public void onPause() {
        deviceListFragment.onPauseFragment();
    }

    // приемник поиска регистрируется на активности: DiscoveryReciever приводит контекст к MainActivity
    public void onResume() {
        deviceListFragment.onResumeFragment(context);
        archiveFragment.onResumeFragment(context);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 1 is passed on; results for any other request code are ignored here.
        if (requestCode == REQUEST_ARCHIVE_STORAGE)
            archiveFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
