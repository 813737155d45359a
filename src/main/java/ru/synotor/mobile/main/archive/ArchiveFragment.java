/*
 * Shows one list row per sn value from the local "data" table, giving the earliest and latest
 * valid timestamp for each, and opens ArchiveActivity for the tapped row. onCreateView must run
 * before loadArchive, because loadArchive writes to the list and empty-label views it creates.
 * onShow and onResumeFragment guard that order. The permission callback loads the archive once
 * request 1 is granted.
 */
package ru.synotor.mobile.main.archive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ru.synotor.mobile.R;
import ru.synotor.mobile.archive.ArchiveActivity;
import ru.synotor.mobile.archive.ArchiveAdapter;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Utils;

public class ArchiveFragment extends Fragment {

    public ListView listView;
    public View rootView;
    public ArchiveAdapter adapter;
    public TextView emptyView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_archive, container, false);
        listView = rootView.findViewById(R.id.lv);
        emptyView = rootView.findViewById(R.id.textViewEmpty);
        emptyView.setText(R.string.no_archive);

        return rootView;
    }


    /**
     * Rebuilds the adapter from a fresh query on each call and swaps out the previous cursor, so
     * it can be called again to refresh the list.
     */
    public final void loadArchive() {
        emptyView.setText(getString(R.string.no_archive));

        SQLiteDatabase db = DbOpenHelper.getInstance(getActivity()).getDb();
        // Only rows with both flags equal to the string 'false' and ts below Utils.getTSLimit()
        // count. Each sn group yields fr (earliest ts) and t (latest ts), and sn is also aliased
        // as _id. Groups are sorted newest first by their earliest timestamp.
        Cursor cur = db.rawQuery("SELECT max(ts) AS t, min(ts) AS fr, sn, sn as _id, vrn, reftype " +
                "FROM data WHERE ts_nvalid = 'false' AND ts<? " +
                " AND corrupted = 'false' GROUP BY sn " +
                "ORDER BY  min(ts) DESC", new String[] {Utils.getTSLimit()});
            if (adapter != null) adapter.changeCursor(null); // closes the previous cursor
            adapter = new ArchiveAdapter(getActivity(), cur);
            // With no rows the list is hidden and no adapter is attached to it.
            if(adapter.getItemCount() > 0) {
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }

            // Reads the clicked row from the adapter's current cursor, so a later reload changes
            // what each position refers to.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Cursor cursor = adapter.getCursor();
                    cursor.moveToPosition(position);
                    Intent intent = new Intent(getActivity(), ArchiveActivity.class);
                    intent.putExtra("sn", cursor.getString(cursor.getColumnIndex("sn")));
                    intent.putExtra("vrn", cursor.getString(cursor.getColumnIndex("vrn")));
                    intent.putExtra("reftype", cursor.getInt(cursor.getColumnIndex("reftype")));
                    // If either date fails to parse, "from" and "to" are both left out and the
                    // activity still starts.
                    try {
                        intent.putExtra("from", Utils.getMillsFromDbDate(cursor.getString(cursor.getColumnIndex("fr"))));
                        intent.putExtra("to", Utils.getMillsFromDbDate(cursor.getString(cursor.getColumnIndex("t"))));
                    } catch (Exception e) {
                    }

                    startActivity(intent);

                }
            });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result is checked.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadArchive();
                } else {
                    emptyView.setText(R.string.for_access_to_archive_need_confirm);
                    Snackbar.make(rootView, R.string.work_with_db_blocked, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Reloads only if the archive was loaded before, since adapter is set solely by loadArchive.
     */
    public void onResumeFragment(Context context) {
        if(adapter != null) loadArchive();
    }

    /**
     * A null rootView means onCreateView has not run yet, so the views loadArchive uses are not
     * there.
     */
    public void onShow() {
        if(rootView == null) return;
        loadArchive();
    }
}
