/*
 * Converts date text or a Date into text in a given pattern, shown in UTC instead of the device's
 * time zone.
 */
package com.melvovio.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimezoneHelper {
    public static String getUTCString(String datestring, String template) {
        SimpleDateFormat sdf = new SimpleDateFormat(template,
                Locale.getDefault());
        try {
            // The text is parsed in the device's default time zone before the zone is switched, so
            // with pattern "HH:mm" "10:00" on a UTC+2 device comes out as "08:00".
            Date d = sdf.parse(datestring);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparseable input gives an empty string.
        return "";
    }

    public static String getUTCString(Date date, String template) {
        SimpleDateFormat sdf = new SimpleDateFormat(template,
                Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
}
