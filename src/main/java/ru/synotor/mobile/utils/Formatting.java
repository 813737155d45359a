/*
 * Static factories for the number and date formatters used across the app, plus helpers that round
 * doubles and parse numbers from strings. Every factory builds and returns a new DecimalFormat or
 * SimpleDateFormat, so callers never share one mutable formatter. Most take their pattern and
 * symbols from the default locale, while the wire and SQL number variants force '.' as the decimal
 * separator. The date factories differ only in pattern and time zone.
 */
package ru.synotor.mobile.utils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Класс нотаций и форматирования
 */

public class Formatting {

    /**
     * Always prints exactly three fraction digits with '.' as the decimal separator, e.g. 1.5
     * becomes "1.500"; the grouping separator still comes from the default locale.
     */
    public static NumberFormat formatForWireLen() {
        NumberFormat formatter = new DecimalFormat();
        ((DecimalFormat) formatter).setMaximumFractionDigits(3);
        ((DecimalFormat) formatter).setMinimumFractionDigits(3);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        ((DecimalFormat) formatter).setDecimalFormatSymbols(otherSymbols);

        return formatter;
    }

    /**
     * Configured the same way as formatForWireLen.
     */
    public static NumberFormat formatForWireS() {
        NumberFormat formatter = new DecimalFormat();
        ((DecimalFormat) formatter).setMaximumFractionDigits(3);
        ((DecimalFormat) formatter).setMinimumFractionDigits(3);

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        ((DecimalFormat) formatter).setDecimalFormatSymbols(otherSymbols);

        return formatter;
    }

    /**
     * Up to three fraction digits with none forced, so 2.5 prints as "2.5" and 2.0 as "2".
     */
    public static NumberFormat formatForAmount() {
        NumberFormat formatter = new DecimalFormat();
        ((DecimalFormat) formatter).setMaximumFractionDigits(3);
        return formatter;
    }

    /**
     * No fraction digits; DecimalFormat rounds half-even by default, so 2.5 prints as "2" and 3.5
     * as "4".
     */
    public static NumberFormat formatForInt() {
        NumberFormat formatter = new DecimalFormat();
        ((DecimalFormat) formatter).setMaximumFractionDigits(0);
        return formatter;
    }

    public static DateFormat formatForDateWithZ(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("dd.MM.yyyy z");
        formatter.setTimeZone(tz);
        return formatter;
    }

    public static DateFormat formatForDateTimeWithZ(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm z");
        formatter.setTimeZone(tz);
        return formatter;
    }

    public static DateFormat formatForDate(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("dd.MM.yyyy");
        formatter.setTimeZone(tz);
        return formatter;
    }

    public static DateFormat formatForDateTime(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        formatter.setTimeZone(tz);
        return formatter;
    }

    public static DateFormat formatForHumanDate(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        formatter.setTimeZone(tz);
        return formatter;
    }

    public static DateFormat formatForShortDateTime(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("dd.MM HH:mm");
        formatter.setTimeZone(tz);
        return formatter;
    }


    public static NumberFormat formatForCurrency() {
        NumberFormat formatter = new DecimalFormat();
        ((DecimalFormat) formatter).setMaximumFractionDigits(3);
        return formatter;
    }

    public static DateFormat formatForTime(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("HH:mm");
        formatter.setTimeZone(tz);
        return formatter;
    }

    public static DateFormat formatForTimeWithZ(TimeZone tz) {
        DateFormat formatter;
        formatter = new SimpleDateFormat("HH:mm z");
        formatter.setTimeZone(tz);
        return formatter;
    }

    /**
     * At most two fraction digits, e.g. 10.456 prints as "10.46".
     */
    public static NumberFormat formatForSum() {
        DecimalFormat numberFormat = new DecimalFormat();
        numberFormat.setMaximumFractionDigits(2);
        return numberFormat;
    }

    public static NumberFormat formatForStock() {
        return formatForAmount();
    }

    /**
     * At most one fraction digit, e.g. 21.46 prints as "21.5".
     */
    public static NumberFormat formatForSetPoint() {
        DecimalFormat numberFormat = new DecimalFormat();
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat;
    }


    /**
     * Fixed to UTC, unlike formatForSqlDateShort and formatForLocDate below, which keep the
     * default time zone of a new SimpleDateFormat.
     */
    public static DateFormat formatForSqlDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }

    public static SimpleDateFormat formatForSqlDateShort() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat formatForLocDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }


    /**
     * Grouping is off and the decimal separator is '.', so 1234.5678 prints as "1234.568".
     */
    public static NumberFormat formatSqlNumber() {
        NumberFormat format = new DecimalFormat();
        ((DecimalFormat) format).setMaximumFractionDigits(3);
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        ((DecimalFormat) format).setGroupingUsed(false);
        ((DecimalFormat) format).setDecimalFormatSymbols(otherSymbols);
        return format;
    }

    public static NumberFormat formatForAmountWithoutGrouping() {
        // US locale symbols give '.' as the separator and ASCII digits whatever the device locale;
        // grouping is then turned off.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        ((DecimalFormat) format).setMaximumFractionDigits(3);
        ((DecimalFormat) format).setGroupingUsed(false);
        return format;
    }


    /**
     * Parses the string and rounds it with round(value, places); e.g. ("3.14159", 2) gives "3.14"
     * and ("2", 2) gives "2.0" because String.valueOf appends ".0". Any failure, including a null
     * string or negative places, returns the input unchanged.
     */
    public static String normalize_number(String number, int decimal_place) {
        String result = number;
        try {
            double value = Double.parseDouble(result);
            result = String.valueOf(round(value, decimal_place));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Rounds half-up to two places through BigDecimal, e.g. 3.14159 gives 3.14.
     */
    public static double round(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Accepts a comma as decimal separator and drops all whitespace before parsing, e.g. "1 234,5"
     * gives 1234.5, while "1.234,5" becomes "1.234.5" and fails. Unparsable text is logged and
     * yields 0. The argument must not be null, since replace is called on it directly.
     */
    public static double stringToDouble(String str) {
        double res = 0;

        str = str.replace(",", ".");
        str = str.replaceAll("\\s", "");
        try {
            res = Double.valueOf(str);
        } catch (Exception e) {
            Log.e("Formatting", "stringToDouble Formatting exception");
        }

        return res;
    }

    /**
     * Scales by 10^places, rounds to the nearest long and scales back, e.g. (3.14159, 2): 314.159
     * rounds to 314, giving 3.14. Negative places throw IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        return (double) Math.round(value) / factor;
    }

    /**
     * Always exactly one fraction digit with the default locale's symbols, e.g. 21 prints as
     * "21.0" where the locale uses '.'.
     */
    public static NumberFormat formatForTemperature() {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        formatter.setDecimalFormatSymbols(symbols);
        return formatter;
    }
}
