/*
 * Common base for the two decoded record kinds: it fixes one getter set covering both header and
 * measurement values and supplies the shared date conversion. isHead tells the kinds apart, and
 * each subclass answers the getters that do not apply to it with placeholders.
 */
package ru.synotor.mobile.utils.regrecords;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class RegistratorRecord {
    // raw is seconds since 2015-01-01 00:00:00 UTC
    public Date toDate(int raw)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Adds 1420070400, the Unix time of that moment, and converts the sum to milliseconds; the
        // long literal keeps both the addition and the multiplication clear of int overflow. Raw
        // 86400 gives 2015-01-02 00:00:00 UTC, and the UTC calendar does not shift the instant.
        calendar.setTimeInMillis((raw + 1420070400L) * 1000L);
        return calendar.getTime();
    }

    public abstract String getSN();

    public abstract String getVRN();

    public abstract String getVER();

    public abstract int getREFTYPE();

    public abstract Date getCHECK_TS();

    public abstract Date getSN_TS();

    public abstract Date getVRN_TS();

    public abstract Date getVER_TS();

    public abstract Date getREFTYPE_TS();

    /**
     * True only for HeadRecord, which lets callers skip the placeholder measurement values.
     */
    public abstract boolean isHead();

    public abstract int getOffset();

    public abstract boolean isCorrupted();

    public abstract Date getTIMESTAMP();

    public abstract boolean getTS_NVALID();

    public abstract boolean getI1();

    public abstract boolean getI2();

    public abstract double getADC1();

    public abstract boolean getADC1_NVALID();

    public abstract double getADC2();

    public abstract boolean getADC2_NVALID();

    public abstract double getADC3();

    public abstract boolean getADC3_NVALID();

    public abstract double getADC4();

    public abstract boolean getADC4_NVALID();

    public abstract double getADC5();

    public abstract boolean getADC5_NVALID();

    public abstract double getADC6();

    public abstract boolean getADC6_NVALID();

    public abstract double getF();

    public abstract boolean getF_NVALID();

    public abstract boolean getCONNECT();

    public abstract double getMT();

    public abstract double getMT2();

    public abstract double getMT3();

    public abstract double getSP();

    public abstract double getSP2();

    public abstract double getSP3();

    public abstract boolean getDR();

    public abstract boolean getDR2();

    public abstract boolean getDR3();

    public abstract int getRPM();

    public abstract int getCONF();

    public abstract int getCONF2();

    public abstract int getCONF3();

    public abstract int getSTATE();

    public abstract int getSTATE2();

    public abstract int getSTATE3();

    public abstract double getBATV();

    public abstract double getAFZT();

    public abstract int getALCNT();

    public abstract int getAL1();

    public abstract int getAL2();

    public abstract int getAL3();

    /**
     * Reports the reboot flag of a measurement record; a header record answers false.
     */
    public abstract boolean wasReboot();

    public abstract byte[] getRawData();


}
