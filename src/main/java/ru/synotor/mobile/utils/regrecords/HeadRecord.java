/*
 * Decodes the 64-byte header block of a recording: three zero-terminated CP1251 text fields, a
 * 16-bit type code and five packed 30-bit timestamps. Parsing happens once in the constructor, and
 * BasicRecord instances then forward their header getters to the resulting object. The measurement
 * getters exist only to fill out the shared base type and return fixed placeholders. A checksum
 * mismatch marks the record corrupted without stopping decoding.
 */
package ru.synotor.mobile.utils.regrecords;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;

import ru.synotor.mobile.utils.BitManipulations;
import ru.synotor.mobile.utils.Utils;

public class HeadRecord extends RegistratorRecord {
    public String sn;
    public String vrn;
    public String ver;
    public int reftype;
    public Date checkTs;
    public Date snTs;
    public Date vrnTs;
    public Date verTs;
    public Date reftypeTs;

    //служебно-отладочная информация
    public int offset=0;
    /**
     * Own copy of the first 64 bytes; getRawData returns this same array.
     */
    public byte[] rawData;
    public boolean corrupted;

    /**
     * Input longer than 64 bytes is accepted, and every byte and bit position read below lies
     * within the first 64 bytes. A null raw throws NullPointerException at the length check.
     */
    public HeadRecord(int offset, byte[] raw) throws Exception {
        this.offset = offset;
        this.corrupted = false;

        if (raw.length < 64) {
            corrupted = true;
            throw new Exception("HEAD RECORD need 64 bytes at least");
        }

        rawData = Arrays.copyOfRange(raw, 0, 64);

        // A nonzero checksum result only sets corrupted; the text fields and dates are still
        // decoded.
        if (Utils.crc16(Arrays.copyOfRange(raw, 0, 63)) != 0) //data test
            corrupted = true;

        //заполняем поля на основе полученных
        Charset cp1251 = Charset.forName("CP1251");

        // Each text field has a fixed slot (bytes 0-14, 15-29 and 30-39) and ends at its first
        // zero byte or at the slot end; for example, bytes 'A', 'B', 0 in the first slot give
        // "AB".
        sn = new String(Arrays.copyOfRange(raw, 0, findZeroByte(raw, 0, 15)), cp1251);
        vrn = new String(Arrays.copyOfRange(raw, 15, findZeroByte(raw, 15, 30)), cp1251);
        ver = new String(Arrays.copyOfRange(raw, 30, findZeroByte(raw, 30, 40)), cp1251);

        // Unsigned little-endian 16-bit value from bytes 40 and 41; masking with 0xFF stops sign
        // extension, so bytes 0xFF and 0x00 give 255 rather than -1.
        reftype = (raw[40] & 0xFF) | ((raw[41] & 0xFF) << 8);
        // Bit 336 is byte 42, directly after the type code; the five 30-bit dates follow back to
        // back at bits 336, 366, 396, 426 and 456.
        checkTs = toDate(BitManipulations.readIntFromBitArr(raw, 336, 30));
        snTs = toDate(BitManipulations.readIntFromBitArr(raw, 366, 30));
        vrnTs = toDate(BitManipulations.readIntFromBitArr(raw, 396, 30));
        verTs = toDate(BitManipulations.readIntFromBitArr(raw, 426, 30));
        reftypeTs = toDate(BitManipulations.readIntFromBitArr(raw, 456, 30));
    }

    /**
     * Returns the index of the first zero byte in [start, interval_end), or interval_end if there
     * is none, so the result serves directly as the exclusive end for copyOfRange. When start
     * equals interval_end it returns that value, which yields an empty string.
     */
    public final int findZeroByte(byte[] raw, int start, int interval_end)
    {
        for (int i = start; i < interval_end; i++)
            if (raw[i] == 0)
                return i;
        return interval_end;
    }

    /**
     * Header blocks hold no measurements, so this and the other measurement getters return fixed
     * placeholders: -1 for numbers, true for NVALID flags, false for the other flags, and null
     * from getTIMESTAMP.
     */
    @Override
    public double getADC1() {
        return -1.;
    }

    @Override
    public boolean getADC1_NVALID() {
        return true;
    }

    @Override
    public double getADC2() {
        return -1.;
    }

    @Override
    public boolean getADC2_NVALID() {
        return true;
    }

    @Override
    public double getADC3() {
        return -1.;
    }

    @Override
    public boolean getADC3_NVALID() {
        return true;
    }

    @Override
    public double getADC4() {
        return -1.;
    }

    @Override
    public boolean getADC4_NVALID() {
        return true;
    }

    @Override
    public double getADC5() {
        return -1.;
    }

    @Override
    public boolean getADC5_NVALID() {
        return true;
    }

    @Override
    public double getADC6() {
        return -1.;
    }

    @Override
    public boolean getADC6_NVALID() {
        return true;
    }

    @Override
    public double getAFZT() {
        return -1.;
    }

    @Override
    public int getAL1() {
        return -1;
    }

    @Override
    public int getAL2() {
        return -1;
    }

    @Override
    public int getAL3() {
        return -1;
    }

    @Override
    public int getALCNT() {
        return -1;
    }

    @Override
    public double getBATV() {
        return -1.;
    }

    @Override
    public Date getCHECK_TS() {
        return checkTs;
    }

    @Override
    public int getCONF() {
        return -1;
    }

    @Override
    public int getCONF2() {
        return -1;
    }

    @Override
    public int getCONF3() {
        return -1;
    }

    @Override
    public boolean getCONNECT() {
        return false;
    }

    @Override
    public boolean getDR() {
        return false;
    }

    @Override
    public boolean getDR2() {
        return false;
    }

    @Override
    public boolean getDR3() {
        return false;
    }

    @Override
    public double getF() {
        return -1.;
    }

    @Override
    public boolean getF_NVALID() {
        return true;
    }

    @Override
    public boolean getI1() {
        return false;
    }

    @Override
    public boolean getI2() {
        return false;
    }

    @Override
    public double getMT() {
        return -1.;
    }

    @Override
    public double getMT2() {
        return -1.;
    }

    @Override
    public double getMT3() {
        return -1.;
    }

    @Override
    public int getOffset() {
        return this.offset;
    }

    @Override
    public int getREFTYPE() {
        return this.reftype;
    }

    @Override
    public Date getREFTYPE_TS() {
        return reftypeTs;
    }

    @Override
    public int getRPM() {
        return -1;
    }

    @Override
    public byte[] getRawData()
    {
        return rawData;
    }

    @Override
    public String getSN() {
        return this.sn;
    }

    @Override
    public Date getSN_TS()
    {
        return this.snTs;
    }

    @Override
    public double getSP()
    {
        return -1.;
    }

    @Override
    public double getSP2()
    {
        return -1.;
    }

    @Override
    public double getSP3()
    {
        return -1.;
    }

    @Override
    public int getSTATE()
    {
        return -1;
    }

    @Override
    public int getSTATE2()
    {
        return -1;
    }

    @Override
    public int getSTATE3()
    {
        return -1;
    }

    /**
     * Null, unlike every other date here, so code that formats timestamps has to handle null or
     * check isHead first.
     */
    @Override
    public Date getTIMESTAMP()
    {
        return null;
    }

    @Override
    public boolean getTS_NVALID()
    {
        return true;
    }

    @Override
    public String getVER() {
        return this.ver;
    }

    @Override
    public Date getVER_TS() {
        return this.verTs;
    }

    @Override
    public String getVRN() {
        return this.vrn;
    }

    @Override
    public Date getVRN_TS() {
        return this.vrnTs;
    }

    @Override
    public boolean isCorrupted()
    {
        return this.corrupted;
    }

    @Override
    public boolean isHead()
    {
        return true;
    }

    /**
     * Prints the header fields; every date here comes from toDate and so is never null.
     */
    @Override
    public String toString()
    {
        return ("HEAD RECORD: " +
                "SN:" + sn + "; " +
                "VRN:" + vrn + "; " +
                "VER:" + ver + "; " +
                "REFTYPE:" + String.valueOf(reftype) + "; " +
                        "CHECK_TS:" + getCHECK_TS().toString() + "; " +
                        "SN_TS:" + getSN_TS().toString() + "; " +
                        "VRN_TS:" + getVRN_TS().toString() + "; " +
                        "VER_TS:" + getVER_TS().toString() + "; " +
                        "REFTYPE_TS:" + getREFTYPE_TS().toString());
    }

    @Override
    public boolean wasReboot() { return false; }
}
