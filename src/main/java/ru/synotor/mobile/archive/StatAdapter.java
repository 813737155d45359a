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

public class StatAdapter extends ArrayAdapter {


    public StatAdapter(Context context) {
        super(context, -1);
    }

    public enum StatItem {
        ITEM_PERIOD,
        ITEM_SN,
        ITEM_RECORDS,
        ITEM_SENSCOUNT,
    }

    public static final double ERROR_CODE_MORE_MAXIMUM = 1.0;
    public static final double ERROR_CODE_LESS_MINIMUM = 2.0;


    public final String getSubtitle(int position) {
        StatItem si = StatItem.values()[position];
        switch (si) {
            case ITEM_PERIOD:
                Calendar cl1 = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
                Calendar cl2 = Calendar.getInstance (TimeZone.getTimeZone ("UTC"));
                cl1.setTimeInMillis(((Activity) getContext()).getIntent().getLongExtra("from", 0));
                cl2.setTimeInMillis(((Activity) getContext()).getIntent().getLongExtra("to", 0));
                DateFormat sdf;
                sdf = Formatting.formatForLocDate();
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String result = sdf.format(cl1.getTime())+" - ";
                sdf = Formatting.formatForDateTimeWithZ(TimeZone.getTimeZone("GMT+0"));
                result += sdf.format(cl2.getTime());
                return result;

            default:
                return null;
        }
    }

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

    public final String getValue(int position) {
        StatItem si = StatItem.values()[position];
        switch(si) {
            case ITEM_PERIOD:
                Date dc1 = new Date();
                dc1.setTime(((Activity) getContext()).getIntent().getLongExtra("from", 0));
                Date dc2 = new Date();
                dc2.setTime(((Activity) getContext()).getIntent().getLongExtra("to", 0));
                String result = Formatting.formatForLocDate().format(dc1)+" - ";
                result += (Formatting.formatForDateTimeWithZ(TimeZone.getDefault()).format(dc2));
                return result;
            case ITEM_SN:
                return ((Activity) getContext()).getIntent().getStringExtra("sn");
            case ITEM_RECORDS:
                int count = 0;

                Cursor cursor;
                try {
                    final SQLiteDatabase db = DbOpenHelper.getInstance(getContext()).getDb();
                        cursor = db.rawQuery("SELECT count(1) FROM data" +
                                " WHERE sn=? AND corrupted = 'false'", new String[] {((Activity) getContext()).getIntent().getStringExtra("sn")});
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.db_error, Toast.LENGTH_SHORT).show();
                    return "";
                }

                cursor.moveToNext();
                count = cursor.getInt(0);
                cursor.close();
                return String.valueOf(count);

            case ITEM_SENSCOUNT:
                int scount = 0;

                Cursor cursor2;
                try {
                    final SQLiteDatabase db = DbOpenHelper.getInstance(getContext()).getDb();
                    cursor2 = db.rawQuery(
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

                if (!cursor2.moveToNext()) {
                    cursor2.close();
                    return String.valueOf(scount);
                }
                // a sensor counts as connected when its value is valid or carries an out-of-range error code
                if (
                    !Boolean.parseBoolean(cursor2.getString(cursor2.getColumnIndex("adc1_nvalid")))
                    || cursor2.getDouble(cursor2.getColumnIndex("adc1")) == ERROR_CODE_LESS_MINIMUM
                    || cursor2.getDouble(cursor2.getColumnIndex("adc1")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    scount++;
                }
                if (
                    !Boolean.parseBoolean(cursor2.getString(cursor2.getColumnIndex("adc2_nvalid")))
                    || cursor2.getDouble(cursor2.getColumnIndex("adc2")) == ERROR_CODE_LESS_MINIMUM
                    || cursor2.getDouble(cursor2.getColumnIndex("adc2")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    scount++;
                }
                if (
                    !Boolean.parseBoolean(cursor2.getString(cursor2.getColumnIndex("adc3_nvalid")))
                    || cursor2.getDouble(cursor2.getColumnIndex("adc3")) == ERROR_CODE_LESS_MINIMUM
                    || cursor2.getDouble(cursor2.getColumnIndex("adc3")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    scount++;
                }
                if (
                    !Boolean.parseBoolean(cursor2.getString(cursor2.getColumnIndex("adc4_nvalid")))
                    || cursor2.getDouble(cursor2.getColumnIndex("adc4")) == ERROR_CODE_LESS_MINIMUM
                    || cursor2.getDouble(cursor2.getColumnIndex("adc4")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    scount++;
                }
                if (
                    !Boolean.parseBoolean(cursor2.getString(cursor2.getColumnIndex("adc5_nvalid")))
                    || cursor2.getDouble(cursor2.getColumnIndex("adc5")) == ERROR_CODE_LESS_MINIMUM
                    || cursor2.getDouble(cursor2.getColumnIndex("adc5")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    scount++;
                }
                if (
                    !Boolean.parseBoolean(cursor2.getString(cursor2.getColumnIndex("adc6_nvalid")))
                    || cursor2.getDouble(cursor2.getColumnIndex("adc6")) == ERROR_CODE_LESS_MINIMUM
                    || cursor2.getDouble(cursor2.getColumnIndex("adc6")) == ERROR_CODE_MORE_MAXIMUM
                ) {
                    scount++;
                }
                cursor2.close();
                return String.valueOf(scount);

            default:
                return "";
        }
    }

    @Override
    public int getCount() {
        return StatItem.values().length;
    }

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

        holder.img.setIcon(getIconName(position));
        holder.name.setText(getLabel(position));
        holder.value.setText(getValue(position));
        String subt = getSubtitle(position);
        if (subt == null) {
            holder.valueAdd.setVisibility(View.GONE);
        } else {
            holder.valueAdd.setVisibility(View.VISIBLE);
            holder.valueAdd.setText(subt);
        }

        return rowView;
    }
}
