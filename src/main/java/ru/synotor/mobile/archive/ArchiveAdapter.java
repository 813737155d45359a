/*
 * Binds archive cursor rows to list items. Each row's serial is shown with an "S/N: " prefix. Its
 * "fr" and "t" columns are parsed with Formatting.formatForSqlDate() and shown as a range in the
 * default time zone, with "?" in place of any date that is missing or fails to parse. Views are
 * inflated on demand and their text views cached in a tag holder.
 */
package ru.synotor.mobile.archive;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.CustomFonts;
import ru.synotor.mobile.utils.Formatting;

/**
 * Formatter for sn archive item
 */
public class ArchiveAdapter extends CursorAdapter {

    public ArchiveAdapter(Context context, Cursor c) {
        // Flags 0 turns off auto-requery and content observers, so the list changes only when a
        // new cursor is supplied through setCursor.
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.archive_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Use a ViewHolder pattern to make this more efficient
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // A recycled view already carries its holder in the tag, so the view lookups happen only
        // the first time a view is bound.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view);
            viewHolder.sn = (TextView) view.findViewById(R.id.sn);
            viewHolder.period = (TextView) view.findViewById(R.id.period);
            view.setTag(viewHolder);
        }

        String sn = cursor.getString(cursor.getColumnIndex("sn"));
        viewHolder.sn.setText("S/N: " + sn);
        viewHolder.sn.setTypeface(CustomFonts.getTypefaseForText(context));

        Date from = null;
        Date to = null;
        // Parse failures, including a null column value, leave the date null. For example, an
        // unreadable "fr" with a valid "t" gives "? - " followed by the formatted end date.
        try {
            from = Formatting.formatForSqlDate().parse(cursor.getString(cursor.getColumnIndex("fr")));
        } catch (Exception e) {
        }
        try {
            to = Formatting.formatForSqlDate().parse(cursor.getString(cursor.getColumnIndex("t")));
        } catch (Exception e) {
        }

        String text = "";
        if (from == null) {
            text += "? - ";
        } else {
            text += Formatting.formatForDate(TimeZone.getDefault()).format(from) + " - ";
        }
        if (to == null) {
            text += "?";
        } else {
            text += Formatting.formatForDateWithZ(TimeZone.getDefault()).format(to);
        }
        viewHolder.period.setText(text);
        viewHolder.period.setTypeface(CustomFonts.getTypefaseForText(context));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sn;
        public TextView period;

        public ViewHolder(View v) {
            super(v);
            sn = (TextView) v.findViewById(R.id.sn);
            period = (TextView) v.findViewById(R.id.period);
        }
    }

    /**
     * changeCursor closes the previous cursor, so callers must not keep using it.
     */
    public void setCursor(Cursor c) {
        changeCursor(c);
    }

    public int getItemCount() {
        return getCount();
    }

}
