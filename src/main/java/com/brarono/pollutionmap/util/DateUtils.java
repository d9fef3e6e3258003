package com.brarono.pollutionmap.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Reads an ISO-8601 UTC time such as 2019-08-01T13:00:00.000Z. Never returns null: text that
     * does not parse gives the epoch.
     */
    public static Date parseDate(String date) {
        // A new format is made on each call, so callers on different threads share no parser
        // state. The quoted 'Z' is plain text, not a zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without this, the literal Z would be read in the device's own zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date(0);
        }
    }
}
