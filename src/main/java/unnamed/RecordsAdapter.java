/*
 * Parses a raw byte dump into head and basic records and shows each one as a list row.
 * parseRecords reads the buffer in 4096-byte blocks, looking in each for one 64-byte head followed
 * by 32-byte sub-records. It builds a new list apart and then swaps it into records on the UI
 * thread, where getCount, getItem and getView read it. getView picks one of three row layouts from
 * whether the record is corrupted and whether it is a head, and caches each row's views in a
 * ViewHolder.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import ru.synotor.mobile.R;
import ru.synotor.mobile.utils.Utils;
import ru.synotor.mobile.utils.regrecords.BasicRecord;
import ru.synotor.mobile.utils.regrecords.HeadRecord;
import ru.synotor.mobile.utils.regrecords.RegistratorRecord;

public class RecordsAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and, in parseRecords, cast to AppCompatActivity to reach the UI thread,
     * so that method needs an activity of that type; any other context throws ClassCastException
     * there, outside the catch.
     */
    public final Context context;
    /**
     * Public and final, so parseRecords replaces its contents in place with clear and addAll
     * instead of assigning a new list.
     */
    public final ArrayList<RegistratorRecord> records = new ArrayList<RegistratorRecord>();
    /**
     * Two-digit year and 24-hour clock, in the default locale and time zone; every timestamp in a
     * row is formatted with it.
     */
    public final SimpleDateFormat timeFormat;
    /**
     * Keeps at most one fraction digit and drops a zero one: 12.34 shows as 12.3 and 5.0 as 5.
     */
    public final DecimalFormat numberFormat;

    public RecordsAdapter(Context context) {
        this.context = context;
        timeFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        numberFormat = new DecimalFormat("0.#");
    }

    public void parseRecords(byte[] buffer) {
        // parsed apart, then shown in place of the old list on the UI thread that reads it
        final ArrayList<RegistratorRecord> parsed = new ArrayList<RegistratorRecord>();
        // any failure ends the parsing; what was read so far is still shown
        try {
            // bufferLength is the end address of the current block; it starts at 4096 and grows by
            // 4096 after each block, so block j ends at 4096 * (j + 1).
            int bufferLength = 0x1000;
            // Only whole blocks are read: a 10000-byte buffer gives 2 blocks ending at 8192, and
            // its last 1808 bytes are not parsed. A null buffer throws here and leaves the shown
            // list empty.
            int blocksCount = buffer.length / 0x1000;
            // A buffer shorter than one block is read as a single block ending at its own length,
            // e.g. 1000 bytes gives one block ending at 1000.
            if (blocksCount == 0) {
                bufferLength = buffer.length;
                blocksCount = 1;
            }
            // recordAddress carries over between blocks, so each block's head search starts where
            // the previous block's sub-records stopped.
            int recordAddress = 0;
            for (int j = 0; j < blocksCount; j++) {
                HeadRecord record = null;
                // Tries 64-byte slots until a HeadRecord constructs; a slot whose constructor
                // throws is skipped, and if none succeeds before the block end, record stays null
                // and the block adds nothing.
                do {
                    try {
                        // copyOfRange pads with zeros when the range runs past the buffer end, so
                        // a slot near the end is still 64 bytes; it throws only when the start
                        // lies past the end.
                        record = new HeadRecord(recordAddress, Arrays.copyOfRange(buffer, recordAddress, recordAddress + 64));
                    } catch (Exception ex) {
                        recordAddress += 64;
                        // In a do-while, continue jumps to the condition check, so the search goes
                        // on while record is still null.
                        continue;
                    }
                    recordAddress += 64;
                    // a corrupted head is kept as well, the item view marks it
                    try {
                        // If isCorrupted throws, a further 64 bytes are skipped, so sub-records
                        // start 128 bytes after this head instead of 64.
                        record.isCorrupted();
                    } catch (Exception ex) {
                        recordAddress += 64;
                    }
                } while (record == null && recordAddress < bufferLength);

                // The head is added before its sub-records, so the list keeps buffer order with
                // each head followed by the basic records read up to its block end.
                if (record != null) {
                    parsed.add(record);
                    // With a 1000-byte buffer and a head at 0, sub-record slots run from 64 to
                    // 992, 30 in all; the last one holds 8 bytes of data and 24 bytes of zero
                    // padding.
                    while (recordAddress < bufferLength) {
                        BasicRecord subRecord = null;
                        // Each 32-byte slot whose BasicRecord constructor throws is skipped; the
                        // search stops at the first one that builds or at the block end.
                        do {
                            try {
                                // Each sub-record is given the head it follows, along with its own
                                // address and bytes.
                                subRecord = new BasicRecord(recordAddress, record, Arrays.copyOfRange(buffer, recordAddress, recordAddress + 32));

                            } catch (Exception ex) {
                                subRecord = null;
                                recordAddress += 32;
                            }
                        } while (subRecord == null && recordAddress < bufferLength);

                        if (subRecord != null)
                            parsed.add(subRecord);
                        // Moves past the slot just read; this also runs after a search that found
                        // nothing, leaving the address 32 bytes past where that search stopped.
                        recordAddress += 32;
                    }
                }
                // Moves the end to the next block's end; that block's head search starts from
                // wherever recordAddress now is.
                bufferLength += 0x1000;
            }
        } catch (Exception ex) {
        }
        ((AppCompatActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Filling the same list object keeps getCount, getItem and getView reading one
                // list; notifyDataSetChanged then makes the list view redraw from it.
                records.clear();
                records.addAll(parsed);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        return records.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable: after parseRecords the same id
        // can belong to a different record.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the lookups below run once
        // per inflated row, not on every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with the parent for its layout params but not attached, as an adapter row
            // must be.
            convertView = inflater.inflate(R.layout.debug_item, viewGroup, false);

            holder = new ViewHolder();
            holder.corruptedLayout = (LinearLayout) convertView.findViewById(R.id.llCorrupted);
            holder.headLayout = (LinearLayout) convertView.findViewById(R.id.llHead);
            holder.basicLayout = (LinearLayout) convertView.findViewById(R.id.llBasic);

            holder.info = (TextView) convertView.findViewById(R.id.info);
            holder.sn = (TextView) convertView.findViewById(R.id.SN);
            holder.vrn = (TextView) convertView.findViewById(R.id.VRN);
            holder.ver = (TextView) convertView.findViewById(R.id.VER);
            holder.refType = (TextView) convertView.findViewById(R.id.REFTYPE);
            holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            holder.i1 = (TextView) convertView.findViewById(R.id.i1);
            holder.i2 = (TextView) convertView.findViewById(R.id.i2);
            holder.adc1 = (TextView) convertView.findViewById(R.id.adc1);
            holder.adc2 = (TextView) convertView.findViewById(R.id.adc2);
            holder.adc3 = (TextView) convertView.findViewById(R.id.adc3);
            holder.adc4 = (TextView) convertView.findViewById(R.id.adc4);
            holder.adc5 = (TextView) convertView.findViewById(R.id.adc5);
            holder.adc6 = (TextView) convertView.findViewById(R.id.adc6);
            holder.fValue = (TextView) convertView.findViewById(R.id.f);
            holder.connect = (TextView) convertView.findViewById(R.id.connect);
            holder.mt = (TextView) convertView.findViewById(R.id.mt);
            holder.mt2 = (TextView) convertView.findViewById(R.id.mt2);
            holder.mt3 = (TextView) convertView.findViewById(R.id.mt3);

            holder.rpm = (TextView) convertView.findViewById(R.id.rpm);
            holder.conf = (TextView) convertView.findViewById(R.id.conf);
            holder.conf2 = (TextView) convertView.findViewById(R.id.conf2);
            holder.conf3 = (TextView) convertView.findViewById(R.id.conf3);
            holder.batv = (TextView) convertView.findViewById(R.id.batv);
            holder.afzt = (TextView) convertView.findViewById(R.id.afzt);
            holder.alcnt = (TextView) convertView.findViewById(R.id.alcnt);
            holder.al1 = (TextView) convertView.findViewById(R.id.al1);
            holder.al2 = (TextView) convertView.findViewById(R.id.al2);
            holder.al3 = (TextView) convertView.findViewById(R.id.al3);

            holder.sp = (TextView) convertView.findViewById(R.id.sp);
            holder.sp2 = (TextView) convertView.findViewById(R.id.sp2);
            holder.sp3 = (TextView) convertView.findViewById(R.id.sp3);
            holder.dr = (TextView) convertView.findViewById(R.id.dr);
            holder.dr2 = (TextView) convertView.findViewById(R.id.dr2);
            holder.dr3 = (TextView) convertView.findViewById(R.id.dr3);
            holder.rpm = (TextView) convertView.findViewById(R.id.rpm);
            holder.conf = (TextView) convertView.findViewById(R.id.conf);
            holder.conf2 = (TextView) convertView.findViewById(R.id.conf2);
            holder.conf3 = (TextView) convertView.findViewById(R.id.conf3);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.state2 = (TextView) convertView.findViewById(R.id.state2);
            holder.state3 = (TextView) convertView.findViewById(R.id.state3);
            holder.batv = (TextView) convertView.findViewById(R.id.batv);
            holder.alcnt = (TextView) convertView.findViewById(R.id.alcnt);
            holder.al1 = (TextView) convertView.findViewById(R.id.al1);
            holder.al2 = (TextView) convertView.findViewById(R.id.al2);
            holder.al3 = (TextView) convertView.findViewById(R.id.al3);

            holder.tsNvalid = (TextView) convertView.findViewById(R.id.ts_nvalid);
            holder.adc1Nvalid = (TextView) convertView.findViewById(R.id.adc1_nvalid);
            holder.adc2Nvalid = (TextView) convertView.findViewById(R.id.adc2_nvalid);
            holder.adc3Nvalid = (TextView) convertView.findViewById(R.id.adc3_nvalid);
            holder.adc4Nvalid = (TextView) convertView.findViewById(R.id.adc4_nvalid);
            holder.adc5Nvalid = (TextView) convertView.findViewById(R.id.adc5_nvalid);
            holder.adc6Nvalid = (TextView) convertView.findViewById(R.id.adc6_nvalid);
            holder.fNvalid = (TextView) convertView.findViewById(R.id.f_nvalid);


            holder.checkTs = (TextView) convertView.findViewById(R.id.check_ts);
            holder.snTs = (TextView) convertView.findViewById(R.id.sn_ts);
            holder.vrnTs = (TextView) convertView.findViewById(R.id.vrn_ts);

            holder.verTs = (TextView) convertView.findViewById(R.id.ver_ts);
            holder.refTypeTs = (TextView) convertView.findViewById(R.id.reftype_ts);

            // The else branch reads this tag back, so every row this method returns carries its
            // holder.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RegistratorRecord record = records.get(i);

        // Every row shows its offset in decimal and hex plus its raw bytes in hex: offset 4160
        // shows as 4160 (1040) followed by the data.
        holder.info.setText(String.format("%d (%s): %s",record.getOffset(), Integer.toHexString(record.getOffset()),Utils.bytesToHex(record.getRawData())));

        // Each branch makes exactly one of the three layouts visible, which a recycled row needs
        // since it keeps the visibility set for its previous record. The corrupted check comes
        // first, so a corrupted head shows only the corrupted layout and the info line.
        if (record.isCorrupted()) {
            holder.headLayout.setVisibility(View.GONE);
            holder.basicLayout.setVisibility(View.GONE);
            holder.corruptedLayout.setVisibility(View.VISIBLE);
        } else {
            holder.corruptedLayout.setVisibility(View.GONE);
            if (record.isHead()) {
                holder.headLayout.setVisibility(View.VISIBLE);
                holder.basicLayout.setVisibility(View.GONE);
                // The cast relies on isHead being true only for HeadRecord objects; parseRecords
                // adds only HeadRecord and BasicRecord objects.
                HeadRecord head = (HeadRecord) record;
                holder.sn.setText(head.getSN());
                holder.vrn.setText(head.getVRN());
                holder.ver.setText(head.getVER());
                holder.refType.setText(String.valueOf(head.getREFTYPE()));

                // Each head field has its own timestamp, all shown with the same pattern.
                holder.checkTs.setText(timeFormat.format(head.getCHECK_TS()));
                holder.snTs.setText(timeFormat.format(head.getSN_TS()));
                holder.vrnTs.setText(timeFormat.format(head.getVRN_TS()));
                holder.verTs.setText(timeFormat.format(head.getVER_TS()));
                holder.refTypeTs.setText(timeFormat.format(head.getREFTYPE_TS()));
            } else {
                // Head fields keep whatever text a recycled row had, which is never seen since
                // headLayout is hidden; the head branch leaves basic fields the same way.
                holder.headLayout.setVisibility(View.GONE);
                holder.basicLayout.setVisibility(View.VISIBLE);
                BasicRecord basic = (BasicRecord) record;
                holder.timestamp.setText(timeFormat.format(basic.getTIMESTAMP()));

                holder.i1.setText(String.valueOf(basic.getI1()));
                holder.i2.setText(String.valueOf(basic.getI2()));

                // Measured values go through numberFormat and show at most one decimal; counters
                // and flags below use String.valueOf and show in full.
                holder.adc1.setText(numberFormat.format(basic.getADC1()));
                holder.adc2.setText(numberFormat.format(basic.getADC2()));
                holder.adc3.setText(numberFormat.format(basic.getADC3()));
                holder.adc4.setText(numberFormat.format(basic.getADC4()));
                holder.adc5.setText(numberFormat.format(basic.getADC5()));
                holder.adc6.setText(numberFormat.format(basic.getADC6()));
                holder.fValue.setText(numberFormat.format(basic.getF()));

                holder.connect.setText(String.valueOf(basic.getCONNECT()));
                holder.mt.setText(numberFormat.format(basic.getMT()));
                holder.mt2.setText(numberFormat.format(basic.getMT2()));
                holder.mt3.setText(numberFormat.format(basic.getMT3()));

                holder.sp.setText(numberFormat.format(basic.getSP()));
                holder.sp2.setText(numberFormat.format(basic.getSP2()));
                holder.sp3.setText(numberFormat.format(basic.getSP3()));
                holder.dr.setText(String.valueOf(basic.getDR()));
                holder.dr2.setText(String.valueOf(basic.getDR2()));
                holder.dr3.setText(String.valueOf(basic.getDR3()));


                holder.rpm.setText(String.valueOf(basic.getRPM()));

                holder.conf.setText(String.valueOf(basic.getCONF()));
                holder.conf2.setText(String.valueOf(basic.getCONF2()));
                holder.conf3.setText(String.valueOf(basic.getCONF3()));
                holder.state.setText(String.valueOf(basic.getSTATE()));
                holder.state2.setText(String.valueOf(basic.getSTATE2()));
                holder.state3.setText(String.valueOf(basic.getSTATE3()));
                holder.batv.setText(String.valueOf(basic.getBATV()));
                holder.afzt.setText(String.valueOf(basic.getAFZT()));
                holder.alcnt.setText(String.valueOf(basic.getALCNT()));
                holder.al1.setText(String.valueOf(basic.getAL1()));
                holder.al2.setText(String.valueOf(basic.getAL2()));
                holder.al3.setText(String.valueOf(basic.getAL3()));


                // The validity fields are shown as raw values, one per timestamp, ADC channel and
                // f.
                holder.tsNvalid.setText(String.valueOf(basic.getTS_NVALID()));
                holder.adc1Nvalid.setText(String.valueOf(basic.getADC1_NVALID()));
                holder.adc2Nvalid.setText(String.valueOf(basic.getADC2_NVALID()));
                holder.adc3Nvalid.setText(String.valueOf(basic.getADC3_NVALID()));
                holder.adc4Nvalid.setText(String.valueOf(basic.getADC4_NVALID()));
                holder.adc5Nvalid.setText(String.valueOf(basic.getADC5_NVALID()));
                holder.adc6Nvalid.setText(String.valueOf(basic.getADC6_NVALID()));
                holder.fNvalid.setText(String.valueOf(basic.getF_NVALID()));
            }
        }
        return convertView;
    }

    /**
     * Holds a row's child views, found once in getView and stored as the row's tag; being an inner
     * class, each instance keeps a reference to the adapter.
     */
    public class ViewHolder {
        public LinearLayout corruptedLayout;
        public LinearLayout headLayout;
        public LinearLayout basicLayout;

        public TextView info;// info

        public TextView sn;//head sn
        public TextView vrn;//head vrn
        public TextView ver;//head VER
        public TextView refType;//head REFTYPE

        public TextView timestamp;//basic timestamp
        public TextView i1;//basic i1
        public TextView i2;//basic i2
        public TextView adc1;//basic adc1
        public TextView adc2;//basic adc2
        public TextView adc3;//basic adc3
        public TextView adc4;//basic adc4
        public TextView adc5;//basic adc5
        public TextView adc6;//basic adc6
        public TextView fValue;//basic f
        public TextView connect;//basic CONNECT
        public TextView mt;//basic mt
        public TextView mt2;//basic mt2
        public TextView mt3;//basic mt3

        /**
         * Basic-record fields, filled only in the basic branch of getView like the group above.
         */
        public TextView rpm;
        public TextView conf;
        public TextView conf2;
        public TextView conf3;
        public TextView state;
        public TextView state2;
        public TextView state3;
        public TextView batv;
        public TextView afzt;
        public TextView alcnt;
        public TextView al1;
        public TextView al2;
        public TextView al3;
        public TextView tsNvalid;
        public TextView adc1Nvalid;
        public TextView adc2Nvalid;
        public TextView adc3Nvalid;
        public TextView adc4Nvalid;
        public TextView adc5Nvalid;
        public TextView adc6Nvalid;
        public TextView fNvalid;
        /**
         * Timestamps of the head fields, filled only for head rows.
         */
        public TextView checkTs;
        public TextView snTs;
        public TextView vrnTs;
        public TextView verTs;
        public TextView refTypeTs;
        /**
         * Basic-record values: the sp fields go through numberFormat, the dr fields through
         * String.valueOf.
         */
        public TextView sp;
        public TextView sp2;
        public TextView sp3;
        public TextView dr;
        public TextView dr2;
        public TextView dr3;
    }
}
