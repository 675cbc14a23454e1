package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formats dates and times for display, in the app's locale or in a given language. */
public class Dateparser {

    public static String toDate(Context context, Date date) {
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    public static String toDate(Context context, Date date, String lang) {
        return DateFormat.getDateInstance(DateFormat.LONG, new Locale(lang)).format(date);
    }

    // re-writes a date given in the pattern, padded to that pattern (e.g. 5/3/2024 -> 05/03/2024)
    public static String toDate(Context context, String date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            return format.format(format.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // a date given in the pattern, in the language; as it is when it reads otherwise
    public static String toDate(Context context, String date, String pattern, String lang) {
        try {
            return toDate(context, new SimpleDateFormat(pattern, Locale.getDefault()).parse(date), lang);
        } catch (ParseException e) {
            return date;
        }
    }

    public static String toTime(Context context, String time, String pattern, String lang) {
        try {
            return toTime(context, new SimpleDateFormat(pattern, Locale.getDefault()).parse(time), lang);
        } catch (ParseException e) {
            return time;
        }
    }

    public static String toTime(Context context, Date date, String lang) {
        return DateFormat.getTimeInstance(DateFormat.SHORT, new Locale(lang)).format(date);
    }

    public static String toDateTime(Context context, Date date) {
        return toDate(context, date) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    // a "yyyy-MM-dd HH:mm:ss" GMT timestamp, as stored in leads.timestampcreated
    public static String toDateTime(Context context, String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return toDateTime(context, format.parse(timestamp));
        } catch (ParseException e) {
            return timestamp;
        }
    }

    public static String getTimeAgo(long millis, Context context) {
        return DateUtils.getRelativeTimeSpanString(millis).toString();
    }
}
