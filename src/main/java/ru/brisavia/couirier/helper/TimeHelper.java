/*
 * Splits "yyyy-MM-dd HH:mm:ss" strings into their date or time part by parsing with the full
 * pattern and formatting with a shorter one. Unparseable input is returned unchanged after
 * printing the exception.
 */
package ru.brisavia.couirier.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper for parse date
 */
public class TimeHelper {
    /**
     * All three formats use the same default locale and time zone, so parsing and then
     * reformatting does not shift the time.
     */
    private final static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat ONLY_DATE = new SimpleDateFormat("yyyy-MM-dd");
    private final static SimpleDateFormat ONLY_TIME = new SimpleDateFormat("HH:mm:ss");


    public static String getDate(String dateStr) {
        try {
            Date date = SIMPLE_DATE_FORMAT.parse(dateStr);
            // Only the date fields are output, for example "HH:mm:ss" parts are dropped.
            dateStr = ONLY_DATE.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }

    public static String getTime(String dateStr) {
        try {
            Date date = SIMPLE_DATE_FORMAT.parse(dateStr);
            // Only the time-of-day fields are output, and the date part is dropped.
            dateStr = ONLY_TIME.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }
}
