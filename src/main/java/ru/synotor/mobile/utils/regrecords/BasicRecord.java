/*
 * Decodes one 32-byte packed record into public measurement fields, computing them all once in the
 * constructor so the getters only return stored values. Values shared by the whole recording (SN,
 * VRN, VER, REFTYPE and their timestamps, plus CHECK_TS) are not stored here but read through from
 * the HeadRecord given at construction, so that header must be parsed before its records. A
 * checksum mismatch marks the record corrupted but does not stop decoding, so callers should check
 * isCorrupted before relying on the values.
 */
package ru.synotor.mobile.utils.regrecords;

import java.util.Arrays;
import java.util.Date;

import ru.synotor.mobile.utils.BitManipulations;
import ru.synotor.mobile.utils.Utils;

public class BasicRecord extends RegistratorRecord {
    /**
     * Decoded from the first 30 bits and never null after construction, since toDate always
     * returns a Date.
     */
    public Date timestamp;
    public boolean i1;
    public boolean i2;
    public double adc1;
    public double adc2;
    public double adc3;
    public double adc4;
    public double adc5;
    public double adc6;
    public double f;
    public boolean connect;
    public double mt;
    public double mt2;
    public double mt3;
    public double sp;
    public double sp2;
    public double sp3;
    public boolean dr;
    public boolean dr2;
    public boolean dr3;
    public int rpm;
    public int conf;
    public int conf2;
    public int conf3;
    public int state;
    public int state2;
    public int state3;
    public double batv;
    public double afzt;
    public int alcnt;
    public int al1;
    public int al2;
    public int al3;
    public boolean reboot;
    public boolean ts_nvalid;
    public boolean adc1_nvalid;
    public boolean adc2_nvalid;
    public boolean adc3_nvalid;
    public boolean adc4_nvalid;
    public boolean adc5_nvalid;
    public boolean adc6_nvalid;
    public boolean f_nvalid;

    //служебно-отладочная информация
    public int offset=0;
    /**
     * Own copy of the first 32 bytes of the input; getRawData hands out this same array, so
     * changes made by a caller show up here.
     */
    public byte[] rawData;
    /**
     * Set when the checksum over the 32 bytes is nonzero; the fields are still filled in.
     */
    public boolean corrupted;

    /**
     * Supplies the header-level getters; it is not null-checked here, so a null head makes those
     * getters and toString throw NullPointerException.
     */
    final public HeadRecord head;

    /**
     * offset is only stored and reported back through getOffset. raw may be longer than 32 bytes,
     * but every bit position requested below is under 256, that is, within the first 32 bytes. A
     * null raw throws NullPointerException at the length check.
     */
    public BasicRecord(int offset, HeadRecord head, byte[] raw) throws Exception{
        this.head = head;
        this.offset = offset;
        this.corrupted = false;

        // Shorter input ends construction with an exception, so no instance exists for it.
        if (raw.length < 32) {
            corrupted = true;
            throw new Exception("HEAD RECORD need 32 bytes at least");
        }

        rawData = Arrays.copyOfRange(raw, 0, 32);

        // A nonzero result flags the record but decoding continues; the check runs on a fresh copy
        // of the same 32 bytes kept in rawData.
        if (Utils.crc16(Arrays.copyOfRange(raw, 0, 32)) != 0)
            corrupted = true;

        // Fields are packed back to back as (start bit, bit count) pairs: the 30-bit timestamp at
        // bit 0 is followed by single-bit flags at 30 and 31, and each later start is the previous
        // start plus its width, as in 32 + 10 = 42 for the ADC fields.
        timestamp = toDate(BitManipulations.readIntFromBitArr(raw, 0, 30));

        i1 = BitManipulations.readIntFromBitArr(raw, 30, 1) > 0;
        i2 = BitManipulations.readIntFromBitArr(raw, 31, 1) > 0;

        // The validity flags sit near the end of the layout (bits 231 to 238) but are read first
        // because the ADC conversions below depend on them.
        ts_nvalid = BitManipulations.readIntFromBitArr(raw, 231, 1) > 0;
        adc1_nvalid = BitManipulations.readIntFromBitArr(raw, 232, 1) > 0;
        adc2_nvalid = BitManipulations.readIntFromBitArr(raw, 233, 1) > 0;
        adc3_nvalid = BitManipulations.readIntFromBitArr(raw, 234, 1) > 0;
        adc4_nvalid = BitManipulations.readIntFromBitArr(raw, 235, 1) > 0;
        adc5_nvalid = BitManipulations.readIntFromBitArr(raw, 236, 1) > 0;
        adc6_nvalid = BitManipulations.readIntFromBitArr(raw, 237, 1) > 0;
        f_nvalid = BitManipulations.readIntFromBitArr(raw, 238, 1) > 0;

        // With the NVALID flag set the raw count is kept unscaled; otherwise it becomes count/10 -
        // 30, so raw 523 gives 22.3 and raw 0 gives -30.0. The two cases are not on the same
        // scale, so the value must be read together with its flag.
        adc1 = adc1_nvalid ? (double)BitManipulations.readIntFromBitArr(raw, 32, 10) : (double)BitManipulations.readIntFromBitArr(raw, 32, 10)/10.0 - 30.0;
        adc2 = adc2_nvalid ? (double)BitManipulations.readIntFromBitArr(raw, 42, 10) : (double)BitManipulations.readIntFromBitArr(raw, 42, 10)/10.0 - 30.0;
        adc3 = adc3_nvalid ? (double)BitManipulations.readIntFromBitArr(raw, 52, 10) : (double)BitManipulations.readIntFromBitArr(raw, 52, 10)/10.0 - 30.0;
        adc4 = adc4_nvalid ? (double)BitManipulations.readIntFromBitArr(raw, 62, 10) : (double)BitManipulations.readIntFromBitArr(raw, 62, 10)/10.0 - 30.0;
        adc5 = adc5_nvalid ? (double)BitManipulations.readIntFromBitArr(raw, 72, 10) : (double)BitManipulations.readIntFromBitArr(raw, 72, 10)/10.0 - 30.0;
        adc6 = adc6_nvalid ? (double)BitManipulations.readIntFromBitArr(raw, 82, 10) : (double)BitManipulations.readIntFromBitArr(raw, 82, 10)/10.0 - 30.0;

        // f is the 7-bit count as is, with no scaling, whether or not f_nvalid is set.
        f = (double)BitManipulations.readIntFromBitArr(raw, 92, 7);

        connect = BitManipulations.readIntFromBitArr(raw, 99, 1) > 0;

        // The mt and sp groups have no validity flags and always use the count/10 - 30 scaling;
        // raw 300 gives 0.0.
        mt = (double)BitManipulations.readIntFromBitArr(raw, 100, 10)/10.0 - 30.0;
        mt2 = (double)BitManipulations.readIntFromBitArr(raw, 110, 10)/10.0 - 30.0;
        mt3 = (double)BitManipulations.readIntFromBitArr(raw, 120, 10)/10.0 - 30.0;

        sp = (double)BitManipulations.readIntFromBitArr(raw, 130, 10)/10.0 - 30.0;
        sp2 = (double)BitManipulations.readIntFromBitArr(raw, 140, 10)/10.0 - 30.0;
        sp3 = (double)BitManipulations.readIntFromBitArr(raw, 150, 10)/10.0 - 30.0;

        dr = BitManipulations.readIntFromBitArr(raw, 160, 1) > 0;
        dr2 = BitManipulations.readIntFromBitArr(raw, 161, 1) > 0;
        dr3 = BitManipulations.readIntFromBitArr(raw, 162, 1) > 0;

        // rpm, the conf fields and the state fields are 2-bit codes kept as plain integers.
        rpm = BitManipulations.readIntFromBitArr(raw, 163, 2);

        conf = BitManipulations.readIntFromBitArr(raw, 165, 2);
        conf2 = BitManipulations.readIntFromBitArr(raw, 167, 2);
        conf3 = BitManipulations.readIntFromBitArr(raw, 169, 2);

        state = BitManipulations.readIntFromBitArr(raw, 171, 2);
        state2 = BitManipulations.readIntFromBitArr(raw, 173, 2);
        state3 = BitManipulations.readIntFromBitArr(raw, 175, 2);

        // batv and afzt are scaled by one tenth with no offset, for example raw 125 gives 12.5.
        batv = (double)BitManipulations.readIntFromBitArr(raw, 177, 11)/10.0;

        afzt = (double)BitManipulations.readIntFromBitArr(raw, 188, 11)/10.0;

        // alcnt and al1 to al3 are 8-bit values; al3 ends at bit 231, exactly where the validity
        // flags begin.
        alcnt = BitManipulations.readIntFromBitArr(raw, 199, 8);

        al1 = BitManipulations.readIntFromBitArr(raw, 207, 8);
        al2 = BitManipulations.readIntFromBitArr(raw, 215, 8);
        al3 = BitManipulations.readIntFromBitArr(raw, 223, 8);

        // reboot is the last decoded bit (239); the remaining 16 bits of the 32 bytes are not read
        // as fields.
        reboot = BitManipulations.readIntFromBitArr(raw, 239, 1) > 0;
    }

    /**
     * Every measurement getter returns the value decoded in the constructor; none of them re-reads
     * rawData.
     */
    @Override
    public double getADC1() {
        return adc1;
    }

    @Override
    public boolean getADC1_NVALID() {
        return adc1_nvalid;
    }

    @Override
    public double getADC2() {
        return adc2;
    }

    @Override
    public boolean getADC2_NVALID() {
        return adc2_nvalid;
    }

    @Override
    public double getADC3() {
        return adc3;
    }

    @Override
    public boolean getADC3_NVALID() {
        return adc3_nvalid;
    }

    @Override
    public double getADC4() {
        return adc4;
    }

    @Override
    public boolean getADC4_NVALID() {
        return adc4_nvalid;
    }

    @Override
    public double getADC5() {
        return adc5;
    }

    @Override
    public boolean getADC5_NVALID() {
        return adc5_nvalid;
    }

    @Override
    public double getADC6() {
        return adc6;
    }

    @Override
    public boolean getADC6_NVALID() {
        return adc6_nvalid;
    }

    @Override
    public double getAFZT() {
        return afzt;
    }

    @Override
    public int getAL1() {
        return al1;
    }

    @Override
    public int getAL2() {
        return al2;
    }

    @Override
    public int getAL3() {
        return al3;
    }

    @Override
    public int getALCNT() {
        return alcnt;
    }

    @Override
    public double getBATV() {
        return batv;
    }

    /**
     * Header-level getters like this one delegate to head, so every record built with the same
     * HeadRecord reports the same header values.
     */
    @Override
    public Date getCHECK_TS() {
        return head.getCHECK_TS();
    }

    @Override
    public int getCONF() {
        return conf;
    }

    @Override
    public int getCONF2() {
        return conf2;
    }

    @Override
    public int getCONF3() {
        return conf3;
    }

    @Override
    public boolean getCONNECT() {
        return connect;
    }

    @Override
    public boolean getDR() {
        return dr;
    }

    @Override
    public boolean getDR2() {
        return dr2;
    }

    @Override
    public boolean getDR3() {
        return dr3;
    }

    @Override
    public double getF() {
        return f;
    }

    @Override
    public boolean getF_NVALID() {
        return f_nvalid;
    }

    @Override
    public boolean getI1() {
        return i1;
    }

    @Override
    public boolean getI2() {
        return i2;
    }

    @Override
    public double getMT() {
        return mt;
    }

    @Override
    public double getMT2() {
        return mt2;
    }

    @Override
    public double getMT3() {
        return this.mt3;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    @Override
    public int getREFTYPE() {
        return head.getREFTYPE();
    }

    @Override
    public Date getREFTYPE_TS() {
        return head.getREFTYPE_TS();
    }

    @Override
    public int getRPM() {
        return rpm;
    }

    @Override
    public byte[] getRawData()
    {
        return rawData;
    }

    @Override
    public String getSN() { return head.getSN(); }

    @Override
    public Date getSN_TS()
    {
        return head.getSN_TS();
    }

    @Override
    public double getSP()
    {
        return sp;
    }

    @Override
    public double getSP2()
    {
        return sp2;
    }

    @Override
    public double getSP3()
    {
        return sp3;
    }

    @Override
    public int getSTATE()
    {
        return state;
    }

    @Override
    public int getSTATE2()
    {
        return state2;
    }

    @Override
    public int getSTATE3()
    {
        return state3;
    }

    @Override
    public Date getTIMESTAMP()
    {
        return timestamp;
    }

    @Override
    public boolean getTS_NVALID()
    {
        return ts_nvalid;
    }

    @Override
    public String getVER() {
        return head.getVER();
    }

    @Override
    public Date getVER_TS() {
        return head.getVER_TS();
    }

    @Override
    public String getVRN() {
        return head.getVRN();
    }

    @Override
    public Date getVRN_TS() {
        return head.getVRN_TS();
    }

    @Override
    public boolean isCorrupted()
    {
        return corrupted;
    }

    /**
     * Lets callers tell the record kinds apart without instanceof; HeadRecord answers true.
     */
    @Override
    public boolean isHead()
    {
        return false;
    }

    /**
     * Builds a one-line dump of every decoded field plus the header values taken from head; it
     * calls toString on the timestamp and on the header dates.
     */
    @Override
    public String toString()
    {
        return ("BASIC RECORD: " +
                "Timstamp:" + getTIMESTAMP().toString() + "; " +
                "SN:" + getSN() + "; " +
                "VRN:" + getVRN() + "; " +
                "VER:" + getVER() + "; " +
                "REFTYPE:" + String.valueOf(getREFTYPE()) + "; " +
                "i1:" + String.valueOf(i1) + "; " +
                "i2:" + String.valueOf(i2) + "; " +
                "adc1:" + String.valueOf(adc1) + "; " +
                "adc2:" + String.valueOf(adc2) + "; " +
                "adc3:" + String.valueOf(adc3) + "; " +
                "adc4:" + String.valueOf(adc4) + "; " +
                "adc5:" + String.valueOf(adc5) + "; " +
                "adc6:" + String.valueOf(adc6) + "; " +
                "f:" + String.valueOf(f) + "; " +
                "connect :" + String.valueOf(connect) + "; " +
                "mt:" + String.valueOf(mt) + "; " +
                "mt2:" + String.valueOf(mt2) + "; " +
                "mt3:" + String.valueOf(mt3) + "; " +
                "sp:" + String.valueOf(sp) + "; " +
                "sp2:" + String.valueOf(sp2) + "; " +
                "sp3:" + String.valueOf(sp3) + "; " +
                "dr:" + String.valueOf(dr) + "; " +
                "dr2:" + String.valueOf(dr2) + "; " +
                "dr3:" + String.valueOf(dr3) + "; " +
                "rpm:" + String.valueOf(rpm) + "; " +
                "conf:" + String.valueOf(conf) + "; " +
                "conf2:" + String.valueOf(conf2) + "; " +
                "conf3:" + String.valueOf(conf3) + "; " +
                "state:" + String.valueOf(state) + "; " +
                "state2:" + String.valueOf(state2) + "; " +
                "state3:" + String.valueOf(state3) + "; " +
                "batv:" + String.valueOf(batv) + "; " +
                "afzt:" + String.valueOf(afzt) + "; " +
                "alcn:" + String.valueOf(alcnt) + "; " +
                "al1:" + String.valueOf(al1) + "; " +
                "al2: " + String.valueOf(al2) + "; " +
                "al3:" + String.valueOf(al3) + "; " +
                "reboot:" + String.valueOf(reboot) + "; " +
                "ts_nvalid:" + String.valueOf(ts_nvalid) + "; " +
                "adc1_nvalid:" + String.valueOf(adc1_nvalid) + "; " +
                "adc2_nvalid:" + String.valueOf(adc2_nvalid) + "; " +
                "adc3_nvalid:" + String.valueOf(adc3_nvalid) + "; " +
                "adc4_nvalid:" + String.valueOf(adc4_nvalid) + "; " +
                "adc5_nvalid:" + String.valueOf(adc5_nvalid) + "; " +
                "adc6_nvalid:" + String.valueOf(adc6_nvalid) + "; " +
                "f_nvalid:" + String.valueOf(f_nvalid) + "; " +
                "CHECK_TS:" + getCHECK_TS().toString() + "; " +
                "SN_TS:" + getSN_TS().toString() + "; " +
                "VRN_TS:" + getVRN_TS().toString() + "; " +
                "VER_TS:" + getVER_TS().toString() + "; " +
                "REFTYPE_TS:" + getREFTYPE_TS().toString() + "; " +
                "reboot:" + this.reboot);
    }

    /**
     * Exposes the reboot bit decoded at position 239; HeadRecord always answers false.
     */
    @Override
    public boolean wasReboot(){ return reboot; }

}
