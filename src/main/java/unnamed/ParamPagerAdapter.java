/*
 * Builds one detail page for each non-null device of the two given, keeping devices and fragments
 * as parallel lists so index i of each belongs together. instantiateItem swaps in whichever
 * fragment the pager actually attaches, and updateDevice matches by address to refresh the right
 * page.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.synotor.mobile.device.params.details.DetailFragment;

/**
 * Страницы подробностей параметра: по одной на каждое подключенное устройство
 */
public class ParamPagerAdapter extends FragmentPagerAdapter {

    public final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public final ArrayList<DetailFragment> fragments = new ArrayList<>();

    public ParamPagerAdapter(FragmentManager fm, Context context, BluetoothDevice dev1, BluetoothDevice dev2) {
        super(fm);
        // dev1 comes first; with dev1 null and dev2 set there is a single page, position 0, for
        // dev2.
        for (BluetoothDevice device : new BluetoothDevice[]{dev1, dev2}) {
            if (device != null) {
                devices.add(device);
                fragments.add(DetailFragment.newInstance(device));
            }
        }
    }

    // после пересоздания активности пейджер берет восстановленный фрагмент: обновлять надо его
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DetailFragment fragment = (DetailFragment) super.instantiateItem(container, position);
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public DetailFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Drops the first three characters of the device name.
        return devices.get(position).getName().substring(3);
    }

    /**
     * Пришли новые данные устройства: обновляем его страницу
     */
    public void updateDevice(BluetoothDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            // Matched by address, not by object identity; every entry with that address is
            // refreshed.
            if (devices.get(i).getAddress().equals(device.getAddress()))
                fragments.get(i).UpdateVal();
        }
    }
}
