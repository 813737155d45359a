/*
 * Builds a registrator sector head and a basic record byte by byte, closing each with
 * Utils.crc16bytes, and checks that HeadRecord and BasicRecord decode their fields and flag a
 * damaged record as corrupted.
 */
package ru.synotor.mobile.utils.regrecords;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.Arrays;

import ru.synotor.mobile.utils.BitManipulations;
import ru.synotor.mobile.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A registrator memory sector: a 64-byte head, then 32-byte records, each closed by its CRC. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectorParseTest {

    /**
     * Record times are stored as seconds counted from this Unix second, not from 1970.
     */
    private static final long EPOCH_2015 = 1420070400L;

    /**
     * Head layout: serial in CP1251 at byte 0, VRN at byte 15, reftype at byte 40, and the CRC of
     * bytes 0 to 60 in bytes 61 and 62; byte 63 stays zero. A serial over 15 bytes runs into the
     * VRN.
     */
    static byte[] head(String sn, String vrn, int reftype) {
        byte[] raw = new byte[64];
        byte[] b = sn.getBytes(Charset.forName("CP1251"));
        System.arraycopy(b, 0, raw, 0, b.length);
        b = vrn.getBytes(Charset.forName("CP1251"));
        System.arraycopy(b, 0, raw, 15, b.length);
        raw[40] = (byte) reftype;
        byte[] crc = Utils.crc16bytes(Arrays.copyOfRange(raw, 0, 61));
        raw[61] = crc[0];
        raw[62] = crc[1];
        return raw;
    }

    static byte[] basic(long unixSecs, double mt) {
        byte[] raw = new byte[32];
        // Stores seconds since EPOCH_2015 in 30 bits; 1700000000 gives 279929600, well under the
        // 1073741823 limit of 30 bits.
        BitManipulations.writeIntToBitArr(raw, 0, 30, (int) (unixSecs - EPOCH_2015));
        // Temperature is stored in 10 bits as (mt + 30) * 10 rounded, so -18.5 gives 115, and
        // values from -30 to 72.3 fit.
        BitManipulations.writeIntToBitArr(raw, 100, 10, (int) Math.round((mt + 30) * 10));
        byte[] crc = Utils.crc16bytes(Arrays.copyOfRange(raw, 0, 30));
        raw[30] = crc[0];
        raw[31] = crc[1];
        return raw;
    }

    @Test
    public void headAndRecordsAreDecodedAndCheckedByCrc() throws Exception {
        HeadRecord head = new HeadRecord(0, head("1234567", "А123ВС77", 5));
        assertFalse(head.isCorrupted());
        assertEquals("1234567", head.getSN());
        assertEquals("А123ВС77", head.getVRN());
        assertEquals(5, head.getREFTYPE());

        long t = 1700000000L;
        // The offsets passed follow the layout: the head at 0 and 32-byte records from 64, so the
        // next record is at 96.
        BasicRecord rec = new BasicRecord(64, head, basic(t, -18.5));
        assertFalse(rec.isCorrupted());
        assertEquals(t * 1000, rec.getTIMESTAMP().getTime());
        assertEquals(-18.5, rec.getMT(), 0.01);

        byte[] damaged = basic(t, -18.5);
        // Flips one bit inside the CRC-covered bytes 0 to 29, so the stored CRC no longer matches.
        damaged[12] ^= 0x10;
        assertTrue(new BasicRecord(96, head, damaged).isCorrupted());
    }
}
