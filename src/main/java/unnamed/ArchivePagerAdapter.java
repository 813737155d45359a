/*
 * Supplies a ViewPager with a single page, whose fragment shows the archive statistics as a
 * ListView built in code over a StatAdapter.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.synotor.mobile.R;
import ru.synotor.mobile.archive.ArchiveActivity;
import ru.synotor.mobile.archive.StatAdapter;

/**
 * Страницы экрана архива: статистика архива серийного номера
 */
public class ArchivePagerAdapter extends FragmentPagerAdapter {

    /**
     * Used only to look up the page title string.
     */
    public final ArchiveActivity activity;

    public ArchivePagerAdapter(FragmentManager fm, ArchiveActivity activity) {
        super(fm);
        this.activity = activity;
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment for the position is attached yet, so
     * each call builds a fresh StatFragment.
     */
    @Override
    public Fragment getItem(int position) {
        return new StatFragment();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(R.string.archive_stat);
    }

    // список StatAdapter: период, S/N, число записей, подключённые датчики
    public static class StatFragment extends Fragment {
        /**
         * The nested class is public and static so the framework can re-create it with its
         * no-argument constructor; its whole view is a bare ListView with no layout file.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = new ListView(getActivity());
            listView.setAdapter(new StatAdapter(getActivity()));
            return listView;
        }
    }
}
