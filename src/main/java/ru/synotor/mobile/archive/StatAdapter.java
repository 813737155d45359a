/*
 * Builds a fixed list of archive statistics for one registrator. Each row position is an index
 * into StatItem, and getIconName, getLabel, getValue and getSubtitle each switch on that constant.
 * The period and serial come from the host Activity's intent extras "from", "to" and "sn". The
 * record and sensor counts come from SQLite queries on the data table. getView inflates or reuses
 * a row through a ViewHolder and fills it from those four methods. The context must be an
 * Activity, because every intent read casts it to one.
 */
package ru.synotor.mobile.archive;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.view.IconicsImageView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.DbOpenHelper;
import ru.synotor.mobile.utils.Formatting;
import ru.synotor.mobile.utils.Utils;

/**
 * Rows come from StatItem rather than from the ArrayAdapter's own list, which nothing here fills.
 */
public class StatAdapter extends ArrayAdapter {


    /**
     * The -1 layout resource is never used, because getView inflates R.layout.stat_item itself.
     */
    public StatAdapter(Context context) {
        super(context, -1);
    }

    /**
     * The order of the constants is the row order: every position passed in below indexes
     * StatItem.values(), so reordering them reorders the rows, and a position of 4 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public enum StatItem {
        ITEM_PERIOD,
        ITEM_SN,
        ITEM_RECORDS,
        ITEM_SENSCOUNT,
    }

    /**
     * These are sentinel readings an adcN column can hold. getValue compares them with == against
     * the stored double, so only an exact 1.0 or 2.0 matches.
     */
    public static final double ERROR_CODE_MORE_MAXIMUM = 1.0;
    public static final double ERROR_CODE_LESS_MINIMUM = 2.0;


    /**
     * Only the period row has a second line, so every other row returns null, and getView reads
     * null as "hide the subtitle view".
     */
    public final String getSubtitle(int position) {
        StatItem si = StatItem.values()[position];
        switch (si) {
            case ITEM_PERIOD:
                Calendar fromCalendar = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
                Calendar toCalendar = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
                // A missing extra reads as 0, which formats as the epoch, since both calendars are
                // in UTC.
                fromCalendar.setTimeInMillis(((Activity) getContext()).getIntent().getLongExtra("from", 0));
                toCalendar.setTimeInMillis(((Activity) getContext()).getIntent().getLongExtra("to", 0));
                DateFormat sdf;
                sdf = Formatting.formatForLocDate();
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String result = sdf.format(fromCalendar.getTime())+" - ";
                // The start shows as a date alone and the end as a date-time with zone, both in
                // UTC. So from at 0 and to at 86400000 give a plain date for the start and a
                // timestamp one day later for the end.
                sdf = Formatting.formatForDateTimeWithZ(TimeZone.getTimeZone("GMT+0"));
                result += sdf.format(toCalendar.getTime());
                return result;

            default:
                return null;
        }
    }

    /**
     * These strings are handed to IconicsImageView.setIcon; the default branch only runs if a
     * constant has no case here.
     */
    public final String getIconName(int position) {
        StatItem si = StatItem.values()[position];
        switch(si) {
            case ITEM_PERIOD:
                return "cmd-calendar-clock";
            case ITEM_SN:
                return "cmd-tag-text-outline";
            case ITEM_RECORDS:
                return "cmd-database";
            case ITEM_SENSCOUNT:
                return "cmd-auto-fix";

            default:
                return "calendar-clock-cmd";
        }
    }

    /**
     * The labels are fixed Russian text; the default returns an empty string rather than null.
     */
    public final String getLabel(int position) {
        StatItem si = StatItem.values()[position];
        switch(si) {
            case ITEM_PERIOD:
                return "Архив записей за период:";
            case ITEM_SN:
                return "S/N Polarcell Registrator:";
            case ITEM_RECORDS:
                return "Количество записей:";
            case ITEM_SENSCOUNT:
                return "Подключенных датчиков:";

            default:
                return "";
        }
    }

    /**
     * Builds the main text of each row; the two count rows query the database every time the row
     * is bound.
     */
    public final String getValue(int position) {
        StatItem si = StatItem.values()[position];
        switch(si) {
            case ITEM_PERIOD:
                Date fromDate = new Date();
                fromDate.setTime(((Activity) getContext()).getIntent().getLongExtra("from", 0));
                Date toDate = new Date();
                toDate.setTime(((Activity) getContext()).getIntent().getLongExtra("to", 0));
                // Unlike getSubtitle, the start uses whatever zone formatForLocDate returns and
                // the end uses the device's default zone, so the two rows can show different times
                // for the same extras.
                String result = Formatting.formatForLocDate().format(fromDate)+" - ";
                result += (Formatting.formatForDateTimeWithZ(TimeZone.getDefault()).format(toDate));
                return result;
            case ITEM_SN:
                // Returns the raw "sn" extra, the same value both queries below filter on.
                return ((Activity) getContext()).getIntent().getStringExtra("sn");
            case ITEM_RECORDS:
                int count = 0;

                Cursor cursor;
                try {
                    final SQLiteDatabase db = DbOpenHelper.getInstance(getContext()).getDb();
                        // Counts only this serial's rows whose corrupted column holds the text
                        // 'false'. count(1) always yields exactly one row, so the read below
                        // always finds one.
                        cursor = db.rawQuery("SELECT count(1) FROM data" +
                                " WHERE sn=? AND corrupted = 'false'", new String[] {((Activity) getContext()).getIntent().getStringExtra("sn")});
                } catch (Exception e) {
                    // The try covers only opening the database and running the query; on failure a
                    // toast appears and the row shows an empty value.
                    Toast.makeText(getContext(), R.string.db_error, Toast.LENGTH_SHORT).show();
                    return "";
                }

                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
                return String.valueOf(count);

            case ITEM_SENSCOUNT:
                int sensorCount = 0;

                Cursor lastRecord;
                try {
                    final SQLiteDatabase db = DbOpenHelper.getInstance(getContext()).getDb();
                    // The inner select finds the newest ts for this serial that is flagged valid,
                    // not corrupted and below Utils.getTSLimit(). The outer select returns the
                    // non-corrupted rows at that ts, which is why sn is bound twice. With stored
                    // ts 100, 200 and 300 and a limit of 250, the row at 200 is read.
                    lastRecord = db.rawQuery(
                        "SELECT " +
                            "* " +
                            "FROM " +
                            "data " +
                            "WHERE " +
                                "sn=? AND " +
                                "ts=" +
                            "(" +
                                "SELECT " +
                                "max(ts) " +
                                "FROM " +
                                "data " +
                                "WHERE " +
                                "sn=? AND " +
                                "ts_nvalid" +
                                " = 'false' AND " +
                                "ts" + "<?" +
                                " AND " +
                                "corrupted" + " = 'false'" +
                            ")  " +
                            "AND corrupted = 'false'",
                        new String[] {
                                ((Activity) getContext()).getIntent().getStringExtra("sn"),
                                ((Activity) getContext()).getIntent().getStringExtra("sn"),
                                Utils.getTSLimit()
                        }
                    );
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.db_error, Toast.LENGTH_SHORT).show();
                    return "";
                }

                // With no qualifying record, the count stays 0; if several rows share that ts,
                // only the first is examined.
                if (!lastRecord.moveToNext()) {
                    lastRecord.close();
                    return String.valueOf(sensorCount);
                }
                // a sensor counts as connected when its value is valid or carries an out-of-range error code
                if (
                    !Boolean.parseBoolean(lastRecord.getString(lastRecord.getColumnIndex("adc1_nvalid")))
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc1")) == ERROR_CODE_LESS_MINIMUM
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc1")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    sensorCount++;
                }
                // Each block applies the same rule to the next channel, so the result ranges from
                // 0 to 6. Boolean.parseBoolean is true only for "true" in any case, so a null or
                // other flag text counts as valid. A flag of "true" with adc2 at 2.0 still counts,
                // but with 0.5 it does not.
                if (
                    !Boolean.parseBoolean(lastRecord.getString(lastRecord.getColumnIndex("adc2_nvalid")))
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc2")) == ERROR_CODE_LESS_MINIMUM
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc2")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    sensorCount++;
                }
                if (
                    !Boolean.parseBoolean(lastRecord.getString(lastRecord.getColumnIndex("adc3_nvalid")))
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc3")) == ERROR_CODE_LESS_MINIMUM
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc3")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    sensorCount++;
                }
                if (
                    !Boolean.parseBoolean(lastRecord.getString(lastRecord.getColumnIndex("adc4_nvalid")))
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc4")) == ERROR_CODE_LESS_MINIMUM
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc4")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    sensorCount++;
                }
                if (
                    !Boolean.parseBoolean(lastRecord.getString(lastRecord.getColumnIndex("adc5_nvalid")))
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc5")) == ERROR_CODE_LESS_MINIMUM
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc5")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    sensorCount++;
                }
                if (
                    !Boolean.parseBoolean(lastRecord.getString(lastRecord.getColumnIndex("adc6_nvalid")))
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc6")) == ERROR_CODE_LESS_MINIMUM
                    || lastRecord.getDouble(lastRecord.getColumnIndex("adc6")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    sensorCount++;
                }
                // The cursor is closed on both return paths, the empty one above and this one.
                lastRecord.close();
                return String.valueOf(sensorCount);

            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        // The count is fixed at the number of StatItem constants, so positions run from 0 to 3.
        return StatItem.values().length;
    }

    /**
     * Caches the four child views of a stat_item row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public class ViewHolder {
        public IconicsImageView img;
        public TextView valueAdd;
        public TextView value;
        public TextView name;
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        final ViewHolder holder;
        View rowView = convertView;

        // A row is inflated only when the list has none to recycle.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.stat_item, parent, false);

            holder = new ViewHolder();
            holder.img = rowView
                    .findViewById(R.id.img);
            holder.name = rowView
                    .findViewById(R.id.name);
            holder.value = rowView
                    .findViewById(R.id.value);
            holder.valueAdd = rowView
                    .findViewById(R.id.valueAdd);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Every bind calls all four lookup methods again, so the values are recomputed each time a
        // row scrolls into view.
        holder.img.setIcon(getIconName(position));
        holder.name.setText(getLabel(position));
        holder.value.setText(getValue(position));
        String subt = getSubtitle(position);
        // A recycled row may have been hidden for another position, so the visible branch must set
        // VISIBLE again and not just set the text.
        if (subt == null) {
            holder.valueAdd.setVisibility(View.GONE);
        } else {
            holder.valueAdd.setVisibility(View.VISIBLE);
            holder.valueAdd.setText(subt);
        }

        return rowView;
    }
}
