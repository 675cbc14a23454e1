package com.melvovio.app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String, size and time conversions. */
public class Converter {
    private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    // lower-case hex MD5 of the UTF-8 bytes
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 reads the 16 digest bytes as a positive number, and %032x pads with leading
            // zeros, so the result is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Checked failures, such as a missing algorithm or charset, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Rounds to the nearest pixel; for example, 40 dp at density 2.75 gives 110.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // first letters of the first and last word
    public static String getInitial(String fullName) {
        String[] words = fullName.trim().split("\\s+");
        // An empty or all-blank name splits into one empty word, which is caught here. For
        // example, " Ann Lee Smith " gives "AS".
        if (words[0].isEmpty())
            return "";
        String initial = words[0].substring(0, 1);
        if (words.length > 1)
            initial += words[words.length - 1].substring(0, 1);
        return initial;
    }

    // turns escapes such as \u00e9 into their characters
    public static String unicodeToString(String s) {
        Matcher m = UNICODE.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Each match becomes the single char of its four hex digits. quoteReplacement stops a
            // resulting $ or \ from being read as group syntax.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String dateToTimeAgo(Date date) {
        // The text is relative to the current time, for example "5 minutes ago".
        return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
    }

    @SuppressWarnings("deprecation")
    public static String timeToTimeAgo(String createdAt) {
        // The deprecated Date(String) constructor throws IllegalArgumentException on text it
        // cannot parse.
        return dateToTimeAgo(new Date(createdAt));
    }

    public static List<NameValuePair> tableobjectToNameValuePairs(TCObject tco) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // Adds one pair per entry of vars, in the map's iteration order.
        for (Map.Entry<String, String> e : tco.vars.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return pairs;
    }
}
