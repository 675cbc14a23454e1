/*
 * Builds localized "scanned at" and "scanned by" labels, each made of the looked-up prefix, a
 * space and the value, or an empty string when no context or an empty value is given.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.utils.localization.Localization;

public class StringUtil {

    public static String getScannedAt(Context c, String timeStamp) {
        return (c != null && !timeStamp.isEmpty()) ? Localization.getStringByName(c, "leadtracking_label_scanned_at") +
                " " +
                Dateparser.toDateTime(c, timeStamp) : "";
    }

    public static String getScannedBy(Context c, String userName) {
        return (c != null && !userName.isEmpty()) ? Localization.getStringByName(c, "leadtracking_label_scanned_by") + " " +
                userName : "";
    }

}
