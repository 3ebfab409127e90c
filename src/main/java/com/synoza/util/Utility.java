package com.synoza.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates stored as text, in the form yyyy-MM-dd HH:mm:ss.
 */
public class Utility {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String DateToString(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /** The date of the text, or now when the text is no such date. */
    public static Date StringToDate(String text) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
