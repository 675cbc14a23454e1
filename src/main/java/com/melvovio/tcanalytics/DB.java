package com.melvovio.tcanalytics;

import android.content.Context;

/** The analytics module's own store: the app id that hits are reported under. */
public class DB {

    private static final String PREFS = "tcanalytics";

    public static void setTapcreatorAppid(Context context, String appid) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("appid", appid).apply();
    }

    public static String getTapcreatorAppid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("appid", "");
    }
}
