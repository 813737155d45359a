/*
 * Presents a fixed list of six tab fragments to the pager, showing only those whose isNeedToShow()
 * is true. Every pager query (item, count, title, position) walks the same list and counts only
 * the shown entries. The debug and metrology tabs start with setVisibility(false) and are switched
 * later through setIsNeedDebug and setIsNeedMetrology, which refresh the pager. The adapter also
 * forwards Bluetooth errors, incoming data, permission results and print-widget requests to the
 * fragments that handle them.
 */
package ru.synotor.mobile.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import ru.synotor.mobile.device.configurator.ConfiguratorFragment;
import ru.synotor.mobile.device.debug.DebugFragment;
import ru.synotor.mobile.device.metrologic.MetrologicFragment;
import ru.synotor.mobile.device.mobsettings.MobsettingsFragment;
import ru.synotor.mobile.device.params.ParamsFragment;
import ru.synotor.mobile.device.registrator.RegistaratorFragment;
import ru.synotor.mobile.utils.CustomFragment;

public class DevicePagerAdapter extends FragmentPagerAdapter {

    public final Context context;
    public final ParamsFragment paramsFragment;
    public final RegistaratorFragment registratorFragment;
    public final DebugFragment debugFragment;
    public final MetrologicFragment metrologicFragment;
    public final ConfiguratorFragment configuratorFragment;
    public final MobsettingsFragment mobsettingsFragment;
    /**
     * The list order is the tab order, and getItemId uses the index in this list, so reordering it
     * changes both the tab order and the page ids.
     */
    public ArrayList<CustomFragment> fragments;
    /**
     * These hold the last value applied by the setters. They start false to match the hidden debug
     * and metrology fragments, so an early call with false does nothing.
     */
    public boolean needDebug = false;
    public boolean needMetrology = false;

    public DevicePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        paramsFragment = new ParamsFragment();
        // Only the params fragment is given the context through init before use.
        paramsFragment.init(context);
        paramsFragment.setVisibility(true);
        registratorFragment = new RegistaratorFragment();
        registratorFragment.setVisibility(true);
        debugFragment = new DebugFragment();
        debugFragment.setVisibility(false);
        metrologicFragment = new MetrologicFragment();
        metrologicFragment.setVisibility(false);
        configuratorFragment = new ConfiguratorFragment();
        configuratorFragment.setVisibility(true);
        mobsettingsFragment = new MobsettingsFragment();
        mobsettingsFragment.setVisibility(true);

        // The list is filled in a different order from construction: params, registrator,
        // configurator, mobsettings, metrologic, debug.
        fragments = new ArrayList<>();
        fragments.add(paramsFragment);
        fragments.add(registratorFragment);
        fragments.add(configuratorFragment);
        fragments.add(mobsettingsFragment);
        fragments.add(metrologicFragment);
        fragments.add(debugFragment);
    }

    /**
     * Only the configurator receives the registrator flag; the registrator fragment just refreshes
     * its content.
     */
    public void setIsRegistrator(boolean registrator) {
        if (registratorFragment != null)
            registratorFragment.UpdateContent();
        if (configuratorFragment != null)
            configuratorFragment.setIsRegistrator(registrator);
    }

    /**
     * The mobsettings fragment is not among the fragments told about the error.
     */
    public void onBtError() {
        if (paramsFragment != null)
            paramsFragment.onBtError();
        if (registratorFragment != null)
            registratorFragment.onBtError();
        if (metrologicFragment != null)
            metrologicFragment.onBtError();
        if (debugFragment != null)
            debugFragment.onBtError();
        if (configuratorFragment != null)
            configuratorFragment.onBtError();
    }

    public void Update(BluetoothDevice device, String json) {
        paramsFragment.Update(device, json);
    }

    @Override
    public CustomFragment getItem(int position) {
        // Maps a pager position to the n-th shown fragment. If metrology is hidden and debug is
        // shown, positions 0 to 4 give params, registrator, configurator, mobsettings and debug,
        // so position 4 resolves to list index 5.
        int visiblePosition = -1;
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).isNeedToShow()) {
                visiblePosition++;
                if (visiblePosition == position)
                    return fragments.get(i);
            }
        }


        // Reached when the position is past the last shown fragment.
        return null;
    }

    // the id and the position follow the fragment, so a tab shown or hidden before it doesn't move another page into its place
    @Override
    public long getItemId(int position) {
        // Example: debug keeps id 5 whether or not metrology is shown. A position with no fragment
        // gives null, and indexOf(null) returns -1.
        return fragments.indexOf(getItem(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // After notifyDataSetChanged, a fragment that is no longer shown gets POSITION_NONE, so
        // the pager removes its page. A shown one gets its new visible position.
        for (int position = 0; position < getCount(); position++)
            if (getItem(position) == object)
                return position;
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).isNeedToShow()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the same position mapping as getItem. A position past the shown tabs gets an empty
        // title.
        int visiblePosition = -1;
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).isNeedToShow()) {
                visiblePosition++;
                if (visiblePosition == position)
                    return fragments.get(i).getTitle(context);
            }
        }

        return "";
    }

    public void onPageSelected(int position) {
        // There is no null check here, so the position must be below getCount().
        getItem(position).onPageSelected();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1001 goes to the registrator, and 3001 and 3002 go to the metrologic
        // fragment. Any other code is ignored.
        switch (requestCode) {
            case 1001:
                registratorFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3001:
                metrologicFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 3002:
                metrologicFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Only the params fragment is disposed here.
     */
    public void OnDispose() {
        paramsFragment.OnDispose();
    }

    public void onWidgetPrint(int widgetID) {
        if (registratorFragment != null)
            registratorFragment.onWidgetPrint(widgetID);
    }

    public int getCurPrintWidgetID() {
        if (registratorFragment == null)
            return -1;
        return registratorFragment.getCurPrintWidgetID();
    }

    public void resetCurPrintWidgetID() {
        if (registratorFragment != null)
            registratorFragment.resetCurPrintWidgetID();
    }

    public void setIsNeedDebug(boolean isNeed) {
        // Returning on an unchanged value avoids a needless notifyDataSetChanged and page rebuild.
        if (isNeed == needDebug)
            return;
        for (int i = 0; i < fragments.size(); i++) {
            // The fragment is found by type. needDebug changes only if such a fragment is in the
            // list.
            if (fragments.get(i) instanceof DebugFragment) {
                fragments.get(i).setVisibility(isNeed);
                needDebug = isNeed;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setIsNeedMetrology(boolean isNeed) {
        if (isNeed == needMetrology)
            return;
        for (int i = 0; i < fragments.size(); i++) {
            // As with debug: the flag is stored and the pager refreshed only when a
            // MetrologicFragment is found.
            if (fragments.get(i) instanceof MetrologicFragment) {
                fragments.get(i).setVisibility(isNeed);
                needMetrology = isNeed;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void changeSoundEnabled() {
        paramsFragment.changeSoundEnabled();
    }
}
